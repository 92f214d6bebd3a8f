package com.galtelix.roar.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsHelper {

	private static FirebaseAnalytics firebaseAnalytics;

	/**
	 * Caches the first instance; logItemEvent and setCurrentScreen read the field directly, so
	 * this must run once before either is called.
	 */
	public static FirebaseAnalytics getAnalytics(Context context){
		if (firebaseAnalytics == null){
			firebaseAnalytics = FirebaseAnalytics.getInstance(context);
		}
		return firebaseAnalytics;
	}

	/***
	 * Log an event with only the FirebaseAnalytics.Param.ITEM_CATEGORY and an empty FirebaseAnalytics.Param.ITEM_ID
	 * @param category
	 * @param event
	 */
	public static void logEvent(String category, String event){
		// Passes an empty item so every event carries both ITEM_ID and ITEM_CATEGORY.
		logItemEvent(category, event, "");
	}

	/***
	 * Take as input a category and a item
	 * @param category
	 * @param event
	 * @param item
	 */
	public static void logItemEvent(String category, String event, String item){
		Bundle bundle = new Bundle();
		bundle.putString(FirebaseAnalytics.Param.ITEM_ID, item);
		bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, category);
		firebaseAnalytics.logEvent(event, bundle);
	}

	public static void setCurrentScreen(Activity activity, String screenName){
		firebaseAnalytics.setCurrentScreen(activity, screenName, null);
	}
}
