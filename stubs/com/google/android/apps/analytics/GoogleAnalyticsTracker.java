/*
 * Stand-in for the analytics SDK's tracker (an outside service that can't be had here): the one
 * shared instance logs each session start, event and page view instead of sending it.
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalyticsTracker {
	private static final String TAG = "Analytics";
	private static GoogleAnalyticsTracker instance;

	public static synchronized GoogleAnalyticsTracker getInstance() {
		if (instance == null) instance = new GoogleAnalyticsTracker();
		return instance;
	}

	public void startNewSession(String accountId, int dispatchPeriod, Context context) {
		Log.i(TAG, "session " + accountId + " every " + dispatchPeriod + "s");
	}

	public void trackEvent(String category, String action, String label, int value) {
		Log.i(TAG, "event " + category + " / " + action + " / " + label + " = " + value);
	}

	public void trackPageView(String page) {
		Log.i(TAG, "page " + page);
	}
}
