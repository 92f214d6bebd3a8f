/*
 * Stand-in for Google Play services: only the members this project calls.
 */
package com.google.android.gms.awareness.fence;

public class FenceQueryRequest {

	private FenceQueryRequest() {
	}

	/** Asks for every registered fence. */
	public static FenceQueryRequest all() {
		return new FenceQueryRequest();
	}
}
