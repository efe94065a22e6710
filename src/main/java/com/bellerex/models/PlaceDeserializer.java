/*
 * Builds a Place from a server JSON object for Gson. Scalar keys are copied onto the Place only
 * when present, so an absent key leaves that Place default untouched. The "photos" array is walked
 * to hand each image url and its ordering to the Place. The "users" array is scanned for the
 * logged-in user's web id to mark a check-in. That last step reads the logged-in user from the app
 * database through the application singleton and the configured user id, so both must be ready
 * before Gson parses a place.
 */
package com.bellerex.models;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.bellerex.WinksApplication;
import com.bellerex.config.Config;
import com.bellerex.helpers.DatabaseOpenHelper;

import java.lang.reflect.Type;

public class PlaceDeserializer implements JsonDeserializer<Place> {
    @Override
    public Place deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // The Place is created before any key is read, so it is returned even when no known key
        // appears in the JSON.
        Place place = new Place();
        JsonObject jsonObject = json.getAsJsonObject();

        if(jsonObject != null) {
            // JsonObject.get returns null for a missing key, and each null check here skips that
            // setter so the field keeps its default.
            JsonElement element = jsonObject.get("_id");
            if(element != null) {
                String webID = element.getAsString();

                place.setWebId(webID);
            }
            element = jsonObject.get("name");
            if(element != null) {
                String name = element.getAsString();

                place.setName(name);
            }
            element = jsonObject.get("address");
            if(element != null) {
                String address = element.getAsString();

                place.setAddress(address);
            }
            element = jsonObject.get("type");
            if(element != null) {
                String type = element.getAsString();

                place.setType(type);
            }
            // getAsInt also accepts a numeric string, so "likes": "12" and "likes": 12 both store
            // 12.
            element = jsonObject.get("likes");
            if(element != null) {
                int likes = element.getAsInt();

                place.setLikes(likes);
            }
            element = jsonObject.get("isFavorite");
            if(element != null) {
                boolean isFavorite = element.getAsBoolean();

                place.setFavorite(isFavorite);
            }

            // Only an array value is passed on; any other JSON type under "photos" or "users" is
            // ignored rather than parsed.
            JsonElement placePhotosElement = jsonObject.get("photos");
            if(placePhotosElement != null && placePhotosElement.isJsonArray()) {
                JsonArray placePhotos = placePhotosElement.getAsJsonArray();
                parsePhotos(place,placePhotos);
            }
            JsonElement placeUsersElement = jsonObject.get("users");
            if(placeUsersElement != null && placeUsersElement.isJsonArray()) {
                JsonArray placeUsers = placeUsersElement.getAsJsonArray();
                checkUserCheckIn(place,placeUsers);
            }
        }

        return place;
    }
    private void parsePhotos(Place place, JsonArray placePhotos) {
        if(placePhotos!=null) {
            for (JsonElement el : placePhotos) {
                if (el != null) {
                    JsonObject jsonPicture = el.getAsJsonObject();
                    if (jsonPicture != null) {
                        JsonElement element = jsonPicture.get("imageUrl");
                        // A photo entry without "imageUrl" is still forwarded, with a null url and
                        // its ordering.
                        String imageUrl = null;
                        if (element != null) {
                            if (element.getAsString() != null) {
                                imageUrl = element.getAsString();
                            }
                        }
                        // Entries without an "ordering" key get 3, so {"imageUrl":"a"} is stored
                        // as url "a" at ordering 3.
                        int ordering = 3;
                        element = jsonPicture.get("ordering");
                        if (element != null) {
                            ordering = element.getAsInt();
                        }
                        setPictureUrlWithOrdering(place, imageUrl, ordering);
                    }
                }
            }
        }
    }
    /**
     * Each array element is read as a string user id and compared with the logged-in user's web
     * id. The method returns at the first match, so later entries are never read. With no match,
     * the check-in flag is left at whatever the Place already holds.
     */
    private void checkUserCheckIn(Place place, JsonArray placeUsers) {
        if(placeUsers!=null) {
            for (JsonElement el : placeUsers) {
                if (el != null) {
                    final Context context = WinksApplication.INSTANCE;
                    final DatabaseOpenHelper db =
                            DatabaseOpenHelper.Companion.getInstance(context);

                    // The logged-in user is loaded from the database inside the loop, so the
                    // lookup runs once for every element until a match is found.
                    User loggedUser = db.getUserById(Config.INSTANCE.getAPP_USER_ID());
                    String loggedUserWebID = loggedUser.getWebId();
                    String userID = el.getAsString();

                    if (userID.equals(loggedUserWebID)) {  // user checked in
                        place.setUserCheckedIn(true);
                        return;
                    }
                }
            }
        }
    }


    /**
     * This is a public pass-through, so all photo data parsed above reaches the Place through this
     * single call.
     */
    public void setPictureUrlWithOrdering(Place place, String imageUrl, int ordering) {
        place.setImageUrlwithOrdering(imageUrl, ordering);
    }
}
