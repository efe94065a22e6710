/*
 * Stand-in for the Facebook SDK's LoginManager (the real SDK can't be had here): a sign-in is local.
 * It grants the access token from the meta-data com.facebook.sdk.LocalAccessToken with the read
 * permissions asked for, makes it the current token and hands the LoginResult, as the sign-in's
 * activity result, to the FacebookCallback registered through the CallbackManager. logOut drops the
 * current token.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.internal.CallbackManagerImpl;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class LoginManager {

    private static final String EXTRA_TOKEN = "com.facebook.login.TOKEN";
    private static final String EXTRA_PERMISSIONS = "com.facebook.login.PERMISSIONS";
    private static final String EXTRA_ERROR = "com.facebook.login.ERROR";

    private static volatile LoginManager instance;

    private WeakReference<CallbackManagerImpl> callbackManager = new WeakReference<>(null);

    LoginManager() {
    }

    public static LoginManager getInstance() {
        if (instance == null) {
            synchronized (LoginManager.class) {
                if (instance == null) {
                    instance = new LoginManager();
                }
            }
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        // A CallbackManager that the Factory did not make fails here with a ClassCastException,
        // where the SDK throws a FacebookException.
        CallbackManagerImpl manager = (CallbackManagerImpl) callbackManager;
        manager.registerCallback(CallbackManagerImpl.LOGIN_REQUEST_CODE, new CallbackManagerImpl.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                return LoginManager.this.onActivityResult(resultCode, data, callback);
            }
        });
        this.callbackManager = new WeakReference<>(manager);
    }

    /** Signs in locally; the answer takes the way of the sign-in activity's result. */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        // Unlike the SDK, no sign-in activity starts and the activity is ignored: the meta-data
        // token is granted with every permission asked for, where the SDK lets the user grant or
        // decline them.
        Intent data = new Intent();
        String token = FacebookSdk.getLocalAccessToken();
        if (token == null || token.isEmpty()) {
            data.putExtra(EXTRA_ERROR, "no local access token: meta-data " + FacebookSdk.LOCAL_ACCESS_TOKEN_PROPERTY
                    + " is missing or FacebookSdk is not initialized");
        } else {
            data.putExtra(EXTRA_TOKEN, token);
            data.putStringArrayListExtra(EXTRA_PERMISSIONS,
                    permissions == null ? new ArrayList<String>() : new ArrayList<>(permissions));
        }
        CallbackManagerImpl manager = callbackManager.get();
        if (manager == null || !manager.onActivityResult(CallbackManagerImpl.LOGIN_REQUEST_CODE, Activity.RESULT_OK, data)) {
            onActivityResult(Activity.RESULT_OK, data, null);
        }
    }

    public void logOut() {
        // Only the token is dropped, whereas the SDK's logOut also clears the current Profile.
        AccessToken.setCurrentAccessToken(null);
    }

    private boolean onActivityResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        if (resultCode != Activity.RESULT_OK || data == null) {
            if (callback != null) {
                callback.onCancel();
            }
            return true;
        }
        String error = data.getStringExtra(EXTRA_ERROR);
        if (error != null) {
            if (callback != null) {
                callback.onError(new FacebookException(error));
            }
            return true;
        }
        List<String> granted = data.getStringArrayListExtra(EXTRA_PERMISSIONS);
        AccessToken accessToken = new AccessToken(data.getStringExtra(EXTRA_TOKEN), FacebookSdk.getApplicationId(), granted);
        AccessToken.setCurrentAccessToken(accessToken);
        if (callback != null) {
            callback.onSuccess(new LoginResult(accessToken));
        }
        return true;
    }
}
