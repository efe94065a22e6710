package com.bellerex.models;

/**
 * No setters: both flags are only filled by field reflection and default to false.
 */
public class PlaceStatus {
    /**
     * This holds if place is favorite and if user check in place
     */
    private boolean userFavorite;
    private boolean userCheckedIn;

    public boolean isFavorite() {
        return userFavorite;
    }

    public boolean isUserCheckedIn() {
        return userCheckedIn;
    }
}
