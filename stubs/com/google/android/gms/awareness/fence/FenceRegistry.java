/*
 * Stand-in for Google Play services: keeps the awareness fences registered on the device (not a
 * class of the real library; Awareness.FenceApi is this). For each device location, from
 * Android's LocationManager or from the test hook onLocationChanged(location), every fence is
 * evaluated, and a fence whose state changes (including its first state after registration) has
 * its PendingIntent sent with the FenceState extras that FenceState.extract reads.
 */
package com.google.android.gms.awareness.fence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.awareness.FenceApi;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationServices;

import java.util.LinkedHashMap;
import java.util.Map;

public final class FenceRegistry implements FenceApi {

	private static final String TAG = "FenceRegistry";
	private static final FenceRegistry INSTANCE = new FenceRegistry();

	private static final class Registered {
		final AwarenessFence fence;
		final PendingIntent pendingIntent;
		int state = FenceState.UNKNOWN;

		Registered(AwarenessFence fence, PendingIntent pendingIntent) {
			this.fence = fence;
			this.pendingIntent = pendingIntent;
		}
	}

	private final Map<String, Registered> fences = new LinkedHashMap<>();
	private final LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			FenceRegistry.this.onLocationChanged(location);
		}
	};
	private Context context;
	private LocationManager listeningTo;
	private Location lastLocation;

	private FenceRegistry() {
	}

	public static FenceRegistry getInstance() {
		return INSTANCE;
	}

	@Override
	public PendingResult<Status> updateFences(GoogleApiClient client, FenceUpdateRequest request) {
		synchronized (this) {
			useContext(client.getContext());
			for (FenceUpdateRequest.Operation operation : request.operations) {
				if (operation.fence == null)
					fences.remove(operation.fenceKey);
				else
					fences.put(operation.fenceKey, new Registered(operation.fence, operation.pendingIntent));
			}
			listenToLocations();
			Location current = null;
			try {
				current = LocationServices.FusedLocationApi.getLastLocation(client);
			} catch (SecurityException e) {
				Log.w(TAG, "No location permission", e);
			}
			if (current != null)
				evaluate(current);
		}
		// Success is reported at once, whatever happened above, even a logged permission failure;
		// Play services delivers the result later, after its service has handled the request.
		return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
	}

	@Override
	public PendingResult<FenceQueryResult> queryFences(GoogleApiClient client, FenceQueryRequest request) {
		Map<String, FenceState> states = new LinkedHashMap<>();
		synchronized (this) {
			useContext(client.getContext());
			for (Map.Entry<String, Registered> entry : fences.entrySet()) {
				Registered registered = entry.getValue();
				states.put(entry.getKey(), new FenceState(entry.getKey(), registered.state));
			}
		}
		return PendingResults.immediatePendingResult(new FenceQueryResult(Status.RESULT_SUCCESS, new FenceStateMap(states)));
	}

	/** Test hook: the device is now at this location; fences whose state changes fire. */
	public synchronized void onLocationChanged(Location location) {
		evaluate(location);
	}

	/** Fences belong to one app process; a new application context starts with none. */
	private void useContext(Context appContext) {
		if (context != appContext) {
			context = appContext;
			fences.clear();
			lastLocation = null;
			if (listeningTo != null)
				listeningTo.removeUpdates(locationListener);
			listeningTo = null;
		}
	}

	private void listenToLocations() {
		if (listeningTo != null || fences.isEmpty())
			return;
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		try {
			for (String provider : locationManager.getProviders(true))
				locationManager.requestLocationUpdates(provider, 0L, 0f, locationListener, Looper.getMainLooper());
			listeningTo = locationManager;
		} catch (SecurityException e) {
			Log.w(TAG, "No location permission", e);
		}
	}

	private void evaluate(Location current) {
		Location previous = lastLocation;
		lastLocation = current;
		for (Map.Entry<String, Registered> entry : fences.entrySet()) {
			Registered registered = entry.getValue();
			// Fences are evaluated only when a location arrives, so an activity change alone never
			// fires one, unlike Play services, which also tracks activity.
			int state = registered.fence.isTrue(previous, current) ? FenceState.TRUE : FenceState.FALSE;
			if (state == registered.state)
				continue;
			registered.state = state;
			Intent fillIn = new Intent();
			new FenceState(entry.getKey(), state).writeTo(fillIn);
			try {
				registered.pendingIntent.send(context, 0, fillIn);
			} catch (PendingIntent.CanceledException e) {
				Log.w(TAG, "Fence intent cancelled: " + entry.getKey(), e);
			}
		}
	}
}
