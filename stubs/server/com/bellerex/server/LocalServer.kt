// The local stand-in of the app's server: the app's own backend can't be had, so this answers, on
// 127.0.0.1, every endpoint of utilities/WinksRestApi.kt from the state in ServerState, the socket.io
// chat (ChatSocket), the Facebook Graph paths the Facebook stand-in calls (/graph/...), Mixpanel
// (/mixpanel/..., answered "1") and the images and GIFs it hands out (/static/...).
// Started in-process by the tests and the start driver: LocalServer.start(restPort, socketPort).
package com.bellerex.server

import com.bellerex.models.GameState
import com.bellerex.models.GameType
import com.bellerex.push.Push
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object LocalServer {
    class SignIn(val userId: String, val token: String)
    private class Reply(val status: Int, val body: ByteArray, val type: String = "application/json; charset=utf-8")
    private class HttpError(val status: Int, message: String) : RuntimeException(message)

    private val gson = Gson()
    private var http: HttpServer? = null
    private var executor: ExecutorService? = null
    private var socket: ChatSocket? = null
    lateinit var state: ServerState
        private set
    val lock = Any()

    /** Starts REST (with /graph, /mixpanel, /static) on [restPort] and socket.io on [socketPort], with fresh state from the seed file. */
    fun start(restPort: Int, socketPort: Int) {
        stop()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", restPort), 0)
        val seed = LocalServer::class.java.getResourceAsStream("/local-server-seed.json")!!.reader().use { gson.fromJson(it, Seed::class.java) }
        state = ServerState(seed, "http://127.0.0.1:${server.address.port}")
        executor = Executors.newFixedThreadPool(4) { Thread(it, "local-server").apply { isDaemon = true } }
        server.executor = executor
        server.createContext("/") { handle(it) }
        server.start()
        http = server
        socket = ChatSocket(socketPort, this).apply { start() }
    }

    fun stop() {
        http?.stop(0); http = null
        executor?.shutdownNow(); executor = null
        socket?.stop(); socket = null
    }

    val restUrl get() = state.baseUrl + "/"

    /** Signs in the Facebook account of [accessToken] as POST /auth/facebook/token does (e.g. for a second client). */
    fun signIn(accessToken: String): SignIn = synchronized(lock) {
        val (user, token) = state.signIn(accessToken) ?: error("Facebook knows no access token $accessToken")
        SignIn(user.id, token.first)
    }

    /** Takes (and removes) the pushes queued for [userId]: data maps for WinksFcmListenerService. */
    fun takePushes(userId: String): List<Map<String, String>> = synchronized(lock) {
        val user = state.users[userId] ?: return emptyList()
        user.outbox.toList().also { user.outbox.clear() }
    }

    private fun handle(ex: HttpExchange) {
        val reply = try {
            synchronized(lock) { route(ex) }
        } catch (e: HttpError) {
            json(e.status, JsonObject().apply { addProperty("error", e.message) })
        } catch (e: Exception) {
            json(500, JsonObject().apply { addProperty("error", e.toString()) })
        }
        ex.responseHeaders.add("Content-Type", reply.type)
        ex.responseHeaders.add("Cache-Control", "no-store")
        ex.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        ex.responseBody.use { it.write(reply.body) }
    }

    private fun json(status: Int, body: JsonElement) = Reply(status, gson.toJson(body).toByteArray())
    private fun data(vararg pairs: Pair<String, Any?>) = json(200, JsonObject().apply { add("data", state.obj(*pairs)) })
    private fun fail(status: Int, message: String): Nothing = throw HttpError(status, message)

    private class Request(val ex: HttpExchange, val body: ByteArray) {
        val method: String = ex.requestMethod
        val segments = ex.requestURI.rawPath.split("/").drop(1).map { URLDecoder.decode(it, "UTF-8") }
        val query = form(ex.requestURI.rawQuery)
        val form by lazy { if (ex.requestHeaders.getFirst("Content-Type")?.startsWith("application/x-www-form-urlencoded") == true) form(String(body)) else emptyMap() }
        val json by lazy { JsonParser().parse(String(body)) }
        fun q(name: String) = query[name]
        fun f(name: String) = form[name]
        fun int(name: String) = q(name)?.toIntOrNull() ?: 0
        fun double(name: String) = q(name)?.toDoubleOrNull()
        /** Matches the path against a pattern like "games/{}/votes" and gives the values of the {} segments. */
        fun match(method: String, pattern: String): List<String>? {
            val parts = pattern.split("/")
            if (method != this.method || parts.size != segments.size) return null
            if (parts.indices.any { parts[it] != "{}" && parts[it] != segments[it] }) return null
            return parts.indices.filter { parts[it] == "{}" }.map { segments[it] }
        }
        companion object {
            fun form(text: String?): Map<String, String> = text.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
                URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
            }
        }
    }

    private fun route(ex: HttpExchange): Reply {
        val r = Request(ex, ex.requestBody.readBytes())
        val s = state
        val first = r.segments.firstOrNull()
        when (first) {
            "static" -> return s.files[r.segments.drop(1).joinToString("/")]?.let { Reply(200, it.second, it.first) } ?: fail(404, "no such file")
            "mixpanel" -> return Reply(200, "1".toByteArray(), "text/plain")
            "graph" -> return graph(r)
        }
        r.match("POST", "auth/facebook/token")?.let {
            val (user, token) = s.signIn(r.f("access_token") ?: fail(400, "access_token missing"))
                    ?: fail(401, "invalid Facebook access token")
            return data("token" to token.first, "expires" to token.second, "user" to s.userJson(user, user))
        }
        val me = s.userByToken(ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer "))
                ?: fail(401, "unauthorized")
        fun user(id: String) = s.users[id]?.takeUnless { s.blockedBetween(me, it) } ?: fail(404, "no such user")
        fun place(id: String) = s.places[id] ?: fail(404, "no such place")
        fun game(id: String) = s.games[id]?.takeIf { it.has(me.id) }?.let(s::refresh) ?: fail(404, "no such game")
        fun meJson() = s.userJson(me, me)
        fun point() = r.double("latitude")?.let { lat -> r.double("longitude")?.let { lat to it } }

        r.match("GET", "me")?.let { return data("user" to meJson()) }
        r.match("PUT", "firstTimeFlag")?.let { me.firstLogin = false; return data("user" to meJson()) }
        r.match("POST", "registrationId")?.let {
            me.devices[r.f("deviceID") ?: fail(400, "deviceID missing")] = r.f("deviceToken") ?: fail(400, "deviceToken missing")
            return data("success" to true)
        }
        r.match("POST", "logout")?.let {
            me.devices.remove(r.f("deviceID"))
            s.tokens.remove(ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer "))
            return data("success" to true)
        }
        r.match("POST", "location")?.let {
            me.lng = r.f("longitude")?.toDoubleOrNull() ?: fail(400, "longitude missing")
            me.lat = r.f("latitude")?.toDoubleOrNull() ?: fail(400, "latitude missing")
            val localityLng = r.f("localityLongitude")?.toDoubleOrNull() ?: 0.0
            val localityLat = r.f("localityLatitude")?.toDoubleOrNull() ?: 0.0
            if (localityLng != 0.0 || localityLat != 0.0) { me.localityLng = localityLng; me.localityLat = localityLat }
            r.f("address")?.takeIf { it.isNotEmpty() }?.let { me.address = it }
            r.f("locality")?.takeIf { it.isNotEmpty() }?.let { me.locality = it }
            // The app goes online again only by sending positions: one lifts the user's own pause.
            me.visible = true
            return data("success" to true)
        }
        r.match("PUT", "me/age")?.let { me.age = s.ageOf(me.account); return data("user" to meJson()) }
        r.match("PUT", "me/visibility")?.let {
            val visible = r.q("visible")?.toBoolean() ?: fail(400, "visible missing")
            val type = r.q("type")
            when {
                type == null -> me.visible = visible
                type.equals("age", true) -> me.ageVisible = visible
                type.equals("map", true) -> me.mapVisible = visible
                else -> fail(400, "unknown visibility type")
            }
            return data("visibilityType" to (type ?: "nearby"), "user" to meJson())
        }
        r.match("GET", "users")?.let {
            val (lat, lng) = point() ?: fail(400, "position missing")
            val range = s.seed.settings.mapWinkableRange + (r.double("accuracy") ?: 0.0)
            val near = s.candidates(me, null, 0, 0).filter { s.distance(it, lat, lng) <= range }.sortedBy { s.distance(it, lat, lng) }
            return data("users" to near.map { s.userJson(it, me, lat to lng) })
        }
        r.match("GET", "users/{}")?.let { (id) -> return data("user" to s.userJson(user(id), me, point(), withGame = true)) }
        r.match("GET", "users/{}/details")?.let { (id) ->
            val other = user(id)
            val mine = s.accounts[ex.requestHeaders.getFirst("fbtoken") ?: fail(400, "fbtoken missing")]?.friends.orEmpty()
            val mutual = other.account.friends.filter { it in mine }.mapNotNull { s.accountByFbId(it)?.let(s::userOf) }
            return data("user" to s.userJson(other, me, withGame = true), "users" to mutual.map { s.userJson(it, me) })
        }
        r.match("PUT", "users/{}")?.let { (id) ->
            if (id != me.id) fail(403, "not your profile")
            val body = r.json.asJsonObject
            for (key in listOf("aboutMe", "location", "work", "education")) body.get(key)?.let { me.edited[key] = it.asString }
            body.get("phoneNumber")?.let { me.phoneNumber = it.asString }
            body.getAsJsonArray("pictures")?.let { setPictures(me, it) }
            return data("user" to meJson())
        }
        r.match("DELETE", "users/{}")?.let { (id) ->
            if (id != me.id) fail(403, "not your account")
            s.deleteUser(me)
            return data("success" to true)
        }
        r.match("POST", "users/{}/block")?.let { (id) -> me.blocked += user(id).id; return data("success" to true) }
        r.match("POST", "users/pictures")?.let { setPictures(me, r.json.asJsonArray); return data("user" to meJson()) }
        r.match("POST", "profilePicture")?.let {
            val parts = multipart(r)
            val ordering = parts["ordering"]?.let { String(it).trim().toInt() } ?: fail(400, "ordering missing")
            val name = s.newId() + ".jpg"
            val url = s.store("uploads/$name", "image/jpeg", parts["file"] ?: fail(400, "file missing"))
            me.pictures.removeAll { it.ordering == ordering }
            me.pictures += Picture(url, ordering, parts["type"]?.let { String(it) }, name)
            return data("user" to meJson())
        }
        r.match("PUT", "profilePicture")?.let {
            val ordering = r.f("ordering")?.toIntOrNull() ?: fail(400, "ordering missing")
            val name = r.f("imageFilename").orEmpty()
            if (!me.pictures.removeAll { it.ordering == ordering && (name.isEmpty() || it.filename == null || it.filename == name) }) fail(404, "no such picture")
            return data("user" to meJson())
        }
        r.match("GET", "home/v2")?.let {
            val (lat, lng) = point() ?: fail(400, "position missing")
            val radius = r.int("radius")
            val users = s.candidates(me, r.q("gender"), r.int("minAge"), r.int("maxAge")).sortedBy { s.distance(it, lat, lng) }
            val (near, far) = users.partition { s.distance(it, lat, lng) <= radius }
            val neighbourhood = far.filter { me.locality != null && it.locality == me.locality }
            val places = s.places.values.filter { s.distance(lat, lng, it.lat, it.lng) <= radius }.sortedBy { s.distance(lat, lng, it.lat, it.lng) }
            return data("users" to s.page(near, r.int("userPage"), r.int("usersPerPage")).map { s.userJson(it, me, lat to lng) },
                    "places" to s.page(places, r.int("placePage"), r.int("placesPerPage")).map { s.placeJson(it, me) },
                    "neighbourhoodUsers" to s.page(neighbourhood, r.int("userPage"), r.int("usersPerPage")).map { s.userJson(it, me, lat to lng) })
        }
        r.match("GET", "map")?.let { return data("mapPoints" to s.mapPoints(me, r.q("gender"), r.int("minAge"), r.int("maxAge"))) }
        r.match("GET", "map/v2/users")?.let {
            val (lat, lng) = point() ?: fail(400, "position missing")
            val playable = r.q("playable")?.toBoolean() == true
            val users = s.candidates(me, r.q("gender"), r.int("minAge"), r.int("maxAge"))
                    .filter { it.mapVisible && (!playable || s.seed.settings.invitesFunctional) }
                    .sortedBy { s.distance(it, lat, lng) }.let { if (r.int("ceil") > 0) it.take(r.int("ceil")) else it }
            return data("users" to s.page(users, r.int("page"), r.int("items")).map { s.userJson(it, me, lat to lng) })
        }
        r.match("POST", "places/{}/checkin")?.let { (id) ->
            val place = place(id)
            s.places.values.forEach { it.checkedIn -= me.id }
            place.checkedIn += me.id
            return data("place" to s.placeJson(place, me))
        }
        r.match("POST", "places/{}/checkout")?.let { (id) -> val place = place(id); place.checkedIn -= me.id; return data("place" to s.placeJson(place, me)) }
        r.match("POST", "places/{}/favorite")?.let { (id) -> val place = place(id); place.favoritedBy += me.id; return data("place" to s.placeJson(place, me)) }
        r.match("POST", "places/{}/unfavorite")?.let { (id) -> val place = place(id); place.favoritedBy -= me.id; return data("place" to s.placeJson(place, me)) }
        r.match("GET", "places/{}/details")?.let { (id) ->
            val place = place(id)
            return data("place" to s.placeJson(place, me), "placeStatus" to s.obj("userFavorite" to (me.id in place.favoritedBy), "userCheckedIn" to (me.id in place.checkedIn)))
        }
        r.match("GET", "places/{}/users")?.let { (id) ->
            val users = place(id).checkedIn.mapNotNull { s.users[it] }.filter { it !== me && !s.blockedBetween(me, it) }
            return data("users" to users.map { s.userJson(it, me, point()) })
        }
        r.match("POST", "games")?.let {
            when (r.f("type")) {
                "invite" -> {
                    val partner = user(r.f("partnerID") ?: fail(400, "partnerID missing"))
                    if (partner === me) fail(400, "can't invite yourself")
                    val type = GameType.fromValue(r.f("gameType") ?: fail(400, "gameType missing"))
                    val game = Game(s.newId(), type, me.id, partner.id, s.now(), s.seed.games[type.type]?.duration ?: fail(400, "unknown game type"))
                    s.games[game.id] = game
                    s.push(partner, me, Push.GAME_INVITE, "${me.account.firstName} invited you to play",
                            mapOf("winked" to me.id, "winkedFirstName" to me.account.firstName, "winkedImageUrl" to s.imageOf(me), "location" to me.locality),
                            mapOf("imageUrl" to s.imageOf(me), "gameId" to game.id))
                    return data("game" to s.gameJson(game, me))
                }
                "accept" -> {
                    val game = game(r.f("gameID") ?: fail(400, "gameID missing"))
                    if (game.partnerId != me.id || game.state != GameState.PENDING_RESPONSE) fail(409, "not an invitation to you")
                    game.state = GameState.IN_PROGRESS
                    game.started = s.now(); game.updated = game.started!!
                    game.roomName = "room_" + game.id
                    game.gifs = s.gifs.shuffled().take(s.seed.games[game.type.type]?.resources ?: 0).map { GameGif(it.id, it.url) }
                    val initiator = s.users[game.initiatorId]!!
                    s.push(initiator, me, Push.GAME_ACCEPT, "${me.account.firstName} accepted your invitation", emptyMap(),
                            mapOf("gameId" to game.id, "userName" to me.account.firstName, "imageUrl" to s.imageOf(me), "gameDuration" to game.duration.toString()))
                    return data("game" to s.gameJson(game, me))
                }
                else -> fail(400, "type must be invite or accept")
            }
        }
        r.match("GET", "games")?.let {
            val games = s.page(s.gamesOf(me), r.int("page"), r.int("items"), r.int("offset"))
            return data("games" to games.map { s.gameJson(it, me) }, "serverTimestamp" to s.now())
        }
        r.match("GET", "games/{}")?.let { (id) -> return data("game" to s.gameJson(game(id), me)) }
        r.match("DELETE", "games/{}")?.let { (id) -> game(id).hiddenFor += me.id; return data("success" to true, "isSuccess" to true) }
        r.match("PUT", "games/{}")?.let { (id) ->
            val game = game(id)
            if (game.started == null || game.result != null) fail(409, "game not in progress")
            game.result = r.json.asJsonObject
            game.state = GameState.ENDED; game.updated = s.now()
            val other = s.users[game.other(me.id)]!!
            val result = game.result!!
            s.push(other, me, Push.GAME_UPDATE, "${me.account.firstName} sent you the result of your game", emptyMap(),
                    mapOf("gameId" to game.id, "gameInitiatorId" to game.initiatorId, "userName" to me.account.firstName, "imageUrl" to s.imageOf(me),
                            "result" to gson.toJson(result),
                            "userPhoneNumber" to me.phoneNumber.takeIf { result.get("phone")?.asBoolean == true },
                            "userFacebookProfileLink" to me.account.profileLink.takeIf { result.get("facebook")?.asBoolean == true }))
            return data("game" to s.gameJson(game, me))
        }
        r.match("GET", "games/{}/history")?.let { (id) ->
            val game = game(id)
            if (r.q("roomName") != game.roomName) fail(404, "no such room")
            return data("messages" to s.messages.filter { it.roomName == game.roomName }.map(s::messageJson))
        }
        r.match("POST", "games/{}/votes")?.let { (id) ->
            val game = game(id)
            if (game.state != GameState.IN_PROGRESS) fail(409, "game not in progress")
            val gif = game.gifs.firstOrNull { it.id == r.f("resourceID") } ?: fail(404, "no such resource")
            val type = r.f("type") ?: fail(400, "type missing")
            gif.votes[me.id] = type
            s.push(s.users[game.other(me.id)]!!, me, Push.GAME_VOTE, "${me.account.firstName} voted", emptyMap(),
                    mapOf("gameId" to game.id, "gameResourceId" to gif.id, "vote" to gson.toJson(s.obj("userID" to me.id, "type" to type))))
            return data("game" to s.gameJson(game, me))
        }
        r.match("GET", "series")?.let {
            return data("series" to s.series.keys.map { s.seriesJson(it, it in me.favoriteSeries) })
        }
        // "/series/" (trailing slash) is another call than "/series": one user's favourites
        r.match("GET", "series/")?.let {
            return data("series" to user(r.q("userID") ?: fail(400, "userID missing")).favoriteSeries.filter { it in s.series }.map { s.seriesJson(it, true) })
        }
        r.match("POST", "series/favorite")?.let {
            val id = r.f("seriesID")?.takeIf { it in s.series } ?: fail(404, "no such series")
            me.favoriteSeries += id
            return data("success" to true)
        }
        r.match("DELETE", "series/favorite/{}")?.let { (id) ->
            if (!me.favoriteSeries.remove(id)) fail(404, "not a favourite")
            return data("success" to true)
        }
        r.match("POST", "referrals/facebook")?.let {
            r.json.asJsonObject.getAsJsonArray("invites")?.forEach {
                val invite = it.asJsonObject
                s.facebookInvites += Triple(invite.get("facebookID").asString, me.id, invite.get("createdMillis").asString)
            }
            return data("success" to true)
        }
        r.match("POST", "referrals/{}")?.let { (code) ->
            val referral = s.referrals.getOrPut(code) { Referral(code, me.id) }
            if (referral.ownerId != me.id) referral.usedBy += me.id
            return data("success" to true)
        }
        r.match("GET", "android/vcode")?.let {
            val messages = s.seed.android.updateMessage
            return data("vcode" to s.androidVcode, "updateMessage" to (messages[r.q("language")] ?: messages["en"]))
        }
        fail(404, "no such endpoint: ${r.method} ${ex.requestURI.path}")
    }

    /** The pictures a client sends: POST /users/pictures names the file imageFilename (ProfilePicture as Gson writes it), PUT /users/{id} imageFileName. */
    private fun setPictures(me: User, pictures: JsonArray) {
        me.pictures.clear()
        for (p in pictures.map { it.asJsonObject }) {
            val name = listOf("imageFilename", "imageFileName").firstNotNullOfOrNull { p.get(it)?.asString }
            me.pictures += Picture(p.get("imageUrl").asString, p.get("ordering").asInt, p.get("type")?.asString, name)
        }
    }

    /** The parts of a multipart/form-data body by name (the app's parts carry no file name). */
    private fun multipart(r: Request): Map<String, ByteArray> {
        val boundary = ("--" + (r.ex.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "") ?: "")).toByteArray()
        val body = r.body
        fun find(what: ByteArray, from: Int): Int = (from..body.size - what.size).firstOrNull { i -> what.indices.all { body[i + it] == what[it] } } ?: -1
        val parts = mutableMapOf<String, ByteArray>()
        var at = find(boundary, 0)
        while (at >= 0) {
            val headersEnd = find("\r\n\r\n".toByteArray(), at)
            val next = find(boundary, at + boundary.size)
            if (headersEnd < 0 || next < 0) break
            val headers = String(body, at, headersEnd - at)
            val name = Regex("name=\"([^\"]*)\"").find(headers)?.groupValues?.get(1)
            if (name != null) parts[name] = body.copyOfRange(headersEnd + 4, next - 2)
            at = next
        }
        return parts
    }

    // The Facebook Graph API as the Facebook stand-in calls it: GET /graph/[vX.Y/]{path}?access_token=...
    private fun graph(r: Request): Reply {
        val path = r.segments.drop(1).filter { it.isNotEmpty() }.dropWhile { it.matches(Regex("v\\d+\\.\\d+")) }
        // The photo's bytes come back directly with status 200, whereas Facebook's picture edge by
        // default answers with a redirect to the image; an account with no photo gets a silhouette
        // image made by ServerState instead.
        if (path.size == 2 && path[1] == "picture") {
            val url = state.accountByFbId(path[0])?.photoUrls?.firstOrNull() ?: state.image("silhouette.png", 200, 200, "#c0c0c0")
            return state.files[url.substringAfter("/static/")]!!.let { Reply(200, it.second, it.first) }
        }
        val (status, body) = graphGet(path, r.q("access_token"))
        return json(status, body)
    }

    private fun graphError(code: Int, message: String) = 400 to state.obj("error" to state.obj("message" to message, "type" to "OAuthException", "code" to code))

    private fun graphGet(path: List<String>, token: String?): Pair<Int, JsonObject> {
        val s = state
        val me = s.accounts[token ?: return graphError(104, "An access token is required to request this resource.")]
                ?: return graphError(190, "Invalid OAuth access token.")
        // Each list comes whole in a single page, with cursors that are just "0" and the item
        // count and no next link, whereas Facebook splits long lists into pages and uses opaque
        // cursor strings.
        fun list(items: List<JsonObject>, vararg extra: Pair<String, Any?>) =
                200 to s.obj("data" to items, "paging" to s.obj("cursors" to s.obj("before" to "0", "after" to "${items.size}")), *extra)
        val albumId = me.fbId + "_profile"
        val target = path.getOrNull(0)
        if (target != "me" && target != me.fbId && target != albumId) return graphError(10, "Permission denied for object $target")
        return when (path.drop(1).joinToString("/")) {
            // user_friends lists only the friends who use the app; the summary counts them all
            "friends" -> list(me.friends.mapNotNull { s.accountByFbId(it) }.filter { s.userOf(it) != null }.map { s.obj("id" to it.fbId, "name" to it.name) },
                    "summary" to s.obj("total_count" to me.friends.size))
            "albums" -> list(if (me.photoUrls.isEmpty()) emptyList() else listOf(s.obj("id" to albumId, "name" to "Profile Pictures", "count" to me.photoUrls.size)))
            "photos" -> list(if (target != albumId) emptyList() else me.photoUrls.mapIndexed { i, url ->
                s.obj("id" to "${albumId}_$i", "images" to listOf(s.obj("source" to url, "width" to ServerState.PHOTO_SIZE, "height" to ServerState.PHOTO_SIZE)))
            })
            "apprequests" -> list(me.appRequests.mapIndexed { i, req ->
                val from = s.accountByFbId(req.from)
                s.obj("id" to "${i + 1}_${me.fbId}", "created_time" to req.created, "message" to req.message,
                        "from" to from?.let { s.obj("id" to it.fbId, "name" to it.name) }, "to" to s.obj("id" to me.fbId, "name" to me.name))
            })
            else -> graphError(2500, "Unknown path components: /${path.joinToString("/")}")
        }
    }
}
