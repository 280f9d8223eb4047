/*
 * Drives the home screen, its province, city and category pickers, product search, product details
 * and the side drawer under Robolectric, asserting on the views, toasts and started intents each
 * step leaves behind. The helpers home() and details() start a screen through the shared
 * startPausedOnce and then block in waitFor until its loaded state shows, so every later click
 * reads filled views. Tests move from screen to screen by reading the intent an activity started
 * and opening it with next, and the order and drawer tests switch to a logged-in session with
 * login and newUser.
 */
package com.galsalio.indonesia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.galsalio.indonesia.app.helper.SessionManager;
import com.viewpagerindicator.CirclePageIndicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Home, pickers, search, product details and the drawer. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest extends AppTestSupport {

	/**
	 * Returns the controller rather than the activity so a caller can still change its
	 * configuration; the wait on hasProvinces makes sure province data is present before any
	 * picker or slider check.
	 */
	static ActivityController<ActivityBrowse> home() throws Exception {
		ActivityController<ActivityBrowse> controller = startPausedOnce(ActivityBrowse.class, null);
		final ActivityBrowse browse = controller.get();
		waitFor(() -> browse.hasProvinces);
		return controller;
	}

	@Test
	public void homeSliderScrollsByItselfAndWraps() throws Exception {
		ActivityBrowse browse = home().get();
		ViewPager pager = (ViewPager) browse.findViewById(R.id.fb_pager);
		assertEquals(3, pager.getAdapter().getCount());
		assertNotNull(((CirclePageIndicator) browse.findViewById(R.id.fb_pager_circles)));
		// Each 4000 ms of idle time moves the slider one page: starting on 0 it goes 1, 2, then
		// wraps back to 0 instead of stopping at the last of the three slides.
		int[] expected = {1, 2, 0};
		for (int item : expected) {
			// idleFor runs every main-looper task due within the window, which is what lets the
			// slider's delayed page change fire without real waiting.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
			assertEquals(item, pager.getCurrentItem());
		}
	}

	@Test
	public void pickersFillEachLevelAndAPickClearsTheLowerOnes() throws Exception {
		ActivityController<ActivityBrowse> controller = home();
		ActivityBrowse browse = controller.get();
		// With no province chosen, the lower pickers refuse with different toasts: city says
		// noCity, while category asks for a city first with selectCity.
		click(browse, R.id.fb_et_city);
		assertEquals(browse.getString(R.string.noCity), lastToast());
		click(browse, R.id.fb_et_category);
		assertEquals(browse.getString(R.string.selectCity), lastToast());

		click(browse, R.id.fb_et_province);
		// Rotates to landscape while the province dialog is up; the picks and text checks that
		// follow still use the browse reference taken before the change.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		pick(0);
		click(browse, R.id.fb_et_city);
		pick(0);
		click(browse, R.id.fb_et_category);
		pick(0);
		// The first entry at each level gives this chain, and choosing the category stores its id,
		// "111", in selected_product_id.
		assertEquals("Jawa Barat / Bandung / Bouquets", text(browse, R.id.fb_et_province) + " / "
				+ text(browse, R.id.fb_et_city) + " / " + text(browse, R.id.fb_et_category));
		assertEquals("111", browse.selected_product_id);
		// After switching to province 1, a tap on category toasts noCategory instead of opening a
		// list.
		click(browse, R.id.fb_et_province);
		pick(1);
		click(browse, R.id.fb_et_category);
		assertEquals(browse.getString(R.string.noCategory), lastToast());
		click(browse, R.id.fb_et_province);
		pick(0);

		// City 1 under Jawa Barat empties the category field and has no categories, so the next
		// tap toasts noCategory.
		click(browse, R.id.fb_et_city);
		pick(1);
		assertEquals("", text(browse, R.id.fb_et_category));
		click(browse, R.id.fb_et_category);
		assertEquals(browse.getString(R.string.noCategory), lastToast());

		// A new province clears both city and category, and province 2 has no cities, so the city
		// tap toasts noCity.
		click(browse, R.id.fb_et_province);
		pick(2);
		assertEquals("", text(browse, R.id.fb_et_city) + text(browse, R.id.fb_et_category));
		click(browse, R.id.fb_et_city);
		assertEquals(browse.getString(R.string.noCity), lastToast());
	}

	@Test
	public void searchNeedsAProvinceAndListsTheProductsUnderThePick() throws Exception {
		ActivityBrowse browse = home().get();
		// Search checks for a province before anything else and toasts selectProvince when there
		// is none.
		click(browse, R.id.fb_bt_search);
		assertEquals(browse.getString(R.string.selectProvince), lastToast());

		click(browse, R.id.fb_et_province);
		pick(0);
		click(browse, R.id.fb_et_city);
		pick(0);
		type(browse, R.id.fb_et_price, "200000");
		click(browse, R.id.fb_bt_search);
		// peekNextStartedActivity leaves the intent queued, unlike getNextStartedActivity, so next
		// can still open it below.
		Intent intent = shadowOf(browse).peekNextStartedActivity();
		// selected_id carries the picked city's id, 11, not the province's, next to the typed
		// price and the city name.
		assertEquals("11 200000 Bandung", intent.getStringExtra("selected_id") + " " + intent.getStringExtra("price")
				+ " " + intent.getStringExtra("selected_city"));

		final ActivityProductSearch search = next(browse, ActivityProductSearch.class);
		final ListView list = (ListView) search.findViewById(R.id.aps_listView);
		// The adapter stays null until the search reply arrives, so the wait must come before any
		// count.
		waitFor(() -> list.getAdapter() != null);
		// Only one Bandung product falls under the 200000 limit, and its cost shows with the "Rp."
		// prefix.
		assertEquals(1, list.getAdapter().getCount());
		TextView cost = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.rps_tv_cost);
		assertEquals("Rp.175000", cost.getText().toString());

		// Tapping the row passes the product's id, its name as product_code and the city on to the
		// details screen.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent details = shadowOf(search).peekNextStartedActivity();
		assertEquals("102 Sunflower Bouquet Bandung", details.getStringExtra("product_id") + " "
				+ details.getStringExtra("product_code") + " " + details.getStringExtra("selected_city"));
	}

	@Test
	public void searchWithNoMatchShowsTheErrorTextAndAWholePriceShowsAsItIs() throws Exception {
		// Id 10 with a price of 1000 matches nothing, so the screen fills its error text instead
		// of the list.
		final ActivityProductSearch search = startPausedOnce(ActivityProductSearch.class, new Intent()
				.putExtra("selected_id", "10").putExtra("price", "1000").putExtra("selected_city", "Jawa Barat")).get();
		waitFor(() -> text(search, R.id.aps_tv_error).length() > 0);
		assertEquals(search.getString(R.string.error_no_result), text(search, R.id.aps_tv_error));

		// An empty price still lists Papua's product, and its cost of 85000 shows as the plain
		// number behind "Rp.".
		final ActivityProductSearch papua = Robolectric.buildActivity(ActivityProductSearch.class, new Intent()
				.putExtra("selected_id", "30").putExtra("price", "").putExtra("selected_city", "Papua")).setup().get();
		final ListView list = (ListView) papua.findViewById(R.id.aps_listView);
		waitFor(() -> list.getAdapter() != null);
		assertEquals("Rp.85000", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.rps_tv_cost)).getText().toString());
	}

	/**
	 * Waits for either the content layout or finishing, since an unknown product id closes the
	 * screen instead of showing content.
	 */
	static ActivityProductDetails details(String productId) throws Exception {
		final ActivityProductDetails details = startPausedOnce(ActivityProductDetails.class, new Intent()
				.putExtra("product_id", productId).putExtra("product_code", "code").putExtra("selected_city", "Bandung")).get();
		waitFor(() -> shown(details, R.id.apd_content_ll) || details.isFinishing());
		return details;
	}

	@Test
	public void detailsShowTheProductShareItAndOrderThroughTheLogin() throws Exception {
		final ActivityProductDetails details = details("101");
		// Sizes show with the two decimals the catalogue holds, and the cost carries the "Rp."
		// prefix.
		assertEquals("Rp.250000 Red Rose Bouquet 1.50 40.00 25.00 60.00", text(details, R.id.apd_tv_cost) + " "
				+ text(details, R.id.apd_tv_pcode) + " " + text(details, R.id.apd_tv_weight) + " "
				+ text(details, R.id.apd_tv_length) + " " + text(details, R.id.apd_tv_width) + " "
				+ text(details, R.id.apd_tv_height));
		assertEquals("Twelve red roses wrapped in paper.", text(details, R.id.apd_tv_desc));
		// The image loads after the text, so its drawable needs its own wait.
		waitFor(() -> ((android.widget.ImageView) details.findViewById(R.id.apd_iv_image)).getDrawable() != null);

		click(details, R.id.apd_iv_share);
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(details).getNextStartedActivity().getAction());

		// Logged out, ordering first opens ActivityLogin; feeding back result code 1 then opens
		// ActivityPlaceOrder, with the price as the bare number 250000.
		click(details, R.id.apd_bt_order);
		Intent login = shadowOf(details).getNextStartedActivity();
		assertEquals(ActivityLogin.class.getName(), login.getComponent().getClassName());
		shadowOf(details).receiveResult(login, 1, null);
		Intent order = shadowOf(details).getNextStartedActivity();
		assertEquals(ActivityPlaceOrder.class.getName(), order.getComponent().getClassName());
		assertEquals("101 250000", order.getStringExtra("product_id") + " " + order.getStringExtra("product_price"));

		// With a session already present, the order button skips the login screen.
		login(newUser(), "secret1");
		click(details, R.id.apd_bt_order);
		assertEquals(ActivityPlaceOrder.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void detailsFallBackForEmptySizesAndDescriptionAndCloseOnAnUnknownProduct() throws Exception {
		ActivityProductDetails details = details("102");
		// Product 102 has empty sizes and description, which show as "N/A" and noDesc.
		assertEquals("N/A N/A", text(details, R.id.apd_tv_weight) + " " + text(details, R.id.apd_tv_height));
		assertEquals(details.getString(R.string.noDesc), text(details, R.id.apd_tv_desc));

		details = details("108");
		// Product 108's values show as stored, without padding to two decimals: 0.5, 120 and 8.25.
		assertEquals("Rp.85000 0.5 120 8.25 Modern fern corsage.", text(details, R.id.apd_tv_cost) + " " + text(details, R.id.apd_tv_weight)
				+ " " + text(details, R.id.apd_tv_length) + " " + text(details, R.id.apd_tv_width) + " " + text(details, R.id.apd_tv_desc));

		// An unknown id finishes the screen and toasts error_no_result.
		details = details("999");
		assertTrue(details.isFinishing());
		assertEquals(details.getString(R.string.error_no_result), lastToast());
	}

	@Test
	public void drawerHasThreeItemsLoggedOutAndSixLoggedInAndLogoutRebuildsIt() throws Exception {
		ActivityBrowse browse = home().get();
		// Logged out, the drawer holds three rows and the third, at position 2, is Login.
		ListView drawer = (ListView) browse.findViewById(R.id.abop_lv_sidebar);
		assertEquals(3, drawer.getAdapter().getCount());
		TextView name = (TextView) drawer.getAdapter().getView(2, null, drawer).findViewById(R.id.rs_tv_name);
		assertEquals("Login", name.getText().toString());
		drawer.performItemClick(null, 2, 2);
		assertEquals(ActivityLogin.class.getName(), shadowOf(browse).getNextStartedActivity().getComponent().getClassName());

		login(newUser(), "secret1");
		// A fresh home screen after login is needed for the drawer to show the logged-in six rows.
		browse = home().get();
		drawer = (ListView) browse.findViewById(R.id.abop_lv_sidebar);
		assertEquals(6, drawer.getAdapter().getCount());
		// Positions 1 to 4 open these screens in this order.
		Class<?>[] screens = {ActivityAccount.class, ActivityOrderHistory.class, ActivityInfo.class, ActivitySetting.class};
		for (int i = 0; i < screens.length; i++) {
			drawer.performItemClick(null, i + 1, i + 1);
			assertEquals(screens[i].getName(), shadowOf(browse).getNextStartedActivity().getComponent().getClassName());
		}
		// Position 5 logs out: the session ends, the same drawer adapter shrinks back to three
		// rows and logged_out is toasted.
		drawer.performItemClick(null, 5, 5);
		assertEquals(false, new SessionManager(browse).isLoggedIn());
		assertEquals(3, drawer.getAdapter().getCount());
		assertEquals(browse.getString(R.string.logged_out), lastToast());
	}
}
