/*
 * Stand-in for Firebase Instance ID: only the members this project calls. The token is made once
 * per app process (a random id) instead of being issued by the server.
 */
package com.google.firebase.iid;

import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstanceId {

	private static FirebaseInstanceId instance;

	private final FirebaseApp app;
	private String token;

	private FirebaseInstanceId(FirebaseApp app) {
		this.app = app;
	}

	public static synchronized FirebaseInstanceId getInstance() {
		FirebaseApp app = FirebaseApp.getInstance();
		if (instance == null || instance.app != app)
			instance = new FirebaseInstanceId(app);
		return instance;
	}

	public synchronized String getToken() {
		if (token == null)
			token = UUID.randomUUID().toString().replace("-", "");
		return token;
	}
}
