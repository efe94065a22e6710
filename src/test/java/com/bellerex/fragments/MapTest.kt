/*
 * Robolectric tests of WinksMapFragment that open it from the bottom navigation and work on the
 * GoogleMap it contains. googleMap() gets the map through getMapAsync, markers() reads the map's
 * marker list by reflection, and tap() turns a marker's position into view pixels and sends a
 * touch there. setUp places the signed-in user in Berlin with a Berlin locality before each test.
 * The tests check the one-time info dialog, the cluster markers and the camera position, paging of
 * a cluster's user list, opening a profile, and reloading after filters.
 */
package com.bellerex.fragments

import android.os.SystemClock
import android.support.design.widget.BottomNavigationView
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import com.bellerex.R
import com.bellerex.TestSupport
import com.bellerex.TestSupport.BERLIN_LAT
import com.bellerex.TestSupport.BERLIN_LNG
import com.bellerex.TestSupport.confirm
import com.bellerex.TestSupport.passTime
import com.bellerex.TestSupport.pumpUntil
import com.bellerex.WinksApplication
import com.bellerex.activities.MainActivity
import com.bellerex.activities.ProfileActivity
import com.bellerex.adapters.ClusteredUsersAdapter
import com.bellerex.dialogs.FiltersDialogFragment
import com.bellerex.managers.SharedPrefManager
import com.bellerex.models.User
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.Marker
import kotlin.math.PI
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class MapTest {

    @get:Rule
    val appAndServer = TestSupport.AppAndServer()
    /**
     * Used as the locality pair for the users placed in Berlin.
     */
    private val berlin = BERLIN_LAT to BERLIN_LNG

    @Before
    fun setUp() {
        // Alex has been located in Berlin before (as the location job posts it), so his own point is known
        Home.placeUser("local-facebook-token", BERLIN_LAT, BERLIN_LNG, berlin)
    }

    private fun openMap(main: MainActivity): WinksMapFragment {
        // Selecting the map item swaps the content fragment; passTime(100) lets that take place
        // before the lookup.
        main.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.action_map
        passTime(100)
        return main.supportFragmentManager.findFragmentById(R.id.content_frame) as WinksMapFragment
    }

    private fun googleMap(fragment: WinksMapFragment): Pair<GoogleMap, View> {
        val mapFragment = fragment.childFragmentManager.findFragmentById(R.id.map_container) as SupportMapFragment
        var map: GoogleMap? = null
        // The callback stores the map; passTime(0) runs it if it was posted, and map!! throws if
        // it never ran.
        mapFragment.getMapAsync { map = it }
        passTime(0)
        return map!! to mapFragment.view!!
    }

    @Suppress("UNCHECKED_CAST")
    private fun markers(map: GoogleMap) = GoogleMap::class.java.getDeclaredField("markers").apply { isAccessible = true }.get(map) as List<Marker>

    /** Taps [marker]'s icon on the map's view (Web Mercator, a world 256 dp wide at zoom 0, the icon above its position). */
    private fun tap(mapView: View, map: GoogleMap, marker: Marker) {
        // Pixels per world width: 256 dp × density × 2^zoom. At xhdpi (density 2) and zoom 12 that
        // is 256 × 2 × 4096 = 2,097,152 px.
        val scale = 256.0 * mapView.resources.displayMetrics.density * 2.0.pow(map.cameraPosition.zoom.toDouble())
        // Longitude as a fraction of the world's width: −180 gives 0, 0 gives 0.5, 180 gives 1.
        fun x(lng: Double) = (lng + 180) / 360
        // Mercator latitude as a fraction from the top: the equator gives 0.5, and y shrinks going
        // north.
        fun y(lat: Double) = sin(Math.toRadians(lat)).let { 0.5 - ln((1 + it) / (1 - it)) / (4 * PI) }
        val target = map.cameraPosition.target
        // The camera target sits at the view's centre, so each marker is placed by its offset from
        // the target, scaled, plus half the view's width.
        val px = ((x(marker.position.longitude) - x(target.longitude)) * scale + mapView.width / 2.0).toFloat()
        // Half the icon's bitmap height is taken off, so the tap lands in the middle of the icon
        // drawn above its position.
        val py = ((y(marker.position.latitude) - y(target.latitude)) * scale + mapView.height / 2.0).toFloat() - marker.icon.bitmap.height / 2f
        val time = SystemClock.uptimeMillis()
        // A down and an up at the same point, 50 ms apart, form the tap.
        mapView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, px, py, 0))
        mapView.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, px, py, 0))
    }

    /**
     * Answers 0 when the list has no adapter yet.
     */
    private fun listed(fragment: WinksMapFragment) = fragment.view!!.findViewById<RecyclerView>(R.id.rvClustered).adapter?.itemCount ?: 0

    @Test
    fun mapClustersTheServersPointsAndAClusterListsItsUsersPageByPage() {
        // 25 more users in Berlin, so that the city's cluster lists more than a page of 20
        (1..25).forEach { Home.placeUser("berlin-$it", 52.50 + it * 0.001, 13.38, berlin) }
        val main = Home.startMain()
        val fragment = openMap(main)

        // the info dialog, until its button is pressed
        val info = ShadowDialog.getLatestDialog()
        assertTrue(info.isShowing)
        confirm(info)
        passTime(0)
        // Pressing its button stores that the info was seen, which keeps later openings from
        // showing it.
        assertTrue(SharedPrefManager.getBoolSharedPreference(SharedPrefManager.USER_HAS_SEEN_MAP_LOCATION_INFO))

        val (map, mapView) = googleMap(fragment)
        // The Berlin users form one cluster and Potsdam another.
        pumpUntil("the clusters") { markers(map).size == 2 } // Berlin and Potsdam
        assertEquals(BERLIN_LAT, map.cameraPosition.target.latitude, 1e-9)
        assertEquals(BERLIN_LNG, map.cameraPosition.target.longitude, 1e-9)
        // The camera starts on Berlin's coordinates at zoom 12.
        assertEquals(12f, map.cameraPosition.zoom)

        // Berlin's 32 users with Alex counted out: the 31 nearest are listed, 20 a page
        tap(mapView, map, markers(map).first { it.position.longitude == BERLIN_LNG })
        pumpUntil("the cluster's first page") { listed(fragment) == 20 }
        val list = fragment.view!!.findViewById<RecyclerView>(R.id.rvClustered)
        list.scrollToPosition(19)
        // Scrolling to index 19, the last of 20 rows, loads the rest: 20 + 11 = 31, which is
        // Berlin's 32 users without the user's own point.
        pumpUntil("the cluster's second page") { listed(fragment) == 31 }

        // a user in the list opens the profile
        list.scrollToPosition(0)
        passTime(0)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val profile = shadowOf(main).nextStartedActivity
        assertEquals(ProfileActivity::class.java.name, profile.component!!.className)
        assertTrue(profile.getBooleanExtra("visit_from_map_extra", false))
        assertEquals("Anna", profile.getParcelableExtra<User>("leaderboard_user")!!.firstName)
        // a row tapped while the list is emptied opens nothing
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        (list.adapter as ClusteredUsersAdapter).clearList()
        row.performClick()
        assertNull(shadowOf(main).nextStartedActivity)

        // seen once, the info dialog stays away
        main.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.action_home
        passTime(100)
        openMap(main)
        // The latest dialog is still the first one, so reopening the map showed no new info
        // dialog.
        assertTrue("no second info dialog", ShadowDialog.getLatestDialog() === info)
    }

    @Test
    fun filtersReloadTheMapWithoutTheRadiusAndTheMapCentresOnTheStoredPosition() {
        // With the flag set in advance, no info dialog opens over the map.
        SharedPrefManager.setBoolSharedPreference(SharedPrefManager.USER_HAS_SEEN_MAP_LOCATION_INFO, true)
        val main = Home.startMain(online = false)
        // no fix in this run yet: the last position stored is the centre
        WinksApplication.sUserLatitude = 0.0
        WinksApplication.sUserLongitude = 0.0
        SharedPrefManager.setDoubleSharedPreference(SharedPrefManager.LOCATION_LAST_LATITUDE, 52.5)
        SharedPrefManager.setDoubleSharedPreference(SharedPrefManager.LOCATION_LAST_LONGITUDE, 13.4)
        val fragment = openMap(main)
        val (map, mapView) = googleMap(fragment)
        pumpUntil("the clusters") { markers(map).size == 2 }
        // 13.4 as a float is about 13.3999996, about 4e-7 away, which is within the 1e-5
        // tolerance.
        assertEquals(52.5, map.cameraPosition.target.latitude, 1e-5) // stored as a float
        assertEquals(13.4, map.cameraPosition.target.longitude, 1e-5)

        shadowOf(main).clickMenuItem(R.id.action_edit_mapselection)
        passTime(100)
        val dialog = fragment.childFragmentManager.findFragmentByTag("dialog") as FiltersDialogFragment
        // The map's filter dialog hides the radius slider, unlike the grid's.
        assertFalse("no radius on the map", Home.shown(dialog.view!!, R.id.llRadiusContainer))
        dialog.view!!.findViewById<View>(R.id.swMale).performClick()
        dialog.view!!.findViewById<View>(R.id.bApply).performClick()
        passTime(100)

        // the women of Berlin, Alex's own point counted out again
        pumpUntil("the reloaded map") { markers(map).size == 1 }
        tap(mapView, map, markers(map).single())
        // After the tap, the fragment's clusterCeil is 4, the same count as the rows listed next.
        assertEquals(4, fragment.clusterCeil)
        pumpUntil("the cluster's women") { listed(fragment) == 4 }
    }
}
