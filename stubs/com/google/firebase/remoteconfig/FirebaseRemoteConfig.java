/*
 * Stand-in for Firebase Remote Config: only the members this project calls.
 * Defaults come from an XML resource (<defaultsMap><entry><key/><value/></entry></defaultsMap>).
 * The "server side" is an in-process map that a run fills through the test hook
 * setServerValue(key, value); fetch() takes a copy of it (every fetch reaches that side, the cache
 * expiration is not applied) and activateFetched() makes the fetched values the active ones.
 * Reads look in the active values, then in the defaults, as the real library does.
 */
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {

	private static final String TAG = "FirebaseRemoteConfig";

	public static final String DEFAULT_VALUE_FOR_STRING = "";
	public static final long DEFAULT_VALUE_FOR_LONG = 0L;

	private static final Map<String, String> serverValues = new HashMap<>();
	private static FirebaseRemoteConfig instance;

	private final FirebaseApp app;
	private final Map<String, String> defaults = new HashMap<>();
	private Map<String, String> active = new HashMap<>();
	private Map<String, String> fetched;

	private FirebaseRemoteConfig(FirebaseApp app) {
		this.app = app;
	}

	public static synchronized FirebaseRemoteConfig getInstance() {
		FirebaseApp app = FirebaseApp.getInstance();
		if (instance == null || instance.app != app)
			instance = new FirebaseRemoteConfig(app);
		return instance;
	}

	public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
		// The settings only tune fetch throttling, which this stand-in does not have.
	}

	/** Replaces the defaults with the entries of the XML resource. */
	public void setDefaults(int resourceId) {
		Context context = app.getApplicationContext();
		Map<String, String> values = new HashMap<>();
		XmlResourceParser parser = context.getResources().getXml(resourceId);
		try {
			String tag = null;
			String key = null;
			String value = null;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					tag = parser.getName();
					if ("entry".equals(tag)) {
						key = null;
						value = null;
					}
				} else if (event == XmlPullParser.TEXT) {
					if ("key".equals(tag))
						key = parser.getText().trim();
					else if ("value".equals(tag))
						value = parser.getText();
				} else if (event == XmlPullParser.END_TAG) {
					if ("entry".equals(parser.getName()) && key != null)
						values.put(key, value != null ? value : "");
					tag = null;
				}
			}
		} catch (XmlPullParserException | IOException e) {
			Log.e(TAG, "Could not parse the defaults resource", e);
		} finally {
			parser.close();
		}
		synchronized (this) {
			defaults.clear();
			defaults.putAll(values);
		}
	}

	public synchronized String getString(String key) {
		if (active.containsKey(key))
			return active.get(key);
		if (defaults.containsKey(key))
			return defaults.get(key);
		return DEFAULT_VALUE_FOR_STRING;
	}

	public long getLong(String key) {
		String value = getString(key);
		try {
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return DEFAULT_VALUE_FOR_LONG;
		}
	}

	/** Fetches the server side's values; they take effect on activateFetched(). */
	public Task<Void> fetch(long cacheExpirationSeconds) {
		synchronized (serverValues) {
			Map<String, String> values = new HashMap<>(serverValues);
			synchronized (this) {
				fetched = values;
			}
		}
		TaskCompletionSource<Void> source = new TaskCompletionSource<>();
		source.setResult(null);
		return source.getTask();
	}

	/** Returns false when nothing was fetched since the last activation. */
	public synchronized boolean activateFetched() {
		if (fetched == null)
			return false;
		active = fetched;
		fetched = null;
		return true;
	}

	/** Test hook: puts a value on the server side, for the next fetch(). */
	public static void setServerValue(String key, String value) {
		synchronized (serverValues) {
			serverValues.put(key, value);
		}
	}
}
