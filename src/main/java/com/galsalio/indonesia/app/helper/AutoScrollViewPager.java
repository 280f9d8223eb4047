/*
 * A single Runnable posted to a Handler, bound to the looper of the thread that builds the view,
 * advances the page and reposts itself. Scrolling begins only when startAutoScroll is called, and
 * it continues until onDetachedFromWindow removes the Runnable. startAutoScroll clears any pending
 * post first, so calling it twice does not start two loops.
 */
package com.galsalio.indonesia.app.helper;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * A ViewPager that moves on to the next page by itself every interval, wrapping from the last
 * page to the first.
 */
public class AutoScrollViewPager extends ViewPager {

	private long interval = 4000;
	private final Handler handler = new Handler();
	private final Runnable scroll = new Runnable() {
		@Override
		public void run() {
			int count = getAdapter() == null ? 0 : getAdapter().getCount();
			if (count > 0) {
				// With 3 pages, item 2 goes to (2+1)%3 = 0; with no adapter or no pages, the
				// Runnable only reposts itself.
				setCurrentItem((getCurrentItem() + 1) % count);
			}
			handler.postDelayed(this, interval);
		}
	};

	public AutoScrollViewPager(Context context) {
		super(context);
	}

	public AutoScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void startAutoScroll(int delayTimeInMills) {
		handler.removeCallbacks(scroll);
		handler.postDelayed(scroll, delayTimeInMills);
	}

	/**
	 * A new interval applies from the next repost, not to the post already pending.
	 */
	public void setInterval(long interval) {
		this.interval = interval;
	}

	@Override
	protected void onDetachedFromWindow() {
		handler.removeCallbacks(scroll);
		super.onDetachedFromWindow();
	}
}
