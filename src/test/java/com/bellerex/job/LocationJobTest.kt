/*
 * Tests the location path from permission to server: asking for the permission with a rationale
 * and a retry snackbar, the switch from fast updates to the user's interval after the first fix,
 * positions and reverse-geocoded addresses posted to the server, and holding back an inaccurate
 * first fix. BerlinGeocoder replaces the platform Geocoder so addresses depend only on latitude.
 * setUp signs in and enables the network provider before each test, and fixes are fed with
 * TestSupport.feedFix. requestIntervals reads the requests registered on the network provider,
 * which shows which update mode is active.
 */
package com.bellerex.job

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.support.v7.widget.RecyclerView
import android.view.View
import com.bellerex.R
import com.bellerex.TestSupport
import com.bellerex.TestSupport.app
import com.bellerex.TestSupport.confirm
import com.bellerex.TestSupport.idle
import com.bellerex.TestSupport.pumpUntil
import com.bellerex.TestSupport.server
import com.bellerex.WinksApplication
import com.bellerex.activities.MainActivity
import com.bellerex.config.Config
import com.bellerex.dialogs.PermissionDialogFragment
import com.bellerex.helpers.DatabaseOpenHelper
import com.bellerex.managers.SharedPrefManager
import com.bellerex.server.User
import java.util.Locale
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
import org.robolectric.annotation.Config as RobolectricConfig
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@RunWith(RobolectricTestRunner::class)
@RobolectricConfig(shadows = [LocationJobTest.BerlinGeocoder::class])
class LocationJobTest {

    /** The device's geocoding service for these tests: every point lies on Alexanderplatz, Berlin, or north of 53° in open country. */
    @Implements(Geocoder::class)
    class BerlinGeocoder {
        /**
         * Any latitude under 53 maps to a Berlin address with a locality; 53 or more maps to an
         * address with no locality.
         */
        @Implementation
        fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> = if (latitude < 53)
                listOf(Address(Locale.GERMANY).apply { locality = "Berlin"; setAddressLine(0, "Alexanderplatz 1") })
                else listOf(Address(Locale.GERMANY).apply { setAddressLine(0, "Feldweg 1") })

        /**
         * Forward geocoding only knows "Berlin"; every other name gives an empty list.
         */
        @Implementation
        fun getFromLocationName(locationName: String, maxResults: Int): List<Address> =
                if (locationName == "Berlin") listOf(Address(Locale.GERMANY).apply { latitude = 52.5167; longitude = 13.3833 }) else emptyList()
    }

    @get:Rule
    val appAndServer = TestSupport.AppAndServer()
    private val locationManager get() = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    @Before
    fun setUp() {
        // Signing in before each test gives the server a user for me() to find.
        TestSupport.signIn("local-facebook-token")
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
    }

    private fun me(): User = server { users.values.first { it.account.accessToken == "local-facebook-token" } }

    /**
     * One entry per registered location request, so a list of one value shows that exactly one
     * request is active.
     */
    private fun requestIntervals() = shadowOf(locationManager).getLocationRequests(LocationManager.NETWORK_PROVIDER).map { it.intervalMillis }

    @Test
    fun permissionIsExplainedRequestedAndRetriedFromTheSnackbar() {
        // With the rationale flag on, MainActivity shows PermissionDialogFragment before asking
        // the system.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Confirming the rationale dialog must lead to a permission request with MainActivity's
        // location request code; this is checked again after the retry.
        fun acceptRationale() {
            confirm((main.supportFragmentManager.findFragmentByTag("dialog") as PermissionDialogFragment).dialog)
            idle()
            assertEquals(MainActivity.REQUEST_CODE_LOCATION, shadowOf(main).lastRequestedPermission.requestCode)
        }
        acceptRationale()

        // A denial is reported by calling the activity's callback directly, which should bring up
        // the retry snackbar.
        main.onRequestPermissionsResult(MainActivity.REQUEST_CODE_LOCATION, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_DENIED))
        pumpUntil("the retry snackbar") { main.window.decorView.findViewById<View>(R.id.snackbar_action)?.isShown == true }
        // The snackbar action shows the rationale again, so acceptRationale can run a second time.
        main.window.decorView.findViewById<View>(R.id.snackbar_action).performClick()
        idle()
        acceptRationale()

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Once granted, the same callback starts location updates.
        main.onRequestPermissionsResult(MainActivity.REQUEST_CODE_LOCATION, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_GRANTED))
        pumpUntil("location updates") { requestIntervals().isNotEmpty() }
    }

    @Test
    fun fixesReachTheServerAsPositions() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The permission is granted before the activity starts, so updates begin without any
        // dialog.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // No fix is known yet: updates start in fast mode, every 5 s at most every 2 s.
        pumpUntil("fast location updates, not ${requestIntervals()}") { requestIntervals() == listOf(Config.LOCATION_UPDATE_INTERVAL_FIRST.toLong()) }

        // The first fix goes straight to the server and to the saved last location.
        TestSupport.feedFix(52.5200, 13.4050, 30f, atMinute = 1)
        assertEquals(52.5200, me().lat!!, 0.0)
        assertEquals(13.4050, me().lng!!, 0.0)
        assertTrue(WinksApplication.sHasGotInitialLocation)
        assertEquals(52.5200, SharedPrefManager.getDoubleSharedPreference(SharedPrefManager.LOCATION_LAST_LATITUDE), 1e-5)
        // Fast mode ends: the updates go on at the user's interval.
        assertFalse(SharedPrefManager.locationFastMode)
        // 600000 ms is the ten-minute interval that replaces the fast request once fast mode ends.
        assertEquals(listOf(600000L), requestIntervals())
        // Event.FirstLocation reaches the home grid, which loads the people around the fix.
        val grid = main.findViewById<RecyclerView>(R.id.gridRecyclerView)
        // The grid counts as loaded once its adapter has at least one item.
        pumpUntil("the home grid") { (grid.adapter?.itemCount ?: 0) > 0 }

        // After the first fix, fixes are reverse geocoded.
        TestSupport.feedFix(52.5219, 13.4132, 20f, atMinute = 20)
        assertEquals(52.5219, me().lat!!, 0.0)
        assertEquals("Berlin", me().locality)
        assertEquals("Alexanderplatz 1", me().address)
        // 52.5167 comes from BerlinGeocoder.getFromLocationName("Berlin"): the locality is
        // geocoded forward to find its coordinates.
        assertEquals(52.5167, me().localityLat!!, 0.0)
        assertEquals("Berlin", SharedPrefManager.getStringSharedPreference(SharedPrefManager.LOCALITY_KEY))
        // The locality also lands in the local database row for the app's user.
        assertEquals("Berlin", DatabaseOpenHelper.getInstance(app).getUserById(Config.APP_USER_ID)!!.locality)

        // A fix in open country has an address but no locality.
        TestSupport.feedFix(53.2, 13.4, 20f, atMinute = 40)
        assertEquals(53.2, me().lat!!, 0.0)
        // Latitude 53.2 is not under 53, so the geocoder returns only the address line, with no
        // locality.
        assertEquals("Feldweg 1", me().address)
    }

    @Test
    fun aLastKnownFixStartsTheHomeGridAtOnce() {
        // A last known fix stamped with the current time is taken at start-up, so the grid loads
        // before any update arrives.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, Location(LocationManager.NETWORK_PROVIDER).apply {
            latitude = 52.5200; longitude = 13.4050; accuracy = 40f; time = System.currentTimeMillis()
        })
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        val grid = main.findViewById<RecyclerView>(R.id.gridRecyclerView)
        pumpUntil("the home grid") { (grid.adapter?.itemCount ?: 0) > 0 }
        assertEquals(13.4050, WinksApplication.sUserLongitude, 0.0)
        // With a fix in hand the updates start at the user's interval.
        assertEquals(listOf(600000L), requestIntervals())
    }

    @Test
    fun anInaccurateFirstFixWaitsForOneMore() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Starts fast updates directly, without MainActivity, so only the accuracy rule is
        // exercised.
        com.bellerex.managers.LocationManager(app).startLocationUpdates(com.bellerex.utilities.fastLocationRequest())

        TestSupport.feedFix(52.50, 13.40, 250f, atMinute = 1)
        // A 250 m accuracy is too coarse to be posted, so the server user still has no latitude.
        assertNull("a 250 m fix is held back", me().lat)
        TestSupport.feedFix(52.51, 13.41, 300f, atMinute = 2)
        assertEquals("the next one is taken as it is", 52.51, me().lat!!, 0.0)
        // Accepting the second fix resets the bad-location counter to 0.
        assertEquals(0, SharedPrefManager.badLocationCounter)
    }
}
