/*
 * Stand-in for Google Play services: only the members this project calls.
 * The last location is the newest last known location of Android's LocationManager providers.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class LocationServices {

	public static final Api<Void> API = new Api<>("LocationServices.API");

	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {
		@Override
		public Location getLastLocation(GoogleApiClient client) {
			LocationManager locationManager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
			Location newest = null;
			for (String provider : locationManager.getProviders(true)) {
				Location location = locationManager.getLastKnownLocation(provider);
				if (location != null && (newest == null || location.getTime() > newest.getTime()))
					newest = location;
			}
			return newest;
		}
	};

	private LocationServices() {
	}
}
