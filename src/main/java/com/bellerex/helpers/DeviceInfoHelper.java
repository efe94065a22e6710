/*
 * Returns the default locale's language code, or an empty string when the locale or its language
 * is null.
 */
package com.bellerex.helpers;

import java.util.Locale;

public class DeviceInfoHelper {


    public static String getDeviceLanguage() {
        String deviceLanguage = "";
        if (Locale.getDefault() != null && Locale.getDefault().getLanguage() != null) {
            deviceLanguage = Locale.getDefault().getLanguage();
        }
        return deviceLanguage;
    }
}
