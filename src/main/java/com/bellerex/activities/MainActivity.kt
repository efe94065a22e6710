/*
 * Hosts the main bottom-navigation screens and swaps one fragment at a time into content_frame,
 * while also handling startup work, location setup, one-time prompts and push-driven banners.
 * onCreate loads the logged user and related data, checks invites and the app version, and picks
 * the first tab. onStart starts the location flow: it may show a rationale dialog or ask for
 * permission, and onRequestPermissionsResult feeds back into startLocationUpdates. Every Rx
 * subscription goes into one CompositeDisposable, which is cleared in onDestroy, and all dialog
 * fields are dismissed in onPause. One-time behaviour depends on SharedPrefManager flags and
 * static WinksApplication flags, which persist beyond this activity.
 */
package com.bellerex.activities

import android.Manifest
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.design.widget.BottomNavigationView
import android.support.v4.app.ActivityCompat
import android.support.v4.app.DialogFragment
import android.support.v4.app.Fragment
import android.support.v4.content.LocalBroadcastManager
import android.text.TextUtils
import android.transition.Fade
import android.util.Log
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout

import bolts.AppLinks

import com.facebook.AccessToken
import com.facebook.AccessTokenTracker
import com.facebook.FacebookSdk
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.tasks.OnCompleteListener
import com.bellerex.R
import com.bellerex.WinksApplication
import com.bellerex.analytics.GATrackingHelper
import com.bellerex.analytics.MixPanelTrackingHelper
import com.bellerex.config.Config
import com.bellerex.custom.BottomNavigationViewHelper
import com.bellerex.data.DataManager
import com.bellerex.dialogs.NoLocationDialogFragment
import com.bellerex.dialogs.PermissionDialogFragment
import com.bellerex.dialogs.RateWinksDialogFragment
import com.bellerex.dialogs.UpdateWinksDialogFragment
import com.bellerex.events.Event
import com.bellerex.fragments.GamesFragment
import com.bellerex.fragments.InvitesSnackbarFragment
import com.bellerex.fragments.SettingsFragment
import com.bellerex.fragments.TutorialInterceptFragment
import com.bellerex.fragments.UserGridFragment
import com.bellerex.fragments.WinksMapFragment
import com.bellerex.helpers.DatabaseOpenHelper
import com.bellerex.helpers.SnackbarHelper
import com.bellerex.job.WinksJobs
import com.bellerex.managers.LocationManager
import com.bellerex.managers.SharedPrefManager
import com.bellerex.models.User
import com.bellerex.push.GameAcceptPush
import com.bellerex.push.GameUpdatePush
import com.bellerex.services.WinksRegIntentService
import com.bellerex.utilities.fastLocationRequest
import com.bellerex.utilities.SubscriptionsUtils

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.lang.ref.WeakReference

import kotlinx.android.synthetic.main.activity_main.*

import org.json.JSONException
import org.json.JSONObject

/**
 * Implements the navigation listener so tab taps reach selectFragmentForMenuItemId, and the
 * permission-dialog callback so PermissionDialogFragment can call requestRuntimePermission.
 */
class MainActivity : ToolbarActivityBase(), BottomNavigationView.OnNavigationItemSelectedListener,
        PermissionDialogFragment.RequestPermissionCallback {

    /**
     * Kept across resumes so showNoLocationDialog reuses one instance instead of stacking new
     * ones.
     */
    private var enableLocationDialogFrag: DialogFragment? = null
    private var locationPermissionDialogFrag: DialogFragment? = null
    /**
     * Assigned only when the server reports a newer version code; dismissed in onPause along with
     * the other dialogs.
     */
    var updateWinksDialogFrag: DialogFragment? = null
    /**
     * Held weakly so the activity does not keep a detached fragment alive; set in onAttachFragment
     * and read in dispatchTouchEvent.
     */
    private var tutorialInterceptDelegate: WeakReference<TutorialInterceptFragment>? = null
    private var snackbarInvitesDelegate: WeakReference<InvitesSnackbarFragment>? =null
    /**
     * Recreated on every onStart and stopped in onStop, so only one tracker runs while the
     * activity is visible.
     */
    private var accessTokenTracker: AccessTokenTracker? = null
    val dataManager = DataManager()
    /**
     * Collects every subscription made here so onDestroy can dispose of them together.
     */
    private val compSubscription = CompositeDisposable()
    private var rateWinksDialogFrag: DialogFragment? = null
    /**
     * Lazy, so the manager is built on first use, when the activity already exists as its context.
     */
    val locationManager by lazy { LocationManager(this) }
    /**
     * Assigned in onCreate; the location callback and the GameAccept handler read it, and reading
     * it before assignment throws.
     */
    lateinit var databaseHelper: DatabaseOpenHelper
    companion object {
        /**
         * Request code for the fine-location request; onRequestPermissionsResult acts only on
         * results carrying this value. The private setter keeps outside code from changing it.
         */
        var REQUEST_CODE_LOCATION = 111
            private set
        /**
         * Request code passed to the Play Services error dialog in checkPlayServices.
         */
        var PLAY_SERVICES_RESOLUTION_REQUEST = 9000
            private set
    }
    /**
     * Copied from the logged user once the user loads in onCreate.
     */
    var undeliveredNotificationsCount = 0

    override fun getResourceLayout(): Int = R.layout.activity_main

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate, so the SDK is initialised before anything the base class
        // does during creation.
        FacebookSdk.sdkInitialize(this.application)
        super.onCreate(savedInstanceState)
        // Placed after super.onCreate because the synthetic bottomNavigationView lookup needs the
        // content view in place.
        BottomNavigationViewHelper.disableShiftMode(bottomNavigationView)

        // Mark that the user has logged in at least once
        if (!SharedPrefManager.getBoolSharedPreference(SharedPrefManager.USER_HAS_LOGGED_ONCE)) {
            SharedPrefManager.setBoolSharedPreference(SharedPrefManager.USER_HAS_LOGGED_ONCE, true)
        }
        // Must be set before startLocationUpdates or an event handler reads it.
        databaseHelper = DatabaseOpenHelper.getInstance(this)

        // Start the registration service when Play Services are available
        if (checkPlayServices()) {
            val intent = Intent(this, WinksRegIntentService::class.java)
            startService(intent)
        }
        WinksJobs.USERS_FETCH.startJob(null)

        bottomNavigationView.setOnNavigationItemSelectedListener(this)

        // Loads the logged user on the io scheduler, records the notification count on the main
        // thread, then loads Facebook data and, if needed, the series. The second argument to
        // getFacebookData is true only when the user has no images. Results are discarded; only
        // errors are logged.
        val subscription = dataManager.getLoggedUser(true, false)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap { user ->
                    undeliveredNotificationsCount = user.undeliveredNotificationsCount
                    // With series already held, only Facebook data is fetched. Without them, both
                    // calls are merged, and mergeDelayError holds back an error from one source
                    // until the other source ends, so a single failure does not cut the other
                    // source short.
                    if (dataManager.hasSeries()) {
                        dataManager.getFacebookData(user.facebookId, user.imagesSize == 0).map { true }
                                .subscribeOn(Schedulers.io())
                    } else {
                        Observable.mergeDelayError(dataManager.getFacebookData(user.facebookId, user.imagesSize == 0).map { true },
                                dataManager.getSeries(user.webId, true).map { true })
                                .subscribeOn(Schedulers.io())
                    }
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ _ -> },
                        { e -> Log.e(Config.LOG_TAG, e.toString()) })
        compSubscription.add(subscription)

        // Performs its work only on the first launch that reaches it, because it is guarded by a
        // stored flag.
        checkForInvite()

        // The launch extras choose the first tab. Settings wins over games if both extras are set,
        // and home is the default. The checked item is set by hand because
        // selectFragmentForMenuItemId only swaps the fragment.
        val intent = intent
        if (intent != null) {
            if (intent.getBooleanExtra("select_settings_extra", false)) {
                selectFragmentForMenuItemId(R.id.action_bottom_nav_more)
                bottomNavigationView.menu.findItem(R.id.action_bottom_nav_more).isChecked = true
            } else if (intent.getBooleanExtra("select_games_extra", false)) {
                selectFragmentForMenuItemId(R.id.action_game)
                bottomNavigationView.menu.findItem(R.id.action_game).isChecked = true
            } else {
                selectFragmentForMenuItemId(R.id.action_home)
                bottomNavigationView.menu.findItem(R.id.action_home).isChecked = true
            }
        } else {
            selectFragmentForMenuItemId(R.id.action_home)
            bottomNavigationView.menu.findItem(R.id.action_home).isChecked = true
        }

        // Both calls guard themselves with flags, so recreating the activity does not repeat the
        // version check or the rating prompt.
        getVersionCode()
        checkForRatingDialog()
    }

    /**
     * Reports the laid-out height in pixels, so it returns 0 before the first layout pass.
     */
    fun getBottomBarHeight(): Int {
        return bottomNavigationView.height
    }

    /**
     * Posts on every call without a guard; in this activity the only guard is in checkForInvite.
     */
    fun checkForFacebookInvite() {
        val subscription = dataManager.postFacebookInvite()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ Log.d(com.bellerex.config.Config.LOG_TAG, "Post facebook invite success") },
                        { e -> Log.e(com.bellerex.config.Config.LOG_TAG, e.toString()) })
        compSubscription.add(subscription)
    }

    override fun onStart() {
        super.onStart()
        GATrackingHelper.startTracking(this, "Main Activity")
        invalidateOptionsMenu()
        // Passes every token change to AccessToken.setCurrentAccessToken so the current token
        // follows the tracker.
        accessTokenTracker = object : AccessTokenTracker() {
            override fun onCurrentAccessTokenChanged(oldAccessToken: AccessToken?, currentAccessToken: AccessToken?) {
                AccessToken.setCurrentAccessToken(currentAccessToken)
            }
        }
        accessTokenTracker?.startTracking()
        // Rechecks the permission on every start, so granting it in system settings takes effect
        // when the user returns.
        checkPermissionsForLocation()
    }

    // Check once for an invite or referral code
    fun checkForInvite() {
        // The flag is set after both posts are issued, not after they succeed, so a failed post is
        // never retried.
        if (!SharedPrefManager.getBoolSharedPreference(SharedPrefManager.CHECKED_FOR_INVITE_REFERRAL)) {
            checkForReferralCode()
            checkForFacebookInvite()
            SharedPrefManager.setBoolSharedPreference(SharedPrefManager.CHECKED_FOR_INVITE_REFERRAL, true)
        }
    }

    /**
     * 1. Checks to see if a url came through from an invite by URL and if so, posts
     *    up referral code to server.
     * 2. If no url was found, checks the Application object for a stored referral code
     */
    fun checkForReferralCode() {
        // Reads the App Links target from the launching intent. If that URL's query contains
        // referral=X, X is posted.
        val targetUrl = AppLinks.getTargetUrlFromInboundIntent(this, intent)
        if (targetUrl != null) {
            val refCode = targetUrl.getQueryParameter("referral")
            if (refCode != null) {
                postAttributeToServer(refCode)
            }
        } else if (WinksApplication.sReferralCode != null && !TextUtils.isEmpty(WinksApplication.sReferralCode)) {
            val refCode = WinksApplication.sReferralCode!!
            postAttributeToServer(refCode)
            WinksApplication.sReferralCode = null
        }
    }

    // Post attribute referral code to server
    fun postAttributeToServer(refCode: String) {
        // Success is ignored; a failure is only logged.
        val subscription = dataManager.postAttributeToServer(refCode)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ },
                        { e -> Log.e(com.bellerex.config.Config.LOG_TAG, e.toString()) })
        compSubscription.add(subscription)
    }

    // Post up device language and compare current version code to the latest from the server
    fun getVersionCode() {
        // The static flag makes the check run once per process, even when the activity is
        // recreated. It is set right after subscribing, not on success.
        if (!WinksApplication.sCheckedVersionCode) {
            // Stays an empty string when no default locale or language is available.
            var lang: String? = ""
            if (java.util.Locale.getDefault() != null && java.util.Locale.getDefault().language != null) {
                lang = java.util.Locale.getDefault().language
            }
            val subscription = dataManager.getVersionCode(lang as String)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ data ->
                        val serverVerCode = data.vcode
                        // A server code of 0 skips the comparison. Example: installed 41 and
                        // server 42 show the update dialog, while 42 and 42 show nothing. If the
                        // package lookup fails, versionCode stays 0, so any nonzero server code
                        // shows the dialog.
                        if (serverVerCode != 0) {
                            val pInfo: PackageInfo
                            var versionCode = 0
                            try {
                                pInfo = packageManager.getPackageInfo(packageName, 0)
                                versionCode = pInfo.versionCode
                            } catch (e: PackageManager.NameNotFoundException) {
                                e.printStackTrace()
                            }

                            if (versionCode < serverVerCode) {
                                val message = data.updateMessage
                                // A null server message becomes an empty string.
                                updateWinksDialogFrag = UpdateWinksDialogFragment.newInstance(message ?: "")
                                updateWinksDialogFrag?.show(supportFragmentManager, "dialog")
                            }
                        }
                    },
                            { e -> Log.e(com.bellerex.config.Config.LOG_TAG, e.toString()) })
            compSubscription.add(subscription)
            WinksApplication.sCheckedVersionCode = true
        }
    }

    // Check permission status
    fun checkPermissionsForLocation() {
        // Without the permission, shows the rationale dialog when the system asks for one and
        // otherwise requests the permission directly. With the permission, starts updates.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                showLocationPermissionDialog()
            } else {
                requestRuntimePermission(1)
            }
        } else {
            startLocationUpdates()
        }
    }

    // Request permissions
    override fun requestRuntimePermission(type: Int) {
        // Only type 1, the value also given to PermissionDialogFragment.newInstance, is handled;
        // any other value does nothing.
        if (type == 1) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), REQUEST_CODE_LOCATION)
        }
    }

    fun showLocationPermissionDialog() {
        locationPermissionDialogFrag = PermissionDialogFragment.newInstance(1)
        locationPermissionDialogFrag?.show(supportFragmentManager, "dialog")
    }

    fun startLocationUpdates() {
        // The online preference defaults to true when unset. Once an initial location is stored
        // for this process, later calls do nothing.
        if (SharedPrefManager.getBoolSharedPreferenceWithDefault(SharedPrefManager.IS_USER_ONLINE, true) && !WinksApplication.sHasGotInitialLocation) {
            locationManager
                    .getLastLocation()
                    .addOnCompleteListener(this, OnCompleteListener { task ->
                        if (task.isSuccessful) {
                            val req: LocationRequest
                            // With a last known location, the coordinates and accuracy are stored
                            // statically, the initial-location flag is set, the stored request is
                            // used, and FirstLocation is broadcast locally. Without one, the fast
                            // request is used instead. Either way, updates start.
                            if (task.result != null) {
                                com.bellerex.WinksApplication.sUserLatitude = task.result.latitude
                                com.bellerex.WinksApplication.sUserLongitude = task.result.longitude
                                com.bellerex.WinksApplication.sLocationAccuracy = task.result.accuracy.toDouble()
                                com.bellerex.WinksApplication.sHasGotInitialLocation = true
                                req = databaseHelper.locationRequest
                                val locationIntent = Event.FirstLocation.intent(com.bellerex.WinksApplication.sUserLatitude, com.bellerex.WinksApplication.sUserLongitude)
                                LocalBroadcastManager.getInstance(this).sendBroadcast(locationIntent)
                            } else {
                                req = fastLocationRequest()
                            }
                            locationManager.startLocationUpdates(req)
                        }
                    })
        }
    }

    /**
     * Runs after the fragments resume, so the dialog transaction in showNoLocationDialog commits
     * while state can still change.
     */
    override fun onResumeFragments() {
        super.onResumeFragments()
        showNoLocationDialog()
        // Clears the stored notification list each time the screen comes back.
        dataManager.database.removeNotificationList()
    }

    override fun onPause() {
        // dismissDialogFragment skips null and unattached dialogs, so all four calls are safe to
        // make even if a dialog was never shown.
        dismissDialogFragment(enableLocationDialogFrag)
        dismissDialogFragment(locationPermissionDialogFrag)
        dismissDialogFragment(updateWinksDialogFrag)
        dismissDialogFragment(rateWinksDialogFrag)
        super.onPause()
    }

    override fun onStop() {
        accessTokenTracker?.stopTracking()
        // Hidden banners will not reappear when the user returns to the screen.
        hideOverlays()
        super.onStop()

    }

    override fun onBackPressed() {
        // Pressing back on any tab but home switches to home instead of leaving; only on home does
        // back close the activity.
        if (!bottomNavigationView.menu.findItem(R.id.action_home).isChecked) {
            selectFragmentForMenuItemId(R.id.action_home)
            bottomNavigationView.menu.findItem(R.id.action_home).isChecked = true
        } else {
            super.onBackPressed()
        }
    }

    fun hideOverlays() {
        gameAcceptOverlay.visibility = View.GONE
        gameUpdateOverlay.visibility = View.GONE
    }

    override fun onDestroy() {
        // clear disposes the current subscriptions; SubscriptionsUtils.dispose then handles the
        // container itself.
        compSubscription.clear()
        SubscriptionsUtils.dispose(compSubscription)
        super.onDestroy()
    }

    // Intercept touches to dismiss tutorial overlays
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Only ACTION_DOWN is examined, and the stars tutorial takes priority over the Instagram
        // one. With a live delegate, the overlay is cleared, both flags flip so the tutorial never
        // intercepts again, and returning true keeps the touch from reaching the views below. If
        // the delegate is missing or collected, the touch passes through and the flags stay
        // unchanged.
        if (ev.action == MotionEvent.ACTION_DOWN) {
            if (SharedPrefManager.getBoolSharedPreference(SharedPrefManager.TUTORIAL_STARS_OVERLAY_ENABLED) &&
                    !SharedPrefManager.getBoolSharedPreference(SharedPrefManager.USER_HAS_SEEN_STARS_TUTORIAL)) {
                if (tutorialInterceptDelegate != null) {
                    val delegate = tutorialInterceptDelegate?.get()
                    if (delegate != null) {
                        delegate.clearTutorialOverlay()
                        SharedPrefManager.setBoolSharedPreference(SharedPrefManager.TUTORIAL_STARS_OVERLAY_ENABLED, false)
                        SharedPrefManager.setBoolSharedPreference(SharedPrefManager.USER_HAS_SEEN_STARS_TUTORIAL, true)
                        return true
                    }
                }
            } else if (SharedPrefManager.getBoolSharedPreference(SharedPrefManager.TUTORIAL_INSTAGRAM_OVERLAY_ENABLED) &&
                    !SharedPrefManager.getBoolSharedPreference(SharedPrefManager.USER_HAS_SEEN_INSTAGRAM_CONNECT_TUTORIAL)) {
                if (tutorialInterceptDelegate != null) {
                    val delegate = tutorialInterceptDelegate?.get()
                    if (delegate != null) {
                        delegate.clearTutorialOverlay()
                        SharedPrefManager.setBoolSharedPreference(SharedPrefManager.TUTORIAL_INSTAGRAM_OVERLAY_ENABLED, false)
                        SharedPrefManager.setBoolSharedPreference(SharedPrefManager.USER_HAS_SEEN_INSTAGRAM_CONNECT_TUTORIAL, true)
                        return true
                    }
                }
            }
        }

        return super.dispatchTouchEvent(ev)
    }

    /**
     * The isAdded check avoids dismissing a dialog that was never shown or is already gone.
     */
    fun dismissDialogFragment(dialogFrag: DialogFragment?) {
        if (dialogFrag != null && dialogFrag.isAdded) {
            dialogFrag.dismiss()
        }
    }

    // Check to see if location is enabled
    fun showNoLocationDialog() {
        // With location on, any open instance is dismissed. Otherwise, any fragment tagged
        // "dialog" is removed in the same transaction; the update, rating and permission dialogs
        // share that tag, so only one of them shows. addToBackStack lets back close the dialog.
        if (com.bellerex.helpers.isLocationEnabled(this)) {
            dismissDialogFragment(enableLocationDialogFrag)
        } else {
            if (enableLocationDialogFrag == null) {
                enableLocationDialogFrag = NoLocationDialogFragment.newInstance()
            }
            val ft = supportFragmentManager.beginTransaction()
            val prev = supportFragmentManager.findFragmentByTag("dialog")
            if (prev != null) {
                ft.remove(prev)
            }
            ft.addToBackStack(null)
            enableLocationDialogFrag?.show(ft, "dialog")
        }
    }

    // Bottom Nav Bar
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        selectFragmentForMenuItemId(id)
        // Returning true marks the tapped item as selected.
        return true
    }

    /**
     * Builds a fresh fragment on every call and replaces content_frame without a back-stack entry,
     * so back is handled by onBackPressed. Unknown IDs fall back to the user grid. Only the
     * settings tab changes the title and the icon, and the other tabs do not restore them here.
     */
    fun selectFragmentForMenuItemId(itemId: Int) {
        val fragmentManager = supportFragmentManager
        val fragment: Fragment
        when (itemId) {
            R.id.action_home -> {
                fragment = UserGridFragment.newInstance()
            }
            R.id.action_map -> {
                fragment = WinksMapFragment.newInstance()
                trackMap()
            }
            R.id.action_game -> {
                fragment = GamesFragment.newInstance()
            }
            R.id.action_bottom_nav_more -> {
                fragment = SettingsFragment.newInstance()
                title = resources.getString(R.string.settings)
                hideWinksLogo()
            }
            else -> {
                fragment = UserGridFragment.newInstance()
            }
        }
        // The guard keeps Fade, a class added in API 19, away from older devices.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            fragment.enterTransition = Fade()
            fragment.exitTransition = Fade()
        }
        fragmentManager
                .beginTransaction()
                .replace(R.id.content_frame, fragment)
                .commit()
    }

    fun hideWinksLogo() {
        if (supportActionBar != null) {
            // An icon resource of 0 removes the toolbar icon.
            supportActionBar!!.setIcon(0)
        }
    }

    /**
     * Writes straight to the action bar; does nothing when there is none.
     */
    override fun setTitle(title: CharSequence) {
        if (supportActionBar != null) {
            supportActionBar!!.title = title
        }
    }

    /**
     * Records the delegates as fragments attach; when several of the same type attach, the most
     * recent one wins.
     */
    override fun onAttachFragment(fragment: Fragment) {
        super.onAttachFragment(fragment)
        if (fragment is TutorialInterceptFragment) {
            tutorialInterceptDelegate = WeakReference(fragment)
        }
        if (fragment is InvitesSnackbarFragment) {
            snackbarInvitesDelegate = WeakReference(fragment)
        }
    }

    // Events
    override fun registerEvents(): MutableList<Event> {
        // An invite shows a snackbar, an accept logs analytics and then shows the accept banner,
        // and an update shows the result banner.
        val gameInviteEvent = Event.GameInvite {
            name: String, id: String -> showWinkSnackbar(name, id)
        }
        val gameAcceptEvent = Event.GameAccept {
            gameAcceptPush: GameAcceptPush ->
            trackGame(databaseHelper.getUserById(Config.APP_USER_ID))
            showGameAcceptOverlay(gameAcceptPush)
        }
        val gameUpdateEvent = Event.GameUpdate {
            gameUpdatePush: GameUpdatePush ->
            showGameUpdateOverlay(gameUpdatePush)
        }
        return arrayListOf(gameInviteEvent, gameAcceptEvent, gameUpdateEvent)
    }

    // After more than 9 launches and more than 2 positive actions received, show rating dialog once
    fun checkForRatingDialog() {
        // Example: 10 launches with 3 positive actions show the dialog, while 9 launches or 2
        // actions do not. The flag is set right after showing, so the dialog appears only once.
        if (SharedPrefManager.getIntSharedPreference(SharedPrefManager.USER_APP_LAUNCHES) > 9 &&
                !SharedPrefManager.getBoolSharedPreference(SharedPrefManager.USER_HAS_SEEN_RATEME_DIALOG) &&
                SharedPrefManager.getIntSharedPreference(SharedPrefManager.USER_POSITIVE_ACTIONS_RECEIVED) > 2) {
            showRatingDialog()
            SharedPrefManager.setBoolSharedPreference(SharedPrefManager.USER_HAS_SEEN_RATEME_DIALOG, true)
        }
    }

    // Show rating dialog
    fun showRatingDialog() {
        rateWinksDialogFrag = RateWinksDialogFragment.newInstance()
        rateWinksDialogFrag?.show(supportFragmentManager, "dialog")
    }

    // Show snackbar when another user winks; tapping it opens their profile
    fun showWinkSnackbar(initiatorName: String, initiatorId: String) {
        // The snackbar is anchored to content_frame, and tapping its action opens the profile of
        // the user who sent the wink.
        SnackbarHelper.showGotWinkedSnackbar(findViewById<FrameLayout>(R.id.content_frame),
                initiatorName, View.OnClickListener { visitUserProfile(initiatorId) }).show()
    }

    // Go to user profile
    fun visitUserProfile(userId: String) {
        val intent = Intent(this, ProfileActivity::class.java)
        // Passes the profile's user ID under the friend_user_id extra.
        intent.putExtra("friend_user_id", userId)
        startActivity(intent)
    }

    // Enter game chat room
    fun enterGameRoom(gameId: String) {
        val intent = Intent(this, ChatActivity::class.java)
        intent.putExtra("game_id_extra", gameId)
        startActivity(intent)
    }

    // Show game accept banner
    fun showGameAcceptOverlay(gameAcceptPush: GameAcceptPush) {
        // Both banners are hidden first so that at most one is visible.
        hideOverlays()
        gameAcceptOverlay.visibility = View.VISIBLE
        gameAcceptOverlay.show(gameAcceptPush.userName,
                gameAcceptPush.imageUrl, gameAcceptPush.gameDuration, {
            // Go to game chat room
            enterGameRoom(gameAcceptPush.gameId)
            // The banner is hidden once the chat room has been opened from it.
            gameAcceptOverlay.visibility = View.GONE
        })
    }

    // Show game result when status is updated by partner
    fun showGameUpdateOverlay(push: GameUpdatePush) {
        hideOverlays()
        gameUpdateOverlay.visibility = View.VISIBLE
        // Tells the result banner whether the logged user started the game, by comparing user IDs.
        val isInitiator = push.gameInitiatorId == SharedPrefManager.getLoggedUserId()
        gameUpdateOverlay.showResult(push.userName, push.result, push.imageUrl,
                push.userPhoneNumber, push.userFacebookProfileLink, isInitiator)
    }

    // Game initiated analytics
    fun trackGame(user: User?) {
        val props = JSONObject()
        // Nothing is tracked when the user lookup returns null; otherwise the user's locality is
        // sent as the city property.
        if (user != null) {
            try {
                props.put("city", user.locality)
                MixPanelTrackingHelper.trackEventWithProperties(this, "Game", props)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CODE_LOCATION) {
            // Only one permission is requested, so exactly one result is expected. An empty
            // result, such as a cancelled request, counts as a denial, and the snackbar's action
            // retries through checkPermissionsForLocation.
            if (grantResults.size == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted
                startLocationUpdates()
            } else {
                // Permission denied
                SnackbarHelper.showLocationPermissionSnackbar(findViewById<FrameLayout>(R.id.content_frame),
                        View.OnClickListener { checkPermissionsForLocation() }).show()
            }
        }
    }

    // Analytics for visiting map
    fun trackMap() {
        MixPanelTrackingHelper.track(this, "Visited Map")
        GATrackingHelper.sendEvent(this, "Main Activity view actions", "Visited Map", "")
    }

    // Check google play services, required before consuming app
    fun checkPlayServices(): Boolean {
        val apiAvailability = GoogleApiAvailability.getInstance()
        val resultCode = apiAvailability.isGooglePlayServicesAvailable(this)
        // A resolvable error shows Google's fix-up dialog. An unresolvable one finishes the
        // activity. Both paths return false.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, com.bellerex.activities.MainActivity.PLAY_SERVICES_RESOLUTION_REQUEST).show()
            } else {
                Log.i(com.bellerex.config.Config.LOG_TAG, "Device not supported.")
                finish()
            }
            return false
        }
        return true
    }

}
