/*
 * Holds an immutable snapshot of a position with its measurement accuracy, plus an optional
 * locality with its own coordinates and an address line. Values are set once by a constructor and
 * only read afterwards.
 */
package com.bellerex.models;

/**
 * User position with its locality and address
 */
public final class UserAddress {
    private final String address;
    private final String locality;
    private final double lat;
    private final double lng;
    private final double localityLng;
    private final double localityLat;
    private final double  accuracy;

    /**
     * This form records the raw position only. The locality coordinates are 0 and the locality and
     * address are null.
     */
    public UserAddress(double lat, double lng, double accuracy){
        this.lng=lng;
        this.lat=lat;
        localityLat = 0;
        localityLng = 0;
        this.accuracy = accuracy;
        locality = null;
        address = null;
    }

    /**
     * The parameters take latitude before longitude for both pairs, so callers must pass
     * localityLat before localityLng.
     */
    public UserAddress(double lat, double lng, double localityLat, double localityLng,
                       String locality,String address, double accuracy) {

        this.locality = locality;
        this.lat = lat;
        this.lng = lng;
        this.localityLng = localityLng;
        this.localityLat = localityLat;
        this.address = address;
        this.accuracy = accuracy;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public double getLocalityLng() {
        return localityLng;
    }

    public double getLocalityLat() {
        return localityLat;
    }

    public String getLocality() {
        return locality;
    }

    public String getAddress() {
        return address;
    }
}
