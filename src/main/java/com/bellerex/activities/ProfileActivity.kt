/*
 * Shows another user's profile: a picture pager, name and profile lines, mutual Facebook friends
 * and favourite series, with buttons to invite to a game, report or block. The user either comes
 * complete in the intent or is fetched by the friend_user_id extra; either way showPictures,
 * fillUI, getUserDetails and getSeries then run in that order, and the details response can
 * replace the user and refill the lines. Every request runs on the io scheduler, answers on the
 * main thread and goes into compositeDisposable, which onDestroy hands to
 * SubscriptionsUtils.dispose. A failed user, details, invitation or block request shows a snackbar
 * and releases the postponed enter transition.
 */
package com.bellerex.activities

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.app.ActivityCompat
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import com.bellerex.R
import com.bellerex.WinksApplication
import com.bellerex.adapters.FacebookFriendsPagerAdapter
import com.bellerex.adapters.ProfileImagePagerAdapter
import com.bellerex.adapters.SeriesPagerAdapter
import com.bellerex.config.Config
import com.bellerex.data.DataManager
import com.bellerex.dialogs.ReportDialogFragment
import com.bellerex.factories.UserFactory
import com.bellerex.fragments.ProfileImageFragment
import com.bellerex.helpers.SnackbarHelper
import com.bellerex.managers.SharedPrefManager
import com.bellerex.models.FacebookFriend
import com.bellerex.models.FavoriteSeries
import com.bellerex.models.Game
import com.bellerex.models.GameState
import com.bellerex.models.GameType
import com.bellerex.models.User
import com.bellerex.transforms.StackTransformer
import com.bellerex.utilities.SubscriptionsUtils
import com.bellerex.utilities.circularReveal
import com.facebook.AccessToken

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_profile.*

class ProfileActivity : ToolbarActivityBase(), ProfileImageFragment.OnProfilePictureLoadListener {

    private val dataManager = DataManager()
    // Holds every request this screen starts, so onDestroy can dispose them together.
    private var compositeDisposable = CompositeDisposable()

    // Null until the intent or getUser supplies it, and replaced when getUserDetails returns a
    // user; the click handlers read it at click time, so they act on the latest copy.
    private var user: User? = null
    private var pagerAdapter: ProfileImagePagerAdapter? = null
    private var uiLoaded = false

    override fun getResourceLayout(): Int = R.layout.activity_profile

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The enter transition waits for the first picture, which carries the shared element
        // "profile"; it is resumed once page 0 has loaded, or when the user can't be loaded.
        ActivityCompat.postponeEnterTransition(this@ProfileActivity)

        // Must run before showPictures, which reaches the adapter through pagerAdapter?. and would
        // skip the pictures if the adapter were not built yet.
        initUI()

        // The home grid, the map and a place hand over the whole user; the games list, the chat and
        // the notifications only its web id, and the user is fetched first.
        val intentUser = UserFactory.createUser(intent)
        if (intentUser != null) {
            user = intentUser
            showPictures(intentUser)
            fillUI(intentUser)
            // Even with a complete intent user the details are requested, so the intent copy is
            // shown at once and then swapped for the server's.
            getUserDetails(intentUser)
            getSeries(intentUser.webId)
        } else {
            getUser(intent.getStringExtra("friend_user_id"))
        }

        // The home grid and the map skip their reveal animation when the user comes back from here.
        if (intent.getBooleanExtra("visit_from_home_extra", false) || intent.getBooleanExtra("visit_from_map_extra", false)) {
            WinksApplication.sHasResumedFromProfile = true
        }
        // Set on every visit, whatever screen opened the profile.
        WinksApplication.sUserReturnsFromPlaceOrProfile = true
    }

    private fun initUI() {
        customizeToolbar()

        // ViewPager init: only page 0 gets the transition name "profile"
        pagerAdapter = ProfileImagePagerAdapter(supportFragmentManager, emptyList(), "profile")
        vpProfileImages.adapter = pagerAdapter
        vpProfileImages.setPageTransformer(true, StackTransformer())
        pageCircularIndicators.setViewPager(vpProfileImages)

        // Taps before the user is known do nothing, since user is still null.
        fabInvite.setOnClickListener { user?.let { inviteToGame(it) } }
        tvReportUser.setOnClickListener {
            user?.let { ReportDialogFragment.newInstance(it.webId).show(supportFragmentManager, "report_dialog") }
        }
        tvBlockUser.setOnClickListener { user?.let { blockUser(it) } }
    }

    private fun customizeToolbar() {
        val actionBar = supportActionBar
        actionBar?.setDisplayShowTitleEnabled(false)
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setHomeButtonEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Up goes through onBackPressed, so it behaves like the back key rather than opening a
            // parent screen.
            android.R.id.home -> onBackPressed()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onDestroy() {
        // Disposed before super.onDestroy so no pending request can reach this activity's views
        // after it is torn down.
        SubscriptionsUtils.dispose(compositeDisposable)
        pagerAdapter = null
        super.onDestroy()
    }

    // Success runs the same four steps as the intent branch; failure goes to showError, which also
    // starts the postponed transition, since no picture will arrive to start it.
    private fun getUser(webId: String) {
        val subscription = dataManager.getUserById(webId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ loadedUser ->
                    user = loadedUser
                    showPictures(loadedUser)
                    fillUI(loadedUser)
                    getUserDetails(loadedUser)
                    getSeries(loadedUser.webId)
                }, { throwable ->
                    Log.e(Config.LOG_TAG, throwable.toString())
                    showError()
                })

        compositeDisposable.add(subscription)
    }

    /**
     * The details bring the user as the server sees it now (with the game between the two) and the
     * friends both users share on Facebook.
     */
    private fun getUserDetails(profileUser: User) {
        // Sends the logged user's Facebook token together with the profile's web id and Facebook
        // id.
        val subscription = dataManager.getUserDetails(AccessToken.getCurrentAccessToken().token, profileUser.webId, profileUser.facebookId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ data ->
                    data.user?.let {
                        user = it
                        fillUI(it)
                    }
                    showMutualFriends(data.users ?: emptyList())
                }, { throwable ->
                    Log.e(Config.LOG_TAG, throwable.toString())
                    showError()
                })

        compositeDisposable.add(subscription)
    }

    private fun getSeries(webId: String) {
        // A failure here is only logged: the series section stays as laid out and no error
        // snackbar is shown.
        val subscription = dataManager.getSeries(webId, true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ series ->
                    showSeries(series)
                }, { throwable ->
                    Log.e(Config.LOG_TAG, throwable.toString())
                })

        compositeDisposable.add(subscription)
    }

    private fun showPictures(profileUser: User) {
        // A user without pictures still shows the avatar the server gave.
        val imageUrls = profileUser.imageUrls.ifEmpty { listOfNotNull(profileUser.profileImageUrl) }
        pagerAdapter?.setUrls(imageUrls)
        pagerAdapter?.notifyDataSetChanged()

        // Page indicators are hidden when there are fewer than 2 pictures.
        if (imageUrls.size < 2) {
            pageCircularIndicators.visibility = View.GONE
        }
    }

    /**
     * Edited values win over the Facebook ones, as on the edit profile screen. The age shows only
     * when the user lets it.
     */
    private fun fillUI(profileUser: User) {
        // Example: firstName "Ana", age 27 and isAgeVisible give "Ana, 27"; age 0 is taken as
        // unknown and gives just "Ana".
        tvName.text = if (profileUser.isAgeVisible && profileUser.age != 0) "${profileUser.firstName}, ${profileUser.age}" else profileUser.firstName

        // Position and employer together form the profile_works_at string; otherwise the employer
        // alone is used, which may itself be null or empty and is then skipped by showLine.
        val facebookWork = if (!profileUser.worksAtPosition.isNullOrEmpty() && !profileUser.worksAtEmployer.isNullOrEmpty())
            getString(R.string.profile_works_at, profileUser.worksAtPosition, profileUser.worksAtEmployer)
        else profileUser.worksAtEmployer
        // Fallback order: the edited location, then the Facebook location, then the locality.
        showLine(tvLocation, profileUser.editedLocation, profileUser.locationFromFb, profileUser.locality)
        showLine(tvWork, profileUser.editedWork, facebookWork)
        showLine(tvEducation, profileUser.editedEducation, profileUser.education)
        showLine(tvAbout, profileUser.aboutMe)
    }

    private fun showLine(textView: TextView, vararg values: String?) {
        // The first value that is neither null nor empty wins; example: ("", null, "Athens") shows
        // "Athens", and all empty gives null, so the line is hidden.
        val value = values.firstOrNull { !it.isNullOrEmpty() }
        textView.text = value
        textView.visibility = if (value != null) View.VISIBLE else View.GONE
    }

    private fun showMutualFriends(users: List<User>) {
        if (users.isEmpty()) return
        // Only the Facebook id and first name are carried over to each FacebookFriend; a later
        // call replaces the adapter with the new list.
        val friends = users.map { friendUser ->
            val friend = FacebookFriend()
            friend.id = friendUser.facebookId
            friend.name = friendUser.firstName
            friend
        }
        vpFacebookFriends.adapter = FacebookFriendsPagerAdapter(supportFragmentManager, friends)
        llFacebookFriendsContainer.visibility = View.VISIBLE
    }

    /**
     * The series stay blurred until the logged user has added favourite series; tapping them then
     * offers the series screen.
     */
    private fun showSeries(series: List<FavoriteSeries>) {
        // An empty list leaves the section as laid out.
        if (series.isEmpty()) return
        vpSeries.adapter = SeriesPagerAdapter(supportFragmentManager, series)
        llSeriesContainer.visibility = View.VISIBLE
        // hasSeries is about the logged user's own favourites, not the profile's.
        if (!dataManager.hasSeries()) {
            vSeriesBlurCover.visibility = View.VISIBLE
            vSeriesBlurCover.setOnClickListener {
                SnackbarHelper.showAddSeriesSnackbar(clContainer, View.OnClickListener {
                    startActivity(Intent(this@ProfileActivity, SeriesActivity::class.java))
                }).show()
            }
        }
    }

    /**
     * A new invitation goes out only when the two have no open game; otherwise the open game is
     * pointed out.
     */
    private fun inviteToGame(profileUser: User) {
        // Example: no game or an ended one sends a GIF invitation; a pending game started by the
        // logged user shows the pending snackbar; any other state, such as a pending game started
        // by the other side, offers to open the game.
        val game = profileUser.game
        if (game == null || game.state == GameState.ENDED) {
            sendGameInvitation(profileUser, GameType.GIF)
        } else if (game.state == GameState.PENDING_RESPONSE && game.initiatorId == SharedPrefManager.getLoggedUserId()) {
            SnackbarHelper.showInviteToGamePendingSnackbar(clContainer, profileUser.firstName).show()
        } else {
            SnackbarHelper.showGameInProgressSnackbar(clContainer, View.OnClickListener { openGame(game) }).show()
        }
    }

    private fun sendGameInvitation(profileUser: User, gameType: GameType) {
        val subscription = dataManager.sendGameInvitation(profileUser.webId, gameType)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ data ->
                    val game = data.game
                    // The new game is kept on the user it was sent to, so the next tap is judged
                    // against it instead of sending another invitation while it is open.
                    profileUser.game = game
                    SnackbarHelper.showGameInvitationSnackbar(clContainer, gameType, View.OnClickListener { openGame(game) }).show()
                }, { throwable ->
                    Log.e(Config.LOG_TAG, throwable.toString())
                    showError()
                })

        compositeDisposable.add(subscription)
    }

    /**
     * Opens the game's chat, whatever its state.
     */
    private fun openGame(game: Game) {
        startActivity(ChatActivity.getIntent(game, this@ProfileActivity))
    }

    private fun blockUser(profileUser: User) {
        val subscription = dataManager.blockUser(profileUser.webId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // The blocked user's profile is left once the snackbar is gone.
                    val snackbar = SnackbarHelper.showSuccessfulBlockSnackBar(clContainer,
                            getString(R.string.profile_user_blocked, profileUser.firstName))
                    // onDismissed runs for every way the snackbar goes away, so the screen is
                    // always left after a successful block.
                    snackbar.addCallback(object : Snackbar.Callback() {
                        override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                            onBackPressed()
                        }
                    })
                    snackbar.show()
                }, { throwable ->
                    Log.e(Config.LOG_TAG, throwable.toString())
                    showError()
                })

        compositeDisposable.add(subscription)
    }

    private fun showError() {
        // Without this the enter transition would stay postponed whenever the user or its pictures
        // never arrive.
        ActivityCompat.startPostponedEnterTransition(this@ProfileActivity)
        SnackbarHelper.showFailedSnackbar(clContainer, getString(R.string.something_went_wrong)).show()
    }

    // success is not checked, so a failed first picture still starts the transition and reveals
    // the FAB.
    override fun onProfilePictureLoaded(position: Int, success: Boolean) {
        // uiLoaded ensures the transition and the FAB reveal happen only once, on the first load
        // of page 0.
        if (position == 0 && !uiLoaded) {
            scheduleStartPostponedTransition(vpProfileImages)
            circularReveal(fabInvite)
            uiLoaded = true
        }
    }

    // Nothing is needed before a picture loads; the interface requires the method.
    override fun onProfilePicturePreLoad(position: Int) {
    }
}
