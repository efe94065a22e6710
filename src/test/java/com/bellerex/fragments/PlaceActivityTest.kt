/*
 * Drives PlaceActivity against the local server: each test opens a place by tapping its tile in
 * MainActivity's home grid, waits for the screen to fill from the server, then acts on it and
 * checks both the views and the server's own data. openPlace follows the same path a user would,
 * from the grid tap to the intent the tap starts. The server block reads or edits the server's
 * data directly, both to set up a case and to confirm that a change arrived. Pushes the server
 * queues reach the activity only when deliverPushes is called.
 */
package com.bellerex.fragments

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.bellerex.R
import com.bellerex.TestSupport
import com.bellerex.TestSupport.deliverPushes
import com.bellerex.TestSupport.passTime
import com.bellerex.TestSupport.pumpUntil
import com.bellerex.TestSupport.rest
import com.bellerex.TestSupport.server
import com.bellerex.TestSupport.texts
import com.bellerex.activities.ChatActivity
import com.bellerex.activities.MainActivity
import com.bellerex.activities.PlaceActivity
import com.bellerex.activities.ProfileActivity
import com.bellerex.data.DataManager
import com.bellerex.home.GridTilesAdapter
import com.bellerex.managers.SharedPrefManager
import com.bellerex.models.GameType
import com.bellerex.models.Place
import com.bellerex.models.User
import com.bellerex.server.LocalServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The fixed 360dp by 640dp xhdpi screen gives a known pixel width: at xhdpi's 2x density the
 * screen is 720 px wide, so the tile width asserted below is 360 px.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PlaceActivityTest {

    @get:Rule
    val appAndServer = TestSupport.AppAndServer()

    /** Taps the place tile [name] in the home grid and opens the PlaceActivity it starts. */
    private fun openPlace(main: MainActivity, name: String): PlaceActivity {
        // The grid fills asynchronously from the server, so without this wait indexOf would return
        // -1 and the scroll and click below would miss.
        pumpUntil("the grid") { Home.names(main).contains(name) }
        val position = Home.names(main).indexOf(name)
        Home.grid(main).scrollToPosition(position)
        // Runs the layout the scroll posted; until then the view holder for position is not
        // attached and findViewHolderForAdapterPosition returns null.
        passTime(0)
        Home.grid(main).findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        // Lets delayed work posted by the click run before the started intent is read.
        passTime(200)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(PlaceActivity::class.java.name, intent.component!!.className)
        assertEquals(name, intent.getParcelableExtra<Place>("place_parcelable")!!.name)
        // setup() takes the activity through create, start, resume and visible, so its views and
        // server loads are under way when it is returned.
        return Robolectric.buildActivity(PlaceActivity::class.java, intent).setup().get()
    }

    /**
     * The !! makes the test fail at once if any tile in the place grid has no user.
     */
    private fun users(place: PlaceActivity) = (place.findViewById<RecyclerView>(R.id.gridRecyclerView).adapter as GridTilesAdapter).gridTiles.map { it.user!! }
    private fun serverPlace(id: String) = server { places[id]!! }
    /**
     * A getter, so the id is read at each use rather than once when the test object is built.
     */
    private val alexId get() = SharedPrefManager.getLoggedUserId()

    @Test
    fun placeTileOpensThePlaceWithItsDetailsAndBlurredUsers() {
        val place = openPlace(Home.startMain(), "Spree Bar")
        // Details and users arrive separately, so the wait needs both; checking only one could
        // race the other.
        pumpUntil("the place's details and users") {
            place.findViewById<TextView>(R.id.tvPlaceName).text.toString() == "Spree Bar" && users(place).size == 2
        }
        assertEquals("Am Weidendamm 1, Berlin", place.findViewById<TextView>(R.id.tvAddress).text.toString())
        assertEquals("1", place.findViewById<TextView>(R.id.tvPlaceLikes).text.toString())
        assertEquals(listOf("Max", "Sofia"), users(place).map { it.firstName })
        // The first user (index 0) stays visible and the second (index 1) is blurred until the
        // signed-in user checks in.
        assertEquals("one of two stays visible before check-in", listOf(false, true), users(place).map { it.isBlurred })

        val grid = place.findViewById<RecyclerView>(R.id.gridRecyclerView)
        // Lays out the grid so the holder at position 0 exists; its image is sized to half of the
        // 720 px width, 360 px.
        passTime(0)
        val tile = grid.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("half the screen wide", place.resources.displayMetrics.widthPixels / 2,
                tile.findViewById<View>(R.id.ivNearbyUserProfileImage).layoutParams.width)

        // a blurred user offers the check-in; a visible one opens the profile
        grid.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        passTime(0)
        // The message is searched among every text in the window's views, since it may not live in
        // the activity's own layout.
        assertTrue(texts(place.window.decorView).contains(place.getString(R.string.wink_to_see_users_message)))
        // The tile at position 0 is not blurred, so its click starts ProfileActivity with that
        // user as a parcelable extra.
        tile.performClick()
        val profile = shadowOf(place).nextStartedActivity
        assertEquals(ProfileActivity::class.java.name, profile.component!!.className)
        assertEquals("Max", profile.getParcelableExtra<User>("leaderboard_user")!!.firstName)
    }

    @Test
    fun checkInAndOutAndFavouriteAndUnfavourite() {
        // A place without pictures still shows its details and the check-in button.
        server { places["p_spree_bar"] = places["p_spree_bar"]!!.run {
            // Builds a copy of the place with an empty picture list, then copies checkedIn and
            // favoritedBy across so only the pictures differ from the original.
            com.bellerex.server.Place(id, name, address, type, lng, lat, emptyList()).also { it.checkedIn += checkedIn; it.favoritedBy += favoritedBy } } }
        val place = openPlace(Home.startMain(), "Spree Bar")
        pumpUntil("the users and details") { users(place).size == 2 && place.findViewById<TextView>(R.id.tvPlaceName).text.toString() == "Spree Bar" }
        val fab = place.findViewById<View>(R.id.fabEnterPlace)

        fab.performClick()
        // After the check-in no tile stays blurred; the server's checkedIn set is checked next to
        // show the check-in reached it.
        pumpUntil("the check-in") { users(place).none { it.isBlurred } }
        assertTrue(alexId in serverPlace("p_spree_bar").checkedIn)
        fab.performClick()
        pumpUntil("the check-out") { users(place).any { it.isBlurred } }
        assertFalse(alexId in serverPlace("p_spree_bar").checkedIn)

        shadowOf(place).clickMenuItem(R.id.action_like_place)
        // The count changes from 1 to 2 right after the tap, before the server confirms, which is
        // why the server check that follows needs pumpUntil.
        assertEquals("2", place.findViewById<TextView>(R.id.tvPlaceLikes).text.toString())
        pumpUntil("the favourite") { alexId in serverPlace("p_spree_bar").favoritedBy }
        shadowOf(place).clickMenuItem(R.id.action_like_place)
        assertEquals("1", place.findViewById<TextView>(R.id.tvPlaceLikes).text.toString())
        pumpUntil("the unfavourite") { alexId !in serverPlace("p_spree_bar").favoritedBy }
    }

    @Test
    fun gameAcceptAndUpdatePushesShowTheirOverlays() {
        val place = openPlace(Home.startMain(), "Café Mitte")
        // Alex invites Anna; Anna accepts, then sends the result, from her own client
        DataManager().sendGameInvitation("u_anna", GameType.GIF).blockingFirst()
        // single() fails unless exactly one game exists, so it also asserts that the invitation
        // made one.
        val gameId = server { games.keys.single() }
        val anna = LocalServer.signIn("anna-facebook-token").token
        rest(anna, "POST", "games", mapOf("type" to "accept", "gameID" to gameId))
        // Hands the accept push the server queued for the signed-in user to the app; only after
        // this does the overlay show.
        deliverPushes(alexId)
        assertTrue(place.findViewById<View>(R.id.gameAcceptOverlay).isShown)
        place.findViewById<View>(R.id.bEnterChat).performClick()
        val chat = shadowOf(place).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        assertEquals(gameId, chat.getStringExtra("game_id_extra"))
        // Entering the chat also hides the accept overlay.
        assertFalse(place.findViewById<View>(R.id.gameAcceptOverlay).isShown)

        // A result with phone set to true makes the update overlay offer the call button.
        rest(anna, "PUT", "games/$gameId", json = """{"won":true,"phone":true,"facebook":false,"where":{"time":"2026-01-01T20:00:00.000Z","name":"Café Mitte"}}""")
        deliverPushes(alexId)
        assertTrue(place.findViewById<View>(R.id.gameUpdateOverlay).isShown)
        assertTrue(place.findViewById<View>(R.id.bCall).isShown)

        // Lena's result offers no contact: Anna's call button goes
        DataManager().sendGameInvitation("u_lena", GameType.GIF).blockingFirst()
        // The last key of the server's games map is taken as the game just created for u_lena.
        val lenaGame = server { games.keys.last() }
        val lena = LocalServer.signIn("lena-facebook-token").token
        rest(lena, "POST", "games", mapOf("type" to "accept", "gameID" to lenaGame))
        rest(lena, "PUT", "games/$lenaGame", json = """{"won":true,"phone":false,"facebook":false}""")
        deliverPushes(alexId)
        // That result has phone and facebook both false, so the next update overlay hides the call
        // button shown for the previous game.
        assertFalse(place.findViewById<View>(R.id.bCall).isShown)
    }
}
