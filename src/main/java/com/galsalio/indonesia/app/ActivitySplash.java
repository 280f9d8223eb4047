/*
 * Shows the splash layout for two seconds, then opens ActivityBrowse and closes itself. onCreate
 * posts a what=0 message to SplashHandler with a 2000 ms delay, and handleMessage makes the
 * switch. onDestroy removes the pending message.
 */
package com.galsalio.indonesia.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

import com.facebook.AppEventsLogger;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class ActivitySplash extends Activity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.activity_splash);
		// Created on the main thread, so handleMessage also runs there and can start activities.
		mHandler = new SplashHandler();
		Message message = new Message();
		message.what = 0;
		mHandler.sendMessageDelayed(message,2000L);

		Tracker t = ApplicationMemeFloristIndonesia.getInstance()
				.getTracker(ApplicationMemeFloristIndonesia.TrackerName.MEMEFLORIST_GLOBAL_TRACKER);
		t.setScreenName("Activity Splash");
		t.send(new HitBuilders.AppViewBuilder().build());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// FaceBook
		AppEventsLogger.activateApp(this, getString(R.string.fb_app_id));
	}

	@Override
	protected void onDestroy() {
		// A splash that is recreated, on rotation for one, leaves the opening to its new instance
		mHandler.removeMessages(0);
		super.onDestroy();
	}

	SplashHandler mHandler;

	private class SplashHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			// If the user leaves during the delay, the activity is already finishing and nothing
			// opens.
			if(!isFinishing())
			{
				Intent intent = new Intent();
				intent.setClass(ActivitySplash.this, ActivityBrowse.class);
				startActivity(intent);
				finish();
			}

		}
	}

}
