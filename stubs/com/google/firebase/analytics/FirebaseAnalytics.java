/*
 * Stand-in for Firebase Analytics: only the members this project calls. Events and the current
 * screen are kept in memory (and logged) instead of being uploaded.
 * Test hooks: getLoggedEvents(), getCurrentScreenName().
 */
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {

	private static final String TAG = "FirebaseAnalytics";

	private static FirebaseAnalytics instance;

	private final Context context;
	private final List<Pair<String, Bundle>> events = new ArrayList<>();
	private String currentScreenName;

	public static final class Param {
		public static final String ITEM_ID = "item_id";
		public static final String ITEM_CATEGORY = "item_category";

		private Param() {
		}
	}

	private FirebaseAnalytics(Context context) {
		this.context = context;
	}

	public static synchronized FirebaseAnalytics getInstance(Context context) {
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		if (instance == null || instance.context != app)
			instance = new FirebaseAnalytics(app);
		return instance;
	}

	public void logEvent(String name, Bundle params) {
		Log.d(TAG, "event " + name + " " + params);
		synchronized (events) {
			events.add(new Pair<>(name, params == null ? new Bundle() : new Bundle(params)));
		}
	}

	public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
		Log.d(TAG, "screen " + screenName);
		currentScreenName = screenName;
	}

	/** Test hook: the events logged so far in this process, oldest first. */
	public static List<Pair<String, Bundle>> getLoggedEvents() {
		FirebaseAnalytics analytics = instance;
		if (analytics == null)
			return new ArrayList<>();
		synchronized (analytics.events) {
			return new ArrayList<>(analytics.events);
		}
	}

	/** Test hook: the last screen name set. */
	public static String getCurrentScreenName() {
		FirebaseAnalytics analytics = instance;
		return analytics == null ? null : analytics.currentScreenName;
	}
}
