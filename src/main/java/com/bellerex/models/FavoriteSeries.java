/*
 * Gson model for a series, read with its id from the _id key and an image URL, plus a favorite
 * flag that callers can change.
 */
package com.bellerex.models;

import com.google.gson.annotations.SerializedName;

public class FavoriteSeries {
    @SerializedName("_id")
    private String webId;
    private String imageUrl;
    private boolean isFavorite;

    public String getWebId() {
        return webId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public void setIsFavorite(boolean isFavorite) {
        this.isFavorite = isFavorite;
    }
}
