/*
 * Stand-in for Google Play services' LocationResult (Play services, an on-device service, can't be
 * had here): the fix that android.location.LocationManager puts in the PendingIntent's intent
 * (extra LocationManager.KEY_LOCATION_CHANGED), as the fused location stand-in hands requests on
 * to it.
 */
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import java.util.Collections;
import java.util.List;

public final class LocationResult {

    private final List<Location> locations;

    private LocationResult(List<Location> locations) {
        this.locations = locations;
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(LocationManager.KEY_LOCATION_CHANGED);
    }

    public static LocationResult extractResult(Intent intent) {
        if (!hasResult(intent)) {
            return null;
        }
        Location location = intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
        return new LocationResult(Collections.singletonList(location));
    }

    public List<Location> getLocations() {
        return locations;
    }
}
