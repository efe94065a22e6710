/*
 * Stand-in for the Google Maps SDK's CameraUpdate (the served maps SDK is AndroidX-only and needs
 * Play services): the camera position a move leads to.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    final CameraPosition cameraPosition;

    CameraUpdate(CameraPosition cameraPosition) {
        this.cameraPosition = cameraPosition;
    }
}
