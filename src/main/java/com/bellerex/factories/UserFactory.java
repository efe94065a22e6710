/*
 * Returns the User parcelled in the intent's leaderboard_user extra, or null when the intent lacks
 * that extra.
 */
package com.bellerex.factories;

import android.content.Intent;

import com.bellerex.models.User;

public class UserFactory {
	/**
	 * Create new User instance
	 */
	public static User createUser(Intent intent) {
		User user = null;
		if (intent.hasExtra("leaderboard_user")) {
			// Came from leaderboard
			user = intent.getExtras().getParcelable("leaderboard_user");
		}
		return user;
	}
}
