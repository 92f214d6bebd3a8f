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
	private static final String EXTRA_PREVIOUS_STATE = "com.google.android.gms.awareness.fence.PREVIOUS_STATE";
	private static final String EXTRA_LAST_UPDATE = "com.google.android.gms.awareness.fence.LAST_FENCE_UPDATE_TIME";

	private final String fenceKey;
	private final int currentState;
	private final int previousState;
	private final long lastFenceUpdateTimeMillis;

	FenceState(String fenceKey, int currentState, int previousState, long lastFenceUpdateTimeMillis) {
		this.fenceKey = fenceKey;
		this.currentState = currentState;
		this.previousState = previousState;
		this.lastFenceUpdateTimeMillis = lastFenceUpdateTimeMillis;
	}

	public static FenceState extract(Intent intent) {
		return new FenceState(intent.getStringExtra(EXTRA_FENCE_KEY),
				intent.getIntExtra(EXTRA_CURRENT_STATE, UNKNOWN),
				intent.getIntExtra(EXTRA_PREVIOUS_STATE, UNKNOWN),
				intent.getLongExtra(EXTRA_LAST_UPDATE, 0L));
	}

	void writeTo(Intent intent) {
		intent.putExtra(EXTRA_FENCE_KEY, fenceKey);
		intent.putExtra(EXTRA_CURRENT_STATE, currentState);
		intent.putExtra(EXTRA_PREVIOUS_STATE, previousState);
		intent.putExtra(EXTRA_LAST_UPDATE, lastFenceUpdateTimeMillis);
	}

	public String getFenceKey() {
		return fenceKey;
	}

	public int getCurrentState() {
		return currentState;
	}

	public int getPreviousState() {
		return previousState;
	}

	public long getLastFenceUpdateTimeMillis() {
		return lastFenceUpdateTimeMillis;
	}
}
