package com.bellerex.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.evernote.android.job.util.support.PersistableBundleCompat
import com.google.android.gms.location.LocationResult
import com.bellerex.job.WinksJobs

/**
 * Receives the fused location updates requested by LocationManager and hands each fix to the
 * location job, under the extras that LocationJob reads.
 */
class LocationUpdatesBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (LocationResult.hasResult(intent)) {
            val locationResult = LocationResult.extractResult(intent)
            for (location in locationResult.locations) {
                val bundle = PersistableBundleCompat()
                bundle.putDouble("long_exta", location.longitude)
                bundle.putDouble("lat_exta", location.latitude)
                bundle.putDouble("acc_exta", location.accuracy.toDouble())
                WinksJobs.LOCATION.startJob(bundle)
            }
        }
    }
}
