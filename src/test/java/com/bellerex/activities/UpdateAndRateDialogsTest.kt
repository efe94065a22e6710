package com.bellerex.activities

import android.content.Intent
import android.widget.TextView
import com.bellerex.TestSupport
import com.bellerex.TestSupport.pumpUntil
import com.bellerex.config.Config
import com.bellerex.dialogs.RateWinksDialogFragment
import com.bellerex.dialogs.UpdateWinksDialogFragment
import com.bellerex.helpers.DatabaseOpenHelper
import com.bellerex.managers.SharedPrefManager
import com.bellerex.server.LocalServer
import com.bellerex.services.WinksFcmListenerService
import com.google.firebase.messaging.FirebaseMessagingService
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdateAndRateDialogsTest {

    @Before
    fun setUp() {
        TestSupport.resetApp()
        TestSupport.startServer()
    }

    @After
    fun tearDown() = LocalServer.stop()

    private fun dialogOf(main: MainActivity) = main.supportFragmentManager.findFragmentByTag("dialog")

    @Test
    fun updateDialogOncePerProcessWhenTheServerHasANewerVersion() {
        SettingsJobs.server { androidVcode = 504 }
        val main = SettingsJobs.launchMain("anna-facebook-token")
        pumpUntil("the update dialog") { dialogOf(main) is UpdateWinksDialogFragment }
        val message = (dialogOf(main) as UpdateWinksDialogFragment).dialog.findViewById<TextView>(android.R.id.message)
        assertEquals(SettingsJobs.server { seed.android.updateMessage["en"] }, message.text.toString())

        // Another start in the same process doesn't ask again, however new the server's version.
        SettingsJobs.server { androidVcode = 600; users["u_anna"]!!.phoneNumber = "+49 30 999" }
        val again = SettingsJobs.launch()
        pumpUntil("the user reloaded") {
            DatabaseOpenHelper.getInstance(SettingsJobs.app).getUserById(Config.APP_USER_ID)!!.getPhoneNumber() == "+49 30 999"
        }
        SettingsJobs.idle()
        assertFalse(dialogOf(again) is UpdateWinksDialogFragment)
    }

    /** [inviter] invites Anna to a game; the server's push reaches the app's FCM service. */
    private fun invitedBy(inviter: String, service: WinksFcmListenerService) {
        val before = SharedPrefManager.getIntSharedPreference(SharedPrefManager.USER_POSITVE_ACTIONS_RECEIVED)
        val request = Request.Builder().url(LocalServer.restUrl + "games")
                .header("Authorization", "Bearer " + LocalServer.signIn(inviter).token)
                .post(FormBody.Builder().add("type", "invite").add("gameType", "gif").add("partnerID", "u_anna").build()).build()
        OkHttpClient().newCall(request).execute().use { assertTrue(it.isSuccessful) }
        LocalServer.takePushes("u_anna").forEach { push ->
            val intent = Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
            push.forEach { (key, value) -> intent.putExtra(key, value) }
            service.onStartCommand(intent, 0, 1)
        }
        pumpUntil("the invite counted") { SharedPrefManager.getIntSharedPreference(SharedPrefManager.USER_POSITVE_ACTIONS_RECEIVED) == before + 1 }
    }

    @Test
    fun rateDialogOnceAfterTenLaunchesAndThreeInvites() {
        TestSupport.signIn("anna-facebook-token")
        val service = Robolectric.buildService(WinksFcmListenerService::class.java).create().get()
        invitedBy("lena-facebook-token", service)
        invitedBy("max-facebook-token", service)
        repeat(9) { Robolectric.buildActivity(StartActivity::class.java).setup() }
        SettingsJobs.started()
        var main = SettingsJobs.launch()
        SettingsJobs.idle()
        assertEquals(10, SharedPrefManager.getIntSharedPreference(SharedPrefManager.USER_APP_LAUNCHES))
        assertFalse(dialogOf(main) is RateWinksDialogFragment)

        invitedBy("sofia-facebook-token", service)
        main = SettingsJobs.launch()
        SettingsJobs.idle()
        assertTrue(dialogOf(main) is RateWinksDialogFragment)

        main = SettingsJobs.launch()
        SettingsJobs.idle()
        assertFalse(dialogOf(main) is RateWinksDialogFragment)
    }
}
