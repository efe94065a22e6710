/*
 * Map point with a count, whose _id holds a coordinate array read as longitude then latitude;
 * either getter returns 0 when the array is null or too short.
 */
package com.bellerex.models;

import com.google.gson.annotations.SerializedName;

public class MapPoint {

    @SerializedName("_id")
    public double[] localityCoords;
    public int count;

    public double getLongitude() {
        return localityCoords != null && localityCoords.length > 0
                ? localityCoords[0]
                : 0;
    }

    public double getLatitude() {
        return localityCoords != null && localityCoords.length > 1
                ? localityCoords[1]
                : 0;
    }
}
