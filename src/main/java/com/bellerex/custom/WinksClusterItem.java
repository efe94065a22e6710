package com.bellerex.custom;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;
import com.bellerex.models.MapPoint;

/**
 * Map cluster item built from a MapPoint's coordinates and count.
 */
public class WinksClusterItem implements ClusterItem {
    /** The position of this marker. */
    private final LatLng mPosition;
    /** The count taken from the MapPoint. */
    private final int mCount;

    /**
     * Allocates a new WinksClusterItem.
     * @param mapPoint the MapPoint that the ClusterItem represents.
     */
    public WinksClusterItem(MapPoint mapPoint) {
        mPosition = new LatLng(mapPoint.getLatitude(), mapPoint.getLongitude());
        this.mCount = mapPoint.count;
    }

    /**
     * Returns the position of this marker.
     * @return mPosition the latitude and longitude of this marker.
     */
    @Override
    public LatLng getPosition() {
        return mPosition;
    }

    /** Returns null. */
    @Override
    public String getTitle() {
        // Markers get no title or snippet.
        return null;
    }

    /** Returns null. */
    @Override
    public String getSnippet() {
        return null;
    }

    /** Items are equal when their positions are equal. */
    @Override
    public boolean equals(Object object) {
        // Equality and the hash code use only the position, so points at the same coordinates with
        // different counts are equal and collapse in hashed collections; the two methods must stay
        // in step.
        if (!(object instanceof WinksClusterItem)) {
            return false;
        }
        WinksClusterItem other = (WinksClusterItem) object;
        return mPosition.equals(other.getPosition());
    }

    /**
     * Get HashCode of position for Hash storage.
     * @return HashCode of mPosition
     */
    @Override
    public int hashCode() {
        return mPosition.hashCode();
    }
}
