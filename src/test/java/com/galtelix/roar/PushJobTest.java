/*
 * Follows a push message to the notification it posts, and follows the notification's tap, or an
 * incoming app link, into MainActivity. It also checks the remote-config fetch that moves the push
 * topic subscription. setUp makes a returning user, reports 512 MiB of free memory and pauses the
 * choreographer; tearDown destroys any activity a test built. push hands a message to
 * FirebaseNotificationService and waits for its notification. tap sends the notification's content
 * intent and passes the MainActivity intent it starts to the running activity through newIntent,
 * so main must be set up before tap is called.
 */
package com.galtelix.roar;

import static com.galtelix.roar.AppTestSupport.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;

import com.galtelix.roar.helpers.RemoteConfigManager;
import com.galtelix.roar.notification.fcm.FirebaseNotificationService;
import com.galtelix.roar.ui.activities.MainActivity;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.uc.alchemy.R;
import com.vuforia.CameraDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Push messages, app links and remote config, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class PushJobTest {

	private static final String MARKER = "c0ffee00aa11bb22cc33dd44ee55ff02";
	private static final String LINKS = "https://www.scanner-app.example/";

	private Application app;
	private ActivityController<MainActivity> main;

	@Before
	public void setUp() throws Exception {
		app = AppTestSupport.returningUser();
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		// 512 << 20 = 536,870,912 bytes, 512 MiB.
		memory.availMem = 512L << 20;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
		// Pin mode's quality meter re-posts itself every frame: frames come with the looper's clock.
		ShadowChoreographer.setPaused(true);
	}

	@After
	public void tearDown() {
		if (main != null) main.pause().stop().destroy();
		CameraDevice.hideTarget();
	}

	/** Idles the main looper until the condition holds; the work runs on threads of its own. */
	private static void await(String what, BooleanSupplier condition) throws InterruptedException {
		// 30_000_000_000 ns is 30 s; nanoTime is monotonic, so clock changes cannot cut the wait
		// short or stretch it.
		long deadline = System.nanoTime() + 30_000_000_000L;
		while (!condition.getAsBoolean() && System.nanoTime() < deadline) {
			idle(50);
			Thread.sleep(10);
		}
		// Checks once more after the loop so that a timeout fails with the label given in what.
		assertTrue(what, condition.getAsBoolean());
	}

	/** Delivers a push message to the app's messaging service and returns the notification it posts. */
	private Notification push(Map<String, String> data) throws InterruptedException {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Wraps the data as a message sent to the /topics/all topic and returns the intent that
		// carries it.
		Intent delivery = FirebaseMessaging.deliverMessage(app, "/topics/all", data);
		// startCommand passes flags 0 and start id 1; the notification is posted from other
		// threads, hence the await.
		Robolectric.buildService(FirebaseNotificationService.class, delivery).create().startCommand(0, 1);
		// Exactly one notification is expected, so each test must post onto an empty manager.
		await("notification", () -> shadowOf(nm).size() == 1);
		return shadowOf(nm).getNotification(0);
	}

	/** Taps the notification: its receiver starts MainActivity, which gets the intent as a new one. */
	private Intent tap(Notification notification) throws Exception {
		notification.contentIntent.send();
		// Lets the receiver behind the pending intent run and start the activity.
		idle(100);
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		// The activity already exists, so the intent reaches it through onNewIntent instead of a
		// fresh launch.
		main.newIntent(open);
		return open;
	}

	@Test
	public void pushWithRoarLinkShowsNotificationAndTheTapLoadsTheRoar() throws Exception {
		// Built before the push because tap delivers its intent to this running instance.
		main = Robolectric.buildActivity(MainActivity.class).setup();
		idle(100);
		MainActivity activity = main.get();

		Map<String, String> data = new HashMap<>();
		data.put("title", "New roar");
		data.put("body", "Scan it now");
		// The cover is an image fetched from the server's base URL.
		data.put("cover", AppTestSupport.server().getBaseUrl() + "/media/geo/icon.png");
		data.put("roarLink", LINKS + "roar");
		data.put("markerId", MARKER);
		Notification notification = push(data);
		assertEquals("in_app_notification", notification.getChannelId());
		assertEquals("New roar", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Scan it now", notification.extras.getString(Notification.EXTRA_TEXT));
		// Both the big picture and the large icon are expected from the single cover image.
		assertNotNull(notification.extras.getParcelable(Notification.EXTRA_PICTURE));
		assertNotNull(notification.getLargeIcon());

		Intent open = tap(notification);
		assertEquals(Uri.parse(LINKS + "roar"), open.getData());
		assertEquals(MARKER, open.getStringExtra("markerId"));

		// The roar loads as if its marker had been scanned, at the fixed target size, and the viewer
		// holds it in pin mode.
		await("roar loaded", () -> activity.roarResult != null);
		// More idling lets the viewer and pin mode settle after the result appears.
		idle(100);
		assertEquals(MARKER, activity.roarResult.getUuid());
		assertTrue(activity.roarActive.get());
		// targetSize is read by reflection from the private renderer field.
		assertArrayEquals(new float[]{320f, 480f}, (float[]) ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "renderer"), "targetSize"), 0f);
		assertTrue(activity.findViewById(R.id.pin_btn).isSelected());
	}

	@Test
	public void linkIntentOpensItsUrlInACustomTabAndAPlainPushOpensTheScanner() throws Exception {
		// The manifest lets both kinds of link open the app.
		for (String kind : new String[]{"roar", "link"}) {
			Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(LINKS + kind)).addCategory(Intent.CATEGORY_BROWSABLE);
			// resolveActivity checks the manifest's intent filters for both paths under the links
			// URL.
			assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
		}

		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(LINKS + "link")).putExtra("url", "https://www.example.com/page");
		main = Robolectric.buildActivity(MainActivity.class, link).setup();
		// Launched with the link intent, the activity starts the tab during setup, before any
		// idling.
		Intent tab = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, tab.getAction());
		// The tab opens the url extra, not the link the intent was launched with.
		assertEquals(Uri.parse("https://www.example.com/page"), tab.getData());
		assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION));

		// A push without cover or link: a plain notification whose tap only brings the scanner up.
		Notification plain = push(Collections.singletonMap("title", "Hello"));
		// No cover in the message, so no big picture.
		assertNull(plain.extras.getParcelable(Notification.EXTRA_PICTURE));
		assertNull(tap(plain).getData());
		idle(100);
		// After the tap nothing more may start and no roar may be loaded.
		assertNull(shadowOf(main.get()).getNextStartedActivity());
		assertNull(main.get().roarResult);
	}

	@Test
	public void fetchWithANewChannelMovesTheTopicSubscription() throws Exception {
		// The app's start subscribes to the default channel.
		await("default topic", () -> FirebaseMessaging.getSubscribedTopics().equals(Collections.singleton("all")));
		// Values the fetch will return; the finally block restores all and 1 so later tests start
		// from the defaults.
		FirebaseRemoteConfig.setServerValue("push_notification_channel", "news");
		FirebaseRemoteConfig.setServerValue("app_id", "7");
		try {
			RemoteConfigManager manager = new RemoteConfigManager();
			// The fetch completes asynchronously, so the topic change is awaited and not asserted
			// at once.
			manager.fetchConfig();
			await("moved topic", () -> FirebaseMessaging.getSubscribedTopics().equals(Collections.singleton("news")));
			// The fetched value also shows through the application's own config object.
			assertEquals(7L, ((UcAlchemyApplication) app).getRemoteConfig().getLong("app_id"));
		} finally {
			FirebaseRemoteConfig.setServerValue("push_notification_channel", "all");
			FirebaseRemoteConfig.setServerValue("app_id", "1");
		}
	}
}
