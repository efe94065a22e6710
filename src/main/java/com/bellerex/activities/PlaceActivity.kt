/*
 * Shows one place that arrives as a Parcelable in the intent: a square image pager, a name, likes
 * and address panel, a grid of the users at the place, a button that checks the user in or out,
 * and a star menu item that likes the place. onCreate reads the place, builds the grid and pager
 * adapters and starts the user request through DataManager. onStart refreshes the check-in and
 * favorite flags from the server. The flags userCheckedIn, userLikesPlace and placeLikes, and the
 * list currentGridTiles, are shared by the Rx callbacks, which all run on the main thread; while
 * the user is not checked in, most grid users are shown blurred. The enter transition stays
 * postponed until page 0 of the pager reports its image, and going back first scrolls to page 0
 * and hides the button before finishing.
 */
package com.bellerex.activities

import android.content.Intent
import android.os.Bundle
import android.support.transition.TransitionManager
import android.support.v4.app.ActivityCompat
import android.support.v4.app.ActivityOptionsCompat
import android.support.v4.view.ViewPager
import android.support.v4.content.ContextCompat
import android.support.v7.widget.GridLayoutManager
import android.util.DisplayMetrics
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView

import com.bellerex.R
import com.bellerex.WinksApplication
import com.bellerex.adapters.ProfileImagePagerAdapter
import com.bellerex.analytics.MixPanelTrackingHelper
import com.bellerex.config.Config
import com.bellerex.data.DataManager
import com.bellerex.events.Event
import com.bellerex.fragments.ProfileImageFragment
import com.bellerex.helpers.DatabaseOpenHelper
import com.bellerex.helpers.SnackbarHelper
import com.bellerex.home.GridTile
import com.bellerex.home.GridTileItemDecoration
import com.bellerex.home.GridTilesAdapter
import com.bellerex.managers.SharedPrefManager
import com.bellerex.models.Place
import com.bellerex.models.User
import com.bellerex.push.GameAcceptPush
import com.bellerex.push.GameUpdatePush
import com.bellerex.transforms.StackTransformer
import com.bellerex.utilities.circularHide
import com.bellerex.utilities.circularReveal
import com.bellerex.utilities.SubscriptionsUtils

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_place.*

import org.json.JSONException
import org.json.JSONObject

/**
 * Image-load callbacks come from the pager's ProfileImageFragment pages, and tile clicks come from
 * GridTilesAdapter.
 */
class PlaceActivity : ToolbarActivityBase(), ProfileImageFragment.OnProfilePictureLoadListener, GridTilesAdapter.GridTileItemClickListener {

    private val dataManager = DataManager()
    /**
     * Holds every request started here, so that onDestroy can dispose all of them at once.
     */
    private var compositeDisposable = CompositeDisposable()

    private var layoutManager: GridLayoutManager? = null
    private var gridTilesAdapter: GridTilesAdapter? = null
    /**
     * The tiles last handed to the adapter; checkIn and checkOut re-blur or unblur this list, so
     * it stays empty until getPlaceUsers has finished.
     */
    private var currentGridTiles: List<GridTile> = emptyList()

    private var place: Place? = null
    /**
     * Set by blurUsers; it is the number of users with a tile that stay visible while the user is
     * not checked in.
     */
    private var nonBlurredUsersSize = 0
    /**
     * Seeded from the intent's place in initUI; afterwards only onLikePlace moves it, and
     * getPlaceDetails leaves it alone.
     */
    private var placeLikes = 0
    private var userLikesPlace = false
    private var userCheckedIn = false
    private var screenWidth = 0
    private var likePlaceMenuItem: MenuItem? = null
    /**
     * Makes onProfilePictureLoaded act only once, even when page 0 reports more than one load.
     */
    private var uiLoaded = false
    private var pagerAdapter: ProfileImagePagerAdapter? = null

    var shouldAnimateBeforeReturn = true // whether the FAB is hidden with a circular animation before going back

    override fun getResourceLayout(): Int = R.layout.activity_place

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Resumed in onProfilePictureLoaded through scheduleStartPostponedTransition, once the
        // first image has loaded or there is no image.
        ActivityCompat.postponeEnterTransition(this@PlaceActivity)

        // Runs even when no place arrived in the intent, so the pager is always square. It sets
        // screenWidth before initUI hands it to the tiles' adapter.
        setDynamicHeights()
        // Null when the extra is absent, in which case no UI is built and no users are fetched.
        place = getPlaceFromIntent(intent)
        place?.let {
            userCheckedIn = it.isUserCheckedIn
            // Uses the intent's check-in flag until getPlaceDetails in onStart replaces it with
            // the server's answer.
            updateFab(userCheckedIn)

            initUI(it)

            // Must follow initUI, since the result is delivered through gridTilesAdapter, which
            // initUI creates.
            getPlaceUsers(it)
        }
        // With no image there is no page 0 to wait for, so the screen is shown once attached.
        if (place?.imageUrls.isNullOrEmpty()) vpPlacesImages.post { onProfilePictureLoaded(0, false) }
        WinksApplication.sUserReturnsFromPlaceOrProfile = true
    }

    /**
     * Makes the image pager as tall as the screen is wide, so a 1080 px wide display gets a 1080
     * px square pager.
     */
    fun setDynamicHeights() {
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        screenWidth = displayMetrics.widthPixels
        val params = findViewById<ViewPager>(R.id.vpPlacesImages).layoutParams
        params.height = screenWidth
        findViewById<ViewPager>(R.id.vpPlacesImages).layoutParams = params
    }

    private fun getPlaceUsers(place: Place) {

        val webId = place.webId
        val longitude = WinksApplication.sUserLongitude
        val latitude = WinksApplication.sUserLatitude
        var displayAsNeighbors = false

        // A list of more than 5 users sets displayAsNeighbors before map builds the tiles, so 6
        // users give every tile true and 5 users give every tile false.
        val usersObservable = dataManager.getPlaceUsers(webId, latitude, longitude)
                .flatMap { users ->
                    if (users.size > 5) displayAsNeighbors = true
                    Observable.fromIterable(users)
                }.map { user -> GridTile(user, displayAsNeighbors) }.toList()

        val subscription = usersObservable
                .flatMap { gridTiles -> if (!userCheckedIn) blurUsers(gridTiles) else Single.just(gridTiles) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap { users ->
                    currentGridTiles = users
                    // The tiles are stored and handed to the adapter on the main thread, after
                    // observeOn.
                    Single.just(gridTilesAdapter?.setTiles(users))
                }.subscribe({
                    // Slides the grid in when there are users, and otherwise shows the empty
                    // placeholder.
                    if (currentGridTiles.isNotEmpty()) {
                        animateUsers()
                    } else {
                        showEmptyView()
                    }
                }, { throwable ->
                    Log.e(Config.LOG_TAG, throwable.toString())
                })

        compositeDisposable.add(subscription)
    }

    private fun initUI(currentPlace: Place) {

        // Reads userCheckedIn at tap time, so the same button alternates between checking in and
        // checking out.
        fabEnterPlace.setOnClickListener {
            if (userCheckedIn) checkOut(currentPlace)
            else checkIn(currentPlace)
        }
        customizeToolbar()

        // RecyclerView init

        val spanCount = 6
        // The gap between tiles, passed to GridTileItemDecoration.
        val emptySpaceWidth = 2

        // screenWidth is already set by setDynamicHeights, and the adapter uses it with the 6
        // columns to size its tiles; it starts empty until getPlaceUsers delivers.
        gridTilesAdapter = GridTilesAdapter(this@PlaceActivity, emptyList(), screenWidth, spanCount)
        gridTilesAdapter?.setOnItemClickListener(this@PlaceActivity)
        gridRecyclerView.addItemDecoration(GridTileItemDecoration(emptySpaceWidth))

        layoutManager = GridLayoutManager(this@PlaceActivity, spanCount)
        // Each tile may span several of the 6 columns; the adapter decides how many per position.
        layoutManager?.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return gridTilesAdapter!!.getItemColumnSpan(position)
            }
        }

        gridRecyclerView.layoutManager = layoutManager
        gridRecyclerView.setHasFixedSize(true)
        gridRecyclerView.adapter = gridTilesAdapter

        // ViewPager init
        pagerAdapter = ProfileImagePagerAdapter(supportFragmentManager, emptyList(), "place")
        vpPlacesImages.adapter = pagerAdapter

        vpPlacesImages.setPageTransformer(true, StackTransformer())

        pageCircularIndicators.setViewPager(vpPlacesImages)

        val imageUrls = currentPlace.imageUrls ?: emptyList()

        pagerAdapter?.setUrls(imageUrls)

        pagerAdapter?.notifyDataSetChanged()

        // With zero or one image there is nothing to page through, so the dots are hidden.
        if (imageUrls.size < 2) {
            pageCircularIndicators.visibility = View.GONE
        }
        // init place likes
        placeLikes = currentPlace.likes
    }

    private fun customizeToolbar() {
        val actionBar = supportActionBar
        actionBar?.setDisplayShowTitleEnabled(false)
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setHomeButtonEnabled(true)
    }

    private fun getPlaceFromIntent(intent: Intent): Place? {
        if (intent.hasExtra("place_parcelable")) {
            // hasExtra has returned true, so extras is non-null here.
            return intent.extras!!.getParcelable<Place>("place_parcelable")
        }
        return null
    }

    override fun onStart() {
        super.onStart()
        // Forces onCreateOptionsMenu to run again, so the star icon is rebuilt each time the
        // screen becomes visible.
        invalidateOptionsMenu()

        place?.let {
            // Refreshes the check-in and favorite flags from the server on every start.
            getPlaceDetails(it)
        }
    }

    override fun onStop() {
        super.onStop()
        hideOverlays()
    }

    override fun onDestroy() {
        // Disposing stops pending requests from calling back into views after the activity is
        // gone.
        SubscriptionsUtils.dispose(compositeDisposable)
        pagerAdapter?.let {
            pagerAdapter = null
        }
        super.onDestroy()

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_place, menu)
        // Kept so that later callbacks can swap the star icon without rebuilding the menu.
        likePlaceMenuItem = menu.findItem(R.id.action_like_place)

        place?.let {
            checkIfPlaceIsFavorite(it)
        }
        return true
    }

    /**
     * Sets the icon from the intent's Place.isFavorite, not from the server state that
     * getPlaceDetails fetches.
     */
    private fun checkIfPlaceIsFavorite(place: Place) {
        val imageResID: Int
        if (place.isFavorite) {
            userLikesPlace = true
            imageResID = R.drawable.ic_star
        } else {
            imageResID = R.drawable.ic_star_empty
        }
        likePlaceMenuItem?.setIcon(imageResID)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The up arrow takes the same animated exit path as the system back key.
            android.R.id.home -> onBackPressed()

            R.id.action_like_place -> {
                updatePlaceLike()
                return super.onOptionsItemSelected(item)
            }
            else -> return super.onOptionsItemSelected(item)
        }
        // Reached only by the home branch; the other branches return earlier.
        return true
    }

    private fun updatePlaceLike() {
        place?.let {
            if (userLikesPlace) {
                unLikePlace(place!!)
            } else {
                likePlace(place!!)
            }
        }
    }

    override fun onBackPressed() {

        // Off the first image, back first scrolls to page 0 and waits for it. For example, back on
        // page 2 scrolls to 0, the listener then hides the button and re-enters onBackPressed,
        // which now takes the else branch and finishes.
        if (vpPlacesImages.currentItem != 0) {
            if (vpPlacesImages != null) {
                vpPlacesImages.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                    override fun onPageScrolled(
                            position: Int,
                            positionOffset: Float,
                            positionOffsetPixels: Int
                    ) {
                    }

                    override fun onPageSelected(position: Int) {
                        if (position == 0) {
                            // Removes this one-shot listener so that later page changes do not
                            // trigger another back.
                            vpPlacesImages.clearOnPageChangeListeners()
                            if (shouldAnimateBeforeReturn) {
                                circularHide(fabEnterPlace) {
                                    // Clearing the flag before re-entering lets the second call
                                    // reach super.onBackPressed instead of animating again.
                                    shouldAnimateBeforeReturn = false
                                    onBackPressed()
                                }
                            } else {
                                onBackPressed()
                            }
                        }
                    }

                    override fun onPageScrollStateChanged(state: Int) {
                    }
                })
                vpPlacesImages.setCurrentItem(0, true)
            }
        } else {
            if (shouldAnimateBeforeReturn) {
                circularHide(fabEnterPlace) {
                    shouldAnimateBeforeReturn = false
                    onBackPressed()
                }
            } else {
                super.onBackPressed()
            }
        }
    }

    private fun animateUsers() {
        // The grid starts 1000 px below its place and slides up over 300 ms.
        gridRecyclerView.translationY = 1000f
        gridRecyclerView.animate().translationY(0f).apply {
            duration = 300
            interpolator = AccelerateDecelerateInterpolator()
            start()
        }
        gridRecyclerView.visibility = View.VISIBLE
    }

    private fun showEmptyView() {
        if (llEmptyContainer != null) {
            llEmptyContainer.visibility = View.VISIBLE
        }
    }

    /**
     * Keeps the first N tiles that have a user visible and blurs the rest, changing their User
     * objects in place. N is 1 for 2 to 4 users, 2 for 5 to 8 and 3 for 9 or 10; above 10 it is 30
     * percent after rounding an odd count up, so 12 gives 36/10 = 3 and 13 gives 42/10 = 4. A lone
     * user is always blurred.
     */
    private fun blurUsers(gridTiles: List<GridTile>): Single<List<GridTile>> {

        val usersSize = gridTiles.size

        if (usersSize == 1 && gridTiles[0].user != null) {

            gridTiles[0].user?.isBlurred = true
            return Single.just(gridTiles)

        } else if (usersSize in 2..4) {
            nonBlurredUsersSize = 1
        } else if (usersSize in 5..8) {
            nonBlurredUsersSize = 2
        } else if (usersSize in 9..10) {
            nonBlurredUsersSize = 3
        } else if (usersSize > 10) {
            if (usersSize % 2 == 0) {
                nonBlurredUsersSize = usersSize * 3 / 10
            } else {
                nonBlurredUsersSize = (usersSize + 1) * 3 / 10
            }
        }

        // The map lambda captures this counter, so each call to blurUsers counts from zero.
        var counter = 0

        return Observable.fromIterable(gridTiles).map { gridTile ->
            if (counter < nonBlurredUsersSize && gridTile.user != null) {
                counter++
            } else {
                gridTile.user?.isBlurred = true
            }
            gridTile
        }.toList()
    }

    /**
     * Only the first load of page 0 ends the postponed transition, reveals the info panel, fills
     * the text and reveals the button; a failed load counts as well, because success is not
     * checked.
     */
    override fun onProfilePictureLoaded(position: Int, success: Boolean) {
        if (position == 0 && !uiLoaded) {
            scheduleStartPostponedTransition(vpPlacesImages)

            // Animates the info panel's change from hidden to visible.
            TransitionManager.beginDelayedTransition(clContainer)
            rlInfoBottomContainer.visibility = View.VISIBLE
            place?.let {
                fillUI(place!!)
            }
            uiLoaded = true
            circularReveal(fabEnterPlace)
        }
    }

    override fun onProfilePicturePreLoad(position: Int) {
    }

    private fun fillUI(place: Place) {
        tvPlaceName.text = place.name
        tvPlaceLikes.text = "" + place.likes.toString()
        tvAddress.text = place.address
        tvDivider.visibility = View.VISIBLE
    }

    /**
     * Tapping a blurred user offers a check-in through a snackbar; tapping a visible user opens
     * that user's profile.
     */
    override fun onUserClickAtPosition(position: Int, view: View) {

        val selectedUser = gridTilesAdapter?.getItem(position)?.user

        if (selectedUser != null && selectedUser.isBlurred) {
            val snackbar = SnackbarHelper.showSnackbarWithAction(
                    clContainer, resources.getString(R.string.wink_to_see_users_message),
                    resources.getString(R.string.wink_to_see_users_button_text),
                    View.OnClickListener {
                        place?.let {
                            // Checking in from the snackbar unblurs the grid, just as the button
                            // does.
                            checkIn(place!!)
                        }
                    }
            )

            snackbar.show()
        } else if (selectedUser != null) {
            startProfileActivity(view, selectedUser)
        }
    }

    override fun onPlaceClickAtPosition(position: Int, profileView: View) {
        // no impl for events in this activity
        // Stub for implementing GridTilesAdapter.GridTileItemClickListener interface
    }

    override fun onNeighbourhoodUserClickAtPosition(position: Int, view: View) {

    }

    private fun startProfileActivity(view: View, selectedUser: User) {
        val intent = Intent(this@PlaceActivity, ProfileActivity::class.java)
        intent.putExtra("leaderboard_user", selectedUser)
        // The tapped tile is the shared element, named "profile", for the transition into
        // ProfileActivity.
        val options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                this@PlaceActivity,
                view, "profile"
        )
        startActivity(intent, options.toBundle())
    }

    /**
     * The flag flips when the request is subscribed, so a second tap before the reply already goes
     * to checkOut; an error flips it back. The list to unblur is the currentGridTiles taken when
     * checkIn is called.
     */
    private fun checkIn(place: Place) {

        val webId = place.webId
        val subscription = dataManager.checkAtPlace(webId, true)
                .andThen(unBlurUsers(currentGridTiles))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { userCheckedIn = true }
                .subscribe({ gridTiles ->
                    currentGridTiles = gridTiles
                    gridTilesAdapter?.setTiles(currentGridTiles)

                    userCheckedIn = true
                    updateFab(userCheckedIn)

                    val snackbar = SnackbarHelper.showSuccessfulWinkSnackbar(clContainer, resources.getString(R.string.message_after_checkin))
                    snackbar.show()
                }, { throwable ->
                    userCheckedIn = false
                    updateFab(userCheckedIn)

                    Log.e(Config.LOG_TAG, throwable.toString())
                })

        compositeDisposable.add(subscription)
    }

    /**
     * Clears isBlurred on every tile's user in place and returns the same tiles.
     */
    private fun unBlurUsers(gridTiles: List<GridTile>): Single<List<GridTile>> {
        return Observable.fromIterable(gridTiles).map { gridTile ->

            gridTile.user?.isBlurred = false
            gridTile

        }.toList()
    }

    /**
     * Checked in shows the exit icon on red; otherwise it shows the enter icon on turquoise.
     */
    private fun updateFab(userCheckedIn: Boolean) {
        if (userCheckedIn) {
            fabEnterPlace.setImageDrawable(ContextCompat.getDrawable(this@PlaceActivity, R.drawable.ic_exit))
            fabEnterPlace.backgroundTintList = ContextCompat.getColorStateList(this@PlaceActivity, R.color.accent_red)
        } else {
            fabEnterPlace.setImageDrawable(ContextCompat.getDrawable(this@PlaceActivity, R.drawable.ic_home_enter))
            fabEnterPlace.backgroundTintList = ContextCompat.getColorStateList(this, R.color.primary_turquoise)
        }
    }

    private fun checkOut(place: Place) {

        val webId = place.webId
        // defer makes blurUsers read currentGridTiles and do its counting only after the server
        // has confirmed the check-out.
        val subscription = dataManager.checkAtPlace(webId, false)
                .andThen(Single.defer { blurUsers(currentGridTiles) })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { userCheckedIn = false }
                .subscribe({ gridTiles ->
                    currentGridTiles = gridTiles
                    gridTilesAdapter?.setTiles(currentGridTiles)

                    userCheckedIn = false
                    updateFab(userCheckedIn)

                    val snackbar = SnackbarHelper.showSuccessfulWinkSnackbar(clContainer, resources.getString(R.string.message_after_checkout))
                    snackbar.show()

                }, { throwable ->
                    userCheckedIn = true
                    updateFab(userCheckedIn)

                    Log.e(Config.LOG_TAG, throwable.toString())
                })

        compositeDisposable.add(subscription)
    }

    /**
     * The like count and icon change before the server answers, and change back if it fails. Each
     * toggle moves the count by exactly one.
     */
    private fun onLikePlace(like: Boolean) {
        // With 10 likes, liking shows 11; if the request then fails, likePlace calls
        // onLikePlace(false) and the count goes back to 10.
        if (like) {
            placeLikes++
            tvPlaceLikes!!.text = "" + placeLikes.toString()
            userLikesPlace = true
        } else {
            placeLikes--
            tvPlaceLikes!!.text = "" + placeLikes.toString()
            userLikesPlace = false
        }
        updateMenuLikeIcon()
    }

    private fun likePlace(place: Place) {
        val webId = place.webId
        val subscription = dataManager.likePlace(webId, true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { onLikePlace(true) }
                .subscribe({
                }, { error ->
                    onLikePlace(false)
                    Log.e(Config.LOG_TAG, error.toString())
                })

        compositeDisposable.add(subscription)
    }

    private fun unLikePlace(place: Place) {
        val webId = place.webId
        val subscription =
                dataManager.likePlace(webId, false)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe { onLikePlace(false) }
                        .subscribe({
                        }, { error ->
                            onLikePlace(true)
                            Log.e(Config.LOG_TAG, error.toString())
                        })

        compositeDisposable.add(subscription)
    }

    /**
     * The server's flags overwrite those read from the intent; placeLikes and the text fields keep
     * their values.
     */
    private fun getPlaceDetails(place: Place) {
        val webId = place.webId
        val placeDetailsObservable = dataManager.getPlaceDetails(webId)
        val subscription = placeDetailsObservable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ placeStatus ->

                    userLikesPlace = placeStatus.isFavorite
                    userCheckedIn = placeStatus.isUserCheckedIn

                    updateFab(userCheckedIn)
                    updateMenuLikeIcon()

                }) { throwable ->
                    Log.e(Config.LOG_TAG, throwable.toString())
                }

        compositeDisposable.add(subscription)
    }

    private fun updateMenuLikeIcon() {
        likePlaceMenuItem?.setIcon(if (userLikesPlace) R.drawable.ic_star else R.drawable.ic_star_empty)
    }

        /**
         * Routes the two game pushes to their overlays.
         */
        override fun registerEvents(): MutableList<Event> {
            val gameAccept = Event.GameAccept { gameAcceptPush ->
                showGameAcceptOverlay(
                    gameAcceptPush
                )
            }
            val gameUpdate = Event.GameUpdate { gameUpdatePush -> showGameUpdateOverlay(gameUpdatePush) }
            return arrayListOf(gameAccept, gameUpdate)
        }

    /**
     * Called from onStop and before either overlay is shown, so that only one overlay is visible
     * at a time.
     */
    fun hideOverlays() {
        gameAcceptOverlay.visibility = View.GONE
        gameUpdateOverlay.visibility = View.GONE
    }

    /**
     * Records a tracking event, shows who accepted the game and for how long, and lets the user
     * enter the game chat, which also hides the overlay.
     */
    private fun showGameAcceptOverlay(gameAcceptPush: GameAcceptPush) {
        hideOverlays()
        val userImageUrl = gameAcceptPush.imageUrl
        val userName = gameAcceptPush.userName
        trackGame()
        gameAcceptOverlay.visibility = View.VISIBLE
        gameAcceptOverlay.show(
            userName,
            userImageUrl,
            gameAcceptPush.gameDuration,
            {
                enterGameRoom(gameAcceptPush.gameId)
                gameAcceptOverlay?.let { gameAcceptOverlay.visibility = View.GONE }
            }

        )

    }

    fun showGameUpdateOverlay(push: GameUpdatePush) {
        hideOverlays()
        gameUpdateOverlay.visibility = View.VISIBLE
        // The overlay shows the result differently depending on whether the logged-in user started
        // the game.
        val currentUserIsGameInitiator = push.gameInitiatorId == SharedPrefManager.getLoggedUserId()
        gameUpdateOverlay.showResult(
            push.userName,
            push.result,
            push.imageUrl,
            push.userPhoneNumber,
            push.userFacebookProfileLink,
            currentUserIsGameInitiator
        )
    }

    /**
     * Sends a "Game" event with the app user's city only when that user is found in the local
     * database; otherwise nothing is sent.
     */
    private fun trackGame() {
        val helper = DatabaseOpenHelper.getInstance(applicationContext)
        val myUser = helper.getUserById(Config.APP_USER_ID)
        val props = JSONObject()
        try {

            if (myUser != null) {
                props.put("city", myUser.locality)
                MixPanelTrackingHelper.trackEventWithProperties(this, "Game", props)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    /**
     * Opens the chat screen with the game id as an extra.
     */
    fun enterGameRoom(gameId: String) {
        val gameChat = Intent(this, ChatActivity::class.java)
        gameChat.putExtra("game_id_extra", gameId)
        startActivity(gameChat)
    }
}
