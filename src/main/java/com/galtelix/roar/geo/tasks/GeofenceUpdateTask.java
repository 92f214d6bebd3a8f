/*
 * Replaces every awareness fence with a new set built from a geo notification response and
 * schedules the next refresh. run reads the response from the intent, connects an awareness
 * client, and blocks on a one-count latch. On connection it queries all fences, removes each by
 * key, then calls registerFences, which adds one exit fence around the response centre and one
 * dwell fence per notification zone. The refresh alarm is set right after connect, whatever the
 * connection outcome, and the client is disconnected once the latch is released.
 */
package com.galtelix.roar.geo.tasks;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.android.gms.awareness.Awareness;
import com.google.android.gms.awareness.fence.AwarenessFence;
import com.google.android.gms.awareness.fence.DetectedActivityFence;
import com.google.android.gms.awareness.fence.FenceQueryRequest;
import com.google.android.gms.awareness.fence.FenceQueryResult;
import com.google.android.gms.awareness.fence.FenceState;
import com.google.android.gms.awareness.fence.FenceStateMap;
import com.google.android.gms.awareness.fence.FenceUpdateRequest;
import com.google.android.gms.awareness.fence.LocationFence;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.galtelix.roar.helpers.RemoteConfigManager;
import com.galtelix.roar.model.roar.GeoNotificationItem;
import com.galtelix.roar.model.roar.GeoNotificationResponse;
import com.galtelix.roar.model.roar.GeoZoneData;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

public class GeofenceUpdateTask extends GeoBroadcastTask
{
	private GoogleApiClient apiClient;
	/**
	 * Filled with notification id, zone id and a 1/0 flag, as in GEO_FENCE_KEY_12_3_1 for item 12,
	 * zone 3, flag true.
	 */
	private final String fenceKeyFormat = "GEO_FENCE_KEY_%d_%d_%d";

	public GeofenceUpdateTask(Context ctx, Intent intent) {
		super(ctx, intent);
	}

	/**
	 * Released on connection failure, on missing permission, on a failed query, or after fences
	 * are registered.
	 */
	private CountDownLatch latch = new CountDownLatch(1);

	private void registerFences(Context ctx, RemoteConfigManager remoteConfig, GeoNotificationResponse response)
	{
		FenceUpdateRequest.Builder builder = new FenceUpdateRequest.Builder();

		// Converts miles to metres at 1609 per mile; for example, 5 miles gives an 8045 m exit
		// radius.
		AwarenessFence fence = LocationFence.exiting(response.getLat(), response.getLng(), 1609L * remoteConfig.getRemoteConfig().getLong("geo_notification_update_radius_in_miles"));
		Intent intent = GeofenceInitTask.createIntent(this.getContext(), true);
		// Fires the init broadcast with fromAwareness true when the device leaves this area;
		// GeofenceInitTask then removes this fence by the same actionInit key.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this.getContext(), 1609, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.addFence(GeofenceInitTask.actionInit, fence, pendingIntent);

		Iterator<GeoNotificationItem> i = response.iterator();
		while (i.hasNext())
		{
			GeoNotificationItem item = i.next();
			List<GeoZoneData> zones = item.getGeoZones();
			// Items without zones add no fences.
			if (zones == null)
				continue;

			// The item's zone list is cleared once the loop holds it in zones.
			item.setGeoZones(null);

			Iterator<GeoZoneData> k = zones.iterator();
			while (k.hasNext())
			{
				GeoZoneData geo = k.next();
				Intent geoIntent = new Intent(GeoBroadcastTask.buildActionName(this.getContext(), GeofenceNotificationTask.actionShow));

				// These extras are what GeofenceNotificationTask reads to build and cancel the
				// notification.
				geoIntent.putExtra("NOTIFICATION_ID", item.getId());
				geoIntent.putExtra("NOTIFICATION_LAT", geo.getLat());
				geoIntent.putExtra("NOTIFICATION_LNG", geo.getLng());
				geoIntent.putExtra("NOTIFICATION_TITLE", item.getTitle());
				geoIntent.putExtra("NOTIFICATION_MESSAGE", item.getMessage());
				geoIntent.putExtra("NOTIFICATION_ICON", item.getIcon());
				geoIntent.putExtra("NOTIFICATION_MARKER", item.getMarkerUrl());

				// The request code is the item id, matching the notification id used by
				// GeofenceNotificationTask.
				PendingIntent geofencingPendingIntent = PendingIntent.getBroadcast(ctx, item.getId(), geoIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				DetectedActivityFence.during(DetectedActivityFence.WALKING);
				AwarenessFence stillFence = DetectedActivityFence.during(DetectedActivityFence.STILL);
				// True while the device is in the zone, with the zone radius doubled, after a
				// 10,000 ms dwell, and detected as still; for example, a 50 m zone becomes a 100 m
				// circle. The or holds a single fence, so it equals the still fence.
				AwarenessFence stillInZoneFence = AwarenessFence.and(
					LocationFence.in(geo.getLat(), geo.getLng(), geo.getRadius() * 2f, 10000),
					AwarenessFence.or(stillFence)
				);

				String fencekey = this.buildFenceKey(item, geo, true);
				Log.d("PGNLA", fencekey);

				builder.addFence(fencekey, stillInZoneFence, geofencingPendingIntent);
				// The builder keeps all fences added so far, so each call submits the exit fence
				// and every zone fence added up to this point.
				Awareness.FenceApi.updateFences(apiClient, builder.build());
			}
		}
	}

	@Override
	protected void run()
	{
		final Intent intent = this.getIntent();

		int code = intent.getIntExtra("EXTRA_ACTION_RESULT_CODE", -1);
		// -1 means the result code extra is missing, and the task then does nothing.
		if (code == -1)
			return;

		final GeoNotificationResponse response = intent.getParcelableExtra("EXTRA_ACTION_RESULT");
		if (response == null)
			return;

		final RemoteConfigManager remoteConfig = new RemoteConfigManager();
		final Context ctx = this.getContext();
		this.apiClient = new GoogleApiClient.Builder(ctx)
			.addApi(Awareness.API)
			.addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener()
			{
				@Override
				public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
					Log.d("PGNLA", "onConnectionFailed: " + connectionResult);
					latch.countDown();
				}
			})
			.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks()
			{
				@Override
				public void onConnected(@Nullable Bundle bundle) {
					if (ActivityCompat.checkSelfPermission(GeofenceUpdateTask.this.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
					{
						final FenceUpdateRequest.Builder builder = new FenceUpdateRequest.Builder();
						// Removal is built from a query of all current fences, so fences from an
						// earlier response are dropped before new ones are added.
						Awareness.FenceApi.queryFences(apiClient, FenceQueryRequest.all())
							.setResultCallback(new ResultCallback()
							{
								@Override
								public void onResult(@NonNull Result result)
								{
									this.handleQueryResult((FenceQueryResult)result);
								}

								public void handleQueryResult(FenceQueryResult fenceQueryResult)
								{
									if (!fenceQueryResult.getStatus().isSuccess())
									{
										Log.e("PGNLA", "Could not query any fence");
										latch.countDown();
										return;
									}

									FenceStateMap fenceStateMap = fenceQueryResult.getFenceStateMap();

									Iterator<String> i = fenceStateMap.getFenceKeys().iterator();
									while (i.hasNext())
									{
										FenceState fenceState = fenceStateMap.getFenceState(i.next());
										String fenceKey = fenceState.getFenceKey();
                                        Log.e("PGNLA", "remove fence: " + fenceKey);
										// Every key is removed, including the exit fence
										// registered under actionInit.
										builder.removeFence(fenceKey);
									}

									// The removal request is sent before registerFences adds the
									// new set.
									Awareness.FenceApi.updateFences(apiClient, builder.build());
									GeofenceUpdateTask.this.registerFences(GeofenceUpdateTask.this.getContext(), remoteConfig, response);
									latch.countDown();
								}
							});
					}
					else
						latch.countDown();
				}

				@Override
				public void onConnectionSuspended(int i) {

				}
			}).build();
		this.apiClient.connect();

		AlarmManager alarmManager = (AlarmManager)this.getContext().getSystemService(Context.ALARM_SERVICE);
		// INTERVAL_HOUR is one hour in milliseconds, so a config value of 6 sets the alarm
		// 21,600,000 ms from now.
		long timeMilliseconds = System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR * remoteConfig.getRemoteConfig().getLong("geo_notification_update_time_in_hours");
		Intent updateIntent = GeofenceInitTask.createIntent(this.getContext(), false);
		// Request code 6 with FLAG_UPDATE_CURRENT keeps one refresh alarm intent, so each run
		// reschedules it rather than adding another.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this.getContext(), 6, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		// From Android M the alarm may also fire while the device is idle.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeMilliseconds, pendingIntent);
		else
			alarmManager.setExact(AlarmManager.RTC_WAKEUP, timeMilliseconds, pendingIntent);

		try {
			this.latch.await();
		} catch (InterruptedException e) {
			Log.d("PGNLA", null, e);
		}

		this.apiClient.disconnect();
	}

	/**
	 * isLeaving becomes the trailing 1 or 0 of the key.
	 */
	private String buildFenceKey(GeoNotificationItem notification, GeoZoneData geo, boolean isLeaving)
	{
		return String.format(Locale.US, this.fenceKeyFormat, notification.getId(), geo.getId(), isLeaving ? 1 : 0);
	}
}
