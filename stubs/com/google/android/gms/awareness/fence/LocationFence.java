/*
 * Stand-in for Google Play services: only the members this project calls.
 * Circles around a point. The stand-in does not wait out the dwell time of in(..): the fence is
 * TRUE as soon as the device is inside.
 */
package com.google.android.gms.awareness.fence;

import android.location.Location;

public final class LocationFence {

	private LocationFence() {
	}

	/** TRUE while the device is inside the circle. */
	public static AwarenessFence in(final double latitude, final double longitude, final double radius, long dwellTimeMillis) {
		return new AwarenessFence() {
			@Override
			boolean isTrue(Location previous, Location current) {
				return inside(current, latitude, longitude, radius);
			}
		};
	}

	/** TRUE just when the device moves from inside the circle to outside it. */
	public static AwarenessFence exiting(final double latitude, final double longitude, final double radius) {
		return new AwarenessFence() {
			@Override
			boolean isTrue(Location previous, Location current) {
				return inside(previous, latitude, longitude, radius) && !inside(current, latitude, longitude, radius);
			}
		};
	}

	private static boolean inside(Location location, double latitude, double longitude, double radius) {
		if (location == null)
			return false;
		float[] distance = new float[1];
		Location.distanceBetween(location.getLatitude(), location.getLongitude(), latitude, longitude, distance);
		return distance[0] <= radius;
	}
}
