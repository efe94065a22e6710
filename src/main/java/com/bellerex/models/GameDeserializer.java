/*
 * Turns one game JSON object into a Game by reading its fields and passing them all to
 * GameFactory.createGame. Room participants are parsed with a separate Gson whose UserDeserializer
 * is built with false. The result and gifs go through the calling context.
 */
package com.bellerex.models;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GameDeserializer implements JsonDeserializer<Game> {

    @Override
    public Game deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {

        // Built anew for every game deserialized.
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(User.class, new UserDeserializer(false));
        Gson participantGson = gsonBuilder.create();

        JsonObject gameObject = json.getAsJsonObject();
        // The keys _id, type, state, unreadMessages, duration and initiatorID are required: get
        // returns null for a missing key, and the getAs call then throws NullPointerException.
        String webId = gameObject.get("_id").getAsString();
        GameType type = GameType.fromValue(gameObject.get("type").getAsString());
        GameState state = GameState.fromValue(gameObject.get("state").getAsString());
        String started = null;
        // has() is also true for an explicit JSON null, on which getAsString throws.
        if (gameObject.has("started")) {
            started = gameObject.get("started").getAsString();
        }
        int unreadMessages = gameObject.get("unreadMessages").getAsInt();
        long duration = gameObject.get("duration").getAsLong();
        String initiatorId = gameObject.get("initiatorID").getAsString();

        // Stays null when the key is absent, unlike gifs below, which default to an empty list.
        List<User> roomParticipants = null;
        if (gameObject.has("roomParticipants")) {
            Type participantType = new TypeToken<ArrayList<User>>(){}.getType();
            roomParticipants = participantGson.fromJson(gameObject.getAsJsonArray("roomParticipants"), participantType);
        }

        Result result = null;
        if (gameObject.has("result")) {
            result = context.deserialize(gameObject.get("result"), Result.class);
        }

        String roomName = null;
        if (gameObject.has("roomName")) {
            roomName = gameObject.get("roomName").getAsString();
        }

        String place = null;
        if (gameObject.has("place")) {
            place = gameObject.get("place").getAsString();
        }

        List<GameResource> gifs = Collections.emptyList();
        if (gameObject.has("gifs")) {
            // The TypeToken keeps the element type, so the array becomes a list of GameResource
            // rather than generic objects.
            Type gifsType = new TypeToken<ArrayList<GameResource>>(){}.getType();
            gifs = context.deserialize(gameObject.getAsJsonArray("gifs"), gifsType);
        }

        return GameFactory.INSTANCE.createGame(type, state, webId, started, unreadMessages, duration, initiatorId, gifs, result, place, roomName, roomParticipants);
    }
}
