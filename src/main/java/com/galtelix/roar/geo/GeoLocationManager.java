/*
 * Wraps a Google Play services location client and fans its connection callbacks out to any number
 * of registered listeners, so callers register listeners and then call connect before reading the
 * location. Once connected, requestUpdate reads the time of the last stored geo update through a
 * content provider and compares it with an interval taken from remote config. If the interval has
 * passed and a last known location exists, it builds a latitude/longitude request and queues it on
 * the network intent service. sendLocationUpdate is also used by the geofence tasks to send
 * positions they obtain on their own.
 */
package com.galtelix.roar.geo;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.galtelix.roar.helpers.RemoteConfigManager;
import com.galtelix.roar.network.provider.api.GeoUpdateRequest;
import com.uc.alchemy.database.AppContract;
import com.uc.alchemy.services.NetworkIntentService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class GeoLocationManager implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
	private static final String TAG = "a";
	/**
	 * Both location permissions, fine first; hasLocationPermission checks the same two.
	 */
	public static final String[] PERMISSIONS = new String[] {
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION
	};
	
	public interface GeoListener
	{
		void onConnected(@Nullable Bundle connectionHint);
		void onConnectionFailed(@NonNull final ConnectionResult connectionResult);
	}

	/**
	 * The client reports to this manager, and this manager passes each report here; the dispatcher
	 * forwards it to every listener in registration order.
	 */
	private GeoListener callbackDispatcher = new GeoListener()
	{
		@Override
		public void onConnected(@Nullable Bundle connectionHint) {
			Iterator<GeoListener> i = listeners.iterator();
			while (i.hasNext()) {
			    GeoListener each = i.next();
			    each.onConnected(connectionHint);
			}
		}

		@Override
		public void onConnectionFailed(@NonNull final ConnectionResult connectionResult) {
			Iterator<GeoListener> i = listeners.iterator();
			while (i.hasNext()) {
			    GeoListener each = i.next();
			    each.onConnectionFailed(connectionResult);
			}
		}
	};

	/**
	 * Holds no duplicates, because addListener skips a listener the list already contains by
	 * equals.
	 */
	private List<GeoListener> listeners;
	private GoogleApiClient apiClient;
	private long updateIntervalMillis;

	public GeoLocationManager(Context ctx)
	{
		listeners = new ArrayList<>();
		apiClient = new GoogleApiClient.Builder(ctx)
			.addOnConnectionFailedListener(this)
			.addConnectionCallbacks(this)
			.addApi(LocationServices.API)
			.build();

		RemoteConfigManager remoteConfig = new RemoteConfigManager();
		// Remote config stores the interval in hours; for example, a value of 6 becomes 21,600,000
		// ms.
		updateIntervalMillis = TimeUnit.HOURS.toMillis(remoteConfig.getRemoteConfig().getLong("geo_notification_update_time_in_hours"));
	}

	public void addListener(@NonNull GeoListener listener)
	{
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public void removeListener(@NonNull GeoListener listener)
	{
		listeners.remove(listener);
	}

	public void connect()
	{
		if (apiClient != null)
			apiClient.connect();
	}

	public void disconnect()
	{
		if (apiClient != null)
			apiClient.disconnect();
	}

	@Override
	public void onConnected(@Nullable Bundle connectionHint)
	{
		callbackDispatcher.onConnected(connectionHint);
	}

	@Override
	public void onConnectionSuspended(int i)
	{
		Log.d(TAG, "onConnectionSuspended: " + i);
	}

	@Override
	public void onConnectionFailed(@NonNull final ConnectionResult connectionResult)
	{
		callbackDispatcher.onConnectionFailed(connectionResult);
	}

	public Location getLastLocation()
	{
		// Needs a connected client, so callers should wait for onConnected after connect before
		// calling this.
		return LocationServices.FusedLocationApi.getLastLocation(apiClient);
	}

	public static boolean hasLocationPermission(Context ctx, boolean fine)
	{
		// Coarse permission is required in every case, so a granted fine permission alone still
		// returns false.
		int coarseLocationPermissionStatus = ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION);

		// the fine permission is only checked when it is asked for
		return (coarseLocationPermissionStatus == PackageManager.PERMISSION_GRANTED)
			&& (!fine || ActivityCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
	}

	public void requestUpdate(Context ctx, int appId)
	{
		ContentResolver cr = ctx.getContentResolver();
		Uri uri = AppContract.GeoNotification.getLastUpdateUri();
		Cursor cursor = cr.query(uri, null, null, null, null);
		// With no stored row the throttle is skipped and an update is sent at once.
		if (cursor.getCount() > 0)
		{
			cursor.moveToNext();
			// The stored value is the update's time in milliseconds (createdAt).
			long lastUpdate = cursor.getLong(0);

			// Example: with a 6-hour interval and a last update 2 hours ago, the difference is
			// 7,200,000 ms, below 21,600,000, so nothing is sent.
			if (System.currentTimeMillis() - lastUpdate < this.updateIntervalMillis)
			{
				cursor.close();
				return;
			}
		}
		cursor.close();

		Location location = this.getLastLocation();
		// With no last known location nothing is sent, and this method does not retry.
		if (location != null)
			sendLocationUpdate(ctx, appId, location, false);
	}

	/**
	 * Static so the geofence tasks can send a position without building a manager; location must
	 * not be null, and fromGeofence is passed unchanged to the network queue.
	 */
	public static void sendLocationUpdate(Context ctx, int appId, Location location, boolean fromGeofence)
	{
		GeoUpdateRequest request = new GeoUpdateRequest();
		request.setLatitude(location.getLatitude());
		request.setLongitude(location.getLongitude());
		request.setAppId(appId);

		NetworkIntentService.enqueueAction(ctx, request, fromGeofence);
	}
}
