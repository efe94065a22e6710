/*
 * Robolectric tests of ProfileActivity, with Anna signed in and other users served by the local
 * server. A profile opens either from a web id alone or from a full user object passed from the
 * home grid. waitForProfile is needed before any tap, because the invite button appears only after
 * the first picture has loaded. Each controller is recorded in controllers, and tearDown pauses,
 * stops and destroys every one of them. The tests cover inviting, blocking, reporting by mail and
 * the error shown for an unknown id.
 */
package com.bellerex.activities

import android.content.Intent
import android.net.Uri
import android.support.v4.app.DialogFragment
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.bellerex.R
import com.bellerex.TestSupport
import com.bellerex.TestSupport.pumpUntil
import com.bellerex.TestSupport.server
import com.bellerex.TestSupport.shows
import com.bellerex.TestSupport.texts
import com.bellerex.WinksApplication
import com.bellerex.config.Config
import com.bellerex.data.DataManager
import com.bellerex.dialogs.ReportDialogFragment
import com.bellerex.models.GameState
import com.bellerex.server.LocalServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class ProfileActivityTest {

    @get:Rule
    val appAndServer = TestSupport.AppAndServer()
    /**
     * Every opened activity is recorded here so tearDown can run the rest of its lifecycle.
     */
    private val controllers = mutableListOf<ActivityController<ProfileActivity>>()

    @Before
    fun setUp() {
        // Alex signs up too, so that Anna and Lena share a Facebook friend who uses the app.
        LocalServer.signIn("local-facebook-token")
        TestSupport.signInWithFacebook("anna-facebook-token")
    }

    @After
    fun tearDown() {
        controllers.forEach { it.pause().stop().destroy() }
    }

    private fun open(intent: Intent): ProfileActivity =
            Robolectric.buildActivity(ProfileActivity::class.java, intent).also { controllers += it }.setup().get()

    private fun openById(webId: String) = open(Intent().putExtra("friend_user_id", webId))


    /** Name shown, the first picture loaded (the invite button then appears). */
    private fun waitForProfile(activity: ProfileActivity, firstName: String) {
        val name = activity.findViewById<TextView>(R.id.tvName)
        val fab = activity.findViewById<View>(R.id.fabInvite)
        // Waits for both the name and the invite button, because the button only appears after the
        // first picture loads.
        pumpUntil("$firstName's profile") { name.text.startsWith(firstName) && fab.visibility == View.VISIBLE }
    }

    @Test
    fun showsTheProfilesOfTwoUsers() {
        // From the games list or a notification: only the web id
        val lena = openById("u_lena")
        waitForProfile(lena, "Lena")
        val pager = lena.findViewById<android.support.v4.view.ViewPager>(R.id.vpProfileImages)
        // Lena has exactly one picture in the pager, and it must have a drawable.
        assertEquals(1, pager.adapter!!.count)
        assertNotNull((pager.getChildAt(0) as ImageView).drawable)
        pumpUntil("the mutual friends") { lena.findViewById<View>(R.id.llFacebookFriendsContainer).visibility == View.VISIBLE }
        pumpUntil("Lena's series") { lena.findViewById<View>(R.id.llSeriesContainer).visibility == View.VISIBLE }

        // From the home grid: the whole user
        val maxUser = DataManager().getUserById("u_max").blockingFirst()
        val max = open(Intent().putExtra("visit_from_home_extra", true).putExtra("leaderboard_user", maxUser))
        waitForProfile(max, "Max")
        // The work line reads "… at <workplace>", so only the text after " at " is compared.
        assertEquals("Bäckerei Weber", max.findViewById<TextView>(R.id.tvWork).text.toString().substringAfter(" at "))
        assertEquals(2, max.findViewById<android.support.v4.view.ViewPager>(R.id.vpProfileImages).adapter!!.count)
        // Opening from home sets this application-wide flag.
        assertTrue(WinksApplication.sHasResumedFromProfile)
    }

    @Test
    fun invitesTheUserToAGame() {
        val activity = openById("u_lena")
        waitForProfile(activity, "Lena")
        activity.findViewById<View>(R.id.fabInvite).performClick()

        pumpUntil("the invitation snackbar") { shows(activity, activity.getString(R.string.game_invitation_sent)) }
        // single fails unless exactly one game exists after the first tap.
        val game = server { games.values.single() }
        assertEquals("u_anna", game.initiatorId)
        assertEquals("u_lena", game.partnerId)
        assertEquals(GameState.PENDING_RESPONSE, game.state)

        // A second tap finds the pending invitation instead of sending another.
        activity.findViewById<View>(R.id.fabInvite).performClick()
        pumpUntil("the pending snackbar") { texts(activity.window.decorView).any { it.endsWith("Lena will get your invitation") } }
        // Still one game after the second tap.
        assertEquals(1, server { games.size })
    }

    @Test
    fun blocksTheUserAndGoesBack() {
        val activity = openById("u_lena")
        waitForProfile(activity, "Lena")
        activity.findViewById<View>(R.id.tvBlockUser).performClick()

        pumpUntil("the block snackbar") { shows(activity, "Lena is blocked") }
        assertTrue(server { "u_lena" in users["u_anna"]!!.blocked })
        // The activity finishes only after the snackbar has had time, so the clock is advanced by
        // 5000 ms first.
        TestSupport.passTime(5000)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun reportsTheUserByMail() {
        val activity = openById("u_lena")
        waitForProfile(activity, "Lena")
        activity.findViewById<View>(R.id.tvReportUser).performClick()
        TestSupport.idle()

        // Found by its tag, report_dialog, after idle has let the fragment transaction run.
        val dialog = (activity.supportFragmentManager.findFragmentByTag("report_dialog") as DialogFragment).dialog
        assertTrue(dialog.isShowing)
        // A report dialog made meanwhile for another user leaves this one's user as it was.
        ReportDialogFragment.newInstance("u_max")
        dialog.findViewById<View>(R.id.flReportFakeContainer).performClick()

        val contact = shadowOf(activity).nextStartedActivity
        assertEquals(ContactActivity::class.java.name, contact.component!!.className)
        assertEquals("u_lena", contact.getStringExtra("Reported user id"))
        val reason = activity.getString(R.string.report_reason_fake)
        assertEquals(reason, contact.getStringExtra("Reported reason"))

        // ContactActivity in report mode writes the mail with the reason to the report address about this user.
        val contactActivity = Robolectric.buildActivity(ContactActivity::class.java, contact).setup().get()
        assertEquals(reason, contactActivity.findViewById<EditText>(R.id.etContactUsInput).text.toString())
        assertEquals(activity.getString(R.string.report_a_problem), contactActivity.supportActionBar!!.title)
        contactActivity.findViewById<View>(R.id.btContactUsSend).performClick()
        // The send button starts a chooser; the mail intent itself travels in its EXTRA_INTENT.
        val mail = shadowOf(contactActivity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        // The subject names the reported web id with spaces encoded as %20, and the body is the
        // reason encoded with Uri.encode.
        assertEquals("mailto:${Config.REPORT_EMAIL_ADDRESS}?subject=Report%20a%20problem%20-%20u_lena&body=" + Uri.encode(reason), mail.dataString)
    }

    @Test
    fun anUnknownUserShowsTheErrorAndStays() {
        val activity = openById("u_nobody")
        // An unknown web id shows the error snackbar, leaves the name empty and keeps the activity
        // open.
        pumpUntil("the error snackbar") { shows(activity, activity.getString(R.string.something_went_wrong)) }
        assertFalse(activity.isFinishing)
        assertEquals("", activity.findViewById<TextView>(R.id.tvName).text.toString())
    }
}
