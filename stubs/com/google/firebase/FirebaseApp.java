/*
 * Stand-in for Firebase (com.google.firebase): only the members this project calls.
 * Holds the application context; FirebaseInitProvider (declared in the manifest, as the real
 * library's merged manifest does) initializes it before Application.onCreate. The stand-in
 * Firebase services keep their state per FirebaseApp, so a new app process starts clean.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

	private static FirebaseApp instance;

	private final Context applicationContext;

	private FirebaseApp(Context applicationContext) {
		this.applicationContext = applicationContext;
	}

	public static synchronized FirebaseApp initializeApp(Context context) {
		instance = new FirebaseApp(context.getApplicationContext() != null ? context.getApplicationContext() : context);
		return instance;
	}

	public static synchronized FirebaseApp getInstance() {
		if (instance == null)
			throw new IllegalStateException("Default FirebaseApp is not initialized in this process. "
					+ "Declare com.google.firebase.provider.FirebaseInitProvider in the manifest.");
		return instance;
	}

	public Context getApplicationContext() {
		return applicationContext;
	}
}
