/*
 * Provides the control overlay on top of the camera scanner. The host activity, when it implements
 * MapScreen, drives it through the MapPresenter callbacks, and the fragment forwards hold-to-scan,
 * autofocus, flash and permission taps back to that controller. A shared enabled flag, kept by
 * setControlsVisible, decides whether touches, toggles and rotation sensor events are acted on.
 * Location updates restart a loader of nearby roars within a remote-config distance, and the
 * result count drives the pulsing geo button. A non-empty message shows an error marker and starts
 * a five-second timer that closes the scanner.
 */
package com.galtelix.roar.ui.fragments;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.opengl.Matrix;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.galtelix.roar.analytics.AnalyticsHelper;
import com.galtelix.roar.geo.GeoLocationManager;
import com.galtelix.roar.helpers.AppPrefs;
import com.galtelix.roar.helpers.RemoteConfigManager;
import com.galtelix.roar.ui.activities.DetailProvider;
import com.galtelix.roar.ui.activities.ShowNotificationsActivity;
import com.galtelix.roar.ui.browser.TimeoutTimer;
import com.galtelix.roar.ui.callbacks.MapPresenter;
import com.galtelix.roar.ui.callbacks.MapScreen;
import com.galtelix.roar.ui.loaders.NearbyRoarsLoader;
import com.galtelix.roar.ui.views.PulseButton;
import com.uc.alchemy.R;

import java.util.concurrent.TimeUnit;

/**
 * This class represents camera controls fragment.
 */
public class ScannerFragment extends Fragment implements MapPresenter, LoaderManager.LoaderCallbacks<Cursor>, SensorEventListener {
	private static final String TAG = ScannerFragment.class.getSimpleName();
	private ViewFlipper viewFlipper;
	private ProgressBar progressBar;
	private TextView markerView;
	private Button autofocusButton;
	private Button flashButton;
	private Button allowButton;
	private PulseButton geoRoarsButton;

	private View trackingButton;

	/**
	 * Stays null when the host does not implement MapScreen, which is why every controller call is
	 * null-checked.
	 */
	private MapScreen controller;
	/**
	 * Non-null only while a message's countdown is running, and clearScanMessage uses that as its
	 * signal to act.
	 */
	private TimeoutTimer scanTimer;
	private TimeoutTimer.TimeoutListener timerListener = () -> {
		closeScanner();
	};
	private void closeScanner() {
		// The timer can fire after the fragment has left its activity, so a missing activity is
		// ignored.
		if (getActivity() != null) {
			getActivity().onBackPressed();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final FragmentActivity activity = getActivity();

		RemoteConfigManager remoteConfigManager = new RemoteConfigManager();
		FirebaseRemoteConfig firebaseRemoteConfig = remoteConfigManager.getRemoteConfig();
		// A distance in meters that is later handed to NearbyRoarsLoader as the search radius.
		nearbyDistance = firebaseRemoteConfig.getLong("geo_notification_near_location_distance_in_meters");


		if (activity instanceof MapScreen) {
			controller = (MapScreen) activity;
			// Registering here is what routes the host's MapPresenter callbacks into this
			// fragment.
			controller.setPresenter(this);
		}

		if (activity instanceof DetailProvider) {
			this.hostActivity = (DetailProvider) activity;
		}
	}

	/**
	 * Allows setControlsVisible(false) to hide the marker once. showMessage sets it again each
	 * time.
	 */
	private boolean markerPending = true;
	/**
	 * Gates the touch and click handlers and sensor processing. setControlsVisible keeps it equal
	 * to the last visible value.
	 */
	private boolean enabled = true;

	private DetailProvider hostActivity;

	private View.OnTouchListener trackingTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (!enabled) {
				return false;
			}
			switch (event.getAction()) {
				// Returning true on down keeps this view as the gesture target, so the matching up
				// or cancel arrives here and stops scanning.
				case MotionEvent.ACTION_DOWN: {
					AnalyticsHelper.logItemEvent("SCANNER", "HOLD_ON", "SCAN");
					if (controller != null) {
						controller.startScanning();
					}
					return true;
				}
				// A cancelled gesture is handled like a release, so scanning always stops once
				// the finger leaves.
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP: {
					AnalyticsHelper.logItemEvent("SCANNER", "DROP", "SCAN");
					if (controller != null) {
						controller.stopScanning();
					}
					return true;
				}
			}
			return false;
		}
	};

	private View.OnClickListener toggleClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!enabled) {
				return;
			}
			// This is the new state: an unselected flash button gives true, so it calls
			// setFlashEnabled(true) and the label reads "on".
			boolean flag = !v.isSelected();
			// Only the autofocus and flash buttons use this listener, so one of the cases always
			// replaces this 0.
			int descriptionRes = 0;

			switch (v.getId()) {
				case R.id.autofocus_btn: {
					descriptionRes = R.string.autofocus_btn_label;
					AnalyticsHelper.logItemEvent("SCANNER", "CLICK_ON", "AUTOFOCUS");
					if (controller != null) controller.setAutoFocusEnabled(flag);
					break;
				}
				case R.id.flash_btn: {
					descriptionRes = R.string.flashlight_btn_label;
					AnalyticsHelper.logItemEvent("SCANNER", "CLICK_ON", "FLASH");
					if (controller != null) controller.setFlashEnabled(flag);
					break;
				}
			}

			applyToggleState(v, flag, descriptionRes);
		}
	};

	private View.OnClickListener roarClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.allow_btn: {
					if (controller != null) controller.requestCameraPermission();
					break;
				}
				case R.id.geo_roars_btn: {
					// Selection mirrors location permission, as set in setLocationListener. Before
					// the first location update, a tap does nothing.
					if (v.isSelected()) {
						if (location != null) {
							Intent intent = new Intent(getContext(), ShowNotificationsActivity.class);
							intent.putExtra("NOTIFICATION_LAT", location.getLatitude());
							intent.putExtra("NOTIFICATION_LNG", location.getLongitude());
							startActivity(intent);
						}
					} else {
						// Without location permission, the tap shows the privacy snackbar instead of
						// nearby notifications.
						hostActivity.getPermissionDialogs().showLocationPrivacySnackbar();
					}

					break;
				}
			}
		}
	};

	/**
	 * Builds a two-line label with the name at 80% size and a bold on/off value. It flashes the
	 * text from transparent to opaque white and back over 2.5 seconds, then stores the state as
	 * selection so the next tap inverts it.
	 */
	private void applyToggleState(View v, boolean enabled, int labelRes) {
		SpannableStringBuilder ssb = new SpannableStringBuilder();

		ssb.append(getString(labelRes));
		ssb.setSpan(new RelativeSizeSpan(0.8f), 0, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		ssb.append('\n');

		String value = getString(enabled ? R.string.on_label : R.string.off_label);

		ssb.append(value);
		// The bold span starts at length minus value length, so it covers only the appended on/off
		// word.
		ssb.setSpan(new StyleSpan(Typeface.BOLD), ssb.length() - value.length(), ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		TextView textView = (TextView) v;
		textView.setText(ssb);

		// build objectAnimator for textColor
		ObjectAnimator anim = ObjectAnimator.ofObject(v, "textColor", new ArgbEvaluator(),
				Color.argb(0, 255, 255, 255), Color.argb(255, 255, 255, 255), Color.argb(0, 255, 255, 255));
		anim.setDuration(2500);
		anim.start();

		v.setSelected(enabled);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// The inflated root is the ViewFlipper itself, and showPermissionRequest switches between
		// its children.
		viewFlipper = (ViewFlipper) inflater.inflate(R.layout.scanner_fragment, container, false);
		geoRoarsButton = viewFlipper.findViewById(R.id.geo_roars_btn);
		// Disabled until updateLocation or a loader result enables it.
		geoRoarsButton.setEnabled(false);
		progressBar = viewFlipper.findViewById(R.id.progress_bar);
		markerView = viewFlipper.findViewById(R.id.scanner_layout_marker);
		autofocusButton = viewFlipper.findViewById(R.id.autofocus_btn);
		flashButton = viewFlipper.findViewById(R.id.flash_btn);
		allowButton = viewFlipper.findViewById(R.id.allow_btn);
		trackingButton = viewFlipper.findViewById(R.id.tracking_btn);

		trackingButton.setOnTouchListener(trackingTouchListener);
		autofocusButton.setOnClickListener(toggleClickListener);
		flashButton.setOnClickListener(toggleClickListener);
		allowButton.setOnClickListener(roarClickListener);
		geoRoarsButton.setOnClickListener(roarClickListener);

		return viewFlipper;
	}

	@Override
	public void setControlsVisible(boolean visible) {
		// After a message, the first request to hide the controls also hides the marker, and only
		// that once.
		if (markerPending && !visible) {
			markerView.setAlpha(0f);
			markerPending = false;
		}

		// Nothing changes when the state already matches. The controls are visible (alpha 1) only
		// while visible is true.
		if (enabled == visible) {
			return;
		}

		// Only alpha changes, so the views still get touches. The enabled flag is what keeps them
		// inert.
		autofocusButton.setAlpha(visible ? 1f : 0f);
		flashButton.setAlpha(visible ? 1f : 0f);
		geoRoarsButton.setAlpha(visible ? 1f : 0f);

		trackingButton.setAlpha(visible ? 1f : 0f);
		enabled = visible;
	}

	@Override
	public void showMessage(String message) {
		progressBar.setVisibility(View.GONE);

		// A null or empty message means the error is cleared.
		if (!TextUtils.isEmpty(message)) {
			AnalyticsHelper.logItemEvent("SCANNER", "ERROR", "SCANNED_CONTENT");
			markerView.setText(message);
			markerView.setAlpha(1f);
			// The countdown starts only once per message run. A second message at 3 seconds
			// replaces the text, but the scanner still closes at 5 seconds.
			if (scanTimer == null) {
				scanTimer = new TimeoutTimer(TimeUnit.SECONDS.toMillis(5), timerListener);
				scanTimer.start();
			}
		} else {
			clearScanMessage();
		}

		// Re-arms the one-time marker hide in setControlsVisible.
		markerPending = true;
	}

	private void clearScanMessage() {
		if (scanTimer != null) {
			markerView.setAlpha(0f);
			scanTimer.cancel();
			scanTimer = null;
		}
	}

	@Override
	public void onPause() {
		// Cancelling on pause stops a pending timeout from closing the scanner after it has left
		// the screen.
		clearScanMessage();
		super.onPause();
	}

	@Override
	public void onStop() {
		// Clearing the selection lets attach re-apply the saved preferences through performClick.
		// Otherwise the isSelected checks would skip them.
		flashButton.setSelected(false);
		autofocusButton.setSelected(false);

		super.onStop();
	}

	@Override
	public void attach(Context context) {
		autofocusButton.setVisibility(View.VISIBLE);
		flashButton.setVisibility(View.VISIBLE);
		trackingButton.setVisibility(View.VISIBLE);
		if (AppPrefs.isAutoFocusEnabled(context) && !autofocusButton.isSelected()) {
			// performClick goes through toggleClickListener, which logs analytics, calls the
			// controller and animates the label. It does nothing while enabled is false.
			autofocusButton.performClick();
		}

		if (AppPrefs.isFlashEnabled(context) && !flashButton.isSelected()) {
			flashButton.performClick();
		}
	}

	@Override
	public void setProgressVisible(boolean isVisible) {
		progressBar.setVisibility(isVisible ? View.VISIBLE : View.GONE);
	}

	@Override
	public void showViewer(boolean show, String sharingLink) {
		if (show) {
			Fragment fragment = RoarViewerFragment.newInstance(sharingLink);
			// The viewer is stacked in surface_view_holder with a back-stack entry, so hiding it
			// with onBackPressed pops that entry.
			getFragmentManager().beginTransaction().add(R.id.surface_view_holder, fragment, "RoarViewerFragment").addToBackStack(null).commit();
		} else {
			getActivity().onBackPressed();
		}
	}

	@Override
	public void showPermissionRequest(boolean show) {
		// Child 1 is shown when requested and child 0 otherwise, so this depends on the order of
		// children in scanner_fragment.
		viewFlipper.setDisplayedChild(show ? 1 : 0);
	}

	@Override
	public void onLoadingStarted() {

	}

	@Override
	public void setLocationListener(GeoLocationManager listener) {
		if (listener != null) {
			// With permission, the button becomes selected so a tap opens nearby notifications.
			// Without it, the button is shown unselected so a tap shows the privacy snackbar.
			if (GeoLocationManager.hasLocationPermission(getContext(), false)) {
				geoRoarsButton.setSelected(true);
			} else {
				geoRoarsButton.setVisibility(View.VISIBLE);
				geoRoarsButton.setSelected(false);
			}

		}
	}

	private long nearbyDistance;
	private Location location;

	@Override
	public void updateLocation(Location location) {
		// The location is stored before the isAdded check so the next onCreateLoader uses the
		// newest fix.
		this.location = location;

		if (!isAdded()) {
			return;
		}

		if (GeoLocationManager.hasLocationPermission(getContext(), false)) {
			// Restarting replaces any running query with a fresh NearbyRoarsLoader for the current
			// location. onDetach destroys the same id 2354.
			getLoaderManager().restartLoader(2354, null, this);
		} else {
			// Without permission there is nothing to load. Enabling the button lets a tap show the
			// privacy snackbar instead.
			geoRoarsButton.setEnabled(true);
		}

	}

	@Override
	public void onDetach() {
		getLoaderManager().destroyLoader(2354);
		super.onDetach();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new NearbyRoarsLoader(getContext(), location, nearbyDistance);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// A null cursor counts as zero roars.
		int roars = data != null ? data.getCount() : 0;
		geoRoarsButton.setCounterValue(roars);

		// With no results, the button is hidden, disabled and its pulse stopped. Any positive
		// count shows, enables and pulses it.
		if (roars <= 0) {
			geoRoarsButton.setVisibility(View.GONE);
			geoRoarsButton.setEnabled(false);
			geoRoarsButton.stopPulse();
		} else {
			geoRoarsButton.setVisibility(View.VISIBLE);
			geoRoarsButton.setEnabled(true);
			geoRoarsButton.startPulse();
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

	@Override
	public void onSensorChanged(SensorEvent sensorEvent) {
		Log.d(TAG, "onSensorChanged");
		// Sensor events are ignored while the controls are hidden.
		if (enabled) {
			if (sensorEvent.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
				// 16 floats hold a 4x4 matrix, which is the form getRotationMatrixFromVector fills
				// for a length-16 array.
				float[] mRotationMatrix = new float[16];
				float[] initialVector = new float[16];
				float[] resultVector = new float[16];
//Converts the sensor reading in a rotation matrix:
				SensorManager.getRotationMatrixFromVector(mRotationMatrix, sensorEvent.values);

				if (controller != null) {
					// The controller may supply null, and in that case the multiplication is
					// skipped.
					initialVector = controller.getModelViewMatrix();
				}
				if (initialVector != null) {
//Multiply the matrix of the initial data by the matrix of the sensors:
					Matrix.multiplyMM(resultVector, 0, initialVector, 0, mRotationMatrix, 0);
				}
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int i) {

	}
}
