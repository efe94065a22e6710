/*
 * Stand-in for Google Play services' GcmPubSub (the push service can't be reached here): a
 * subscription records the topic in the app's SharedPreferences (file
 * com.google.android.gms.gcm.GcmPubSub, string set "topics").
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class GcmPubSub {

    private static final String PREFERENCES = "com.google.android.gms.gcm.GcmPubSub";
    private static final String KEY_TOPICS = "topics";

    private final Context context;

    private GcmPubSub(Context context) {
        this.context = context.getApplicationContext();
    }

    public static GcmPubSub getInstance(Context context) {
        return new GcmPubSub(context);
    }

    public void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
        synchronized (GcmPubSub.class) {
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            Set<String> topics = new HashSet<>(preferences.getStringSet(KEY_TOPICS, Collections.<String>emptySet()));
            topics.add(topic);
            preferences.edit().putStringSet(KEY_TOPICS, topics).commit();
        }
    }
}
