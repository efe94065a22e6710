/*
 * Stand-in for the Facebook SDK's GraphResponse (the real SDK can't be had here): the JSON object a
 * Graph path answered with, or the error of the request.
 */
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

    private final JSONObject jsonObject;
    private final FacebookRequestError error;

    GraphResponse(JSONObject jsonObject, FacebookRequestError error) {
        this.jsonObject = jsonObject;
        this.error = error;
    }

    /** The answer's JSON object; null when the request failed. */
    public final JSONObject getJSONObject() {
        return jsonObject;
    }

    public final FacebookRequestError getError() {
        return error;
    }
}
