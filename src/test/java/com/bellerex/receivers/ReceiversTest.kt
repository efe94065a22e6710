/*
 * Tests the broadcast receivers and the dialog that handle location state: GoOnlineReceiver's
 * eight-hour alarm after boot, the local Event.Gps broadcast when a provider turns on, and
 * MainActivity asking until location is on. Each test signs in first in setUp, and idle() runs the
 * queued work after each broadcast or switch.
 */
package com.bellerex.receivers

import android.Manifest
import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.SystemClock
import android.provider.Settings
import android.support.v4.content.LocalBroadcastManager
import com.bellerex.TestSupport
import com.bellerex.TestSupport.app
import com.bellerex.TestSupport.confirm
import com.bellerex.TestSupport.idle
import com.bellerex.activities.MainActivity
import com.bellerex.dialogs.NoLocationDialogFragment
import com.bellerex.events.Event
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReceiversTest {

    @get:Rule
    val appAndServer = TestSupport.AppAndServer()
    private val locationManager get() = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    @Before
    fun setUp() = TestSupport.signIn("local-facebook-token")

    /**
     * Switches off both the GPS and network providers, so the device has no location source at
     * all.
     */
    private fun locationOff() = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .forEach { shadowOf(locationManager).setProviderEnabled(it, false) }

    @Test
    fun goOnlineReceiverWaitsEightHoursAfterBootThenRestartsLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        val receiver = ComponentName(app, GoOnlineReceiver::class.java)
        // Pausing in the settings enables the receiver.
        app.packageManager.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)

        // Boot should make the enabled receiver set an alarm rather than restart location at once.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle()
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type)
        // 8 * 3600 * 1000 is 28,800,000 ms, eight hours of elapsed realtime from the moment of the
        // broadcast.
        assertEquals(SystemClock.elapsedRealtime() + 8 * 3600 * 1000L, alarm.triggerAtTime)

        // Firing the alarm sends its pending intent, which should restart location updates.
        shadowOf(app.getSystemService(AlarmManager::class.java)).fireAlarm(alarm)
        idle()
        // Location updates at the user's interval, and the receiver is off again.
        assertEquals(listOf(600000L), shadowOf(locationManager).getLocationRequests(LocationManager.NETWORK_PROVIDER).map { it.intervalMillis })
        // After it has run once, the receiver disables itself again.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.packageManager.getComponentEnabledSetting(receiver))
    }

    @Test
    fun gpsReceiverAnnouncesLocationTurnedOn() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        locationOff()
        idle()
        var announced = 0
        // Counts every local broadcast whose action is Event.Gps's simple class name.
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { announced++ }
        }, IntentFilter(Event.Gps::class.java.simpleName))

        // Robolectric's LocationManager broadcasts PROVIDERS_CHANGED on each switch, as Android does.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        idle()
        // Turning GPS on is announced exactly once.
        assertEquals(1, announced)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        idle()
        // The count stays at 1 when GPS is turned off again.
        assertEquals("turning location off is not announced", 1, announced)
    }

    @Test
    fun mainActivityAsksToTurnLocationOnUntilItIs() {
        locationOff()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        val dialog = main.supportFragmentManager.findFragmentByTag("dialog") as NoLocationDialogFragment
        // Not cancelable, so the user cannot dismiss it without turning location on.
        assertFalse(dialog.isCancelable)
        confirm(dialog.dialog)
        idle()
        // Confirming opens the system's location source settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).nextStartedActivity.action)

        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        // The check runs again on resume; with a provider now on, the dialog is removed.
        controller.pause().resume()
        idle()
        // No fragment is left under the "dialog" tag.
        assertNull(main.supportFragmentManager.findFragmentByTag("dialog"))
    }
}
