/*
 * Robolectric tests of the two dialogs that MainActivity shows under the fragment tag "dialog":
 * the update dialog, driven by the server's androidVcode, and the rate dialog, driven by the
 * stored launch and invite counters. The update test shows the dialog once and then launches again
 * in the same process with a higher code. The rate test builds the counters through real launches
 * and pushed invites, then checks the launches before, at and after the one that shows the dialog.
 */
package com.bellerex.activities

import android.widget.TextView
import com.bellerex.TestSupport
import com.bellerex.TestSupport.app
import com.bellerex.TestSupport.idle
import com.bellerex.TestSupport.pumpUntil
import com.bellerex.TestSupport.server
import com.bellerex.config.Config
import com.bellerex.dialogs.RateWinksDialogFragment
import com.bellerex.dialogs.UpdateWinksDialogFragment
import com.bellerex.helpers.DatabaseOpenHelper
import com.bellerex.managers.SharedPrefManager
import com.bellerex.server.LocalServer
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdateAndRateDialogsTest {
    @get:Rule
    val appAndServer = TestSupport.AppAndServer()

    /**
     * Null when no fragment with the tag "dialog" is attached.
     */
    private fun dialogOf(main: MainActivity) = main.supportFragmentManager.findFragmentByTag("dialog")

    @Test
    fun updateDialogOncePerProcessWhenTheServerHasANewerVersion() {
        server { androidVcode = 504 }
        val main = TestSupport.launchMain("anna-facebook-token")
        pumpUntil("the update dialog") { dialogOf(main) is UpdateWinksDialogFragment }
        val message = (dialogOf(main) as UpdateWinksDialogFragment).dialog.findViewById<TextView>(android.R.id.message)
        // The dialog's text is the seed's English update message from the server.
        assertEquals(server { seed.android.updateMessage["en"] }, message.text.toString())

        // Another start in the same process doesn't ask again, however new the server's version.
        server { androidVcode = 600; users["u_anna"]!!.phoneNumber = "+49 30 999" }
        val again = TestSupport.launch()
        // Waits for the changed phone number to reach the local database, so the second start has
        // got its answers from the server before the dialog is checked.
        pumpUntil("the user reloaded") {
            DatabaseOpenHelper.getInstance(app).getUserById(Config.APP_USER_ID)!!.getPhoneNumber() == "+49 30 999"
        }
        idle()
        assertFalse(dialogOf(again) is UpdateWinksDialogFragment)
    }

    /** [inviter] invites Anna to a game; the server's push reaches the app's FCM service. */
    private fun invitedBy(inviter: String) {
        // The invite count is read before the invite, so the assertion checks for exactly one
        // more.
        val before = SharedPrefManager.getIntSharedPreference(SharedPrefManager.USER_POSITIVE_ACTIONS_RECEIVED)
        TestSupport.invite(LocalServer.signIn(inviter).token, "u_anna")
        TestSupport.deliverPushes("u_anna")
        assertEquals("the invite counted", before + 1, SharedPrefManager.getIntSharedPreference(SharedPrefManager.USER_POSITIVE_ACTIONS_RECEIVED))
    }

    @Test
    fun rateDialogOnceAfterTenLaunchesAndThreeInvites() {
        TestSupport.signIn("anna-facebook-token")
        invitedBy("lena-facebook-token")
        invitedBy("max-facebook-token")
        // Nine plain StartActivity launches plus the one in launch() make the 10 launches asserted
        // next.
        repeat(9) { Robolectric.buildActivity(StartActivity::class.java).setup() }
        var main = TestSupport.launch()
        assertEquals(10, SharedPrefManager.getIntSharedPreference(SharedPrefManager.USER_APP_LAUNCHES))
        // With 10 launches but only two invites, no rate dialog appears.
        assertFalse(dialogOf(main) is RateWinksDialogFragment)

        invitedBy("sofia-facebook-token")
        main = TestSupport.launch()
        // A third invite, then the 11th launch, shows the rate dialog.
        assertTrue(dialogOf(main) is RateWinksDialogFragment)

        main = TestSupport.launch()
        // The 12th launch shows no rate dialog, so it appears only once.
        assertFalse(dialogOf(main) is RateWinksDialogFragment)
    }
}
