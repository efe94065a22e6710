package com.bellerex.models;

/**
 * Top-level response wrapper. Gson fills the payload from the "data" key.
 */
public class RootJson {
    HTTPResponseData data;

    public HTTPResponseData getData() {
        return data;
    }

    /**
     * Lets Kotlin destructure a response as { (data) -> ... }.
     */
    public HTTPResponseData component1() {
        return data;
    }
}
