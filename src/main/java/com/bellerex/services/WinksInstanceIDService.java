package com.bellerex.services;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.bellerex.config.Config;

/**
 * Forwards each refreshed FCM token to WinksRegIntentService. A null token starts nothing and
 * waits for a later refresh.
 */
public class WinksInstanceIDService extends FirebaseInstanceIdService {

    /**
     * Called if InstanceID token is updated. Note that this is called when the InstanceID token
     * is initially generated so this is where the token is retrieved.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        if (refreshedToken == null) {
            Log.e(Config.INSTANCE.getLOG_TAG(), "FCM Registration Token is null");
        } else {
            Log.i(Config.INSTANCE.getLOG_TAG(), "FCM Registration Token received");

            // Start IntentService to register this application with FCM.
            Intent intent = new Intent(this, WinksRegIntentService.class);
            // This key must match the one WinksRegIntentService reads.
            intent.putExtra("token_extra", refreshedToken);
            startService(intent);
        }
    }
}
