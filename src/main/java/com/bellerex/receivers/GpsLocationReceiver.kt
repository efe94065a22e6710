/*
 * Turns system location provider changes into an in-app event. When the providers-changed
 * broadcast arrives, fine location permission is granted and location is reported enabled, it
 * sends the Gps event over the local broadcast bus; otherwise it does nothing.
 */
package com.bellerex.receivers

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.support.v4.app.ActivityCompat
import android.support.v4.content.LocalBroadcastManager
import com.bellerex.events.Event
import com.bellerex.managers.WinksLocationManager

class GpsLocationReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        if (action.matches("android.location.PROVIDERS_CHANGED".toRegex())) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return
            }
            if (WinksLocationManager.isLocationEnabled(context)) {
                val event = Event.Gps.intent()
                LocalBroadcastManager.getInstance(context).sendBroadcast(event)
            }
        }
    }
}
