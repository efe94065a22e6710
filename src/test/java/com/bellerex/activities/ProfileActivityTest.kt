package com.bellerex.activities

import android.content.Intent
import android.os.Looper
import android.support.v4.app.DialogFragment
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bellerex.R
import com.bellerex.WinksApplication
import com.bellerex.data.DataManager
import com.bellerex.helpers.DatabaseOpenHelper
import com.bellerex.managers.ApiManager
import com.bellerex.managers.SharedPrefManager
import com.bellerex.models.GameState
import com.bellerex.server.LocalServer
import com.facebook.AccessToken
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ProfileActivityTest {

    private val controllers = mutableListOf<ActivityController<ProfileActivity>>()

    @Before
    fun setUp() {
        // Robolectric keeps the app's singletons from one test to the next: start each from a fresh app state.
        ApiManager::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        DatabaseOpenHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        WinksApplication.sHasResumedFromProfile = false
        LocalServer.start()
        // Alex signs up too, so that Anna and Lena share a Facebook friend who uses the app.
        LocalServer.signIn("local-facebook-token")

        // Anna signed in as LoginActivity leaves it: the server's token, the Facebook token, then /me in the database.
        val signIn = LocalServer.signIn("anna-facebook-token")
        SharedPrefManager.setStringSharedPreference(SharedPrefManager.JWT, signIn.token)
        SharedPrefManager.setLongSharedPreference(SharedPrefManager.TOKEN_EXPIRATION_DATE, signIn.expires)
        SharedPrefManager.setBoolSharedPreference(SharedPrefManager.NOT_FIRST_TIME_LOGIN, true)
        SharedPrefManager.setBoolSharedPreference(SharedPrefManager.USER_ADDED_FAV_SERIES, false)
        SharedPrefManager.setStringSharedPreference(SharedPrefManager.USER_WEB_ID, signIn.userId)
        AccessToken.setCurrentAccessToken(AccessToken("anna-facebook-token", null, null))
        DataManager().getLoggedUser(fromNetwork = true).blockingFirst()
    }

    @After
    fun tearDown() {
        controllers.forEach { it.pause().stop().destroy() }
        LocalServer.stop()
    }

    private fun open(intent: Intent): ProfileActivity =
            Robolectric.buildActivity(ProfileActivity::class.java, intent).also { controllers += it }.setup().get()

    private fun openById(webId: String) = open(Intent().putExtra("friend_user_id", webId))

    /** Runs the main looper, its clock following the real one (Picasso hands its results over after a delay). */
    private fun pumpUntil(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
        assertTrue("timed out waiting for $what", done())
    }

    private fun snackbarTexts(activity: ProfileActivity): List<String> {
        val texts = mutableListOf<String>()
        fun walk(view: View) {
            if (view.id == R.id.snackbar_text) texts += (view as TextView).text.toString()
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(activity.findViewById(R.id.clContainer))
        return texts
    }

    /** Name shown, the first picture loaded (the invite button then appears). */
    private fun waitForProfile(activity: ProfileActivity, firstName: String) {
        val name = activity.findViewById<TextView>(R.id.tvName)
        val fab = activity.findViewById<View>(R.id.fabInvite)
        pumpUntil("$firstName's profile") { name.text.startsWith(firstName) && fab.visibility == View.VISIBLE }
    }

    @Test
    fun showsTheProfilesOfTwoUsers() {
        // From the games list or a notification: only the web id
        val lena = openById("u_lena")
        waitForProfile(lena, "Lena")
        val pager = lena.findViewById<android.support.v4.view.ViewPager>(R.id.vpProfileImages)
        assertEquals(1, pager.adapter!!.count)
        assertNotNull((pager.getChildAt(0) as ImageView).drawable)
        pumpUntil("the mutual friends") { lena.findViewById<View>(R.id.llFacebookFriendsContainer).visibility == View.VISIBLE }
        pumpUntil("Lena's series") { lena.findViewById<View>(R.id.llSeriesContainer).visibility == View.VISIBLE }

        // From the home grid: the whole user
        val maxUser = DataManager().getUserById("u_max").blockingFirst()
        val max = open(Intent().putExtra("visit_from_home_extra", true).putExtra("leaderboard_user", maxUser))
        waitForProfile(max, "Max")
        assertEquals("Bäckerei Weber", max.findViewById<TextView>(R.id.tvWork).text.toString().substringAfter(" at "))
        assertEquals(2, max.findViewById<android.support.v4.view.ViewPager>(R.id.vpProfileImages).adapter!!.count)
        assertTrue(WinksApplication.sHasResumedFromProfile)
    }

    @Test
    fun invitesTheUserToAGame() {
        val activity = openById("u_lena")
        waitForProfile(activity, "Lena")
        activity.findViewById<View>(R.id.fabInvite).performClick()

        pumpUntil("the invitation snackbar") { activity.getString(R.string.game_invitation_sent) in snackbarTexts(activity) }
        val game = synchronized(LocalServer.lock) { LocalServer.state.games.values.single() }
        assertEquals("u_anna", game.initiatorId)
        assertEquals("u_lena", game.partnerId)
        assertEquals(GameState.PENDING_RESPONSE, game.state)

        // A second tap finds the pending invitation instead of sending another.
        activity.findViewById<View>(R.id.fabInvite).performClick()
        pumpUntil("the pending snackbar") { snackbarTexts(activity).any { it.endsWith("Lena will get your invitation") } }
        assertEquals(1, synchronized(LocalServer.lock) { LocalServer.state.games.size })
    }

    @Test
    fun blocksTheUserAndGoesBack() {
        val activity = openById("u_lena")
        waitForProfile(activity, "Lena")
        activity.findViewById<View>(R.id.tvBlockUser).performClick()

        pumpUntil("the block snackbar") { "Lena is blocked" in snackbarTexts(activity) }
        assertTrue(synchronized(LocalServer.lock) { "u_lena" in LocalServer.state.users["u_anna"]!!.blocked })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun reportsTheUserByMail() {
        val activity = openById("u_lena")
        waitForProfile(activity, "Lena")
        activity.findViewById<View>(R.id.tvReportUser).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val dialog = (activity.supportFragmentManager.findFragmentByTag("report_dialog") as DialogFragment).dialog
        assertTrue(dialog.isShowing)
        dialog.findViewById<View>(R.id.flReportFakeContainer).performClick()

        val contact = shadowOf(activity).nextStartedActivity
        assertEquals(ContactActivity::class.java.name, contact.component!!.className)
        assertEquals("u_lena", contact.getStringExtra("Reported user id"))
        assertEquals(activity.getString(R.string.report_reason_fake), contact.getStringExtra("Reported reason"))

        // ContactActivity in report mode writes the mail to the report address about this user.
        val contactActivity = Robolectric.buildActivity(ContactActivity::class.java, contact).setup().get()
        contactActivity.findViewById<View>(R.id.btContactUsSend).performClick()
        val mail = shadowOf(contactActivity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertTrue(mail.dataString!!.startsWith("mailto:report@bellerex.com"))
        assertTrue(mail.dataString!!.contains("u_lena"))
    }

    @Test
    fun anUnknownUserShowsTheErrorAndStays() {
        val activity = openById("u_nobody")
        pumpUntil("the error snackbar") { activity.getString(R.string.something_went_wrong) in snackbarTexts(activity) }
        assertFalse(activity.isFinishing)
        assertEquals("", activity.findViewById<TextView>(R.id.tvName).text.toString())
    }
}
