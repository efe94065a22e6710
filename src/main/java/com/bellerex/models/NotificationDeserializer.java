/*
 * Builds a Notification from a JSON object. It reads the top-level keys _id, message, type, time,
 * userID and delivered first. Then, if a data object exists, it reads that object's message, wink,
 * location and partner keys. Each setter runs only when its key is present, so absent keys leave
 * the Notification's defaults.
 */
package com.bellerex.models;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class NotificationDeserializer implements JsonDeserializer<Notification> {

    @Override
    public Notification deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {

        // Starts empty so that every key can be optional.
        Notification notification = new Notification();

        JsonObject notificationObject = json.getAsJsonObject();
        // Null when there is no data key; a data value that isn't an object makes this throw.
        JsonObject dataObject = notificationObject.getAsJsonObject("data");

        // The null check skips missing keys, but an explicit JSON null passes it and getAsString
        // then throws.
        JsonElement element = notificationObject.get("_id");
        if (element != null) {
            notification.setWebId(element.getAsString());
        }

        element = notificationObject.get("message");
        if (element != null) {
            notification.setMessage(element.getAsString());
        }

        element = notificationObject.get("type");
        if (element != null) {
            notification.setType(element.getAsString());
        }

        element = notificationObject.get("time");
        if (element != null) {
            notification.setTime(element.getAsString());
        }

        element = notificationObject.get("userID");
        if (element != null) {
            // userID is stored as gotWinked.
            notification.setGotWinked(element.getAsString());
        }

        element = notificationObject.get("delivered");
        if (element != null) {
            notification.setDelivered(element.getAsBoolean());
        }

        if (dataObject != null) {
            // Goes to gameMessage, not to the top-level message.
            element = dataObject.get("message");
            if (element != null) {
                notification.setGameMessage(element.getAsString());
            }

            element = dataObject.get("winkedFirstName");
            if (element != null) {
                notification.setWinkedFirstName(element.getAsString());
            }

            element = dataObject.get("location");
            if (element != null) {
                notification.setLocation(element.getAsString());
            }

            element = dataObject.get("winked");
            if (element != null) {
                notification.setWinked(element.getAsString());
            }

            element = dataObject.get("winkedImageUrl");
            if (element != null) {
                notification.setWinkedImageUrl(element.getAsString());
            }

            element = dataObject.get("partnerName");
            if (element != null) {
                notification.setPartnerName(element.getAsString());
            }

            element = dataObject.get("partnerImageUrl");
            if (element != null) {
                notification.setPartnerImageUrl(element.getAsString());
            }

            // The key is partnerId with a lowercase d.
            element = dataObject.get("partnerId");
            if (element != null) {
                notification.setPartnerID(element.getAsString());
            }

            // Stamped with the device clock rather than a JSON value, and only inside this branch,
            // e.g. a notification without data keeps timeMillis at 0.
            notification.setTimeMillis(System.currentTimeMillis());
        }

        return notification;
    }
}
