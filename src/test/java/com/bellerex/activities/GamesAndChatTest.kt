/*
 * Runs the games tab and the game chat end to end against the local server. The logged user acts
 * through the app, while the partner acts through REST calls and her own socket.io client,
 * TestSupport.Partner. Each test starts from the rule's empty app and fresh server, creates games
 * over REST, drives MainActivity and ChatActivity in Robolectric, and waits with pumpUntil for
 * server answers, socket events and pushes handed over by deliverPushes. Server state is read and
 * changed under its lock through server{}. A refused request is provoked by removing a game there
 * and then putting it back. tearDown closes the partner's socket when a test opened one.
 */
package com.bellerex.activities

import android.Manifest
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.SystemClock
import android.os.Vibrator
import android.support.design.widget.BottomSheetBehavior
import android.support.v4.app.DialogFragment
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.bellerex.R
import com.bellerex.TestSupport
import com.bellerex.TestSupport.app
import com.bellerex.TestSupport.deliverPushes
import com.bellerex.TestSupport.idle
import com.bellerex.TestSupport.invite
import com.bellerex.TestSupport.nextStarted
import com.bellerex.TestSupport.passTime
import com.bellerex.TestSupport.pumpUntil
import com.bellerex.TestSupport.rest
import com.bellerex.TestSupport.server
import com.bellerex.TestSupport.started
import com.bellerex.TestSupport.texts
import com.bellerex.config.Config
import com.bellerex.data.DataManager
import com.bellerex.fragments.GamesFragment
import com.bellerex.helpers.DatabaseOpenHelper
import com.bellerex.managers.SharedPrefManager
import com.bellerex.managers.SocketManager
import com.bellerex.models.GameState
import com.bellerex.server.Game
import com.bellerex.server.LocalServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLog
import org.robolectric.android.controller.ActivityController

/** The games tab and the game chat against the local server, with a second socket.io client playing the partner. */
@RunWith(RobolectricTestRunner::class)
class GamesAndChatTest {
    @get:Rule
    val appAndServer = TestSupport.AppAndServer()
    /**
     * annaJoins sets this so tearDown can close the socket; it stays null in tests where the
     * partner never joins the room.
     */
    private var partner: TestSupport.Partner? = null
    private lateinit var me: String
    private lateinit var myJwt: String

    @Before
    fun setUp() {
        // Location is allowed before any screen starts, so the app does not stop to ask for the
        // permission.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        TestSupport.signIn("local-facebook-token")
        // The user's id and JWT let the tests invite, accept and read the server as this user over
        // REST, alongside the app.
        me = SharedPrefManager.loggedUserId
        myJwt = SharedPrefManager.getStringSharedPreference(SharedPrefManager.JWT)!!
    }

    @After
    fun tearDown() {
        partner?.close()
    }

    @Test
    fun acceptAnInviteChatVoteAndSendTheResult() {
        // The partner invites the logged user, so the user is the invited player and the row shows
        // the pending-response text.
        val gameId = invite(annaJwt, me)
        val (main, games) = gamesTab()
        assertEquals(listOf("Anna", app.getString(R.string.pending_your_response)), texts(row(games, 0)))

        row(games, 0).performClick()
        val intent = nextStarted(ChatActivity::class.java)
        // serverGame returns the server's own Game object, so its state and result can be read
        // again after later actions.
        val game = serverGame(gameId)
        assertEquals(GameState.IN_PROGRESS, game.state)
        // The partner joins before the chat opens, so she hears the read-messages event the chat
        // sends once the history is loaded.
        val anna = annaJoins(game.roomName!!)
        val chat = openChat(intent, main)
        pumpUntil("the history, read") { anna.heard().any { it.first == "read messages" } }
        // The accept button appears 200 ms after the chat is shown, so 300 ms is enough for it to
        // become visible.
        passTime(300)
        assertEquals("the invited player may accept", View.VISIBLE, chat.findViewById<View>(R.id.fabAccept).visibility)

        // the user writes, the partner gets it; the partner types, answers and reads: the user sees it all
        send(chat, "Hello Anna")
        // Only the first three typing and message events count, and they must come in this order.
        // optString returns "" for a missing key, which is why the typing entries end in a space.
        pumpUntil("Anna gets the message, after typing and before its end") {
            anna.heard().filter { it.first.contains("typing") || it.first == "new message" }
                    .map { it.first + " " + it.second?.optString("message") }.take(3) == listOf("typing ", "new message Hello Anna", "stop typing ")
        }
        // In these checks, type 2 is the user's own message and type 1 the partner's. Delivered
        // and read are states of the user's single message.
        pumpUntil("the message delivered") { chat.messageAdapter.messages.single { it.type == 2 }.status == "delivered" }
        val typingLine = chat.findViewById<View>(R.id.tvUserTyping)
        anna.emit("typing")
        pumpUntil("the typing line") { typingLine.visibility == View.VISIBLE }
        anna.emit("stop typing")
        pumpUntil("the typing line gone") { typingLine.visibility == View.GONE }
        anna.emit("new message", "message" to "Hi Alex", "messageID" to "anna-1")
        anna.emit("read messages")
        pumpUntil("Anna's answer, and the read mark") {
            chat.messageAdapter.messages.any { it.type == 1 && it.message == "Hi Alex" } &&
                    chat.messageAdapter.messages.single { it.type == 2 }.status == "read"
        }

        // the user votes on the GIF shown; the partner's vote on it unlocks the next GIF
        val gifs = chat.findViewById<RecyclerView>(R.id.rvHorizontal)
        // The GIF counts as shown only when the chat has a current resource and the first item's
        // image has a drawable loaded.
        pumpUntil("the first GIF") {
            chat.getCurrentlyShownGameResource() != null && gifs.getChildAt(0).findViewById<ImageView>(R.id.gifImageView).drawable != null
        }
        val gif = chat.getCurrentlyShownGameResource()!!.id
        assertEquals(1, gifs.adapter!!.itemCount)
        // a vote the server refuses is taken back, so the user may vote again
        val refused = server { this.games.remove(gameId)!! }
        chat.findViewById<ViewGroup>(R.id.emoticonsView).getChildAt(0).performClick()
        pumpUntil("the vote taken back") { chat.findViewById<ViewGroup>(R.id.emoticonsView).getChildAt(0).isEnabled }
        server { this.games[gameId] = refused }
        chat.findViewById<ViewGroup>(R.id.emoticonsView).getChildAt(0).performClick()
        // The first emoticon records the vote "extra_positive" on the server.
        pumpUntil("the vote on the server") { server { game.gifs.single { it.id == gif }.votes[me] } == "extra_positive" }
        assertFalse(chat.findViewById<ViewGroup>(R.id.emoticonsView).getChildAt(0).isEnabled)
        // Discards the pushes queued so far, so deliverPushes hands over only the one caused by
        // the partner's vote.
        LocalServer.takePushes(me)
        rest(annaJwt, "POST", "games/$gameId/votes", mapOf("resourceID" to gif, "type" to "positive"))
        deliverPushes(me)
        // The partner's vote on the first GIF adds a second one, so the strip grows to two items.
        pumpUntil("the next GIF") { gifs.adapter!!.itemCount == 2 }

        // the invited player accepts with the Facebook flag and is taken back to the games tab
        chat.findViewById<View>(R.id.fabAccept).performClick()
        // One second lets the bottom sheet finish opening before its state is checked.
        passTime(1000)
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.from(chat.findViewById<View>(R.id.bsAccept)).state)
        chat.findViewById<View>(R.id.cbSendYourFb).performClick()
        pumpUntil("send enabled") { chat.findViewById<View>(R.id.bSend).isEnabled }
        chat.findViewById<View>(R.id.bSend).performClick()
        // The select_games_extra flag makes MainActivity open on the games tab.
        assertTrue(nextStarted(MainActivity::class.java).getBooleanExtra("select_games_extra", false))
        // game is the server's live object, so its state already shows the accept that bSend sent.
        assertEquals(GameState.ENDED, game.state)
        assertEquals(true, server { game.result!!.get("facebook").asBoolean })
        val (_, after) = gamesTab()
        // An ended game is shown with a different row layout, whose name field is tvGameEndedName.
        assertEquals("Anna", row(after, 0).findViewById<TextView>(R.id.tvGameEndedName).text.toString())
    }

    @Test
    fun scrollingDownListsEveryGamePageByPage() {
        // Sixty games need three pages of 25: 25 + 25 + 10.
        repeat(60) { invite(annaJwt, me) }
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("select_games_extra", true)).setup()
        val games = main.get().findViewById<RecyclerView>(R.id.rvGames)
        pumpUntil("the first page") { games.adapter?.itemCount == 25 }
        // Each pass scrolls 5000 px further so the list reaches its end and loads the next page;
        // the wait ends once all 60 are listed.
        pumpUntil("all three pages") { games.scrollBy(0, 5000); games.adapter!!.itemCount == 60 }
    }

    @Test
    fun theAcceptSheetTakesPlaceTimeAndPhone() {
        val gameId = invite(annaJwt, me)
        // The user accepts over REST, so the chat can be opened by id with the game already in
        // progress.
        rest(myJwt, "POST", "games", mapOf("type" to "accept", "gameID" to gameId))
        val chat = openChat(Intent(app, ChatActivity::class.java).putExtra("game_id_extra", gameId))
        chat.findViewById<View>(R.id.fabAccept).performClick()

        // Checking place and time reveals the place field.
        chat.findViewById<View>(R.id.cbPlaceTime).performClick()
        pumpUntil("the place field") { chat.findViewById<View>(R.id.etTypePlace).visibility == View.VISIBLE }
        chat.findViewById<EditText>(R.id.etTypePlace).setText("Café Mitte")
        // Tapping the time field opens the date dialog and then the time dialog. updateDate takes
        // a zero-based month, so 5 is the sixth month, which the check on the stored time's prefix
        // relies on.
        touch(chat.findViewById(R.id.etPickTime), 5f, 5f)
        (dialog(chat, "date_dialog") as DatePickerDialog).apply { updateDate(2030, 5, 1) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        (dialog(chat, "time_dialog") as TimePickerDialog).apply { updateTime(19, 30) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        pumpUntil("the picked time") { chat.findViewById<EditText>(R.id.etPickTime).text.isNotEmpty() }

        // an empty phone field asks for the number; once set, its icon asks again
        chat.findViewById<View>(R.id.cbSendPhone).performClick()
        val phone = chat.findViewById<EditText>(R.id.etPhone)
        pumpUntil("the phone field") { phone.visibility == View.VISIBLE }
        // Touching the still-empty phone field opens the phone dialog.
        touch(phone, 5f, 5f)
        val phoneDialog = dialog(chat, "phone_dialog")
        phoneDialog.findViewById<EditText>(R.id.etPhone).setText("+49301234567")
        phoneDialog.findViewById<View>(R.id.bOk).performClick()
        // The number has to reach both the sheet and the user's record on the server.
        pumpUntil("the phone number on the server and in the sheet") {
            phone.text.toString() == "+49301234567" && server { users[me]!!.phoneNumber } == "+49301234567"
        }
        // OK closes the dialog and removes its fragment.
        assertNull(chat.supportFragmentManager.findFragmentByTag("phone_dialog"))
        val icon = phone.compoundDrawables[2]
        // compoundDrawables[2] is the right-hand icon. The touch lands on its centre: width −
        // paddingRight − half the icon's width across, half the field's height down.
        touch(phone, phone.width - phone.paddingRight - icon.bounds.width() / 2f, phone.height / 2f)
        dialog(chat, "phone_dialog").dismiss()

        // A press the server refuses leaves the next press working.
        val game = server { games.remove(gameId)!! }
        // With the game removed, sending gets a 404 that the app logs under its tag, and no screen
        // is started.
        chat.findViewById<View>(R.id.bSend).performClick()
        pumpUntil("the refused result") { ShadowLog.getLogsForTag(Config.LOG_TAG).any { "404" in it.msg } }
        server { games[gameId] = game }
        chat.findViewById<View>(R.id.bSend).performClick()
        // The second press succeeds and returns the user to MainActivity.
        nextStarted(MainActivity::class.java)
        val result = server { games[gameId]!!.result!! }
        assertEquals(true, result.get("phone").asBoolean)
        assertEquals(false, result.get("facebook").asBoolean)
        assertEquals("Café Mitte", result.getAsJsonObject("where").get("name").asString)
        // Only the start of the stored time is compared: year, month and the first digit of the
        // day.
        assertTrue(result.getAsJsonObject("where").get("time").asString.startsWith("2030-06-0"))
    }

    @Test
    fun theInitiatorSeesUnreadMessagesThePartnersResultAndTheContacts() {
        // This time the logged user sends the invite and is the initiator; the partner accepts
        // over REST.
        val gameId = invite(myJwt, "u_anna")
        rest(annaJwt, "POST", "games", mapOf("type" to "accept", "gameID" to gameId))
        val room = serverGame(gameId).roomName!!
        val (main, games) = gamesTab()
        assertEquals("Anna", row(games, 0).findViewById<TextView>(R.id.tvGameName).text.toString())

        // a message while the user is not in the chat comes as a push and counts as unread
        LocalServer.takePushes(me)
        // The message arrives while the user is outside the chat, so the server queues it as a
        // push in the user's outbox.
        annaJoins(room).emit("new message", "message" to "Are you there?", "messageID" to "anna-1")
        pumpUntil("the message push") { server { users[me]!!.outbox.isNotEmpty() } }
        // Handing the push over stores the message in the local database and shows the unread
        // count in the row.
        deliverPushes(me)
        pumpUntil("the unread count") { row(games, 0).findViewById<TextView>(R.id.tvGameInfo).text.startsWith("1 " + app.getString(R.string.new_messages)) }
        val db = DatabaseOpenHelper.getInstance(app)
        assertEquals(1, db.getLastRoomMessages(room).size)
        // read meanwhile on another phone: pulled to refresh, the row drops the count
        server { this.games[gameId]!!.unread[me] = 0 }
        (main.get().supportFragmentManager.findFragmentById(R.id.content_frame) as GamesFragment).onRefresh()
        // Refreshing reloads the games from the server, where unread is now 0, so the row loses
        // its count.
        pumpUntil("the row without the count") {
            games.findViewHolderForAdapterPosition(0)?.itemView?.let { row -> texts(row).none { it.contains(app.getString(R.string.new_messages)) } } == true
        }

        // the in-progress game opens the chat with the history; the initiator has no accept button
        row(games, 0).performClick()
        // The games screen is paused and stopped before the chat opens, as in a real screen
        // change.
        val chat = openChat(nextStarted(ChatActivity::class.java), main)
        pumpUntil("the history") { chat.messageAdapter.messages.any { it.type == 1 && it.message == "Are you there?" } }
        // Once the chat has shown the history, the room's stored messages are gone from the local
        // database.
        assertTrue(db.getLastRoomMessages(room).isEmpty())
        passTime(300)
        // Only the invited player gets the accept button; for the initiator it stays INVISIBLE.
        assertEquals(View.INVISIBLE, chat.findViewById<View>(R.id.fabAccept).visibility)

        // the partner sends the result: the chat shows it and the ended row offers her contacts
        rest(annaJwt, "PUT", "games/$gameId", json = """{"won":true,"phone":true,"facebook":true,"where":{"time":"2030-06-01T19:30:00.000Z","name":"Bar Lux"}}""")
        // The partner's result reaches the chat as a push; because phone is true, the overlay
        // offers a call.
        deliverPushes(me)
        val overlay = chat.findViewById<View>(R.id.gameUpdateOverlay)
        pumpUntil("the result overlay") { overlay.visibility == View.VISIBLE }
        assertEquals("Bar Lux", overlay.findViewById<TextView>(R.id.tvPlaceName).text.toString())
        assertTrue(overlay.findViewById<View>(R.id.tvCall).isShown)

        val (_, ended) = gamesTab()
        // Empties the queue of started activities, so the next one taken is the dial intent from
        // the call link.
        started()
        row(ended, 0).findViewById<View>(R.id.tvCall).performClick()
        val dial = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // The number dialed is the partner's phone number from the server.
        assertEquals("+4915100000001", dial.data.schemeSpecificPart)
        val profile = Uri.parse("https://www.facebook.com/100000000000001")
        // Registers an activity for the profile URL, so the VIEW intent has a handler to resolve
        // to.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, profile),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "org.example.browser"; name = "Browser" } })
        row(ended, 0).findViewById<View>(R.id.tvFacebook).performClick()
        assertEquals(profile, shadowOf(app).nextStartedActivity.data)
    }

    /** The chat's socket as the app drives it: the connection completes when the test says so; each payload is copied as emitted. */
    private class RecordingSocket : SocketManager() {
        /**
         * The delegate the chat passed to connect; it stays null until connect is called.
         */
        var delegate: SocketDelegate? = null
        val emitted = ArrayList<Pair<String, JSONObject>>()
        /**
         * connect only stores the delegate, so the connection completes only when the test calls
         * connectSuccess.
         */
        override fun connect(socketDelegate: SocketDelegate) { delegate = socketDelegate }
        override fun emit(eventName: String, vararg args: Any?) { emitted += eventName to JSONObject(args[0].toString()) }
    }

    @Test
    fun onConnectTheRoomIsJoinedAndAMessageWrittenMeanwhileSentWithItsRoom() {
        val gameId = invite(annaJwt, me)
        rest(myJwt, "POST", "games", mapOf("type" to "accept", "gameID" to gameId))
        val game = DataManager().getGame(gameId).blockingGet()
        val controller = Robolectric.buildActivity(ChatActivity::class.java, Intent(app, ChatActivity::class.java).putExtra("game_extra", game)).create()
        val socket = RecordingSocket()
        // The socket is swapped in after create and before start, so the connection opened by the
        // later lifecycle steps goes to the recording socket.
        ChatActivity::class.java.getDeclaredField("socketManager").apply { isAccessible = true }.set(controller.get(), socket)
        controller.start().postCreate(null).resume().visible()
        // The message is written before the connection completes, so it cannot be emitted yet.
        send(controller.get(), "Written while connecting")
        // Completing the connection must emit join room, with the partner's id, and then the
        // waiting message with the room's name.
        socket.delegate!!.connectSuccess()
        idle()

        val joined = socket.emitted.first { it.first == "join room" }.second
        assertEquals(game.roomName, joined.getString("roomName"))
        assertEquals("u_anna", joined.getString("partnerId"))
        val sent = socket.emitted.single { it.first == "new message" }.second
        assertEquals(game.roomName, sent.getString("roomName"))
        assertEquals("Written while connecting", sent.getString("message"))
    }

    @Test
    fun theCountdownVibratesInTheLastMinuteAndEndsTheGame() {
        val gameId = invite(annaJwt, me)
        rest(myJwt, "POST", "games", mapOf("type" to "accept", "gameID" to gameId))
        // Moving the start back leaves 150_000 ms of the game's duration, so the clock shows
        // 02:30.
        server { games[gameId]!!.let { it.started = now() - it.duration + 150_000 } }
        // a chat left right after the logged user's answer (its phone), which the server holds until the chat is shown;
        // no frames meanwhile, so the clock stands still: the accept button's reveal, due 200 ms later, must not start
        // on the detached button
        server { users[me]!!.phoneNumber = "+49301234567" }
        val intent = Intent(app, ChatActivity::class.java).putExtra("game_extra", DataManager().getGame(gameId).blockingGet())
        // Building the chat while holding the server's lock keeps the server from answering. The
        // second of looper time passed inside the lock lets the chat send its requests, but none
        // of them can be answered yet.
        val left = synchronized(LocalServer.lock) { Robolectric.buildActivity(ChatActivity::class.java, intent).setup().also { passTime(1000) } }
        ShadowChoreographer.setPaused(true)
        // With stepMs 0 and the choreographer paused, the looper runs its tasks without advancing
        // the clock until the phone number has arrived.
        pumpUntil("the logged user", stepMs = 0) { left.get().findViewById<EditText>(R.id.etPhone).text.isNotEmpty() }
        // The chat is destroyed before the accept button's 200 ms reveal comes due.
        left.pause().stop().destroy()
        ShadowChoreographer.setPaused(false)
        // Advancing 300 ms takes the clock past the reveal's due time after the chat has been
        // destroyed.
        passTime(300)
        val chat = openChat(Intent(app, ChatActivity::class.java).putExtra("game_id_extra", gameId))
        val clock = chat.findViewById<TextView>(R.id.tvGameClock)
        pumpUntil("the countdown") { clock.text.startsWith("02:") || clock.text.startsWith("01:") }
        val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
        // With 2:xx left, the last minute has not started, so nothing vibrates.
        assertFalse(vibrator.isVibrating)
        passTime(100_000)
        // After 100 s, 50 s remain, which falls inside the last minute: one 500 ms vibration.
        assertEquals(500L, vibrator.milliseconds)

        // Sixty more seconds run past the end, so the chat shows the ended overlay and drops its
        // socket.
        passTime(60_000)
        val ended = chat.findViewById<View>(R.id.gameEndedOverlay)
        assertEquals(View.VISIBLE, ended.visibility)
        assertFalse(chat.socketManager.isConnected())
        // Empties the queue of started activities, so nextStarted finds the MainActivity started
        // by the return button.
        started()
        ended.findViewById<View>(R.id.bReturnToGames).performClick()
        assertTrue(nextStarted(MainActivity::class.java).getBooleanExtra("select_games_extra", false))
    }

    @Test
    fun aSwipedGameIsDeletedAndComesBackWhenTheDeleteFails() {
        val annaGame = invite(annaJwt, me)
        // A second user invites the logged user as well, giving the tab two rows from two
        // partners.
        val lenaGame = invite(LocalServer.signIn("lena-facebook-token").token, me)
        val (main, games) = gamesTab()
        assertEquals(2, games.adapter!!.itemCount)

        // Swipes whichever row shows the second inviter's name, since the order of the two rows is
        // not fixed here.
        swipe(games, (0..1).single { texts(row(games, it))[0] == "Lena" })
        // A swiped game is hidden for the user on the server, not removed.
        pumpUntil("the delete on the server") { server { me in this.games[lenaGame]!!.hiddenFor } }
        assertEquals(1, games.adapter!!.itemCount)

        // the partner has left, so her game is gone from the server: the delete fails and the row comes back
        rest(annaJwt, "DELETE", "users/u_anna")
        swipe(games, 0)
        // The delete fails, the app shows the could-not-delete text in its window, and the row
        // comes back.
        pumpUntil("the failure shown") { app.getString(R.string.could_not_delete_game) in texts(main.get().window.decorView) }
        assertEquals(1, games.adapter!!.itemCount)
        assertEquals("Anna", texts(row(games, 0))[0])
        assertNull(server { this.games[annaGame] })
    }

    // ---- helpers

    private val annaJwt by lazy { LocalServer.signIn("anna-facebook-token").token }

    /**
     * Returns the server's own Game object, so later reads of it see the server's changes.
     */
    private fun serverGame(id: String): Game = server { games[id]!! }

    /** Anna's socket.io client, in the game's room. */
    private fun annaJoins(room: String) = TestSupport.Partner(annaJwt, room).also { partner = it }

    private fun gamesTab(): Pair<ActivityController<MainActivity>, RecyclerView> {
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("select_games_extra", true)).setup()
        val games = main.get().findViewById<RecyclerView>(R.id.rvGames)
        // Waits until every item has a child view, so row() finds a view holder at each position.
        pumpUntil("the games") { games.adapter?.itemCount ?: 0 > 0 && games.childCount == games.adapter!!.itemCount }
        return main to games
    }

    /**
     * The !! throws when the position has no bound view holder, for example a row that is off
     * screen.
     */
    private fun row(games: RecyclerView, position: Int) = games.findViewHolderForAdapterPosition(position)!!.itemView

    /** Opens the chat from [intent], leaving the screen it came from; waits for its socket and room. */
    private fun openChat(intent: Intent, from: ActivityController<*>? = null): ChatActivity {
        // The screen the chat came from is paused and stopped before the chat is built.
        from?.pause()?.stop()
        val chat = Robolectric.buildActivity(ChatActivity::class.java, intent).setup().get()
        // The chat is ready once its socket is connected and its dataObject holds the room name.
        pumpUntil("the chat's socket and room") { chat.socketManager.isConnected() && chat.dataObject.has("roomName") }
        return chat
    }

    private fun send(chat: ChatActivity, text: String) {
        chat.findViewById<EditText>(R.id.etChatInput).setText(text)
        chat.findViewById<View>(R.id.ivSendMessage).performClick()
    }

    private fun dialog(activity: AppCompatActivity, tag: String): android.app.Dialog {
        // A DialogFragment's dialog exists before it is showing, so the wait is on isShowing.
        pumpUntil(tag) { (activity.supportFragmentManager.findFragmentByTag(tag) as? DialogFragment)?.dialog?.isShowing == true }
        return (activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog
    }

    private fun touch(view: View, x: Float, y: Float) {
        // DOWN and UP share one timestamp and position, which is a tap; idle() then runs whatever
        // the tap posted.
        val now = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            MotionEvent.obtain(now, now, action, x, y, 0).also { view.dispatchTouchEvent(it) }.recycle()
        idle()
    }

    /** A finger drawn from the right across most of the row at [position]. */
    private fun swipe(games: RecyclerView, position: Int) {
        val row = row(games, position)
        val y = row.top + row.height / 2f
        val start = SystemClock.uptimeMillis()
        // x starts at 90% of the list's width and moves 8% left per step, so step 10 ends at 10%:
        // a drag across 80% of the row, one step every 10 ms.
        fun event(action: Int, step: Int) = MotionEvent.obtain(start, start + step * 10L, action, games.width * (0.9f - step * 0.08f), y, 0)
                .also { games.dispatchTouchEvent(it) }.recycle()
        event(MotionEvent.ACTION_DOWN, 0)
        for (step in 1..10) event(MotionEvent.ACTION_MOVE, step)
        event(MotionEvent.ACTION_UP, 10)
        // One second lets the swipe's animation and the work it triggers finish before the caller
        // checks anything.
        passTime(1000)
    }
}
