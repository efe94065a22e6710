/*
 * Keeps app settings and session values in one private SharedPreferences file, read and written
 * through typed helpers keyed by the string constants below. The context is taken from
 * WinksApplication when the object is first used, so that first access throws if
 * applicationContext is still null. Every setter commits with apply(), which updates the in-memory
 * values at once and writes to disk in the background. The best-known location is kept as three
 * float entries and is rebuilt into a Location only when all three exist.
 */
package com.bellerex.managers

import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import com.bellerex.WinksApplication

object SharedPrefManager {
    private var PREFS_NAME = "SharedPrefs"
    private val context: Context = WinksApplication.applicationContext!!
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    // Typed getters and setters for single preference values
    fun getStringSharedPreference(key: String): String? = prefs.getString(key, null)
    fun setStringSharedPreference(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }

    /**
     * A missing key reads as false here, and as 0 in the long and int getters below, unless a
     * variant that takes a default is used; getStringSharedPreference gives null instead.
     */
    fun getBoolSharedPreference(key: String) = prefs.getBoolean(key, false)
    fun getBoolSharedPreferenceWithDefault(key: String, defaultValue: Boolean) = prefs.getBoolean(key, defaultValue)
    fun setBoolSharedPreference(key: String, value: Boolean) {
        prefs.edit().putBoolean(key, value).apply()
    }

    fun getLongSharedPreference(key: String) = prefs.getLong(key, 0)
    fun setLongSharedPreference(key: String, value: Long) {
        prefs.edit().putLong(key, value).apply()
    }

    fun getIntSharedPreference(key: String) = prefs.getInt(key, 0)
    fun getIntSharedPreferenceWithDefaultValue(key: String, defValue: Int) = prefs.getInt(key, defValue)
    fun setIntSharedPreference(key: String, value: Int) {
        prefs.edit().putInt(key, value).apply()
    }

    /**
     * The value is stored as a Float, so only about seven significant digits survive: 12.3456789
     * is read back by getDoubleSharedPreference as about 12.345679.
     */
    fun setDoubleSharedPreference(key: String, value: Double) {
        prefs.edit().putFloat(key, value.toFloat()).apply()
    }

    /**
     * Reads with getFloat, so a key written by a setter of another type throws ClassCastException,
     * while a missing key gives 0.0.
     */
    fun getDoubleSharedPreference(key: String): Double {
        return prefs.getFloat(key, 0.0F).toDouble()
    }

    /**
     * Throws when no value has been stored under USER_WEB_ID. Read as the property loggedUserId
     * or through getLoggedUserId().
     */
    @get:JvmName("loggedUserId")
    val loggedUserId: String
        get() = getStringSharedPreference(USER_WEB_ID)!!

    fun getLoggedUserId(): String = loggedUserId

    /**
     * These are preference keys that callers can read but only this object can reassign, and each
     * names the entry it is used with in the typed helpers.
     */
    var REGISTRATION_ID = "registration_id"
        private set
    var JWT = "jwt"
        private set
    var APP_VERSION = "app_version"
        private set
    var NOT_FIRST_TIME_LOGIN = "not_first_time_login"
        private set
    var TOKEN_EXPIRATION_DATE = "token_expiration_date"
        private set
    var CUSTOM_DEVICE_ID = "custom_device_id"
        private set
    var GAME_OFFSET_KEY = "game_offset"
        private set
    var SERVER_TIMESTAMP_KEY = "server_timestamp"
        private set
    var LOCALITY_KEY = "locality"
        private set
    var IS_USER_LOGGED_KEY = "is_user_logged"
        private set
    var SENT_TOKEN_TO_SERVER = "sent_token_to_server"
        private set
    var USER_HAS_LOGGED_ONCE = "user_first_login"
        private set
    var FIRST_LOGIN = "first_login"
        private set
    var LOCATION_LAST_LONGITUDE = "location_last_longitude"
        private set
    var LOCATION_LAST_LATITUDE = "location_last_latitude"
        private set
    var TIME_DELETED_FETCHED = "time_deleted_fetched"
        private set
    var IS_USER_ONLINE_ON_MAP = "is_user_online_on_map"
        private set
    var IS_USER_ONLINE = "is_user_online"
        private set
    var USER_ADDED_FAV_SERIES = "user_added_favorite_series"
        private set
    var USER_POSITIVE_ACTIONS_RECEIVED = "user_positive_actions_received"
        private set
    var USER_HAS_SEEN_RATEME_DIALOG = "user_has_seen_rate_me_dialog"
        private set
    var CHECKED_FOR_INVITE_REFERRAL = "checked_for_invite_referral"
        private set
    var USER_APP_LAUNCHES = "user_app_launches"
        private set
    var USER_WEB_ID = "user_web_id"
        private set
    var APP_IS_IN_FOREGROUND = "app_is_in_foreground"
        private set
    var MAX_AGE_FILTER = "max_age_filter"
        private set
    var MIN_AGE_FILTER = "min_age_filter"
        private set
    var MALE_GENDER_FILTER = "male_gender_filter"
        private set
    var FEMALE_GENDER_FILTER = "female_gender_filter"
        private set
    var RADIUS_FILTER = "radius_filter"
        private set
    var USER_HAS_SEEN_FAB_TUTORIAL = "user_has_seen_fab_tutorial"
        private set
    var USER_HAS_SEEN_STARS_TUTORIAL = "user_has_seen_stars_tutorial"
        private set
    var USER_HAS_SEEN_FACEBOOK_TUTORIAL = "user_has_seen_facebook_tutorial"
        private set
    var TUTORIAL_STARS_OVERLAY_ENABLED = "tutorial_overlay_enabled"
        private set
    var TUTORIAL_INSTAGRAM_OVERLAY_ENABLED = "tutorial_instagram_overlay_enabled"
        private set
    var USER_HAS_SEEN_INSTAGRAM_CONNECT_TUTORIAL = "user_has_seen_instagram_connect_tutorial"
        private set
    var USER_HAS_SEEN_MAP_LOCATION_INFO = "user_has_seen_map_location_info"
        private set
    var BAD_LOCATION_COUNTER = "bad_location_counter"
        private set
    var LOCATION_FAST_MODE = "location_fast_mode"
        private set
    var LOCATION_BETTER_LONGITUDE = "location_better_longitude"
        private set
    var LOCATION_BETTER_LATITUDE = "location_better_latitude"
        private set
    var LOCATION_BETTER_ACCURACY = "location_better_accuracy"
        private set


    /**
     * Reads 0 until it is first set, and each assignment is written at once through
     * setIntSharedPreference.
     */
    var badLocationCounter: Int
        get() = getIntSharedPreference(BAD_LOCATION_COUNTER)
        set(value) = setIntSharedPreference(BAD_LOCATION_COUNTER, value)

    /**
     * Defaults to false when nothing has been stored.
     */
    var locationFastMode: Boolean
        get() = getBoolSharedPreference(LOCATION_FAST_MODE)
        set(value) = setBoolSharedPreference(LOCATION_FAST_MODE, value)

    /**
     * Each coordinate is narrowed to Float, which loses precision beyond about seven significant
     * digits, and each of the three puts is applied as its own edit.
     */
    fun storeBetterLocation(location: Location) {
        prefs.edit().putFloat(LOCATION_BETTER_LONGITUDE, location.longitude.toFloat()).apply()
        prefs.edit().putFloat(LOCATION_BETTER_LATITUDE, location.latitude.toFloat()).apply()
        prefs.edit().putFloat(LOCATION_BETTER_ACCURACY, location.accuracy).apply()
    }

    /**
     * Removing all three keys makes getBetterLocation return null until storeBetterLocation runs
     * again.
     */
    fun clearBetterLocation() {
        prefs.edit().remove(LOCATION_BETTER_LONGITUDE).apply()
        prefs.edit().remove(LOCATION_BETTER_LATITUDE).apply()
        prefs.edit().remove(LOCATION_BETTER_ACCURACY).apply()

    }

    /**
     * Returns null unless all three keys exist, so a location is never rebuilt from a missing
     * coordinate's 0 default. The result carries only longitude, latitude and accuracy under the
     * provider name "Winks", and its other Location fields keep their defaults.
     */
    fun getBetterLocation(): Location? {
        if (prefs.contains(LOCATION_BETTER_LONGITUDE) &&
            prefs.contains(LOCATION_BETTER_LATITUDE) &&
                prefs.contains(LOCATION_BETTER_ACCURACY)) {
            val lng = prefs.getFloat(LOCATION_BETTER_LONGITUDE, 0f)
            val lat = prefs.getFloat(LOCATION_BETTER_LATITUDE, 0f)
            val acc = prefs.getFloat(LOCATION_BETTER_ACCURACY, 0f)

            val betterLocation = Location("Winks")
            betterLocation.accuracy = acc
            betterLocation.longitude = lng.toDouble()
            betterLocation.latitude = lat.toDouble()
            return betterLocation
        }

        return null

    }

}
