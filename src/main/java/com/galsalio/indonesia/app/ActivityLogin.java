/*
 * Gathers credentials from the form or from the social sign-in callback, then runs one UserLogin
 * task that posts a form-encoded body to base_url and parses the JSON reply. The activity's fields
 * carry state between the click and the task: onClick sets email, password, login_type and the
 * social profile before execute, and onPostExecute reads them back to build the session and pick
 * the next screen. On success the session gets the password and the login type. For a normal login
 * only the e-mail goes into input_Selector, and any stored password key is removed.
 */
package com.galsalio.indonesia.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.facebook.AppEventsLogger;
import com.facebook.SocialSignIn;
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
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs a user in by e-mail and password, or through the social sign-in. A successful login
 * returns result code 1. A social id the server does not know goes on to the sign-up screen.
 */
public class ActivityLogin extends Activity implements View.OnClickListener {

	Context localContext;
	EditText al_et_email, al_et_password;
	SessionManager sessionManager;
	SharedPreferences input_pref;
	ProgressDialog progressDialog;
	UserLogin userLogin;
	/**
	 * login_type is "normal" or "social"; onPostExecute reads it to decide between saving the
	 * e-mail and opening sign-up. response_error is reset to empty in onPreExecute before each
	 * request.
	 */
	String email, password, login_type, response_error;
	/**
	 * Profile from the last onSignedIn call, kept only to pass as extras to ActivitySignUp when a
	 * social login does not succeed.
	 */
	String socialUserId, socialUserFname, socialUserLname, socialUserEmail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the keyboard hidden when the screen opens, even though the e-mail field may
		// already be filled.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.activity_login);

		localContext = this;
		sessionManager = new SessionManager(localContext);
		// ActivityAccount keeps the last e-mail here after an update
		input_pref = getSharedPreferences("input_Selector", MODE_PRIVATE);

		al_et_email = (EditText) findViewById(R.id.al_et_email);
		// The empty default leaves the field blank when no e-mail was ever saved.
		al_et_email.setText(input_pref.getString("username", ""));
		al_et_password = (EditText) findViewById(R.id.al_et_password);
		findViewById(R.id.al_bt_login).setOnClickListener(this);
		findViewById(R.id.al_bt_social).setOnClickListener(this);
		findViewById(R.id.al_tv_signup).setOnClickListener(this);
		findViewById(R.id.al_tv_forgot).setOnClickListener(this);

		Tracker t = ApplicationMemeFloristIndonesia.getInstance().getTracker(ApplicationMemeFloristIndonesia.TrackerName.MEMEFLORIST_GLOBAL_TRACKER);
		t.setScreenName("Activity Login");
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
		case R.id.al_bt_login:
			// Only the e-mail is trimmed; the password is sent exactly as typed, so leading or
			// trailing spaces count.
			email = al_et_email.getText().toString().trim();
			password = al_et_password.getText().toString();
			// If either field is empty, a toast is shown and no request is made.
			if (email.equals("") || password.equals("")) {
				ShowToastMessage.createToast(localContext, getString(R.string.fillMandatoryFeilds), false);
			} else {
				login_type = "normal";
				userLogin = new UserLogin();
				userLogin.execute(getString(R.string.base_url), "mtd=UserLogin&email=" + Uri.encode(email) + "&password=" + Uri.encode(password));
			}
			break;
		case R.id.al_bt_social:
			SocialSignIn.signIn(localContext, new SocialSignIn.Callback() {
				@Override
				public void onSignedIn(String id, String firstName, String lastName, String userEmail) {
					socialUserId = id;
					socialUserFname = firstName;
					socialUserLname = lastName;
					socialUserEmail = userEmail;
					login_type = "social";
					// Clearing the password means a social session stores an empty password, not
					// one left over from an earlier typed login.
					password = "";
					userLogin = new UserLogin();
					// Only the social id is sent; the names and e-mail stay in fields for the
					// sign-up fallback.
					userLogin.execute(getString(R.string.base_url), "mtd=UserLogin&social_id=" + Uri.encode(id));
				}

				@Override
				public void onCancelled() {
				}
			});
			break;
		case R.id.al_tv_signup:
			startActivity(new Intent(localContext, ActivitySignUp.class));
			break;
		case R.id.al_tv_forgot:
			startActivity(new Intent(localContext, ActivityForgotPassword.class));
			break;
		}
	}

	@Override
	public void onDestroy() {
		// Only a running task is cancelled; after cancel AsyncTask calls onCancelled instead of
		// onPostExecute, so no dialog, session or toast is touched once the activity is gone.
		if (userLogin != null && userLogin.getStatus() == AsyncTask.Status.RUNNING) {
			userLogin.cancel(true);
		}
		super.onDestroy();
	}

	private class UserLogin extends AsyncTask<String, Void, JSONObject> {

		/**
		 * params[0] is the endpoint and params[1] the already-encoded body. Any failure, whether
		 * network or parsing, returns null, which onPostExecute turns into the generic retry
		 * message.
		 */
		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject jObject = null;
			String result = null;
			try {
				HttpClient httpclient = new DefaultHttpClient();
				// The parameters, the password among them, go in the body and not in the address
				HttpPost httpPost = new HttpPost(params[0]);
				httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
				httpPost.setEntity(new StringEntity(params[1], "utf-8"));
				HttpResponse response = httpclient.execute(httpPost);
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
				jObject = new JSONObject(result);
			} catch (Exception e) {
				return jObject;
			}
			return jObject;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			response_error = "";
			progressDialog = new ProgressDialog(localContext);
			progressDialog.setMessage(getString(R.string.loggingIn));
			// Back cannot dismiss the dialog, so no second login can start while a request runs.
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			progressDialog.show();
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			boolean loggedIn = false;
			if (result != null) {
				try {
					// Success is recognised only by this exact message text, compared without
					// regard to case; any other message becomes response_error.
					JSONObject jObject = result.getJSONObject("Labels");
					if (jObject.getString("message").equalsIgnoreCase("Login successfull")) {
						// If any of these keys is missing, the call throws JSONException before
						// createLoginSession runs, so the login counts as failed even though the
						// message said success.
						sessionManager.createLoginSession(jObject.getString("ID"), jObject.getString("user_nicename"), password,
								jObject.getString("display_name"), jObject.getString("user_email"), jObject.getString("user_telephone"),
								jObject.getInt("notification_msg"), jObject.getString("notification_gcmid"), login_type);
						loggedIn = true;
					} else {
						response_error = jObject.getString("message");
					}
				} catch (JSONException e) {
					response_error = "Unable to process request, please retry";
				}
			} else {
				response_error = "Unable to process request, please retry";
			}

			if (loggedIn) {
				if (login_type.equals("normal")) {
					// The e-mail is saved for the next prefill only after a normal login; commit
					// writes it synchronously before finish.
					input_pref.edit().putString("username", email).remove("password").commit();
				}
				setResult(1);
				finish();
			} else if (login_type.equals("social") && result != null) {
				// A social id the server does not know yet registers through the sign-up screen
				Intent signUp = new Intent(localContext, ActivitySignUp.class);
				// Any parsed reply to a social login that is not a success leads here; a null
				// reply falls through to the toast instead.
				signUp.putExtra("socialUserFname", socialUserFname);
				signUp.putExtra("socialUserLname", socialUserLname);
				signUp.putExtra("socialUserEmail", socialUserEmail);
				signUp.putExtra("socialUserId", socialUserId);
				startActivity(signUp);
			} else {
				// Reached when a normal login fails, or when a social login gets no reply.
				ShowToastMessage.createToast(localContext, response_error, false);
			}
		}
	}
}
