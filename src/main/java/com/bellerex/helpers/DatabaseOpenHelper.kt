/*
 * A process-wide SQLite helper, reached through getInstance, keeps five tables that callers fill
 * and read through per-table methods, each opening writableDatabase or readableDatabase on the
 * call. User, notification and chat message objects round-trip as JSON text through one Gson
 * instance, so the stored form follows the model classes' fields. Facebook friends and
 * background-fetched users are kept as id columns and only checked for presence through contains.
 * The user update methods read, change and rewrite the whole JSON row, and do nothing when the id
 * is not stored.
 */
package com.bellerex.helpers

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.google.android.gms.location.LocationRequest
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.bellerex.config.Config
import com.bellerex.models.BackgroundFetchedUser
import com.bellerex.models.ChatMessage
import com.bellerex.models.FacebookFriend
import com.bellerex.models.Notification
import com.bellerex.models.User
import com.bellerex.utilities.createLocationRequest
import java.lang.reflect.Modifier

/**
 * The app's local database: the logged user, the Facebook friends, the users already announced by
 * the background fetch, and the game invites and chat messages that came in while the app was in
 * the background. Users, notifications and messages are kept as Gson JSON.
 */
class DatabaseOpenHelper private constructor(context: Context) :
        SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    /**
     * Keeps transient fields too, so a user's profile pictures are stored with it.
     */
    private val gson: Gson = GsonBuilder().excludeFieldsWithModifiers(Modifier.STATIC).create()

    /**
     * Runs once, when the database file is first created. users keys on the caller's _id so
     * storeUser can replace rows, while notifications and game_messages take AUTOINCREMENT ids
     * whose order gives the newest-first reads.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE $TABLE_USERS ($COLUMN_ID INTEGER PRIMARY KEY, $COLUMN_JSON TEXT NOT NULL)")
        db.execSQL("CREATE TABLE $TABLE_FACEBOOK_FRIENDS ($COLUMN_FACEBOOK_ID TEXT PRIMARY KEY, $COLUMN_NAME TEXT)")
        db.execSQL("CREATE TABLE $TABLE_BACKGROUND_FETCHED_USERS ($COLUMN_FACEBOOK_ID TEXT PRIMARY KEY)")
        db.execSQL("CREATE TABLE $TABLE_NOTIFICATIONS ($COLUMN_ID INTEGER PRIMARY KEY AUTOINCREMENT, $COLUMN_JSON TEXT NOT NULL)")
        db.execSQL("CREATE TABLE $TABLE_GAME_MESSAGES ($COLUMN_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "$COLUMN_ROOM_NAME TEXT, $COLUMN_JSON TEXT NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    // Users

    /**
     * Inserts the user, or replaces the one stored with the same _id.
     */
    fun storeUser(user: User) {
        val values = ContentValues()
        values.put(COLUMN_ID, user._id)
        values.put(COLUMN_JSON, gson.toJson(user))
        // CONFLICT_REPLACE deletes any row holding the same _id before inserting, so storing a
        // user twice leaves one row with the newest JSON.
        writableDatabase.insertWithOnConflict(TABLE_USERS, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun getUserById(id: Long): User? {
        // The lookup is by primary key, so at most one row matches; its JSON becomes a User, or
        // the result is null when no row has the id.
        readableDatabase.query(TABLE_USERS, arrayOf(COLUMN_JSON), "$COLUMN_ID = ?", arrayOf(id.toString()),
                null, null, null).use { cursor ->
            return if (cursor.moveToFirst()) gson.fromJson(cursor.getString(0), User::class.java) else null
        }
    }

    fun setUserAgeVisible(id: Long, visible: Boolean) {
        // Read-modify-write of the whole JSON row; nothing happens when no user with that id is
        // stored.
        getUserById(id)?.let { user ->
            user.isAgeVisible = visible
            storeUser(user)
        }
    }

    fun setUserLocationById(id: Long, longitude: Double, latitude: Double, localityLongitude: Double,
                            localityLatitude: Double, locality: String, address: String, place: String?) {
        // Only the loaded copy is changed here; the result is written back by a single storeUser
        // call after every field is set.
        getUserById(id)?.let { user ->
            user.longitude = longitude
            user.latitude = latitude
            user.localityLongitude = localityLongitude
            user.localityLatitude = localityLatitude
            user.locality = locality
            user.setAddress(address)
            user.setPlace(place)
            storeUser(user)
        }
    }

    /**
     * The normal location request, at the logged user's location update interval (0 while no
     * user is stored). Kotlin reads it as the property locationRequest or calls getLocationRequest().
     */
    @get:JvmName("locationRequest")
    val locationRequest: LocationRequest
        get() = getLocationRequest()

    fun getLocationRequest(): LocationRequest {
        // With no stored app user the interval falls back to 0; otherwise, e.g. with a stored
        // interval of 60000, the same 60000 is passed as both of the first two arguments.
        val interval = getUserById(Config.APP_USER_ID)?.locationUpdateInterval ?: 0
        return createLocationRequest(interval, interval, null)
    }

    // Facebook friends

    fun removeFacebookFriendsList() {
        // Deletes every friend row; a null where clause matches all rows.
        writableDatabase.delete(TABLE_FACEBOOK_FRIENDS, null, null)
    }

    fun storeFacebookFriend(friend: FacebookFriend) {
        val values = ContentValues()
        values.put(COLUMN_FACEBOOK_ID, friend.id)
        values.put(COLUMN_NAME, friend.name)
        // The Facebook id is the primary key, so storing a friend again replaces its row and
        // updates the name.
        writableDatabase.insertWithOnConflict(TABLE_FACEBOOK_FRIENDS, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun isFacebookUserAlreadyInDb(facebookId: String?): Boolean =
            contains(TABLE_FACEBOOK_FRIENDS, facebookId)

    // Users already announced by the background fetch

    fun removeBackgroundFetchedUsers() {
        writableDatabase.delete(TABLE_BACKGROUND_FETCHED_USERS, null, null)
    }

    /**
     * Each id becomes one row; ids already present are replaced rather than duplicated, and an
     * empty list writes nothing.
     */
    fun storeBackgroundFetchedUser(users: List<BackgroundFetchedUser>) {
        val db = writableDatabase
        for (user in users) {
            val values = ContentValues()
            values.put(COLUMN_FACEBOOK_ID, user.facebookId)
            db.insertWithOnConflict(TABLE_BACKGROUND_FETCHED_USERS, null, values, SQLiteDatabase.CONFLICT_REPLACE)
        }
    }

    fun isBackgroundFetchedUserInDb(facebookId: String?): Boolean =
            contains(TABLE_BACKGROUND_FETCHED_USERS, facebookId)

    /**
     * A null id counts as absent without querying; otherwise the id is stored exactly when the
     * cursor has a first row.
     */
    private fun contains(table: String, facebookId: String?): Boolean {
        if (facebookId == null) return false
        readableDatabase.query(table, arrayOf(COLUMN_FACEBOOK_ID), "$COLUMN_FACEBOOK_ID = ?", arrayOf(facebookId),
                null, null, null).use { cursor ->
            return cursor.moveToFirst()
        }
    }

    // Game invites that came in the background

    fun storeNotification(notification: Notification) {
        val values = ContentValues()
        values.put(COLUMN_JSON, gson.toJson(notification))
        // Each insert takes the next _id, which lastNotificationList sorts on to list newest
        // first.
        writableDatabase.insert(TABLE_NOTIFICATIONS, null, values)
    }

    /**
     * The stored notifications, newest first.
     */
    val lastNotificationList: List<Notification>
        get() {
            val notifications = ArrayList<Notification>()
            // use closes the cursor even if parsing a row throws.
            readableDatabase.query(TABLE_NOTIFICATIONS, arrayOf(COLUMN_JSON), null, null, null, null,
                    "$COLUMN_ID DESC").use { cursor ->
                while (cursor.moveToNext()) {
                    notifications.add(gson.fromJson(cursor.getString(0), Notification::class.java))
                }
            }
            return notifications
        }

    fun removeNotificationList() {
        writableDatabase.delete(TABLE_NOTIFICATIONS, null, null)
    }

    // Chat messages that came in while the receiver was not in the room

    fun storeGameMessage(message: ChatMessage) {
        val values = ContentValues()
        // The room name is also kept as its own column, so room reads and deletes filter on it
        // without parsing the JSON.
        values.put(COLUMN_ROOM_NAME, message.roomName)
        values.put(COLUMN_JSON, gson.toJson(message))
        writableDatabase.insert(TABLE_GAME_MESSAGES, null, values)
    }

    /**
     * The stored messages of the room, newest first.
     */
    fun getLastRoomMessages(roomName: String): List<ChatMessage> {
        val messages = ArrayList<ChatMessage>()
        readableDatabase.query(TABLE_GAME_MESSAGES, arrayOf(COLUMN_JSON), "$COLUMN_ROOM_NAME = ?", arrayOf(roomName),
                null, null, "$COLUMN_ID DESC").use { cursor ->
            while (cursor.moveToNext()) {
                messages.add(gson.fromJson(cursor.getString(0), ChatMessage::class.java))
            }
        }
        return messages
    }

    fun deleteRoomMessages(roomName: String) {
        // Removes only that room's rows; messages stored for other rooms stay.
        writableDatabase.delete(TABLE_GAME_MESSAGES, "$COLUMN_ROOM_NAME = ?", arrayOf(roomName))
    }

    companion object {
        private const val DATABASE_NAME = "winks.db"
        private const val DATABASE_VERSION = 1

        private const val TABLE_USERS = "users"
        private const val TABLE_FACEBOOK_FRIENDS = "facebook_friends"
        private const val TABLE_BACKGROUND_FETCHED_USERS = "background_fetched_users"
        private const val TABLE_NOTIFICATIONS = "notifications"
        private const val TABLE_GAME_MESSAGES = "game_messages"

        private const val COLUMN_ID = "_id"
        private const val COLUMN_JSON = "json"
        private const val COLUMN_FACEBOOK_ID = "facebook_id"
        private const val COLUMN_NAME = "name"
        private const val COLUMN_ROOM_NAME = "room_name"

        @Volatile
        private var instance: DatabaseOpenHelper? = null

        /**
         * Double-checked locking: the volatile read skips the lock once an instance exists, and
         * the second check inside synchronized keeps two threads from each building one. Only the
         * application context is kept, so the singleton holds no Activity.
         */
        fun getInstance(context: Context): DatabaseOpenHelper =
                instance ?: synchronized(this) {
                    instance ?: DatabaseOpenHelper(context.applicationContext).also { instance = it }
                }
    }
}
