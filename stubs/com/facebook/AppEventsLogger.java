package com.facebook;

import android.content.Context;
import android.util.Log;

/** Stand-in for Facebook's app events (an ad service): it logs each activation and sends nothing. */
public class AppEventsLogger {

	public static void activateApp(Context context, String applicationId) {
		Log.i("AppEventsLogger", "activateApp " + context.getClass().getSimpleName() + " " + applicationId);
	}
}
