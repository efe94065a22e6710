package com.bellerex.services;

import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.firebase.iid.FirebaseInstanceId;
import com.bellerex.WinksApplication;
import com.bellerex.config.Config;
import com.bellerex.data.DataManager;
import com.bellerex.managers.SharedPrefManager;
import com.bellerex.models.RootJson;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * IntentService runs intents one at a time on a worker thread. Each intent stores the token,
 * builds the custom device ID, posts the token, subscribes to topics and then sets
 * SENT_TOKEN_TO_SERVER.
 */
public class WinksRegIntentService extends IntentService {

    private static final String[] TOPICS = {"global"};

    private DataManager dataManager = new DataManager();
    /**
     * Holds only the most recent post; each intent overwrites it.
     */
    private Disposable disposable;

    public WinksRegIntentService() {
        super("RegIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        try {

            // String literals are interned, so this lock is shared with any code in the process
            // that synchronizes on the same literal.
            synchronized ("RegIntentService") {

                // Token sources, in order: intent extra, stored preference, then Firebase
                // directly.
                String token = intent.getStringExtra("token_extra");

                // If we receive an empty token, try to retrieve it from shared preferences
                if(TextUtils.isEmpty(token)) {
                    token = SharedPrefManager.INSTANCE.getStringSharedPreference(SharedPrefManager.INSTANCE.getREGISTRATION_ID());
                }

                // Still empty?
                if(TextUtils.isEmpty(token)) {
                    token = FirebaseInstanceId.getInstance().getToken();
                }

                // SENT_TOKEN_TO_SERVER becomes true once the server has taken the post, and false
                // when the post fails or a later step throws, such as subscribeTopics.
                if (TextUtils.isEmpty(token)) {
                    Log.e(Config.INSTANCE.getLOG_TAG(), "FCM Registration Token is null");
                } else {

                    // Storing registration id
                    storeRegistrationId(token);

                    // Create custom device ID
                    createCustomDeviceID();

                    // update server
                    sendRegistrationToServer(token);

                    // Subscribe to topic channels
                    subscribeTopics(token);
                }
            }

        } catch (Exception e) {
            // The stored registration ID and device ID are kept even when a later step fails.
            Log.d(Config.INSTANCE.getLOG_TAG(), "Failed to complete token refresh", e);
            // Mark token as not sent to server
            SharedPrefManager.INSTANCE.setBoolSharedPreference(SharedPrefManager.INSTANCE.getSENT_TOKEN_TO_SERVER(), false);
        }
    }

    @Override
    public void onDestroy() {
        // This runs after the queue drains, so a post still pending at that point is disposed.
        if(disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }

        super.onDestroy();
    }

    /**
     * Sends the FCM token together with the app version name to the server.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {

        // Stays empty if the package lookup fails, and the token is still posted.
        String versionName = "";
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The post runs on this worker thread, so the flag is set before the topics are subscribed.
        disposable = dataManager.postFcmToken(token, versionName)
                .subscribe(new Consumer<RootJson>() {
            @Override
            public void accept(RootJson rootJson) {
                // Mark token as sent to server
                SharedPrefManager.INSTANCE.setBoolSharedPreference(SharedPrefManager.INSTANCE.getSENT_TOKEN_TO_SERVER(), true);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                // Mark token as not sent to server
                SharedPrefManager.INSTANCE.setBoolSharedPreference(SharedPrefManager.INSTANCE.getSENT_TOKEN_TO_SERVER(), false);
            }
        });
    }

    /**
     * Subscribe to any GCM topics of interest, as defined by the TOPICS constant.
     *
     * @param token GCM token
     * @throws IOException if unable to reach the GCM PubSub service
     */
    private void subscribeTopics(String token) throws IOException {
        for (String topic : TOPICS) {
            // With TOPICS = {"global"}, this subscribes to "/topics/global".
            GcmPubSub pubSub = GcmPubSub.getInstance(this);
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }

    /**
     * Stores the registration ID and app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param regId registration ID
     */
    private void storeRegistrationId(String regId) {
        int appVersion = WinksApplication.getAppVersion(this);
        Log.i(Config.INSTANCE.getLOG_TAG(), "Saving regId on app version " + appVersion);
        SharedPrefManager.INSTANCE.setStringSharedPreference(SharedPrefManager.INSTANCE.getREGISTRATION_ID(), regId);
        SharedPrefManager.INSTANCE.setIntSharedPreference(SharedPrefManager.INSTANCE.getAPP_VERSION(), appVersion);
    }

    /*
     * @return the given ID with a digit appended for each non-empty build field (its length mod 10)
     * */
    private String pseudoUniqueIDCheck(String customDeviceID) {

        if (Build.BOARD.length() != 0) {
            customDeviceID += Build.BOARD.length() % 10;
        }
        if (Build.BRAND.length() != 0) {
            customDeviceID += Build.BRAND.length() % 10;
        }
        if (Build.DEVICE.length() != 0) {
            customDeviceID += Build.DEVICE.length() % 10;
        }
        if (Build.DISPLAY.length() != 0) {
            customDeviceID += Build.DISPLAY.length() % 10;
        }
        if (Build.HOST.length() != 0) {
            customDeviceID += Build.HOST.length() % 10;
        }
        if (Build.ID.length() != 0) {
            customDeviceID += Build.ID.length() % 10;
        }
        if (Build.MANUFACTURER.length() != 0) {
            customDeviceID += Build.MANUFACTURER.length() % 10;
        }
        if (Build.MODEL.length() != 0) {
            customDeviceID += Build.MODEL.length() % 10;
        }
        if (Build.PRODUCT.length() != 0) {
            customDeviceID += Build.PRODUCT.length() % 10;
        }
        if (Build.TAGS.length() != 0) {
            customDeviceID += Build.TAGS.length() % 10;
        }
        if (Build.TYPE.length() != 0) {
            customDeviceID += Build.TYPE.length() % 10;
        }
        if (Build.USER.length() != 0) {
            customDeviceID += Build.USER.length() % 10;
        }

        return customDeviceID;
    }

    /*
     * @return the given ID with the ANDROID_ID appended, if available
     * */
    private String androidIDCheck(String customDeviceID) {

        String androidId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);

        if (androidId != null && !TextUtils.isEmpty(androidId)) {
            return customDeviceID + androidId;
        }

        return customDeviceID;
    }


    /**
     * @returns the MD5 hash of the given ID as an upper-case hex string
     */
    private String computeCustomDeviceIDMD5Hash(String customDeviceID) {

        String uniqueId = "";
        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        if (messageDigest != null) {
            messageDigest.update(customDeviceID.getBytes(), 0, customDeviceID.length());
            byte[] md5Data = messageDigest.digest();
            for (byte byt : md5Data) {

                // Without the mask, negative bytes would widen to negative ints. For example, byte
                // -1 becomes 255, giving "ff".
                int b = (0xFF & byt);
                if (b <= 0xF) {
                    // pad single hex digits with a leading "0"
                    uniqueId += "0";
                }
                uniqueId += Integer.toHexString(b);
            }
            uniqueId = uniqueId.toUpperCase();
        }
        return uniqueId;
    }

    /*
     * Create a device ID from the user's web ID, build info and the android ID, hashed with MD5
     * */
    private void createCustomDeviceID() {

        // The web ID is stored at sign-in, before the user reaches the database from /me.
        String webId = SharedPrefManager.INSTANCE.getStringSharedPreference(SharedPrefManager.INSTANCE.getUSER_WEB_ID());

        String customDeviceID = "";

        // Parts are concatenated in the order web ID, build digits, Android ID, and then hashed.
        if (!TextUtils.isEmpty(webId)) { // else we do not want to create a device ID

            //web id check
            customDeviceID = customDeviceID + webId;

            // pseudoUniqueID check
            customDeviceID = pseudoUniqueIDCheck(customDeviceID);

            // android ID check
            customDeviceID = androidIDCheck(customDeviceID);

            //md5Hash of the customDeviceID
            String uniqueId = computeCustomDeviceIDMD5Hash(customDeviceID);

            SharedPrefManager.INSTANCE.setStringSharedPreference(SharedPrefManager.INSTANCE.getCUSTOM_DEVICE_ID(), uniqueId);
        }
    }
}
