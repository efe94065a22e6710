/*
 * Runs in the background: when location is enabled and a position is known, it fetches nearby
 * users, filters them, records them locally and posts one notification. Each run may first purge
 * the stored list of background-fetched users and stamp the purge time in shared preferences.
 * Filtering drops a user whose gender matches the logged-in user's, who is already stored as a
 * Facebook user, or whom an earlier run already fetched. Survivors have their Facebook ids saved,
 * so later runs skip them until the next purge. The job result reflects only the location check.
 */
package com.bellerex.job;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.evernote.android.job.Job;
import com.bellerex.R;
import com.bellerex.WinksApplication;
import com.bellerex.activities.MainActivity;
import com.bellerex.activities.ProfileActivity;
import com.bellerex.config.Config;
import com.bellerex.data.DataManager;
import com.bellerex.helpers.DatabaseOpenHelper;
import com.bellerex.managers.SharedPrefManager;
import com.bellerex.managers.WinksLocationManager;
import com.bellerex.models.BackgroundFetchedUser;
import com.bellerex.models.User;
import com.bellerex.utilities.NotificationUtils;

import io.reactivex.observers.DisposableObserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FetchUsersJob extends Job {
    private DataManager dataManager = new DataManager();
    /**
     * The helper is created on the first run and reused; filterUsers and the checks it calls need
     * it to be set.
     */
    private DatabaseOpenHelper helper;

    @Override
    protected Result onRunJob(Params params) {

        if (helper == null) {
            helper = DatabaseOpenHelper.Companion.getInstance(getContext().getApplicationContext());
        }

        Result result;
        // A position of exactly 0,0 counts as unknown. Latitude 0 with longitude 12.5 passes,
        // while 0 and 0 returns FAILURE.
        if (WinksLocationManager.isLocationEnabled(getContext().getApplicationContext()) &&
                (WinksApplication.sUserLongitude != 0 || WinksApplication.sUserLatitude != 0)) {


            long timeStampNow = System.currentTimeMillis();
            long timeDeletedFetched = SharedPrefManager.INSTANCE.getLongSharedPreference(SharedPrefManager.INSTANCE.getTIME_DELETED_FETCHED());

            // Both values are in milliseconds, so the threshold is about 11.6 days. A purge
            // stamped 12 days ago clears the table and is re-stamped with now; one from 5 days ago
            // is left alone.
            if (timeStampNow - timeDeletedFetched >= 1000000000) {
                helper.removeBackgroundFetchedUsers();

                SharedPrefManager.INSTANCE.setLongSharedPreference(SharedPrefManager.INSTANCE.getTIME_DELETED_FETCHED(), timeStampNow);
            }

            // Each emitted list goes to filterUsers. onError and onComplete are empty, so a failed
            // request posts nothing and the run still returns SUCCESS.
            dataManager.getNearbyUsers(WinksApplication.sUserLatitude, WinksApplication.sUserLongitude, WinksApplication.sLocationAccuracy)
                    .subscribe(new DisposableObserver<List<User>>() {
                        @Override
                        public void onNext(List<User> value) {
                            filterUsers(value);
                        }

                        @Override
                        public void onError(Throwable e) {
                        }

                        @Override
                        public void onComplete() {
                        }
                    });

            result = Result.SUCCESS;
        } else {
            result = Result.FAILURE;
        }

        return result;
    }

    /**
     * Checks each user against the logged-in user loaded from the local database. Only a non-empty
     * result is saved and announced.
     */
    void filterUsers(List<User> nearbyUserList) {

        List<User> filteredList = new ArrayList<>();
        User loggedUser = helper.getUserById(Config.INSTANCE.getAPP_USER_ID());
        for (User nearbyUser : nearbyUserList) {
            if (shouldDisplayNearbyUser(loggedUser, nearbyUser)) {
                filteredList.add(nearbyUser);
            }
        }
        if (!filteredList.isEmpty()) {
            saveFetchedUsers(filteredList);
            showFetchedUserNotification(filteredList);
        }
    }

    /**
     * Builds the notification from the first user in the list. A single user opens ProfileActivity
     * with that user's web id; several users open MainActivity. The text is a shared lead-in plus
     * a gendered or plural format string filled with the first name.
     */
    private void showFetchedUserNotification(List<User> fetchedUserList) {

        if (fetchedUserList != null && fetchedUserList.size() > 0) {

            String contentText = "";
            String contentTitle = "WINKS";

            Intent resultIntent;

            Context context = getContext();

            User profileUser = fetchedUserList.get(0);

            if (fetchedUserList.size() == 1) {

                resultIntent = new Intent(context, ProfileActivity.class);
                resultIntent.putExtra("friend_user_id", profileUser.getWebId());

                // A gender that equals neither localized string leaves contentText empty, while a
                // null gender falls back to the male wording.
                if (profileUser.getGender() != null) {

                    if (profileUser.getGender().equals(context.getResources().getString(R.string.gender_male))) {
                        contentText = context.getResources().getString(R.string.nearby_user_notification_text) +
                                String.format(Locale.getDefault(), context.getResources().getString(R.string.nearby_user_notification_male), profileUser.getFirstName());
                    } else if (profileUser.getGender().equals(context.getResources().getString(R.string.gender_female))) {
                        contentText = context.getResources().getString(R.string.nearby_user_notification_text) +
                                String.format(Locale.getDefault(), context.getResources().getString(R.string.nearby_user_notification_female), profileUser.getFirstName());
                    }
                } else {
                    contentText = context.getResources().getString(R.string.nearby_user_notification_text) +
                            String.format(Locale.getDefault(), context.getResources().getString(R.string.nearby_user_notification_male), profileUser.getFirstName());
                }
            } else {
                resultIntent = new Intent(context, MainActivity.class);
                contentText = context.getResources().getString(R.string.nearby_user_notification_text) +
                        String.format(Locale.getDefault(), context.getResources().getString(R.string.nearby_user_notifications_multiple), profileUser.getFirstName());
            }

            NotificationUtils notificationUtils = new NotificationUtils(context);
            notificationUtils.showNotification(profileUser.getProfileImageUrl(), contentTitle, contentText, resultIntent,
                    30, PendingIntent.FLAG_CANCEL_CURRENT);

        }
    }

    /**
     * Only the Facebook id is stored, which is all that isNearbyAlreadyInDb checks on later runs.
     */
    private void saveFetchedUsers(List<User> nearbyUsers) {
        List<BackgroundFetchedUser> fetchedUsers = new ArrayList<>(nearbyUsers.size());
        for (User user : nearbyUsers) {
            BackgroundFetchedUser backgroundFetchedUser = new BackgroundFetchedUser();
            backgroundFetchedUser.setFacebookId(user.getFacebookId());
            fetchedUsers.add(backgroundFetchedUser);
        }

        if (helper != null) {
            helper.storeBackgroundFetchedUser(fetchedUsers);
        }
    }

    private boolean shouldDisplayNearbyUser(User loggedUser, User nearbyUser) {
        return !isNearbyUserSameGender(loggedUser, nearbyUser) && !isFacebookFriend(nearbyUser)
                && !isNearbyAlreadyInDb(nearbyUser);
    }

    private boolean isNearbyUserSameGender(User loggedUser, User nearbyUser) {
        // A null nearby gender never counts as a match, so such users are kept. The comparison
        // ignores case, so "Male" matches "male".
        return nearbyUser.getGender() != null && nearbyUser.getGender().equalsIgnoreCase(loggedUser.getGender());
    }

    private boolean isFacebookFriend(User nearbyUser) {
        return helper.isFacebookUserAlreadyInDb(nearbyUser.getFacebookId());

    }

    private boolean isNearbyAlreadyInDb(User nearbyUser) {
        return helper.isBackgroundFetchedUserInDb(nearbyUser.getFacebookId());
    }
}
