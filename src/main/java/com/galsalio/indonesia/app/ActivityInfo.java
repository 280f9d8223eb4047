/*
 * Shows a contact screen whose three rows close it, open the phone dialer with a fixed number
 * filled in, or offer a plain-text email to a fixed address through an app chooser.
 */
package com.galsalio.indonesia.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.facebook.AppEventsLogger;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class ActivityInfo extends Activity implements View.OnClickListener{
	
	LinearLayout ai_ll_back, ai_ll_call, ai_ll_email;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info);
		
		ai_ll_back = (LinearLayout) findViewById(R.id.ai_ll_back);
		ai_ll_call = (LinearLayout) findViewById(R.id.ai_ll_call);
		ai_ll_email = (LinearLayout) findViewById(R.id.ai_ll_email);
		ai_ll_back.setOnClickListener(this);
		ai_ll_call.setOnClickListener(this);
		ai_ll_email.setOnClickListener(this);
		
		// Sends one screen-view hit to the global analytics tracker when the screen is created.
		Tracker t = ApplicationMemeFloristIndonesia.getInstance().getTracker(ApplicationMemeFloristIndonesia.TrackerName.MEMEFLORIST_GLOBAL_TRACKER);
		t.setScreenName("Activity Info");
		t.send(new HitBuilders.AppViewBuilder().build());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		AppEventsLogger.activateApp(this, getString(R.string.fb_app_id));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ai_ll_back:
			finish();
			break;
		case R.id.ai_ll_call:
			// ACTION_DIAL only fills the number into the dialer; the user still places the call.
			Intent intent = new Intent(Intent.ACTION_DIAL);
			intent.setData(Uri.parse("tel:"+"08000000000"));
			startActivity(intent);
			break;
		case R.id.ai_ll_email:
			 Intent mailer = new Intent(Intent.ACTION_SEND);
	         mailer.setType("text/plain");
	         // EXTRA_EMAIL takes an array of recipients; the chooser lists every app that handles
	         // a text/plain send.
	         mailer.putExtra(Intent.EXTRA_EMAIL, new String[]{"info@shop.example"});
	         startActivity(Intent.createChooser(mailer, "Send email..."));
			
			break;
		}
	}
}
