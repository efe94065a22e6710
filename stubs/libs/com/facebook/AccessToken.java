/*
 * Stand-in for the Facebook SDK's AccessToken (the real SDK can't be had here): the token string,
 * the app id and the granted permissions; the current token is kept in the app's
 * SharedPreferences so that it outlives the process, as the SDK's token cache does, and
 * AccessTokenTrackers hear of each change.
 */
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class AccessToken {

    private static final String CACHE_PREFERENCES = "com.facebook.AccessTokenManager.SharedPreferences";
    private static final String CACHE_KEY = "com.facebook.AccessTokenManager.CachedAccessToken";

    private static AccessToken currentAccessToken;

    private final String token;
    private final String applicationId;
    private final Set<String> permissions;

    /**
     * Unlike the SDK's AccessToken, this one holds only a token string, an app id and a permission
     * set, with no user id, expiry or declined permissions, and it accepts a null or empty token
     * or app id, which the SDK's constructor rejects.
     */
    public AccessToken(String accessToken, String applicationId, Collection<String> permissions) {
        this.token = accessToken;
        this.applicationId = applicationId;
        this.permissions = Collections.unmodifiableSet(
                permissions == null ? new HashSet<String>() : new HashSet<>(permissions));
    }

    public String getToken() {
        return token;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        AccessToken oldAccessToken;
        synchronized (AccessToken.class) {
            oldAccessToken = currentAccessToken;
            currentAccessToken = accessToken;
            Context context = FacebookSdk.getApplicationContext();
            if (context != null) {
                SharedPreferences.Editor cache = context.getSharedPreferences(CACHE_PREFERENCES, Context.MODE_PRIVATE).edit();
                if (accessToken == null) {
                    cache.remove(CACHE_KEY);
                } else {
                    cache.putString(CACHE_KEY, accessToken.toJson());
                }
                cache.apply();
            }
        }
        if (oldAccessToken == null ? accessToken != null : !oldAccessToken.equals(accessToken)) {
            // Trackers are told of the change by a direct call here, whereas the SDK sends a local
            // broadcast that its trackers receive.
            AccessTokenTracker.notifyCurrentAccessTokenChanged(oldAccessToken, accessToken);
        }
    }

    /** Restores the token kept by an earlier run (FacebookSdk.sdkInitialize). */
    static synchronized void loadCurrentAccessToken(Context context) {
        String json = context.getSharedPreferences(CACHE_PREFERENCES, Context.MODE_PRIVATE).getString(CACHE_KEY, null);
        currentAccessToken = json == null ? null : fromJson(json);
    }

    private String toJson() {
        try {
            return new JSONObject()
                    .put("token", token)
                    .put("applicationId", applicationId)
                    .put("permissions", new JSONArray(permissions))
                    .toString();
        } catch (JSONException e) {
            throw new FacebookException(e);
        }
    }

    private static AccessToken fromJson(String json) {
        try {
            JSONObject object = new JSONObject(json);
            JSONArray permissionArray = object.getJSONArray("permissions");
            List<String> permissions = new ArrayList<>();
            for (int i = 0; i < permissionArray.length(); i++) {
                permissions.add(permissionArray.getString(i));
            }
            return new AccessToken(object.getString("token"), object.optString("applicationId", null), permissions);
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof AccessToken)) {
            return false;
        }
        AccessToken that = (AccessToken) other;
        return token.equals(that.token)
                && (applicationId == null ? that.applicationId == null : applicationId.equals(that.applicationId))
                && permissions.equals(that.permissions);
    }

    @Override
    public int hashCode() {
        return token.hashCode() * 31 + permissions.hashCode();
    }
}
