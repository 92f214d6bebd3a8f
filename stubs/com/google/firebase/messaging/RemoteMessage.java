/*
 * Stand-in for Firebase Cloud Messaging: only the members this project calls.
 * A received message is the bundle of its delivery intent: "from" and the data keys.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

	private final Bundle bundle;

	public RemoteMessage(Bundle bundle) {
		this.bundle = bundle != null ? bundle : new Bundle();
	}

	public String getFrom() {
		return bundle.getString("from");
	}

	public Map<String, String> getData() {
		Map<String, String> data = new HashMap<>();
		for (String key : bundle.keySet()) {
			Object value = bundle.get(key);
			if (value instanceof String && !key.equals("from") && !key.equals("collapse_key")
					&& !key.startsWith("google.") && !key.startsWith("gcm."))
				data.put(key, (String) value);
		}
		return data;
	}
}
