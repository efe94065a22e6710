/*
 * Stand-in for the Facebook SDK's GraphRequest (the real SDK can't be had here): a request goes over
 * HTTP to the Graph base URL from the meta-data com.facebook.sdk.GraphUrl (the local server) plus
 * the graph path, with access_token and the request's parameters as query parameters. The JSON
 * answer becomes the GraphResponse's JSONObject; a Graph "error" object, an HTTP error or a failed
 * connection gives a GraphResponse without one, and a warning in the log.
 */
package com.facebook;

import android.os.Bundle;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod,
                        Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters == null ? new Bundle() : new Bundle(parameters);
        this.httpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
        this.callback = callback;
    }

    public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
        return new GraphRequest(accessToken, graphPath, null, HttpMethod.GET, callback);
    }

    public static GraphRequest newMyFriendsRequest(AccessToken accessToken, final GraphJSONArrayCallback callback) {
        Callback friendsCallback = callback == null ? null : new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                JSONObject answer = response.getJSONObject();
                callback.onCompleted(answer == null ? null : answer.optJSONArray("data"), response);
            }
        };
        return new GraphRequest(accessToken, "me/friends", null, HttpMethod.GET, friendsCallback);
    }

    /** Sends the request on the calling thread; the callback, if any, hears the response first. */
    public GraphResponse executeAndWait() {
        GraphResponse response = send();
        if (callback != null) {
            callback.onCompleted(response);
        }
        return response;
    }

    private GraphResponse send() {
        // Unlike the SDK, which uses its own Graph host, the base URL here comes from the
        // meta-data com.facebook.sdk.GraphUrl; without it the request fails before any network
        // call.
        String baseUrl = FacebookSdk.getGraphUrl();
        if (baseUrl == null) {
            return failure("no Graph URL: meta-data " + FacebookSdk.GRAPH_URL_PROPERTY + " is missing or FacebookSdk is not initialized");
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url(baseUrl)).openConnection();
            // HttpMethod here has only GET, whereas the SDK also offers POST and DELETE.
            connection.setRequestMethod(httpMethod.name());
            int status = connection.getResponseCode();
            InputStream body = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String text = body == null ? "" : read(body);
            Object answer = text.isEmpty() ? null : new JSONTokener(text).nextValue();
            // A Graph error, an HTTP error or an unreadable answer only gives a response with a
            // null JSON object and a log warning, whereas the SDK's GraphResponse carries the
            // error through getError, which this stub lacks.
            if (status < 400 && answer instanceof JSONObject && !((JSONObject) answer).has("error")) {
                return new GraphResponse((JSONObject) answer);
            }
            return failure("Graph answer to " + graphPath + " (HTTP " + status + "): " + text);
        } catch (IOException | JSONException e) {
            return failure(graphPath + ": " + e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private String url(String baseUrl) throws UnsupportedEncodingException {
        String path = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
        StringBuilder url = new StringBuilder(baseUrl);
        if (!baseUrl.endsWith("/")) {
            url.append('/');
        }
        url.append(path);
        char separator = path.contains("?") ? '&' : '?';
        if (accessToken != null) {
            url.append(separator).append("access_token=").append(URLEncoder.encode(accessToken.getToken(), "UTF-8"));
            separator = '&';
        }
        for (String key : parameters.keySet()) {
            url.append(separator).append(URLEncoder.encode(key, "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(parameters.get(key)), "UTF-8"));
            separator = '&';
        }
        return url.toString();
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    private static GraphResponse failure(String message) {
        Log.w("GraphRequest", message);
        return new GraphResponse(null);
    }
}
