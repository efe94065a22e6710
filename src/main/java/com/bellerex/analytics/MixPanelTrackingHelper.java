/*
 * Sends analytics to the Mixpanel instance held by the application object, so every method needs a
 * context whose application context is a WinksApplication, or the cast throws ClassCastException.
 * Events with and without properties, flushing and identifying pass straight through.
 * setMixPanelUser copies a User's fields into the people profile and into super properties.
 * trackNearbyUsers goes through trackEventWithProperties and track, also reports to
 * GATrackingHelper, and uses the static WinksApplication.sSentNearbyUsersFound flag so that it
 * reports only while that flag is false.
 */
package com.bellerex.analytics;

import android.content.Context;
import android.text.TextUtils;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.bellerex.WinksApplication;
import com.bellerex.models.User;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class MixPanelTrackingHelper {

    public static void track(Context context, String event) {
        WinksApplication application = (WinksApplication) context.getApplicationContext();
        application.getMixPanelTracker().track(event);
    }

    public static void trackEventWithProperties(Context context, String event, JSONObject props) {
        WinksApplication application = (WinksApplication) context.getApplicationContext();
        application.getMixPanelTracker().track(event, props);
    }

    public static void setMixPanelUser(Context context, User user) {
        WinksApplication application = (WinksApplication) context.getApplicationContext();
        MixpanelAPI mixpanel = application.getMixPanelTracker();
        // Identified before any property is set so that the profile updates below are tied to the
        // user's web id.
        mixpanel.getPeople().identify(user.getWebId());

        String date = user.getCreated();
        DateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
        // The trailing Z is a quoted literal in the pattern, so without this zone the timestamp
        // would be read in the device's zone. An unparseable value is only logged, and the other
        // fields are still sent.
        originalFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        if (date != null && !TextUtils.isEmpty(date)) {
            try {
                Date createdDate = originalFormat.parse(date);
                mixpanel.getPeople().set("$createdMillis", createdDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        String firstName = user.getFirstName();

        if (firstName != null && !TextUtils.isEmpty(firstName)) {
            mixpanel.getPeople().set("$first_name", firstName);
        }

        String lastName = user.getLastName();

        if (lastName != null && !TextUtils.isEmpty(lastName)) {
            mixpanel.getPeople().set("$last_name", lastName);
        }

        String email = user.getEmail();

        if (email != null && !TextUtils.isEmpty(email)) {
            mixpanel.getPeople().set("$email", email);
        }

        String gender = user.getGender();
        int age = user.getAge();

        // Both branches set the profile gender, even when it is null or empty, and register
        // gender, platform and age as super properties, with a missing gender registered as
        // "undefined". For gender "" and age 25 the super properties are gender "undefined",
        // platform "Android" and age 25, and the profile age is 25. With age 0 the profile age is
        // left unset and the super property is 0.
        if (gender != null && !TextUtils.isEmpty(gender)) {
            mixpanel.getPeople().set("gender", gender);
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("gender", gender);
                jsonObject.put("platform", "Android");
                if (age != 0) {
                    mixpanel.getPeople().set("age", age);
                    jsonObject.put("age", age);
                } else {
                    jsonObject.put("age", 0);
                }
                // The Mixpanel library adds super properties to every event tracked after this
                // call.
                mixpanel.registerSuperProperties(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            mixpanel.getPeople().set("gender", gender);
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("gender", "undefined");
                jsonObject.put("platform", "Android");
                if (age != 0) {
                    mixpanel.getPeople().set("age", age);
                    jsonObject.put("age", age);
                } else {
                    jsonObject.put("age", 0);
                }
                mixpanel.registerSuperProperties(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    public static void flushTracker(Context context) {
        WinksApplication application = (WinksApplication) context.getApplicationContext();
        application.getMixPanelTracker().flush();
    }

    public static void identifyUser(Context context, String id) {
        WinksApplication application = (WinksApplication) context.getApplicationContext();
        application.getMixPanelTracker().identify(id);
    }

    public static void trackNearbyUsers(Context context,int nearbyUsersCount) {
        // A positive count sends "Found nearby users" with the count under "Number". Zero or less
        // sends "Did not find nearby users".
        if (!WinksApplication.sSentNearbyUsersFound) {
            if (nearbyUsersCount > 0) {
                JSONObject props = new JSONObject();
                try {
                    props.put("Number", nearbyUsersCount);
                    MixPanelTrackingHelper.trackEventWithProperties(context, "Found nearby users", props);
                    GATrackingHelper.sendEvent(context, "Login actions", "Found nearby users", "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                GATrackingHelper.sendEvent(context, "Login actions", "Did not find nearby users", "");
                MixPanelTrackingHelper.track(context, "Did not find nearby users");
            }
            // Set after either branch, even if building the properties threw, so later calls
            // report nothing.
            WinksApplication.sSentNearbyUsersFound = true;
        }
    }

}
