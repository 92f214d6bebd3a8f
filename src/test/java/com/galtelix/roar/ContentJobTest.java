/*
 * Checks how scanned roars are built, drawn and acted on, by driving MainActivity's ArRenderer by
 * hand. setUp makes a returning user with microphone access and 512 MB of free memory, makes every
 * media player report a 1000 ms clip, and records each player the app creates. scan presses the
 * scan button and shows a marker to CameraDevice. await then keeps drawing frames and idling the
 * looper until the activity's model changes, because loading runs on worker threads. tap projects
 * an item's centre to view pixels, and touch sends raw multi-pointer events to the viewer
 * fragment's view. The smaller tests cover the mirror flag, texture ids, tint, the flat pose and
 * parcelling.
 */
package com.galtelix.roar;

import static com.galtelix.roar.AppTestSupport.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.opengl.Matrix;
import android.os.Parcel;
import android.os.SystemClock;
import android.support.customtabs.CustomTabsService;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.galtelix.roar.capture.VideoTextureHelper;
import com.galtelix.roar.controller.ArRenderer;
import com.galtelix.roar.controller.PoseAnimator;
import com.galtelix.roar.model.ArRoarModel;
import com.galtelix.roar.model.roar.BaseEntity;
import com.galtelix.roar.model.roar.Content;
import com.galtelix.roar.model.roar.Image;
import com.galtelix.roar.model.roar.Transform;
import com.galtelix.roar.ui.activities.MainActivity;
import com.galtelix.roar.ui.activities.WebviewActivity;
import com.galtelix.roar.vuforia.render.MeshData;
import com.galtelix.roar.vuforia.render.MeshRenderer;
import com.galtelix.roar.vuforia.render.Renderable;
import com.galtelix.roar.vuforia.render.SpinningRenderer;
import com.galtelix.roar.vuforia.render.TexturedQuad;
import com.galtelix.roar.vuforia.texture.Texture;
import com.uc.alchemy.R;
import com.vuforia.CameraDevice;
import com.vuforia.Tool;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * A scanned roar's content is built from the stand-in server's media, drawn at the tracked
 * pose, and acted on by taps at the items' projected positions and by drags and pinches.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentJobTest {

	/**
	 * Each id gets a different roar from the server: one with a video, images, buttons and texts,
	 * one with a 3D model and audio, and one whose video comes from the media service.
	 */
	private static final String VIDEO_MARKER = "c0ffee00aa11bb22cc33dd44ee55ff01";
	private static final String MODEL_MARKER = "c0ffee00aa11bb22cc33dd44ee55ff02";
	private static final String YOUTUBE_MARKER = "c0ffee00aa11bb22cc33dd44ee55ff03";

	/**
	 * Every MediaPlayer the app creates, in order of creation; playing() filters this list by the
	 * shadow's state.
	 */
	private final List<MediaPlayer> players = new ArrayList<>();
	/**
	 * The controller is kept so that tearDown can run pause, stop and destroy.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity main;
	/**
	 * The activity's private renderer, read by reflection, because the test calls its GL callbacks
	 * itself.
	 */
	private ArRenderer renderer;

	@Before
	public void setUp() throws Exception {
		Application app = AppTestSupport.returningUser();
		// The returning-user setup grants only the camera, so the microphone is granted on top of
		// it.
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		// 512L << 20 is 536,870,912 bytes, i.e. 512 MB, reported as available memory to any memory
		// check the app makes.
		memory.availMem = 512L << 20;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
		// Every data source reports a 1000 ms duration and a 50 ms preparation delay, so the
		// players can prepare and start.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 50));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		// The renderer field is filled only after setup, so frames are awaited. await draws no
		// frames while the test's own renderer is still null.
		await("renderer", () -> ReflectionHelpers.getField(main, "renderer") != null);
		renderer = (ArRenderer) ReflectionHelpers.getField(main, "renderer");
		// There is no GL surface under Robolectric, so the surface callbacks are called by hand
		// with a 320 by 480 size before any frame is drawn.
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 320, 480);
	}

	@After
	public void tearDown() {
		// Hides the marker so the next test's first scan starts with nothing in view.
		CameraDevice.hideTarget();
		controller.pause().stop().destroy();
	}

	@Test
	public void scannedRoarsShowTheirContentAndActOnTapsAndGestures() throws Exception {
		// Video, images, buttons and texts: every texture comes from the server, the video plays.
		ArRoarModel roar = scan(VIDEO_MARKER);
		Content content = roar.getContent().getRoar().getArContent();
		List<BaseEntity> items = shown(roar);
		// Widths follow shown()'s order, which is images, then buttons, then texts: five textures
		// are 16 pixels wide and the last two are 32.
		assertEquals(Arrays.asList(16, 16, 16, 16, 16, 32, 32),
				items.stream().map(i -> texture(roar, i).getWidth()).collect(Collectors.toList()));
		Renderable video = roar.getTracker().findRenderableById(content.getVideos().get(0).getIndex());
		Renderable playButton = (Renderable) ReflectionHelpers.getField(roar, "playButton");
		// Waits until the video is visible and exactly one player is in the STARTED state.
		await("video playing", () -> video.isVisible() && playing().size() == 1);
		assertFalse(playButton.isVisible());

		// A tap on the video pauses it and shows the play button; a tap on the like button likes its page.
		tap(video);
		// One frame lets the renderer reflect the paused state before the checks.
		frames(1);
		assertTrue(playing().isEmpty());
		assertTrue(playButton.isVisible());
		tap(roar.getTracker().findRenderableById(content.getButtons().get(2).getIndex()));
		assertTrue(((View) ReflectionHelpers.getField(viewer(), "likeButton")).isSelected());

		// No custom-tabs browser here: the url button's page opens in the app's WebviewActivity.
		tap(roar.getTracker().findRenderableById(content.getButtons().get(0).getIndex()));
		Intent web = shadowOf(main).getNextStartedActivity();
		assertEquals(WebviewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("https://www.example.com/", web.getStringExtra("extra.url"));

		// 3D model and audio: the mesh comes from the zip, its TGA texture decoded top row first.
		ArRoarModel model = scan(MODEL_MARKER);
		MeshRenderer mesh = (MeshRenderer) renderables(model).stream()
				.filter(r -> r instanceof MeshRenderer).findFirst().get();
		await("mesh loaded", () -> ReflectionHelpers.getField(mesh, "meshData") != null);
		MeshData data = (MeshData) ReflectionHelpers.getField(mesh, "meshData");
		// The expected count is written as 12 × 3 × 3 = 108 position floats: 12 triangles of three
		// vertices, each with x, y and z.
		assertEquals(12 * 3 * 3, data.getPositions().limit());
		Bitmap tga = data.getBitmaps().get(0);
		assertEquals(0xffe6a028, tga.getPixel(0, 0));
		// Row 0 and row 15 carry different colours, so a decoder that kept the file's row order
		// would fail both checks.
		assertEquals(0xfff0f0f0, tga.getPixel(0, 15));
		frames(3);
		// Three frames after the mesh has loaded, no SpinningRenderer is still visible.
		assertFalse(renderables(model).stream().anyMatch(r -> r instanceof SpinningRenderer && r.isVisible()));
		// The model roar has one started player, which is its audio, playing at a left volume of
		// 0.8.
		MediaPlayer audio = playing().get(0);
		assertEquals(0.8f, shadowOf(audio).getLeftVolume(), 1e-6);

		// The target is lost: the content fades to the screen, where a drag moves the model and a
		// pinch zooms it.
		CameraDevice.hideTarget();
		// 40 frames at 33 ms of looper time each give about 1.3 s for the fade to the screen to
		// finish.
		frames(40);
		float[] start = transform(mesh);
		long t = SystemClock.uptimeMillis();
		// The drag starts at the view's centre (160, 240) and makes four moves of (+15, +10),
		// ending at (220, 280).
		touch(t, MotionEvent.ACTION_DOWN, 160, 240);
		for (int i = 1; i <= 4; i++) touch(t, MotionEvent.ACTION_MOVE, 160 + 15 * i, 240 + 10 * i);
		touch(t, MotionEvent.ACTION_UP, 220, 280);
		float[] dragged = transform(mesh);
		// In the column-major OpenGL matrix, element 12 is the x translation and element 0 is the
		// x scale: the drag must move the model without scaling it.
		assertNotEquals(start[12], dragged[12], 1e-3);
		assertEquals(start[0], dragged[0], 1e-4);

		t = SystemClock.uptimeMillis();
		touch(t, MotionEvent.ACTION_DOWN, 60, 240);
		// ACTION_POINTER_DOWN ORed with 1 shifted by the pointer-index shift says that pointer 1
		// went down; the event carries both pointers.
		touch(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60, 240, 260, 240);
		// The fingers are 200 px apart on down, 240 px on the first move and 300 px on the second.
		// The expected scale is 300 / 240 = 1.25, so the pinch measures from the first move's
		// span.
		touch(t, MotionEvent.ACTION_MOVE, 40, 240, 280, 240);
		touch(t, MotionEvent.ACTION_MOVE, 10, 240, 310, 240);
		float[] zoomed = transform(mesh);
		assertEquals(dragged[0] * 300 / 240, zoomed[0], 1e-3);
		touch(t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 240, 310, 240);
		touch(t, MotionEvent.ACTION_UP, 10, 240);

		// A second pinch zooms on from where the first left the model.
		t = SystemClock.uptimeMillis();
		touch(t, MotionEvent.ACTION_DOWN, 60, 240);
		touch(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60, 240, 260, 240);
		touch(t, MotionEvent.ACTION_MOVE, 40, 240, 280, 240);
		touch(t, MotionEvent.ACTION_MOVE, 10, 240, 310, 240);
		// The same gesture again multiplies the scale by another 1.25 from the first pinch's
		// result, so the scale is not reset between pinches.
		assertEquals(zoomed[0] * 300 / 240, transform(mesh)[0], 1e-3);

		// Back to the scanner, which releases the roar's audio player; the YouTube roar plays the
		// direct link the media service gives.
		main.onBackPressed();
		// The END state is the shadow's state after release(), so going back has released the
		// audio player.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(audio).getState());
		ArRoarModel youtube = scan(YOUTUBE_MARKER);
		Renderable clip = youtube.getTracker().findRenderableById(
				youtube.getContent().getRoar().getArContent().getVideos().get(0).getIndex());
		await("YouTube video playing", () -> clip.isVisible() && playing().size() == 1);
	}

	@Test
	public void tapsDialPhoneNumbersOpenPagesInACustomTabWhereABrowserResolvesAndSkipTextsWithoutUrl() throws Exception {
		// Registers a dialer activity for ACTION_DIAL with the tel scheme, so the dial intent
		// resolves.
		ShadowPackageManager pm = shadowOf(main.getPackageManager());
		ComponentName dialer = new ComponentName("com.example.dialer", "com.example.dialer.Dial");
		pm.addActivityIfNotPresent(dialer);
		pm.addIntentFilterForActivity(dialer, filter(Intent.ACTION_DIAL, "tel"));

		ArRoarModel roar = scan(VIDEO_MARKER);
		shown(roar);
		Content content = roar.getContent().getRoar().getArContent();
		// The second text item has no url, so a tap on it starts nothing.
		tap(roar.getTracker().findRenderableById(content.getTexts().get(1).getIndex()));
		assertNull(shadowOf(main).getNextStartedActivity());
		tap(roar.getTracker().findRenderableById(content.getButtons().get(1).getIndex()));
		Intent call = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals("tel:+15555550100", call.getDataString());
		// After the dial starts, no fragment tagged RoarViewerFragment is left.
		assertNull(viewer());

		// A browser that offers the custom-tabs service gets the url button's page.
		ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
		// A browser activity for http pages, plus a service in the same package that answers the
		// custom-tabs connection action, lets the page go to that browser.
		pm.addActivityIfNotPresent(browser);
		pm.addIntentFilterForActivity(browser, filter(Intent.ACTION_VIEW, "http"));
		ComponentName tabs = new ComponentName("com.example.browser", "com.example.browser.Tabs");
		pm.addServiceIfNotPresent(tabs);
		pm.addIntentFilterForService(tabs, new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));

		// The dial closed the viewer, so the roar is scanned again before the url button is
		// tapped.
		roar = scan(VIDEO_MARKER);
		shown(roar);
		content = roar.getContent().getRoar().getArContent();
		tap(roar.getTracker().findRenderableById(content.getButtons().get(0).getIndex()));
		Intent page = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("com.example.browser", page.getPackage());
		assertEquals("https://www.example.com/", page.getDataString());
	}

	@Test
	public void contentIsMirroredForTheFrontCameraOnly() throws Exception {
		ArRoarModel roar = scan(VIDEO_MARKER);
		// The tracker's own flag, read live, so later frames change what this reference sees.
		AtomicBoolean mirrored = (AtomicBoolean) ReflectionHelpers.getField(roar.getTracker(), "mirrored");
		assertFalse(mirrored.get());
		// The device's camera now faces front (the stand-in camera reopened as the engine opens it).
		CameraDevice camera = CameraDevice.getInstance();
		camera.deinit();
		// With &&, start() is called only if init() for the front camera succeeded.
		assertTrue(camera.init(CameraDevice.CAMERA_DIRECTION.CAMERA_DIRECTION_FRONT) && camera.start());
		// Three frames let the tracker see the front-facing camera.
		frames(3);
		assertTrue(mirrored.get());
	}

	@Test
	public void videoTextureIdsKeyColorsAndTheFramePoseKeepTheirValues() {
		VideoTextureHelper video = new VideoTextureHelper();
		video.bindTexture(200);
		// The bound id comes back unchanged.
		assertEquals(200, video.updateAndGetTextureId());

		TexturedQuad quad = new TexturedQuad(new Transform(), 1, 1, 0xff808080);
		// 0xff808080 is ARGB; each colour byte 0x80 = 128 becomes 128/255 ≈ 0.502, and alpha 0xff
		// becomes 1, stored in r, g, b, a order.
		assertArrayEquals(new float[]{128 / 255f, 128 / 255f, 128 / 255f, 1f}, (float[]) ReflectionHelpers.getField(quad, "tintColor"), 1e-6f);

		// The flat frame's pose turns back into its matrix: scales on the diagonal, no shear.
		PoseAnimator fader = new PoseAnimator(320, 480, 1f);
		fader.setViewSize(320, 480);
		// In the column-major matrix, index 1 is a shear or rotation term and indices 0 and 5 are
		// the x and y scales.
		float[] frame = Tool.convertPose2GLMatrix(fader.getPose()).getData();
		assertEquals(0f, frame[1], 0f);
		assertTrue(frame[0] != 0 && frame[5] != 0);
	}

	@Test
	public void anItemWhoseJsonHasNoIndexGoesThroughAParcel() throws Exception {
		// The JSON has no index field, so Jackson leaves the index null.
		Image image = new ObjectMapper().readValue("{\"uid\": \"u1\", \"type\": \"image\"}", Image.class);
		Parcel parcel = Parcel.obtain();
		image.writeToParcel(parcel, 0);
		// Rewinds the parcel so reading starts where writing began.
		parcel.setDataPosition(0);
		Image back = Image.CREATOR.createFromParcel(parcel);
		assertNull(back.getIndex());
		assertEquals("u1", back.getUid());
	}

	private static IntentFilter filter(String action, String scheme) {
		IntentFilter filter = new IntentFilter(action);
		// startActivity adds CATEGORY_DEFAULT to implicit intents, so a filter without it would
		// not match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme(scheme);
		return filter;
	}

	// --- driving the app

	/** Holds the scan button with the marker in view, once the scanner shows it again. */
	private ArRoarModel scan(String markerId) throws Exception {
		// The model from before is kept, so the wait needs a new object and cannot accept the roar
		// left by an earlier scan.
		Object before = main.getModel();
		frames(2);
		// Only a down event is sent, so the button stays held while the marker is shown and the
		// roar loads.
		main.findViewById(R.id.tracking_btn).dispatchTouchEvent(
				MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		CameraDevice.showTarget(markerId, null);
		// Waits until the model is an ArRoarModel and is a different instance from the one seen
		// before.
		await("roar of " + markerId, () -> main.getModel() instanceof ArRoarModel && main.getModel() != before);
		// Five more frames let the new roar's items be drawn once at the tracked pose.
		frames(5);
		return (ArRoarModel) main.getModel();
	}

	/** Waits until the images, buttons and texts show their textures; returns them. */
	private List<BaseEntity> shown(ArRoarModel roar) throws InterruptedException {
		Content content = roar.getContent().getRoar().getArContent();
		List<BaseEntity> items = new ArrayList<>(content.getImages());
		items.addAll(content.getButtons());
		items.addAll(content.getTexts());
		// Waits until the first texture of every image, button and text has status 1.
		await("textures uploaded", () -> items.stream().allMatch(i -> texture(roar, i).getStatus() == 1));
		return items;
	}

	/** Draws n frames, letting the camera deliver one between each. */
	private void frames(int n) throws InterruptedException {
		for (int i = 0; i < n; i++) {
			renderer.onDrawFrame(null);
			// 33 ms of looper time per frame, about 30 frames a second.
			idle(33);
		}
	}

	/** Draws frames until condition holds; the loader and the model loader work on threads of their own. */
	private void await(String what, BooleanSupplier condition) throws InterruptedException {
		// The deadline is 30 s ahead on the monotonic nanoTime clock. When it passes, the final
		// assert fails with the given description.
		long deadline = System.nanoTime() + 30_000_000_000L;
		while (!condition.getAsBoolean() && System.nanoTime() < deadline) {
			if (renderer != null) renderer.onDrawFrame(null);
			idle(33);
			// The looper's clock moves only through idle, so the 10 ms real sleep gives the worker
			// threads time to run.
			Thread.sleep(10);
		}
		assertTrue(what, condition.getAsBoolean());
	}

	private android.support.v4.app.Fragment viewer() {
		// Returns null when no viewer fragment is attached, as after a dial.
		return main.getSupportFragmentManager().findFragmentByTag("RoarViewerFragment");
	}

	/** A tap on the viewer at the centre of r as the camera projects it onto the view. */
	private void tap(Renderable r) {
		// Camera projection with near and far planes of 10 and 5000.
		float[] projection = Tool.getProjectionGL(CameraDevice.getInstance().getCameraCalibration(), 10, 5000).getData();
		// Passes a copy of the renderer's model-view, so whatever computeModelView does to its
		// argument leaves the renderer's matrix as it was.
		float[] mvp = r.computeModelView(renderer.getModelViewMatrix().clone(), projection);
		float[] c = new float[4];
		// Multiplying the origin (0, 0, 0, 1) gives the item's centre in clip coordinates.
		Matrix.multiplyMV(c, 0, mvp, 0, new float[]{0, 0, 0, 1}, 0);
		// Divides by w to get coordinates from -1 to 1 and maps them to pixels, flipping y because
		// view y grows downward. For example, a clip point of (0, 0) lands at (160, 240) in a 320
		// by 480 view.
		float x = (c[0] / c[3] + 1) / 2 * main.getWidth();
		float y = (1 - c[1] / c[3]) / 2 * main.getHeight();
		long t = SystemClock.uptimeMillis();
		touch(t, MotionEvent.ACTION_DOWN, x, y);
		touch(t, MotionEvent.ACTION_UP, x, y);
		// 400 ms of looper time lets any delayed work the tap posted run before the next check.
		idle(400);
	}

	/** One touch event on the viewer, with a pointer at each x, y pair. */
	private void touch(long downTime, int action, float... xy) {
		// Pairs of x and y, one pair per pointer; a trailing odd value is ignored.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			// Each pointer's id equals its index, so the second pair is pointer 1, as the
			// pointer-down events encode.
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Robolectric's uptime moves only when the looper is idled, so this gives each event a
		// later event time than the one before.
		idle(20);
		// Pointer count, properties and coordinates, then meta state 0, button state 0, x and y
		// precision 1, device 0, edge flags 0, touchscreen source and flags 0.
		viewer().getView().dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, n,
				props, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
	}

	// --- reading the app's state

	private List<MediaPlayer> playing() {
		return players.stream().filter(p -> shadowOf(p).getState() == ShadowMediaPlayer.State.STARTED)
				.collect(Collectors.toList());
	}

	/** The model's matrix as the renderer places it, before the pose and projection. */
	private static float[] transform(MeshRenderer mesh) {
		float[] identity = new float[16];
		Matrix.setIdentityM(identity, 0);
		// Identity for both the pose and the projection leaves the model's own matrix; the result
		// is copied.
		return mesh.computeModelView(identity.clone(), identity).clone();
	}

	@SuppressWarnings("unchecked")
	private static List<Renderable> renderables(ArRoarModel model) {
		return (List<Renderable>) ReflectionHelpers.getField(model.getTracker(), "renderables");
	}

	@SuppressWarnings("unchecked")
	private static Texture texture(ArRoarModel model, BaseEntity item) {
		// The item's index finds its renderable, and the renderable's first texture is read by
		// reflection.
		return ((List<Texture>) ReflectionHelpers.getField(model.getTracker().findRenderableById(item.getIndex()), "textures")).get(0);
	}
}
