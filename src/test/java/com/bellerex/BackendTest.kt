package com.bellerex

import com.bellerex.activities.SocketDelegate
import com.bellerex.data.DataManager
import com.bellerex.helpers.DatabaseOpenHelper
import com.bellerex.managers.SharedPrefManager
import com.bellerex.managers.SocketManager
import com.bellerex.models.Game
import com.bellerex.models.GameState
import com.bellerex.models.GameType
import com.bellerex.models.Vote
import com.bellerex.push.Push
import com.bellerex.server.LocalServer
import com.bellerex.utilities.getPartnerName
import com.google.gson.JsonParser
import io.reactivex.functions.Predicate
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.HttpException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/** The app's DataManager and SocketManager against the local server: Alex is the app's user, Nora a second client. */
@RunWith(RobolectricTestRunner::class)
class BackendTest {

    @Before
    fun setUp() {
        TestSupport.resetApp()
        TestSupport.startServer()
        TestSupport.signIn("local-facebook-token")
    }

    @After
    fun tearDown() = LocalServer.stop()

    private val nora by lazy { LocalServer.signIn("second-facebook-token") }

    /** Builds with Nora's JWT in the preferences what reads it when built (DataManager, SocketManager). */
    private fun <T> asNora(make: () -> T): T {
        val own = SharedPrefManager.getStringSharedPreference(SharedPrefManager.JWT)!!
        SharedPrefManager.setStringSharedPreference(SharedPrefManager.JWT, nora.token)
        return make().also { SharedPrefManager.setStringSharedPreference(SharedPrefManager.JWT, own) }
    }

    /** Alex invites Nora, Nora accepts. */
    private fun startGame(): Game {
        val invited = DataManager().sendGameInvitation(nora.userId, GameType.GIF).blockingFirst().game!!
        assertEquals(GameState.PENDING_RESPONSE, invited.state)
        asNora { DataManager() }.acceptGameInvitation(invited.webId).blockingFirst()
        return DataManager().getGames(1, 25, 0, Predicate { true }).toList().blockingGet().single()
    }

    @Test
    fun signInPostLocationAndReadTheHomePage() {
        val me = DataManager().getLoggedUser().blockingFirst()
        assertEquals("Alex", me.firstName)
        // with no user in the database yet, the cached read falls through to the server
        DatabaseOpenHelper.getInstance(RuntimeEnvironment.getApplication()).writableDatabase.delete("users", null, null)
        assertEquals(me.webId, DataManager().getLoggedUser(fromCache = true).blockingFirst().webId)
        assertTrue(DataManager().postLocation(52.52, 13.405, 52.52, 13.405, "Unter den Linden 1", "Berlin").blockingFirst().isSuccessful)
        assertEquals(52.52, synchronized(LocalServer.lock) { LocalServer.state.users[me.webId]!!.lat!! }, 0.0)

        val home = DataManager().getHomeUsersAndPlaces(52.52, 13.405, 3000, 25, 1, 3, 1, "female", 0, 0).blockingFirst()
        assertEquals("Anna", home.users.first().firstName) // the nearest
        assertTrue(home.users.all { it.gender == "female" })
        assertTrue(home.places.size in 1..3)
    }

    @Test
    fun inviteAcceptAndVote() {
        val game = startGame()
        assertEquals(listOf(GameState.IN_PROGRESS, "Nora"), listOf(game.state, game.getPartnerName()))
        assertTrue(game.roomName != null && game.gameResources.isNotEmpty() && game.started != null)

        val resource = game.gameResources[0].id
        val voted = DataManager().postGameVote(game.webId, resource, Vote.Type.POSITIVE).blockingFirst()
        val vote = voted.gameResources.first { it.id == resource }.votes.single()
        assertEquals(listOf(SharedPrefManager.getStringSharedPreference(SharedPrefManager.USER_WEB_ID), Vote.Type.POSITIVE), listOf(vote.userId, vote.type))

        fun pushTypes(userId: String) = LocalServer.takePushes(userId).map { JsonParser().parse(it["notification"]).asJsonObject["type"].asString }
        assertEquals(listOf(Push.GAME_INVITE, Push.GAME_VOTE), pushTypes(nora.userId))
        assertEquals(listOf(Push.GAME_ACCEPT), pushTypes(game.initiatorId))
    }

    private class Recorder : SocketDelegate {
        val events = CopyOnWriteArrayList<String>()
        private fun id(args: Array<out Any>) = (args[0] as JSONObject).getString("messageID")
        override fun connectSuccess() { events += "connected" }
        override fun connectError() { events += "error" }
        override fun newMessage(vararg args: Any) { events += "message " + (args[0] as JSONObject).getString("message") }
        override fun messageDelivered(vararg args: Any) { events += "delivered " + id(args) }
        override fun messageReceivedOnServer(vararg args: Any) { events += "on server " + id(args) }
        override fun messageRead() { events += "read" }
        override fun typing() { events += "typing" }
        override fun stopTyping() { events += "stop typing" }
    }

    @Test
    fun chatMessageBetweenTwoConnectedClients() {
        val game = startGame()
        val alex = Recorder(); val alexSocket = SocketManager()
        val noraSide = Recorder(); val noraSocket = asNora { SocketManager() }
        alexSocket.connect(alex); noraSocket.connect(noraSide)
        try {
            TestSupport.pumpUntil("both connected") { "connected" in alex.events && "connected" in noraSide.events }
            val room = JSONObject().put("roomName", game.roomName)
            alexSocket.emit("join room", room)
            // Nora joins with her first event; repeated until Alex, in the room, hears it
            TestSupport.pumpUntil("both in the room") { noraSocket.emit("typing", room); "typing" in alex.events }

            alexSocket.emit("new message", JSONObject().put("roomName", game.roomName).put("partnerId", nora.userId)
                    .put("message", "Hallo Nora").put("messageID", "m1"))
            TestSupport.pumpUntil("the message crossed") { "message Hallo Nora" in noraSide.events && "delivered m1" in alex.events }
            assertTrue("on server m1" in alex.events)
            noraSocket.emit("read messages", room)
            TestSupport.pumpUntil("read") { "read" in alex.events }
        } finally {
            alexSocket.disconnect(); noraSocket.disconnect()
        }
        assertEquals(listOf("Hallo Nora"), DataManager().getGameHistory(game.webId, game.roomName!!, nora.userId).blockingFirst().map { it.message })
    }

    @Test
    fun aRevokedTokenAndAnUnknownGameGetHttpErrors() {
        fun error(call: () -> io.reactivex.Observable<*>) = call().test().awaitDone(10, TimeUnit.SECONDS).errors().single() as HttpException
        assertEquals(404, error { DataManager().getGame("no-such-game").toObservable() }.code())
        assertEquals(404, error { DataManager().acceptGameInvitation("no-such-game") }.code())
        DataManager().logout("device", "").blockingFirst()
        assertEquals(401, error { DataManager().getGames(1, 25, 0, Predicate { true }) }.code())
    }
}
