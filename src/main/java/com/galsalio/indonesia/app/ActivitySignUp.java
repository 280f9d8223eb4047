/*
 * Creates a user account from a form, either directly or after a social login. onCreate treats any
 * intent extras as a social sign-up: it prefills names and email from them, hides the password
 * fields and keeps the social id. onClick validates the form, URL-encodes the values into a form
 * body and passes it, with base_url, to the UserSignUp task. The task POSTs the body and turns the
 * JSON reply into either success, which closes the screen, or a toast showing response_error.
 * onDestroy cancels the task if it is still running.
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
import android.widget.LinearLayout;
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
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class ActivitySignUp extends Activity implements View.OnClickListener {
	EditText asu_et_firstname, asu_et_lastname, asu_et_email, asu_et_phone,
			asu_et_password, asu_et_confirmpassword;
	LinearLayout asu_ll_passwords;
	Button asu_btn_signup;
	TextView asu_tv_login;
	String first_name, last_name, email, telephone, password, confpassword,
			display_name, response_error;
	Context globalContext;
	UserSignUp userSignUp;
	ProgressDialog progressDialog;
	/**
	 * Empty means a plain sign-up. A non-empty value, set only from the intent, makes onClick take
	 * the social branch, which sends social_id instead of a password.
	 */
	String socialUserId = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.activity_sign_up);

		globalContext = ActivitySignUp.this;

		asu_et_firstname = (EditText) findViewById(R.id.asu_et_firstname);
		asu_et_lastname = (EditText) findViewById(R.id.asu_et_lastname);
		asu_et_email = (EditText) findViewById(R.id.asu_et_email);
		asu_et_phone = (EditText) findViewById(R.id.asu_et_phone);
		asu_et_password = (EditText) findViewById(R.id.asu_et_password);
		asu_et_confirmpassword = (EditText) findViewById(R.id.asu_et_confirmpassword);

		
		asu_tv_login = (TextView) findViewById(R.id.asu_tv_login);
		asu_tv_login.setOnClickListener(this);

		asu_btn_signup = (Button) findViewById(R.id.asu_btn_signup);
		asu_btn_signup.setOnClickListener(this);
		asu_ll_passwords = (LinearLayout) findViewById(R.id.asu_ll_passwords);
		// Any extras at all mark a social sign-up, so a caller that adds extras has to supply
		// socialUserEmail. An empty email leaves the field editable for the user to fill in; any
		// other value is shown and locked.
		if (getIntent().getExtras() != null) {
			asu_ll_passwords.setVisibility(View.GONE);
			asu_et_firstname.setText(getIntent().getStringExtra("socialUserFname"));
			asu_et_lastname.setText(getIntent().getStringExtra("socialUserLname"));
			if(getIntent().getStringExtra("socialUserEmail").equalsIgnoreCase("")) {
				asu_et_email.setEnabled(true);
			}
			else {
				asu_et_email.setText(getIntent().getStringExtra("socialUserEmail"));
				asu_et_email.setEnabled(false);
			}
			socialUserId = getIntent().getStringExtra("socialUserId");
		}  
		else {
			asu_ll_passwords.setVisibility(View.VISIBLE);
			asu_et_email.setEnabled(true);
		}

		Tracker t = ApplicationMemeFloristIndonesia.getInstance()
				.getTracker(ApplicationMemeFloristIndonesia.TrackerName.MEMEFLORIST_GLOBAL_TRACKER);
		t.setScreenName("Activity SignUp");
		t.send(new HitBuilders.AppViewBuilder().build());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.asu_btn_signup:
			first_name = asu_et_firstname.getText().toString().trim();

			last_name = asu_et_lastname.getText().toString().trim();
			// Encoded once here, before the branch, so both request bodies use it as is; first
			// name and email are encoded later, inside the body string.
			if (!last_name.equals(""))
				last_name = Uri.encode(last_name);

			email = asu_et_email.getText().toString().trim();
			telephone = asu_et_phone.getText().toString().trim();
			password = asu_et_password.getText().toString().trim();
			confpassword = asu_et_confirmpassword.getText().toString().trim();

			if(socialUserId.equals("")) {
				if (first_name.equals("") || email.equals("") || password.equals("") || confpassword.equals(""))
				{
					ShowToastMessage.createToast(globalContext, getString(R.string.fillMandatoryFeilds),true);
					return;
				}

				// check if email is valid
				if (!isValidEmail(email))
				{
					ShowToastMessage.createToast(globalContext, getString(R.string.validEmail),true);
					return;
				}

				// check if phone in valid
				if(telephone.length() < 10 || telephone.length() > 12)
				{
					// Reached when the trimmed, not yet encoded phone has fewer than 10 or more
					// than 12 characters. "08123456789" has 11 and passes, while an empty field
					// fails, so the phone is required even though the mandatory check leaves it
					// out.
					ShowToastMessage.createToast(globalContext, getString(R.string.validPhone),true);
					return;
				}


				// Compared before encoding, so the check sees exactly what was typed, after
				// trimming.
				if (!password.equals(confpassword))
				{
					ShowToastMessage.createToast(globalContext, getString(R.string.passwordNotMatch),true);
					return;
				}

				// Encoding keeps separators out of the form body: a password "a&b" is sent as
				// "a%26b" and cannot start a new field.
				password = Uri.encode(password);
				confpassword = Uri.encode(confpassword);
				telephone = Uri.encode(telephone);

				// A form body, not a full address: UserSignUp posts it to base_url, which is
				// passed as the first execute argument.
				String weblink = "mtd=UserSignUp&firstname=" + Uri.encode(first_name)
						+ "&lastname=" + last_name + "&email=" + Uri.encode(email)
						+ "&telephone=" + telephone + "&password="
						+ password ;

				userSignUp = new UserSignUp();
				userSignUp.execute(getString(R.string.base_url), weblink);
			}
			else {
				// Social users have no password, so only first name and email are mandatory here.
				if (first_name.equals("") || email.equals(""))
				{
					ShowToastMessage.createToast(globalContext, getString(R.string.fillMandatoryFeilds),true);
					return;
				}

				// check if email is valid
				if (!isValidEmail(email))
				{
					ShowToastMessage.createToast(globalContext, getString(R.string.validEmail),true);
					return;
				}

				// check if phone in valid
				if(telephone.length() < 10 || telephone.length() > 12)
				{
					ShowToastMessage.createToast(globalContext, getString(R.string.validPhone),true);
					return;
				}

				telephone = Uri.encode(telephone);

				// Same body as the plain branch, with social_id in place of password.
				String weblink = "mtd=UserSignUp&firstname=" + Uri.encode(first_name)
						+ "&lastname=" + last_name + "&email=" + Uri.encode(email)
						+ "&telephone=" + telephone + "&social_id="
						+ socialUserId ;

				userSignUp = new UserSignUp();
				userSignUp.execute(getString(R.string.base_url), weblink);
			}

			break;

		case R.id.asu_tv_login:

			// Closes this screen and returns to the activity that started it.
			finish();

			break;
		default:
			break;
		}

	}

	/**
	 * params[0] is the target address and params[1] the URL-encoded form body.
	 */
	private class UserSignUp extends AsyncTask<String, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject mainJson = null;
			try {
				String valueURLEncoded = params[1];
				mainJson = sendDataToBackend(params[0], valueURLEncoded);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return mainJson;
		}

		/**
		 * Returns null on any network or read failure and also when the body is not a JSON object,
		 * so the caller cannot tell the two apart. Each line read is joined back with a newline.
		 */
		private JSONObject sendDataToBackend(String url, String valueURLEncoded) {
			JSONObject obj = null;
			String json = null;
			try {
				InputStream inputStream = null;
				HttpClient httpclient = new DefaultHttpClient();
				// The parameters, the password among them, go in the body and not in the address
				HttpPost httpPost = new HttpPost(url);
				httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
				httpPost.setEntity(new StringEntity(valueURLEncoded, "utf-8"));
				HttpResponse response = httpclient.execute(httpPost);
				HttpEntity entity = response.getEntity();
				inputStream = entity.getContent();

				BufferedReader reader = new BufferedReader(
						new InputStreamReader(inputStream, "utf-8"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				inputStream.close();
				json = sb.toString();
			} catch (Exception e) {
				return obj;
			}
			try {
				obj = new JSONObject(json);
			} catch (JSONException e) {
			}

			return obj;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Cleared before each attempt, because onPostExecute treats an empty response_error as
			// success and a message from an earlier attempt must not carry over.
			response_error = "";
			progressDialog = new ProgressDialog(globalContext);
			progressDialog.setMessage(getString(R.string.creatingUserAccount));
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(true);
			progressDialog.show();
		}

		@Override
		protected void onPostExecute(JSONObject response) {
			super.onPostExecute(response);
			progressDialog.dismiss();
			if (response != null) {
				try {
					// Expects {"Labels":{"message":...}}; a missing Labels object throws, and the
					// user is told to retry.
					JSONObject labels = response
							.getJSONObject("Labels");

					if (labels.has("message")) {
						String msg = labels.getString("message");
						// Only this exact text, ignoring case, counts as success. A reply such as
						// {"Labels":{"message":"User already exist"}} passes the server text to
						// the toast, and any other message becomes "Something went wrong".
						if (msg.equalsIgnoreCase("Register successfull")) {
							display_name = labels
									.getString("display_name");
						} else if (msg.contains("User already exist"))
							response_error = msg;
						else
							response_error = "Something went wrong";
					} else
						response_error = "Bad Response";

				} catch (JSONException e) {
					e.printStackTrace();
					response_error = "Unable to process request, please retry";
				}
			} else {
				response_error = "Unable to process request, please retry";
			}

			// Success closes the screen and shows a login hint; any other outcome keeps the form
			// open and shows the error in a toast.
			if (response_error == "" || response_error == null) {
				finish();
				ShowToastMessage.createToast(globalContext, "You can Now Login ",true);
			}

			else
				ShowToastMessage.createToast(globalContext, response_error,true);

		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// FaceBook
		AppEventsLogger.activateApp(this, getString(R.string.fb_app_id));

	}

	/**
	 * Null or empty input returns false without running the pattern. Otherwise the whole text must
	 * match the platform email pattern, so "name" without an @ fails.
	 */
	public final static boolean isValidEmail(CharSequence target) {
		if (TextUtils.isEmpty(target)) {
			return false;
		} else {
			return Patterns.EMAIL_ADDRESS.matcher(target)
					.matches();
		}
	}

	@Override
	public void onDestroy() {

		// cancel(true) interrupts the request and keeps onPostExecute, which would dismiss the
		// dialog and call finish, from running after the activity is gone.
		if (userSignUp != null)
			if (userSignUp.getStatus() == AsyncTask.Status.RUNNING)
				userSignUp.cancel(true);

		super.onDestroy();
	}
}
