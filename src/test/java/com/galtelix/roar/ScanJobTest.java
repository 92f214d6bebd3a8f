/*
 * Runs MainActivity's scanning flow. A marker shown to the camera while the scan button is held is
 * recognized, and its roar is fetched and counted by the Roar API server. The renderer then plays
 * the result in the viewer fragment. Each test starts a returning user's MainActivity against the
 * server from AppTestSupport and destroys it afterwards, hiding any camera target. Helpers read
 * the scanner's visible message, collect uids from both the parsed model and the server's JSON,
 * and drive the one recognition-count request through NetworkIntentService by hand. Error paths
 * cover an unknown marker, a 200 reply flagging failure, a server that is down, no network and a
 * denied camera permission.
 */
package com.galtelix.roar;

import static com.galtelix.roar.AppTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galtelix.roar.helpers.AppPrefs;
import com.galtelix.roar.model.ArRoarModel;
import com.galtelix.roar.model.NullRoarModel;
import com.galtelix.roar.model.roar.BaseEntity;
import com.galtelix.roar.model.roar.Content;
import com.galtelix.roar.model.roar.Video;
import com.galtelix.roar.stub.RoarApiServer;
import com.galtelix.roar.ui.activities.MainActivity;
import com.galtelix.roar.ui.dialog.MessageDialogFragment;
import com.galtelix.roar.ui.fragments.ScannerFragment;
import com.galtelix.roar.vuforia.VuforiaConfig;
import com.galtelix.roar.vuforia.scene.RenderableContainer;
import com.uc.alchemy.R;
import com.uc.alchemy.services.NetworkIntentService;
import com.sun.net.httpserver.HttpServer;
import com.vuforia.CameraDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * From the app's start with the camera permission, holding the scan button with a marker in
 * front of the Vuforia stand-in's camera loads the marker's roar from the Roar API stand-in into the
 * renderer and opens the viewer; and the error paths of that job.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanJobTest {

	/**
	 * Markers the server's markers.json is expected to hold; the first test scans each in turn.
	 */
	private static final String[] MARKERS = {
			"c0ffee00aa11bb22cc33dd44ee55ff01", "c0ffee00aa11bb22cc33dd44ee55ff02", "c0ffee00aa11bb22cc33dd44ee55ff03"};
	private static final String METADATA = "{\"mName\":\"printed marker\"}";

	private RoarApiServer server;
	private Application app;
	private ActivityController<MainActivity> controller;
	private MainActivity main;

	@Before
	public void startScanner() throws Exception {
		server = AppTestSupport.server();
		app = AppTestSupport.returningUser();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		// Lets the activity's posted startup work finish before a test touches its views.
		idle(100);
	}

	@After
	public void stopScanner() {
		controller.pause().stop().destroy();
		// hideTarget clears the camera's shown marker so that it does not carry into the next
		// test.
		CameraDevice.hideTarget();
	}

	private void hold(int action) {
		long now = SystemClock.uptimeMillis();
		// The event lands at (10, 10) on the scan button; ACTION_DOWN starts the hold and
		// ACTION_UP ends it.
		main.findViewById(R.id.tracking_btn).dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
	}

	private void scan(String marker) throws InterruptedException {
		AppTestSupport.scan(main, marker, METADATA);
	}

	private Fragment viewer() {
		return main.getSupportFragmentManager().findFragmentByTag("RoarViewerFragment");
	}

	private String scannerMessage() {
		TextView marker = main.findViewById(R.id.scanner_layout_marker);
		// Returns empty while the label is faded out, since its text may stay set after it hides.
		return marker.getAlpha() > 0 ? marker.getText().toString() : "";
	}

	private static List<String> uids(List<? extends BaseEntity> entities) {
		List<String> uids = new ArrayList<>();
		// A null list counts as no uids.
		if (entities != null) for (BaseEntity e : entities) uids.add(e.getUid());
		return uids;
	}

	private static List<String> uids(JsonNode entities) {
		List<String> uids = new ArrayList<>();
		// Jackson's path gives a missing node, never null, and asText on it gives an empty string,
		// so an entity without a uid adds "".
		for (JsonNode e : entities) uids.add(e.path("uid").asText());
		return uids;
	}

	@Test
	public void holdingScanOverEachShippedMarkerOpensItsRoar() throws Exception {
		// The expected content is read from the same JSON files the server answers from.
		JsonNode markers = new ObjectMapper().readTree(new File(server.getDataDir(), "markers.json")).path("markers");
		JsonNode links = new ObjectMapper().readTree(new File(server.getDataDir(), "youtube.json")).path("links");
		for (String marker : MARKERS) {
			JsonNode roar = new ObjectMapper().readTree(
					new File(server.getDataDir(), markers.path(marker).path("roar").asText())).path("roar");
			// Read before the scan so that the assert checks one new recognition and not the
			// running total.
			int recognitions = server.getRecognitionCount(marker);
			scan(marker);

			assertTrue(main.roarResult instanceof ArRoarModel);
			assertEquals(marker, main.roarResult.getUuid());
			assertEquals(recognitions + 1, server.getRecognitionCount(marker));
			Content content = main.roarResult.getContent().getRoar().getArContent();
			JsonNode data = roar.path("arContent");
			assertEquals(uids(data.path("videos")), uids(content.getVideos()));
			assertEquals(uids(data.path("images")), uids(content.getImages()));
			assertEquals(uids(data.path("buttons")), uids(content.getButtons()));
			assertEquals(uids(data.path("texts")), uids(content.getTexts()));
			assertEquals(uids(data.path("models")), uids(content.getModels()));
			assertEquals(uids(data.path("audios")), uids(content.getAudios()));
			// Videos play from the roar's media path, YouTube links from the media service's direct link.
			List<String> urls = new ArrayList<>(), expectedUrls = new ArrayList<>();
			for (JsonNode video : data.path("videos")) {
				String url = video.path("data").path("src").path("dataUrl").asText();
				// For a YouTube entry the link map gives the direct URL, falling back to the url
				// itself when absent. Other urls are appended to cloudFrontPath. The placeholder
				// is then replaced with the running server's base URL.
				expectedUrls.add((video.path("data").path("youtube").asBoolean() ? links.path(url).asText(url)
						: roar.path("cloudFrontPath").asText() + url).replace(RoarApiServer.PLACEHOLDER, server.getBaseUrl()));
			}
			for (Video video : content.getVideos()) urls.add(video.getData().getSrc().getDataUrl());
			assertEquals(expectedUrls, urls);

			// The renderer plays the loaded container: the first video, every image, button, text
			// and model, plus the video's play button and spinner and the model's spinner.
			RenderableContainer container = main.roarResult.getTrackedTarget();
			AtomicReference<RenderableContainer> playing = ReflectionHelpers.getField(ReflectionHelpers.getField(main, "renderer"), "controller");
			assertSame(container, playing.get());
			// At most one video is placed, however many the roar lists.
			int videos = Math.min(1, data.path("videos").size()), models = data.path("models").size();
			// Worked example: one video, two models, one image and no buttons or texts give 1 × 3
			// + 2 + 1 + 1 = 7 renderables.
			int expected = videos * 3 + models + (models > 0 ? 1 : 0)
					+ data.path("images").size() + data.path("buttons").size() + data.path("texts").size();
			// renderables is private and read by reflection.
			assertEquals(expected, ((List<?>) ReflectionHelpers.getField(container, "renderables")).size());

			// The scanning overlay is hidden and the viewer shows the roar's sharing link.
			assertEquals(0f, main.findViewById(R.id.tracking_btn).getAlpha(), 0f);
			assertEquals(View.GONE, main.findViewById(R.id.scan_line).getVisibility());
			assertEquals(roar.path("sharingLink").asText(), viewer().getArguments().getString("PARAM_SHARING_LINK"));

			// Back from the viewer returns to scanning.
			main.onBackPressed();
			// The marker is hidden too, so the next round starts with nothing in view.
			CameraDevice.hideTarget();
			idle(100);
			assertNull(viewer());
			assertNull(main.roarResult);
			assertNull(playing.get());
			assertEquals(1f, main.findViewById(R.id.tracking_btn).getAlpha(), 0f);
		}

		// A marker the Roar API does not know ends in a NullRoarModel with the server's error code,
		// and the scanner shows the empty-roar message.
		scan("0123456789abcdef0123456789abcdef");
		assertTrue(main.roarResult instanceof NullRoarModel);
		// state holds the error code from the server's reply.
		assertEquals(RoarApiServer.ERROR_MARKER_NOT_FOUND, (int) ReflectionHelpers.getField(main.roarResult, "state"));
		assertNull(viewer());
		assertEquals(app.getString(R.string.empty_roar_error_message), scannerMessage());
		// The message times out after 5 s and the scanner is ready again.
		idle(5100);
		assertEquals("", scannerMessage());
		assertEquals(1f, main.findViewById(R.id.tracking_btn).getAlpha(), 0f);

		// A count answered with a 200 whose body flags a failure ends the same way, with the status.
		int port = server.getPort();
		// The replacement server takes over the same port, so the app reaches it at the address it
		// already uses.
		server.stop();
		HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		refusing.createContext("/", exchange -> {
			byte[] body = "{\"success\": false, \"message\": \"Recognitions are closed\"}".getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		refusing.start();
		try {
			scan(MARKERS[0]);
			// state now holds the HTTP status 200, since the body and not the status reported the
			// failure.
			assertEquals(200, (int) ReflectionHelpers.getField(main.roarResult, "state"));
			assertEquals(app.getString(R.string.empty_roar_error_message), scannerMessage());
		} finally {
			refusing.stop(0);
			// Restarts on the saved port even when an assert fails, so the tests after this one
			// find the server.
			server.start(port);
		}
	}

	@Test
	public void outsideAMapScreenTheScannerTogglesItsButtonsAlone() {
		ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class);
		// The app theme is set before setup so that it applies when the views inflate.
		host.get().setTheme(R.style.AppTheme);
		host.setup();
		ScannerFragment scanner = new ScannerFragment();
		// commitNow adds the fragment synchronously, so its view exists on the next line.
		host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, scanner).commitNow();
		View flash = scanner.getView().findViewById(R.id.flash_btn);
		flash.performClick();
		assertTrue(flash.isSelected());
		host.pause().stop().destroy();
	}

	/** Runs the one recognition count the scanner started through NetworkIntentService; waits for its local broadcast. */
	private void runRecognitionCount() throws Exception {
		// getNextStartedService pops the queue; the null check after it proves that exactly one
		// start was queued.
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(NetworkIntentService.class.getName(), start.getComponent().getClassName());
		assertNull(shadowOf(app).getNextStartedService());
		AtomicInteger answers = new AtomicInteger();
		BroadcastReceiver counter = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				answers.incrementAndGet();
			}
		};
		LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
		// Registered before the service runs so that its answer broadcast cannot be missed.
		broadcasts.registerReceiver(counter, new IntentFilter(app.getPackageName() + ".ACTION_INCREASE_IMAGE_RECOGNITIONS"));
		ServiceController<NetworkIntentService> service = Robolectric.buildService(NetworkIntentService.class, start).create();
		service.startCommand(0, 1);
		// Polls up to 1000 times, sleeping 10 ms each time, until the first broadcast arrives.
		for (int i = 0; i < 1000 && answers.get() == 0; i++) {
			Thread.sleep(10);
			idle(10);
		}
		// More idling lets the scanner react to the answer before the caller asserts.
		idle(100);
		broadcasts.unregisterReceiver(counter);
		service.destroy();
	}

	@Test
	public void refindingTheMarkerCountsItsRecognitionOnceAndAFailedCountShowsItsError() throws Exception {
		String marker = MARKERS[0];
		scan(marker);
		// Drops the services started by the first scan so that runRecognitionCount sees only the
		// re-find's.
		shadowOf(app).clearStartedServices();
		int recognitions = server.getRecognitionCount(marker);

		CameraDevice.hideTarget();
		// Hiding and then re-showing the same marker makes it a re-find of an already loaded roar.
		idle(300);
		CameraDevice.showTarget(marker, METADATA);
		idle(1000);
		runRecognitionCount();
		// Exactly one more recognition, with no message and the roar still loaded.
		assertEquals(recognitions + 1, server.getRecognitionCount(marker));
		assertEquals("", scannerMessage());
		assertTrue(main.roarResult instanceof ArRoarModel);

		// With the Roar API down the count fails, and the scanner shows the request's error.
		CameraDevice.hideTarget();
		idle(300);
		int port = server.getPort();
		// With the server stopped, nothing accepts connections on its port, so the count request
		// fails.
		server.stop();
		try {
			CameraDevice.showTarget(marker, METADATA);
			idle(1000);
			runRecognitionCount();
			// The message is the connection error, which names the refused port.
			assertTrue(scannerMessage(), scannerMessage().startsWith("Failed to connect to /127.0.0.1:" + port));
		} finally {
			server.start(port);
		}
	}

	@Test
	public void scannerControlsTimeoutAndEngineInitError() throws Exception {
		// The flash toggle reaches the camera and is kept in AppPrefs.
		main.findViewById(R.id.flash_btn).performClick();
		// Checked in AppPrefs, where the toggle is persisted.
		assertTrue(AppPrefs.isFlashEnabled(app));

		// Holding the button with nothing in view ends after the remote-config timeout.
		hold(MotionEvent.ACTION_DOWN);
		// Idles one second past the interval read from remote config.
		idle(((UcAlchemyApplication) app).getRemoteConfig().getLong("no_ad_checking_interval_setting") + 1000);
		assertTrue(AppTestSupport.describe(main.getWindow().getDecorView())
				.contains(app.getString(R.string.empty_roar_error_message)));
		assertEquals(View.GONE, main.findViewById(R.id.scan_line).getVisibility());
		hold(MotionEvent.ACTION_UP);

		// Without a network the cloud finder cannot start: the engine's init error is shown.
		controller.pause().stop().destroy();
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network is saved so it can be restored below.
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		idle(100);
		DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(MessageDialogFragment.TAG);
		// PARAM_TITLE is the dialog argument that holds its title.
		assertEquals(app.getString(R.string.INIT_ERROR), dialog.getArguments().getString("PARAM_TITLE"));
		assertFalse(VuforiaConfig.getInstance().isInitialized());

		// Back on the network, resuming dismisses it and starts the engine.
		shadowOf(connectivity).setActiveNetworkInfo(network);
		// Pausing and resuming runs onResume again, which is expected to retry the engine start.
		controller.pause().resume();
		idle(100);
		assertNull(main.getSupportFragmentManager().findFragmentByTag(MessageDialogFragment.TAG));
		assertTrue(VuforiaConfig.getInstance().isInitialized());
		// The flash state saved in AppPrefs earlier is applied again after the engine starts.
		assertTrue(main.findViewById(R.id.flash_btn).isSelected());
	}

	@Test
	public void withoutCameraPermissionTheAllowButtonAsksForIt() throws Exception {
		controller.pause().stop().destroy();
		// Denied before building, so the new activity starts without camera access.
		shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		idle(100);
		View allow = main.findViewById(R.id.allow_btn);
		assertTrue(allow.isShown());
		assertFalse(VuforiaConfig.getInstance().isInitialized());
		allow.performClick();
		String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
		assertEquals(Manifest.permission.CAMERA, asked[0]);
		shadowOf(app).grantPermissions(asked);
		// 4321 is passed as the request code; the grant is expected to start MainActivity anew and
		// finish this one.
		main.onRequestPermissionsResult(4321, asked, new int[]{PackageManager.PERMISSION_GRANTED});
		Intent restart = shadowOf(main).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
		assertTrue(main.isFinishing());
	}
}
