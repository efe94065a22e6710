/*
 * Robolectric tests of launch routing and Facebook sign-in, run against the local server that the
 * TestSupport.AppAndServer rule provides. launchStart reads the intent StartActivity fires, which
 * depends on the stored shared preferences. tapFacebookLogin drives LoginActivity to its Facebook
 * button. Each test then checks shared preferences, the Facebook access token and the server's own
 * tables, read through server { }. TestSupport.pumpUntil keeps the app and server running until a
 * condition holds, for steps that finish asynchronously.
 */
package com.bellerex.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.BottomSheetBehavior
import android.view.View
import com.bellerex.R
import com.bellerex.TestSupport
import com.bellerex.TestSupport.app
import com.bellerex.TestSupport.server
import com.bellerex.WinksApplication
import com.bellerex.config.Config
import com.bellerex.managers.SharedPrefManager
import com.bellerex.server.LocalServer
import com.bellerex.server.Referral
import com.bellerex.tutorial.TutorialConnectFragment
import com.facebook.AccessToken
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchAndLoginTest {

    @get:Rule
    val appAndServer = TestSupport.AppAndServer()
    /**
     * Both bits together; the tests compare flags and newTask with newTask, so each of the two
     * must be set while other flags are ignored.
     */
    private val newTask = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK

    /**
     * Sets StartActivity up through its lifecycle and returns the intent it started. Robolectric's
     * nextStartedActivity removes that intent from the shadow's queue, so each call sees only its
     * own launch.
     */
    private fun launchStart(): Intent = shadowOf(Robolectric.buildActivity(StartActivity::class.java).setup().get()).nextStartedActivity

    /**
     * The server-side user whose account holds the token the Facebook button signs in with; first
     * throws if sign-in created no such user.
     */
    private fun alex() = server { users.values.first { it.account.accessToken == "local-facebook-token" } }

    /** LoginActivity as StartActivity opens it, the sign-in sheet slid up, and the Facebook button tapped. */
    private fun tapFacebookLogin(intent: Intent = Intent(app, LoginActivity::class.java)): LoginActivity {
        // Opened with whatever intent the caller passes, so the referral test can supply an
        // app-link intent here.
        val login = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
        assertTrue(login.supportFragmentManager.findFragmentById(R.id.flFacebookFragContainer) is TutorialConnectFragment)
        assertFalse("no Skip without the tutorial", login.findViewById<View>(R.id.tvTutorialSkip).isShown)
        login.findViewById<View>(R.id.llVisibleInfoContainer).performClick()
        // Advances the clock so the sheet can settle before its state is checked.
        TestSupport.passTime(1000)
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.from(login.findViewById<View>(R.id.rlBottomSheet)).state)
        login.findViewById<View>(R.id.login_button).performClick()
        return login
    }

    @Test
    fun launchRoutesNewExpiredAndSignedInUsers() {
        // With no stored preferences, the launch goes to LoginActivity on a fresh task.
        val newUser = launchStart()
        assertEquals(LoginActivity::class.java.name, newUser.component!!.className)
        assertEquals(newTask, newUser.flags and newTask)

        SharedPrefManager.setBoolSharedPreference(SharedPrefManager.NOT_FIRST_TIME_LOGIN, true)
        // An expiry one second in the past, together with NOT_FIRST_TIME_LOGIN, is the
        // expired-session case.
        SharedPrefManager.setLongSharedPreference(SharedPrefManager.TOKEN_EXPIRATION_DATE, System.currentTimeMillis() - 1000)
        val expired = launchStart()
        assertEquals(LoginActivity::class.java.name, expired.component!!.className)
        assertFalse(expired.getBooleanExtra("show_ui_extra_key", true))
        assertTrue(expired.getBooleanExtra("logout_extra", false))
        // LoginActivity opened so drops the session and offers the sign-in
        val login = Robolectric.buildActivity(LoginActivity::class.java, expired).setup().get()
        assertTrue(login.supportFragmentManager.findFragmentById(R.id.flFacebookFragContainer) is TutorialConnectFragment)
        // Opening LoginActivity with logout_extra resets NOT_FIRST_TIME_LOGIN to false.
        assertFalse(SharedPrefManager.getBoolSharedPreference(SharedPrefManager.NOT_FIRST_TIME_LOGIN))

        TestSupport.signIn("anna-facebook-token")
        val signedIn = launchStart()
        assertEquals(MainActivity::class.java.name, signedIn.component!!.className)
        assertEquals(newTask, signedIn.flags and newTask)
        // The launch stores the signed-in user's web id.
        assertEquals("u_anna", SharedPrefManager.getStringSharedPreference(SharedPrefManager.USER_WEB_ID))
    }

    @Test
    fun facebookSignInStoresTheSessionAndOpensMain() {
        tapFacebookLogin()
        val next = TestSupport.nextStarted(MainActivity::class.java)
        assertEquals(newTask, next.flags and newTask)

        val user = alex()
        val jwt = SharedPrefManager.getStringSharedPreference(SharedPrefManager.JWT)
        // The server maps the stored JWT to a user id and an expiry; !! fails if the server never
        // issued that JWT.
        val (userId, expires) = server { tokens[jwt]!! }
        assertEquals(user.id, userId)
        assertEquals(expires, SharedPrefManager.getLongSharedPreference(SharedPrefManager.TOKEN_EXPIRATION_DATE))
        assertEquals(user.id, SharedPrefManager.getStringSharedPreference(SharedPrefManager.USER_WEB_ID))
        assertTrue(SharedPrefManager.getBoolSharedPreference(SharedPrefManager.NOT_FIRST_TIME_LOGIN))
        assertTrue(SharedPrefManager.getBoolSharedPreference(SharedPrefManager.IS_USER_LOGGED_KEY))
        // FIRST_LOGIN is true because this account had no user before the tap.
        assertTrue("a new sign-up", SharedPrefManager.getBoolSharedPreference(SharedPrefManager.FIRST_LOGIN))
        assertEquals("local-facebook-token", AccessToken.getCurrentAccessToken().token)
        // PUT /firstTimeFlag goes out with the JWT just received
        TestSupport.pumpUntil("PUT /firstTimeFlag") { server { !user.firstLogin } }
    }

    @Test
    fun refusedFacebookTokenShowsTheErrorAndResetsTheSession() {
        // With the server down, the network error is told and the same reset follows.
        LocalServer.stop()
        val offline = tapFacebookLogin()
        // With the server stopped, the network_error text must appear, and the connecting hint
        // must be hidden once it does.
        TestSupport.pumpUntil("the network error") { TestSupport.shows(offline, offline.getString(R.string.network_error)) }
        assertFalse(offline.findViewById<View>(R.id.tvConnectingHint).isShown)
        assertFalse(SharedPrefManager.getBoolSharedPreference(SharedPrefManager.NOT_FIRST_TIME_LOGIN))
        assertNull(AccessToken.getCurrentAccessToken())
        // Restarted before the second half, which needs a reachable server that refuses the token.
        TestSupport.startServer()

        // Facebook no longer knows the token the button signs in with, so the server refuses it
        server { accounts.remove("local-facebook-token") }
        val login = tapFacebookLogin()
        val error = login.getString(R.string.error_text)
        TestSupport.pumpUntil("the error snackbar") { TestSupport.shows(login, error) }

        assertFalse(SharedPrefManager.getBoolSharedPreference(SharedPrefManager.NOT_FIRST_TIME_LOGIN))
        assertFalse(SharedPrefManager.getBoolSharedPreference(SharedPrefManager.IS_USER_LOGGED_KEY))
        // An expiry of 0 means the stored session was cleared.
        assertEquals(0L, SharedPrefManager.getLongSharedPreference(SharedPrefManager.TOKEN_EXPIRATION_DATE))
        assertNull(AccessToken.getCurrentAccessToken())
        // No MainActivity is started after a refused token.
        assertNull(shadowOf(login).nextStartedActivity)
        // The refusal must not create a user on the server.
        assertTrue(server { users.values.none { it.account.accessToken == "local-facebook-token" } })
    }

    @Test
    fun referralLinkAndFacebookInvitesArePostedOnceFromMain() {
        // The referral code ref-anna belongs to Anna, so Alex signing up through it is her
        // referral.
        server { referrals["ref-anna"] = Referral("ref-anna", "u_anna") }
        // The app link as Facebook's App Links deliver it: the target URL in the al_applink_data bundle
        val url = Config.APPLINK + "?referral=ref-anna"
        val link = Intent(Intent.ACTION_VIEW, Uri.parse(url), app, LoginActivity::class.java)
                .putExtra("al_applink_data", Bundle().apply { putString("target_url", url) })
        tapFacebookLogin(link)
        val main = TestSupport.nextStarted(MainActivity::class.java)
        // LoginActivity stores the code from the target_url query; MainActivity posts it later.
        assertEquals("ref-anna", WinksApplication.sReferralCode)

        // MainActivity, not LoginActivity, sends the referral and the invite, so it is built with
        // the intent login produced.
        Robolectric.buildActivity(MainActivity::class.java, main).setup()
        val user = alex()
        TestSupport.pumpUntil("POST /referrals/ref-anna") { server { user.id in referrals["ref-anna"]!!.usedBy } }
        // Anna's Facebook app request to Alex
        TestSupport.pumpUntil("POST /referrals/facebook") {
            server { facebookInvites.any { it.first == "100000000000001" && it.second == user.id } }
        }
        // The code is cleared once posted.
        assertNull(WinksApplication.sReferralCode)

        // once per install: a later start posts nothing
        WinksApplication.sReferralCode = "ref-later"
        // A fresh MainActivity with a new code set must leave that code untouched, which shows
        // nothing was posted.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals("ref-later", WinksApplication.sReferralCode)
    }
}
