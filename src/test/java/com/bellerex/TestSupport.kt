package com.bellerex

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bellerex.activities.MainActivity
import com.bellerex.activities.StartActivity
import com.bellerex.config.Config
import com.bellerex.data.DataManager
import com.bellerex.helpers.DatabaseOpenHelper
import com.bellerex.job.AndroidJobHost
import com.bellerex.job.WinksJobs
import com.bellerex.managers.ApiManager
import com.bellerex.managers.SharedPrefManager
import com.bellerex.managers.WinksLocationManager
import com.bellerex.models.GameType
import com.bellerex.server.LocalServer
import com.bellerex.server.ServerState
import com.bellerex.services.WinksFcmListenerService
import com.facebook.AccessToken
import com.facebook.FacebookSdk
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonParser
import io.socket.client.IO
import io.socket.engineio.client.transports.WebSocket
import okhttp3.FormBody
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.io.Closeable
import java.net.URI
import java.time.Duration
import java.util.Collections
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Shared by the tests (and the start driver): Robolectric keeps the app's singletons (Kotlin objects, ApiManager,
 * DatabaseOpenHelper) from one test to the next, so each test starts from an empty state.
 */
object TestSupport {
    const val BERLIN_LAT = 52.52
    const val BERLIN_LNG = 13.405

    val app: Application get() = RuntimeEnvironment.getApplication()

    /** The SharedPreferences that SharedPrefManager took from the first application of this JVM. */
    val prefs: SharedPreferences
        get() = SharedPrefManager::class.java.getDeclaredField("prefs")
                .apply { isAccessible = true }.get(SharedPrefManager) as SharedPreferences

    /** Each test from an empty app state against a fresh local server, stopped after it: `@get:Rule val appAndServer = TestSupport.AppAndServer()`. */
    class AppAndServer : ExternalResource() {
        override fun before() {
            resetApp()
            startServer()
        }

        override fun after() = LocalServer.stop()
    }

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
        shadowOf(app).clearStartedServices()
        WinksApplication.sUserLatitude = 0.0
        WinksApplication.sUserLongitude = 0.0
        WinksApplication.sLocationAccuracy = 0.0
        WinksApplication.sHasGotInitialLocation = false
        WinksApplication.sReferralCode = null
        WinksApplication.sCheckedVersionCode = false
        WinksApplication.sHasReturnedFromSeries = false
        WinksApplication.sUserReturnsFromPlaceOrProfile = false
        WinksApplication.sHasResumedFromProfile = false
        WinksApplication.sSentNearbyUsersFound = false
    }

    private fun clear(type: Class<*>, field: String) =
            type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)

    /** Starts the local server on the ports the app's settings name. */
    fun startServer() = LocalServer.start(URI(Config.SERVER_URL).port, URI(Config.SOCKET_SERVER_URL).port)

    /** Reads or changes the local server's state under its lock. */
    fun <T> server(read: ServerState.() -> T): T = synchronized(LocalServer.lock) { LocalServer.state.read() }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets [millis] pass on the main looper's clock (timers, delayed posts, animations). */
    fun passTime(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Runs the main looper until [done] holds (the app's Rx answers arrive on it), its clock keeping pace with the
     * real one (Picasso hands its results over after a delay), or standing still with [stepMs] 0.
     */
    fun pumpUntil(what: String, timeoutMs: Long = 10_000, stepMs: Long = 10, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            passTime(stepMs)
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

    /** [signIn], and the Facebook access token the sign-in leaves current. */
    fun signInWithFacebook(accessToken: String) {
        signIn(accessToken)
        FacebookSdk.sdkInitialize(app)
        AccessToken.setCurrentAccessToken(AccessToken(accessToken, FacebookSdk.getApplicationId(), null))
    }

    /** The device's location on, its fix at [lat],[lng]. */
    fun setDeviceLocation(lat: Double, lng: Double) {
        val locationManager = shadowOf(app.getSystemService(LocationManager::class.java))
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locationManager.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; accuracy = 20f; time = System.currentTimeMillis()
        })
    }

    /** Feeds a fix to Android's LocationManager (its network provider on) and runs the location job it leads to. */
    fun feedFix(latitude: Double, longitude: Double, accuracy: Float, atMinute: Long) {
        val locationManager = shadowOf(app.getSystemService(LocationManager::class.java))
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        locationManager.simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply {
            this.latitude = latitude; this.longitude = longitude; this.accuracy = accuracy
            time = System.currentTimeMillis(); elapsedRealtimeNanos = TimeUnit.MINUTES.toNanos(atMinute)
        })
        pumpUntil("the location job") { WinksJobs.LOCATION.name in AndroidJobHost.scheduledTags() }
        assertEquals(1, AndroidJobHost.runScheduledJobs(WinksJobs.LOCATION.name).size)
    }

    /**
     * Starts the app from its launcher as a signed-in user does, on a device whose location is on and allowed to the
     * app: StartActivity routes to MainActivity, which is started. [online]: as the user left the pause in the settings.
     */
    fun launch(online: Boolean = true): MainActivity {
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        started()
        Robolectric.buildActivity(StartActivity::class.java).setup()
        val intent = nextStarted(MainActivity::class.java)
        // StartActivity.onStart sets the flag
        SharedPrefManager.setBoolSharedPreference(SharedPrefManager.IS_USER_ONLINE, online)
        mainController = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        return mainController.get().also { idle() }
    }

    /** The controller of the MainActivity [launch] started last (to leave it for another screen and come back). */
    lateinit var mainController: ActivityController<MainActivity>

    /** [signIn] with [accessToken] (the app's own Facebook sign-in by default), then [launch]. */
    fun launchMain(accessToken: String = "local-facebook-token", online: Boolean = true): MainActivity {
        signIn(accessToken)
        return launch(online)
    }

    /** Takes the activities started since the last call, in the order started. */
    fun started(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList().asReversed()

    /** Runs the main looper until the activity started last is a [type]; takes its intent. */
    fun nextStarted(type: Class<out Activity>): Intent {
        pumpUntil("${type.simpleName} started") { shadowOf(app).peekNextStartedActivity()?.component?.className == type.name }
        return shadowOf(app).nextStartedActivity
    }

    /** The texts [view] shows. */
    fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Whether [activity]'s window shows [text] (in a snackbar, say). */
    fun shows(activity: Activity, text: String) = text in texts(activity.window.decorView)

    /** Taps the positive button of [dialog], the latest shown by default. */
    fun confirm(dialog: Dialog = ShadowDialog.getLatestDialog()) =
            (dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    private val http = OkHttpClient()

    /** A REST call to the local server as the user of [jwt] (another client), with a form or JSON body when given; gives the answer's data. */
    fun rest(jwt: String, method: String, path: String, form: Map<String, String>? = null, json: String? = null): JSONObject {
        val body = form?.let { FormBody.Builder().apply { it.forEach { (k, v) -> add(k, v) } }.build() }
                ?: json?.let { RequestBody.create(MediaType.parse("application/json"), it) }
        val request = Request.Builder().url(LocalServer.restUrl + path).header("Authorization", Config.AUTHORIZATION_BEARER + jwt)
                .method(method, body).build()
        return http.newCall(request).execute().use {
            val answer = it.body()!!.string()
            assertTrue(answer, it.isSuccessful)
            JSONObject(answer).getJSONObject("data")
        }
    }

    /** The user of [inviterJwt] invites [partnerId] to a GIF game; gives the game's id. */
    fun invite(inviterJwt: String, partnerId: String): String =
            rest(inviterJwt, "POST", "games", mapOf("type" to "invite", "gameType" to GameType.GIF.type, "partnerID" to partnerId))
                    .getJSONObject("game").getString("_id")

    /** A partner's own socket.io client (the user of [jwt]) in the game room [room]; it keeps the events it hears. */
    class Partner(jwt: String, private val room: String) : Closeable {
        private val socket = IO.socket(Config.SOCKET_SERVER_URL, IO.Options().apply { forceNew = true; query = "token=$jwt"; transports = arrayOf(WebSocket.NAME) })
        private val events = Collections.synchronizedList(ArrayList<Pair<String, JSONObject?>>())

        init {
            for (event in listOf("new message", "typing", "stop typing", "read messages", "message delivered", "message received on server"))
                socket.on(event) { events += event to it.firstOrNull() as? JSONObject }
            emit("join room")
            socket.connect()
            pumpUntil("the partner's socket") { socket.connected() }
        }

        fun heard() = synchronized(events) { events.toList() }

        /** Emits [event] with the room's name and [data]. */
        fun emit(event: String, vararg data: Pair<String, String>) {
            socket.emit(event, JSONObject().put("roomName", room).apply { data.forEach { (key, value) -> put(key, value) } })
        }

        override fun close() {
            socket.disconnect()
        }
    }

    /**
     * Hands the pushes the server queued for [userId] (only those of [type] when given) to WinksFcmListenerService as
     * Firebase does, on a worker thread; gives how many.
     */
    fun deliverPushes(userId: String, type: String? = null): Int {
        val pushes = LocalServer.takePushes(userId)
                .filter { type == null || JsonParser().parse(it["notification"]).asJsonObject["type"].asString == type }
        val service = Robolectric.buildService(WinksFcmListenerService::class.java).create().get()
        val worker = Executors.newSingleThreadExecutor()
        try {
            for (data in pushes) worker.submit { service.onMessageReceived(RemoteMessage.Builder(userId).setData(data).build()) }.get()
        } finally {
            worker.shutdown()
        }
        idle()
        return pushes.size
    }
}
