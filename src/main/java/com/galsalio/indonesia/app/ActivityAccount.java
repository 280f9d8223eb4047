/*
 * Shows the signed-in user's profile in an editable form, checks the entries against the stored
 * session, and posts the changes to the server in the background. onCreate fills the fields from
 * SessionManager, onResume hides the password block for social logins, and the update button runs
 * validateForm, which sets either msg or weblink. UpdateAccount posts weblink to the base URL; on
 * a success reply it rewrites the login session with the server's values and the password the user
 * typed, saves the email for the login form and closes the screen. The fields msg and
 * response_error carry text between the form checks and the task's callbacks.
 */
package com.galsalio.indonesia.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.facebook.AppEventsLogger;
import com.galsalio.indonesia.app.helper.SessionManager;
import com.galsalio.indonesia.app.helper.ShowToastMessage;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityAccount extends Activity implements View.OnClickListener {

	Context localContext;
	/**
	 * msg holds the toast text from the last failed check or from the server's success reply;
	 * weblink is the form-encoded body, set only when validateForm returns true; response_error is
	 * emptied before each update and stays empty only on success.
	 */
	String username, email, telephone, user_id, firstname, lastname, msg, response_error, weblink;
	SessionManager sessionManager;
	/**
	 * Opened on the "input_Selector" preferences; after a successful update its "username" key is
	 * set to the account email.
	 */
	SharedPreferences input_pref;
	SharedPreferences.Editor input_editor;
	EditText aa_et_email, aa_et_firstname, aa_et_lastname, aa_et_telephone,aa_et_currentPw,aa_et_newPw,aa_et_retype_newPw;
	LinearLayout aa_ll_back, aa_ll_passwords;
	UpdateAccount updateAccount;
	Button aa_bt_update, aa_bt_cancel;
	ProgressDialog progressDialog;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.activity_account);
		
		localContext = this;
		input_pref = getSharedPreferences("input_Selector", MODE_PRIVATE);
		sessionManager = new SessionManager(localContext);
		user_id = sessionManager.getUserDetails().get("userid");
		username = sessionManager.getUserDetails().get("username");
		email = sessionManager.getUserDetails().get("user_email");
		telephone = sessionManager.getUserDetails().get("telephone");
		
		// The stored full name is split at its last space into first and last name; one word is the first name
		int lastSpace = username.lastIndexOf(" ") < 0 ? username.length() : username.lastIndexOf(" ");
		// For "Aa Bb Cc" the last space is at index 5, so firstname is "Aa Bb" and lastname "Cc";
		// for "Aa" lastSpace is 2, so lastname is the empty string.
		firstname = username.substring(0, lastSpace).trim();
		lastname = username.substring(lastSpace, username.length()).trim();

		aa_et_firstname = (EditText) findViewById(R.id.aa_et_firstname);
		aa_et_firstname.setText(firstname);
		aa_et_lastname = (EditText) findViewById(R.id.aa_et_lastname);
		aa_et_lastname.setText(lastname);
		aa_et_email = (EditText) findViewById(R.id.aa_et_email);
		aa_et_email.setText(email);
		aa_et_telephone = (EditText) findViewById(R.id.aa_et_telephone);
		aa_et_telephone.setText(telephone);
		aa_et_currentPw = (EditText) findViewById(R.id.aa_et_currentPw);
		aa_et_newPw = (EditText) findViewById(R.id.aa_et_newPw);
		aa_et_retype_newPw = (EditText) findViewById(R.id.aa_et_retype_newPw);
		aa_ll_passwords = (LinearLayout) findViewById(R.id.aa_ll_passwords);
		aa_ll_back = (LinearLayout) findViewById(R.id.aa_ll_back);
		aa_ll_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		aa_bt_update = (Button) findViewById(R.id.aa_bt_update);
		aa_bt_cancel = (Button) findViewById(R.id.aa_bt_cancel);
		aa_bt_update.setOnClickListener(this);
		aa_bt_cancel.setOnClickListener(this);
		
		// Sends one screen-view hit to the app's global analytics tracker each time the screen is
		// created.
		Tracker t = ApplicationMemeFloristIndonesia.getInstance().getTracker(ApplicationMemeFloristIndonesia.TrackerName.MEMEFLORIST_GLOBAL_TRACKER);
		t.setScreenName("Activity User Account Info");
		t.send(new HitBuilders.AppViewBuilder().build());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reports an app activation to the Facebook SDK on every resume, using the app id string
		// resource.
		AppEventsLogger.activateApp(this, getString(R.string.fb_app_id));
		
		HashMap<String, String> user = sessionManager.getUserDetails();
		String app_login_type = user.get("app_login_type");
		// Chosen on every resume, so the password block follows the current session's login type:
		// "social" in any case hides it, any other value shows it.
		if (app_login_type.equalsIgnoreCase("social")) {
			aa_ll_passwords.setVisibility(View.GONE);
		}else {
			aa_ll_passwords.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.aa_bt_update:
			// validateForm sets weblink on success and msg on failure, so it must run before
			// either is read.
			if (validateForm()) {
				updateAccount = new UpdateAccount();
				// The base URL becomes the POST address and weblink the body; a new task is made
				// for each tap because an AsyncTask can run only once.
				updateAccount.execute(getString(R.string.base_url), weblink);
			}else {
				ShowToastMessage.createToast(localContext, msg, false);
			}
			break;
		case R.id.aa_bt_cancel:
			finish();
			break;
		}

	}

	/**
	 * Returns false with msg set at the first rule that fails: names, telephone and current
	 * password must be filled; with both new-password fields empty, telephone length must be 10 to
	 * 12 and the current password must match the session; otherwise the two new passwords must be
	 * equal and the current password must match. On success it builds weblink with each value
	 * Uri-encoded.
	 */
	private boolean validateForm() {
		boolean isTrue;

		if (aa_et_firstname.getText().toString().equals("") || aa_et_lastname.getText().toString().equals("")
				|| aa_et_telephone.getText().toString().equals("")|| aa_et_currentPw.getText().toString().equals("")) {
			isTrue = false;
			msg = "Please enter all mandatory Fields";
			return isTrue;
		}else if (aa_et_newPw.getText().toString().equals("") && aa_et_retype_newPw.getText().toString().equals("")) {
			// Length counts characters as typed, so "0812345678" (10) passes and a 13-character
			// number fails.
			if (aa_et_telephone.getText().length() < 10 || aa_et_telephone.getText().length() > 12) {
				isTrue = false;
				msg = "Please enter valid telephone number";
				return isTrue;
			} else if (!sessionManager.checkPassword(aa_et_currentPw.getText().toString())) {
				isTrue = false;
				msg = "You have entered wrong password";
				return isTrue;
			}else {
				isTrue = true;
				// The email sent comes from the session, not from the aa_et_email field.
				weblink = "mtd=UserSignUp&customer_id="+user_id+"&firstname="+Uri.encode(aa_et_firstname.getText().toString().trim())+"&lastname="+Uri.encode(aa_et_lastname.getText().toString().trim())+"&telephone="+Uri.encode(aa_et_telephone.getText().toString().trim())+"&email="+Uri.encode(email)+"&password="+Uri.encode(aa_et_currentPw.getText().toString());
			}
		}else if (!aa_et_newPw.getText().toString().equals(aa_et_retype_newPw.getText().toString())) {
			isTrue = false;
			msg = "Password doesnot match re-type password";
			return isTrue;
		}else if (!sessionManager.checkPassword(aa_et_currentPw.getText().toString())) {
			isTrue = false;
			msg = "You have entered wrong password";
			return isTrue;
		}else {
			isTrue = true;
			// The new password is trimmed here and again when stored in the session, so the server
			// and the session get the same value.
			weblink = "mtd=UserSignUp&customer_id="+user_id+"&firstname="+Uri.encode(aa_et_firstname.getText().toString().trim())+"&lastname="+Uri.encode(aa_et_lastname.getText().toString().trim())+"&telephone="+Uri.encode(aa_et_telephone.getText().toString().trim())+"&email="+Uri.encode(email)+"&password="+Uri.encode(aa_et_newPw.getText().toString().trim());
		}

		return isTrue;
	}
	
	public void onDestroy() {
		// Cancelling a running update keeps onPostExecute, which dismisses the dialog and writes
		// the session, from running for a destroyed screen; cancel(true) also interrupts the
		// worker thread.
		if (updateAccount != null && (updateAccount.getStatus() == AsyncTask.Status.RUNNING)) {
			updateAccount.cancel(true);
		} 
		super.onDestroy();
	}

	/**
	 * params[0] is the URL and params[1] the form-encoded body; the request runs off the main
	 * thread and the reply is applied on it.
	 */
	private class UpdateAccount extends AsyncTask<String, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(String... params) {

			// Stays null when the request or read throws, and also when the body is not JSON,
			// since that parse error is dropped.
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
					// readLine strips line ends, so each line gets its newline back.
					sb.append(line + "\n");
				}
				is.close();
				result = sb.toString();
			} catch (Exception e) {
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
			// Emptied first so onPostExecute can tell success, where it stays empty, from every
			// failure path.
			response_error = "";
			
			progressDialog = new ProgressDialog(ActivityAccount.this);
            progressDialog.setMessage( "Updating your credentials..");
            // Not cancelable, so the dialog cannot be dismissed while the request runs.
            progressDialog.setCancelable( false );
            progressDialog.setIndeterminate( true );
            progressDialog.show();
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			if (result != null) {
				try {
					// getJSONObject throws when "Labels" is missing, as do the later getters for
					// missing keys; the catch then sets the retry message.
					JSONObject jObject = result.getJSONObject("Labels");
					if (jObject.has("message")) {
						// Success needs the message to equal "Update successfull" ignoring case;
						// any other message counts as a failed update.
						if (jObject.getString("message").equalsIgnoreCase("Update successfull")) {
							msg = jObject.getString("message");
							String user_display_name = jObject.getString("display_name");
							String user_id = jObject.getString("ID");
							String user_username = jObject.getString("user_nicename");
							String user_email = jObject.getString("user_email");
							String user_telephone = jObject.getString("user_telephone");
							int user_notifications_status = jObject.getInt("notification_msg");
							String user_notifications_id = jObject.getString("notification_gcmid");
							String app_login_type;
							// The login type is carried over: a stored "social" stays "social" and
							// anything else is saved as "normal".
							if (sessionManager.getUserDetails().get("app_login_type").equalsIgnoreCase("social")) {
								app_login_type = "social";
							}else {
								app_login_type = "normal";
							}
							// The session keeps the password the user can now log in with: the
							// current one when no new one was typed, else the trimmed new one.
							if (aa_et_newPw.getText().toString().equals("")) {
								sessionManager.createLoginSession(user_id, user_username, aa_et_currentPw.getText().toString(), user_display_name, user_email, user_telephone, user_notifications_status, user_notifications_id,app_login_type);
							}else {
								sessionManager.createLoginSession(user_id, user_username, aa_et_newPw.getText().toString().trim(), user_display_name, user_email, user_telephone, user_notifications_status, user_notifications_id,app_login_type);
							}
						} else {
							response_error = "Account Unable to Update";
						}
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
			// Success is only when no branch above set response_error.
			if (response_error == "" || response_error == null) {
				input_editor = input_pref.edit();
				input_editor.putString("username", email);
				// The login form keeps no password
				input_editor.remove("password");
				input_editor.commit();
				// msg here is the server's success message read above.
				ShowToastMessage.createToast(localContext, msg, true);
				finish();
			}else {
				ShowToastMessage.createToast(localContext, response_error, true);
			}
		}
	}

}
