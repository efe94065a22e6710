package com.bellerex

import android.content.SharedPreferences
import android.os.Looper
import android.support.v4.content.LocalBroadcastManager
import com.bellerex.config.Config
import com.bellerex.data.DataManager
import com.bellerex.helpers.DatabaseOpenHelper
import com.bellerex.job.AndroidJobHost
import com.bellerex.managers.ApiManager
import com.bellerex.managers.SharedPrefManager
import com.bellerex.managers.WinksLocationManager
import com.bellerex.server.LocalServer
import com.facebook.AccessToken
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.URI

/**
 * Shared by the tests: Robolectric keeps the app's singletons (Kotlin objects, ApiManager,
 * DatabaseOpenHelper) from one test to the next, so each test starts from an empty state.
 */
object TestSupport {

    /** The SharedPreferences that SharedPrefManager took from the first application of this JVM. */
    val prefs: SharedPreferences
        get() = SharedPrefManager::class.java.getDeclaredField("prefs")
                .apply { isAccessible = true }.get(SharedPrefManager) as SharedPreferences

    fun resetApp() {
        prefs.edit().clear().commit()
        clear(ApiManager::class.java, "INSTANCE")
        clear(DatabaseOpenHelper::class.java, "instance")
        // an earlier test's activities stay registered with the old LocalBroadcastManager
        clear(LocalBroadcastManager::class.java, "mInstance")
        clear(WinksLocationManager::class.java, "mManager")
        clear(AccessToken::class.java, "currentAccessToken")
        AndroidJobHost.reset()
        // the JobRescheduleService that android-job starts is no part of a test
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices()
        WinksApplication.sHasGotInitialLocation = false
        WinksApplication.sReferralCode = null
        WinksApplication.sCheckedVersionCode = false
    }

    private fun clear(type: Class<*>, field: String) =
            type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)

    /** Starts the local server on the ports the app's settings name. */
    fun startServer() = LocalServer.start(URI(Config.SERVER_URL).port, URI(Config.SOCKET_SERVER_URL).port)

    /** Runs the main looper until [done] holds (the app's Rx answers arrive on it). */
    fun pumpUntil(what: String, timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** Signs the app in as LoginActivity leaves it: the token through the app's own DataManager, then /me into the database. */
    fun signIn(accessToken: String) {
        DataManager().postToken(accessToken).blockingFirst()
        SharedPrefManager.setBoolSharedPreference(SharedPrefManager.NOT_FIRST_TIME_LOGIN, true)
        SharedPrefManager.setBoolSharedPreference(SharedPrefManager.IS_USER_LOGGED_KEY, true)
        DataManager().getLoggedUser(fromNetwork = true).blockingFirst()
    }
}
