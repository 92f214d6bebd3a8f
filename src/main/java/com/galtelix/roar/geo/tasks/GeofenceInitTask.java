/*
 * Sends the device's current position after a geofence-refresh broadcast arrives, either from the
 * awareness exit fence or from the scheduled alarm. For fence broadcasts it acts only when the
 * fence state is TRUE. initGeofences builds a client with the awareness and location APIs,
 * connects, and blocks the worker thread on a one-count latch. On connection it removes the exit
 * fence, sends the last location marked as coming from a geofence, and releases the latch, after
 * which the client is disconnected.
 */
package com.galtelix.roar.geo.tasks;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.android.gms.awareness.Awareness;
import com.google.android.gms.awareness.fence.FenceState;
import com.google.android.gms.awareness.fence.FenceUpdateRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.galtelix.roar.UcAlchemyApplication;
import com.galtelix.roar.geo.GeoLocationManager;

import java.util.concurrent.CountDownLatch;

public class GeofenceInitTask extends GeoBroadcastTask
{
	private static final String TAG = "b";
	/**
	 * Used both as the action suffix and as the key of the exit fence that GeofenceUpdateTask
	 * registers.
	 */
	public static String actionInit = "ACTION_INIT_UPDATE_GEO_NOTIFICATION";
	public static String extraFromAwareness = "IS_FROM_AWARNESS_API_PARAM";

	private GoogleApiClient apiClient;

	/**
	 * Counted down by onConnected or onConnectionFailed; initGeofences waits on it before
	 * disconnecting.
	 */
	private CountDownLatch latch = new CountDownLatch(1);

	public GeofenceInitTask(Context ctx, Intent intent) {
		super(ctx, intent);
	}

	/**
	 * fromAwareness tells run whether the intent carries fence state that must be checked.
	 */
	public static Intent createIntent(Context ctx, boolean fromAwareness)
	{
		Intent intent = new Intent(buildActionName(ctx, actionInit));
		intent.putExtra(extraFromAwareness, fromAwareness);

		return intent;
	}

	@Override
	protected void run()
	{
		final Context ctx = this.getContext();
		final Intent intent = this.getIntent();

		boolean isFromFenceAPI = intent.getBooleanExtra(extraFromAwareness, false);
		if (isFromFenceAPI)
		{
			FenceState fenceState = FenceState.extract(intent);
			// FALSE and UNKNOWN states fall through without work.
			switch (fenceState.getCurrentState())
			{
				case FenceState.TRUE:
					this.initGeofences(ctx, isFromFenceAPI);
					break;

			}
		}
		else
			this.initGeofences(ctx, isFromFenceAPI);
	}

	private void initGeofences(final Context ctx, final boolean isFromFenceAPI)
	{
		this.apiClient = new GoogleApiClient.Builder(ctx)
			.addApi(Awareness.API)
			.addApi(LocationServices.API)
			.addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener()
			{
				@Override
				public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
					latch.countDown();
				}
			})
			.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks()
			{
				@Override
				public void onConnected(@Nullable Bundle bundle) {
					// Without fine location permission the steps below are skipped, but the latch
					// is still released.
					if (ActivityCompat.checkSelfPermission(GeofenceInitTask.this.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
					{
						// Only the fence-triggered path removes the exit fence, since that fence
						// has just fired; the alarm path leaves fences as they are.
						if (isFromFenceAPI)
							Awareness.FenceApi.updateFences(apiClient, new FenceUpdateRequest.Builder()
									.removeFence(actionInit)
									.build());

						Location location = LocationServices.FusedLocationApi.getLastLocation(apiClient);
						if (location != null)
							GeoLocationManager.sendLocationUpdate(GeofenceInitTask.this.getContext(), (int)((UcAlchemyApplication)ctx.getApplicationContext()).getRemoteConfig().getLong("app_id"), location, true);
					}

					latch.countDown();
				}

				@Override
				public void onConnectionSuspended(int i) {

				}
			})
			.build();
		this.apiClient.connect();
		
		try {
			// Blocks the worker thread started by execute until a callback runs.
			this.latch.await();
		}
		catch(InterruptedException e) {
			Log.e(TAG, null, e);
		}

		this.apiClient.disconnect();
	}
}
