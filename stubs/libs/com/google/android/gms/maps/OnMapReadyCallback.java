/*
 * Stand-in for the Google Maps SDK's OnMapReadyCallback (the served maps SDK is AndroidX-only and
 * needs Play services).
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
