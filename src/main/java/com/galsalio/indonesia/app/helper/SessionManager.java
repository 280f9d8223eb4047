package com.galsalio.indonesia.app.helper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import com.galsalio.indonesia.app.ActivityLogin;

import java.security.SecureRandom;
import java.util.HashMap;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class SessionManager {
	// Shared Preferences
	SharedPreferences pref;
	// Editor for Shared preferences
	SharedPreferences.Editor editor;
	// Context
	Context _context;
	// Shared pref mode
	int PRIVATE_MODE = 0;
	// Shared preferences file name
	private static final String PREF_NAME = "floristLoginCredentials";
	// All Shared Preferences Keys
	private static final String IS_LOGIN = "IsUserLoggedIn";
	
	public static final String APP_LOGIN_TYPE="app_login_type";
	
	public static final String USER_ID="userid";
	public static final String USER_NAME="username";
	public static final String USER_PASSWORD="password";
	public static final String USER_PASSWORD_SALT="password_salt";
	public static final String USER_DISPLAY_NAME="displayname";
	public static final String USER_EMAIL="user_email";
	public static final String USER_TELEPHONE="telephone";
	public static final String USER_NOTIFICATIONS="user_notifications";
	public static final String USER_NOTIFICATIONS_ID="user_notifications_id";
	
	// Constructor
	public SessionManager(Context context) {
		this._context = context;
		pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
		editor = pref.edit();
	}
	// Create login session
	public void createLoginSession(String user_id,String user_name, String user_password, String user_display_name,String user_email, String user_telephone,int notifications,String notification_gcmid,String app_login_type) {
		// Storing login value as TRUE
		editor.putBoolean(IS_LOGIN, true);
		editor.putString(USER_ID, user_id);
		editor.putString(USER_NAME, user_name);
		// Only a salted hash of the password is kept, for checkPassword
		byte[] salt = new byte[16];
		new SecureRandom().nextBytes(salt);
		editor.putString(USER_PASSWORD_SALT, Base64.encodeToString(salt, Base64.NO_WRAP));
		editor.putString(USER_PASSWORD, hashPassword(user_password, salt));
		editor.putString(USER_DISPLAY_NAME, user_display_name);
		editor.putString(USER_EMAIL,user_email);
		editor.putString(USER_TELEPHONE,user_telephone);
		editor.putInt(USER_NOTIFICATIONS,notifications);
		editor.putString(USER_NOTIFICATIONS_ID,notification_gcmid);
		editor.putString(APP_LOGIN_TYPE, app_login_type);
		// commit changes
		editor.commit();
	}
	
	public HashMap<String, String> getUserDetails() {
		HashMap<String, String> user = new HashMap<String, String>();
		
		// user id
		user.put("userid", pref.getString("userid", null));
		// user name
		user.put("username", pref.getString("username", null));
		// user password's hash
		user.put("password", pref.getString("password", null));
		// user display name
		user.put("displayname", pref.getString("displayname", null));
		// user email
		user.put("user_email", pref.getString("user_email", null));
		// user contact
		user.put("telephone", pref.getString("telephone", null));
		// user gcmid
		user.put("user_notifications_id", pref.getString("user_notifications_id", ""));
		// login type
		user.put("app_login_type", pref.getString("app_login_type", ""));
		// return user
		return user;
		
	}
	
	// Whether the given password is the one the session was created with
	public boolean checkPassword(String password) {
		String salt = pref.getString(USER_PASSWORD_SALT, null);
		return salt != null && hashPassword(password, Base64.decode(salt, Base64.NO_WRAP)).equals(pref.getString(USER_PASSWORD, null));
	}

	private static String hashPassword(String password, byte[] salt) {
		try {
			PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 10000, 256);
			return Base64.encodeToString(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded(), Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public int notificationSubscribed() {
		return pref.getInt(USER_NOTIFICATIONS, 0);
	}
	
	public void updateNotificationDetails(int notifications) {
		editor = pref.edit();
		editor.putInt(USER_NOTIFICATIONS, notifications);
		editor.commit();
	}
	
	public void updateGCMID(String gcm_id) {
		editor = pref.edit();
		editor.putString(USER_NOTIFICATIONS_ID, gcm_id);
		editor.commit();
	}
	
	public void checkLogin() {
		// Check login status
		if (!this.isLoggedIn()) {
			// user is not logged in redirect him to Login Activity
			Intent i = new Intent(_context, ActivityLogin.class);
			// Closing all the Activities
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Add new Flag to start new Activity
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Staring Login Activity
			_context.startActivity(i);
		}
	}
	
	public void logoutUser() {
		// Clearing all data from Shared Preferences
		editor.clear();
		editor.commit();
	}
		
	public void finish_all_data_of_user() {
		// Clearing all data from Shared Preferences
		editor.clear();
		editor.commit();
	}
	
	// Check for login
	public boolean isLoggedIn() {
		return pref.getBoolean(IS_LOGIN, false);
	}
}
