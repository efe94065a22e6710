/*
 * Stand-in for the Facebook SDK's GraphResponse (the real SDK can't be had here): the JSON object a
 * Graph path answered with; none when the request failed.
 */
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

    private final JSONObject jsonObject;

    GraphResponse(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    /** The answer's JSON object; null when the request failed. */
    public final JSONObject getJSONObject() {
        return jsonObject;
    }
}
