/*
 * Shows snackbars on the MainActivity's content view that ask for microphone or location access or
 * report an empty roar, and turns their buttons into runtime permission requests with codes 3443
 * and 4334. The activity is held weakly, so each method first looks it up and does nothing once it
 * is gone. onPermissionResult handles the results for those codes: it saves the microphone outcome
 * into AppPrefs and reports whether the result belonged to the location request.
 */
package com.galtelix.roar.ui.browser;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.support.design.widget.Snackbar;
import android.view.View;

import com.galtelix.roar.geo.GeoLocationManager;
import com.galtelix.roar.helpers.AppPrefs;
import com.galtelix.roar.ui.activities.MainActivity;
import com.uc.alchemy.R;

import java.lang.ref.WeakReference;

/**
 * Shows permission-related snackbars and handles permission request results.
 */
public class PermissionDialogs {


    private static final String TAG = "d";

    /**
     * Weak so this helper doesn't keep the activity alive; every call re-reads it and skips its
     * work when get() returns null.
     */
    private WeakReference<MainActivity> activityRef;

    public PermissionDialogs(MainActivity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    public boolean isRationaleNeeded() {
        return false;
    }

    /**
     * The outcome is delivered to the activity's onRequestPermissionsResult with this same request
     * code.
     */
    public void requestPermissions(String[] permissions, int requestCode) {
        MainActivity activity = activityRef.get();
        if (activity != null) {
            android.support.v4.app.ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
    }


    public void showMicrophonePermissionSnackbar() {
        MainActivity activity = activityRef.get();
        if (activity != null) {
            // Anchored to the activity's root content view; the button asks for RECORD_AUDIO with
            // code 3443.
            Snackbar.make(activity.findViewById(android.R.id.content),
                    com.uc.alchemy.R.string.access_to_microphone_message, Snackbar.LENGTH_LONG)
                    .setActionTextColor(Color.WHITE)
                    .setAction(com.uc.alchemy.R.string.provide_access_btn_label, new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            // 3443: microphone permission request code
                            PermissionDialogs.this.requestPermissions(
                                    new String[]{android.Manifest.permission.RECORD_AUDIO},
                                    3443);
                        }
                    }).show();
        }
    }


    public void showLocationPrivacySnackbar() {
        MainActivity activity = activityRef.get();
        if (activity != null) {
            // The button requests every permission in GeoLocationManager.PERMISSIONS at once,
            // under code 4334.
            Snackbar.make(activity.findViewById(android.R.id.content),
                    com.uc.alchemy.R.string.geolocation_dialog_privacy_desc,
                    Snackbar.LENGTH_LONG)
                    .setAction(com.uc.alchemy.R.string.provide_access_btn_label,
                            view -> PermissionDialogs.this.requestLocationPermission(view))
                    .setActionTextColor(Color.WHITE)
                    .show();
        }

    }


    private void requestLocationPermission(View view) {
        // 4334: location permission request code
        requestPermissions(GeoLocationManager.PERMISSIONS, 4334);
    }

    public void showEmptyRoarError() {
        MainActivity activity = activityRef.get();
        if (activity != null) {
            Snackbar.make(activity.findViewById(android.R.id.content),
                    R.string.empty_roar_error_message, Snackbar.LENGTH_LONG)
                    .setAction(R.string.ok_btn_label, null)
                    .setActionTextColor(Color.WHITE)
                    .show();
        }
    }

    /**
     * Stores the microphone permission result; returns true only for the location request.
     */
    public boolean onPermissionResult(Context applicationContext, int requestCode, String[] permissions, int[] grantResults) {
        // Starts true so the location code 4334 skips both branches and returns true; for 3443 an
        // empty or denied result turns it false before saving, e.g. grantResults
        // {PERMISSION_DENIED} stores false in AppPrefs.
        boolean result = true;
        if (requestCode != 4334) {
            if (requestCode == 3443) {
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    result = false;
                }
                AppPrefs.setAudioRecordEnabled(applicationContext, result);
            }
            // Reached for every code except 4334, so the microphone code and unknown codes both
            // return false even when the permission was granted.
            result = false;
        }
        return result;
    }

}
