/*
 * Mutable holder for one notification, filled key by key through its setters by
 * NotificationDeserializer. Top-level fields sit side by side with the wink, game and partner
 * fields taken from the nested data object.
 */
package com.bellerex.models;

import com.google.gson.annotations.SerializedName;

public class Notification {

    /**
     * With the deserializer registered in ApiManager this annotation is bypassed, and setWebId
     * fills the field.
     */
    @SerializedName("_id")
    private String webId;
    private String type;
    private String message;
    private String time;

    private String winked;
    private String winkedFirstName;
    private String winkedImageUrl;
    private String location;
    /**
     * Filled from the top-level userID key.
     */
    private String gotWinked;
    /**
     * False when the JSON has no delivered key.
     */
    private boolean delivered;
    /**
     * Text from data.message, kept apart from the top-level message.
     */
    private String gameMessage;

    /**
     * Filled from the data key partnerId.
     */
    private String partnerID;
    private String partnerName;
    private String partnerImageUrl;

    /**
     * The device clock at parse time, set only when a data object was present; 0 otherwise.
     */
    private long timeMillis;

    public String getGameMessage() {
        return gameMessage;
    }

    public void setPartnerName(String partnerName) {
        this.partnerName = partnerName;
    }

    public void setPartnerID(String partnerID) {
        this.partnerID = partnerID;
    }

    public void setPartnerImageUrl(String partnerImageUrl) {
        this.partnerImageUrl = partnerImageUrl;
    }

    public void setGameMessage(String gameMessage) {
        this.gameMessage = gameMessage;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setWebId(String webId) {
        this.webId = webId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getWinkedFirstName() {
        return winkedFirstName;
    }

    public void setWinkedFirstName(String winkedFirstName) {
        this.winkedFirstName = winkedFirstName;
    }

    public void setWinkedImageUrl(String winkedImageUrl) {
        this.winkedImageUrl = winkedImageUrl;
    }

    public String getWinked() {
        return winked;
    }

    public void setWinked(String winked) {
        this.winked = winked;
    }

    public void setGotWinked(String gotWinked) {
        this.gotWinked = gotWinked;
    }

    public void setDelivered(boolean delivered) {
        this.delivered = delivered;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setLocation(String newLocation) {
        location = newLocation;
    }

    public void setTimeMillis(long timeMillis) {
        this.timeMillis = timeMillis;
    }
}
