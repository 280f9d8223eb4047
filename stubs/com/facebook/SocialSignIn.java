package com.facebook;

import android.content.Context;

/**
 * Stand-in for Facebook's sign-in service. It answers with the profile that the system property
 * "social.profile" gives, as "id;first name;last name;email", and as cancelled when it is unset.
 */
public class SocialSignIn {

	public interface Callback {
		void onSignedIn(String id, String firstName, String lastName, String email);

		void onCancelled();
	}

	public static void signIn(Context context, Callback callback) {
		String profile = System.getProperty("social.profile", "");
		if (profile.equals("")) {
			callback.onCancelled();
		} else {
			String[] p = (profile + ";;;").split(";", -1);
			callback.onSignedIn(p[0], p[1], p[2], p[3]);
		}
	}
}
