/*
 * Stands in for the shop server with a local HttpServer on ShopServer.PORT that records each
 * request's URI and body and answers every request with the current value of reply. The static
 * requests list and reply string are shared by both tests: each test sets reply before opening the
 * screen it probes, and the first clears requests before it starts. The first test checks that
 * passwords travel only in request bodies; the second feeds replies missing the fields each screen
 * needs and expects the retry or failure toast, with no success.
 */
package com.galsalio.indonesia.app;

import static com.galsalio.indonesia.app.AppTestSupport.click;
import static com.galsalio.indonesia.app.AppTestSupport.lastToast;
import static com.galsalio.indonesia.app.AppTestSupport.type;
import static com.galsalio.indonesia.app.AppTestSupport.waitFor;
import static com.galsalio.indonesia.app.AppTestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;

import com.galsalio.indonesia.app.helper.SessionManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import shopserver.ShopServer;

/** What the app sends, and replies that lack what a screen expects, from a server that records each request in the shop server's place. */
@RunWith(RobolectricTestRunner.class)
public class ServerRepliesTest {

	/**
	 * Written on the server's handler thread and read by the test thread, hence a copy-on-write
	 * list.
	 */
	static final List<String> requests = new CopyOnWriteArrayList<String>();
	/**
	 * Read on every request, so a change applies to the next call the app makes.
	 */
	static String reply = "{}";
	static final String RETRY = "Unable to process request, please retry";

	@BeforeClass
	public static void startRecordingServer() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", ShopServer.PORT), 0);
		server.createContext("/", exchange -> {
			// Stores "URI body" with a space between; a URI holds no raw spaces, so the first
			// space marks where the address ends.
			requests.add(exchange.getRequestURI() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] body = reply.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	/**
	 * Writes a session directly, without any request, with pw1 as its password.
	 */
	static void logIn() {
		new SessionManager(RuntimeEnvironment.getApplication()).createLoginSession("1", "Budi Santoso", "pw1", "Budi",
				"budi@example.com", "0812345678", 0, "", "normal");
	}

	static ActivityAccount updateAccount() {
		ActivityAccount account = Robolectric.buildActivity(ActivityAccount.class).setup().get();
		type(account, R.id.aa_et_currentPw, "pw1");
		type(account, R.id.aa_et_newPw, "pw2");
		type(account, R.id.aa_et_retype_newPw, "pw2");
		click(account, R.id.aa_bt_update);
		return account;
	}

	@Test
	public void passwordsGoInTheBodyAndNotInTheAddress() throws Exception {
		requests.clear();
		ActivitySignUp signUp = Robolectric.buildActivity(ActivitySignUp.class).setup().get();
		AccountTest.signUp(signUp, new String[] {"Budi", "budi@example.com", "0812345678", "pw1", "pw1"});
		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		type(login, R.id.al_et_email, "budi@example.com");
		type(login, R.id.al_et_password, "pw1");
		click(login, R.id.al_bt_login);
		logIn();
		updateAccount();
		// logIn sends nothing, so the three requests are sign-up, login and the account update.
		waitFor(() -> requests.size() == 3);
		for (String request : requests) {
			// The part before the first space is the address, which must not carry a password.
			assertFalse(request, request.substring(0, request.indexOf(' ')).contains("password"));
		}
		assertTrue(requests.toString(), requests.get(0).contains("&password=pw1") && requests.get(1).contains("&password=pw1")
				&& requests.get(2).contains("&password=pw2"));
	}

	@Test
	public void repliesThatLackTheirFieldsShowAnErrorAndNoSuccess() throws Exception {
		// Each reply lacks what its screen reads: lowercase "labels" for home, no details fields
		// for the product, and a success message without the rest for sign-up and account update.
		reply = "{\"labels\":{}}";
		Robolectric.buildActivity(ActivityBrowse.class).setup();
		waitForToast(RETRY);

		reply = "{\"Labels\":{\"product_id\":\"101\"}}";
		final ActivityProductDetails details = Robolectric.buildActivity(ActivityProductDetails.class,
				new Intent().putExtra("product_id", "101")).setup().get();
		waitFor(details::isFinishing);
		assertEquals(RETRY, lastToast());

		ShadowToast.reset();
		reply = "{\"Labels\":{\"message\":\"Register successfull\"}}";
		ActivitySignUp signUp = Robolectric.buildActivity(ActivitySignUp.class).setup().get();
		AccountTest.signUp(signUp, new String[] {"Budi", "budi@example.com", "0812345678", "pw1", "pw1"});
		waitForToast(RETRY);
		assertFalse(signUp.isFinishing());

		ShadowToast.reset();
		reply = "{\"Labels\":{\"message\":\"Update successfull\"}}";
		logIn();
		ActivityAccount account = updateAccount();
		waitForToast(RETRY);
		assertFalse(account.isFinishing());
		// The failed update leaves the session's stored password at pw1.
		assertTrue(new SessionManager(account).checkPassword("pw1"));

		// An empty object in reply to the order submit gives placingOrderUnable.
		reply = "{}";
		ActivityPlaceOrder form = OrderTest.orderForm();
		type(form, R.id.fo_et_delivery_address, "Jl. Merdeka 1");
		OrderTest.pickTomorrow(form);
		OrderTest.pickTime(form, 10, 0);
		type(form, R.id.fo_et_attention, "Sari");
		type(form, R.id.fo_et_sender, "Dewi");
		type(form, R.id.fo_et_template, "Happy Birthday!");
		((CheckBox) form.findViewById(R.id.fo_cb_agree)).setChecked(true);
		click(form, R.id.fo_bt_submit);
		waitForToast(form.getString(R.string.placingOrderUnable));
	}
}
