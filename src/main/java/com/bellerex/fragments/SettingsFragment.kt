/*
 * Shows the user's settings screen and turns each button press into a server request or a screen
 * change. Through DataManager it can update age, map and nearby visibility, the phone number,
 * logout and account deletion, each run on the io scheduler with results delivered on the main
 * thread. Visibility requests share UserStateSubscriber, which picks a UI handler from the
 * response's visibility type, and those handlers flip local flags and preferences. Every
 * subscription goes into compositeDisposable, which is disposed in onDestroyView. One
 * AlertDialog.Builder is reused by the confirm and error dialogs, so each caller sets every part
 * before creating its dialog.
 */
package com.bellerex.fragments

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.share.model.AppInviteContent
import com.facebook.share.widget.AppInviteDialog
import com.google.android.gms.appinvite.AppInviteInvitation
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import com.bellerex.R
import com.bellerex.WinksApplication
import com.bellerex.activities.ContactActivity
import com.bellerex.activities.EditProfileActivity
import com.bellerex.activities.LoginActivity
import com.bellerex.analytics.GATrackingHelper
import com.bellerex.analytics.MixPanelTrackingHelper
import com.bellerex.config.Config
import com.bellerex.data.DataManager
import com.bellerex.dialogs.RequestPhoneDialogFragment
import com.bellerex.helpers.BitmapHelper
import com.bellerex.helpers.DatabaseOpenHelper
import com.bellerex.helpers.SnackbarHelper
import com.bellerex.managers.LocationManager
import com.bellerex.managers.SharedPrefManager
import com.bellerex.models.HTTPResponseData
import com.bellerex.models.User
import com.bellerex.receivers.GoOnlineReceiver
import com.bellerex.receivers.GpsLocationReceiver
import com.bellerex.transforms.CircleTransformer
import com.bellerex.utilities.SubscriptionsUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

import java.util.UUID

import kotlinx.android.synthetic.main.fragment_settings.*

import org.json.JSONException
import org.json.JSONObject

/**
 * Acts as the click listener for every settings button, as the callback for Facebook invite
 * results and as the listener for the phone number dialog.
 */
class SettingsFragment : Fragment(),  View.OnClickListener,
        FacebookCallback<AppInviteDialog.Result>, RequestPhoneDialogFragment.OnPhoneNumberEnteredListener {

    /**
     * Takes no arguments; all state is read from resources in onCreate and from the logged-in user
     * in onStart.
     */
    companion object {
        fun newInstance(): SettingsFragment {
            return SettingsFragment()
        }
    }

    /**
     * Tag on the Picasso profile image request, so onDestroyView can cancel it by tag.
     */
    private val PROFILE_IMAGE_LOAD_TAG = "profile_image_load_tag"
    private val PHONE_DIALOG = "phone_dialog"
    /**
     * Entry point for every server call made here; each call's subscription is added to
     * compositeDisposable.
     */
    private var dataManager = DataManager()
    /**
     * Kept as a field because Picasso holds only a weak reference to a Target, which a local could
     * lose to garbage collection before the image arrives.
     */
    lateinit var target: Target
    /**
     * Shared by the logout, delete and error dialogs; each show method sets title, message, icon
     * and buttons again before create().
     */
    lateinit var dialogBuilder: AlertDialog.Builder
    private var compositeDisposable = CompositeDisposable()
    private var callbackManager: CallbackManager? = null
    private var logoutErrorTitle = ""
    private var deleteAccountErrorTitle = ""
    /**
     * Holds the localized online or offline string for map visibility. updateMapUserState compares
     * it with the offline string to choose the request, and handleMapVisibUpdate sets it after a
     * success.
     */
    private var currentUserState = ""
    private var offlineState = ""
    private var onlineState = ""
    /**
     * Mirrors the user's age visibility. checkAgeVisibility sets it from the loaded user, and
     * updateAgeVisibilityText flips it after a successful update.
     */
    private var ageVisible = false
    /**
     * Set to a new UUID each time the Facebook invite dialog opens; onSuccess posts whichever
     * value is current.
     */
    private var referralCode = ""
    /**
     * Read only when the initial dialog below is built, and never assigned, so that first dialog
     * gets the empty string.
     */
    private var currentPhonenumber = ""

    /**
     * Replaced by setCurrentPhonenumber once onStart has loaded the user, so later openings show
     * the stored number.
     */
    private var requestPhoneDialogFragment : RequestPhoneDialogFragment = RequestPhoneDialogFragment.newInstance(currentPhonenumber)

    /**
     * Builds a new dialog for the given number and registers this fragment as its listener. Called
     * from onStart and after a successful phone update, so the next opening shows the latest
     * number.
     */
    fun setCurrentPhonenumber(value : String?){
        requestPhoneDialogFragment = RequestPhoneDialogFragment.newInstance(value)
        requestPhoneDialogFragment.listener = this
    }

    lateinit var databaseHelper : DatabaseOpenHelper

    /**
     * Created on first access, which happens in updateUserState, so it is built from the activity
     * the fragment is attached to at that moment.
     */
    val locationManager : LocationManager by lazy{ LocationManager(activity)}

    @SuppressLint("CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Built here, where the activity is available, and reused by all dialogs on this screen.
        dialogBuilder = AlertDialog.Builder(activity)
        logoutErrorTitle = resources.getString(R.string.logout_error_title)
        deleteAccountErrorTitle = resources.getString(R.string.delete_account_error_title)
        // Starts as online; checkMapVisibility switches it to offline when the loaded user is
        // hidden from the map.
        currentUserState = resources.getString(R.string.online)
        offlineState = resources.getString(R.string.offline)
        onlineState = resources.getString(R.string.online)
    }

    /**
     * Returns null when no inflater is passed, in which case no view and no onViewCreated setup
     * follow.
     */
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater?.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // updateUserState reads the location request from this helper when it starts location
        // updates.
        databaseHelper = DatabaseOpenHelper.getInstance(activity)
        // The target must exist before onStart, because loadUserImage passes it to Picasso.
        setupPicassoTarget()

        setupToolbar()

        // compoundDrawablePadding is in raw pixels, so 28 is not scaled for screen density.
        btSettingsAccount.compoundDrawablePadding = 28
        btSettingsAccount.setOnClickListener(this)

        btSettingsPhone.compoundDrawablePadding = 28
        btSettingsPhone.setOnClickListener(this)
        btSettingsPhone.setCompoundDrawablesWithIntrinsicBounds(R.drawable.settings_phone_icon, 0, 0, 0)

        btSettingsAgeVisible.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_visible, 0, 0, 0)
        btSettingsAgeVisible.compoundDrawablePadding = 28
        btSettingsAgeVisible.setOnClickListener(this)

        // Defaults to the go-offline label and overlay icon; the check below swaps both when the
        // stored online flag is set.
        var stateDrawable = R.drawable.btn_icon_overlay
        btGoOffline.text = resources.getString(R.string.title_go_offline)

        if(SharedPrefManager.getBoolSharedPreference(SharedPrefManager.IS_USER_ONLINE)){
            btGoOffline.text = resources.getString(R.string.title_pause_location)
            stateDrawable = R.drawable.settings_pause_location_icon
        }
        btGoOffline.setCompoundDrawablesWithIntrinsicBounds(stateDrawable, 0, 0, 0)
        btGoOffline.compoundDrawablePadding = 28
        btGoOffline.setOnClickListener(this)

        btHideFromMap.setOnClickListener(this)

        btContactUs.setOnClickListener(this)

        bGoogleInvite.setCompoundDrawablesWithIntrinsicBounds(R.drawable.settings_gmail_icon, 0, 0, 0)
        bGoogleInvite.compoundDrawablePadding = 28
        bGoogleInvite.setOnClickListener(this)

        bFacebookInvite.setCompoundDrawablesWithIntrinsicBounds(R.drawable.settings_facebook_icon, 0, 0, 0)
        bFacebookInvite.compoundDrawablePadding = 28
        bFacebookInvite.setOnClickListener(this)

        btSettingsPrivacy.setOnClickListener(this)

        btSettingsTerms.setOnClickListener(this)

        // Shows the app's versionName after the version label. If the name is empty, or the
        // package lookup throws, tvVersionNumber keeps its layout text.
        try {
            val pInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
            val version = pInfo.versionName
            if(!TextUtils.isEmpty(version)){
                val txt = resources.getString(R.string.version_number) + version
                tvVersionNumber.text = txt
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        btSettingsLogout.setOnClickListener(this)

        btSettingsDeleteAccount.setOnClickListener(this)

    }

    private fun setupPicassoTarget() {
        // Each callback puts its drawable, when non-null, as the left icon of the account button:
        // first the placeholder, then the loaded circle bitmap or the error drawable.
        target = object : Target {
            override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                if(bitmap != null){
                    // Wrapping the bitmap with resources gives the drawable the display density,
                    // so it keeps the pixel size Picasso resized it to.
                    val drawable = BitmapDrawable(resources, bitmap)
                    btSettingsAccount.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
                }
            }

            override fun onBitmapFailed(errorDrawable: Drawable?) {
                if(errorDrawable != null) btSettingsAccount.setCompoundDrawablesWithIntrinsicBounds(errorDrawable, null, null, null)
            }

            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                if(placeHolderDrawable != null) btSettingsAccount.setCompoundDrawablesWithIntrinsicBounds(placeHolderDrawable, null, null, null)
            }
        }
    }

    fun setupToolbar(){
        val act = activity
        // The toolbar becomes the action bar only in an AppCompatActivity host; the inset change
        // below runs in every case.
        if (act is AppCompatActivity) {
            act.setSupportActionBar(winks_toolbar)
            val ab = act.supportActionBar
            ab?.setTitle(getString(R.string.title_settings))
        }
        winks_toolbar.setContentInsetStartWithNavigation(0)
    }

    @SuppressLint("CheckResult")
    override fun onStart() {
        super.onStart()

        // Runs on every start, so the user is loaded again each time the screen returns to the
        // foreground.
        GATrackingHelper.startTracking(context, "Settings")

        // The user is requested with fromCache = true and applied on the main thread, since every
        // step below touches views.
        val subscription = dataManager.getLoggedUser(fromCache = true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
            loadUserFirstName(it)
            loadUserImage(it)
            // Rebuilds the phone dialog with the loaded number.
            setCurrentPhonenumber(it.getPhoneNumber())
            checkMapVisibility(it)
            checkAgeVisibility(it)
        }, Consumer {
            // On failure the error is only logged, and the buttons keep their layout defaults.
            Log.e(Config.LOG_TAG, it.toString())
        })
        compositeDisposable.add(subscription)
    }

    override fun onDestroy() {
        // Dismisses the phone dialog if it is still showing when the fragment is destroyed.
        if(requestPhoneDialogFragment.isVisible){
            requestPhoneDialogFragment.dismiss()
        }
        super.onDestroy()
    }

    fun loadUserFirstName(user : User){
        btSettingsAccount.setText(user.getFirstName())
    }

    /**
     * A null image URL leaves the account button's current icon untouched. Otherwise Picasso shows
     * the person icon while loading and on error, then a circle-cropped image 36 dp square,
     * converted to pixels by BitmapHelper.dpToPx.
     */
    fun loadUserImage(user : User){
        val imageUrl = user.getProfileImageUrl()

        if(imageUrl != null){
            val creator =(activity.application as WinksApplication).getPicasso().load(imageUrl)
                    .tag(PROFILE_IMAGE_LOAD_TAG)
                    .placeholder(ContextCompat.getDrawable(context, R.drawable.ic_person_white_36dp))
                    .error(ContextCompat.getDrawable(context, R.drawable.ic_person_white_36dp))
                    .transform(CircleTransformer())
                    .resize(BitmapHelper.dpToPx(activity, 36), BitmapHelper.dpToPx(activity, 36))

            creator.into(target)
        }

    }

    override fun onDestroyView() {
        (activity.application as WinksApplication).getPicasso().cancelTag(PROFILE_IMAGE_LOAD_TAG)
        SubscriptionsUtils.dispose(compositeDisposable)
        super.onDestroyView()
    }

    fun checkAgeVisibility(user: User){
        // Only the hidden case sets the off label; the visible case keeps the button's existing
        // text and changes just the icon and flag.
        if(!user.isAgeVisible()){
            btSettingsAgeVisible.setText(R.string.settings_age_visibility_off)
            btSettingsAgeVisible.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_not_visible, 0, 0, 0)
            ageVisible = false
        }else{
            ageVisible = true
            btSettingsAgeVisible.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_visible, 0, 0, 0)
        }
        btSettingsAgeVisible.compoundDrawablePadding = 24
    }

    /**
     * Defaults to the on-map label and icon. A hidden user gets the hidden label, the off-map icon
     * and currentUserState set to offline, which is the only place outside handleMapVisibUpdate
     * that changes it.
     */
    fun checkMapVisibility(user: User){
        var mapStateDrawable = R.drawable.icon_on_map

        var mapUserState = resources.getString(R.string.settings_map_visibility_on)
        if(!user.isMapVisible()){
            mapStateDrawable = R.drawable.icon_off_map
            mapUserState = resources.getString(R.string.title_hidden_from_map)
            currentUserState = resources.getString(R.string.offline)
        }
        btHideFromMap.text = mapUserState
        btHideFromMap.setCompoundDrawablesWithIntrinsicBounds(mapStateDrawable, 0, 0, 0)
        btHideFromMap.compoundDrawablePadding = 24
    }

    fun showRequestPhoneDialog(){
        // Shows whichever dialog instance setCurrentPhonenumber built most recently, tagged
        // PHONE_DIALOG in the child fragment manager.
        requestPhoneDialogFragment.show(childFragmentManager, PHONE_DIALOG)
    }

    fun showLogoutDialog(){
        // Every builder field is set again here, because a previous error dialog may have left its
        // title, cancel button and retry action on the shared builder.
        dialogBuilder.setTitle(R.string.title_are_you_sure)
        dialogBuilder.setMessage(R.string.msg_logout)
        dialogBuilder.setIcon(R.drawable.ic_warning_dialog)
        // Yes starts the logout request; the dialog closes itself after the click.
        dialogBuilder.setPositiveButton(R.string.action_yes,
                DialogInterface.OnClickListener { dialog, which ->
                    logout()
                })
        dialogBuilder.setNegativeButton(R.string.action_no,
                DialogInterface.OnClickListener { dialog, which ->
                    dialog.dismiss()
                })

        val alert = dialogBuilder.create()
        alert.show()
    }

    fun showDeleteDialog(){
        dialogBuilder.setTitle(R.string.title_are_you_sure)
        dialogBuilder.setMessage(R.string.msg_delete_account)
        dialogBuilder.setIcon(R.drawable.ic_warning_dialog)
        dialogBuilder.setPositiveButton(R.string.action_yes,
                DialogInterface.OnClickListener { dialog, which ->
                    deleteAccount()
                })
        dialogBuilder.setNegativeButton(R.string.action_no,
                DialogInterface.OnClickListener { dialog, which ->
                    dialog.dismiss()
                })

        val alert = dialogBuilder.create()
        alert.show()
    }

    @SuppressLint("CheckResult")
    fun logout(){
        // Sends the stored custom device id and registration id with the logout request.
        val subscription = dataManager.logout(SharedPrefManager.getStringSharedPreference(SharedPrefManager.CUSTOM_DEVICE_ID),
                SharedPrefManager.getStringSharedPreference(SharedPrefManager.REGISTRATION_ID))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    // Both receivers are disabled in the manifest on success, so neither runs for
                    // the logged-out user. Then the login screen replaces this task.
                    changeReceiverState(GpsLocationReceiver::class.java, PackageManager.COMPONENT_ENABLED_STATE_DISABLED)
                    changeReceiverState(GoOnlineReceiver::class.java, PackageManager.COMPONENT_ENABLED_STATE_DISABLED)
                    startLoginActivity()
                }, Consumer {
                    Log.e(Config.LOG_TAG, it.toString())
                    // Shows the logout error dialog, whose OK button calls logout again because
                    // the title matches logoutErrorTitle.
                    showErrorDialog(logoutErrorTitle)
                })
        compositeDisposable.add(subscription)
    }

    @SuppressLint("CheckResult")
    fun deleteAccount(){
        // The delete event is tracked before the request, so it is recorded whether or not the
        // server call succeeds.
        trackDeleteAccount()
        val subscription = dataManager.deleteAccount().subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(Consumer {
                                changeReceiverState(GpsLocationReceiver::class.java, PackageManager.COMPONENT_ENABLED_STATE_DISABLED)
                                changeReceiverState(GoOnlineReceiver::class.java, PackageManager.COMPONENT_ENABLED_STATE_DISABLED)
                                // Only deletion resets the tutorial flags, so the next account
                                // sees the tutorials again; logout keeps them.
                                resetTutorialPrefs()
                                startLoginActivity()
                            }, Consumer {
                                Log.e(Config.LOG_TAG, it.toString())
                                showErrorDialog(deleteAccountErrorTitle)
                            })
        compositeDisposable.add(subscription)
    }

    fun startLoginActivity(){
        val loginIntent = Intent(activity, LoginActivity::class.java)
        // CLEAR_TASK with NEW_TASK removes every activity in the current task, so Back from login
        // cannot return to settings. The logout_extra flag is passed to LoginActivity.
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        loginIntent.putExtra("logout_extra", true)
        startActivity(loginIntent)
    }

    fun resetTutorialPrefs(){
        SharedPrefManager.setBoolSharedPreference(SharedPrefManager.USER_HAS_SEEN_FAB_TUTORIAL, false)
        SharedPrefManager.setBoolSharedPreference(SharedPrefManager.USER_HAS_SEEN_STARS_TUTORIAL, false)
        SharedPrefManager.setBoolSharedPreference(SharedPrefManager.USER_HAS_SEEN_FACEBOOK_TUTORIAL, false)
    }

    /**
     * Buttons without a branch here, if any are bound to this listener, do nothing.
     */
    override fun onClick(view: View) {
        when(view.id){
            R.id.btSettingsAccount->{
                startActivity(Intent(activity, EditProfileActivity::class.java))
            }
            R.id.btSettingsPhone -> {
                showRequestPhoneDialog()
            }
            R.id.bGoogleInvite ->{
                // The numbers 0 and 1 are the two cases inviteUsersToApp handles: Google invites
                // and Facebook invites.
                inviteUsersToApp(0)
            }
            R.id.bFacebookInvite->{
                inviteUsersToApp(1)
            }
            R.id.btSettingsAgeVisible ->{
                // Asks for the opposite of the current flag; the flag itself flips only once the
                // server answers, in updateAgeVisibilityText.
                updateAgeVisibility(!ageVisible)
            }
            R.id.btGoOffline ->{
                updateUserState()
            }
            R.id.btHideFromMap ->{
                updateMapUserState()
            }
            R.id.btContactUs->{
                startActivity(Intent(activity, ContactActivity::class.java))
            }
            R.id.btSettingsPrivacy->{
                openWebURL(Config.PRIVACY_POLICY_URL)
            }
            R.id.btSettingsTerms->{
                openWebURL(Config.TERMS_OF_USE_URL)
            }
            R.id.btSettingsLogout ->{
                showLogoutDialog()
            }
            R.id.btSettingsDeleteAccount ->{
                showDeleteDialog()
            }
        }
    }

    @SuppressLint("CheckResult")
    fun postReferralCode(referralCode: String){
        // The success action is empty; a failed post is only logged, with nothing shown to the
        // user.
        val subscription = dataManager.postAttributeToServer(referralCode)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Action {

                }, Consumer {
                    Log.e(Config.LOG_TAG, it.toString())
                })
        compositeDisposable.add(subscription)
    }

    fun updateAgeVisibility(visible : Boolean){
        // The field name sent to the server comes from the age string resource. The response's
        // visibility type then routes the result to updateAgeVisibilityText.
        val subscription = dataManager.updateUserVisibility(visible, resources.getString(R.string.age))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(UserStateSubscriber())
        compositeDisposable.add(subscription)
    }

    /**
     * Toggles nearby visibility: the stored online flag decides the direction, for example online
     * true stops location updates and sends false to the server.
     */
    fun updateUserState() {
        val visible = SharedPrefManager.getBoolSharedPreference(SharedPrefManager.IS_USER_ONLINE)

        if (visible) {
            // Location updates start or stop right away, before the server answers; the button,
            // the preference and the alarm change only in handleNearbyVisibUpdate after a
            // successful response.
            locationManager.stopLocationUpdates()
        } else {
            // Start location updates.
            locationManager.startLocationUpdates(databaseHelper.getLocationRequest())
        }

        val subscription = dataManager.updateNearbyState(!visible)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(UserStateSubscriber())
        compositeDisposable.add(subscription)
    }

    fun inviteUsersToApp(type: Int) {

        // Any type other than 0 or 1 opens nothing.
        if(type == 0) {
            showGoogleAppInvites()
        }else if(type == 1){
            showFacebookInvitesDialog()
            trackFacebookInvites()
        }
    }

    fun trackFacebookInvites(){
        val trackingObject = JSONObject()
        try {
            trackingObject.put("from", "Settings")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        // Logs the invites-dialog event with the property from=Settings; a JSONException while
        // building it is printed and the event is still sent.
        MixPanelTrackingHelper.trackEventWithProperties(context, "Opened invites dialog", trackingObject)
    }

    fun openWebURL(url: String) {
        // Hands the URL to whichever app handles ACTION_VIEW for it.
        val myWebLink = Intent(Intent.ACTION_VIEW)
        myWebLink.data = Uri.parse(url)
        startActivity(myWebLink)
    }

    fun showErrorDialog(errorMessage: String){
        // The title also tells the dialog which action OK retries, by comparing it with the two
        // error titles below.
        dialogBuilder.setTitle(errorMessage)
        dialogBuilder.setIcon(R.drawable.ic_warning_dialog)
        dialogBuilder.setTitle(errorMessage)
        // The builder is shared with the confirm dialogs, so their question and Yes go first.
        dialogBuilder.setMessage(null)
        dialogBuilder.setPositiveButton(null, null)
        // Cancel only closes the dialog, so the failed action is not retried.
        dialogBuilder.setNegativeButton(R.string.action_cancel,
                DialogInterface.OnClickListener { dialog, which ->
                    dialog.dismiss()
                })
        // With a title that matches neither error title, the positive button stays cleared and
        // only Cancel is shown.
        if(errorMessage == logoutErrorTitle){
            dialogBuilder.setPositiveButton(R.string.action_ok,
                    DialogInterface.OnClickListener { dialog, which ->
                        logout()
                    })
        }else if(errorMessage == deleteAccountErrorTitle){
            dialogBuilder.setPositiveButton(R.string.action_ok,
                    DialogInterface.OnClickListener { dialog, which ->
                        deleteAccount()
                    })
        }

        val alert = dialogBuilder.create()
        alert.show()
    }

    fun trackDeleteAccount(){
        MixPanelTrackingHelper.track(context, "Deleted account")
        GATrackingHelper.sendEvent(context, "Login actions", "Deleted account", "")
    }

    fun showGoogleAppInvites(){
        // Builds the Google invite intent with the deep link, custom image and call-to-action
        // text.
        val gmailIntent = AppInviteInvitation.IntentBuilder(getString(R.string.invitation_title))
                .setMessage(resources.getString(R.string.invitation_message))
                .setDeepLink(Uri.parse(Config.APPLINK))
                .setCustomImage(Uri.parse(Config.GOOGLE_INVITE_IMAGEURL))
                .setCallToActionText(resources.getString(R.string.invitation_action))
                .build()
        // Uses the invite intent only when some activity can handle it; its result arrives in
        // onActivityResult with request code 500.
        if(gmailIntent.resolveActivity(activity.packageManager) != null) {
            startActivityForResult(gmailIntent, 500)
        }else{// no app handles the invite intent, fall back to a plain e-mail
            val emailIntent = Intent(Intent.ACTION_SENDTO)
            emailIntent.type="text/html"
            // A send-to intent resolves to mail apps only with a mailto address; this also drops the type.
            emailIntent.data = Uri.parse("mailto:")
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.invitation_message))
            // Puts the app's store link in the mail body.
            emailIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.bellerex")

            // If no mail app resolves either, a snackbar on llTopContainer says the feature is
            // unavailable.
            if(emailIntent.resolveActivity(activity.packageManager) != null) {
                startActivity(Intent.createChooser(emailIntent, resources.getString(R.string.invitation_title)))
            }else {
                SnackbarHelper.showNotAvailableFeatureSnackbar(llTopContainer).show()
            }
        }
    }

    fun showFacebookInvitesDialog(){
        // When the Facebook SDK cannot show the invite dialog, nothing happens and no referral
        // code is made.
        if(AppInviteDialog.canShow()){
            //creating unique referral code
            referralCode = UUID.randomUUID().toString()
            // The referral code is appended as a query parameter, giving APPLINK?referral=<uuid>.
            val applinkURL = Config.APPLINK + "?referral=" + referralCode
            val content = AppInviteContent.Builder()
                    .setApplinkUrl(applinkURL)
                    .setPreviewImageUrl(Config.FACEBOOK_INVITE_IMAGEURL)
                    .build()
            // Built on this fragment, so the dialog's result comes back through this fragment's
            // onActivityResult.
            val appInviteDialog = AppInviteDialog(this)
            // Created once and reused across dialog openings; registerCallback ties it to this
            // fragment's onSuccess, onCancel and onError.
            if(callbackManager == null){
                callbackManager = CallbackManager.Factory.create()
            }
            appInviteDialog.registerCallback(callbackManager, this)
            appInviteDialog.show(content)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every activity result, the Google invite's included, is passed on; this is how the
        // Facebook dialog's outcome reaches its callbacks.
        callbackManager?.onActivityResult(requestCode, resultCode, data)
    }

    fun changeReceiverState(receiverClass: Class<*>, setting : Int){
        val receiver = ComponentName(context, receiverClass)
        // DONT_KILL_APP keeps the app process running while the receiver's enabled state changes.
        context.packageManager.setComponentEnabledSetting(receiver, setting, PackageManager.DONT_KILL_APP)
    }

    fun updateMapUserState() {
        // Requests the opposite of the current state: offline asks for visible (true) and online
        // asks for hidden (false).
        val mapVisible = (currentUserState == resources.getString(R.string.offline))
        val subscription = dataManager.updateUserVisibility(mapVisible, resources.getString(R.string.map_field))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(UserStateSubscriber())

        compositeDisposable.add(subscription)
    }

    @SuppressLint("CheckResult")
    override fun onPhoneNumberEntered(phoneNumber: String) {
        // The response's phone number is used to rebuild the dialog, so the next opening shows
        // what the server stored.
        val subscription = dataManager.updateUserPhoneNumber(phoneNumber).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer {
                SnackbarHelper.showSuccessfulWinkSnackbar(llTopContainer, resources.getString(R.string.request_updated_successfully)).show()
                setCurrentPhonenumber(it.getPhoneNumber())
            }, Consumer {
                SnackbarHelper.showFailedSnackbar(llTopContainer, resources.getString(R.string.error_network_failed)).show()
                Log.e(Config.LOG_TAG, it.toString())
            })
        compositeDisposable.add(subscription)
    }

    /**
     * Inner so it can reach this fragment's views and handlers. onError and onComplete are empty,
     * so a failed update changes no flag or view and shows no message.
     */
    inner class UserStateSubscriber: DisposableObserver<HTTPResponseData>() {
        override fun onError(e: Throwable) {}
        override fun onComplete() {}
        override fun onNext(data: HTTPResponseData) {
            // The response's visibility type picks the handler, ignoring case: map and age have
            // their own, and any other value goes to the nearby handler.
            if(data.getVisibilityType().equals("map", true)){
                handleMapVisibUpdate()
            }else if(data.getVisibilityType().equals("age", true)){
                updateAgeVisibilityText()
            }else{
                handleNearbyVisibUpdate()
            }
            // Shown after every handler. The map and nearby handlers show their own snackbar
            // first, so those updates show two.
            SnackbarHelper.showSuccessfulWinkSnackbar(llTopContainer, resources.getString(R.string.request_updated_successfully)).show()
        }
    }

    /**
     * Request code 0 with no extras and no flags gives an equal PendingIntent on every call, so
     * the cancel below matches the alarm set when going offline.
     */
    fun getAlarmPendingIntent(): PendingIntent {
        val intent = Intent(activity, GoOnlineReceiver::class.java)
        return PendingIntent.getBroadcast(activity, 0, intent, 0)
    }

    /**
     * Reached through UserStateSubscriber for any response that is neither map nor age, which
     * includes the result of updateUserState.
     */
    fun handleNearbyVisibUpdate(){

        val stateDrawable: Int
        val successMessage : String

        // Flips the local flag rather than reading the new state from the response. An unset
        // preference counts as offline, as in updateUserState, which then asked to go online.
        if (SharedPrefManager.getBoolSharedPreference(SharedPrefManager.IS_USER_ONLINE)) {// user currently visible
            btGoOffline.text = resources.getString(R.string.title_go_offline)
            stateDrawable = R.drawable.btn_icon_overlay
            SharedPrefManager.setBoolSharedPreference(SharedPrefManager.IS_USER_ONLINE, false)

            successMessage = resources.getString(R.string.offline_success)

            MixPanelTrackingHelper.track(context, "Paused Winks")
            GATrackingHelper.sendEvent(context, "Settings actions", "Paused Winks", "")

            //enable GoOnlineReceiver
            changeReceiverState(GoOnlineReceiver::class.java, PackageManager.COMPONENT_ENABLED_STATE_ENABLED)

            val alarmMgr = activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which fits in an Int. ELAPSED_REALTIME
            // counts time spent asleep but does not wake the device, so the broadcast can come
            // later than one day.
            alarmMgr.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 24 * 60 * 60 * 1000, getAlarmPendingIntent())

        } else {
            btGoOffline.text = resources.getString(R.string.title_pause_location)
            stateDrawable = R.drawable.settings_pause_location_icon
            SharedPrefManager.setBoolSharedPreference(SharedPrefManager.IS_USER_ONLINE, true)

            successMessage = resources.getString(R.string.online_success)
            val alarmMgr = activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // Going online cancels any pending go-online alarm left from an earlier pause.
            alarmMgr.cancel(getAlarmPendingIntent())
        }
        btGoOffline.setCompoundDrawablesWithIntrinsicBounds(stateDrawable, 0, 0, 0)
        SnackbarHelper.showSuccessfulWinkSnackbar(llTopContainer, successMessage).show()
    }

    fun handleMapVisibUpdate(){
        val successMessage : String

        // Flips map visibility from the local string, not from the response, and stores the new
        // state under IS_USER_ONLINE_ON_MAP.
        if (currentUserState == onlineState) {//if current visible
            SharedPrefManager.setBoolSharedPreference(SharedPrefManager.IS_USER_ONLINE_ON_MAP, false)
            currentUserState = offlineState
            btHideFromMap.text = resources.getString(R.string.settings_map_visibility_off)
            successMessage = resources.getString(R.string.map_offline_success)

            btHideFromMap.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_off_map, 0, 0, 0)

            MixPanelTrackingHelper.track(context, "Turned map visibility off")
            GATrackingHelper.sendEvent(context, "Settings actions", "Turned map visibility off", "")
        } else {
            SharedPrefManager.setBoolSharedPreference(SharedPrefManager.IS_USER_ONLINE_ON_MAP, true)
            currentUserState = onlineState
            btHideFromMap.text = resources.getString(R.string.settings_map_visibility_on)
            successMessage = resources.getString(R.string.map_online_success)

            btHideFromMap.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_on_map, 0, 0, 0)

            MixPanelTrackingHelper.track(context, "Turned map visibility on")
            GATrackingHelper.sendEvent(context, "Settings actions", "Turned map visibility on", "")
        }
        btHideFromMap.compoundDrawablePadding = 24
        SnackbarHelper.showSuccessfulWinkSnackbar(llTopContainer, successMessage).show()
    }

    fun updateAgeVisibilityText(){
        // Flips the local flag and label. Only turning age visibility off is tracked; turning it
        // on sends no event.
        if (ageVisible) {
            btSettingsAgeVisible.setText(R.string.settings_age_visibility_off)
            ageVisible = false
            btSettingsAgeVisible.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_not_visible, 0, 0, 0)

            MixPanelTrackingHelper.track(context, "Turned age visibility off")
            GATrackingHelper.sendEvent(context, "Settings actions", "Turned age visibility off", "")
        }else{
            btSettingsAgeVisible.setText(R.string.settings_age_visibility_on)
            ageVisible = true
            btSettingsAgeVisible.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_visible, 0, 0, 0)
        }
        btSettingsAgeVisible.compoundDrawablePadding = 24
    }

    override fun onSuccess(result: AppInviteDialog.Result) {
        // Posts the referral code made when the dialog opened; if the dialog was opened again
        // before this result, the newer code is the one posted.
        postReferralCode(referralCode)
        trackFacebookInvitesSuccess()
    }

    fun trackFacebookInvitesSuccess(){
        MixPanelTrackingHelper.track(context, "Sent Facebook invite")
    }

    /**
     * A cancelled invite posts no referral code and records nothing.
     */
    override fun onCancel() {

    }

    /**
     * A failed invite is ignored: nothing is logged or shown.
     */
    override fun onError(error: FacebookException) {

    }

}
