/*
 * Stand-in for the Vuforia AR engine (com.vuforia): the engine's lifecycle. init() succeeds at
 * once (100) when a license key is set and the app holds the camera permission. Camera frames
 * (see CameraDevice) go to the registered update callback unless the engine is paused. The
 * stand-in draws nothing.
 */
package com.vuforia;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Vuforia {

    public static final int GL_20 = 1;

    public static final int INIT_ERROR = -1;
    public static final int INIT_NO_CAMERA_ACCESS = -3;
    public static final int INIT_LICENSE_ERROR_MISSING_KEY = -4;

    public interface UpdateCallbackInterface {
        void Vuforia_onUpdate(State state);
    }

    private static Context context;
    private static String licenseKey;
    private static boolean initialized;
    private static boolean paused;
    private static UpdateCallbackInterface updateCallback;

    private Vuforia() {
    }

    public static void setInitParameters(Activity activity, int flags, String key) {
        context = activity.getApplicationContext();
        licenseKey = key;
    }

    /** The init progress: 100 when done, or one of the negative INIT_ codes. */
    public static int init() {
        if (context == null) {
            return INIT_ERROR;
        }
        if (licenseKey == null || licenseKey.isEmpty()) {
            return INIT_LICENSE_ERROR_MISSING_KEY;
        }
        if (context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return INIT_NO_CAMERA_ACCESS;
        }
        initialized = true;
        paused = false;
        return 100;
    }

    public static void deinit() {
        CameraDevice.getInstance().deinit();
        TrackerManager.getInstance().deinitTracker(ObjectTracker.getClassType());
        updateCallback = null;
        initialized = false;
    }

    public static void onResume() {
        paused = false;
    }

    public static void onPause() {
        paused = true;
    }

    /** A new GL surface: GL resources of the old one are gone. */
    public static void onSurfaceCreated() {
        Renderer.getInstance().onSurfaceCreated();
    }

    public static void onSurfaceChanged(int width, int height) {
        Renderer.getInstance().onSurfaceChanged(width, height);
    }

    /** The stand-in draws an opaque background. */
    public static boolean requiresAlpha() {
        return false;
    }

    public static void registerCallback(UpdateCallbackInterface callback) {
        updateCallback = callback;
    }

    static boolean isInitialized() {
        return initialized;
    }

    /** Whether the app's context has a connected network (the cloud finder needs one). */
    static boolean isNetworkAvailable() {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** A camera frame: kept for Renderer.begin() and handed to the update callback. */
    static void onFrame(State state) {
        if (!initialized) {
            return;
        }
        Renderer.getInstance().setState(state);
        if (!paused && updateCallback != null) {
            updateCallback.Vuforia_onUpdate(state);
        }
    }
}
