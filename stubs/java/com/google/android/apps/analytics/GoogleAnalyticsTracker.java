// Stand-in for the legacy Google Analytics for Android tracker (the library cannot be had).
// Sends nothing: keeps every page view and event in memory, readable through getHits().
package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleAnalyticsTracker {

	private static final GoogleAnalyticsTracker instance = new GoogleAnalyticsTracker();
	private static final List<String> hits = Collections.synchronizedList(new ArrayList<String>());

	public static GoogleAnalyticsTracker getInstance() {
		return instance;
	}

	/** Tracked hits in order: "start <accountId>", "page <page>", "event <cat>/<action>/<label>/<value>", "stop". */
	public static List<String> getHits() {
		return hits;
	}

	public void start(String accountId, Context context) {
		hits.add("start " + accountId);
	}

	public void trackPageView(String page) {
		hits.add("page " + page);
	}

	public void trackEvent(String category, String action, String label, int value) {
		hits.add("event " + category + "/" + action + "/" + label + "/" + value);
	}

	/**
	 * Sends nothing, unlike the real tracker, which sends its queued hits.
	 */
	public void dispatch() {
	}

	public void stop() {
		hits.add("stop");
	}
}
