/*
 * Checks whether the access token has expired.
 */
package com.bellerex.utilities;

import com.bellerex.managers.SharedPrefManager;

public class TokenUtils {

    public static boolean hasExpired(long expires) {
        long timeStampNow = System.currentTimeMillis();
        // This is a strict comparison, so a token whose expiry equals the current time still
        // counts as valid.
        return timeStampNow > expires;
    }

    public static boolean hasExpired() {
        // The stored expiry is compared against the clock in milliseconds.
        return hasExpired(SharedPrefManager.INSTANCE.getLongSharedPreference(SharedPrefManager.INSTANCE.getTOKEN_EXPIRATION_DATE()));
    }
}
