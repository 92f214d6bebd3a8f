/*
 * Tests the geo notification path with the app's content provider registered and the API server
 * running. The long test places a simulated GPS fix near a zone and runs the NetworkIntentService
 * that MainActivity starts. It then waits in turn for the stored rows, the Awareness fences and
 * the six-hour alarm, the geo button, the notification on entering the zone and its list screen,
 * the cancel on leaving, and a new update once the fix leaves the queried area. The shorter tests
 * cover the resend interval, row replacement with the nearby filter, and the permission prompt.
 */
package com.galtelix.roar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtelix.roar.geo.GeoLocationManager;
import com.galtelix.roar.helpers.AppPrefs;
import com.galtelix.roar.network.provider.api.GeoUpdateRequest;
import com.galtelix.roar.ui.loaders.NearbyRoarsLoader;
import com.galtelix.roar.ui.activities.MainActivity;
import com.galtelix.roar.ui.activities.ShowNotificationsActivity;
import com.galtelix.roar.ui.views.PulseButton;
import com.google.android.gms.awareness.Awareness;
import com.google.android.gms.awareness.fence.FenceQueryRequest;
import com.google.android.gms.awareness.fence.FenceQueryResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.uc.alchemy.R;
import com.uc.alchemy.database.AppContract;
import com.uc.alchemy.database.GeoNotificationsDatabaseProvider;
import com.uc.alchemy.services.NetworkIntentService;
import com.vuforia.CameraDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * Geo notifications: the scanner sends its location, the answer is stored and fenced,
 * entering a zone posts its notification, and a tap on it lists the nearby roars.
 */
@RunWith(RobolectricTestRunner.class)
public class GeoJobTest {

	// 300 m south of zone 11 (51.4779,-0.0015, radius 100): within the 500 m "near" distance,
	// outside the zone's fence (twice its radius).
	private static final double NEAR_LAT = 51.4752, NEAR_LNG = -0.0015;

	/**
	 * The Robolectric application, set in setUp and shared by every helper.
	 */
	private Application app;

	/** The host's part: Robolectric records execStartActivities, not the per-user form TaskStackBuilder reaches. */
	@Implements(Instrumentation.class)
	public static class RecordingInstrumentation extends ShadowInstrumentation {
		/**
		 * Forwards to execStartActivities, which ShadowInstrumentation records, dropping the user
		 * id, and returns 0 as the start result.
		 */
		@Implementation
		protected int execStartActivitiesAsUser(Context who, IBinder thread, IBinder token, Activity target, Intent[] intents,
				Bundle options, int userId) {
			execStartActivities(who, thread, token, target, intents, options);
			return 0;
		}
	}

	@Before
	public void setUp() throws Exception {
		// The server comes up before the application's code asks for its URL.
		AppTestSupport.server();
		app = RuntimeEnvironment.getApplication();
		// With the first launch marked done, MainActivity shows the scanner rather than the
		// tutorial.
		AppPrefs.setFirstLaunch(app, false);
		// Registers the provider under the authority "com.uc.alchemy.app", so the content
		// resolver's queries reach it.
		Robolectric.setupContentProvider(GeoNotificationsDatabaseProvider.class, "com.uc.alchemy.app");
	}

	private static Location at(double lat, double lng) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		// Sets both the wall-clock time and the elapsed realtime, the fields Android's Location
		// needs for a complete fix.
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return location;
	}

	private void moveTo(double lat, double lng) {
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(at(lat, lng));
		// Runs the location callbacks the simulated fix posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds; the tasks work on their own threads. */
	private static void await(String what, BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			// Idles before each check, so posted callbacks run even when the condition already
			// holds. The 20 ms sleep lets the worker threads progress in real time, for up to 30
			// s.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Runs the NetworkIntentService that the app started last, as the host would. */
	private NetworkIntentService runNetworkService() {
		// Robolectric only records started services; this takes the next one off the list and runs
		// create and startCommand with flags 0 and start id 1.
		Intent started = shadowOf(app).getNextStartedService();
		assertNotNull("no service started", started);
		assertEquals(NetworkIntentService.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildService(NetworkIntentService.class, started).create().startCommand(0, 1).get();
	}

	private List<String> rows(android.net.Uri uri, String column) {
		List<String> out = new ArrayList<>();
		// Rows ordered by _id, read as strings, so ids compare as "1", "3" and so on.
		try (Cursor c = app.getContentResolver().query(uri, null, null, null, "_id")) {
			while (c.moveToNext())
				out.add(c.getString(c.getColumnIndex(column)));
		}
		return out;
	}

	private List<String> fenceKeys() {
		// A fresh client queries all fences; the callback comes through the main looper, which is
		// idled before the result is read.
		GoogleApiClient client = new GoogleApiClient.Builder(app).addApi(Awareness.API).build();
		AtomicReference<FenceQueryResult> result = new AtomicReference<>();
		Awareness.FenceApi.queryFences(client, FenceQueryRequest.all()).setResultCallback(r -> result.set(r));
		shadowOf(Looper.getMainLooper()).idle();
		return new ArrayList<>(result.get().getFenceStateMap().getFenceKeys());
	}

	@Test
	@Config(shadows = RecordingInstrumentation.class)
	public void nearbyRoarIsStoredFencedNotifiedAndListed() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		// The fix is 0.0027° of latitude south of zone 11, about 0.0027 × 111 km ≈ 300 m.
		moveTo(NEAR_LAT, NEAR_LNG);

		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		// Starting the scanner sent the current location as a service start, which is run here.
		runNetworkService();
		await("stored notifications and zones", () -> rows(AppContract.GeoNotification.CONTENT_URI, "_id").size() == 2
				&& rows(AppContract.GeoZone.CONTENT_URI, "_id").size() == 3);
		assertEquals(java.util.Arrays.asList("1", "3"), rows(AppContract.GeoNotification.CONTENT_URI, "_id"));
		assertEquals(java.util.Arrays.asList("11", "12", "31"), rows(AppContract.GeoZone.CONTENT_URI, "_id"));
		// Zones 11 and 12 belong to notification 1, and zone 31 belongs to notification 3.
		assertEquals(java.util.Arrays.asList("1", "1", "3"), rows(AppContract.GeoZone.CONTENT_URI, "notificationId"));

		// The result's broadcast reaches GeoNotificationReceiver: the exiting fence and one per zone,
		// and the next update alarm.
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Four fence keys are expected: one exiting fence plus one fence for each of the three
		// zones.
		await("fences and alarm", () -> fenceKeys().size() == 4 && shadowOf(alarms).peekNextScheduledAlarm() != null);
		// After the prefix, each zone key holds the notification id and then the zone id, e.g. 1
		// and 11.
		assertEquals(java.util.Arrays.asList("ACTION_INIT_UPDATE_GEO_NOTIFICATION", "GEO_FENCE_KEY_1_11_1",
				"GEO_FENCE_KEY_1_12_1", "GEO_FENCE_KEY_3_31_1"), fenceKeys());
		long sixHours = System.currentTimeMillis() + 6 * 3600000L;
		// 6 × 3,600,000 = 21,600,000 ms ahead, with a tolerance of 60,000 ms, i.e. one minute.
		assertTrue(Math.abs(shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime - sixHours) < 60000);

		// The scanner's geo button counts the one zone within 500 m and pulses.
		PulseButton geoButton = main.get().findViewById(R.id.geo_roars_btn);
		await("geo button", () -> geoButton.getVisibility() == View.VISIBLE && geoButton.isEnabled());
		// The counter and the pulsing flag are private, so they are read by reflection.
		assertEquals(1, (int) ReflectionHelpers.getField(geoButton, "counterValue"));
		assertTrue(geoButton.isSelected() && (boolean) ReflectionHelpers.getField(geoButton, "pulsing"));
		geoButton.performClick();
		Intent nearby = shadowOf(app).getNextStartedActivity();
		assertEquals(ShowNotificationsActivity.class.getName(), nearby.getComponent().getClassName());
		// The list screen gets the current fix, so its latitude extra equals the near point's.
		assertEquals(NEAR_LAT, nearby.getDoubleExtra("NOTIFICATION_LAT", 0), 1e-9);

		// Entering zone 11 posts notification 1; the tap lists the roars near the zone.
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Moves the fix to zone 11's centre, well inside its 100 m radius.
		moveTo(51.4779, -0.0015);
		// The notification is posted under id 1, the stored notification's id.
		await("notification", () -> shadowOf(notifications).getNotification(1) != null);
		Notification posted = shadowOf(notifications).getNotification(1);
		assertEquals("A roar near the observatory", shadowOf(posted).getContentTitle().toString());
		assertEquals("Point the camera at the poster by the gate.", shadowOf(posted).getContentText().toString());
		assertNotNull(posted.getLargeIcon());

		// Sending the notification's pending intent goes through the per-user start that
		// RecordingInstrumentation records.
		posted.contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		Intent list = shadowOf(app).getNextStartedActivity();
		assertEquals(ShowNotificationsActivity.class.getName(), list.getComponent().getClassName());
		ActivityController<ShowNotificationsActivity> screen = Robolectric.buildActivity(ShowNotificationsActivity.class, list).setup();
		ViewPager pager = screen.get().findViewById(R.id.geo_roar_view_pager);
		// Waits until the pager has a page whose icon and marker images have loaded.
		await("pages", () -> pager.getChildCount() > 0
				&& ((ImageView) pager.getChildAt(0).findViewById(R.id.notification_icon_placeholder)).getDrawable() != null
				&& ((ImageView) pager.getChildAt(0).findViewById(R.id.notification_marker_placeholder)).getDrawable() != null);
		System.out.print(AppTestSupport.describe(screen.get().getWindow().getDecorView()));
		// One page out of one: only notification 1 is listed.
		assertEquals("1/1", ((TextView) screen.get().findViewById(R.id.geo_roar_select_title)).getText().toString());
		assertEquals("A roar near the observatory", ((TextView) pager.getChildAt(0).findViewById(R.id.notification_title)).getText().toString());
		screen.get().findViewById(R.id.scan_it_btn).performClick();
		// The scan-it button finishes the list screen.
		assertTrue(screen.get().isFinishing());
		screen.pause().stop().destroy();

		// Leaving the zone cancels it.
		moveTo(NEAR_LAT, NEAR_LNG);
		await("cancel", () -> shadowOf(notifications).getNotification(1) == null);

		// Leaving the queried area (2 miles) fires the exiting fence: GeofenceInitTask sends a new update.
		shadowOf(app).clearStartedServices();
		// Takes the current alarm off the list, so the later wait needs an alarm set by the new
		// update.
		shadowOf(alarms).getNextScheduledAlarm();
		// 51.52 − 51.4779 = 0.0421° of latitude, about 4.7 km or 2.9 miles north of zone 11,
		// beyond the 2-mile area.
		moveTo(51.52, -0.0015);
		await("update from the exiting fence", () -> shadowOf(app).peekNextStartedService() != null);
		// Started from the background as a foreground service, it shows its notification while it works.
		NetworkIntentService service = runNetworkService();
		// A nonzero id shows the service ran in the foreground with a notification.
		assertNotEquals(0, shadowOf(service).getLastForegroundNotificationId());
		await("foreground ended", () -> shadowOf(service).isForegroundStopped());
		await("fences of the new update", () -> shadowOf(alarms).peekNextScheduledAlarm() != null);
		assertTrue(fenceKeys().contains("ACTION_INIT_UPDATE_GEO_NOTIFICATION"));

		main.pause().stop().destroy();
		CameraDevice.hideTarget();
	}

	private void storeUpdate(long createdAt) {
		android.content.ContentValues values = new android.content.ContentValues();
		// Notification row 1, whose createdAt is the time the interval is measured from, as the
		// two cases below show.
		values.put("_id", 1);
		values.put("title", "t");
		values.put("createdAt", createdAt);
		app.getContentResolver().insert(AppContract.GeoNotification.CONTENT_URI, values);
	}

	@Test
	public void locationIsSentAgainOnlyAfterTheConfiguredInterval() {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		moveTo(NEAR_LAT, NEAR_LNG);
		GeoLocationManager manager = ((UcAlchemyApplication) app).getLocationManager();

		storeUpdate(System.currentTimeMillis() - 2 * 3600000L);
		// 2 h = 7,200,000 ms, under the 21,600,000 ms of 6 h, so no service starts.
		manager.requestUpdate(app, 1);
		assertNull("an update 2 h ago is within the 6 h interval", shadowOf(app).getNextStartedService());

		// Clears the earlier row so that only the 7-hour-old one remains.
		app.getContentResolver().delete(AppContract.GeoNotification.CONTENT_URI, null, null);
		// 7 h = 25,200,000 ms, past the 6-hour interval, so the update is sent.
		storeUpdate(System.currentTimeMillis() - 7 * 3600000L);
		manager.requestUpdate(app, 1);
		assertNotNull("an update 7 h ago is older than the interval", shadowOf(app).getNextStartedService());
	}

	@Test
	public void anUpdateReplacesTheStoredRowsAndTheLoaderKeepsOnlyNearbyZones() {
		GeoUpdateRequest london = new GeoUpdateRequest();
		london.setLatitude(51.4779);
		london.setLongitude(-0.0015);
		// Executes in the test thread, so the rows are in place when the call returns.
		london.execute(app);
		// A cursor on the notifications hears of the next update.
		Cursor listed = app.getContentResolver().query(AppContract.GeoNotification.CONTENT_URI, null, null, null, null);
		AtomicBoolean changed = new AtomicBoolean();
		// With a null handler, onChange runs on the thread that notifies, so the flag is set by
		// the time the second execute returns.
		listed.registerContentObserver(new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				changed.set(true);
			}
		});
		GeoUpdateRequest sanFrancisco = new GeoUpdateRequest();
		sanFrancisco.setLatitude(37.7955);
		sanFrancisco.setLongitude(-122.3937);
		sanFrancisco.execute(app);
		// The second update replaced the first update's notifications 1 and 3 and zones 11, 12 and
		// 31, leaving notifications 2 and 3 with zones 21 and 32.
		assertEquals(java.util.Arrays.asList("2", "3"), rows(AppContract.GeoNotification.CONTENT_URI, "_id"));
		assertEquals(java.util.Arrays.asList("21", "32"), rows(AppContract.GeoZone.CONTENT_URI, "_id"));
		assertTrue(changed.get());
		listed.close();

		// Zone 21 is at the point, zone 32 (notification 3) some 7 km away: only notification 2 is near.
		Cursor near = new NearbyRoarsLoader(app, at(37.7955, -122.3937), 500).loadInBackground();
		assertEquals(1, near.getCount());
		near.moveToFirst();
		assertEquals("A roar at the ferry building", near.getString(near.getColumnIndex("title")));

		// Deleting by an item's URI deletes that row alone.
		assertEquals(1, app.getContentResolver().delete(AppContract.GeoNotification.uriForId(2), null, null));
		assertEquals(java.util.Arrays.asList("3"), rows(AppContract.GeoNotification.CONTENT_URI, "_id"));
	}

	@Test
	public void withoutLocationPermissionTheGeoButtonAsksForIt() {
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		// Location is denied explicitly while the camera stays granted, so the scanner still
		// opens.
		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		View geoButton = main.get().findViewById(R.id.geo_roars_btn);
		// Without location, the button is still shown and enabled but not selected.
		assertTrue(geoButton.isShown() && geoButton.isEnabled() && !geoButton.isSelected());
		geoButton.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		String shown = AppTestSupport.describe(main.get().getWindow().getDecorView());
		// The click shows the privacy text and starts no activity.
		assertTrue(shown, shown.contains(app.getString(R.string.geolocation_dialog_privacy_desc)));
		assertNull(shadowOf(app).getNextStartedActivity());
		main.pause().stop().destroy();
		CameraDevice.hideTarget();
	}
}
