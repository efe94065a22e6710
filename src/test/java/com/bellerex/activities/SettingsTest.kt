/*
 * Robolectric tests of the settings screen, run against the local server of the AppAndServer rule,
 * that check what each settings button changes. A button may change the server's user record, the
 * stored online flag, the location requests, the scheduled alarm, a receiver's enabled state or
 * the activity started next. setUp signs in through TestSupport.launchMain, opens settings from
 * the bottom navigation and keeps MainActivity and the SettingsFragment for every test. The small
 * helpers read that state back. After each click that reaches the server, a pumpUntil with a label
 * and a condition runs before the next click or assertion.
 */
package com.bellerex.activities

import android.app.AlarmManager
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED
import android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED
import android.content.pm.ResolveInfo
import android.location.LocationManager
import android.net.Uri
import android.os.SystemClock
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.bellerex.R
import com.bellerex.TestSupport
import com.bellerex.TestSupport.app
import com.bellerex.TestSupport.confirm
import com.bellerex.TestSupport.idle
import com.bellerex.TestSupport.pumpUntil
import com.bellerex.TestSupport.server
import com.bellerex.TestSupport.started
import com.bellerex.WinksApplication
import com.bellerex.config.Config
import com.bellerex.dialogs.RequestPhoneDialogFragment
import com.bellerex.fragments.SettingsFragment
import com.bellerex.managers.SharedPrefManager
import com.bellerex.receivers.GoOnlineReceiver
import com.bellerex.receivers.GpsLocationReceiver
import com.bellerex.server.LocalServer
import com.google.android.gms.appinvite.AppInviteInvitation
import org.junit.Assert.*
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule
    val appAndServer = TestSupport.AppAndServer()
    /**
     * Both lateinit fields are set only in setUp, so each test can rely on them being present.
     */
    private lateinit var main: MainActivity
    private lateinit var settings: SettingsFragment

    @Before
    fun setUp() {
        main = TestSupport.launchMain("anna-facebook-token")
        // The "more" item of the bottom navigation opens the settings; idle() runs before the
        // lookup so the fragment switch started by the click has taken place.
        main.findViewById<View>(R.id.action_bottom_nav_more).performClick()
        idle()
        // The cast throws if anything other than SettingsFragment fills content_frame, so a
        // navigation failure stops setUp here.
        settings = main.supportFragmentManager.findFragmentById(R.id.content_frame) as SettingsFragment
        // The account button shows the user's name only once the user has loaded, so the tests
        // start from a screen that has its data.
        pumpUntil("the user's name") { button(R.id.btSettingsAccount).text == "Anna" }
    }

    /**
     * Returns a TextView even for the buttons, since only text and clicks are needed; view!!
     * throws if the fragment has no view.
     */
    private fun button(id: Int) = settings.view!!.findViewById<TextView>(id)
    /**
     * The server's record for u_anna; it is null once the account is deleted, which the deletion
     * test checks.
     */
    private fun anna() = server { users["u_anna"] }
    private fun online() = SharedPrefManager.getBoolSharedPreference(SharedPrefManager.IS_USER_ONLINE)
    /**
     * Answers one of PackageManager's COMPONENT_ENABLED_STATE_* values for the receiver class
     * within this app's package.
     */
    private fun receiverState(receiver: Class<*>) = app.packageManager.getComponentEnabledSetting(ComponentName(app, receiver))
    /**
     * The phone dialog is a child fragment of the settings, tagged "phone_dialog"; the cast throws
     * if it is not showing.
     */
    private fun phoneDialog() = (settings.childFragmentManager.findFragmentByTag("phone_dialog") as RequestPhoneDialogFragment).dialog

    /**
     * Adds up the location requests that Robolectric's LocationManager shadow holds for every
     * provider, so 0 means no provider has a request left.
     */
    private fun locationRequests(): Int {
        val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return locationManager.allProviders.sumOf { shadowOf(locationManager).getLocationRequests(it).size }
    }

    private fun loginScreen(): Intent {
        // started() is called on each poll and its results gather in opened, so a login intent
        // seen in an earlier poll is still found.
        val opened = mutableListOf<Intent>()
        pumpUntil("the login screen") { opened += started(); opened.any { it.component?.className == LoginActivity::class.java.name } }
        // Returns the first LoginActivity intent and asserts that it carries logout_extra set to
        // true.
        return opened.first { it.component?.className == LoginActivity::class.java.name }.also { assertTrue(it.getBooleanExtra("logout_extra", false)) }
    }

    /**
     * Each toggle is checked on both sides: the server's flag and the button's label must agree
     * before the next click.
     */
    @Test
    fun togglesAgeAndMapVisibilityAndPausesLocationForADay() {
        val age = button(R.id.btSettingsAgeVisible)
        age.performClick()
        pumpUntil("age hidden") { !anna()!!.ageVisible && age.text == app.getString(R.string.settings_age_visibility_off) }
        age.performClick()
        pumpUntil("age shown") { anna()!!.ageVisible && age.text == app.getString(R.string.settings_age_visibility_on) }
        val map = button(R.id.btHideFromMap)
        map.performClick()
        pumpUntil("hidden from map") { !anna()!!.mapVisible && map.text == app.getString(R.string.settings_map_visibility_off) }

        // Pause: updates stop at once, the server hides the user, and GoOnlineReceiver is armed for 24 h.
        val pause = button(R.id.btGoOffline)
        // Location updates must be running before the pause, or the 0 right after it would prove
        // nothing.
        assertTrue(locationRequests() > 0)
        // pausedAt is read before the click, so the alarm time can be checked against a window
        // that contains the moment of pausing.
        val pausedAt = SystemClock.elapsedRealtime()
        pause.performClick()
        // Checked at once, with no pumping, so the requests must be removed within the click
        // itself.
        assertEquals(0, locationRequests())
        pumpUntil("paused") { !anna()!!.visible && !online() && pause.text == app.getString(R.string.title_go_offline) }
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, receiverState(GoOnlineReceiver::class.java))
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        val alarm = alarms.peekNextScheduledAlarm()!!
        // Taking 24 × 60 × 60 × 1000 = 86,400,000 ms off the trigger time must land between
        // pausedAt and now, in elapsed-realtime time. For example, with pausedAt at 10,000 and now
        // at 10,500, the trigger must lie in 86,410,000..86,410,500.
        assertTrue(alarm.triggerAtMs - 24 * 60 * 60 * 1000 in pausedAt..SystemClock.elapsedRealtime())
        assertFalse("hidden from another phone", seenByLena())
        // The shadow fires the scheduled alarm's intent, and idle() lets GoOnlineReceiver handle
        // it before location requests are counted.
        alarms.fireAlarm(alarm)
        idle()
        assertTrue("a day later GoOnlineReceiver restarts the updates", locationRequests() > 0)
        // The fed position lies at the coordinates that seenByLena queries, so the visibility
        // check looks at the spot where the user now is.
        TestSupport.feedFix(52.5219, 13.4132, 20f, atMinute = 1)
        assertTrue("the next position shows the user again", seenByLena())

        // Back online: the user stays shown and the alarm is dropped.
        pause.performClick()
        pumpUntil("online again") { anna()!!.visible && online() && pause.text == app.getString(R.string.title_pause_location) }
        // A null means no alarm is left scheduled after going back online.
        assertNull(alarms.peekNextScheduledAlarm())
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, receiverState(GoOnlineReceiver::class.java))

        // Paused again, the app relaunched: its next position shows the user again.
        pause.performClick()
        pumpUntil("paused again") { !anna()!!.visible }
        // The static flag would otherwise survive into the next launch, since every launch in a
        // test shares the same JVM.
        WinksApplication.sHasGotInitialLocation = false // a new process
        TestSupport.launch()
        TestSupport.feedFix(52.5219, 13.4132, 20f, atMinute = 2)
        assertTrue(seenByLena())
    }

    @Test
    fun withTheOnlineFlagNeverStoredTheButtonGoesOnline() {
        // With the key removed, online() and the button read whatever the preference manager
        // answers for a missing key; one click must still end online.
        TestSupport.prefs.edit().remove(SharedPrefManager.IS_USER_ONLINE).commit()
        val button = button(R.id.btGoOffline)
        button.performClick()
        pumpUntil("online") { online() && button.text == app.getString(R.string.title_pause_location) }
    }

    /** Whether Anna is among the users that another phone, Lena's, sees at Anna's place. */
    private fun seenByLena(): Boolean {
        // Signs in a second account and asks the server for the users at the same coordinates the
        // positions are fed at.
        val users = TestSupport.rest(LocalServer.signIn("lena-facebook-token").token, "GET", "users?latitude=52.5219&longitude=13.4132").getJSONArray("users")
        // Looks for u_anna by _id across indexes 0 until length, so an empty array answers false.
        return (0 until users.length()).any { users.getJSONObject(it).getString("_id") == "u_anna" }
    }

    @Test
    fun savesThePhoneNumberOnlyOnceOneIsTyped() {
        button(R.id.btSettingsPhone).performClick()
        idle()
        val field = phoneDialog().findViewById<EditText>(R.id.etPhone)
        val ok = phoneDialog().findViewById<Button>(R.id.bOk)
        // The field opens prefilled with the number the server holds for the user.
        assertEquals("+4915100000001", field.text.toString())
        field.setText("")
        // With the field empty, OK is disabled, so no empty number can be sent.
        assertFalse(ok.isEnabled)
        field.setText("+49 30 1234567")
        ok.performClick()
        // The server must store the number exactly as typed, spaces included.
        pumpUntil("the number saved") { anna()!!.phoneNumber == "+49 30 1234567" }
        // Lets the dialog close before the button opens it a second time.
        idle()
        // Reopened, the dialog shows the number the server now holds.
        button(R.id.btSettingsPhone).performClick()
        idle()
        assertEquals("+49 30 1234567", phoneDialog().findViewById<EditText>(R.id.etPhone).text.toString())
    }

    @Test
    fun opensAccountContactAndLinksAndPostsTheReferralOfASentFacebookInvite() {
        // Opens the account, contact, privacy and terms screens in this order; the assertion below
        // depends on that order.
        for (id in listOf(R.id.btSettingsAccount, R.id.btContactUs, R.id.btSettingsPrivacy, R.id.btSettingsTerms)) button(id).performClick()
        // Activities match by component class name, and the two link intents have no component, so
        // they match by their data URL.
        assertEquals(listOf(EditProfileActivity::class.java.name, ContactActivity::class.java.name, Config.PRIVACY_POLICY_URL, Config.TERMS_OF_USE_URL),
                started().map { it.component?.className ?: it.dataString })

        // With Play services' invite screen on the device, the Google invite opens it.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(AppInviteInvitation.ACTION_APP_INVITE).setPackage("com.google.android.gms"),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.google.android.gms"; name = "AppInviteActivity" } })
        button(R.id.bGoogleInvite).performClick()
        // The Google invite is started for a result; the resolve info added above makes its intent
        // resolve to an activity.
        val google = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(Config.APPLINK, google.getParcelableExtra<Uri>(AppInviteInvitation.EXTRA_DEEP_LINK).toString())

        // The Facebook invite carries a fresh referral code, posted once the invite is sent.
        button(R.id.bFacebookInvite).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The referral code is the part of the dialog message after "?referral="; substringAfter
        // gives back the whole message when that marker is missing.
        val code = shadowOf(dialog).message.toString().substringAfter("?referral=")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The server keys referrals by code, so the code is only found once the positive button
        // has sent the invite.
        pumpUntil("the referral posted") { server { referrals[code]?.ownerId } == "u_anna" }
    }

    @Test
    fun logoutOffersARetryAfterAFailureThenReturnsToLogin() {
        // With the server stopped, the logout request fails and the retry dialog appears.
        LocalServer.stop()
        button(R.id.btSettingsLogout).performClick()
        val asked = ShadowDialog.getLatestDialog()
        confirm(asked)
        // Compared by identity: any dialog other than the confirmation means the error dialog has
        // opened.
        pumpUntil("the error dialog") { ShadowDialog.getLatestDialog() !== asked }
        val retry = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals(app.getString(R.string.action_ok), retry.text.toString())

        // The server is started again before the retry, so the retried logout can succeed.
        TestSupport.startServer()
        retry.performClick()
        val newTask = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        // Masking with both flags requires CLEAR_TASK and NEW_TASK both set on the login intent,
        // whatever other flags it has.
        assertEquals(newTask, loginScreen().flags and newTask)
        // After logout the location and go-online receivers are both disabled.
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, receiverState(GpsLocationReceiver::class.java))
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, receiverState(GoOnlineReceiver::class.java))
    }

    @Test
    fun deletingTheAccountRemovesItAndResetsTheTutorials() {
        // Set to true first, so the false read after deletion shows that deletion cleared it.
        SharedPrefManager.setBoolSharedPreference(SharedPrefManager.USER_HAS_SEEN_FAB_TUTORIAL, true)
        button(R.id.btSettingsDeleteAccount).performClick()
        // Confirms the deletion dialog; loginScreen() then waits for the login intent and checks
        // its logout_extra.
        confirm()
        loginScreen()
        assertNull(anna())
        assertFalse(SharedPrefManager.getBoolSharedPreference(SharedPrefManager.USER_HAS_SEEN_FAB_TUTORIAL))
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, receiverState(GpsLocationReceiver::class.java))
    }
}
