package com.galtelix.roar;

import static com.galtelix.roar.AppTestSupport.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.support.v7.widget.Toolbar;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.VideoView;

import com.galtelix.roar.controller.ArRenderer;
import com.galtelix.roar.helpers.AppPrefs;
import com.galtelix.roar.ui.activities.MainActivity;
import com.galtelix.roar.ui.activities.PreviewRecordedVideoActivity;
import com.galtelix.roar.vuforia.VuforiaSession;
import com.uc.alchemy.R;
import com.vuforia.CameraDevice;
import com.vuforia.ImageTargetBuilder;
import com.vuforia.ObjectTracker;
import com.vuforia.TrackerManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/** The viewer's menu, pin mode with a user target, and recording a video to preview and share. */
@RunWith(RobolectricTestRunner.class)
public class ViewerJobTest {

	private static final String VIDEO = "c0ffee00aa11bb22cc33dd44ee55ff01";

	private Application app;
	private ActivityController<MainActivity> controller;
	private MainActivity main;
	private String link;

	@Before
	public void openViewer() throws Exception {
		app = AppTestSupport.returningUser();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		idle(100);
		AppTestSupport.scan(main, VIDEO, null);
		assertNotNull(viewer());
		link = main.roarResult.getContent().getRoar().getSharingLink();
	}

	@After
	public void closeViewer() {
		controller.pause().stop().destroy();
		CameraDevice.hideTarget();
	}

	private Fragment viewer() {
		return main.getSupportFragmentManager().findFragmentByTag("RoarViewerFragment");
	}

	private View button(int id) {
		return viewer().getView().findViewById(id);
	}

	private static String text(PopupWindow popup) {
		return ((TextView) popup.getContentView()).getText().toString();
	}

	@Test
	public void menuShowsHintsMutesSwapsAndSharesTheLink() throws Exception {
		// The first loss of the marker opens the menu once and shows the pin balloon, no hint balloon.
		CameraDevice.hideTarget();
		idle(600);
		assertEquals(View.VISIBLE, button(R.id.menu_share_btn).getVisibility());
		assertEquals(app.getString(R.string.pin_btn_help), text(shadowOf(app).getLatestPopupWindow()));
		assertFalse(AppPrefs.getBoolean(app, "IS_FIRST_TIME_UNBIND_MARKER", true));

		// With the marker back and the content rendered on it, hints shows the hint balloon too.
		CameraDevice.showTarget(VIDEO, null);
		idle(100);
		button(R.id.menu_hints_btn).performClick();
		button(R.id.menu_hints_btn).performClick();
		PopupWindow hint = shadowOf(app).getLatestPopupWindow();
		assertTrue(hint.isShowing());
		assertEquals(app.getString(R.string.hint_btn_help), text(hint));

		// Without the microphone permission the sound starts muted, and unmuting asks for it.
		View mute = button(R.id.menu_mute_sound_btn);
		assertTrue(mute.isSelected());
		mute.performClick();
		idle(100);
		assertTrue(AppTestSupport.describe(main.getWindow().getDecorView())
				.contains(app.getString(R.string.access_to_microphone_message)));
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
		mute.performClick();
		assertFalse(mute.isSelected());
		assertTrue(AppPrefs.getBoolean(app, "AUDIO_RECORD_ENABLED", false));
		mute.performClick();
		assertFalse(AppPrefs.getBoolean(app, "AUDIO_RECORD_ENABLED", true));

		// Swap: front camera (mode 2), the engine restarts and the same marker is loaded again; and back.
		View swap = button(R.id.menu_swap_btn);
		swap.performClick();
		assertTrue(swap.isSelected());
		assertNull(main.roarResult);
		AppTestSupport.waitForRoar(main);
		assertEquals(CameraDevice.CAMERA_DIRECTION.CAMERA_DIRECTION_FRONT, CameraDevice.getInstance().getCameraDirection());
		assertEquals(VIDEO, main.roarResult.getUuid());
		swap.performClick();
		AppTestSupport.waitForRoar(main);
		assertFalse(swap.isSelected());
		assertEquals(CameraDevice.CAMERA_DIRECTION.CAMERA_DIRECTION_BACK, CameraDevice.getInstance().getCameraDirection());
		assertEquals(VIDEO, main.roarResult.getUuid());

		// Share: the chooser carries the link, and the viewer closes.
		button(R.id.menu_share_btn).performClick();
		idle(100);
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(link, shared.getStringExtra(Intent.EXTRA_TEXT));
		assertNull(viewer());
	}

	@Test
	public void pinModeBuildsAUserTargetThatTheNextFrameAdds() {
		// The quality meter re-posts itself every frame: frames come with the looper's clock.
		ShadowChoreographer.setPaused(true);
		button(R.id.pin_btn).performClick();
		assertEquals(VuforiaSession.STATE_TARGET_HELD, main.getState());
		View quality = button(R.id.udt_marker_create);
		assertEquals(View.VISIBLE, quality.getVisibility());
		idle(100);
		ImageView icon = (ImageView) quality.findViewById(R.id.status_icon);
		assertEquals(ImageTargetBuilder.FRAME_QUALITY_HIGH, icon.getDrawable().getLevel());

		// A low-quality frame builds no target.
		CameraDevice.hideTarget();
		idle(100);
		assertEquals(ImageTargetBuilder.FRAME_QUALITY_LOW, icon.getDrawable().getLevel());
		quality.performClick();
		idle(100);
		ObjectTracker tracker = (ObjectTracker) TrackerManager.getInstance().getTracker(ObjectTracker.getClassType());
		assertNull(tracker.getActiveDataSet(0));

		// With the marker in view again, pin mode builds one.
		CameraDevice.showTarget(VIDEO, null);
		button(R.id.pin_btn).performClick();
		button(R.id.pin_btn).performClick();
		idle(100);
		quality.performClick();
		assertEquals(View.GONE, quality.getVisibility());
		idle(100);
		assertTrue(tracker.getActiveDataSet(0).getTrackable(0).getName().startsWith("UserTarget-"));

		// Back leaves pin mode but keeps the viewer; the toolbar's home closes it.
		main.onBackPressed();
		assertFalse(button(R.id.pin_btn).isSelected());
		assertTrue(main.getState() != VuforiaSession.STATE_TARGET_HELD);
		Toolbar toolbar = (Toolbar) button(R.id.toolbar);
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
		}
		idle(100);
		assertNull(viewer());
	}

	@Test
	public void recordingOpensThePreviewThatSharesACopyInMovies() throws Exception {
		ArRenderer renderer = ReflectionHelpers.getField(main, "renderer");
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 640, 480);

		button(R.id.record_btn).performClick();
		idle(50);
		for (int i = 0; i < 3; i++) renderer.onDrawFrame(null);
		button(R.id.record_btn).performClick();
		idle(50);
		assertEquals(View.VISIBLE, button(R.id.pin_btn).getVisibility());
		File recorded = new File(app.getFilesDir(), "temp.mp4");
		assertTrue(recorded.length() > 0);

		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(PreviewRecordedVideoActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(Uri.fromFile(recorded), intent.getData());
		PreviewRecordedVideoActivity preview = Robolectric.buildActivity(PreviewRecordedVideoActivity.class, intent).setup().get();

		// Plays once prepared; the play button pauses it and shows itself again.
		VideoView video = (VideoView) preview.findViewById(R.id.video);
		ShadowVideoView shadowVideo = shadowOf(video);
		shadowVideo.getOnPreparedListener().onPrepared(null);
		assertEquals(ShadowVideoView.START, shadowVideo.getCurrentVideoState());
		View play = preview.findViewById(R.id.play_btn);
		assertEquals(View.GONE, play.getVisibility());
		preview.clickOnPlayBtn(play);
		assertEquals(View.VISIBLE, play.getVisibility());
		assertEquals(ShadowVideoView.PAUSE, shadowVideo.getCurrentVideoState());

		// Share: without storage, a toast; then it asks for the storage permission, and on the grant
		// copies the file into Movies and offers it with the link.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		preview.findViewById(R.id.share_btn).performClick();
		assertEquals(app.getString(R.string.error_sd_card_unavailable_msg), ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		preview.findViewById(R.id.share_btn).performClick();
		String[] asked = shadowOf(preview).getLastRequestedPermission().requestedPermissions;
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
		shadowOf(app).grantPermissions(asked);
		// As on a device, the public folders lie in the external storage's root.
		ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
		File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
		movies.mkdirs();
		int code = shadowOf(preview).getLastRequestedPermission().requestCode;
		// An interrupted request answers with empty arrays and changes nothing.
		preview.onRequestPermissionsResult(code, new String[0], new int[0]);
		// Only a finished copy is offered: with the recording gone, nothing is.
		shadowOf(preview).clearNextStartedActivities();
		byte[] recording = Files.readAllBytes(recorded.toPath());
		assertTrue(recorded.delete());
		preview.onRequestPermissionsResult(code, asked, new int[]{PackageManager.PERMISSION_GRANTED});
		Thread.sleep(100);
		idle(100);
		assertNull(shadowOf(preview).getNextStartedActivity());
		Files.write(recorded.toPath(), recording);
		preview.onRequestPermissionsResult(code, asked, new int[]{PackageManager.PERMISSION_GRANTED});
		Intent chooser = shadowOf(preview).getNextStartedActivity();
		for (int i = 0; i < 500 && chooser == null; i++) {
			Thread.sleep(10);
			idle(10);
			chooser = shadowOf(preview).getNextStartedActivity();
		}
		Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(link, shared.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue((shared.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		Uri stream = shared.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", stream.getScheme());
		File copy = movies.listFiles()[0];
		assertTrue(copy.getName(), copy.getName().startsWith(app.getString(R.string.video_record_file_name_prefix) + "-"));
		assertEquals(recorded.length(), copy.length());
		// The app's own provider opens the stream to the copy's bytes.
		Robolectric.setupContentProvider(FileProvider.class);
		try (InputStream in = app.getContentResolver().openInputStream(stream)) {
			assertArrayEquals(Files.readAllBytes(recorded.toPath()), in.readAllBytes());
		}
	}
}
