/*
 * Robolectric tests that parse models as the server sends them. A small HTTP server on the port of
 * Config.SERVER_URL answers the app's DataManager calls with each path's JSON wrapped in {"data":
 * ...}. Push data maps are fed to WinksFcmListenerService. The app is reset before each test and
 * any server is stopped after it.
 */
package com.bellerex

import com.bellerex.config.Config
import com.bellerex.data.DataManager
import com.bellerex.helpers.DatabaseOpenHelper
import com.bellerex.helpers.DateHelper
import com.bellerex.managers.SharedPrefManager
import com.bellerex.models.GameState
import com.bellerex.models.GameType
import com.bellerex.models.Vote
import com.bellerex.push.Push
import com.bellerex.services.WinksFcmListenerService
import com.bellerex.utilities.getPartnerName
import com.google.firebase.messaging.RemoteMessage
import com.sun.net.httpserver.HttpServer
import io.reactivex.functions.Predicate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress
import java.net.URI
import java.util.Date
import java.util.concurrent.TimeUnit

/** The app's models read, through ApiManager's Gson and WinksFcmListenerService's, from JSON shaped as the server sends it. */
@RunWith(RobolectricTestRunner::class)
class ModelsTest {

    /**
     * Kept so tearDown can stop it. It stays null in tests that start no server.
     */
    private var server: HttpServer? = null

    /** Answers GET/POST of each path with its `data` JSON in the envelope. */
    private fun serve(vararg answers: Pair<String, String>) {
        // Binds to the port of the app's server URL, so the app's calls reach this server. A
        // backlog of 0 lets the system pick its default.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", URI(Config.SERVER_URL).port), 0).apply {
            createContext("/") { ex ->
                val body = answers.toMap()[ex.requestURI.path]?.let { """{"data":$it}""".toByteArray() }
                // Tells any HTTP cache not to keep the answer.
                ex.responseHeaders.add("Cache-Control", "no-store")
                ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
                ex.responseBody.use { out -> body?.let(out::write) }
            }
            start()
        }
    }

    @Before
    fun setUp() = TestSupport.resetApp()

    @After
    fun tearDown() { server?.stop(0) }

    /**
     * Dates are formatted with the app's own helper, so they are in the form the app parses.
     */
    private fun iso(millis: Long) = DateHelper.convertDateToISODateTimeString(Date(millis))

    @Test
    fun loggedUserAndPlacesParse() {
        // The picture with ordering 1 is listed before the one with ordering 0, to show that order
        // in the JSON does not decide the profile picture.
        serve("/me" to """{"user":{"_id":"u_alex","firstName":"Alex","createdMillis":"2017-05-01T10:00:00.000Z","firstLogin":false,
                "localityCoords":{"type":"Point","coordinates":[13.40,52.52]},"imageUrl":"http://127.0.0.1/fallback.jpg",
                "pictures":[{"imageUrl":"http://127.0.0.1/b.jpg","ordering":1,"type":"facebook-profile-picture"},
                            {"imageUrl":"http://127.0.0.1/a.jpg","ordering":0,"type":"facebook-profile-picture"}],
                "edited":{"aboutMe":"Hi"},"settings":{"mapWinkableRange":1000,"invitesFunctional":true,"locationUpdateInterval":600000,"ageVisible":true},
                "facebook":{"id":"fb_alex","gender":"male","education":"TU Berlin","location":"Berlin","work":{"employer":"Acme","position":"Dev"}}}}""",
              "/home/v2" to """{"users":[{"_id":"u_nora","firstName":"Nora","imageUrl":"http://127.0.0.1/n.jpg"},{"_id":"u_kim","firstName":"Kim","pictures":null}],"neighbourhoodUsers":[],
                "places":[{"_id":"p1","name":"Cafe X","likes":3,"photos":[{"imageUrl":"http://127.0.0.1/p1.jpg","ordering":0}],"users":["u_nora","u_alex"]},
                          {"_id":"p2","name":"Bar Y","users":["u_nora"]}]}""")

        val me = DataManager().getLoggedUser(fromNetwork = true).blockingFirst()
        // The profile image is a.jpg, the ordering-0 picture listed second, not the top-level
        // imageUrl. The facebook id, gender and work position come from the nested facebook
        // object.
        assertEquals(listOf("u_alex", "http://127.0.0.1/a.jpg", "fb_alex", "male", "Dev"),
                listOf(me.webId, me.profileImageUrl, me.facebookId, me.gender, me.worksAtPosition))
        // The coordinates follow GeoJSON order [longitude, latitude], so 52.52 is the latitude.
        assertEquals(52.52, me.localityLatitude, 0.0)
        assertEquals(13.40, me.localityLongitude, 0.0)
        assertTrue(me.isInvitesFunctional)
        // Fetching the logged user also stores it in the database under Config.APP_USER_ID.
        assertEquals("u_alex", DatabaseOpenHelper.getInstance(TestSupport.app).getUserById(Config.APP_USER_ID)!!.webId)

        val home = DataManager().getHomeUsersAndPlaces(52.52, 13.40, 10000, 25, 1, 3, 1, "both", 0, 0).blockingFirst()
        // Nora has no pictures list, so her top-level imageUrl serves as the profile image.
        assertEquals("http://127.0.0.1/n.jpg", home.users[0].profileImageUrl)
        // A null pictures list parses as zero images rather than failing.
        assertEquals("no pictures", 0, home.users[1].imagesSize)
        // Only p1 lists u_alex among its users, so only p1 counts the logged user as checked in.
        assertEquals(listOf(true, false), home.places.map { it.isUserCheckedIn })
        assertEquals(3, home.places[0].likes)
        assertEquals("http://127.0.0.1/p1.jpg", home.places[0].profileImageUrl)
    }

    /**
     * Builds one game's JSON. started is left out when null. extra is spliced after
     * roomParticipants, so it must begin with a comma.
     */
    private fun game(id: String, state: String, started: Long?, initiator: String = "u_alex", extra: String = "") =
            """{"_id":"$id","type":"gif","state":"$state",${started?.let { "\"started\":\"${iso(it)}\"," } ?: ""}"duration":600000,
               "unreadMessages":2,"initiatorID":"$initiator","roomParticipants":[{"_id":"u_nora","firstName":"Nora"},{"_id":"u_alex"}]$extra}"""

    @Test
    fun gamesPageParsesAndStartsAreShiftedToDeviceTime() {
        // Every server time below is relative to this clock, not the device's.
        val serverNow = System.currentTimeMillis() + 3_600_000 // the server's clock is an hour ahead
        serve("/games" to """{"serverTimestamp":$serverNow,"games":[
            ${game("g1", "in_progress", serverNow - 60_000, extra = ""","roomName":"room_g1",
                 "gifs":[{"_id":"r1","url":"http://127.0.0.1/1.gif","votes":[{"userID":"u_nora","type":"positive"}]}]""")},
            ${game("g2", "pending", null, initiator = "u_nora")},
            ${game("g3", "in_progress", serverNow - 700_000)},
            ${game("g4", "ended", serverNow - 900_000, extra = ""","result":{"won":true,"phone":true,"facebook":false,"where":{"time":"2017-06-02T19:00:00.000Z","name":"Cafe X"}}""")}]}""")

        // The four games come out in the order of the page and are destructured in that order.
        val (inProgress, pending, expired, ended) = DataManager().getGames(1, 25, 0, Predicate { true }).toList().blockingGet()
        // "pending" maps to PENDING_RESPONSE. g3 stays IN_PROGRESS even though 700 s exceeds its
        // 600 s duration: running out shows only in the remaining time.
        assertEquals(listOf(GameState.IN_PROGRESS, GameState.PENDING_RESPONSE, GameState.IN_PROGRESS, GameState.ENDED),
                listOf(inProgress, pending, expired, ended).map { it.state })
        // The partner is Nora, the participant other than u_alex. The unread count of 2 comes
        // straight from the JSON.
        assertEquals(listOf(GameType.GIF, "Nora", "room_g1", 2), listOf(inProgress.type, inProgress.getPartnerName(), inProgress.roomName, inProgress.unreadMessages))
        val gif = inProgress.gameResources.single()
        assertEquals(listOf("r1", "u_nora", Vote.Type.POSITIVE), listOf(gif.id, gif.votes.single().userId, gif.votes.single().type))
        // started a minute ago on the server's clock: nine of the ten minutes are left
        val left = DateHelper.calculateRemainingTimeFromDateTimeAndDuration(inProgress.started, inProgress.duration)
        assertTrue("left $left ms", left in 530_000..540_000)
        // g3 started 700 s ago, past its 600 s, so 0 remains.
        assertEquals(0L, DateHelper.calculateRemainingTimeFromDateTimeAndDuration(expired.started, expired.duration))
        // g2 has no started key, so its start stays null.
        assertNull(pending.started)
        assertEquals(listOf(true, true, false, "Cafe X"), ended.result!!.let { listOf(it.won, it.phone, it.facebook, it.where!!.name) })
    }

    @Test
    fun aGameMissingARequiredKeyOrWithAnUnknownStateFails() {
        // g1 loses its duration key, and g2 has the state "paused", which matches no GameState.
        serve("/games" to """{"serverTimestamp":0,"games":[${game("g1", "in_progress", 0).replace("\"duration\":600000,", "")}]}""",
              "/games/g2" to """{"game":${game("g2", "paused", null)}}""")
        // The missing required key surfaces as a NullPointerException.
        DataManager().getGames(1, 25, 0, Predicate { true }).test().awaitDone(10, TimeUnit.SECONDS).assertError(NullPointerException::class.java)
        // The unknown state surfaces as a NoSuchElementException.
        DataManager().getGame("g2").test().awaitDone(10, TimeUnit.SECONDS).assertError(NoSuchElementException::class.java)
    }

    /**
     * The notification JSON as the server sends it, with its own nested data.
     */
    private fun notification(type: String) = """{"_id":"n1","type":"$type","message":"Nora played","time":"2017-06-01T12:00:00.000Z",
        "userID":"u_alex","delivered":false,"data":{"winked":"u_nora","winkedFirstName":"Nora","message":"hi there","partnerId":"u_nora"}}"""

    /** Hands a push data map to the app's listener service, as Firebase would. */
    private fun receive(type: String?, vararg extras: Pair<String, String>) {
        // The notification goes in as a JSON string under the "notification" key, and only when a
        // type is given.
        val data = mapOf(*extras) + (type?.let { mapOf("notification" to notification(it)) } ?: emptyMap())
        // Robolectric builds the service and runs its onCreate before the message is delivered.
        Robolectric.buildService(WinksFcmListenerService::class.java).create().get()
                .onMessageReceived(RemoteMessage.Builder("app").setData(data).build())
        // Lets queued work finish before the test checks its effects.
        TestSupport.idle()
    }

    @Test
    fun pushesLackingWhatTheListenerReadsFailOrAreDropped() {
        receive(null, "gameId" to "g1") // no notification: ignored
        // Nothing was counted as a positive action received.
        assertEquals(0, SharedPrefManager.getIntSharedPreference(SharedPrefManager.USER_POSITIVE_ACTIONS_RECEIVED))
        assertThrows(NullPointerException::class.java) { receive(Push.GAME_INVITE, "gameId" to "g1") } // invites need imageUrl
        // This accept push has no gameDuration. Map.getValue, as Push's builder uses it, throws
        // NoSuchElementException for a missing key.
        assertThrows(NoSuchElementException::class.java) { receive(Push.GAME_ACCEPT, "gameId" to "g1", "userName" to "Nora", "imageUrl" to "x") }
    }
}
