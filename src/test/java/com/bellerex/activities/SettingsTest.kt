package com.bellerex.activities

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.bellerex.R
import com.bellerex.TestSupport
import com.bellerex.TestSupport.pumpUntil
import com.bellerex.config.Config
import com.bellerex.dialogs.RequestPhoneDialogFragment
import com.bellerex.fragments.SettingsFragment
import com.bellerex.managers.SharedPrefManager
import com.bellerex.receivers.GoOnlineReceiver
import com.bellerex.receivers.GpsLocationReceiver
import com.bellerex.server.LocalServer
import com.bellerex.server.ServerState
import com.google.android.gms.appinvite.AppInviteInvitation
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/** What the tests of the settings, profile, series and contact jobs share. */
object SettingsJobs {
    val app: Application get() = RuntimeEnvironment.getApplication()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun <T> server(read: ServerState.() -> T): T = synchronized(LocalServer.lock) { LocalServer.state.read() }

    /** Signs in, then starts the app from its launcher as a returning user with location allowed: StartActivity routes to MainActivity. */
    fun launchMain(accessToken: String): MainActivity {
        TestSupport.signIn(accessToken)
        return launch()
    }

    fun launch(): MainActivity {
        started()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val start = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        val intent = shadowOf(start).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { idle() }
    }

    /** The activities started since the last call, in the order started. */
    fun started(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList().asReversed()

    fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

    fun string(id: Int): String = app.getString(id)

    /** Whether the activity's window shows [text] (e.g. in a snackbar). */
    fun shows(activity: android.app.Activity, text: String): Boolean = idle().let { shows(activity.window.decorView, text) }

    private fun shows(view: View, text: String): Boolean = (view is TextView && view.text.toString() == text) ||
            (view is android.view.ViewGroup && (0 until view.childCount).any { shows(view.getChildAt(it), text) })
}

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private lateinit var main: MainActivity
    private lateinit var settings: SettingsFragment
    private val packageManager get() = SettingsJobs.app.packageManager

    @Before
    fun setUp() {
        TestSupport.resetApp()
        TestSupport.startServer()
        main = SettingsJobs.launchMain("anna-facebook-token")
        SettingsJobs.started()
        // The user taps the "more" tab.
        main.findViewById<View>(R.id.action_bottom_nav_more).performClick()
        SettingsJobs.idle()
        settings = main.supportFragmentManager.findFragmentById(R.id.content_frame) as SettingsFragment
        pumpUntil("the user's name") { button(R.id.btSettingsAccount).text == "Anna" }
    }

    @After
    fun tearDown() = LocalServer.stop()

    private fun button(id: Int) = settings.view!!.findViewById<TextView>(id)
    private fun anna() = SettingsJobs.server { users["u_anna"] }
    private fun receiverState(receiver: Class<*>) = packageManager.getComponentEnabledSetting(ComponentName(SettingsJobs.app, receiver))
    private fun loginScreen(): Intent {
        val opened = mutableListOf<Intent>()
        pumpUntil("the login screen") { opened += SettingsJobs.started(); opened.any { it.component?.className == LoginActivity::class.java.name } }
        return opened.first { it.component?.className == LoginActivity::class.java.name }
    }

    private fun locationRequests(): Int {
        val locationManager = SettingsJobs.app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return locationManager.allProviders.sumOf { shadowOf(locationManager).getLocationRequests(it).size }
    }

    @Test
    fun togglesAgeAndMapVisibilityAndPausesLocationForADay() {
        val age = button(R.id.btSettingsAgeVisible)
        age.performClick()
        pumpUntil("age hidden") { anna()!!.ageVisible.not() && age.text == SettingsJobs.string(R.string.settings_age_visibility_off) }
        age.performClick()
        pumpUntil("age shown") { anna()!!.ageVisible && age.text == SettingsJobs.string(R.string.settings_age_visibility_on) }

        val map = button(R.id.btHideFromMap)
        map.performClick()
        pumpUntil("hidden from map") { anna()!!.mapVisible.not() && map.text == SettingsJobs.string(R.string.settings_map_visibility_off) }

        // Pause: updates stop at once, the server hides the user, and GoOnlineReceiver is armed for 24 h.
        val pause = button(R.id.btGoOffline)
        assertEquals(SettingsJobs.string(R.string.title_pause_location), pause.text)
        assertTrue(locationRequests() > 0)
        val pausedAt = SystemClock.elapsedRealtime()
        pause.performClick()
        assertEquals(0, locationRequests())
        pumpUntil("paused") { anna()!!.visible.not() && !SharedPrefManager.getBoolSharedPreference(SharedPrefManager.IS_USER_ONLINE) }
        assertEquals(SettingsJobs.string(R.string.title_go_offline), pause.text)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, receiverState(GoOnlineReceiver::class.java))
        val alarms = shadowOf(SettingsJobs.app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        val alarm = alarms.peekNextScheduledAlarm()!!
        assertTrue(alarm.triggerAtMs - 24 * 60 * 60 * 1000 in pausedAt..SystemClock.elapsedRealtime())
        assertEquals(GoOnlineReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)
        alarms.fireAlarm(alarm)
        SettingsJobs.idle()
        assertTrue("a day later the receiver restarts the updates", locationRequests() > 0)

        // Going back online restarts updates, tells the server and drops the alarm.
        pause.performClick()
        assertTrue(locationRequests() > 0)
        pumpUntil("online again") { anna()!!.visible && SharedPrefManager.getBoolSharedPreference(SharedPrefManager.IS_USER_ONLINE) }
        assertEquals(SettingsJobs.string(R.string.title_pause_location), pause.text)
        assertNull(alarms.peekNextScheduledAlarm())
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, receiverState(GoOnlineReceiver::class.java))
    }

    @Test
    fun savesThePhoneNumberOnlyOnceOneIsTyped() {
        button(R.id.btSettingsPhone).performClick()
        SettingsJobs.idle()
        var dialog = (settings.childFragmentManager.findFragmentByTag("phone_dialog") as RequestPhoneDialogFragment).dialog
        val field = dialog.findViewById<EditText>(R.id.etPhone)
        val ok = dialog.findViewById<Button>(R.id.bOk)
        assertEquals("+4915100000001", field.text.toString())
        field.setText("")
        assertFalse(ok.isEnabled)
        field.setText("+49 30 1234567")
        assertTrue(ok.isEnabled)
        ok.performClick()
        pumpUntil("the number saved") { anna()!!.phoneNumber == "+49 30 1234567" }
        SettingsJobs.idle()

        // Reopened, the dialog shows the number the server now holds.
        button(R.id.btSettingsPhone).performClick()
        SettingsJobs.idle()
        dialog = (settings.childFragmentManager.findFragmentByTag("phone_dialog") as RequestPhoneDialogFragment).dialog
        assertEquals("+49 30 1234567", dialog.findViewById<EditText>(R.id.etPhone).text.toString())
    }

    @Test
    fun opensContactAndLinksAndPostsTheReferralOfASentFacebookInvite() {
        button(R.id.btSettingsAccount).performClick()
        button(R.id.btContactUs).performClick()
        button(R.id.btSettingsPrivacy).performClick()
        button(R.id.btSettingsTerms).performClick()
        assertEquals(listOf(EditProfileActivity::class.java.name, ContactActivity::class.java.name, Config.PRIVACY_POLICY_URL, Config.TERMS_OF_USE_URL),
                SettingsJobs.started().map { it.component?.className ?: it.dataString })

        // Play services' invite screen is there: the Google invite opens it.
        val invite = Intent(AppInviteInvitation.ACTION_APP_INVITE).setPackage("com.google.android.gms")
        shadowOf(packageManager).addResolveInfoForIntent(invite, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.google.android.gms"; name = "AppInviteActivity" }
        })
        button(R.id.bGoogleInvite).performClick()
        val google = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(Config.APPLINK, google.getParcelableExtra<android.net.Uri>(AppInviteInvitation.EXTRA_DEEP_LINK).toString())

        // The Facebook invite carries a fresh referral code, posted once the invite is sent.
        button(R.id.bFacebookInvite).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val code = shadowOf(dialog).message.toString().substringAfter("?referral=")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        pumpUntil("the referral posted") { SettingsJobs.server { referrals[code]?.ownerId } == "u_anna" }
    }

    @Test
    fun logoutOffersARetryAfterAFailureThenReturnsToLogin() {
        LocalServer.stop()
        button(R.id.btSettingsLogout).performClick()
        val confirm = SettingsJobs.latestDialog() as android.support.v7.app.AlertDialog
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        pumpUntil("the error dialog") { SettingsJobs.latestDialog() !== confirm }
        val retryDialog = SettingsJobs.latestDialog() as android.support.v7.app.AlertDialog
        val retry = retryDialog.getButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals(SettingsJobs.string(R.string.action_ok), retry.text.toString())

        TestSupport.startServer()
        retry.performClick()
        val login = loginScreen()
        assertTrue(login.getBooleanExtra("logout_extra", false))
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK, login.flags and (Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, receiverState(GpsLocationReceiver::class.java))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, receiverState(GoOnlineReceiver::class.java))
    }

    @Test
    fun deletingTheAccountRemovesItAndResetsTheTutorials() {
        SharedPrefManager.setBoolSharedPreference(SharedPrefManager.USER_HAS_SEEN_FAB_TUTORIAL, true)
        button(R.id.btSettingsDeleteAccount).performClick()
        (SettingsJobs.latestDialog() as android.support.v7.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(loginScreen().getBooleanExtra("logout_extra", false))
        assertNull(anna())
        assertFalse(SharedPrefManager.getBoolSharedPreference(SharedPrefManager.USER_HAS_SEEN_FAB_TUTORIAL))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, receiverState(GoOnlineReceiver::class.java))
    }
}
