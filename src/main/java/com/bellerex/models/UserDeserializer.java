/*
 * Builds a User from a JSON user object for Gson, copying each known key into the matching setter
 * only when the key is present, so absent keys keep the User's defaults; mapVisible is the
 * exception and falls back to true. The edited, settings and facebook sub-objects are read only
 * when they really are JSON objects. A nested game is handed back to the Gson context, and only
 * when the deserializer was built with deserializeGames set. Picture entries go through
 * storeImages, which filters them and stores the list on the user; deserialize then sorts that
 * list and takes the first picture's URL as the profile image, with a top-level imageUrl as the
 * fallback.
 */
package com.bellerex.models;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UserDeserializer implements JsonDeserializer<User> {

    /**
     * Fixed at construction: when false, any "game" key is ignored, so the same JSON yields a User
     * without a Game.
     */
    private boolean deserializeGames;

    public UserDeserializer(boolean deserializeGames) {
        this.deserializeGames = deserializeGames;
    }

    @Override
    public User deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

        User user = new User();

        // getAsJsonObject casts the element, so input that is not a JSON object throws here rather
        // than reaching the null check below.
        JsonObject userObject = json.getAsJsonObject();
        if(userObject != null) {
            JsonElement element;

            element = userObject.get("_id");
            if (element != null)
                user.setWebId(element.getAsString());

            // context.deserialize routes the nested object through whatever adapter Gson has for
            // Game, which can include another custom deserializer.
            if (deserializeGames) {
                element = userObject.get("game");
                if (element != null) {
                    Game game = context.deserialize(element, Game.class);
                    user.setGame(game);
                }
            }

            element = userObject.get("withinPlayableRange");
            if (element != null)
                user.setWithinPlayableRange(element.getAsBoolean());

            element = userObject.get("firstLogin");
            if (element != null)
                user.setFirstLogin(element.getAsBoolean());

            // getAsString also accepts a numeric primitive and returns its text, so a millisecond
            // count of 1500 is stored as the string "1500".
            element = userObject.get("createdMillis");
            if (element != null)
                user.setCreated(element.getAsString());

            element = userObject.get("phoneNumber");
            if(element != null)
                user.setPhoneNumber(element.getAsString());

            element = userObject.get("age");
            if (element != null)
                user.setAge(element.getAsInt());

            // Unlike the other keys, an absent mapVisible does not leave the default; the user
            // becomes visible on the map.
            element = userObject.get("mapVisible");
            if (element != null) {
                user.setMapVisible(element.getAsBoolean());
            }
            else {
                // if mapVisible is unset, default it to true
                user.setMapVisible(true);
            }

            element = userObject.get("undeliveredNotificationsCount");
            if(element != null)
                user.setUndeliveredNotificationsCount(element.getAsInt());

            element = userObject.get("address");
            if(element != null)
                user.setAddress(element.getAsString());

            element = userObject.get("place");
            if (element != null)
                user.setPlace(element.getAsString());

            element = userObject.get("locality");
            if (element != null)
                user.setLocality(element.getAsString());

            // getAsJsonObject returns null when the key is missing, so a user without
            // localityCoords simply skips the coordinate block.
            JsonObject localityCoords = userObject.getAsJsonObject("localityCoords");
            if (localityCoords != null) {

                JsonArray coordinates = localityCoords.getAsJsonArray("coordinates");

                if (coordinates != null) {

                    // Coordinates are stored as [longitude, latitude]
                    JsonArray jsonArray = coordinates.getAsJsonArray();
                    // Arrays with fewer than two entries leave latitude and longitude unset; extra
                    // entries beyond index 1 are ignored.
                    if (jsonArray.size() > 1) {
                        // Index 1 is latitude because of the [longitude, latitude] order: for
                        // [13.4, 52.5] latitude becomes 52.5 and longitude 13.4.
                        double localityLatitude = jsonArray.get(1).getAsDouble();
                        double localityLongitude = jsonArray.get(0).getAsDouble();
                        user.setLocalityLatitude(localityLatitude);
                        user.setLocalityLongitude(localityLongitude);
                    }
                }
            }

            element = userObject.get("status");
            if (element != null)
                user.setStatus(element.getAsString());

            element = userObject.get("firstName");
            if (element != null)
                user.setFirstName(element.getAsString());


            List<ProfilePicture> profilePictures = null;
            // A JSON null is no array, so it is read as no pictures.
            JsonArray userPictures = userObject.get("pictures") instanceof JsonArray ? userObject.getAsJsonArray("pictures") : null;
            // At this point userPictures is a JsonArray or null, and storeImages always returns a
            // list, never null.
            if (userPictures != null && !userPictures.isJsonNull()) {

                profilePictures = storeImages(userPictures, user);
                if(!profilePictures.isEmpty()) {
                    // Sort images
                    Collections.sort(profilePictures);
                    // Collections.sort relies on ProfilePicture's own natural order, so whichever
                    // picture that order puts first supplies the profile image URL.
                    user.setProfileImageUrl(profilePictures.get(0).getImageUrl());
                }
            }

            // If pictures is empty we default to setting imageUrl value
            if((profilePictures == null || profilePictures.isEmpty()) && userObject.get("imageUrl") != null) {
                // Covers both a missing pictures key and an array in which no entry survived
                // storeImages; for example, pictures [] with imageUrl "x" yields profile image
                // "x".
                user.setProfileImageUrl(userObject.get("imageUrl").getAsString());
            }

            element = userObject.get("lastName");
            if (element != null)
                user.setLastName(element.getAsString());

            element = userObject.get("email");
            if (element != null)
                user.setEmail(element.getAsString());

            element = userObject.get("edited");
            // A non-object value such as a string or JSON null is skipped here, where a direct
            // getAsJsonObject would throw a cast error.
            if (element != null && element.isJsonObject()) {

                JsonObject editedObject = userObject.getAsJsonObject("edited");

                if (editedObject != null) {

                    element = editedObject.get("aboutMe");
                    if (element != null)
                        user.setAboutMe(element.getAsString());

                    element = editedObject.get("work");
                    if (element != null)
                        user.setEditedWork(element.getAsString());

                    element = editedObject.get("education");
                    if (element != null)
                        user.setEditedEducation(element.getAsString());

                    element = editedObject.get("location");
                    if (element != null)
                        user.setEditedLocation(element.getAsString());
                }
            }

            element = userObject.get("settings");
            // Each settings value is optional, so a partial settings object updates only the
            // fields it contains.
            if (element != null && element.isJsonObject()) {

                JsonObject settingsObject = userObject.getAsJsonObject("settings");

                if (settingsObject != null) {

                    element = settingsObject.get("mapWinkableRange");
                    if (element != null)
                        user.setMapWinkableRange(element.getAsInt());

                    element = settingsObject.get("invitesFunctional");
                    if (element != null)
                        user.setInvitesFunctional(element.getAsBoolean());

                    element = settingsObject.get("locationUpdateInterval");
                    if (element != null)
                        user.setLocationUpdateInterval(element.getAsInt());

                    element = settingsObject.get("ageVisible");
                    if (element != null)
                        user.setAgeVisible(element.getAsBoolean());

                }

            }

            element = userObject.get("facebook");
            // The Facebook work details sit one level deeper, in facebook.work, and are again read
            // only when that value is an object.
            if (element != null && element.isJsonObject()) {

                JsonObject facebookObject = userObject.getAsJsonObject("facebook");

                if (facebookObject != null) {

                    element = facebookObject.get("work");
                    if (element != null && element.isJsonObject()) {

                        JsonObject facebookWorkObject = facebookObject.getAsJsonObject("work");

                        if (facebookWorkObject != null) {

                            element = facebookWorkObject.get("employer");
                            if (element != null)
                                user.setWorksAtEmployer(element.getAsString());

                            element = facebookWorkObject.get("position");
                            if (element != null)
                                user.setWorksAtPosition(element.getAsString());
                        }
                    }

                    element = facebookObject.get("id");
                    if (element != null)
                        user.setFacebookId(element.getAsString());

                    element = facebookObject.get("name");
                    if (element != null)
                        user.setFacebookName(element.getAsString());

                    element = facebookObject.get("profileLink");
                    if (element != null)
                        user.setProfileLink(element.getAsString());

                    element = facebookObject.get("education");
                    if (element != null)
                        user.setEducation(element.getAsString());

                    element = facebookObject.get("location");
                    if(element != null)
                        user.setLocationFromFb(element.getAsString());

                    element = facebookObject.get("gender");
                    if (element != null)
                        user.setGender(element.getAsString());
                }
            }
        }
        // With an empty object the result still has mapVisible set to true and every other field
        // at its default.
        return user;
    }

    /**
     * Converts each picture entry, keeping only objects that carry both imageUrl and ordering, and
     * also stores the kept list on the user as a side effect.
     */
    private List<ProfilePicture> storeImages(JsonArray userPictures, User user) {
        List<ProfilePicture> profilePictures = new ArrayList<>();

        // Loop through json array
        for (JsonElement el : userPictures) {
            if(el != null) {
                // An array element that is not an object makes getAsJsonObject throw, which aborts
                // the whole deserialization.
                JsonObject jsonPicture = el.getAsJsonObject();
                // Entries missing either key are silently dropped: [{imageUrl:"a", ordering:2},
                // {imageUrl:"b"}] keeps only picture "a" with ordering 2.
                if(jsonPicture != null && jsonPicture.get("imageUrl") != null && jsonPicture.get("imageUrl").getAsString() != null && jsonPicture.get("ordering") != null) {

                    ProfilePicture picture = new ProfilePicture();

                    String imageUrl = jsonPicture.get("imageUrl").getAsString();
                    picture.setImageUrl(imageUrl);

                    int ordering = jsonPicture.get("ordering").getAsInt();
                    picture.setOrdering(ordering);

                    // type and imageFilename are optional; note that the JSON key imageFilename
                    // maps to the filename property.
                    if(jsonPicture.get("type") != null && jsonPicture.get("type").getAsString() != null) {
                        picture.setType(jsonPicture.get("type").getAsString());
                    }

                    if(jsonPicture.get("imageFilename") != null && jsonPicture.get("imageFilename").getAsString() != null) {
                        picture.setFilename(jsonPicture.get("imageFilename").getAsString());
                    }

                    profilePictures.add(picture);
                }
            }
        }

        // The list is set even when empty, so the user always ends up with a non-null picture list
        // when a pictures array was present.
        user.setProfilePictures(profilePictures);
        return profilePictures;
    }
}
