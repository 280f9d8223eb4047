/*
 * Checks the splash delay at its boundary by advancing the main looper's clock: after 1900 ms
 * nothing has started, after 2000 ms the splash has finished and started the home screen. That
 * home screen is then opened from the started intent, and its slider, once loaded, holds three
 * slides.
 */
package com.galsalio.indonesia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galsalio.indonesia.app.helper.AutoScrollViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The app starts at ActivitySplash, which opens the home screen after 2 s. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestSupport {

	@Test
	public void splashOpensBrowseAfterTwoSeconds() throws Exception {
		ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertNull(shadowOf(splash).peekNextStartedActivity());
		assertFalse(splash.isFinishing());

		// The extra 100 ms brings the total to exactly 2000 ms, where the launch must have
		// happened.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(splash.isFinishing());
		final ActivityBrowse browse = next(splash, ActivityBrowse.class);
		final AutoScrollViewPager pager = (AutoScrollViewPager) browse.findViewById(R.id.fb_pager);
		// The slider adapter appears only after the home screen's fetch completes.
		waitFor(() -> pager.getAdapter() != null);
		assertEquals(3, pager.getAdapter().getCount());
	}
}
