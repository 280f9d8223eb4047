/*
 * Starts the home screen while the shop server is not yet running, so its first fetch fails and
 * toasts the retry message. It then starts ShopServer and taps the province field, which fetches
 * again and fills both hasProvinces and the three-slide pager.
 */
package com.galsalio.indonesia.app;

import static com.galsalio.indonesia.app.AppTestSupport.click;
import static com.galsalio.indonesia.app.AppTestSupport.lastToast;
import static com.galsalio.indonesia.app.AppTestSupport.waitFor;
import static com.galsalio.indonesia.app.AppTestSupport.waitForToast;
import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import shopserver.ShopServer;

/** The home screen's error path: its fetch fails while the server is down, and a tap on the province fetches again. */
@RunWith(RobolectricTestRunner.class)
public class ServerDownTest {

	@Test
	public void failedFetchToastsAndTheProvinceFieldFetchesAgain() throws Exception {
		final ActivityBrowse browse = Robolectric.buildActivity(ActivityBrowse.class).setup().get();
		waitForToast("Unable to process request, please retry");

		// The server starts only after the failure, so the province tap alone must load the data.
		ShopServer.start();
		click(browse, R.id.fb_et_province);
		waitFor(() -> browse.hasProvinces);
		assertEquals(3, ((ViewPager) browse.findViewById(R.id.fb_pager)).getAdapter().getCount());
	}
}
