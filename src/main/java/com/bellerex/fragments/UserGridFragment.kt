/*
 * Shows a paged grid of nearby users, places and neighbourhood users, fed by one long-lived
 * reactive pipeline built when the fragment is constructed. Every load path (start,
 * pull-to-refresh, scroll paging, filter changes, going online, the first location fix) updates
 * the shared homeRequest and sends it through getHomeContent or getNearbyContent into
 * publishRelay. The pipeline fetches on an IO thread and hands results or errors back on the main
 * thread, where setHomeContent adds tiles or the overlay views are shown. A page-1 request clears
 * the adapter first; later pages append, with tiles already present skipped.
 */
package com.bellerex.fragments

import android.annotation.TargetApi
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.RippleDrawable
import android.os.Build
import android.os.Bundle
import android.support.design.widget.BottomNavigationView
import android.support.design.widget.Snackbar
import android.support.v4.app.ActivityOptionsCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewAnimationUtils
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.facebook.share.model.AppInviteContent
import com.facebook.share.widget.AppInviteDialog
import com.jakewharton.rxrelay2.PublishRelay
import com.squareup.picasso.Picasso
import com.bellerex.R
import com.bellerex.WinksApplication
import com.bellerex.activities.MainActivity
import com.bellerex.activities.PlaceActivity
import com.bellerex.activities.ProfileActivity
import com.bellerex.analytics.GATrackingHelper
import com.bellerex.analytics.MixPanelTrackingHelper
import com.bellerex.config.Config
import com.bellerex.custom.EmptyViewHome
import com.bellerex.custom.NoNetworkView
import com.bellerex.custom.OfflineView
import com.bellerex.custom.ServerErrorView
import com.bellerex.data.DataManager
import com.bellerex.dialogs.FiltersDialogFragment
import com.bellerex.events.Event
import com.bellerex.helpers.DatabaseOpenHelper
import com.bellerex.helpers.SnackbarHelper
import com.bellerex.home.GridTile
import com.bellerex.home.GridTileItemDecoration
import com.bellerex.home.GridTilesAdapter
import com.bellerex.listeners.EndlessRecyclerViewScrollListener
import com.bellerex.managers.LocationManager
import com.bellerex.managers.SharedPrefManager
import com.bellerex.models.HTTPResponseData
import com.bellerex.utilities.SubscriptionsUtils
import com.bellerex.utilities.isNetwork2G
import com.bellerex.utilities.isNetworkEnabled
import com.bellerex.utilities.isNetworkError

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList

/**
 * The fragment is its own listener for pull-to-refresh, the offline view, the filters dialog, the
 * invite snackbar and tile clicks.
 */
class UserGridFragment() : BaseFragment(), SwipeRefreshLayout.OnRefreshListener, OfflineView.GoOnLineListener,
        FiltersDialogFragment.MapFilterCallbacks, InvitesSnackbarFragment,
        GridTilesAdapter.GridTileItemClickListener {

    /**
     * Created in setupUI, so it exists only after onViewCreated; setHomeContent also checks new
     * tiles against its gridTiles to skip ones already shown.
     */
    private lateinit var adapter: GridTilesAdapter
    /**
     * Assigned in onViewCreated and read by restartLocationUpdates for the stored location
     * request.
     */
    private lateinit var databaseHelper: DatabaseOpenHelper
    private lateinit var gridLayoutManager: GridLayoutManager

    /**
     * Also the paging threshold in onLoadMore: more pages are asked for only once at least this
     * many items are in the grid.
     */
    private val userPageSize = 25
    private val placesPageSize = 3
    private val dataManager = DataManager()
    /**
     * Holds the pipeline subscription from init; it is disposed only in onDestroy, so the pipeline
     * survives stop/start and view recreation.
     */
    private val compositeDisposable = CompositeDisposable()
    private val publishRelay = PublishRelay.create<HomeRequestObject>()

    /**
     * Read from preferences at construction; onApplyButtonClicked compares new filters against it
     * to skip reloads when nothing changed.
     */
    private var filters = FiltersDialogFragment.Filters.filtersFromPrefs()
    /**
     * Starts at page 1 with the app-wide coordinates as they were at construction; the other load
     * paths copy it with fresh coordinates.
     */
    private var homeRequest = HomeRequestObject(1, userPageSize, placesPageSize, WinksApplication.sUserLatitude,
            WinksApplication.sUserLongitude, filters)

    private var staySubscribed = false
    /**
     * Both filled by getScreenDimensions before setupUI, which needs the width to size tiles; also
     * used for the hint, spinner offset and reveal animation.
     */
    private var screenWidth = 0
    private var screenHeight = 0
    private var filtersDialogFrag: FiltersDialogFragment? = null
    /**
     * Kept so the indefinite invite snackbar can be dismissed later.
     */
    private var facebookInvitesSnackbar: Snackbar? = null

    companion object {
        fun newInstance(): UserGridFragment {
            return UserGridFragment()
        }
    }

    /**
     * The lambdas below look up views when they run, not when the chain is built, so nothing
     * touches the view at construction.
     */
    init {
        // Runs on the thread that calls accept. The switchMap below destructures HomeRequestObject
        // by component order (page, user count, place count, latitude, longitude, filters), passes
        // the same page for users and places, and pairs the result with its page so setHomeContent
        // knows whether it was the first page.
        val disposable = publishRelay.doOnNext({
            requestObject ->
            showIndicator(true)
            if(requestObject.page == 1) {
                view.findViewById<TextView>(R.id.tvUsersLoadingHint).visibility = View.VISIBLE

            }
        // A newer request replaces the one still in flight
        }).switchMap({
            (page, totalUsersItems, totalPlacesItems, latitude, longitude, filters) ->
            dataManager.getHomeUsersAndPlaces(latitude, longitude, filters.radius, totalUsersItems,
                    page, totalPlacesItems, page, filters.gender, filters.minAge, filters.maxAge)
                    .map { Pair(page, it) }
                    .subscribeOn(Schedulers.io())
        }).observeOn(AndroidSchedulers.mainThread())
        .doOnError { error ->

            if (isAdded) {
                // Runs before retry resubscribes; the isAdded check keeps a detached fragment from
                // touching its views.
                showIndicator(false)
                view.findViewById<TextView>(R.id.tvUsersLoadingHint).visibility = View.GONE
                clearLayout()

                // Connectivity failures get the no-network overlay; any other error gets the
                // server-error overlay.
                if (isNetworkError(error)) {
                    view.findViewById<NoNetworkView>(R.id.noNetworkView).show()

                } else {
                    view.findViewById<ServerErrorView>(R.id.serverErrorView).show()
                }
            }
        // Subscribed again after an error, so later requests still load.
        }.retry()
        .subscribe({
            (currentPage, jsonData) ->

            if( isAdded ) {
                // Success path: stop the spinner, hide the hint and every overlay, dismiss any
                // invite snackbar, then render the page.
                showIndicator(false)
                view.findViewById<TextView>(R.id.tvUsersLoadingHint).visibility = View.GONE
                clearLayout()
                clearInvitesSnackbar()
                setHomeContent(currentPage, jsonData)

            }
        })
        // Registered so onDestroy can dispose it.
        compositeDisposable.add(disposable)
    }

    /**
     * Returns null when no inflater is supplied.
     */
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_user_grid,container,false)
    }

    /**
     * Order matters: screen dimensions must be known before setupUI builds the adapter and before
     * the hint and spinner are positioned.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        databaseHelper = DatabaseOpenHelper.getInstance(activity)


        // Without this, onCreateOptionsMenu is never called and the filters action never appears.
        setHasOptionsMenu(true)
        getScreenDimensions()
        setupUI()
        setupToolbar()
        setupIndicatorAndHintPosition()
    }

    /**
     * Reloads each time the fragment becomes visible, using homeRequest as last stored; tiles
     * already in the grid are skipped in setHomeContent.
     */
    override fun onStart() {
        super.onStart()
        clearLayout()
        getHomeContent(homeRequest)
        WinksApplication.sUserReturnsFromPlaceOrProfile = false
        GATrackingHelper.startTracking(context, "Home")
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater?.inflate(R.menu.menu_grid, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == R.id.action_edit_mapselection) {

            filtersDialogFrag = FiltersDialogFragment.newInstance(true)
            filtersDialogFrag?.setMapFilterCallback(this)

            filtersDialogFrag?.show(childFragmentManager, "dialog")
            return true
        } else {
            return super.onOptionsItemSelected(item)
        }
    }

    /**
     * The first location fix stores the coordinates and requests directly through
     * getNearbyContent, skipping the online and network checks in getHomeContent.
     */
    override fun registerEvents(): List<Event> {
        return arrayListOf(

                Event.FirstLocation(callback = { latitude, longitude ->
                    homeRequest = homeRequest.copy(latitude = latitude, longitude = longitude)
                    getNearbyContent(homeRequest)
                })

        )
    }

    /**
     * Gate for most loads: if the online preference is off the offline overlay shows; with no
     * network the no-network overlay shows and the spinner stops; otherwise the request goes on.
     */
    private fun getHomeContent(homeRequest: HomeRequestObject) {

        if (SharedPrefManager.getBoolSharedPreference(SharedPrefManager.IS_USER_ONLINE)) {
            if (isNetworkEnabled(context)) {
                getNearbyContent(homeRequest)
            } else {
                view.findViewById<NoNetworkView>(R.id.noNetworkView).show()
                showIndicator(false)
            }
        } else {
            view.findViewById<OfflineView>(R.id.offlineView).show()
        }
    }

    /**
     * Stops the spinner and hint, flushes analytics, cancels image requests tagged with the
     * activity and dismisses the invite snackbar.
     */
    override fun onStop() {
        showIndicator(false)
        view.findViewById<TextView>(R.id.tvUsersLoadingHint).visibility = View.GONE

        MixPanelTrackingHelper.flushTracker(context)
        Picasso.with(activity).cancelTag(activity)
        clearInvitesSnackbar()
        super.onStop()
    }

    /**
     * Detaches the adapter and the empty view's click listener from the view being torn down;
     * setupUI builds a new adapter when the view is recreated.
     */
    override fun onDestroyView() {
        view.findViewById<RecyclerView>(R.id.gridRecyclerView).adapter = null
        view.findViewById<EmptyViewHome>(R.id.emptyView).setOnClickListener(null)
        super.onDestroyView()
    }

    override fun onDestroy() {
        unSubscribe()
        super.onDestroy()
    }

    /**
     * Clearing sHasResumedFromProfile lets setHomeContent play the reveal again; location updates
     * restart if the user was offline.
     */
    override fun onRefresh() {
        WinksApplication.sHasResumedFromProfile = false
        restartLocationUpdates()
        clearLayout()
        adapter.clearTiles()
        // The positional first argument is page, so this resets to page 1.
        homeRequest = homeRequest.copy(1, latitude = WinksApplication.sUserLatitude, longitude = WinksApplication.sUserLongitude)
        getHomeContent(homeRequest)
    }

    private fun unSubscribe() {
        SubscriptionsUtils.dispose(compositeDisposable)
    }

    private fun setupUI() {

        view.findViewById<SwipeRefreshLayout>(R.id.gridContainer).setOnRefreshListener(this)
        view.findViewById<SwipeRefreshLayout>(R.id.gridContainer)
                .setColorSchemeResources(R.color.colorAccent, R.color.colorPrimaryDark)
        // Tile widths come from adapter.getItemColumnSpan through the span lookup below; a tile
        // reporting span 3 takes half of these 6 columns.
        val numberOfColumns = 6
        val gridItemMargin = 2
        adapter = GridTilesAdapter(activity, ArrayList<GridTile>(), screenWidth, numberOfColumns)

        adapter.setOnItemClickListener(this)

        view.findViewById<RecyclerView>(R.id.gridRecyclerView).addItemDecoration(GridTileItemDecoration(gridItemMargin))
        gridLayoutManager = GridLayoutManager(activity, numberOfColumns)

        view.findViewById<RecyclerView>(R.id.gridRecyclerView).addOnScrollListener(
                object : EndlessRecyclerViewScrollListener(gridLayoutManager) {

                    // Example: a first page of 10 items never asks for page 2, while 28 items lets
                    // the listener's page number go out with current coordinates.
                    override fun onLoadMore(page: Int, totalItemsCount: Int) {
                        if (totalItemsCount >= userPageSize) {
                            homeRequest = homeRequest.copy(page, latitude = WinksApplication.sUserLatitude, longitude = WinksApplication.sUserLongitude)
                            getHomeContent(homeRequest)
                        }
                    }

                    // Pull-to-refresh is enabled only when no item is fully visible or the first
                    // child's top is at or below the RecyclerView's top, i.e. the grid is scrolled
                    // to the start.
                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        super.onScrolled(recyclerView, dx, dy)
                        view.findViewById<SwipeRefreshLayout>(R.id.gridContainer)
                                .setEnabled(gridLayoutManager.findFirstCompletelyVisibleItemPosition() == -1 || (view.findViewById<RecyclerView>(R.id.gridRecyclerView).getChildAt(0) != null &&
                                        view.findViewById<RecyclerView>(R.id.gridRecyclerView).getChildAt(0).top >= view.findViewById<RecyclerView>(R.id.gridRecyclerView).top))
                    }
                })

        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return adapter.getItemColumnSpan(position)
            }
        }

        view.findViewById<RecyclerView>(R.id.gridRecyclerView).layoutManager = gridLayoutManager
        // Tile changes never alter the RecyclerView's own size, so it skips relayout on adapter
        // updates.
        view.findViewById<RecyclerView>(R.id.gridRecyclerView).setHasFixedSize(true)
        view.findViewById<RecyclerView>(R.id.gridRecyclerView).adapter = adapter

        // Tapping go-online in the offline overlay calls goOnline.
        view.findViewById<OfflineView>(R.id.offlineView).setGoOnLineListener(this)
        // From the empty view, switches to the map tab: checks its bottom-navigation item, then
        // selects its fragment; does nothing if the host is not MainActivity.
        view.findViewById<EmptyViewHome>(R.id.emptyView)
                .setOnClickListener {
                    (activity as? MainActivity)?.let {
                        it.findViewById<BottomNavigationView>(R.id.bottomNavigationView).menu.findItem(R.id.action_map).setChecked(true);
                        it.selectFragmentForMenuItemId(R.id.action_map)
                    }
                }
    }

    /**
     * The toolbar becomes the support action bar with a blank title, so only the logo shows.
     */
    private fun setupToolbar() {
        (activity as AppCompatActivity).setSupportActionBar(view
                .findViewById(R.id.winks_toolbar) as Toolbar)
        (activity as AppCompatActivity).supportActionBar?.title = ""
        view.findViewById<Toolbar>(R.id.winks_toolbar).setLogo(R.drawable.txt_logo)
        view.findViewById<Toolbar>(R.id.winks_toolbar).setContentInsetStartWithNavigation(0)
    }

    /**
     * An empty first page shows the empty view and invite snackbar and stops; an empty later page
     * simply adds nothing.
     */
    private fun setHomeContent(currentPage: Int, jsonData: HTTPResponseData) {

        val usersItems = jsonData.users
        val placesItems = jsonData.places
        val neighbourhoodItems = jsonData.neighbourhoodUsers

        // Neighbourhood users count toward the empty check and the animation threshold, and get
        // their own smaller tiles after the nearby ones.
        val totalItemsCount = usersItems.size + placesItems.size + neighbourhoodItems.size

        MixPanelTrackingHelper.trackNearbyUsers(context, usersItems.size)
        if (totalItemsCount == 0 && currentPage == 1) {
            view.findViewById<EmptyViewHome>(R.id.emptyView).show()
            showFacebookInviteSnackbar()
            return
        }

        val userGridTiles = usersItems.map { GridTile(user = it) }
        val placeGridTiles = placesItems.map { GridTile(place = it) }
        val neighbourhoodGridTiles = neighbourhoodItems.map { GridTile(it, displayAsNeighbor = true) }
        // Tiles go in as users, then places, then neighbours; any tile equal to one already in the
        // adapter is dropped, so reloading a page adds no duplicates.
        val newGridTiles = (userGridTiles + placeGridTiles + neighbourhoodGridTiles).filter { it !in adapter.gridTiles }
        adapter.addTiles(newGridTiles)

        // Circular reveal exists only from Lollipop on; older devices show tiles without
        // animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // Example: 20 users and 3 places on page 1 give 23 items and animate; 3 items or any
            // later page do not, nor does a return from a profile.
            if (!WinksApplication.sHasResumedFromProfile && totalItemsCount > 3 && currentPage == 1) {
                revealAnimationAndRefreshGridView()
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun revealAnimationAndRefreshGridView() {

        // Posted so the reveal starts after the new tiles have been laid out, unless the user has
        // left the tab and its view is gone by then.
        view.findViewById<RecyclerView>(R.id.gridRecyclerView).post {
            // The view is null by the time this runs if it was destroyed after posting.
            if (view != null) startRevealAnimation()
        }
    }

    /**
     * On a 1080x1920 screen the circle is centred at (540, 960) and grows from radius 0 to 1920
     * over 500 ms; the grid is hidden just before and shown as the animation starts.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun startRevealAnimation() {
        view.findViewById<RecyclerView>(R.id.gridRecyclerView).visibility = View.GONE
        val cx = screenWidth / 2
        val cy = screenHeight / 2

        val finalRadius = Math.max(screenWidth, screenHeight)

        val anim = ViewAnimationUtils.createCircularReveal(view.findViewById(R.id.gridRecyclerView), cx, cy, 0f, finalRadius.toFloat())
        anim.duration = 500
        view.findViewById<RecyclerView>(R.id.gridRecyclerView).visibility = View.VISIBLE
        anim.start()
    }

    private fun setupIndicatorAndHintPosition() {

        positionSearchingUsersHint()
        positionIndicator()
    }

    private fun positionSearchingUsersHint() {

        val layoutParams = view.findViewById<TextView>(R.id.tvUsersLoadingHint).layoutParams as FrameLayout.LayoutParams
        // Places the hint 30% of the screen width from the top, e.g. 324 px on a 1080-px-wide
        // screen.
        layoutParams.topMargin = screenWidth * 3 / 10
        view.findViewById<TextView>(R.id.tvUsersLoadingHint).layoutParams = layoutParams
    }

    private fun positionIndicator() {

        // Sets the pull-to-refresh spinner's end offset to 15% of the screen width, e.g. 162 px at
        // 1080 px wide.
        view.findViewById<SwipeRefreshLayout>(R.id.gridContainer).setProgressViewOffset(true, 0, screenWidth * 15 / 100)
    }

    private fun getScreenDimensions() {
        val displayMetrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
        screenHeight = displayMetrics.heightPixels
        screenWidth = displayMetrics.widthPixels
    }

    /**
     * Until the first location fix arrives only the spinner and hint show; the FirstLocation event
     * then sends the request. Page 1 clears old tiles before the request goes out.
     */
    private fun getNearbyContent(homeRequest: HomeRequestObject) {
        if (WinksApplication.sHasGotInitialLocation) {

            if(homeRequest.page == 1) { adapter.clearTiles() }

            publishRelay.accept(homeRequest)
        } else {
            showIndicator(true)
            view.findViewById<TextView>(R.id.tvUsersLoadingHint).visibility = View.VISIBLE
        }
    }


    /**
     * Hides all four overlays so only the new outcome's view is left visible.
     */
    private fun clearLayout() {
        view.findViewById<EmptyViewHome>(R.id.emptyView).hide()
        view.findViewById<OfflineView>(R.id.offlineView).hide()
        view.findViewById<NoNetworkView>(R.id.noNetworkView).hide()
        view.findViewById<ServerErrorView>(R.id.serverErrorView).hide()
    }

    /**
     * Does nothing when no snackbar has been shown.
     */
    override fun clearInvitesSnackbar() {
        facebookInvitesSnackbar?.dismiss()
    }

    /**
     * The no-award text replaces the message when the app user is not in the database or invites
     * are not functional. The snackbar stays until dismissed, and its action opens the invite
     * dialog.
     */
    private fun showFacebookInviteSnackbar() {

        var message = ""
        val loggedUser = DatabaseOpenHelper.getInstance(context).getUserById(Config.APP_USER_ID)

        if (loggedUser == null || !loggedUser.isInvitesFunctional) {
            message = resources.getString(R.string.facebook_invite_text_no_award)
        }

        facebookInvitesSnackbar = SnackbarHelper.showFacebookInviteSnackbar(view.findViewById<SwipeRefreshLayout>(R.id.gridContainer),
                Snackbar.LENGTH_INDEFINITE, message) {
            showFacebookInvitesDialog()
        }
        facebookInvitesSnackbar?.show()
    }

    private fun showFacebookInvitesDialog() {

        // When the dialog cannot be shown, the tap has no effect.
        if (AppInviteDialog.canShow()) {
            val content = AppInviteContent.Builder()
                    .setApplinkUrl(Config.APPLINK)
                    .setPreviewImageUrl(Config.FACEBOOK_INVITE_IMAGEURL)
                    .build()

            AppInviteDialog.show(this, content)
        }
    }

    /**
     * Posted to the message queue, then reads the view again with safe calls, because the view may
     * be gone by the time the post runs.
     */
    fun showIndicator(show: Boolean) {
        view.findViewById<SwipeRefreshLayout>(R.id.gridContainer).post {
            view?.findViewById<SwipeRefreshLayout>(R.id.gridContainer)?.setRefreshing(show)
        }
    }

    override fun onUserClickAtPosition(position: Int, view: View) {
        MixPanelTrackingHelper.track(context, "Visit Profile from Home")
        GATrackingHelper.sendEvent(context, "Login actions", "Visit Profile from Home", "")
        startProfileActivity(position, view)
    }

    /**
     * Logs its own analytics event, then opens the profile exactly as a nearby-user tap does.
     */
    override fun onNeighbourhoodUserClickAtPosition(position: Int, view: View) {
        MixPanelTrackingHelper.track(context, "Visited neighborhood user profile from Home")
        GATrackingHelper.sendEvent(context, "Login actions", "Visited neighborhood user profile from Home", "")
        startProfileActivity(position, view)
    }

    /**
     * Reloads only when the chosen filters differ from the current ones, starting again at page 1
     * with fresh coordinates; getNearbyContent clears the old tiles.
     */
    override fun onApplyButtonClicked(filters: FiltersDialogFragment.Filters) {
        if (filters != this.filters ) {
            this.filters = filters
            clearLayout()
            homeRequest = homeRequest.copy(1, latitude = WinksApplication.sUserLatitude,
                    longitude = WinksApplication.sUserLongitude, filters = filters)
            getHomeContent(homeRequest)
        }
    }

    /**
     * Opens the profile of the tapped tile's user 150 ms later, so the forced ripple has time to
     * show first.
     */
    private fun startProfileActivity(position: Int, profileView: View) {

        val intent = Intent(activity, ProfileActivity::class.java)
        val user = adapter.getItem(position).user
        intent.putExtra("visit_from_home_extra", true)
        intent.putExtra("leaderboard_user", user)

        staySubscribed = true
        forceRippleAnimation(profileView)


        view.findViewById<SwipeRefreshLayout>(R.id.gridContainer).postDelayed ({
            if (isNetwork2G(activity)) {
                activity?.startActivity(intent)
            } else {
                activity?.startActivity(intent)
            }
        }, 150)
    }

    override fun onPlaceClickAtPosition(position: Int, placeView: View) {
        startPlaceActivity(position, placeView)
    }

    /**
     * On a 2G network the place opens without a transition; otherwise the tapped tile carries a
     * shared-element transition named place.
     */
    private fun startPlaceActivity(position: Int, placeView: View) {
        val intent = Intent(activity, PlaceActivity::class.java)

        val place = adapter.getItem(position).place
        intent.putExtra("place_parcelable", place)
        val options = ActivityOptionsCompat
                .makeSceneTransitionAnimation((activity as Activity), placeView, "place")

        staySubscribed = true
        forceRippleAnimation(placeView)

        view.findViewById<SwipeRefreshLayout>(R.id.gridContainer).postDelayed({
            if (isNetwork2G(activity)) {
                activity?.startActivity(intent)
            } else {
                activity?.startActivity(intent, options.toBundle())
            }
        }, 150)
    }

    private fun forceRippleAnimation(tileView:View) {

        val background = tileView.background

        // Setting pressed and enabled states starts the ripple from code; other backgrounds and
        // pre-Lollipop devices are left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && background is RippleDrawable) {
            background.state = intArrayOf(android.R.attr.state_pressed, android.R.attr.state_enabled)
        }
    }

    /**
     * Marks the user online, requests page 1 directly through getNearbyContent with current
     * coordinates, then hides the offline overlay.
     */
    override fun goOnline() {
        restartLocationUpdates()
        homeRequest = homeRequest.copy(1, latitude = WinksApplication.sUserLatitude, longitude = WinksApplication.sUserLongitude)
        getNearbyContent(homeRequest)
        view.findViewById<OfflineView>(R.id.offlineView).hide()
    }

    private fun restartLocationUpdates() {

        // Acts only when the preference says offline: it flips the preference to online, then
        // starts location updates with the request stored in the database.
        if (!SharedPrefManager.getBoolSharedPreference(SharedPrefManager.IS_USER_ONLINE)) {

            SharedPrefManager.setBoolSharedPreference(SharedPrefManager.IS_USER_ONLINE, true)
            val locationRequest = databaseHelper.locationRequest
            val locationManager = LocationManager(activity)
            locationManager.startLocationUpdates(locationRequest)
        }
    }
}
