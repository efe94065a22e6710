package com.bellerex.models;

import com.google.gson.annotations.SerializedName;

/**
 * One chat message of a game room. Gson reads the history items into it, so the field names are
 * the JSON keys; the text comes under "message". type, marginTop, bgShape and position are only
 * set on the device to lay the message out.
 */
public class ChatMessage {

    @SerializedName("message")
    private String text;
    private String messageID;
    private String userID;
    private String roomName;
    /**
     * Epoch ms.
     */
    private long time;
    /**
     * "received on server", "delivered" or "read".
     */
    private String status;

    /**
     * 1 = received, 2 = sent.
     */
    private int type;
    /**
     * In dp.
     */
    private int marginTop;
    /**
     * "tail" or "rounded".
     */
    private String bgShape;
    private int position;

    public ChatMessage() {
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * The same text as getText().
     */
    public String getMessage() {
        return text;
    }

    public String getMessageID() {
        return messageID;
    }

    public void setMessageID(String messageID) {
        this.messageID = messageID;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getRoomName() {
        return roomName;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getMarginTop() {
        return marginTop;
    }

    public void setMarginTop(int marginTop) {
        this.marginTop = marginTop;
    }

    public String getBgShape() {
        return bgShape;
    }

    public void setBgShape(String bgShape) {
        this.bgShape = bgShape;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
