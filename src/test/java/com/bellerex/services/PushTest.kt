/*
 * Tests push registration and the handling of each push type, with MainActivity both in the
 * foreground and in the background. Partners act through the local server with their own tokens,
 * through REST and socket.io, and deliver then hands the one resulting push to the app; a
 * foreground push shows in the activity or as a local broadcast, a background one as a
 * notification with a fixed id. launchMain must run first in every push test, since it sets me and
 * main, which the helpers and tearDown use. received collects local broadcasts once listen has
 * registered receiver for an action.
 */
package com.bellerex.services

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.support.v4.content.LocalBroadcastManager
import android.view.View
import android.widget.TextView
import com.bellerex.R
import com.bellerex.TestSupport
import com.bellerex.TestSupport.app
import com.bellerex.activities.ChatActivity
import com.bellerex.activities.MainActivity
import com.bellerex.activities.ProfileActivity
import com.bellerex.data.DataManager
import com.bellerex.helpers.DatabaseOpenHelper
import com.bellerex.managers.SharedPrefManager
import com.bellerex.models.GameType
import com.bellerex.models.Vote
import com.bellerex.push.Push
import com.bellerex.server.LocalServer
import com.google.firebase.iid.FirebaseInstanceId
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Push registration, and the server's pushes to the signed-in user (Alex) made by a partner (Anna,
 * Lena) through the local server, handed to WinksFcmListenerService as Firebase would.
 */
@RunWith(RobolectricTestRunner::class)
class PushTest {

    @get:Rule
    val appAndServer = TestSupport.AppAndServer()
    /**
     * Set by launchMain, or directly in firstSignInRegistersTheDevice; the helpers read it as the
     * invitee and push recipient.
     */
    private lateinit var me: String
    /**
     * Stays null in tests that never launch MainActivity, so tearDown only winds down a controller
     * that exists.
     */
    private var main: ActivityController<MainActivity>? = null
    /**
     * Filled only by the broadcasts whose actions listen registered.
     */
    private val received = mutableListOf<Intent>()
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) { received += intent }
    }

    @After
    fun tearDown() {
        main?.pause()?.stop()?.destroy()
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver)
    }

    @Test
    fun firstSignInRegistersTheDevice() {
        // as LoginActivity leaves a first sign-in: the token and the web id, no user in the database yet
        me = DataManager().postToken("local-facebook-token").blockingFirst().user!!.webId
        SharedPrefManager.setStringSharedPreference(SharedPrefManager.USER_WEB_ID, me)

        // A token refresh should start WinksRegIntentService with the new token as an extra.
        Robolectric.buildService(WinksInstanceIDService::class.java).create().get().onTokenRefresh()
        val intent = shadowOf(app).nextStartedService
        val token = FirebaseInstanceId.getInstance().token
        assertEquals(token, intent.getStringExtra("token_extra"))
        // Runs the registration service with the started intent; startId 1 here and 2 for the
        // retry below.
        Robolectric.buildService(WinksRegIntentService::class.java, intent).create().startCommand(0, 1)
        // Topic subscriptions are read from this shared preferences file.
        val topics = app.getSharedPreferences("com.google.android.gms.gcm.GcmPubSub", 0)
        // Registration ends with both the sent flag and the stored topics, so the wait needs both.
        TestSupport.pumpUntil("the registration") { TestSupport.prefs.contains(SharedPrefManager.SENT_TOKEN_TO_SERVER) && topics.contains("topics") }

        assertTrue(SharedPrefManager.getBoolSharedPreference(SharedPrefManager.SENT_TOKEN_TO_SERVER))
        assertEquals(token, SharedPrefManager.getStringSharedPreference(SharedPrefManager.REGISTRATION_ID))
        val deviceId = SharedPrefManager.getStringSharedPreference(SharedPrefManager.CUSTOM_DEVICE_ID)!!
        // The server stores exactly one device, mapping the app's own device id to the Firebase
        // token.
        assertEquals(mapOf(deviceId to token), TestSupport.server { users[me]!!.devices.toMap() })
        assertEquals(setOf("/topics/global"), topics.getStringSet("topics", null))

        // A post that fails leaves the token marked as not sent.
        LocalServer.stop()
        // The server is stopped, so this post fails.
        Robolectric.buildService(WinksRegIntentService::class.java, intent).create().startCommand(0, 2)
        // The failure must clear the sent flag set by the first registration.
        TestSupport.pumpUntil("the failed registration") { !SharedPrefManager.getBoolSharedPreference(SharedPrefManager.SENT_TOKEN_TO_SERVER) }
    }

    @Test
    fun invitePush() {
        val activity = launchMain()
        // Starting MainActivity also starts the registration service.
        assertEquals(WinksRegIntentService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        val lena = invite("lena-facebook-token")
        deliver(Push.GAME_INVITE)
        val snackbarText = activity.findViewById<TextView>(R.id.snackbar_text).text.toString()
        // In the foreground an invite is a snackbar naming the inviter, and its action opens their
        // profile.
        assertTrue(snackbarText, snackbarText.contains("Lena"))
        activity.findViewById<View>(R.id.snackbar_action).performClick()
        assertTarget(ProfileActivity::class.java, "friend_user_id", lena, shadowOf(activity).nextStartedActivity)

        toBackground()
        invite("lena-facebook-token")
        deliver(Push.GAME_INVITE)
        // In the background a single invite is notification 1, which opens the inviter's profile.
        assertTarget(ProfileActivity::class.java, "friend_user_id", lena, contentIntent(1))
        invite("anna-facebook-token")
        deliver(Push.GAME_INVITE)
        // A second invite from another partner replaces notification 1; it now opens MainActivity
        // on its games, and its title starts with the count 2.
        assertTarget(MainActivity::class.java, "select_games_extra", true, contentIntent(1))
        assertTrue(title(1).startsWith("2"))

        main!!.restart().resume()
        // Coming back to the foreground clears the stored notification list.
        assertTrue(DatabaseOpenHelper.getInstance(app).lastNotificationList.isEmpty())
    }

    @Test
    fun acceptPush() {
        val activity = launchMain()
        var gameId = acceptedGame()
        deliver(Push.GAME_ACCEPT)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.gameAcceptOverlay).visibility)
        val title = activity.findViewById<TextView>(R.id.tvGameAcceptTitle).text.toString()
        assertTrue(title, title.contains("Anna"))
        val enter = activity.findViewById<TextView>(R.id.bEnterChat).text.toString()
        // The chat button text has to mention the game's 10 minutes.
        assertTrue("the game's 10 minutes: $enter", enter.contains("10"))
        activity.findViewById<View>(R.id.bEnterChat).performClick()
        assertTarget(ChatActivity::class.java, "game_id_extra", gameId, shadowOf(activity).nextStartedActivity)

        toBackground()
        gameId = acceptedGame()
        deliver(Push.GAME_ACCEPT)
        // In the background an accepted game is notification 2, which opens that game's chat.
        assertTarget(ChatActivity::class.java, "game_id_extra", gameId, contentIntent(2))
    }

    @Test
    fun updatePush() {
        val activity = launchMain()
        sendResult(acceptedGame())
        deliver(Push.GAME_UPDATE)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.gameUpdateOverlay).visibility)
        val title = activity.findViewById<TextView>(R.id.tvGameUpdateTitle).text.toString()
        assertTrue(title, title.contains("Anna"))

        toBackground()
        sendResult(acceptedGame())
        deliver(Push.GAME_UPDATE)
        // In the background an update is notification 80, which opens MainActivity on its games.
        assertTarget(MainActivity::class.java, "select_games_extra", true, contentIntent(80))
    }

    @Test
    fun votePush() {
        launchMain()
        listen("NewVote")
        val gameId = acceptedGame()
        val resource = vote(gameId)
        deliver(Push.GAME_VOTE)
        // single() fails unless exactly one NewVote broadcast arrived.
        val event = received.single()
        assertEquals(resource, event.getStringExtra("gameResourceIdExtra"))
        val vote = event.getParcelableExtra<Vote>("voteExtra")!!
        assertEquals(Vote.Type.POSITIVE, vote.type)
        assertEquals(LocalServer.signIn("anna-facebook-token").userId, vote.userId)

        // in the background a vote is dropped
        toBackground()
        vote(gameId)
        deliver(Push.GAME_VOTE)
        // In the background the vote is neither broadcast nor notified.
        assertEquals(1, received.size)
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
    }

    @Test
    fun messagePush() {
        launchMain()
        listen("GameMessage")
        val gameId = acceptedGame()
        chat(gameId, "hello from Anna")
        deliver(Push.GAME_MESSAGE)
        val event = received.single()
        assertEquals(gameId, event.getStringExtra("gameIdExtra"))
        // messageSizeExtra counts the messages stored for the room, 1 after the first message.
        assertEquals(1, event.getIntExtra("messageSizeExtra", 0))

        toBackground()
        chat(gameId, "still there?")
        deliver(Push.GAME_MESSAGE)
        // In the background there is no second broadcast, only notification 70.
        assertEquals(1, received.size)
        assertTarget(ChatActivity::class.java, "game_id_extra", gameId, contentIntent(70))
        assertTrue("the room's two stored messages are stacked", title(70).startsWith("2"))
    }

    /** Signs the app's user in and opens MainActivity in the foreground. */
    private fun launchMain(): MainActivity {
        TestSupport.signIn("local-facebook-token")
        me = SharedPrefManager.getLoggedUserId()
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        TestSupport.idle()
        // The foreground flag must be set, since every push handler uses it to choose between the
        // in-app view and a notification.
        assertTrue(SharedPrefManager.getBoolSharedPreference(SharedPrefManager.APP_IS_IN_FOREGROUND))
        return main!!.get()
    }

    private fun toBackground() {
        // Pausing and stopping the activity must clear the foreground flag.
        main!!.pause().stop()
        assertTrue(!SharedPrefManager.getBoolSharedPreference(SharedPrefManager.APP_IS_IN_FOREGROUND))
    }

    private fun listen(action: String) = LocalBroadcastManager.getInstance(app).registerReceiver(receiver, IntentFilter(action))

    /**
     * Lazy, so the partner signs in once per test, on first use.
     */
    private val annaJwt by lazy { LocalServer.signIn("anna-facebook-token").token }

    /** The partner of [accessToken] invites the app's user; gives the partner's id. */
    private fun invite(accessToken: String): String {
        val partner = LocalServer.signIn(accessToken)
        TestSupport.invite(partner.token, me)
        return partner.userId
    }

    /** The app's user invites Anna, who accepts; gives the game's id. */
    private fun acceptedGame(): String {
        // blockingFirst waits for the invitation, so the game exists on the server before it is
        // accepted.
        val gameId = DataManager().sendGameInvitation("u_anna", GameType.GIF).blockingFirst().game!!.webId
        TestSupport.rest(annaJwt, "POST", "games", mapOf("type" to "accept", "gameID" to gameId))
        return gameId
    }

    /** Anna votes on the game's first GIF; gives its id. */
    private fun vote(gameId: String): String {
        // Reads the game back and takes the _id of the first GIF as the thing to vote on.
        val resource = TestSupport.rest(annaJwt, "GET", "games/$gameId").getJSONObject("game").getJSONArray("gifs").getJSONObject(0).getString("_id")
        TestSupport.rest(annaJwt, "POST", "games/$gameId/votes", mapOf("resourceID" to resource, "type" to Vote.Type.POSITIVE.getServerValue()))
        return resource
    }

    /** Anna, as the game's non-initiator, sends its result. */
    private fun sendResult(gameId: String) {
        // Only the non-initiator's result makes the server send the update push.
        TestSupport.rest(annaJwt, "PUT", "games/$gameId", json = """{"won":true,"phone":true,"facebook":true}""")
    }

    /** Anna sends a chat message over socket.io while the app's user is not in the room. */
    private fun chat(gameId: String, text: String) {
        val roomName = TestSupport.rest(annaJwt, "GET", "games/$gameId").getJSONObject("game").getString("roomName")
        // use closes the partner's socket even when the wait below fails.
        TestSupport.Partner(annaJwt, roomName).use { anna ->
            anna.emit("new message", "partnerId" to me, "message" to text, "messageID" to "m-" + System.nanoTime())
            TestSupport.pumpUntil("the server took the message") { anna.heard().any { it.first == "message received on server" } }
        }
    }

    /** Hands the one push of [type] the server queued for the app's user to the service, as Firebase does. */
    private fun deliver(type: String) = assertEquals(1, TestSupport.deliverPushes(me, type))

    /**
     * A missing notification fails with its id, instead of a null pointer later.
     */
    private fun notification(id: Int) =
            shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id) ?: throw AssertionError("no notification $id")

    private fun title(id: Int) = notification(id).extras.getCharSequence(android.app.Notification.EXTRA_TITLE).toString()

    /**
     * Reads the last intent saved in the notification's PendingIntent, the one a tap would send.
     */
    private fun contentIntent(id: Int): Intent = shadowOf(notification(id).contentIntent).savedIntents.last()

    private fun assertTarget(activity: Class<*>, extra: String, value: Any, intent: Intent?) {
        assertEquals(activity.name, intent!!.component!!.className)
        // Compares the extra's value with equals, so a String id and the Boolean true can both be
        // checked.
        assertEquals(value, intent.extras!!.get(extra))
    }
}
