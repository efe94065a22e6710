/*
 * Requests fused location updates that arrive as broadcasts at LocationUpdatesBroadcastReceiver,
 * stops those updates, and reads the provider's last known location. startLocationUpdates disables
 * GoOnlineReceiver and then registers locationPendingIntent. stopLocationUpdates unregisters by
 * passing an equivalent PendingIntent, so both calls must build it the same way.
 */
package com.bellerex.managers

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Task
import com.bellerex.WinksApplication
import com.bellerex.receivers.GoOnlineReceiver
import com.bellerex.receivers.LocationUpdatesBroadcastReceiver

class LocationManager(private val context: Context) {

    private val fusedLocationClient: FusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context)

    /**
     * A new intent is built on every read. Because the component, the action and request code 0
     * stay the same, each read matches the earlier PendingIntent, and FLAG_UPDATE_CURRENT reuses
     * that one instead of creating a second.
     */
    internal val locationPendingIntent: PendingIntent
        get() {
            val intent = Intent(WinksApplication, LocationUpdatesBroadcastReceiver::class.java)
            intent.action = "com.google.android.gms.location.sample.locationupdatespendingintent.action.PROCESS_UPDATES"
            return PendingIntent.getBroadcast(WinksApplication, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        }

    fun startLocationUpdates(locationRequest: LocationRequest): Task<Void> {
        changeReceiverState(GoOnlineReceiver::class.java, PackageManager.COMPONENT_ENABLED_STATE_DISABLED)
        return fusedLocationClient.requestLocationUpdates(locationRequest, locationPendingIntent)
    }

    fun stopLocationUpdates() {
        fusedLocationClient.removeLocationUpdates(locationPendingIntent)
    }

    fun getLastLocation(): Task<Location> = fusedLocationClient.lastLocation

    /**
     * DONT_KILL_APP keeps the app's process running when the component's enabled state changes.
     */
    private fun changeReceiverState(receiverClass: Class<*>, setting: Int) {
        val receiver = ComponentName(context, receiverClass)
        context.packageManager.setComponentEnabledSetting(
            receiver,
            setting,
            PackageManager.DONT_KILL_APP
        )
    }
}
