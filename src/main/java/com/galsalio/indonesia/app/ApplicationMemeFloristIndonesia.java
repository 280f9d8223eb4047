/*
 * Keeps a static reference to the running Application so screens can reach it through getInstance,
 * and initialises the shared image loader once at start. getTracker builds the tracker for a
 * TrackerName from ga_tracking_id on its first request and caches it in the map. Because
 * getTracker is synchronized, two threads asking at once cannot create two trackers.
 */
package com.galsalio.indonesia.app;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.HashMap;

public class ApplicationMemeFloristIndonesia extends Application {

	public enum TrackerName {
		MEMEFLORIST_GLOBAL_TRACKER
	}

	private static ApplicationMemeFloristIndonesia instance;
	HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// The one init of the image loader that every screen and adapter shares
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}

	public static ApplicationMemeFloristIndonesia getInstance() {
		return instance;
	}

	public synchronized Tracker getTracker(TrackerName trackerId) {
		if (!mTrackers.containsKey(trackerId)) {
			mTrackers.put(trackerId, GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_tracking_id)));
		}
		return mTrackers.get(trackerId);
	}
}
