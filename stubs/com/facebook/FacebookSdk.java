/*
 * Stand-in for the Facebook SDK: only the members this project calls. Holds the application
 * context, set by FacebookInitProvider (declared in the manifest, as the SDK's merged manifest
 * does) when the app process starts.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

	private static volatile Context applicationContext;

	private FacebookSdk() {
	}

	public static void sdkInitialize(Context context) {
		applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static Context getApplicationContext() {
		if (applicationContext == null)
			throw new IllegalStateException("The SDK has not been initialized; declare "
					+ "com.facebook.internal.FacebookInitProvider in the manifest.");
		return applicationContext;
	}
}
