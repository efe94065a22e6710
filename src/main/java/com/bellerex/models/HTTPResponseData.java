package com.bellerex.models;

import java.util.List;

/**
 * The payload under "data" of every server response. Gson fills it by field name, so each field
 * name is its JSON key; a call sets only the fields it answers with.
 */
public class HTTPResponseData {

    private String token;
    /**
     * Token expiry, epoch ms.
     */
    private Long expires;
    private User user;
    private List<User> users;
    private List<User> neighbourhoodUsers;
    private List<Place> places;
    private Game game;
    private List<Game> games;
    /**
     * Epoch ms.
     */
    private long serverTimestamp;
    private boolean success;
    private PlaceStatus placeStatus;
    private List<FavoriteSeries> series;
    private List<ChatMessage> messages;
    private List<MapPoint> mapPoints;
    private int vcode;
    private String updateMessage;
    /**
     * "map", "age" or another value for the nearby visibility.
     */
    private String visibilityType;

    public String getToken() {
        return token;
    }

    public Long getExpires() {
        return expires;
    }

    public User getUser() {
        return user;
    }

    public List<User> getUsers() {
        return users;
    }

    public List<User> getNeighbourhoodUsers() {
        return neighbourhoodUsers;
    }

    public List<Place> getPlaces() {
        return places;
    }

    public Game getGame() {
        return game;
    }

    public List<Game> getGames() {
        return games;
    }

    public long getServerTimestamp() {
        return serverTimestamp;
    }

    public boolean isSuccess() {
        return success;
    }

    public PlaceStatus getPlaceStatus() {
        return placeStatus;
    }

    public List<FavoriteSeries> getSeries() {
        return series;
    }

    public List<ChatMessage> getMessages() {
        return messages;
    }

    public List<MapPoint> getMapPoints() {
        return mapPoints;
    }

    public int getVcode() {
        return vcode;
    }

    public String getUpdateMessage() {
        return updateMessage;
    }

    public String getVisibilityType() {
        return visibilityType;
    }
}
