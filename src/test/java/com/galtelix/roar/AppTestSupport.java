package com.galtelix.roar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galtelix.roar.helpers.AppPrefs;
import com.galtelix.roar.stub.RoarApiServer;
import com.galtelix.roar.ui.activities.MainActivity;
import com.uc.alchemy.R;
import com.vuforia.CameraDevice;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Starts the Roar API stand-in once per test JVM and prints what a screen shows. */
public final class AppTestSupport {

	private static RoarApiServer server;

	private AppTestSupport() {
	}

	/** The app's API classes cache their Retrofit, so one server serves every test of a run. */
	public static synchronized RoarApiServer server() throws Exception {
		if (server == null) {
			server = new RoarApiServer();
			System.setProperty("roar.server.url", server.start());
		}
		return server;
	}

	/** The app as a returning user has it: the server up, the tutorial seen, the camera granted. */
	public static Application returningUser() throws Exception {
		server();
		Application app = RuntimeEnvironment.getApplication();
		AppPrefs.setFirstLaunch(app, false);
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		return app;
	}

	public static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Idles the main looper until the loader has answered (its HTTP calls run on a worker thread). */
	public static void waitForRoar(MainActivity main) throws InterruptedException {
		for (int i = 0; i < 600 && main.roarResult == null; i++) {
			idle(50);
			Thread.sleep(10);
		}
		idle(100);
	}

	/** Holds the scan button with the marker in front of the camera until its roar has loaded. */
	public static void scan(MainActivity main, String marker, String metadata) throws InterruptedException {
		View button = main.findViewById(R.id.tracking_btn);
		long now = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertEquals(View.VISIBLE, main.findViewById(R.id.scan_line).getVisibility());
		CameraDevice.showTarget(marker, metadata);
		waitForRoar(main);
		button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
	}

	/** The visible texts and buttons under a view, one a line. */
	public static String describe(View view) {
		StringBuilder out = new StringBuilder();
		describe(view, out);
		return out.toString();
	}

	private static void describe(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE || view.getAlpha() == 0f) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(view instanceof android.widget.Button ? "[button] " : "[text] ")
					.append(((TextView) view).getText()).append('\n');
		} else if (view.isClickable() && view.getId() != View.NO_ID && !(view instanceof ViewGroup)) {
			out.append("[button] ").append(view.getResources().getResourceEntryName(view.getId())).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) describe(group.getChildAt(i), out);
		}
	}
}
