package com.galtelix.roar.vuforia;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;

import com.vuforia.CameraDevice;
import com.vuforia.ObjectTracker;
import com.vuforia.State;
import com.vuforia.Tracker;
import com.vuforia.TrackerManager;
import com.vuforia.Vuforia;

/**
 * The engine's lifecycle for the attached activity and its session. initialize starts the engine's
 * init, the session's tracker, onSurfaceReady, the session's data set and onVuforiaReady, in this
 * order, on the main looper; startTracker then opens the camera, whose frames go to the session's
 * processFrame until pause, deinitTracker or shutdown. resume starts the engine when it is not up.
 */
public class VuforiaConfig implements Vuforia.UpdateCallbackInterface {
    private static final String TAG = "VuforiaConfig";

    private static final String LICENSE_KEY = "YOUR_LICENSE_KEY";

    private static VuforiaConfig instance;

    private Activity activity;
    private VuforiaSession session;

    private boolean initialized;
    private boolean initializing;
    private Handler handler;
    private boolean paused;
    // set by startTracker: the camera is running, or is restarted by resume
    private boolean cameraStarted;
    private int cameraDirection = CameraDevice.CAMERA_DIRECTION.CAMERA_DIRECTION_DEFAULT;

    private int viewWidth;
    private int viewHeight;

    private VuforiaConfig() {
    }

    public static synchronized VuforiaConfig getInstance() {
        if (instance == null) {
            instance = new VuforiaConfig();
        }
        return instance;
    }

    /**
     * The view size starts as the screen size; onSurfaceChanged replaces it with the GL view's.
     */
    public void attachActivity(Activity activity) {
        this.activity = activity;
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        viewWidth = metrics.widthPixels;
        viewHeight = metrics.heightPixels;
    }

    public void setSession(VuforiaSession session) {
        this.session = session;
    }

    /**
     * Starts the engine with the license key, or the app's key when it is null. The start runs on
     * the main looper after this returns, as a background init would end there: the engine's init,
     * the session's tracker, onSurfaceReady, the session's data set, then onVuforiaReady; a failure
     * there goes to the session's handleInitError and leaves the engine down. Returns an error only
     * when the engine is already up, and null while a start is already under way.
     */
    public VuforiaApplicationException initialize(Activity activity, String licenseKey) {
        if (initialized) {
            return new VuforiaApplicationException("Vuforia is already initialized.");
        }
        this.activity = activity;
        if (initializing) {
            return null;
        }

        Vuforia.setInitParameters(activity, Vuforia.GL_20, licenseKey != null ? licenseKey : LICENSE_KEY);
        initializing = true;
        handler = new Handler(Looper.getMainLooper());
        handler.post(initTask);
        return null;
    }

    private final Runnable initTask = new Runnable() {
        @Override
        public void run() {
            initializing = false;
            if (session == null) return;

            VuforiaApplicationException exception = startEngine();
            if (exception != null) {
                session.handleInitError(exception);
            }
        }
    };

    private VuforiaApplicationException startEngine() {
        int progress;
        do {
            progress = Vuforia.init();
        } while (progress >= 0 && progress < 100);

        if (progress < 0) {
            return new VuforiaApplicationException(getInitErrorMessage(progress));
        }

        session.reset();
        Tracker tracker = TrackerManager.getInstance().initTracker(ObjectTracker.getClassType());
        if (!session.initTracker(tracker)) {
            Vuforia.deinit();
            return new VuforiaApplicationException("Failed to initialize the trackers.");
        }

        session.onSurfaceReady();

        if (!session.loadDataSet(tracker)) {
            session.deinitTrackers(TrackerManager.getInstance());
            Vuforia.deinit();
            return new VuforiaApplicationException("Failed to load the tracking data. Check the network connection.");
        }

        Vuforia.registerCallback(this);
        initialized = true;
        paused = false;
        cameraStarted = false;

        session.onVuforiaReady();
        return null;
    }

    /**
     * Opens the camera facing mode (1 back, 2 front) and starts the tracker.
     */
    public void startTracker(int mode) throws VuforiaApplicationException {
        if (!initialized) {
            throw new VuforiaApplicationException("Vuforia is not initialized.");
        }
        cameraDirection = mode;
        startCamera();

        Tracker tracker = session.getTracker();
        if (tracker == null || !tracker.start()) {
            throw new VuforiaApplicationException("Failed to start the tracker.");
        }
    }

    public void pause() throws VuforiaApplicationException {
        cancelStart();
        if (!initialized || paused) return;

        paused = true;
        Vuforia.onPause();
        if (cameraStarted && !CameraDevice.getInstance().stop()) {
            throw new VuforiaApplicationException("Unable to stop the camera.");
        }
    }

    /**
     * Starts the engine when it is not up yet and the camera permission is granted (an init error
     * goes to the session), or restarts the camera after pause.
     */
    public void resume() throws VuforiaApplicationException {
        if (!initialized) {
            if (activity != null && session != null
                    && ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                VuforiaApplicationException exception = initialize(activity, null);
                if (exception != null) {
                    session.handleInitError(exception);
                }
            }
            return;
        }
        if (!paused) return;

        paused = false;
        Vuforia.onResume();
        if (cameraStarted) {
            startCamera();
        }
    }

    /**
     * Stops the engine and lets go of the activity and the session.
     */
    public void shutdown() throws VuforiaApplicationException {
        cancelStart();
        activity = null;
        if (!initialized) {
            session = null;
            return;
        }
        boolean unloaded = stopEngine();
        session = null;
        if (!unloaded) {
            throw new VuforiaApplicationException("Failed to unload the tracking data.");
        }
    }

    /**
     * Stops the engine but keeps the activity and the session, for a fresh initialize.
     */
    public void deinitTracker() {
        cancelStart();
        if (!initialized) return;
        if (!stopEngine()) {
            Log.e(TAG, "Failed to unload the tracking data.");
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void onSurfaceCreated() {
        Vuforia.onSurfaceCreated();
    }

    public void onSurfaceChanged(int width, int height) {
        viewWidth = width;
        viewHeight = height;
        Vuforia.onSurfaceChanged(width, height);
    }

    public int getViewWidth() {
        return viewWidth;
    }

    public int getViewHeight() {
        return viewHeight;
    }

    @Override
    public void Vuforia_onUpdate(State state) {
        if (session != null) {
            session.processFrame(state);
        }
    }

    private void cancelStart() {
        if (initializing) {
            handler.removeCallbacks(initTask);
            initializing = false;
        }
    }

    private void startCamera() throws VuforiaApplicationException {
        CameraDevice camera = CameraDevice.getInstance();
        camera.deinit();
        if (!camera.init(cameraDirection)) {
            throw new VuforiaApplicationException("Unable to open the camera.");
        }
        if (!camera.selectVideoMode(CameraDevice.MODE.MODE_DEFAULT)) {
            throw new VuforiaApplicationException("Unable to set the camera's video mode.");
        }
        if (!camera.start()) {
            throw new VuforiaApplicationException("Unable to start the camera.");
        }
        cameraStarted = true;
        session.onCameraStarted();
    }

    /**
     * Camera, tracking, data set, trackers and engine, in this order. False when the data set
     * could not be unloaded.
     */
    private boolean stopEngine() {
        CameraDevice.getInstance().deinit();
        cameraStarted = false;

        boolean unloaded = true;
        if (session != null) {
            Tracker tracker = session.getTracker();
            if (tracker != null) {
                tracker.stop();
                session.stopTracking(tracker);
                unloaded = session.unloadDataSet(tracker);
            }
            session.deinitTrackers(TrackerManager.getInstance());
            session.reset();
        }
        Vuforia.deinit();
        initialized = false;
        paused = false;
        return unloaded;
    }

    private static String getInitErrorMessage(int code) {
        switch (code) {
            case Vuforia.INIT_NO_CAMERA_ACCESS:
                return "The app has no access to the camera.";
            case Vuforia.INIT_LICENSE_ERROR_MISSING_KEY:
                return "The license key is missing.";
            default:
                return "Failed to initialize Vuforia (" + code + ").";
        }
    }
}
