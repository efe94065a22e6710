/*
 * Reports whether GPS or network location is turned on, keeping the system LocationManager in a
 * static field after the first call.
 */
package com.bellerex.managers;

import android.content.Context;

public class WinksLocationManager {

    private static android.location.LocationManager mManager;

    public static boolean isLocationEnabled(Context context) {
        // Only the first caller's context is used to fetch the service.
        if (mManager == null) {
            mManager = ((android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        }
        return mManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)
                || mManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER);
    }
}
