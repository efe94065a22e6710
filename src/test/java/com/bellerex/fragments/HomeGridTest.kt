/*
 * Robolectric tests of the home grid in UserGridFragment, with the Home object's helpers, which
 * the place and map tests also use. Home.placeUser adds an account to the local server when the
 * token has none, signs it in and moves its user to given coordinates. Home.startMain sets the
 * device location before launching MainActivity, so the first grid request has a position. The
 * other helpers read the grid's adapter tiles and view visibility. The tests cover paging,
 * refreshing, returning from a tile, neighbourhood tiles, the empty, no-network, server-error and
 * offline views, and the filter dialog.
 */
package com.bellerex.fragments

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.support.design.widget.BottomNavigationView
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.bellerex.R
import com.bellerex.TestSupport
import com.bellerex.TestSupport.BERLIN_LAT
import com.bellerex.TestSupport.BERLIN_LNG
import com.bellerex.TestSupport.passTime
import com.bellerex.TestSupport.pumpUntil
import com.bellerex.TestSupport.server
import com.bellerex.TestSupport.texts
import com.bellerex.activities.MainActivity
import com.bellerex.activities.PlaceActivity
import com.bellerex.activities.ProfileActivity
import com.bellerex.dialogs.FiltersDialogFragment
import com.bellerex.home.GridTile
import com.bellerex.home.GridTilesAdapter
import com.bellerex.managers.SharedPrefManager
import com.bellerex.models.User
import com.bellerex.receivers.GoOnlineReceiver
import com.bellerex.server.Account
import com.bellerex.server.LocalServer
import io.apptik.widget.MultiSlider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.Locale

/** What the home, place and map tests share: the home grid, and the server's users. */
internal object Home {
    /** Signs up the account of [accessToken] on the server and puts its user at [lat],[lng] (and [locality]), as its POST /location would. */
    fun placeUser(accessToken: String, lat: Double, lng: Double, locality: Pair<Double, Double>? = null): String {
        // getOrPut keeps the existing account when the token was used before, so placing the same
        // token twice reuses one account. The account's second field is "9" followed by the
        // token's hashCode.
        server {
            // a Facebook account beyond the seed's, for the tests that need many users
            accounts.getOrPut(accessToken) {
                Account(accessToken, "9${accessToken.hashCode()}", accessToken, null, null, null, null, null, null, null, null,
                        emptyList(), emptyList(), emptyList())
            }
        }
        // signIn creates or finds the server's user for the token; the !! below relies on that
        // user existing.
        return LocalServer.signIn(accessToken).userId.also { id ->
            server {
                users[id]!!.apply {
                    this.lat = lat; this.lng = lng
                    // The locality coordinates change only when a pair is passed; without one they
                    // keep their earlier values.
                    locality?.let { localityLat = it.first; localityLng = it.second }
                }
            }
        }
    }

    /** Alex starts the app on a device at [lat],[lng]. */
    fun startMain(lat: Double = BERLIN_LAT, lng: Double = BERLIN_LNG, online: Boolean = true): MainActivity {
        // The device location is set before the launch, so the app's first position is already at
        // these coordinates.
        TestSupport.setDeviceLocation(lat, lng)
        return TestSupport.launchMain(online = online)
    }

    fun grid(main: MainActivity): RecyclerView = main.findViewById(R.id.gridRecyclerView)
    /**
     * The cast throws if the grid's adapter is not a GridTilesAdapter.
     */
    fun tiles(main: MainActivity): List<GridTile> = (grid(main).adapter as GridTilesAdapter).gridTiles
    /**
     * Each tile gives its user's first name, or else its place's name, or null when it has
     * neither.
     */
    fun names(main: MainActivity) = tiles(main).map { it.user?.firstName ?: it.place?.name }
    fun gridFragment(main: MainActivity) = main.supportFragmentManager.findFragmentById(R.id.content_frame) as UserGridFragment
    /**
     * isShown is true only when the view and all its ancestors are visible and attached to a
     * window.
     */
    fun shown(view: View, id: Int) = view.findViewById<View>(id).isShown
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class HomeGridTest {

    @get:Rule
    val appAndServer = TestSupport.AppAndServer()

    @Test
    fun gridShowsUsersAndPlacesNearbyPagesOnAndRefreshes() {
        // 24 more users 5.5 km north, so that the users nearby fill more than a page of 25
        (1..24).forEach { Home.placeUser("north-$it", 52.57, 13.40 + it * 0.001) }
        val main = Home.startMain()
        // 28 tiles: the first page holds 25 users and 3 places, as the next two assertions check.
        pumpUntil("the first page") { Home.tiles(main).size == 28 }
        val firstPage = Home.tiles(main)
        assertEquals(25, firstPage.count { it.user != null })
        assertEquals(listOf("Anna", "Lena", "Jonas", "Max", "Sofia", "Mia"), Home.names(main).take(6))
        assertEquals(listOf("Spree Bar", "Café Mitte", "Kino am Platz"), firstPage.mapNotNull { it.place?.name })

        // scrolling to the end asks for page 2: the last 5 users and 2 places
        Home.grid(main).scrollToPosition(27)
        // 28 + 5 users + 2 places = 35 tiles.
        pumpUntil("the second page") { Home.tiles(main).size == 35 }
        assertEquals(listOf("Volkspark Friedrichshain", "Club Ost"), Home.tiles(main).drop(28).mapNotNull { it.place?.name })

        // pull-to-refresh loads page 1 again, as the server has it now
        server { users["u_anna"]!!.visible = false }
        // u_anna is hidden on the server before onRefresh, so the reloaded first page no longer
        // has that user.
        Home.gridFragment(main).onRefresh()
        // Still 28 tiles, since with that user hidden another user fills the first page.
        pumpUntil("the refreshed grid") { Home.tiles(main).size == 28 }
        assertEquals(listOf("Lena", "Jonas", "Max", "Sofia", "Mia"), Home.names(main).take(5))
    }

    @Test
    fun backFromAUserOrAPlaceTheGridShowsThePeopleNearTheFixAgain() {
        val main = Home.startMain()
        // The seed alone gives 9 tiles around the default Berlin position.
        pumpUntil("the grid") { Home.tiles(main).size == 9 }
        val shown = Home.names(main)
        for ((name, screen) in listOf("Anna" to ProfileActivity::class.java, "Spree Bar" to PlaceActivity::class.java)) {
            // The tile for each name is found by its index in the list captured before the clicks.
            Home.grid(main).findViewHolderForAdapterPosition(shown.indexOf(name))!!.itemView.performClick()
            // Time passes so the click can start the next screen before the intent is read.
            passTime(200)
            assertEquals(screen.name, shadowOf(main).nextStartedActivity.component!!.className)
            // Takes the activity through the lifecycle of leaving for the opened screen and coming
            // back.
            TestSupport.mainController.pause().stop().restart().resume()
            // After returning, the grid must list the same names in the same order as before the
            // click.
            pumpUntil("the grid back from $name") { Home.names(main) == shown }
        }
    }

    @Test
    fun aFirstPageOfNeighbourhoodUsersShowsTheirTilesAndOneOpensItsProfile() {
        // Werder, in Potsdam's locality: nobody and nothing within 10 km, Paul in Potsdam 11.7 km away
        val alex = Home.placeUser("local-facebook-token", 52.36, 12.90)
        // Gives the placed user the locality "Potsdam" on the server.
        server { users[alex]!!.locality = "Potsdam" }
        val main = Home.startMain(52.36, 12.90)
        // The grid must hold exactly one tile, that of Paul, marked as a neighbourhood user.
        pumpUntil("Paul's neighbourhood tile") { Home.tiles(main).map { it.user?.firstName to it.gridTileType } == listOf("Paul" to GridTile.GridTileType.NEIGHBOURHOOD_USER) }
        // The empty view stays hidden, since the neighbourhood tile fills the grid.
        assertFalse(Home.shown(main.window.decorView, R.id.rlEmptyContainerParent))

        Home.grid(main).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        passTime(200)
        // The profile intent carries the user under "leaderboard_user".
        assertEquals("Paul", shadowOf(main).nextStartedActivity.getParcelableExtra<User>("leaderboard_user")!!.firstName)
    }

    @Test
    fun emptyFirstPageShowsTheEmptyViewAndTheInviteAndItsButtonOpensTheMap() {
        val main = Home.startMain(48.1374, 11.5755) // Munich: nobody and nothing within the radius
        val root = main.window.decorView
        pumpUntil("the empty view") { Home.shown(root, R.id.rlEmptyContainerParent) }
        // An empty first page shows the empty view with no tiles at all.
        assertTrue(Home.tiles(main).isEmpty())
        assertTrue("the invite snackbar", texts(root).containsAll(listOf(main.getString(R.string.wink_cant_wink), main.getString(R.string.invite))))

        // The map button on the empty view switches to WinksMapFragment and checks the map item in
        // the bottom navigation.
        main.findViewById<View>(R.id.ivEmptyMapButton).performClick()
        passTime(100)
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.content_frame) is WinksMapFragment)
        assertTrue(main.findViewById<BottomNavigationView>(R.id.bottomNavigationView).menu.findItem(R.id.action_map).isChecked)
    }

    @Test
    fun noNetworkAndServerErrorShowTheirViews() {
        val main = Home.startMain()
        val root = main.window.decorView
        pumpUntil("the grid") { Home.tiles(main).isNotEmpty() }

        val connectivity = shadowOf(main.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        // The current network is kept before it is set to null, so it can be put back later.
        val network = (main.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
        connectivity.setActiveNetworkInfo(null)
        Home.gridFragment(main).onRefresh()
        // Checked right after onRefresh, with no pumping, so the no-network view must appear
        // within that call.
        assertTrue("the no-network view", Home.shown(root, R.id.llNoNetworkContainer))

        // back online, but the server has lost the session: it answers 401
        connectivity.setActiveNetworkInfo(network)
        // toMap() copies the sessions before clear() empties them, so putAll can restore them
        // later.
        val sessions = server { tokens.toMap().also { tokens.clear() } }
        Home.gridFragment(main).onRefresh()
        // A 401 from the server leaves the grid empty and shows the server-error view.
        pumpUntil("the server error view") { Home.shown(root, R.id.flServerErrorContainer) }
        assertTrue(Home.tiles(main).isEmpty())

        // the session back, the next refresh loads the grid again
        server { tokens.putAll(sessions) }
        Home.gridFragment(main).onRefresh()
        pumpUntil("the grid again") { Home.tiles(main).isNotEmpty() }
    }

    @Test
    fun offlineViewGoesOnlineAndRestartsLocationUpdates() {
        // Starting offline shows the offline view and requests no location updates.
        val main = Home.startMain(online = false)
        val root = main.window.decorView
        val locationManager = shadowOf(main.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        assertTrue(Home.shown(root, R.id.flOfflineContainer))
        assertTrue(locationManager.locationUpdatePendingIntents.isEmpty())

        // Tapping the hint hides the offline view, stores the online flag, requests location
        // updates and leaves GoOnlineReceiver disabled.
        main.findViewById<View>(R.id.tvOfflineUpperHint).performClick()
        assertFalse(Home.shown(root, R.id.flOfflineContainer))
        assertTrue(SharedPrefManager.getBoolSharedPreference(SharedPrefManager.IS_USER_ONLINE))
        assertTrue("location updates requested", locationManager.locationUpdatePendingIntents.isNotEmpty())
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                main.packageManager.getComponentEnabledSetting(ComponentName(main, GoOnlineReceiver::class.java)))
    }

    @Test
    fun filtersFromTheMenuAreSavedAndReloadTheGrid() {
        val main = Home.startMain()
        pumpUntil("the grid") { Home.tiles(main).isNotEmpty() }

        shadowOf(main).clickMenuItem(R.id.action_edit_mapselection)
        passTime(100)
        // The filter dialog is a child fragment of the grid fragment, tagged "dialog".
        val dialog = Home.gridFragment(main).childFragmentManager.findFragmentByTag("dialog") as FiltersDialogFragment
        val view = dialog.view!!
        // On the grid, the filter dialog shows the radius slider.
        assertTrue("the radius slider", Home.shown(view, R.id.llRadiusContainer))
        // Switches the male filter off, as the stored preference below confirms.
        view.findViewById<View>(R.id.swMale).performClick()
        // In the US the label reads in feet below a mile.
        val locale = Locale.getDefault()
        // The US locale is set only while the slider moves, so the label is formatted then; the
        // old default is put back at once.
        Locale.setDefault(Locale.US)
        view.findViewById<MultiSlider>(R.id.msRadiusSlider).getThumb(0).value = 2 // 1000 m
        Locale.setDefault(locale)
        // 1000 m is 3280.84 ft, and the label shows 3280ft.
        assertEquals("3280ft", view.findViewById<TextView>(R.id.tvRadius).text.toString())
        view.findViewById<View>(R.id.bApply).performClick()

        assertFalse(SharedPrefManager.getBoolSharedPreference(SharedPrefManager.MALE_GENDER_FILTER))
        assertTrue(SharedPrefManager.getBoolSharedPreference(SharedPrefManager.FEMALE_GENDER_FILTER))
        assertEquals(1000, SharedPrefManager.getIntSharedPreference(SharedPrefManager.RADIUS_FILTER))
        // The age range is stored as 18..60 even though the dialog's age controls were not
        // touched.
        assertEquals(18, SharedPrefManager.getIntSharedPreference(SharedPrefManager.MIN_AGE_FILTER))
        assertEquals(60, SharedPrefManager.getIntSharedPreference(SharedPrefManager.MAX_AGE_FILTER))
        // the women within 1 km, and the places
        pumpUntil("the filtered grid") { Home.names(main) == listOf("Anna", "Spree Bar") }
    }
}
