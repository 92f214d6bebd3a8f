/*
 * Drives a fresh install from launch to the scanner under Robolectric. The launcher activity hands
 * over to the tutorial, and two clicks on next end the tutorial and clear the first-launch flag.
 * The permissions fragment then requests camera access, and a granted result starts MainActivity
 * again as the scanner. The API server is started before any activity is built. Each screen's
 * visible texts and buttons are printed, and an optional marker property adds one scan whose
 * loaded content is summed up as counts.
 */
package com.galtelix.roar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.galtelix.roar.helpers.AppPrefs;
import com.galtelix.roar.model.RoarModel;
import com.galtelix.roar.model.roar.Content;
import com.galtelix.roar.ui.activities.MainActivity;
import com.galtelix.roar.ui.activities.TutorialActivity;
import com.galtelix.roar.ui.fragments.PermissionsFragment;
import com.uc.alchemy.R;
import com.vuforia.CameraDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as Android does, from its manifest: the Application, then the launcher activity.
 * A fresh install walks the tutorial and the permissions screen to the scanner. It prints each
 * screen, so it is also the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	/**
	 * Prints the activity's simple class name as a header, then every visible text and button of
	 * its whole window, starting from the decor view.
	 */
	private static void show(Activity activity) {
		System.out.println("== " + activity.getClass().getSimpleName());
		System.out.print(AppTestSupport.describe(activity.getWindow().getDecorView()));
	}

	private static String describe(RoarModel roar) {
		// A null roar, or one whose content is null, prints as "none" followed by the object's
		// string form, e.g. "none (null)" when nothing has loaded yet.
		if (roar == null || roar.getContent() == null) return "none (" + roar + ")";
		Content c = roar.getContent().getRoar().getArContent();
		return count(c.getVideos()) + " videos, " + count(c.getImages()) + " images, " + count(c.getButtons())
				+ " buttons, " + count(c.getTexts()) + " texts, " + count(c.getModels()) + " models, "
				+ count(c.getAudios()) + " audios";
	}

	/**
	 * A missing list counts as 0, so a kind of item that is absent from the answer does not throw.
	 */
	private static int count(java.util.List<?> list) {
		return list == null ? 0 : list.size();
	}

	@Test
	public void firstLaunchWalksTutorialAndPermissionsToScanner() throws Exception {
		AppTestSupport.server();
		Application app = RuntimeEnvironment.getApplication();
		// Robolectric creates the Application named in the manifest, so this checks that the
		// manifest names the app's own class.
		assertTrue(app instanceof UcAlchemyApplication);

		// setup() runs create, start and resume; on a first launch MainActivity starts the
		// tutorial and finishes itself instead of showing the scanner.
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(main.isFinishing());

		ActivityController<TutorialActivity> tutorial = Robolectric.buildActivity(TutorialActivity.class, next).setup();
		show(tutorial.get());
		tutorial.get().findViewById(R.id.btn_next).performClick();
		show(tutorial.get());
		tutorial.get().findViewById(R.id.btn_next).performClick();
		// Runs the work the second click posted to the main looper, so the first-launch preference
		// is already cleared when it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(AppPrefs.isFirstLaunch(app));
		show(tutorial.get());

		// The permissions screen asks for location and camera, then the app goes on to the scanner.
		android.support.v4.app.Fragment permissions = tutorial.get().getSupportFragmentManager().getFragments()
				.stream().filter(f -> f instanceof PermissionsFragment).findFirst().get();
		permissions.getView().findViewById(R.id.btn_next).performClick();
		// Robolectric records the runtime permission request instead of showing a dialog, so the
		// test reads back what was asked.
		String[] asked = shadowOf(tutorial.get()).getLastRequestedPermission().requestedPermissions;
		assertTrue(java.util.Arrays.asList(asked).contains(Manifest.permission.CAMERA));
		// The app is granted every asked permission, and the result is then delivered by hand with
		// each one marked granted, because Robolectric never answers the request itself.
		shadowOf(app).grantPermissions(asked);
		int[] granted = new int[asked.length];
		java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
		tutorial.get().onRequestPermissionsResult(4353, asked, granted);
		Intent scanner = shadowOf(tutorial.get()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), scanner.getComponent().getClassName());

		// The first-launch flag is now cleared, so this MainActivity, built from the intent the
		// tutorial started, shows the scanner.
		ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class, scanner).setup();
		shadowOf(Looper.getMainLooper()).idle();
		show(second.get());
		assertTrue(second.get().findViewById(R.id.tracking_btn).isShown());

		// -Dmarker=<id>: hold the scan button with that marker in front of the camera.
		String marker = System.getProperty("marker");
		// The scan runs only when the test JVM is given -Dmarker; without it the run ends at the
		// scanner.
		if (marker != null) {
			// Holds the scan button, with empty JSON metadata, until roarResult is set or the wait
			// gives up.
			AppTestSupport.scan(second.get(), marker, "{}");
			System.out.println("== roar " + marker + ": " + describe(second.get().roarResult));
			show(second.get());
			// The target was shown through a static CameraDevice call, so it is hidden again
			// before the activity is torn down.
			CameraDevice.hideTarget();
		}
		second.pause().stop().destroy();
	}
}
