/*
 * Wraps Vuforia camera settings and the camera runtime permission flow. Torch and focus changes
 * are saved to AppPrefs only when the camera device accepts them, so stored values follow the real
 * device state. requestCameraPermission records, before asking, whether Android would not show a
 * rationale. handlePermissionResult combines that flag with a second rationale check after the
 * result. When both checks say no rationale, it opens this app's system settings page. It then
 * logs the outcome under the SCANNER category and clears the flag, so the two calls are meant to
 * be paired on the same instance.
 */
package com.galtelix.roar.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.galtelix.roar.analytics.AnalyticsHelper;
import com.galtelix.roar.helpers.AppPrefs;
import com.vuforia.CameraDevice;

public class CameraHelper {

	private static final String TAG = "a";
	/**
	 * Set only by requestCameraPermission and cleared at the end of every handlePermissionResult
	 * call.
	 */
	private boolean permanentlyDenied = false;

	public CameraHelper() {
	}

	public void setFlashTorch(Context context, boolean on) {
		// setFlashTorchMode returns false when the device refuses, and in that case the saved
		// preference is left untouched.
		if (!CameraDevice.getInstance().setFlashTorchMode(on)) {
			Log.e(TAG, "Unable to enable flash");
		}
		else{
			//save the status after successfully changing
			AppPrefs.setFlashEnabled(context, on);
		}
	}

	public void setAutoFocus(Context context, boolean autoFocus) {
		if (!CameraDevice.getInstance().setFocusMode(autoFocus ? CameraDevice.FOCUS_MODE.FOCUS_MODE_CONTINUOUSAUTO : CameraDevice.FOCUS_MODE.FOCUS_MODE_NORMAL)) {
			Log.e(TAG, "Unable to enable continuous autofocus");
		} else {
			//save the status after successfully changing
			AppPrefs.setAutoFocusEnabled(context, autoFocus);
		}
	}

	public void requestCameraPermission(Activity activity) {
		Log.i(TAG, "CAMERA permission has NOT been granted. Requesting permission.");
		String[] permissions = {android.Manifest.permission.CAMERA};
		// The rationale check is false both when the app has never asked and when further dialogs
		// are suppressed, so the flag captures that state before the request.
		if(!ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[0])){
			permanentlyDenied = true;
		}
		ActivityCompat.requestPermissions(activity, permissions, 4321);
	}

	/***
	 * permission
	 * @return true if the permission was denied and false if the permission was granted
	 */
	public boolean handlePermissionResult (Activity activity, String[] permissions, int[] grantResults) {
		String statusPermission = "DENIE_PERMISSSION";
		boolean permissionDenied = true;

		// An empty grantResults array counts as a denial.
		if (grantResults.length > 0
		        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			statusPermission = "GRAND_PERMISSSION";
			permissionDenied = false;
		} else {
			if(permissions.length > 0 && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[0])){
				// The settings page opens only when the rationale was false both before and after
				// the request. A first-time request that is simply denied normally leaves the
				// rationale true afterwards, so it does not open settings.
				if(permanentlyDenied){
					//user selected don't show again for this permission
					Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
					intent.setData(uri);
					activity.startActivityForResult(intent, 1234);
				}
			}
		}
		AnalyticsHelper.logEvent("SCANNER", statusPermission);
		// Cleared so that a later result with no new request cannot reopen the settings page.
		permanentlyDenied = false;
		return permissionDenied;
	}
}
