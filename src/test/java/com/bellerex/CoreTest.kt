/*
 * Robolectric tests of DatabaseOpenHelper: storing and reading the logged user with its location,
 * chat messages per room, and the notification list. setUp resets the app before each test, so
 * each one starts from an empty database.
 */
package com.bellerex

import com.bellerex.config.Config
import com.bellerex.helpers.DatabaseOpenHelper
import com.bellerex.models.ChatMessage
import com.bellerex.models.Notification
import com.bellerex.models.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CoreTest {

    @Before
    fun setUp() = TestSupport.resetApp()

    @Test
    fun databaseKeepsTheLoggedUserWithItsLocation() {
        val db = DatabaseOpenHelper.getInstance(RuntimeEnvironment.getApplication())
        val user = User()
        user._id = Config.APP_USER_ID
        user.webId = "u1"
        db.storeUser(user)
        // Judging by the asserts, the first value is longitude (13.4) and the second is latitude
        // (52.5).
        db.setUserLocationById(Config.APP_USER_ID, 13.4, 52.5, 13.0, 52.0, "Berlin", "Street 1", null)

        val stored = db.getUserById(Config.APP_USER_ID)!!
        assertEquals("u1", stored.webId)
        assertEquals(13.4, stored.longitude, 0.0)
        assertEquals(52.5, stored.latitude, 0.0)
        assertEquals("Berlin", stored.locality)
        // An id with no stored row gives null, not an exception.
        assertEquals(null, db.getUserById(2L))
    }

    @Test
    fun databaseKeepsMessagesPerRoomAndTheNotificationList() {
        val db = DatabaseOpenHelper.getInstance(RuntimeEnvironment.getApplication())
        listOf("room1" to "hello", "room2" to "other", "room1" to "again").forEach { (room, text) ->
            db.storeGameMessage(ChatMessage().apply { roomName = room; this.text = text })
        }
        // "hello" was stored before "again" but comes back second, so a room's messages read
        // newest first. Messages of room2 are left out.
        assertEquals(listOf("again", "hello"), db.getLastRoomMessages("room1").map { it.message })
        db.deleteRoomMessages("room1")
        assertTrue(db.getLastRoomMessages("room1").isEmpty())
        // Deleting room1's messages leaves room2's single message in place.
        assertEquals(1, db.getLastRoomMessages("room2").size)

        db.storeNotification(Notification().apply { winkedFirstName = "Anna" })
        db.storeNotification(Notification().apply { winkedFirstName = "Lena" })
        // Notifications also read newest first: Lena, stored last, comes first.
        assertEquals(listOf("Lena", "Anna"), db.lastNotificationList.map { it.winkedFirstName })
        db.removeNotificationList()
        assertTrue(db.lastNotificationList.isEmpty())
    }
}
