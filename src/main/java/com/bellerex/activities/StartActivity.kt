/*
 * Routes each launch to the login or main screen. Every onResume reads a first-launch flag and
 * opens login on a first launch. Otherwise it checks the stored token: an expired session goes to
 * login with extras for a logout without UI, and a live one goes to the main screen after the
 * logged user is recorded for analytics. onStart marks the user online, and onStop flushes the
 * tracker.
 */
package com.bellerex.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.bellerex.analytics.MixPanelTrackingHelper
import com.bellerex.config.Config
import com.bellerex.helpers.DatabaseOpenHelper
import com.bellerex.managers.SharedPrefManager
import com.bellerex.models.User
import com.bellerex.utilities.TokenUtils

class StartActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        setVisible(true)
        SharedPrefManager.setBoolSharedPreference(SharedPrefManager.IS_USER_ONLINE, true)
    }

    override fun onResume() {
        super.onResume()
        checkForFirstTimeLogin()
    }

    override fun onStop() {
        MixPanelTrackingHelper.flushTracker(this)
        super.onStop()
    }

    private fun checkForFirstTimeLogin() {
        val notFirstTimeLogin = SharedPrefManager.getBoolSharedPreference(SharedPrefManager.NOT_FIRST_TIME_LOGIN)
        val intent: Intent
        if (!notFirstTimeLogin) {
            intent = Intent(this, LoginActivity::class.java)
            // Clearing the task leaves this routing screen out of the back stack.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        } else {
            checkTokenExpiration()
        }
    }

    private fun checkTokenExpiration() {
        val intent: Intent
        if (TokenUtils.hasExpired()) {
            intent = Intent(this, LoginActivity::class.java)
            intent.putExtra("show_ui_extra_key", false)
            intent.putExtra("logout_extra", true)
        } else {
            // If no stored user is found, tracking is skipped but the main screen still opens.
            val loggedUser = DatabaseOpenHelper.getInstance(applicationContext).getUserById(Config.APP_USER_ID)
            if (loggedUser != null) {
                trackSuccessfulLogin(loggedUser)
            }
            intent = Intent(this, MainActivity::class.java)
        }
        // Applies to both branches, so neither login nor main can navigate back to this screen.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    private fun trackSuccessfulLogin(loggedUser: User) {
        // The web id is saved and the analytics profile identified before the launch event is
        // tracked.
        SharedPrefManager.setStringSharedPreference(SharedPrefManager.USER_WEB_ID, loggedUser.webId)
        MixPanelTrackingHelper.setMixPanelUser(this, loggedUser)
        MixPanelTrackingHelper.identifyUser(this, loggedUser.webId)
        MixPanelTrackingHelper.track(this, "Launched app with successful login")
        Config.checkUserLaunches()
    }
}
