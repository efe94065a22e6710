/*
 * Stand-in for the Google Maps SDK's BitmapDescriptorFactory (the served maps SDK is AndroidX-only
 * and needs Play services): marker icons from bitmaps.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image);
    }
}
