/*
 * Stand-in for the Google Maps SDK's BitmapDescriptor (the served maps SDK is AndroidX-only and
 * needs Play services): a marker's icon, kept as the bitmap the map view draws.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** The icon's bitmap (the stand-in's map view draws it). */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
