/*
 * Stand-in for Google Play services: only the members this project calls.
 * A fence's state as delivered in the extras of its PendingIntent.
 */
package com.google.android.gms.awareness.fence;

import android.content.Intent;

public class FenceState {

	public static final int UNKNOWN = 0;
	public static final int FALSE = 1;
	public static final int TRUE = 2;

	private static final String EXTRA_FENCE_KEY = "com.google.android.gms.awareness.fence.FENCE_KEY";
	private static final String EXTRA_CURRENT_STATE = "com.google.android.gms.awareness.fence.CURRENT_STATE";

	private final String fenceKey;
	private final int currentState;

	FenceState(String fenceKey, int currentState) {
		this.fenceKey = fenceKey;
		this.currentState = currentState;
	}

	public static FenceState extract(Intent intent) {
		return new FenceState(intent.getStringExtra(EXTRA_FENCE_KEY),
				intent.getIntExtra(EXTRA_CURRENT_STATE, UNKNOWN));
	}

	void writeTo(Intent intent) {
		intent.putExtra(EXTRA_FENCE_KEY, fenceKey);
		intent.putExtra(EXTRA_CURRENT_STATE, currentState);
	}

	public String getFenceKey() {
		return fenceKey;
	}

	public int getCurrentState() {
		return currentState;
	}
}
