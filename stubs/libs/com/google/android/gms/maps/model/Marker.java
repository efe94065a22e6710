/*
 * Stand-in for the Google Maps SDK's Marker (the served maps SDK is AndroidX-only and needs Play
 * services): a marker on a GoogleMap, kept in the map's list of markers until removed.
 */
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {

    private final LatLng position;
    private final BitmapDescriptor icon;
    private final Collection<Marker> mapMarkers;

    /** Made by GoogleMap.addMarker; mapMarkers is the map's list of markers. */
    public Marker(MarkerOptions options, Collection<Marker> mapMarkers) {
        this.position = options.getPosition();
        this.icon = options.getIcon();
        this.mapMarkers = mapMarkers;
    }

    public LatLng getPosition() {
        return position;
    }

    /** The marker's icon, null for the default marker (the stand-in's map view draws it). */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void remove() {
        mapMarkers.remove(this);
    }
}
