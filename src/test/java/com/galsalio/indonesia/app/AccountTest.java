/*
 * Drives the account screens under Robolectric against the server that AppTestSupport starts, with
 * real HTTP requests whose replies are awaited through waitFor. Each test creates fresh users with
 * newUser, so the tests share the server but not accounts. The checks cover what reaches the
 * screen, the session read back through SessionManager, result codes and started intents, and that
 * neither floristLoginCredentials nor input_Selector holds a password as typed. Tests that press
 * the social button set the social.profile property first, and the After method clears it so it
 * cannot leak into the next test.
 */
package com.galsalio.indonesia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Switch;

import com.galsalio.indonesia.app.helper.SessionManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;

/** Login, social sign-in, sign-up, forgot password, account, settings and info. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTestSupport {

	@After
	public void signOutOfTheSocialStandIn() {
		System.clearProperty("social.profile");
	}

	/**
	 * Reads the session anew on each call, so it reflects whatever the activity under test last
	 * stored.
	 */
	static HashMap<String, String> session() {
		return new SessionManager(RuntimeEnvironment.getApplication()).getUserDetails();
	}

	/** Whether the session or the login form's preferences hold the password as it is. */
	static boolean prefsHold(String password) {
		// Compares every value in the two preference files against the exact password; a
		// transformed password would not match.
		for (String name : new String[] {"floristLoginCredentials", "input_Selector"}) {
			if (RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE).getAll().containsValue(password)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void loginIsPrefilledFromInputSelectorAndReturnsResultCodeOne() throws Exception {
		String email = newUser();
		// The prefill is seeded before the activity is built, so that onCreate reads it.
		RuntimeEnvironment.getApplication().getSharedPreferences("input_Selector", Context.MODE_PRIVATE).edit()
				.putString("username", email).commit();
		ActivityController<ActivityLogin> controller = Robolectric.buildActivity(ActivityLogin.class).setup();
		final ActivityLogin login = controller.get();
		assertEquals(email, text(login, R.id.al_et_email));
		type(login, R.id.al_et_password, "secret1");
		click(login, R.id.al_bt_login);
		// A pause and resume while the request is in flight must still end in a finished login.
		controller.pause().resume();
		waitFor(() -> login.isFinishing());
		assertEquals(1, shadowOf(login).getResultCode());
		assertEquals("normal Dewi Sartika", session().get("app_login_type") + " " + session().get("username"));
		// The session must be able to check the password even though neither preference file holds
		// it as typed.
		assertTrue(new SessionManager(login).checkPassword("secret1"));
		assertFalse(prefsHold("secret1"));

		click(login, R.id.al_tv_signup);
		Intent signUp = shadowOf(login).getNextStartedActivity();
		assertEquals(ActivitySignUp.class.getName(), signUp.getComponent().getClassName());
		// When sign-up is opened from the link rather than by the social fallback, it gets no
		// extras.
		assertNull(signUp.getExtras());
		click(login, R.id.al_tv_forgot);
		assertEquals(ActivityForgotPassword.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void loginWithAWrongPasswordShowsTheServersMessage() throws Exception {
		ActivityLogin login = login(newUser(), "wrong");
		// The toast shows the server's message from Labels unchanged.
		assertEquals("Wrong password", lastToast());
		assertFalse(login.isFinishing());
		assertFalse(new SessionManager(login).isLoggedIn());
	}

	@Test
	public void unknownSocialIdSignsUpThenLogsInAsSocial() throws Exception {
		String email = "ayu." + System.nanoTime() + "@example.com";
		// The id is made unique with nanoTime, so the server sees it as unknown on the first
		// click.
		System.setProperty("social.profile", "fb" + System.nanoTime() + ";Ayu;Lestari;" + email);
		final ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		click(login, R.id.al_bt_social);
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		final ActivitySignUp signUp = next(login, ActivitySignUp.class);
		assertEquals("Ayu Lestari " + email, text(signUp, R.id.asu_et_firstname) + " " + text(signUp, R.id.asu_et_lastname)
				+ " " + text(signUp, R.id.asu_et_email));
		// The password block is hidden for a social sign-up.
		assertEquals(View.GONE, signUp.findViewById(R.id.asu_ll_passwords).getVisibility());
		type(signUp, R.id.asu_et_phone, "0812345678");
		click(signUp, R.id.asu_btn_signup);
		waitFor(() -> signUp.isFinishing());

		// A second click with the same id now logs in, which shows that the sign-up stored the
		// social id.
		click(login, R.id.al_bt_social);
		waitFor(() -> login.isFinishing());
		assertEquals(1, shadowOf(login).getResultCode());
		assertEquals("social", session().get("app_login_type"));
	}

	/**
	 * fields follows the order of ids: first name, e-mail, phone, password, confirmation; no last
	 * name is typed.
	 */
	static void signUp(ActivitySignUp signUp, String[] fields) {
		int[] ids = {R.id.asu_et_firstname, R.id.asu_et_email, R.id.asu_et_phone, R.id.asu_et_password, R.id.asu_et_confirmpassword};
		for (int i = 0; i < ids.length; i++) {
			type(signUp, ids[i], fields[i]);
		}
		click(signUp, R.id.asu_btn_signup);
	}

	@Test
	public void signUpValidatesThenRegistersAndRefusesTheSameEmailTwice() throws Exception {
		ActivityController<ActivitySignUp> controller = Robolectric.buildActivity(ActivitySignUp.class).setup();
		final ActivitySignUp signUp = controller.get();
		// Each row holds five inputs and the expected toast, in the order the checks fire: an
		// empty field, then the e-mail format, then the phone, then the password match. The
		// nine-digit phone 081234567 fails, while the ten-digit one passes.
		String[][] steps = {
				{"", "", "", "", "", signUp.getString(R.string.fillMandatoryFeilds)},
				{"Budi", "budi-at-example", "0812345678", "pw1", "pw1", signUp.getString(R.string.validEmail)},
				{"Budi", "budi@example.com", "081234567", "pw1", "pw1", signUp.getString(R.string.validPhone)},
				{"Budi", "budi@example.com", "0812345678", "pw1", "pw2", signUp.getString(R.string.passwordNotMatch)}};
		for (String[] step : steps) {
			signUp(signUp, step);
			assertEquals(step[5], lastToast());
		}
		String[] valid = {"Budi", "budi@example.com", "0812345678", "pw1", "pw1"};
		signUp(signUp, valid);
		controller.pause().resume();
		// The expected text includes its trailing space.
		waitForToast("You can Now Login ");
		assertTrue(signUp.isFinishing());

		final ActivitySignUp again = Robolectric.buildActivity(ActivitySignUp.class).setup().get();
		// Registering the same e-mail again is refused by the server, and the screen stays open.
		signUp(again, valid);
		waitForToast("User already exist with this email");
		assertFalse(again.isFinishing());
	}

	@Test
	public void forgotPasswordChecksTheEmailAndShowsTheServersMessage() throws Exception {
		String email = newUser();
		final ActivityForgotPassword forgot = Robolectric.buildActivity(ActivityForgotPassword.class).setup().get();
		// A malformed e-mail is caught on the device, before any request.
		type(forgot, R.id.afp_et_email, "not-an-email");
		click(forgot, R.id.afp_bt_reset);
		assertEquals("Please enter valid email ID", lastToast());
		type(forgot, R.id.afp_et_email, email);
		click(forgot, R.id.afp_bt_reset);
		waitForToast("A new password has been sent to " + email);
		assertTrue(forgot.isFinishing());
		// After the reset the old password no longer works, as the server's wrong-password message
		// shows.
		login(email, "secret1");
		assertEquals("Wrong password", lastToast());
	}

	@Test
	public void accountUpdatesServerSessionAndInputSelector() throws Exception {
		String email = newUser();
		login(email, "secret1");
		ActivityController<ActivityAccount> controller = Robolectric.buildActivity(ActivityAccount.class).setup();
		final ActivityAccount account = controller.get();
		assertEquals("Dewi Sartika " + email + " 0812345678", text(account, R.id.aa_et_firstname) + " "
				+ text(account, R.id.aa_et_lastname) + " " + text(account, R.id.aa_et_email) + " "
				+ text(account, R.id.aa_et_telephone));
		// The password fields are shown for a normal login.
		assertTrue(shown(account, R.id.aa_ll_passwords));
		type(account, R.id.aa_et_lastname, "Kartini");
		type(account, R.id.aa_et_currentPw, "secret1");
		type(account, R.id.aa_et_newPw, "secret2");
		type(account, R.id.aa_et_retype_newPw, "secret2");
		click(account, R.id.aa_bt_update);
		controller.pause().resume();
		waitForToast("Update successfull");
		assertTrue(account.isFinishing());
		assertEquals("Dewi Kartini " + email, session().get("username") + " " + session().get("user_email"));
		// The new password must be checkable through the session, yet appear in neither preference
		// file as typed.
		assertTrue(new SessionManager(account).checkPassword("secret2") && !prefsHold("secret2"));
		// The account screen writes the e-mail back to input_Selector so the login form can
		// prefill it.
		assertEquals(email, RuntimeEnvironment.getApplication().getSharedPreferences("input_Selector", Context.MODE_PRIVATE)
				.getString("username", null));
		assertTrue(new SessionManager(account).isLoggedIn() && login(email, "secret2").isFinishing());
	}

	@Test
	public void accountValidationsComeInTheirOrder() throws Exception {
		login(newUser(), "secret1");
		ActivityAccount account = Robolectric.buildActivity(ActivityAccount.class).setup().get();
		// Each row holds the current, new and retyped passwords, the expected toast and,
		// optionally, a telephone; rows without one type 0812345678. The rows show the order of
		// the checks: mandatory fields, then phone, then current password, then the match. The
		// last row shows that a wrong current password is reported even when the new pair matches.
		String[][] steps = {
				{"", "", "", "Please enter all mandatory Fields"},
				{"secret1", "", "", "Please enter valid telephone number", "0812"},
				{"wrong", "", "", "You have entered wrong password"},
				{"secret1", "a", "b", "Password doesnot match re-type password"},
				{"wrong", "a", "a", "You have entered wrong password"}};
		for (String[] step : steps) {
			type(account, R.id.aa_et_telephone, step.length > 4 ? step[4] : "0812345678");
			type(account, R.id.aa_et_currentPw, step[0]);
			type(account, R.id.aa_et_newPw, step[1]);
			type(account, R.id.aa_et_retype_newPw, step[2]);
			click(account, R.id.aa_bt_update);
			assertEquals(step[3], lastToast());
		}
	}

	@Test
	public void accountHidesThePasswordsForASocialLogin() throws Exception {
		// A social session with an empty password; the screen is expected to show Ayu as the first
		// name and an empty last name.
		new SessionManager(RuntimeEnvironment.getApplication()).createLoginSession("1", "Ayu", "", "Ayu",
				"ayu@example.com", "0812345678", 0, "", "social");
		ActivityAccount account = Robolectric.buildActivity(ActivityAccount.class).setup().get();
		assertEquals(View.GONE, account.findViewById(R.id.aa_ll_passwords).getVisibility());
		assertEquals("Ayu.", text(account, R.id.aa_et_firstname) + "." + text(account, R.id.aa_et_lastname));
	}

	/**
	 * Clicks the switch, answers its confirmation dialog with the given button, then idles the
	 * main looper so the button's handler runs.
	 */
	static void answer(Switch notifications, int button) {
		notifications.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void settingsSwitchRegistersAndDeregistersTheNotifications() throws Exception {
		login(newUser(), "secret1");
		final ActivitySetting setting = Robolectric.buildActivity(ActivitySetting.class).setup().get();
		final Switch notifications = (Switch) setting.findViewById(R.id.asc_notificationSwitch);
		// A new user starts unsubscribed, and declining the dialog leaves the switch off.
		assertFalse(notifications.isChecked());
		answer(notifications, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(notifications.isChecked());

		answer(notifications, AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> new SessionManager(setting).notificationSubscribed() == 1);
		assertEquals(setting.getString(R.string.toast_positive), lastToast());
		// A second confirmation on the switch that is now on unsubscribes again.
		answer(notifications, AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> new SessionManager(setting).notificationSubscribed() == 0);
		assertFalse(notifications.isChecked());
	}

	@Test
	public void settingsSwitchGoesBackWhenTheServerAnswersSuccessZero() throws Exception {
		new SessionManager(RuntimeEnvironment.getApplication()).createLoginSession("999999", "No One", "pw", "No",
				"no@example.com", "0812345678", 0, "", "normal");
		ActivitySetting setting = Robolectric.buildActivity(ActivitySetting.class).setup().get();
		Switch notifications = (Switch) setting.findViewById(R.id.asc_notificationSwitch);
		answer(notifications, AlertDialog.BUTTON_POSITIVE);
		// The problem toast, the switch back off and the subscription still at 0 together show the
		// revert path.
		waitForToast(setting.getString(R.string.notification_problem));
		assertFalse(notifications.isChecked());
		assertEquals(0, new SessionManager(setting).notificationSubscribed());
	}

	@Test
	public void infoDialsMailsClosesAndTracksItsScreen() throws Exception {
		ActivityInfo info = Robolectric.buildActivity(ActivityInfo.class).setup().get();
		click(info, R.id.ai_ll_call);
		Intent dial = shadowOf(info).getNextStartedActivity();
		// Call opens the dialer with a tel: URI and does not place the call.
		assertEquals(Intent.ACTION_DIAL + " tel:08000000000", dial.getAction() + " " + dial.getData());
		click(info, R.id.ai_ll_email);
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(info).getNextStartedActivity().getAction());
		click(info, R.id.ai_ll_back);
		assertTrue(info.isFinishing());

		// Analytics and app events are checked through their log tags: the screen name with a
		// screenview hit, and activateApp for ActivityInfo.
		String hits = ShadowLog.getLogsForTag("Tracker").toString();
		assertTrue(hits, hits.contains("&cd=Activity Info") && hits.contains("&t=screenview"));
		assertTrue(ShadowLog.getLogsForTag("AppEventsLogger").toString().contains("activateApp ActivityInfo"));
	}
}
