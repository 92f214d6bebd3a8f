/*
 * Stand-in for Google Play services: only the members this project calls.
 * The stand-in has no activity recognition: the device counts as STILL.
 */
package com.google.android.gms.awareness.fence;

import android.location.Location;

public final class DetectedActivityFence {

	public static final int STILL = 3;
	public static final int WALKING = 7;

	private DetectedActivityFence() {
	}

	/** TRUE while the device's activity is one of these. */
	public static AwarenessFence during(final int... activityTypes) {
		return new AwarenessFence() {
			@Override
			boolean isTrue(Location previous, Location current) {
				for (int type : activityTypes) {
					if (type == STILL)
						return true;
				}
				return false;
			}
		};
	}
}
