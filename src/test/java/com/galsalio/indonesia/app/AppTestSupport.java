package com.galsalio.indonesia.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import shopserver.ShopServer;

/** What the app's tests share: the stand-in server, waiting on the app's requests, and its toasts. */
public abstract class AppTestSupport {

	@BeforeClass
	public static void startServer() throws Exception {
		ShopServer.start();
	}

	/** Runs the main looper until the condition holds: the app's requests run on real threads. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out");
	}

	/** The text of the newest toast, which ShowToastMessage builds from general_toast. */
	static String lastToast() {
		Toast toast = ShadowToast.getLatestToast();
		return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.gt_tv_message)).getText().toString();
	}

	static void waitForToast(final String text) throws Exception {
		waitFor(() -> text.equals(lastToast()));
	}

	/** Starts the activity that the given one started last, as Android would. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
			fail("expected " + type.getSimpleName() + ", got " + intent);
		}
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Starts the activity, which pauses and resumes, as on a call or a locked screen, before the request it starts has run. */
	static <T extends Activity> ActivityController<T> startPausedOnce(Class<T> type, Intent intent) {
		PausedExecutorService requests = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(requests);
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup().pause().resume();
		ShadowPausedAsyncTask.overrideExecutor(null);
		requests.runAll();
		return controller;
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static boolean shown(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	static void type(Activity activity, int id, String value) {
		((EditText) activity.findViewById(id)).setText(value);
	}

	/** Picks a row of the picker dialog (dialog_selector_main) shown last. */
	static void pick(int position) {
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dsm_listView);
		list.performItemClick(null, position, position);
	}

	/** Calls the stand-in server directly, as the app does, and returns its reply. */
	static String api(String query) throws Exception {
		InputStream in = new URL("http://127.0.0.1:" + shopserver.ShopServer.PORT + "/api?" + query).openStream();
		String reply = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		in.close();
		return reply;
	}

	static int users = 0;

	/** Registers a new user on the server and returns its e-mail, which has a '+'; its password is "secret1". */
	static String newUser() throws Exception {
		String email = "user" + (++users) + "+" + System.nanoTime() + "@example.com";
		api("mtd=UserSignUp&firstname=Dewi&lastname=Sartika&email=" + URLEncoder.encode(email, "UTF-8") + "&telephone=0812345678&password=secret1");
		return email;
	}

	/** Logs in through ActivityLogin, as a user does. */
	static ActivityLogin login(String email, String password) throws Exception {
		ShadowToast.reset();
		final ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		type(login, R.id.al_et_email, email);
		type(login, R.id.al_et_password, password);
		click(login, R.id.al_bt_login);
		waitFor(() -> login.isFinishing() || lastToast() != null);
		return login;
	}
}
