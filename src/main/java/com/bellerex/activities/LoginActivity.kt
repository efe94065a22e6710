/*
 * Runs the Facebook sign-in screen. It sets up the Facebook SDK and login button, then either
 * sends an app-link launch by a logged-in user straight to MainActivity, or resets the stored
 * session and shows the login fragment inside a bottom sheet. A successful Facebook login shows a
 * progress overlay, sends the access token to the server through DataManager, records first-login
 * and analytics state, and then starts MainActivity as a new task. Rx subscriptions are gathered
 * in compositeDisposable and cancelled in onDestroy. callbackManager is created in facebookSetup
 * during onCreate, and onActivityResult forwards each result to it.
 */
package com.bellerex.activities

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.Toast

import bolts.AppLinks

import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.bellerex.R
import com.bellerex.WinksApplication
import com.bellerex.adapters.TutorialPagerAdapter
import com.bellerex.analytics.GATrackingHelper
import com.bellerex.analytics.MixPanelTrackingHelper
import com.bellerex.config.Config
import com.bellerex.data.DataManager
import com.bellerex.helpers.BitmapHelper
import com.bellerex.managers.LocationManager
import com.bellerex.managers.SharedPrefManager
import com.bellerex.models.User
import com.bellerex.tutorial.SlideUpFragmentActivity
import com.bellerex.tutorial.TutorialConnectFragment
import com.bellerex.utilities.isNetworkError
import com.bellerex.utilities.isNetworkEnabled

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_login.*

import java.util.Arrays

class LoginActivity : AppCompatActivity(), ViewPager.OnPageChangeListener, View.OnClickListener, SlideUpFragmentActivity {

    /**
     * Because this is true, configureUI never builds the tutorial pager; it hides the pager and
     * indicators and shows only the login fragment.
     */
    private val SKIP_TUTORIAL = true
    /**
     * Page indices in the tutorial ViewPager: TUTORIAL_HOME is the first page and TUTORIAL_CONNECT
     * is the page that offers login and restart.
     */
    private var TUTORIAL_HOME = 0
    private val TUTORIAL_CONNECT = 4

    /**
     * Collects every Rx subscription made here, so onDestroy can cancel requests that are still
     * running.
     */
    private val compositeDisposable = CompositeDisposable()

    private val dataManager: DataManager = DataManager()

    /**
     * Set only in setSlideUpListener and left null on the app-link path, so every use goes through
     * a safe call.
     */
    private var bottomSheetBehavior: BottomSheetBehavior<RelativeLayout>? = null
    /**
     * Screen size in pixels, filled by getScreenDimensions in configureUI. Both stay zero until
     * then and are used to place the cancel button and the progress overlay.
     */
    private var windowWidth: Int = 0
    private var windowHeight: Int = 0
    /**
     * Created in facebookSetup and given every activity result, so the login button's callback
     * fires.
     */
    private var callbackManager: CallbackManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The SDK is initialised before the layout holding the Facebook login button is inflated
        // and before facebookSetup configures that button.
        FacebookSdk.sdkInitialize(applicationContext)
        setContentView(R.layout.activity_login)
        facebookSetup()
        configureUI()
        checkForReferral()
    }

    private fun checkForReferral() {
        // The referral code comes from the "referral" query parameter of the app-link target URL.
        // If there is no app link or no such parameter, the stored code is left unchanged.
        val appLinkData = AppLinks.getTargetUrlFromInboundIntent(this, intent)
        val referral = appLinkData?.getQueryParameter("referral")
        if (referral != null) {
            WinksApplication.sReferralCode = referral
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Facebook login reports back through this result, and forwarding it triggers the
        // onSuccess, onCancel or onError handler registered in facebookSetup.
        callbackManager?.onActivityResult(requestCode, resultCode,data)
    }


    private fun configureUI() {
        srContainer.setColorSchemeResources(R.color.colorPrimary, R.color.blue_active)
        srContainer.isEnabled = false
        getScreenDimensions()
        tvTutorialRestart.setOnClickListener(this)
        tvTutorialSkip.setOnClickListener(this)
        // Places the cancel button at nine twentieths of the screen width, with integer division
        // first. For example, 1080 px gives 1080/20 = 54, and 54 * 9 = 486.
        ivCancelButton.x = (windowWidth/20 * 9).toFloat()
        ivCancelButton.setOnClickListener(this)

        val intent = intent
        val appLinkData = AppLinks.getTargetUrlFromInboundIntent(this, intent)
        // An app-link launch by a user already flagged as logged in goes straight to MainActivity.
        // Stored session values and the Facebook login are left untouched, and this activity is
        // not finished.
        if (appLinkData != null &&
                appLinkData != Uri.EMPTY &&
                SharedPrefManager.getBoolSharedPreference(SharedPrefManager.IS_USER_LOGGED_KEY)) {
            val mainActivityIntent = Intent(this, MainActivity::class.java)
            startActivity(mainActivityIntent)
        } else {
            // Every other launch logs out of Facebook first, so a fresh login is needed.
            LoginManager.getInstance().logOut()
            // Both extras default to true when absent, so a plain launch clears the session. With
            // SKIP_TUTORIAL set, this condition is always false.
            if(intent.getBooleanExtra("show_ui_extra_key", true) && !SKIP_TUTORIAL) {
                setupTutorialPagerAndIndicators()
            } else {
                pageCircularIndicators.visibility = View.GONE
                llPager.visibility = View.GONE

                setupOnlyLoginFragment()
            }

            // Stops location updates and clears token expiry and login flags, so a later app-link
            // launch cannot skip login.
            if(intent.getBooleanExtra("logout_extra", true)) {
                val locationManager = LocationManager(this)
                locationManager.stopLocationUpdates()
                clearSharedPreferences()
            }
            // Only this path sets bottomSheetBehavior. Without it, slideUp and the cancel button
            // do nothing.
            setSlideUpListener()
        }
    }

    override fun onStart() {
        super.onStart()

        GATrackingHelper.startTracking(this, "Login Activity")
    }

    override fun onStop() {
        // Stops the spinner so it is not still running when the activity comes back.
        srContainer.isRefreshing = false
        MixPanelTrackingHelper.flushTracker(this)
        super.onStop()
    }

    override fun onDestroy() {
        // Disposing cancels pending token and first-login requests, so their callbacks don't touch
        // views of a destroyed activity.
        if (!compositeDisposable.isDisposed) {
            compositeDisposable.dispose()
        }
        super.onDestroy()
    }

    /**
     * Resets the expiry to 0 and both login flags to false. USER_HAS_LOGGED_ONCE, FIRST_LOGIN and
     * USER_WEB_ID keep their values.
     */
    private fun clearSharedPreferences() {
        SharedPrefManager.setLongSharedPreference(SharedPrefManager.TOKEN_EXPIRATION_DATE, 0)
        SharedPrefManager.setBoolSharedPreference(SharedPrefManager.NOT_FIRST_TIME_LOGIN, false)
        SharedPrefManager.setBoolSharedPreference(SharedPrefManager.IS_USER_LOGGED_KEY, false)
    }

    override fun onBackPressed() {
        // On the first page, back leaves the activity; on any other page it steps back one page,
        // for example from 4 to 3.
        if (vpTutorial.currentItem == 0) {
            super.onBackPressed()
        } else {
            vpTutorial.currentItem = vpTutorial.currentItem - 1
        }
    }

    private fun setupTutorialPagerAndIndicators() {
        val fragmentManager = supportFragmentManager
        val tutorialPagerAdapter = TutorialPagerAdapter(fragmentManager)
        vpTutorial.adapter = tutorialPagerAdapter
        // The listener and indicator are attached before chooseStartingFragment sets the page, so
        // they see that change.
        vpTutorial.addOnPageChangeListener(this)
        pageCircularIndicators.setViewPager(vpTutorial)
        chooseStartingFragment()
    }

    private fun setupOnlyLoginFragment() {
        flFacebookFragContainer.visibility = View.VISIBLE
        // Each call adds another TutorialConnectFragment to the container; configureUI calls it at
        // most once per creation.
        supportFragmentManager.beginTransaction()
                .add(R.id.flFacebookFragContainer, TutorialConnectFragment.newInstance())
                .commit()
    }

    /**
     * Function that displays right tutorial fragment.
     */
    private fun chooseStartingFragment() {
        // Users who have never logged in start on the first tutorial page, and returning users go
        // straight to the connect page.
        if (!SharedPrefManager.getBoolSharedPreference(SharedPrefManager.USER_HAS_LOGGED_ONCE)) {
            vpTutorial.currentItem = TUTORIAL_HOME

        } else {
            vpTutorial.currentItem = TUTORIAL_CONNECT
        }
    }

    private fun postFbTokenToServer(token: String) {
        // The request runs on the io scheduler and results come back on the main thread, because
        // both handlers touch views and the success handler starts an activity.
        val subscription = dataManager.postToken(token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    // checkForFirstTimeLogin must run before trackSuccessfulLogin, which reads the
                    // FIRST_LOGIN flag that it writes.
                    checkForFirstTimeLogin(it.user!!)
                    trackSuccessfulLogin(it.user!!)
                    // The logged-in flag is set only after the server accepts the token, and then
                    // MainActivity starts.
                    SharedPrefManager.setBoolSharedPreference(SharedPrefManager.IS_USER_LOGGED_KEY, true)
                    startMainActivity()
                }, Consumer {
                    // Network failures show the network message; any other failure shows the
                    // generic error text.
                    onError(if (it.isNetworkError()) R.string.network_error else R.string.error_text)
                })
        compositeDisposable.add(subscription)
    }

    fun startMainActivity() {
        val mainIntent = Intent(this, MainActivity::class.java)
        // CLEAR_TASK together with NEW_TASK makes MainActivity the root of a new task, which
        // removes this activity from the back stack.
        mainIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(mainIntent)
    }

    /**
     * Undoes the overlay shown by onSuccess by restoring the light background and hiding the hint
     * and spinner. It also clears the session flags and logs out of Facebook, so the user can try
     * again.
     */
    fun onError(message: Int = R.string.error_text) {
        Snackbar.make(srContainer, resources.getString(message), Snackbar.LENGTH_SHORT).show()
        flShadingContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.light_gray))
        tvConnectingHint.visibility = View.GONE
        srContainer.visibility = View.GONE
        srContainer.isRefreshing = false
        clearSharedPreferences()
        LoginManager.getInstance().logOut()
    }

    private fun checkForFirstTimeLogin(user: User) {
        // FIRST_LOGIN is overwritten on each login to match the server's isFirstLogin; a sign-up
        // also sends a Google Analytics event.
        if (user.isFirstLogin) {
            SharedPrefManager.setBoolSharedPreference(SharedPrefManager.FIRST_LOGIN, true)
            GATrackingHelper.sendEvent(this, "Login actions", "Sign up", "")
        } else {
            SharedPrefManager.setBoolSharedPreference(SharedPrefManager.FIRST_LOGIN, false)
        }
    }

    /**
     * Starts a 100 ms alpha change from 0 to 1 right away; onStateChanged ignores the returned
     * animator.
     */
    private fun fadeIn(view: View): Animator {
        val animator = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f)
        animator.duration = 100
        animator.start()
        return animator
    }

    //region SLIDE UP LISTENER

    private fun setSlideUpListener() {
        // BottomSheetBehavior.from throws IllegalArgumentException unless rlBottomSheet has a
        // BottomSheetBehavior in the layout.
        bottomSheetBehavior = BottomSheetBehavior.from(rlBottomSheet)
        bottomSheetBehavior?.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                // Past 15% of the slide range, the privacy title and text and the login button
                // appear, and the indicators and info icon are hidden. Below that, the privacy
                // views, cancel button and login button are removed, but the indicators and info
                // icon are not shown again here.
                if (slideOffset > 0.15) {
                    pageCircularIndicators.visibility = View.INVISIBLE
                    ivLoginInfo.visibility = View.INVISIBLE
                    llPrivacyTitleContainer.visibility = View.VISIBLE
                    tvFacebookDetails.visibility = View.VISIBLE
                    tvFacebookPrivacy.visibility = View.VISIBLE
                    ivCancelButton.visibility = View.INVISIBLE
                    login_button.visibility = View.VISIBLE
                } else {
                    tvFacebookDetails.visibility = View.GONE
                    tvFacebookPrivacy.visibility = View.GONE
                    ivCancelButton.visibility = View.GONE
                    llPrivacyTitleContainer.visibility = View.GONE
                    login_button.visibility = View.GONE
                }
            }

            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // The cancel button fades in only once the sheet is fully expanded. The info title
                // comes back when the sheet is collapsed or hidden.
                if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    ivCancelButton.visibility = View.VISIBLE
                    tvInfoTitle.visibility = View.GONE
                    fadeIn(ivCancelButton)
                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED
                        || newState == BottomSheetBehavior.STATE_HIDDEN) {
                    tvInfoTitle.visibility = View.VISIBLE
                }
            }
        })
    }

    /**
     * Called by fragments through SlideUpFragmentActivity; it has no effect while
     * bottomSheetBehavior is null.
     */
    override fun slideUp() {
        bottomSheetBehavior?.state = BottomSheetBehavior.STATE_EXPANDED
    }

    /**
     * Required by OnPageChangeListener; of its methods, only onPageSelected reacts.
     */
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    override fun onPageSelected(position: Int) {
        // On the TUTORIAL_CONNECT page skip and indicators are hidden and restart is offered.
        // Position 3 turns skip into a bold "continue".
        if (position == TUTORIAL_CONNECT) {
            tvTutorialRestart.visibility = View.VISIBLE
            ivWinksTutorialLogo.visibility = View.GONE
            tvTutorialSkip.visibility = View.GONE
            pageCircularIndicators.visibility = View.GONE
        } else if (position == 3) {
            tvTutorialRestart.visibility = View.GONE
            tvTutorialSkip.text = resources.getString(R.string.continue_to_next).toUpperCase()
            tvTutorialSkip.typeface = Typeface.DEFAULT_BOLD
            tvTutorialSkip.setTextColor(ContextCompat.getColor(this, R.color.white))
            ivWinksTutorialLogo.visibility = View.VISIBLE
            tvTutorialSkip.visibility = View.VISIBLE
            pageCircularIndicators.visibility = View.VISIBLE
        } else {
            // Every other page restores skip's plain text, sans-serif font and semi-transparent
            // colour, undoing the page 3 styling.
            tvTutorialRestart.visibility = View.GONE
            tvTutorialSkip.text = resources.getString(R.string.skip).toUpperCase()
            tvTutorialSkip.typeface = Typeface.SANS_SERIF
            tvTutorialSkip.setTextColor(ContextCompat.getColor(this, R.color.semi_transparent_white))
            ivWinksTutorialLogo.visibility = View.VISIBLE
            tvTutorialSkip.visibility = View.VISIBLE
            pageCircularIndicators.visibility = View.VISIBLE
        }
    }

    override fun onPageScrollStateChanged(state: Int) {

    }

    //endregion

    private fun facebookSetup() {
        // Must exist before registerCallback, which is given it with a non-null assertion.
        callbackManager = CallbackManager.Factory.create()

        login_button.setText(R.string.facebook_button_text)
        login_button.registerCallback(callbackManager!!, object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult) {

                // Puts the spinner at 40% of the screen height and the hint at 50% just below it.
                // For example, 1920 px gives 768 px and 960 px.
                srContainer.setProgressViewOffset(false, 0, windowHeight * 4 / 10)


                // The token is stored as the current one and then read back for the server call.
                AccessToken.setCurrentAccessToken(loginResult.accessToken)
                val params = tvConnectingHint.layoutParams as FrameLayout.LayoutParams
                params.topMargin = windowHeight * 5 / 10
                tvConnectingHint.layoutParams = params
                tvConnectingHint.visibility = View.VISIBLE
                srContainer.visibility = View.VISIBLE
                flShadingContainer.setBackgroundColor(ContextCompat.getColor(applicationContext,
                        R.color.semi_transparent_black))
                setSwipeProgressIndicator()
                // This flag is set before the server answers, and onError clears it again if the
                // server call fails.
                SharedPrefManager.setBoolSharedPreference(SharedPrefManager.NOT_FIRST_TIME_LOGIN, true)
                postFbTokenToServer(AccessToken.getCurrentAccessToken().token)

            }

            override fun onCancel() {
                Toast.makeText(applicationContext, R.string.facebook_canceled, Toast.LENGTH_LONG).show()
                tvConnectingHint.visibility = View.GONE
                srContainer.visibility = View.GONE
            }

            override fun onError(e: FacebookException) {
                // With no network, a Snackbar shows the network message; otherwise the error is
                // handled like a cancel.
                if (!isNetworkEnabled(applicationContext)) {
                    onNetworkError()
                } else {
                    Toast.makeText(applicationContext, R.string.facebook_canceled, Toast.LENGTH_LONG).show()
                    tvConnectingHint.visibility = View.GONE
                    srContainer.visibility = View.GONE
                }
            }
        })


        setupFacebookLoginButton()
    }

    private fun onNetworkError() {
        Snackbar.make(clContainer, getString(R.string.network_error), Snackbar.LENGTH_SHORT).show()
    }

    private fun setupFacebookLoginButton() {
        // Scales the logo to 1.5 times its intrinsic size, for example 24x24 to 36x36. setBounds
        // is needed because setCompoundDrawables draws using the drawable's bounds.
        val FACEBOOK_SCALE = 1.5f
        val drawable = ContextCompat.getDrawable(this, R.drawable.ic_facebook_f_logo)
        drawable!!.setBounds(0, 0, (drawable.intrinsicWidth * FACEBOOK_SCALE).toInt(),
                (drawable.intrinsicHeight * FACEBOOK_SCALE).toInt())
        login_button.setCompoundDrawables(drawable, null, null, null)
        login_button.compoundDrawablePadding = BitmapHelper.dpToPx(this, 16)
        login_button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        login_button.typeface = Typeface.SANS_SERIF
        login_button.setPadding(BitmapHelper.dpToPx(this, 16), BitmapHelper.dpToPx(this, 12),
                BitmapHelper.dpToPx(this, 16), BitmapHelper.dpToPx(this, 12))


        // These are the read permissions the login button asks Facebook for when the user logs in.
        login_button.setReadPermissions(Arrays.asList(
                "public_profile", "user_photos", "email", "user_friends", "user_work_history",
                "user_location", "user_education_history", "user_hometown", "user_birthday"))
    }

    private fun trackSuccessfulLogin(user: User) {
        // The web id is stored and also used as the MixPanel distinct id.
        SharedPrefManager.setStringSharedPreference(SharedPrefManager.USER_WEB_ID, user.webId)
        MixPanelTrackingHelper.setMixPanelUser(this, user)
        /**
         * set user distinct id to mix panel tracker
         */
        MixPanelTrackingHelper.identifyUser(this, user.webId)

        /**
         * Verify if user just signed up
         */
        if (SharedPrefManager.getBoolSharedPreference(SharedPrefManager.FIRST_LOGIN)) {
            // Only on sign-up: it tracks the event and tells the server the first login happened.
            // A failure of that request is only logged.
            MixPanelTrackingHelper.track(this, "Signed up")
            val subscription = DataManager().updateFirstTimeLogin()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer {

                    }, Consumer {
                        Log.e(Config.LOG_TAG, it.toString())
                    })
            compositeDisposable.add(subscription)
        }
        /**
         * Track successful launch
         */
        MixPanelTrackingHelper.track(this, "Launched app with successful login")
        Config.checkUserLaunches()
    }

    private fun getScreenDimensions() {
        val displayMetrics = DisplayMetrics()
        // Reads the default display's metrics in pixels.
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        windowWidth = displayMetrics.widthPixels
        windowHeight = displayMetrics.heightPixels
    }

    private fun setSwipeProgressIndicator() {
        // Posting delays the change until the view's queued work runs, after the visibility change
        // made just before this call.
        srContainer.post { srContainer?.isRefreshing = true }
    }


    override fun onClick(view: View) {
        when (view.id) {
            R.id.tvTutorialRestart -> {
                vpTutorial.currentItem = TUTORIAL_HOME
            }
            R.id.tvTutorialSkip -> vpTutorial.currentItem = TUTORIAL_CONNECT
            // Collapsing the sheet makes onStateChanged show the info title again.
            R.id.ivCancelButton -> bottomSheetBehavior?.state = BottomSheetBehavior.STATE_COLLAPSED

        }
    }
}
