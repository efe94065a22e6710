/*
 * Stand-in for Google Play services' FusedLocationProviderClient (Play services, an on-device
 * service, can't be had here): hands the requests on to android.location.LocationManager (which
 * Robolectric shadows, so fixes fed there reach the app). A request's priority picks the provider
 * (high accuracy: gps; balanced and low power: network; no power: passive), its interval is the
 * minimum time, with no minimum distance; the last location is the newest last known fix of all
 * providers.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FusedLocationProviderClient {

    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, PendingIntent callbackIntent) {
        try {
            locationManager().requestLocationUpdates(provider(request.getPriority()), request.getInterval(), 0f, callbackIntent);
            return Tasks.forResult(null);
        } catch (SecurityException | IllegalArgumentException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Void> removeLocationUpdates(PendingIntent callbackIntent) {
        locationManager().removeUpdates(callbackIntent);
        return Tasks.forResult(null);
    }

    public Task<Location> getLastLocation() {
        try {
            LocationManager locationManager = locationManager();
            Location newest = null;
            for (String provider : locationManager.getAllProviders()) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
            return Tasks.forResult(newest);
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
    }

    private LocationManager locationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private static String provider(int priority) {
        switch (priority) {
            case LocationRequest.PRIORITY_HIGH_ACCURACY:
                return LocationManager.GPS_PROVIDER;
            case LocationRequest.PRIORITY_NO_POWER:
                return LocationManager.PASSIVE_PROVIDER;
            default:
                return LocationManager.NETWORK_PROVIDER;
        }
    }
}
