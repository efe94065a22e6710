/*
 * Stand-in for the Facebook SDK's FacebookSdk (the real SDK can't be had here): sdkInitialize keeps
 * the application context, reads the SDK settings from the manifest meta-data and restores the
 * access token kept from an earlier sign-in. Meta-data read: com.facebook.sdk.ApplicationId,
 * com.facebook.sdk.GraphUrl (the Graph base URL, on the local server) and
 * com.facebook.sdk.LocalAccessToken (the token the login button signs in with).
 */
package com.facebook;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public final class FacebookSdk {

    public static final String APPLICATION_ID_PROPERTY = "com.facebook.sdk.ApplicationId";
    public static final String GRAPH_URL_PROPERTY = "com.facebook.sdk.GraphUrl";
    public static final String LOCAL_ACCESS_TOKEN_PROPERTY = "com.facebook.sdk.LocalAccessToken";

    private static volatile Context applicationContext;
    private static volatile String applicationId;
    private static volatile String graphUrl;
    private static volatile String localAccessToken;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        Context application = context.getApplicationContext();
        if (application == applicationContext) {
            return;
        }
        applicationContext = application;
        Bundle metaData = null;
        try {
            ApplicationInfo info = application.getPackageManager()
                    .getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);
            metaData = info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            // no meta-data: Graph requests and sign-in then report errors
        }
        applicationId = metaDataString(application, metaData, APPLICATION_ID_PROPERTY);
        graphUrl = metaDataString(application, metaData, GRAPH_URL_PROPERTY);
        localAccessToken = metaDataString(application, metaData, LOCAL_ACCESS_TOKEN_PROPERTY);
        AccessToken.loadCurrentAccessToken(application);
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    public static String getApplicationId() {
        return applicationId;
    }

    /** The Graph base URL (meta-data com.facebook.sdk.GraphUrl). */
    public static String getGraphUrl() {
        return graphUrl;
    }

    /** The access token a local sign-in grants (meta-data com.facebook.sdk.LocalAccessToken). */
    public static String getLocalAccessToken() {
        return localAccessToken;
    }

    // android:value="@string/..." arrives as the string, android:resource as its id
    private static String metaDataString(Context context, Bundle metaData, String key) {
        Object value = metaData == null ? null : metaData.get(key);
        if (value instanceof Integer) {
            return context.getString((Integer) value);
        }
        return value == null ? null : value.toString();
    }
}
