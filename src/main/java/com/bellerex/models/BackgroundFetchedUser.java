/*
 * Gson model whose only field, a Facebook id, is read from the JSON _id key.
 */
package com.bellerex.models;

import com.google.gson.annotations.SerializedName;

public class BackgroundFetchedUser {
    @SerializedName("_id")
    private String facebookId;

    public String getFacebookId() {
        return facebookId;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }
}
