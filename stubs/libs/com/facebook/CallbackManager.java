/*
 * Stand-in for the Facebook SDK's CallbackManager (the real SDK can't be had here): the hub that
 * hands the results of the SDK's sign-in and dialogs to the FacebookCallbacks registered on it.
 */
package com.facebook;

import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
