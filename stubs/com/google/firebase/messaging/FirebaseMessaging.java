/*
 * Stand-in for Firebase Cloud Messaging: only the members this project calls.
 * Topic subscriptions are kept in memory. Test hooks: getSubscribedTopics() and
 * deliverMessage(context, from, data), which sends a message to the app's messaging service
 * (the one declared in the manifest for com.google.firebase.MESSAGING_EVENT).
 */
package com.google.firebase.messaging;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.util.Log;

import com.google.firebase.FirebaseApp;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FirebaseMessaging {

	private static final String TAG = "FirebaseMessaging";

	private static FirebaseMessaging instance;

	private final FirebaseApp app;
	private final Set<String> topics = new LinkedHashSet<>();

	private FirebaseMessaging(FirebaseApp app) {
		this.app = app;
	}

	public static synchronized FirebaseMessaging getInstance() {
		FirebaseApp app = FirebaseApp.getInstance();
		if (instance == null || instance.app != app)
			instance = new FirebaseMessaging(app);
		return instance;
	}

	public void subscribeToTopic(String topic) {
		Log.d(TAG, "subscribe " + topic);
		synchronized (topics) {
			topics.add(topic);
		}
	}

	public void unsubscribeFromTopic(String topic) {
		Log.d(TAG, "unsubscribe " + topic);
		synchronized (topics) {
			topics.remove(topic);
		}
	}

	/** Test hook: the topics this app is subscribed to. */
	public static Set<String> getSubscribedTopics() {
		FirebaseMessaging messaging = getInstance();
		synchronized (messaging.topics) {
			return new LinkedHashSet<>(messaging.topics);
		}
	}

	/**
	 * Test hook: delivers a message with these data keys to the app's messaging service through
	 * startService, and returns the intent sent (under Robolectric, start the service with it).
	 */
	public static Intent deliverMessage(Context context, String from, Map<String, String> data) {
		Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT);
		intent.setPackage(context.getPackageName());
		List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
		if (!services.isEmpty())
			intent.setComponent(new ComponentName(services.get(0).serviceInfo.packageName, services.get(0).serviceInfo.name));
		intent.putExtra("from", from);
		for (Map.Entry<String, String> entry : data.entrySet())
			intent.putExtra(entry.getKey(), entry.getValue());
		context.startService(intent);
		return intent;
	}
}
