/*
 * Stand-in for Firebase Performance Monitoring: only the members this project calls. Nothing is
 * measured; the connection is returned as it is.
 */
package com.google.firebase.perf.network;

public class FirebasePerfUrlConnection {

	private FirebasePerfUrlConnection() {
	}

	public static Object instrument(Object connection) {
		return connection;
	}
}
