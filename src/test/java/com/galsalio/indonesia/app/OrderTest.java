/*
 * Exercises the order form, the order history and an order's detail screen, creating orders either
 * through the form or straight through the api helper so history tests begin from known rows. The
 * form helpers drive the real date, time and terms dialogs through their buttons, idling the main
 * looper after each so the form's callbacks have run before any assertion. Results are then
 * checked on the server side by querying it with the logged-in customer's id, and orderId pulls an
 * order's id out of a reply.
 */
package com.galsalio.indonesia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.galsalio.indonesia.app.helper.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/** Place an order, the order history and an order's detail. */
@RunWith(RobolectricTestRunner.class)
public class OrderTest extends AppTestSupport {

	/**
	 * Reads the user id that login stored in the session, so it only makes sense after a login.
	 */
	static String customerId() {
		return new SessionManager(RuntimeEnvironment.getApplication()).getUserDetails().get("userid");
	}

	/**
	 * Returns the controller so a test can rotate or pause the form; the form comes prefilled for
	 * product 101 in Bandung at 250000.
	 */
	static ActivityController<ActivityPlaceOrder> orderFormController() {
		return Robolectric.buildActivity(ActivityPlaceOrder.class, new Intent().putExtra("product_id", "101")
				.putExtra("product_code", "Red Rose Bouquet").putExtra("product_price", "250000")
				.putExtra("selected_city", "Bandung")).setup();
	}

	static ActivityPlaceOrder orderForm() {
		return orderFormController().get();
	}

	/**
	 * Runs the main-looper tasks already due, which shows a dialog after its click and delivers a
	 * button's callback.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The picker's minimum must be at least this moment one day ahead, so today cannot be chosen;
	 * then tomorrow is set and confirmed.
	 */
	static void pickTomorrow(ActivityPlaceOrder form) {
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DATE, 1);
		click(form, R.id.fo_tv_delivery_date);
		idle();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.getDatePicker().getMinDate() >= tomorrow.getTimeInMillis());
		dialog.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
		dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	static void pickTime(ActivityPlaceOrder form, int hour, int minute) {
		click(form, R.id.fo_tv_delivery_time);
		idle();
		TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// updateTime only sets the dialog; the positive button hands the time to the form, which
		// may still refuse it.
		dialog.updateTime(hour, minute);
		dialog.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * The terms dialog loads the bundled HTML page, and the button pressed decides the agree
	 * checkbox.
	 */
	static void answerTerms(ActivityPlaceOrder form, int button) {
		click(form, R.id.fo_ll_term_n_cond);
		AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
		WebView page = (WebView) terms.findViewById(R.id.dtnc_wv_webview);
		assertEquals("file:///android_asset/terms_and_condition.html", shadowOf(page).getLastLoadedUrl());
		terms.getButton(button).performClick();
		idle();
	}

	/**
	 * Posts the order directly, bypassing the form, with fixed values (delivery 2030-01-02 at
	 * 9:05:00, address "Jl. Merdeka 1", recipient Sari) that the detail test later expects.
	 */
	static String order(String customerId, String productId) throws Exception {
		return api("mtd=orderProductFormSubmit&product_id=" + productId + "&customer_id=" + customerId
				+ "&total=250000&quantity=1&delivery_add=Jl.%20Merdeka%201&d_date=2030-01-02&d_time=9:05:00"
				+ "&delivery_company=&delivery_city=Bandung&attention_to=Sari&sender=Dewi&t_msg=&c_msg=Selamat&notes=");
	}

	/** The order id in a reply of the server's. */
	static String orderId(String reply) {
		// The leading greedy ".*" makes the last order_id on a line win, and the whole match is
		// replaced by the digits, so {"order_id":"42"} becomes 42; with no match the reply comes
		// back unchanged, and "." stops at line breaks.
		return reply.replaceAll(".*\"order_id\":\"(\\d+)\".*\\s*", "$1");
	}

	@Test
	public void placeOrderSubmitsTheFormAndOpensTheHistory() throws Exception {
		login(newUser(), "secret1");
		ActivityController<ActivityPlaceOrder> controller = orderFormController();
		ActivityPlaceOrder form = controller.get();
		assertEquals("101 Bandung", text(form, R.id.fo_et_productId) + " " + text(form, R.id.fo_et_city));
		// The "&" checks that the address is encoded on the way out: the server must store it
		// whole.
		type(form, R.id.fo_et_delivery_address, "Jl. Merdeka 1 & 2");
		pickTomorrow(form);
		pickTime(form, 9, 5);
		// The hour has no leading zero, but minutes do: 9 and 5 show as 9:05.
		assertEquals("9:05", text(form, R.id.fo_tv_delivery_time));
		type(form, R.id.fo_et_attention, "Sari");
		type(form, R.id.fo_et_sender, "Dewi");
		// Rotation lands while the template dialog is open; the first template is the
		// write-your-own entry, so the server stores an empty t_msg and the typed text as c_msg.
		click(form, R.id.fo_et_template);
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		pick(0);
		assertEquals("*Tulis pesan sendiri*", text(form, R.id.fo_et_template));
		type(form, R.id.fo_et_custom_msg, "Selamat ulang tahun");
		// Declining leaves the checkbox clear; only accepting ticks it.
		answerTerms(form, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(((CheckBox) form.findViewById(R.id.fo_cb_agree)).isChecked());
		answerTerms(form, AlertDialog.BUTTON_POSITIVE);
		assertTrue(((CheckBox) form.findViewById(R.id.fo_cb_agree)).isChecked());

		click(form, R.id.fo_bt_submit);
		// Pausing and resuming while the submit is under way must not lose the confirmation
		// dialog.
		controller.pause().resume();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE) != null
				&& form.getString(R.string.order_sent).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		// After a sent order the date field falls back to its prompt text.
		assertEquals(form.getString(R.string.order_delivery_date), text(form, R.id.fo_tv_delivery_date));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(ActivityOrderHistory.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());

		// A new user has just this one order, so the listing yields its id for the detail query.
		String listing = api("mtd=ordersListing&customer_id=" + customerId());
		String orderId = orderId(listing);
		String detail = api("mtd=orderDetail&order_id=" + orderId + "&product_id=101");
		assertTrue(detail, detail.contains("\"delivery_add\":\"Jl. Merdeka 1 & 2\"") && detail.contains("\"t_msg\":\"\"")
				&& detail.contains("\"c_msg\":\"Selamat ulang tahun\"") && detail.contains("\"d_time\":\"9:05:00\""));
	}

	@Test
	public void placeOrderValidatesInItsOrder() throws Exception {
		login(newUser(), "secret1");
		ActivityPlaceOrder form = orderForm();
		// Clearing the prefilled product and city lets the first check fire.
		type(form, R.id.fo_et_productId, "");
		type(form, R.id.fo_et_city, "");
		// Each submit toasts only the first unmet rule, and the switch then fills that field, so
		// the next submit shows the next message; after agreeTAndC no case fills anything.
		String[] messages = {"selectProduct", "selectAddress", "selectDeliveryCity", "selectDeliveryDate", "selectDeliveryTime",
				"selectDeliveryAttention", "selectDeliverySender", "selectDeliveryTemplate", "agreeTAndC"};
		for (int i = 0; i < messages.length; i++) {
			click(form, R.id.fo_bt_submit);
			// The resource is looked up by name, and that name is also the assertion message when
			// the check fails.
			assertEquals(messages[i], form.getString(form.getResources().getIdentifier(messages[i], "string", form.getPackageName())), lastToast());
			switch (i) {
			case 0: type(form, R.id.fo_et_productId, "101"); break;
			case 1: type(form, R.id.fo_et_delivery_address, "Jl. Merdeka 1"); break;
			case 2: type(form, R.id.fo_et_city, "Bandung"); break;
			case 3: pickTomorrow(form); break;
			case 4: pickTime(form, 10, 30); break;
			case 5: type(form, R.id.fo_et_attention, "Sari"); break;
			case 6: type(form, R.id.fo_et_sender, "Dewi"); break;
			case 7: type(form, R.id.fo_et_template, "Happy Birthday!"); break;
			}
		}
	}

	@Test
	public void timeIsTakenFromEightToTwentyFiftyNine() throws Exception {
		ActivityPlaceOrder form = orderForm();
		pickTomorrow(form);
		// Both ends are refused: 7:59 and 21:00 toast timeError and leave the field on its prompt,
		// while 20:59 and 8:00 are kept.
		int[][] refused = {{7, 59}, {21, 0}};
		for (int[] time : refused) {
			pickTime(form, time[0], time[1]);
			assertEquals(form.getString(R.string.timeError), lastToast());
			assertEquals(form.getString(R.string.order_delivery_time), text(form, R.id.fo_tv_delivery_time));
		}
		pickTime(form, 20, 59);
		assertEquals("20:59", text(form, R.id.fo_tv_delivery_time));
		pickTime(form, 8, 0);
		// del_time adds seconds for the server, so 8:00 is sent as 8:00:00.
		assertEquals("8:00 8:00:00", text(form, R.id.fo_tv_delivery_time) + " " + form.del_time);
	}

	@Test
	public void orderTheServerRefusesShowsWhyAndALoggedOutOrderGoesToLogin() throws Exception {
		login(newUser(), "secret1");
		ActivityPlaceOrder form = orderForm();
		// An unknown product id passes the form's checks, and the server's own reason is toasted.
		type(form, R.id.fo_et_productId, "999");
		type(form, R.id.fo_et_delivery_address, "Jl. Merdeka 1");
		pickTomorrow(form);
		pickTime(form, 10, 0);
		type(form, R.id.fo_et_attention, "Sari");
		type(form, R.id.fo_et_sender, "Dewi");
		type(form, R.id.fo_et_template, "Happy Birthday!");
		((CheckBox) form.findViewById(R.id.fo_cb_agree)).setChecked(true);
		click(form, R.id.fo_bt_submit);
		waitForToast("No product with this id");

		// Ending the session makes the same filled form toast pleaseLogin and open ActivityLogin
		// instead of sending.
		new SessionManager(form).finish_all_data_of_user();
		click(form, R.id.fo_bt_submit);
		assertEquals(form.getString(R.string.pleaseLogin), lastToast());
		assertEquals(ActivityLogin.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Waits for either rows or the error text, since a customer with no orders gets the error view
	 * and no rows.
	 */
	static ActivityOrderHistory history() throws Exception {
		final ActivityOrderHistory history = startPausedOnce(ActivityOrderHistory.class, null).get();
		final ListView list = (ListView) history.findViewById(R.id.aoh_listView);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0 || shown(history, R.id.aoh_tv_error));
		return history;
	}

	@Test
	public void historyListsTheOrdersOpensOneAndBackReturnsResultCodeFour() throws Exception {
		login(newUser(), "secret1");
		// In these tests the second order created sits at row 1, which is product 105.
		order(customerId(), "101");
		order(customerId(), "105");
		ActivityOrderHistory history = history();
		ListView list = (ListView) history.findViewById(R.id.aoh_listView);
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Sari Pending 105", ((TextView) row.findViewById(R.id.roh_tv_recipient)).getText() + " "
				+ ((TextView) row.findViewById(R.id.roh_tv_status)).getText() + " "
				+ ((TextView) row.findViewById(R.id.roh_tv_item_no)).getText());
		list.performItemClick(row, 1, 1);
		Intent detail = shadowOf(history).getNextStartedActivity();
		assertEquals(ActivityOrderStatusDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals("105", detail.getStringExtra("product_id"));

		// Back sets result code 4, and both callers react to a 4 by finishing with 4 as well, so
		// the code closes the screens below the history.
		history.onBackPressed();
		assertEquals(4, shadowOf(history).getResultCode());
		ActivityPlaceOrder form = orderForm();
		form.onActivityResult(0, 4, null);
		ActivityProductDetails details = BrowseTest.details("101");
		details.onActivityResult(0, 4, null);
		Activity[] callers = {form, details};
		for (Activity caller : callers) {
			assertTrue(caller.isFinishing());
			assertEquals(4, shadowOf(caller).getResultCode());
		}
	}

	@Test
	public void historyWithNoOrdersSaysSoAndDeleteAllEmptiesIt() throws Exception {
		login(newUser(), "secret1");
		ActivityOrderHistory history = history();
		// A customer with no orders sees noSucessfulOrders.
		assertEquals(history.getString(R.string.noSucessfulOrders), text(history, R.id.aoh_tv_error));

		order(customerId(), "101");
		order(customerId(), "103");
		history = history();
		// Delete-all reports the count, closes the history, and leaves the server with no orders
		// for the customer.
		click(history, R.id.aoh_iv_delete);
		waitForToast("2 order(s) deleted");
		assertTrue(history.isFinishing());
		assertTrue(api("mtd=ordersListing&customer_id=" + customerId()).contains("No orders found"));
	}

	@Test
	public void detailShowsTheOrderAndDeletingItReloadsTheHistory() throws Exception {
		login(newUser(), "secret1");
		order(customerId(), "103");
		// The id comes from the submit reply for product 101, the order that shows at row 1.
		String orderId = orderId(order(customerId(), "101"));
		ActivityOrderHistory history = history();
		final ListView list = (ListView) history.findViewById(R.id.aoh_listView);

		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		Intent intent = shadowOf(history).peekNextStartedActivity();
		final ActivityOrderStatusDetail detail = next(history, ActivityOrderStatusDetail.class);
		waitFor(() -> text(detail, R.id.aosd_tv_product).length() > 0);
		// The product line adds the order id in brackets, and the recipient is prefixed with "To:
		// ".
		assertEquals("Red Rose Bouquet (" + orderId + ") Pending To: Sari", text(detail, R.id.aosd_tv_product) + " "
				+ text(detail, R.id.aosd_tv_status) + " " + text(detail, R.id.aosd_tv_recipient));
		// Address and city are joined with a comma, and the total carries the "Rp." prefix.
		assertEquals("2030-01-02 9:05:00 Jl. Merdeka 1, Bandung Rp.250000", text(detail, R.id.aosd_tv_delivery) + " "
				+ text(detail, R.id.aosd_tv_address) + " " + text(detail, R.id.aosd_tv_total));

		// Deleting finishes with result 12; handing that result to the history makes it reload,
		// leaving one row.
		click(detail, R.id.aosd_bt_delete);
		waitFor(() -> detail.isFinishing());
		assertEquals("1 order(s) deleted", lastToast());
		assertEquals(12, shadowOf(detail).getResultCode());
		shadowOf(history).receiveResult(intent, 12, null);
		waitFor(() -> list.getAdapter().getCount() == 1);
	}

	@Test
	public void detailOfAnUnknownOrderClosesWithAToast() throws Exception {
		login(newUser(), "secret1");
		// Order 1 does not belong to this new customer, so the screen toasts "No such order" and
		// closes.
		Intent intent = new Intent().putExtra("order_id", "1").putExtra("product_id", "101");
		final ActivityOrderStatusDetail detail = Robolectric.buildActivity(ActivityOrderStatusDetail.class, intent).setup().get();
		waitFor(() -> detail.isFinishing());
		assertEquals("No such order", lastToast());
	}
}
