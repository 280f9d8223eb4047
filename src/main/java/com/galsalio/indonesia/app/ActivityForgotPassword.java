/*
 * Lets a user ask the server to reset a forgotten password by email. onClick checks the address
 * with isValidEmail and, if it passes, starts ForgotPassword with a GET address made of the base
 * URL and the encoded email query. The task downloads and parses the JSON reply in the background,
 * then either closes the screen and shows the server's message or stays open and shows a retry
 * message. The field response_error, emptied in onPreExecute, carries the outcome between the
 * task's steps.
 */
package com.galsalio.indonesia.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AppEventsLogger;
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

public class ActivityForgotPassword extends Activity implements View.OnClickListener {

	Context localContext;
	EditText afp_et_email;
	ProgressDialog progressDialog;
	String response_error;
	Button afp_bt_reset;
	TextView afp_tv_login;
	ForgotPassword forgotPassword;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.activity_forgot_pw);

		localContext = this;
		afp_et_email = (EditText) findViewById(R.id.afp_et_email);
		afp_tv_login = (TextView) findViewById(R.id.afp_tv_login);
		afp_bt_reset = (Button) findViewById(R.id.afp_bt_reset);
		afp_bt_reset.setOnClickListener(this);
		afp_tv_login.setOnClickListener(this);
		
		Tracker t = ApplicationMemeFloristIndonesia.getInstance().getTracker(ApplicationMemeFloristIndonesia.TrackerName.MEMEFLORIST_GLOBAL_TRACKER);
		t.setScreenName("Activity Forgot Password");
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
		case R.id.afp_bt_reset:
			// Used as typed, without trimming, so a trailing space fails the pattern check.
			String email = afp_et_email.getText().toString();

			if (!isValidEmail(email)) {
				ShowToastMessage.createToast(localContext, "Please enter valid email ID", false);
			}else {
				String weblink = "mtd=ForgotPass&email="+Uri.encode(email);
				forgotPassword = new ForgotPassword();
				// No separator is added, so the request address is exactly base_url followed by
				// the query.
				forgotPassword.execute(getString(R.string.base_url) + weblink);	
			}
			break;
		case R.id.afp_tv_login:
			finish();
			break;
		}
	}

	public static final boolean isValidEmail(CharSequence target) {
		// Null or empty input returns false before the pattern is used.
		if (TextUtils.isEmpty(target)) {
			return false;
		} else {
			return Patterns.EMAIL_ADDRESS.matcher(target).matches();
		}
	}

	private class ForgotPassword extends AsyncTask<String, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(String... params) {

			JSONObject jObject = null;
			String result = null;
			try {
				HttpClient httpclient = new DefaultHttpClient();
				// The whole request, email included, is in params[0] as a GET address.
				HttpGet httpGet = new HttpGet(params[0]);
				HttpResponse response = httpclient.execute(httpGet);
				HttpEntity entity = response.getEntity();
				InputStream is = entity.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				is.close();
				result = sb.toString();
			} catch (Exception e) {
				// Returns null on any network or read error; a body that is not JSON also leaves
				// null.
				return jObject;
			}
			try {
				jObject = new JSONObject(result);
			} catch (JSONException e) {
			}
			return jObject;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			response_error = "";
			
			// localContext is this activity, so the dialog belongs to this screen.
			progressDialog = new ProgressDialog(localContext);
            progressDialog.setMessage(getString(R.string.generating_new_pass));
            progressDialog.setCancelable( false );
            progressDialog.setIndeterminate( true );
            progressDialog.show();
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			String msg = "";
			if (result != null) {
				try {
					JSONObject jObject = result.getJSONObject("Labels");
					if (jObject.has("message")) {
						// Any message counts as success, and its text is shown as it came.
						msg = jObject.getString("message");
					} else {
						response_error = "Unable to process request, please retry";
					}
				} catch (JSONException e) {
					e.printStackTrace();
					response_error = "Unable to process request, please retry";
				}
			} else {
				response_error = "Unable to process request, please retry";
			}
			// Empty response_error means a message was found; any failure path set it above.
			if (response_error == "" || response_error == null) {
				finish();
				ShowToastMessage.createToast(localContext, msg, true);
			}else {
				ShowToastMessage.createToast(localContext, response_error, true);
			}
		}
	}
}
