/*
 * Shows TV series in a three-column grid; tapping a cell toggles its favorite mark, and the
 * toolbar's update action sends those toggles to the server. Loads, adds and removes are
 * DataManager streams run on the io scheduler, observed on the main thread, and collected in
 * compositeDisposable so onStop can dispose them. Toggles build up in seriesUpdateMap, one entry
 * per series id. Each finished add or remove calls onSeriesSuccess(null), which counts toward the
 * batch until every entry is done. A spinner covers the first load and an overlay covers a batch.
 * When the first load fails online, a pull-to-retry error view appears.
 */
package com.bellerex.activities;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellerex.R;
import com.bellerex.WinksApplication;
import com.bellerex.adapters.SeriesAdapter;
import com.bellerex.analytics.GATrackingHelper;
import com.bellerex.analytics.MixPanelTrackingHelper;
import com.bellerex.data.DataManager;
import com.bellerex.helpers.BitmapHelper;
import com.bellerex.helpers.SnackbarHelper;
import com.bellerex.managers.SharedPrefManager;
import com.bellerex.models.FavoriteSeries;
import com.bellerex.utilities.WinksNetworkUtilsKt;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.List;

public class SeriesActivity extends ToolbarActivityBase implements
        SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {

    TextView loadingHint, updatingHint, errorPullToRefreshHint, errorHint;
    GridViewWithHeaderAndFooter gridView;
    FrameLayout overlayContainer;
    /**
     * container holds the first-load spinner, swipeContainer the batch-update spinner and
     * errorContainer the error view. The first two stay disabled, so they never take a pull
     * gesture.
     */
    SwipeRefreshLayout swipeContainer, container, errorContainer;
    /**
     * Measured once in setupIndicatorAndHintPosition and used to place spinners and hints and to
     * size the reveal animation.
     */
    int screenWidth, screenHeight;
    SeriesAdapter adapter;
    CompositeDisposable compositeDisposable;

    /**
     * Pending changes keyed by series web id: true means add to favorites, false means remove.
     * Cleared when a batch completes and when the activity is destroyed.
     */
    HashMap<String, Boolean> seriesUpdateMap;
    DataManager dataManager = new DataManager();
    /**
     * Completed add/remove requests of the current batch; checkForUpdateEnd compares it with the
     * map size.
     */
    int updateSuccessCounter = 0;
    /**
     * addedFavSeries records that the running batch queued an add, so the shared preference is set
     * when it ends. infoLoaded turns true once a non-empty list has been shown.
     */
    boolean addedFavSeries, infoLoaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        compositeDisposable = new CompositeDisposable();
        // Static flag on the application class, set each time this screen is created.
        WinksApplication.sHasReturnedFromSeries = true;
        seriesUpdateMap = new HashMap<>();

        // setupUI starts the loading spinner and finds the views that the load's callbacks update.
        setupUI();
        getSeries();

    }

    void getSeries() {
        // Results go to onSeriesSuccess or onSeriesError; the disposable is kept so onStop can
        // cancel it.
        Disposable seriesDisposable = this.dataManager
                .getSeries("", false)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<FavoriteSeries>>() {
                               @Override
                               public void accept(List<FavoriteSeries> series) {
                                   onSeriesSuccess(series);
                               }
                           },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) {
                                onSeriesError();
                            }
                        });

        compositeDisposable.add(seriesDisposable);
    }

    void addSeriesToFavorites(String seriesID) {
        // Completion carries no list, so success is reported as onSeriesSuccess(null) and counted
        // by checkForUpdateEnd. A failure goes to onSeriesError, which hides the overlay, and is
        // not counted.
        Disposable seriesDisposable = this.dataManager
                .addSeries(seriesID)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action() {
                               @Override
                               public void run() throws Exception {
                                   onSeriesSuccess(null);
                               }
                           },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) {
                                onSeriesError();
                            }
                        });

        compositeDisposable.add(seriesDisposable);
    }

    void removeSeriesFromFavorites(String seriesID) {

        // Same flow as addSeriesToFavorites, for entries whose value is false.
        Disposable seriesDisposable = this.dataManager
                .removeSeries(seriesID)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action() {
                               @Override
                               public void run() throws Exception {
                                   onSeriesSuccess(null);
                               }
                           },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) {
                                onSeriesError();
                            }
                        });

        compositeDisposable.add(seriesDisposable);
    }

    void setupUI() {
        container = (SwipeRefreshLayout) findViewById(R.id.grid_container);
        container.setEnabled(false);
        container.setColorSchemeResources(R.color.toolbar_text_color, R.color.red);
        // Starting the spinner is deferred by post until the setup running now on the UI thread
        // has finished.
        container.post(new Runnable() {
            @Override
            public void run() {
                if (container != null) {
                    container.setRefreshing(true);
                }
            }
        });

        loadingHint = (TextView) findViewById(R.id.tvSearchingUsersHint);
        loadingHint.setVisibility(View.VISIBLE);
        this.gridView = (GridViewWithHeaderAndFooter) findViewById(R.id.gridview);
        // Three columns; a click goes to onItemClick, which toggles the tapped series.
        this.gridView.setNumColumns(3);
        this.gridView.setOnItemClickListener(this);

        customizeToolbar();

        // Add footer
        LayoutInflater inflater = LayoutInflater.from(this);
        View footerContainer = inflater
                .inflate(R.layout.series_grid_footer_layout, gridView, false);
        this.gridView.addFooterView(footerContainer);
        // The footer gets 8dp side margins and 16dp top and bottom margins, centered horizontally;
        // dpToPx converts them for the screen density.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(BitmapHelper.dpToPx(this, 8),
                BitmapHelper.dpToPx(this, 16), BitmapHelper.dpToPx(this, 8),
                BitmapHelper.dpToPx(this, 16));
        params.gravity = Gravity.CENTER_HORIZONTAL;
        footerContainer.setLayoutParams(params);

        this.overlayContainer = (FrameLayout) findViewById(R.id.updateOverlayContainer);
        this.swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        this.swipeContainer.setEnabled(false);
        this.swipeContainer.setColorSchemeResources(R.color.toolbar_text_color, R.color.red);
        this.updatingHint = (TextView) this.swipeContainer.findViewById(R.id.tvUpdatingUsers);

        // Order matters: the error view is found before hideErrorLayout uses it, and the
        // positioning step needs both container and errorContainer.
        setupErrorView();
        hideErrorLayout();
        setupIndicatorAndHintPosition();

    }

    @Override
    public void onStop() {
        // Pending loads and updates are disposed here, so their callbacks never arrive after the
        // activity stops; onRestart loads again when nothing was shown yet.
        unsubscribe();
        MixPanelTrackingHelper.flushTracker(this);

        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A first load that onStop disposed is started again.
        if (!infoLoaded) {
            getSeries();
        }
    }

    @Override
    protected void onDestroy() {
        // Pending changes that were never sent are dropped with the screen.
        this.seriesUpdateMap.clear();
        super.onDestroy();
    }

    void unsubscribe() {
        if (this.compositeDisposable != null && !this.compositeDisposable.isDisposed()) {
            this.compositeDisposable.dispose();
        }
        // fresh container so requests made after the activity is restarted still work
        this.compositeDisposable = new CompositeDisposable();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_series, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Defaults to handled; only other items are passed to the base class.
        boolean result = true;

        switch (item.getItemId()) {

            case R.id.action_account_update_done: {
                // Offline, no request starts and the map is kept for a later try.
                if (!WinksNetworkUtilsKt.isNetworkEnabled(getApplicationContext())) {
                    showNoConnectionSnackbar();
                } else {
                    checkForSeriesUpdates();
                }
            }
            break;

            default:
                result = super.onOptionsItemSelected(item);

        }
        return result;
    }

    void checkForSeriesUpdates() {
        if (seriesUpdateMap != null && !seriesUpdateMap.isEmpty()) {
            showUpdatingOverlay();
            // Each batch counts from zero, whatever an earlier failed batch left.
            updateSuccessCounter = 0;

            MixPanelTrackingHelper.track(this, "Updated TV series");
            GATrackingHelper.sendEvent(this, "Series actions", "Updated TV series", "");
            // One request per entry, all started at once; they may complete in any order, and each
            // success raises the counter. Example: two adds and one remove start three requests,
            // and the batch ends on the third completion.
            for (HashMap.Entry<String, Boolean> entry : seriesUpdateMap.entrySet()) {
                if (entry.getValue()) {
                    addSeriesToFavorites(entry.getKey());
                    // Set when any add is queued, whether or not it later succeeds.
                    addedFavSeries = true;
                } else {
                    removeSeriesFromFavorites(entry.getKey());
                }
            }
        } else {
            // An empty map means there are no toggles to send; this is reported with the
            // failed-update snackbar.
            if (container != null) {
                SnackbarHelper
                        .showFailedSnackbar(
                                container,
                                getResources().getString(R.string.settings_update_failed))
                        .show();
            }
        }
    }

    void setupErrorView() {
        errorContainer = (SwipeRefreshLayout) findViewById(R.id.error_container);
        // Only errorContainer takes the pull gesture, and only while showErrorLayout has it
        // enabled; a pull lands in onRefresh.
        errorContainer.setOnRefreshListener(this);
        errorContainer.setColorSchemeResources(R.color.toolbar_text_color, R.color.red);
        errorContainer.setEnabled(false);
        errorPullToRefreshHint = (TextView) errorContainer
                .findViewById(R.id.tvErrorPullToRefreshHint);
        errorHint = (TextView) errorContainer.findViewById(R.id.tvErrorHint);
    }

    void showErrorLayout() {
        // Transparent background while shown and white while hidden. Enabling lets the user pull
        // to retry, and the pull hint stays hidden while the error hint shows.
        this.errorContainer.setBackgroundColor(ContextCompat.getColor(this,
                R.color.transparent));
        this.errorContainer.setEnabled(true);
        this.errorContainer.setVisibility(View.VISIBLE);
        this.errorHint.setVisibility(View.VISIBLE);
        this.errorPullToRefreshHint.setVisibility(View.GONE);
    }

    void hideErrorLayout() {
        this.errorContainer.setVisibility(View.GONE);
        this.errorContainer.setBackgroundColor(ContextCompat.getColor(this,
                R.color.white));
        this.errorContainer.setEnabled(false);
        this.errorHint.setVisibility(View.GONE);
    }

    @Override
    public void onRefresh() {
        // Retry from the error view: show the loading hint again, remove the error view and
        // reload.
        this.loadingHint.setVisibility(View.VISIBLE);
        hideErrorLayout();
        getSeries();
    }

    void onSeriesSuccess(List<FavoriteSeries> response) {

        hideLoading();
        hideErrorLayout();

        // A null list comes from add/remove. An empty load result takes the same path and also
        // counts toward the batch, whose end hides the updating overlay.
        if (response == null || response.isEmpty()) {
            // if update got successful
            checkForUpdateEnd();
        } else {
            // A non-empty list is a load result. It ends any update overlay, marks data as loaded
            // and rebuilds the grid with a new adapter.
            hideUpdatingOverlay();
            infoLoaded = true;
            disableErrorSwipe();
            // The circular reveal needs Lollipop; on older versions the grid is only filled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                revealAnimationAndRefreshGridView();
            }
            updateAdapter(response);
        }

    }

    void onSeriesError() {
        // Offline, only the no-connection snackbar appears, never the error view. Online, the
        // error snackbar always appears, but the full error view only while no list has been
        // loaded, so a failed update keeps the grid visible.
        if (!WinksNetworkUtilsKt.isNetworkEnabled(getApplicationContext())) {
            hideErrorLayout();
            hideLoading();
            showNoConnectionSnackbar();
            hideUpdatingOverlay();
            disableErrorSwipe();
        } else {
            hideLoading();
            hideUpdatingOverlay();
            showErrorSnackbar();
            if (!infoLoaded) {
                showErrorLayout();
            }

            // also disable the swipe
            disableErrorSwipe();
        }
    }

    void customizeToolbar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.title_activity_series));
            getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
        }

    }

    void showNoConnectionSnackbar() {
        Snackbar no_connection_snackbar = Snackbar.make(this.container,
                getString(R.string.error_no_connection),
                Snackbar.LENGTH_LONG);
        no_connection_snackbar.show();
    }

    @Override
    protected int getResourceLayout() {
        return R.layout.activity_series;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        selectFavoriteSeries(position, view);
    }

    void selectFavoriteSeries(int position, View view) {
        // Toggles isFavorite on the tapped item, swaps the icon to match and records the new state
        // under its web id.
        FavoriteSeries series = adapter.getItem(position);
        ImageView selectImage = (ImageView) view.findViewById(R.id.ivSelectFavSeries);

        // Drops any earlier entry for this id; the put below then stores the newest state, so the
        // map holds one pending change per series. Example: tapping a non-favorite twice leaves
        // {id: false}.
        searchForDuplicateSeries(series.getWebId());
        if (!series.isFavorite()) {
            series.setIsFavorite(true);
            selectImage
                    .setImageDrawable(ContextCompat.getDrawable(this, R.drawable.series_selected));
            seriesUpdateMap.put(series.getWebId(), true);
        } else {
            selectImage.setImageDrawable(ContextCompat.getDrawable(this,
                    R.drawable.series_notselected));

            series.setIsFavorite(false);
            seriesUpdateMap.put(series.getWebId(), false);
        }
    }

    /**
     * Returns right after removing, so the loop never advances over the changed map.
     */
    void searchForDuplicateSeries(String id) {
        if (this.seriesUpdateMap != null && !this.seriesUpdateMap.isEmpty()) {
            for (HashMap.Entry<String, Boolean> entry : this.seriesUpdateMap.entrySet()) {
                if (entry.getKey().equals(id)) {
                    this.seriesUpdateMap.remove(id);
                    return;
                }
            }
        }
    }

    void setupIndicatorAndHintPosition() {
        getScreenDimensions();
        positionSwipeRefreshIndicator();
        positionSearchingUsersHint();
    }

    void positionSearchingUsersHint() {
        ViewGroup.MarginLayoutParams hintLayoutParams = (ViewGroup.MarginLayoutParams) loadingHint
                .getLayoutParams();
        // Integer math with the multiplication first: a width of 1080 gives a top margin of
        // 1080*3/10 = 324 px.
        hintLayoutParams.topMargin = this.screenWidth * 3 / 10;
        loadingHint.setLayoutParams(hintLayoutParams);
    }

    void positionSwipeRefreshIndicator() {
        // The spinner's end offset is 15% of the width, e.g. 162 px at 1080, for both the loading
        // and the error view.
        this.container.setProgressViewOffset(false, 0, screenWidth * 15 / 100);
        this.errorContainer.setProgressViewOffset(false, 0, screenWidth * 15 / 100);
    }

    void getScreenDimensions() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        this.screenWidth = displaymetrics.widthPixels;
        this.screenHeight = displaymetrics.heightPixels;
    }

    void showUpdatingOverlay() {
        // Returns without effect when views are missing or the screen has not been measured (width
        // 0), because every offset derives from the width.
        if (this.overlayContainer == null || this.swipeContainer == null || this.screenWidth == 0
                || this.updatingHint == null) {
            return;
        }

        this.overlayContainer.setVisibility(View.VISIBLE);
        // A width of 1080 puts the spinner at 432 px and the updating hint at 1080*55/100 = 594
        // px.
        this.swipeContainer.setProgressViewOffset(false, 0, screenWidth * 4 / 10);

        ViewGroup.MarginLayoutParams updateHintParams = (ViewGroup.MarginLayoutParams) this.updatingHint
                .getLayoutParams();
        updateHintParams.topMargin = screenWidth * 55 / 100;
        updatingHint.setLayoutParams(updateHintParams);

        this.swipeContainer.post(new Runnable() {
            @Override
            public void run() {
                if (swipeContainer != null) {
                    swipeContainer.setRefreshing(true);
                }
            }
        });
    }

    void hideUpdatingOverlay() {
        if (this.swipeContainer != null && this.overlayContainer != null) {
            // Called at the end of a batch and on both error paths.
            this.swipeContainer.setRefreshing(false);
            this.overlayContainer.setVisibility(View.GONE);
        }
    }

    void disableErrorSwipe() {
        if (this.errorContainer != null) {
            this.errorContainer.setRefreshing(false);
        }
    }

    void updateAdapter(List<FavoriteSeries> serieses) {
        if (this.gridView != null) {
            this.adapter = new SeriesAdapter(this, serieses);
            this.gridView.setAdapter(this.adapter);
        }
    }

    void hideLoading() {
        if (this.container != null) {
            // Stopping the spinner is posted, so on the main queue it runs after the start that
            // setupUI posted, even when the load finishes first.
            this.container.post(new Runnable() {
                @Override
                public void run() {
                    if (container != null) {
                        container.setRefreshing(false);
                    }
                }
            });
        }

        this.loadingHint.setVisibility(View.GONE);
    }

    void checkForUpdateEnd() {
        // Each null or empty success counts once. Example: with three pending entries, the third
        // call matches the map size. It shows the success snackbar, records a queued add in shared
        // preferences, clears the map and resets the counter.
        this.updateSuccessCounter++;
        // Failed requests are never counted here; their overlay was already hidden by
        // onSeriesError.
        if (this.seriesUpdateMap != null && this.updateSuccessCounter == this.seriesUpdateMap.size()) {
            if (this.container != null) {
                SnackbarHelper
                        .showSuccessfulWinkSnackbar(
                                this.container,
                                getResources().getString(
                                        R.string.series_updated_successful_text))
                        .show();

                if (addedFavSeries) {
                    SharedPrefManager.INSTANCE.setBoolSharedPreference(
                            SharedPrefManager.INSTANCE.getUSER_ADDED_FAV_SERIES(), true);
                    addedFavSeries = false;
                }
            }

            this.seriesUpdateMap.clear();
            this.updateSuccessCounter = 0;
            hideUpdatingOverlay();
        }
    }

    void showErrorSnackbar() {
        Snackbar error_snackbar = Snackbar.make(this.container,
                getString(R.string.error_something_wrong), Snackbar.LENGTH_LONG);
        error_snackbar.show();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    void revealAnimationAndRefreshGridView() {
        if (this.gridView != null) {
            this.gridView.post(new Runnable() {
                @Override
                public void run() {
                    startRevealAnimation();
                }
            });
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    void startRevealAnimation() {
        // view to reveal
        View myView = this.gridView;

        // get the center for the clipping circle
        int cx = this.screenWidth / 2;
        // The reveal grows from the screen center to the longer side as radius: 1080x1920 gives
        // center (540, 960) and radius 1920, over 400 ms.
        int cy = this.screenHeight / 2;

        // get the final radius for the clipping circle
        int finalRadius = Math.max(this.screenWidth, this.screenHeight);

        // create the animator for this view (the start radius is zero)
        Animator anim = ViewAnimationUtils.createCircularReveal(myView, cx, cy, 0, finalRadius);
        anim.setDuration(400);

        // make the view visible and start the animation
        myView.setVisibility(View.VISIBLE);
        anim.start();

    }

}
