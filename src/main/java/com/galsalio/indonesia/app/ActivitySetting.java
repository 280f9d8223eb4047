/*
 * Lets the user turn push notification subscription on or off with a switch, and records a screen
 * view. The switch starts from the subscription flag in SessionManager. Tapping it opens a confirm
 * dialog whose positive button starts RegisterForBulk or DeRegisterFromBulk with the session's
 * user id. Each task sends a GET to base_url and parses the JSON reply. On a "success" of 1 it
 * writes the new flag to the session and updates isChecked; on any other outcome it puts the
 * switch back. The click listener and both tasks share isChecked, which holds the last confirmed
 * state.
 */
package com.galsalio.indonesia.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.facebook.AppEventsLogger;
import com.galsalio.indonesia.app.helper.SessionManager;
import com.galsalio.indonesia.app.helper.ShowToastMessage;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivitySetting extends FragmentActivity {

	LinearLayout asc_ll_back;
	Switch fsn_notificationSwitch;
	Context localContext;
	SessionManager sessionManager;
	/**
	 * Last confirmed subscription state, kept apart from the switch widget. A tap flips the widget
	 * before the listener runs, so the listener reads this field to choose which dialog to show.
	 * Only a successful server reply changes it.
	 */
	boolean isChecked;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.activity_settings_container);
		localContext = this;

		// back layout
		asc_ll_back = (LinearLayout) findViewById(R.id.asc_ll_back);
		asc_ll_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		sessionManager = new SessionManager(ActivitySetting.this);

		// notification switch
		fsn_notificationSwitch = (Switch) findViewById(R.id.asc_notificationSwitch);
		// A stored value of 1 means subscribed; any other value starts the switch off.
		if(sessionManager.notificationSubscribed() == 1)
		{
			isChecked=true;
			fsn_notificationSwitch.setChecked(true);
		}
		else
		{
			isChecked=false;
			fsn_notificationSwitch.setChecked(false);
		}

		// Read once at creation and made final so the dialog listeners can capture it; both tasks
		// send it as customer_id.
		final String user_id = sessionManager.getUserDetails().get("userid");

		fsn_notificationSwitch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// A switch that was off means the user wants to subscribe. The dialogs are not
				// cancelable, so the only ways out are a button that starts a request or Cancel,
				// which puts the switch back where it was.
				if(isChecked == false)
				{
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(localContext);
					alertDialogBuilder.setTitle(getString(R.string.notification_dialog)).setMessage(getString(R.string.yes_notification))
					.setCancelable(false).setPositiveButton(getString(R.string.on_bt), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// for push notification
							new RegisterForBulk().execute(user_id);
						}
					}).setNegativeButton(getString(R.string.cancel_bt), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							fsn_notificationSwitch.setChecked(false);
							dialog.cancel();
						}
					});

					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
				}
				else
				{
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(localContext);
					alertDialogBuilder.setTitle(getString(R.string.notification_dialog)).setMessage(getString(R.string.no_notification))
					.setCancelable(false).setPositiveButton(getString(R.string.off_bt), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// for push notification
							new DeRegisterFromBulk().execute(user_id);

						}
					}).setNegativeButton(getString(R.string.cancel_bt), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							fsn_notificationSwitch.setChecked(true);
						}
					});
					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
				}
			}
		});

		// Sends one screen view hit named "Activity Settings" each time the activity is created,
		// recreation included.
		Tracker t = ApplicationMemeFloristIndonesia.getInstance()
				.getTracker(ApplicationMemeFloristIndonesia.TrackerName.MEMEFLORIST_GLOBAL_TRACKER);
		t.setScreenName("Activity Settings");
		t.send(new HitBuilders.AppViewBuilder().build());
	}

	/**
	 * Reports an app activation to the Facebook SDK on every resume, using the app id from
	 * resources.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// FaceBook
		AppEventsLogger.activateApp(this, getString(R.string.fb_app_id));
	}

	/**
	 * Unsubscribes the user on the server. The progress dialog is not cancelable, so the switch
	 * cannot be tapped again until onPostExecute dismisses it.
	 */
	private class DeRegisterFromBulk extends AsyncTask<String, Void, JSONObject>
	{
		ProgressDialog progressDialog;

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject mainJson = null;
			try {
				// The request is a plain GET, for example base_url +
				// "mtd=DeRegisterFromBulk&customer_id=42", so the base_url string has to end where
				// "mtd=" can follow it directly.
				String url = getString(R.string.base_url) + "mtd=DeRegisterFromBulk&customer_id="+params[0];
				mainJson = sendDeRegistrationDataToBackend(url);
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
			return mainJson;
		}

		/**
		 * Reads the whole response body as UTF-8, line by line, adding a newline after each line.
		 * A network or read failure returns null, and a body that is not a JSON object also leaves
		 * the result null, so the caller sees both cases the same way.
		 */
		private JSONObject sendDeRegistrationDataToBackend(String url) {
			JSONObject obj = null;
			String json = null;
			try {
				InputStream inputStream = null;
				HttpClient httpclient = new DefaultHttpClient();
				HttpGet httpGet = new HttpGet(url);
				HttpResponse response = httpclient.execute(httpGet);
				HttpEntity entity = response.getEntity();
				inputStream = entity.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null)
				{
					sb.append(line + "\n");
				}
				inputStream.close();
				json = sb.toString();
			}
			catch (Exception e) {
				return obj;
			}
			try {
				obj = new JSONObject(json);
			}
			catch (JSONException e) {
			}
			return obj;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(localContext);
			progressDialog.setCancelable(false);
			progressDialog.setMessage(getString(R.string.removing));
			progressDialog.show();
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			// Dismissed first so that every outcome below, the JSON error path included, closes
			// the dialog.
			progressDialog.dismiss();
			try {

				// getString also returns numbers as text, so {"success":1} and {"success":"1"}
				// both reach parseInt as "1".
				if(result != null && result.getString("success") != null )
				{

					String res = result.getString("success");

					// For example {"success":"1"} stores 0 as the notification flag and sets
					// isChecked to false. {"success":"0"} leaves both unchanged and turns the
					// switch back on, since the tap had turned it off.
					if(Integer.parseInt(res) == 1)
					{
						// user deregistered successfully

						// Changing session Values
						sessionManager.updateNotificationDetails(0);
						isChecked = false;
						ShowToastMessage.createToast(localContext, getString(R.string.toast_negative),false);
					}
					else
					{
						// set the switch button to initial state
						fsn_notificationSwitch.setChecked(true);
						ShowToastMessage.createToast(localContext, getString(R.string.notification_problem),false);
					}
				}
				else
				{
					// set the switch button to initial state
					fsn_notificationSwitch.setChecked(true);
					ShowToastMessage.createToast(localContext, getString(R.string.notification_problem),false);
				}
			}
			catch (JSONException e) {
				e.printStackTrace();
				// getString throws when "success" is missing, which lands here; toggle flips the
				// switch back from the state the tap left it in.
				fsn_notificationSwitch.toggle();
			}
		}
	}

	/**
	 * Subscribes the user with the same request shape as DeRegisterFromBulk but with
	 * mtd=RegisterForBulk. On success it stores 1 and sets isChecked to true; on failure the
	 * switch goes back off.
	 */
	private class RegisterForBulk extends AsyncTask<String, Void, JSONObject>
	{
		ProgressDialog progressDialog;

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject mainJson = null;
			try {
				String url = getString(R.string.base_url) + "mtd=RegisterForBulk&customer_id="+params[0];
				mainJson = sendRegistrationDataToBackend(url);
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
			return mainJson;
		}

		private JSONObject sendRegistrationDataToBackend(String url) {
			JSONObject obj = null;
			String json = null;
			try {
				InputStream inputStream = null;
				HttpClient httpclient = new DefaultHttpClient();
				HttpGet httpGet = new HttpGet(url);
				HttpResponse response = httpclient.execute(httpGet);
				HttpEntity entity = response.getEntity();
				inputStream = entity.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null)
				{
					sb.append(line + "\n");
				}
				inputStream.close();
				json = sb.toString();
			}
			catch (Exception e) {
				return obj;
			}
			try {
				obj = new JSONObject(json);
			}
			catch (JSONException e) {
			}
			return obj;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(localContext);
			progressDialog.setCancelable(false);
			progressDialog.setMessage(getString(R.string.registering));
			progressDialog.show();
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			try {

				if(result != null && result.getString("success") != null)
				{

					String res = result.getString("success");

					if(Integer.parseInt(res) == 1)
					{

						// onCreate reads this session flag the next time the screen opens to set
						// the switch.
						sessionManager.updateNotificationDetails(1);
						isChecked = true;
						ShowToastMessage.createToast(localContext,getString(R.string.toast_positive),false);
					}
					else
					{
						fsn_notificationSwitch.setChecked(false);
						ShowToastMessage.createToast(localContext, getString(R.string.notification_problem),false);
					}
				}
				else
				{
					fsn_notificationSwitch.setChecked(false);
					ShowToastMessage.createToast(localContext, getString(R.string.notification_problem),false);
				}
			}
			catch (JSONException e) {
				e.printStackTrace();
				// A reply without "success" lands here; toggle undoes the tap that had turned the
				// switch on.
				fsn_notificationSwitch.toggle();
			}
		}
	}
}
