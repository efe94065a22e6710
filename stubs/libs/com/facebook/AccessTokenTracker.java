/*
 * Stand-in for the Facebook SDK's AccessTokenTracker (the real SDK can't be had here): while
 * tracking, it hears on the main looper of each change of AccessToken's current token.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class AccessTokenTracker {

    private static final List<AccessTokenTracker> TRACKERS = new CopyOnWriteArrayList<>();

    private volatile boolean isTracking;

    /** Tracking starts at once, as with the SDK. */
    public AccessTokenTracker() {
        startTracking();
    }

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    public void startTracking() {
        if (!isTracking) {
            isTracking = true;
            TRACKERS.add(this);
        }
    }

    public void stopTracking() {
        if (isTracking) {
            isTracking = false;
            TRACKERS.remove(this);
        }
    }

    static void notifyCurrentAccessTokenChanged(final AccessToken oldAccessToken, final AccessToken currentAccessToken) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        for (final AccessTokenTracker tracker : TRACKERS) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (tracker.isTracking) {
                        tracker.onCurrentAccessTokenChanged(oldAccessToken, currentAccessToken);
                    }
                }
            });
        }
    }
}
