/*
 * Keeps location tracking going. On device boot it arms a one-shot wakeup alarm eight hours out (8
 * × 60 × 60 × 1000 = 28,800,000 ms) that targets this same receiver. Any other broadcast it gets,
 * including that alarm, starts location updates with the request stored in the database.
 */
package com.bellerex.receivers

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import com.bellerex.helpers.DatabaseOpenHelper
import com.bellerex.managers.LocationManager

class GoOnlineReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {

        val EIGHT_HOURS_IN_MS: Long = 1000 * 60 * 60 * 8
        if (intent != null && intent.action != null
                && intent.action == Intent.ACTION_BOOT_COMPLETED) {
            // Set the alarm here.
            val alarmMgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

            // The alarm intent carries no action, so when it fires it goes to the else branch
            // below.
            val receiverIntent = Intent(context, GoOnlineReceiver::class.java)
            val alarmIntent = PendingIntent.getBroadcast(context, 0, receiverIntent, 0)
            alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + EIGHT_HOURS_IN_MS, alarmIntent)

        } else {
            val databaseHelper = DatabaseOpenHelper.getInstance(context)
            val locationManager = LocationManager(context)
            val request = databaseHelper.locationRequest
            locationManager.startLocationUpdates(request)
        }
    }
}
