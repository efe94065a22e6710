/*
 * Stand-in for Firebase's RemoteMessage (the push service can't be reached here, and only an
 * AndroidX build is served): a push message's data. RemoteMessage.Builder(to).setData(map).build()
 * makes one, so that the start and the tests can hand the messages the local server keeps to the
 * FirebaseMessagingService; the addressee is not kept, as nothing reads it.
 */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private final Map<String, String> data;

    RemoteMessage(Map<String, String> data) {
        this.data = Collections.unmodifiableMap(new HashMap<>(data));
    }

    public Map<String, String> getData() {
        return data;
    }

    public static class Builder {
        private final Map<String, String> data = new HashMap<>();

        public Builder(String to) {
        }

        public Builder setData(Map<String, String> data) {
            this.data.clear();
            this.data.putAll(data);
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(data);
        }
    }
}
