/*
 * Stand-in for Google Play services: only the members this project calls.
 * A condition on the device's situation, evaluated by FenceRegistry for each device location.
 */
package com.google.android.gms.awareness.fence;

import android.location.Location;

public abstract class AwarenessFence {

	/** previous is the location before this one (null at first), current the new one. */
	abstract boolean isTrue(Location previous, Location current);

	public static AwarenessFence and(final AwarenessFence... fences) {
		return new AwarenessFence() {
			@Override
			boolean isTrue(Location previous, Location current) {
				for (AwarenessFence fence : fences) {
					if (!fence.isTrue(previous, current))
						return false;
				}
				return true;
			}
		};
	}

	public static AwarenessFence or(final AwarenessFence... fences) {
		return new AwarenessFence() {
			@Override
			boolean isTrue(Location previous, Location current) {
				for (AwarenessFence fence : fences) {
					if (fence.isTrue(previous, current))
						return true;
				}
				return false;
			}
		};
	}
}
