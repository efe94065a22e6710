// The local stand-in of the app's server (its in-memory state): the app's own backend can't be had,
// so this keeps users, places, games, messages and pushes built from the requests, seeded from
// stubs/server-data/local-server-seed.json, and computes the lists and JSON the app reads.
package com.bellerex.server

import com.bellerex.models.GameState
import com.bellerex.models.GameType
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.io.ByteArrayOutputStream
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.Period
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream

// The seed file, as Gson reads it (every field has a default, so Kotlin gives Gson a no-arg constructor)
class Seed(val settings: SeedSettings = SeedSettings(), val android: SeedAndroid = SeedAndroid(),
           val games: Map<String, SeedGameType> = emptyMap(), val gifs: List<SeedImage> = emptyList(),
           val series: List<SeedImage> = emptyList(), val accounts: List<SeedAccount> = emptyList(),
           val places: List<SeedPlace> = emptyList())
class SeedSettings(val mapWinkableRange: Int = 1000, val invitesFunctional: Boolean = true,
                   val locationUpdateInterval: Int = 600000, val tokenLifetimeDays: Int = 30)
class SeedAndroid(val vcode: Int = 0, val updateMessage: Map<String, String> = emptyMap())
class SeedGameType(val duration: Long = 600000, val resources: Int = 0)
class SeedImage(val id: String = "", val color: String = "#808080")
class SeedAppRequest(val from: String = "", val created: String = "", val message: String = "")
class SeedAccount(val accessToken: String = "", val fbId: String = "", val firstName: String = "", val lastName: String? = null,
                  val email: String? = null, val gender: String? = null, val birthday: String? = null,
                  val education: String? = null, val location: String? = null, val employer: String? = null,
                  val position: String? = null, val photos: List<String> = emptyList(), val friends: List<String> = emptyList(),
                  val appRequests: List<SeedAppRequest> = emptyList(), val user: SeedUser? = null)
class SeedUser(val id: String = "", val created: String = "", val phoneNumber: String? = null, val position: List<Double>? = null,
               val address: String? = null, val locality: String? = null, val localityCoords: List<Double>? = null,
               val aboutMe: String? = null, val favoriteSeries: List<String> = emptyList(), val visible: Boolean = true,
               val mapVisible: Boolean = true, val ageVisible: Boolean = true)
class SeedPlace(val id: String = "", val name: String = "", val address: String = "", val type: String = "",
                val position: List<Double> = listOf(0.0, 0.0), val photos: List<String> = emptyList(),
                val favoritedBy: List<String> = emptyList(), val checkedIn: List<String> = emptyList())

// A Facebook account (the Graph side); an app user signs up with one
class Account(val accessToken: String, val fbId: String, val firstName: String, val lastName: String?, val email: String?,
              val gender: String?, val birthday: String?, val education: String?, val location: String?,
              val employer: String?, val position: String?, val photoUrls: List<String>, val friends: List<String>,
              val appRequests: List<SeedAppRequest>) {
    val name get() = listOfNotNull(firstName, lastName).joinToString(" ")
    val profileLink get() = "https://www.facebook.com/$fbId"
}

class Picture(var imageUrl: String, var ordering: Int, var type: String?, var filename: String?)

class User(val id: String, val account: Account, val created: Long) {
    var firstLogin = true
    var phoneNumber: String? = null
    var lng: Double? = null; var lat: Double? = null
    var localityLng: Double? = null; var localityLat: Double? = null
    var address: String? = null; var locality: String? = null
    var age: Int? = null
    val pictures = mutableListOf<Picture>()
    val edited = linkedMapOf<String, String>()
    var visible = true; var mapVisible = true; var ageVisible = true
    val favoriteSeries = linkedSetOf<String>()
    val blocked = mutableSetOf<String>()
    val devices = linkedMapOf<String, String>()        // deviceID -> push token
    val outbox = mutableListOf<Map<String, String>>()   // the pushes the server would send
}

class Place(val id: String, val name: String, val address: String, val type: String, val lng: Double, val lat: Double,
            val photoUrls: List<String>) {
    val favoritedBy = linkedSetOf<String>()
    val checkedIn = linkedSetOf<String>()
}

class GameGif(val id: String, val url: String) { val votes = linkedMapOf<String, String>() } // userID -> vote type

class Game(val id: String, val type: GameType, val initiatorId: String, val partnerId: String, val created: Long, val duration: Long) {
    var state = GameState.PENDING_RESPONSE
    var started: Long? = null
    var roomName: String? = null
    var gifs = listOf<GameGif>()
    var result: JsonObject? = null
    var updated = created
    val unread = mutableMapOf<String, Int>()
    val hiddenFor = mutableSetOf<String>()
    fun other(userId: String) = if (userId == initiatorId) partnerId else initiatorId
    fun has(userId: String) = userId == initiatorId || userId == partnerId
}

class Message(val id: String, val roomName: String, val userId: String, val text: String, val time: Long) {
    var delivered = false; var read = false
}

class Referral(val code: String, val ownerId: String) { val usedBy = linkedSetOf<String>() }

class ServerState(val seed: Seed, val baseUrl: String) {
    val gson = Gson()
    val accounts = linkedMapOf<String, Account>()   // by access token
    val users = linkedMapOf<String, User>()
    val tokens = mutableMapOf<String, Pair<String, Long>>() // jwt -> (userId, expires)
    val places = linkedMapOf<String, Place>()
    val games = linkedMapOf<String, Game>()
    val messages = mutableListOf<Message>()
    val facebookInvites = mutableListOf<Triple<String, String, String>>() // (inviter fbId, invitee userId, created)
    val referrals = linkedMapOf<String, Referral>()
    val files = mutableMapOf<String, Pair<String, ByteArray>>() // static path -> (content type, bytes)
    val series = seed.series.map { it.id to image("series/${it.id}.png", 200, 300, it.color) }.toMap()
    val gifs = seed.gifs.map { GameGif(it.id, gif("gifs/${it.id}.gif", 160, 120, it.color)) }
    var androidVcode = seed.android.vcode // the latest app version code GET /android/vcode reports
    private val random = SecureRandom()

    init {
        for (a in seed.accounts) {
            val account = Account(a.accessToken, a.fbId, a.firstName, a.lastName, a.email, a.gender, a.birthday, a.education,
                    a.location, a.employer, a.position, a.photos.mapIndexed { i, c -> image("photos/${a.fbId}_$i.png", PHOTO_SIZE, PHOTO_SIZE, c) },
                    a.friends, a.appRequests)
            accounts[a.accessToken] = account
            val s = a.user ?: continue
            val user = User(s.id, account, parseTime(s.created))
            user.firstLogin = false
            user.phoneNumber = s.phoneNumber
            s.position?.let { user.lng = it[0]; user.lat = it[1] }
            s.localityCoords?.let { user.localityLng = it[0]; user.localityLat = it[1] }
            user.address = s.address; user.locality = s.locality
            user.age = ageOf(account)
            s.aboutMe?.let { user.edited["aboutMe"] = it }
            user.favoriteSeries += s.favoriteSeries
            user.visible = s.visible; user.mapVisible = s.mapVisible; user.ageVisible = s.ageVisible
            account.photoUrls.forEachIndexed { i, url -> user.pictures += Picture(url, i, "facebook-profile-picture", null) }
            users[user.id] = user
        }
        for (p in seed.places) {
            val place = Place(p.id, p.name, p.address, p.type, p.position[0], p.position[1],
                    p.photos.mapIndexed { i, c -> image("places/${p.id}_$i.png", 480, 320, c) })
            place.favoritedBy += p.favoritedBy
            place.checkedIn += p.checkedIn
            places[place.id] = place
        }
    }

    fun newId(): String = (1..12).joinToString("") { "%02x".format(random.nextInt(256)) }
    fun now() = System.currentTimeMillis()

    // Facebook accounts: every access token Facebook issued is one account (the seed's); Facebook refuses any other token
    fun accountByFbId(fbId: String) = accounts.values.firstOrNull { it.fbId == fbId }
    fun userOf(account: Account) = users.values.firstOrNull { it.account === account }

    // POST /auth/facebook/token: the user of this access token (signed up now if new) and a fresh token;
    // null when Facebook refuses the access token, as the server's check of it with Facebook fails
    fun signIn(accessToken: String): Pair<User, Pair<String, Long>>? {
        val account = accounts[accessToken] ?: return null
        val user = userOf(account) ?: User(newId(), account, now()).also { it.age = ageOf(account); users[it.id] = it }
        val token = newId() + newId()
        val expires = now() + seed.settings.tokenLifetimeDays * 24L * 3600 * 1000
        tokens[token] = user.id to expires
        return user to (token to expires)
    }

    fun userByToken(token: String?): User? {
        val (userId, expires) = tokens[token ?: return null] ?: return null
        return if (expires > now()) users[userId] else null
    }

    fun deleteUser(user: User) {
        users.remove(user.id)
        tokens.values.removeIf { it.first == user.id }
        places.values.forEach { it.checkedIn -= user.id; it.favoritedBy -= user.id }
        val rooms = games.values.filter { it.has(user.id) }.mapNotNull { it.roomName }
        games.values.removeIf { it.has(user.id) }
        messages.removeIf { it.roomName in rooms }
    }

    fun ageOf(account: Account): Int? = account.birthday?.let {
        val (m, d, y) = it.split("/").map(String::toInt)
        Period.between(LocalDate.of(y, m, d), LocalDate.now(ZoneOffset.UTC)).years
    }

    fun blockedBetween(a: User, b: User) = b.id in a.blocked || a.id in b.blocked
    fun placeOf(user: User) = places.values.firstOrNull { user.id in it.checkedIn }

    // Lists computed from positions and filters
    fun distance(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1); val dLng = Math.toRadians(lng2 - lng1)
        val h = Math.sin(dLat / 2).let { it * it } +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2).let { it * it }
        return 2 * 6371000.0 * Math.asin(Math.sqrt(h))
    }
    fun distance(user: User, lat: Double, lng: Double) = distance(lat, lng, user.lat!!, user.lng!!)

    /** The other visible users with a position, passing the gender (both|female|male) and age filters (0 = none). */
    fun candidates(viewer: User, gender: String?, minAge: Int, maxAge: Int): List<User> = users.values.filter { u ->
        u !== viewer && u.visible && u.lat != null && u.lng != null && !blockedBetween(viewer, u) &&
                (gender == null || gender == "both" || u.account.gender == gender) &&
                (minAge <= 0 || (u.age ?: -1) >= minAge) && (maxAge <= 0 || (u.age ?: Int.MAX_VALUE) <= maxAge)
    }

    fun <T> page(list: List<T>, page: Int, perPage: Int, offset: Int = 0): List<T> =
            list.drop(offset + (maxOf(page, 1) - 1) * perPage).take(perPage)

    /** Map points: the map-visible users counted per locality, `_id` = the locality's coordinates [lng,lat] (left out for users without one). */
    fun mapPoints(viewer: User, gender: String?, minAge: Int, maxAge: Int): JsonArray {
        val counted = (candidates(viewer, gender, minAge, maxAge) + listOfNotNull(viewer.takeIf { it.visible && it.lat != null }))
                .filter { it.mapVisible }
                .groupingBy { u -> u.localityLat?.let { listOf(u.localityLng, it) } }.eachCount()
        return JsonArray().apply { counted.forEach { (coords, count) -> add(obj("_id" to coords, "count" to count)) } }
    }

    fun refresh(game: Game): Game {
        val started = game.started
        if (game.state == GameState.IN_PROGRESS && started != null && now() > started + game.duration) game.state = GameState.ENDED
        return game
    }

    fun gamesOf(user: User) = games.values.filter { it.has(user.id) && user.id !in it.hiddenFor }.map(::refresh)
            .sortedByDescending { it.updated }

    fun activeGameBetween(a: User, b: User) = games.values.filter { it.has(a.id) && it.has(b.id) }.map(::refresh)
            .filter { it.state != GameState.ENDED }.maxByOrNull { it.updated }

    // JSON views of the state, keyed as the app's deserializers read them (no JSON nulls: null values are left out)
    fun obj(vararg pairs: Pair<String, Any?>) = JsonObject().apply { pairs.forEach { (k, v) -> put(k, v) } }
    fun JsonObject.put(key: String, value: Any?) {
        when (value) {
            null -> {}
            is JsonElement -> add(key, value)
            is String -> addProperty(key, value)
            is Number -> addProperty(key, value)
            is Boolean -> addProperty(key, value)
            is Iterable<*> -> add(key, JsonArray().apply { value.forEach { add(it as? JsonElement ?: gson.toJsonTree(it)) } })
            else -> add(key, gson.toJsonTree(value))
        }
    }

    /** A user as [viewer] sees it; [point] is where the viewer is; [disclosedBy] a game whose result discloses phone/Facebook. */
    fun userJson(u: User, viewer: User?, point: Pair<Double, Double>? = null, disclosedBy: Game? = null, withGame: Boolean = false): JsonObject {
        val self = viewer === u
        val result = disclosedBy?.result?.takeIf { disclosedBy.has(u.id) && disclosedBy.initiatorId != u.id }
        val showPhone = self || result?.get("phone")?.asBoolean == true
        val showLink = self || result?.get("facebook")?.asBoolean == true
        val from = point ?: viewer?.lat?.let { it to viewer.lng!! }
        val pictures = u.pictures.sortedBy { it.ordering }
        val a = u.account
        return obj("_id" to u.id, "firstName" to a.firstName, "lastName" to a.lastName,
                "email" to a.email.takeIf { self }, "age" to u.age.takeIf { self || u.ageVisible },
                "createdMillis" to iso(u.created), "firstLogin" to u.firstLogin.takeIf { self },
                "status" to if (u.visible) "online" else "offline", "phoneNumber" to u.phoneNumber.takeIf { showPhone },
                "mapVisible" to u.mapVisible, "undeliveredNotificationsCount" to u.outbox.size.takeIf { self },
                "withinPlayableRange" to if (self || from == null || u.lat == null) null
                        else distance(u, from.first, from.second) <= seed.settings.mapWinkableRange,
                "address" to u.address.takeIf { self }, "place" to placeOf(u)?.name, "locality" to u.locality,
                "localityCoords" to u.localityLat?.let { obj("type" to "Point", "coordinates" to listOf(u.localityLng, it)) },
                "pictures" to pictures.map { obj("imageUrl" to it.imageUrl, "ordering" to it.ordering, "type" to it.type, "imageFilename" to it.filename) },
                "imageUrl" to imageOf(u),
                "edited" to JsonObject().apply { u.edited.forEach { (k, v) -> addProperty(k, v) } },
                "settings" to obj("mapWinkableRange" to seed.settings.mapWinkableRange, "invitesFunctional" to seed.settings.invitesFunctional,
                        "locationUpdateInterval" to seed.settings.locationUpdateInterval, "ageVisible" to u.ageVisible),
                "facebook" to obj("id" to a.fbId, "name" to a.name, "profileLink" to a.profileLink.takeIf { showLink },
                        "education" to a.education, "location" to a.location, "gender" to a.gender,
                        "work" to a.employer?.let { obj("employer" to it, "position" to a.position) }),
                "game" to if (withGame && viewer != null) activeGameBetween(viewer, u)?.let { gameJson(it, viewer) } else null)
    }

    fun placeJson(p: Place, viewer: User) = obj("_id" to p.id, "name" to p.name, "address" to p.address, "type" to p.type,
            "likes" to p.favoritedBy.size, "isFavorite" to (viewer.id in p.favoritedBy),
            "photos" to p.photoUrls.mapIndexed { i, url -> obj("imageUrl" to url, "ordering" to i) },
            "users" to p.checkedIn.toList())

    fun gameJson(g: Game, viewer: User): JsonObject {
        val partner = users[g.other(viewer.id)]
        return obj("_id" to g.id, "type" to g.type.type, "state" to g.state.value, "started" to g.started?.let(::iso),
                "duration" to g.duration, "unreadMessages" to (g.unread[viewer.id] ?: 0), "initiatorID" to g.initiatorId,
                "roomName" to g.roomName, "place" to g.result?.getAsJsonObject("where")?.get("name")?.asString,
                "roomParticipants" to listOfNotNull(partner, viewer).map { userJson(it, viewer, disclosedBy = g) },
                "gifs" to g.gifs.map { r -> obj("_id" to r.id, "url" to r.url,
                        "votes" to r.votes.map { (userId, type) -> obj("userID" to userId, "type" to type) }) },
                "result" to g.result)
    }

    fun messageJson(m: Message) = obj("messageID" to m.id, "userID" to m.userId, "message" to m.text, "roomName" to m.roomName,
            "time" to m.time, "status" to if (m.read) "read" else if (m.delivered) "delivered" else "received on server")

    fun seriesJson(id: String, favorite: Boolean) = obj("_id" to id, "imageUrl" to series[id], "isFavorite" to favorite)

    /** Queues for [to] the push the server would send about [from] (its partner): the data map WinksFcmListenerService reads. */
    fun push(to: User, from: User, type: String, message: String, data: Map<String, String?>, extras: Map<String, String?>) {
        val partner = mapOf("partnerId" to from.id, "partnerName" to from.account.firstName, "partnerImageUrl" to imageOf(from))
        val notification = obj("_id" to newId(), "type" to type, "message" to message, "time" to iso(now()), "userID" to to.id,
                "delivered" to false, "data" to obj(*(partner + data).toList().toTypedArray()))
        // Nothing is sent: the push is only appended to the recipient's outbox, as the
        // notification JSON plus the non-null extras, so no device receives it.
        to.outbox += linkedMapOf("notification" to gson.toJson(notification)) +
                extras.filterValues { it != null }.mapValues { it.value!! }
    }

    /** The user's profile picture, or else their Facebook picture. */
    fun imageOf(u: User) = u.pictures.minByOrNull { it.ordering }?.imageUrl ?: "$baseUrl/graph/${u.account.fbId}/picture"

    // Static files: tiny solid-colour images made here, and uploads
    fun store(path: String, type: String, bytes: ByteArray): String { files[path] = type to bytes; return "$baseUrl/static/$path" }
    fun image(path: String, w: Int, h: Int, color: String) = store(path, "image/png", png(w, h, rgb(color)))
    fun gif(path: String, w: Int, h: Int, color: String) = store(path, "image/gif", gif(w, h, rgb(color)))
    fun rgb(color: String) = color.removePrefix("#").toInt(16)

    fun png(w: Int, h: Int, rgb: Int): ByteArray {
        val row = ByteArray(1 + w * 3).also { r -> for (x in 0 until w) for (c in 0..2) r[1 + x * 3 + c] = (rgb shr (16 - 8 * c)).toByte() }
        val pixels = ByteArrayOutputStream().also { b -> DeflaterOutputStream(b).use { z -> repeat(h) { z.write(row) } } }.toByteArray()
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(0x89.toByte()) + "PNG".toByteArray() + byteArrayOf(13, 10, 26, 10))
        fun chunk(type: String, data: ByteArray) {
            out.write(int32(data.size)); val body = type.toByteArray() + data; out.write(body)
            out.write(int32(CRC32().apply { update(body) }.value.toInt()))
        }
        chunk("IHDR", int32(w) + int32(h) + byteArrayOf(8, 2, 0, 0, 0))
        chunk("IDAT", pixels)
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }
    private fun int32(v: Int) = byteArrayOf((v ushr 24).toByte(), (v ushr 16).toByte(), (v ushr 8).toByte(), v.toByte())

    /** A one-colour GIF89a; its LZW stream sends a clear code every two pixels, so the code width stays at 3 bits. */
    fun gif(w: Int, h: Int, rgb: Int): ByteArray {
        val out = ByteArrayOutputStream()
        fun le16(v: Int) { out.write(v and 0xff); out.write(v shr 8 and 0xff) }
        out.write("GIF89a".toByteArray()); le16(w); le16(h); out.write(0x80); out.write(0); out.write(0)
        out.write(byteArrayOf((rgb shr 16).toByte(), (rgb shr 8).toByte(), rgb.toByte(), 0, 0, 0))
        out.write(0x2C); le16(0); le16(0); le16(w); le16(h); out.write(0)
        out.write(2)
        val lzw = ByteArrayOutputStream(); var bits = 0; var nbits = 0
        fun code(c: Int) { bits = bits or (c shl nbits); nbits += 3; while (nbits >= 8) { lzw.write(bits and 0xff); bits = bits ushr 8; nbits -= 8 } }
        var left = w * h
        while (left > 0) { code(4); code(0); if (left > 1) code(0); left -= 2 }
        code(5); if (nbits > 0) lzw.write(bits and 0xff)
        lzw.toByteArray().toList().chunked(255).forEach { out.write(it.size); out.write(it.toByteArray()) }
        out.write(0); out.write(0x3B)
        return out.toByteArray()
    }

    companion object {
        const val PHOTO_SIZE = 480
        private val ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
        fun iso(millis: Long): String = ISO.format(Instant.ofEpochMilli(millis))
        fun parseTime(text: String): Long = if (text.isEmpty()) System.currentTimeMillis() else Instant.parse(text).toEpochMilli()
    }
}
