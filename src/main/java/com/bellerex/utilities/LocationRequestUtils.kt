/*
 * Builds balanced-power LocationRequests and records in SharedPrefManager whether the fast,
 * first-fix intervals from Config are active.
 */
package com.bellerex.utilities

import com.google.android.gms.location.LocationRequest
import com.bellerex.config.Config
import com.bellerex.managers.SharedPrefManager

/**
 * Helper for creating [LocationRequest].
 */
fun createLocationRequest(updateInterval: Int, updateFastestInterval: Int,
        displacementMeters: Float?): LocationRequest {
    return LocationRequest().apply {
        interval = updateInterval.toLong()
        fastestInterval = updateFastestInterval.toLong()
        // When null, smallest displacement is left at LocationRequest's default.
        displacementMeters?.let { smallestDisplacement = it }
        priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
    }.also {
        SharedPrefManager.locationFastMode = false
    }
}

fun fastLocationRequest(): LocationRequest {
    return createLocationRequest(
            Config.LOCATION_UPDATE_INTERVAL_FIRST,
            Config.LOCATION_UPDATE_INTERVAL_FASTEST_FIRST,
            null
    ).also {
        // This runs after the inner call has stored false, so the flag ends up true.
        SharedPrefManager.locationFastMode = true
    }
}
