/*
 * Stand-in for Google Play services' LocationServices (Play services, an on-device service, can't be
 * had here): hands out the fused location stand-in, which works through
 * android.location.LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
