/*
 * Stand-in for the Vuforia AR engine (com.vuforia): the device camera. It shows no image. Once
 * started it delivers a frame every FRAME_INTERVAL_MS through a Handler on the main looper (so a
 * Robolectric test moves it with ShadowLooper.idleFor): the frame's State lists the targets the
 * ObjectTracker tracks in the current view, Vuforia's update callback gets it, and
 * Renderer.begin() returns the latest one.
 *
 * What the camera sees is set by a run: showTarget(uniqueTargetId, metaData) puts a printed
 * marker in view (as the cloud database knows it: its unique target id and metadata string),
 * hideTarget() takes it away. Tracked targets sit still in front of the camera, TARGET_DISTANCE
 * away.
 */
package com.vuforia;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

public class CameraDevice {

    public static final class CAMERA_DIRECTION {
        public static final int CAMERA_DIRECTION_DEFAULT = 0;
        public static final int CAMERA_DIRECTION_BACK = 1;
        public static final int CAMERA_DIRECTION_FRONT = 2;
    }

    public static final class FOCUS_MODE {
        public static final int FOCUS_MODE_NORMAL = 0;
        public static final int FOCUS_MODE_CONTINUOUSAUTO = 2;
    }

    public static final class MODE {
        public static final int MODE_DEFAULT = -1;
    }

    /** About 30 frames a second. */
    public static final long FRAME_INTERVAL_MS = 33;

    /** Size of a marker in scene units. */
    static final float MARKER_WIDTH = 320f;
    static final float MARKER_HEIGHT = 480f;
    static final float TARGET_DISTANCE = 600f;

    private static final VideoMode VIDEO_MODE = new VideoMode(1280, 720, 30f);
    /** Vertical field of view in degrees. */
    private static final double FIELD_OF_VIEW = 60.0;

    private static final CameraDevice INSTANCE = new CameraDevice();

    private static volatile String targetInView;
    private static volatile String metaDataInView;

    private int direction = CAMERA_DIRECTION.CAMERA_DIRECTION_DEFAULT;
    private boolean initialized;
    private boolean started;
    private long startTime;
    private Handler handler;

    private final Runnable frameTask = new Runnable() {
        @Override
        public void run() {
            if (!started) {
                return;
            }
            deliverFrame();
            if (started) {
                handler.postDelayed(this, FRAME_INTERVAL_MS);
            }
        }
    };

    private CameraDevice() {
    }

    public static CameraDevice getInstance() {
        return INSTANCE;
    }

    /**
     * Puts a marker in front of the camera: the cloud finder recognizes it by uniqueTargetId and
     * reports metaData with it. Replaces any marker already in view.
     */
    public static void showTarget(String uniqueTargetId, String metaData) {
        metaDataInView = metaData;
        targetInView = uniqueTargetId;
    }

    /** Takes the marker away; its targets are lost from the next frame on. */
    public static void hideTarget() {
        targetInView = null;
        metaDataInView = null;
    }

    static String getTargetInView() {
        return targetInView;
    }

    static String getMetaDataInView() {
        return metaDataInView;
    }

    /** Opens the camera facing that direction; DEFAULT opens the back camera. */
    public boolean init(int camera) {
        if (!Vuforia.isInitialized() || started) {
            return false;
        }
        direction = camera == CAMERA_DIRECTION.CAMERA_DIRECTION_DEFAULT
                ? CAMERA_DIRECTION.CAMERA_DIRECTION_BACK : camera;
        initialized = true;
        return true;
    }

    public boolean deinit() {
        stop();
        initialized = false;
        direction = CAMERA_DIRECTION.CAMERA_DIRECTION_DEFAULT;
        return true;
    }

    public boolean selectVideoMode(int index) {
        return initialized && index == MODE.MODE_DEFAULT;
    }

    public VideoMode getVideoMode(int index) {
        return VIDEO_MODE;
    }

    public boolean start() {
        if (!initialized) {
            return false;
        }
        if (!started) {
            started = true;
            startTime = SystemClock.uptimeMillis();
        }
        // (re)scheduled on every start, so the frames keep coming on the current main looper
        if (handler != null) {
            handler.removeCallbacks(frameTask);
        }
        handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(frameTask, FRAME_INTERVAL_MS);
        return true;
    }

    public boolean stop() {
        if (!started) {
            return false;
        }
        started = false;
        handler.removeCallbacks(frameTask);
        return true;
    }

    /** Any of the FOCUS_MODE values, once the camera is open. */
    public boolean setFocusMode(int mode) {
        return initialized && (mode == FOCUS_MODE.FOCUS_MODE_NORMAL || mode == FOCUS_MODE.FOCUS_MODE_CONTINUOUSAUTO);
    }

    /** The front camera has no torch; the torch works only while the camera runs. */
    public boolean setFlashTorchMode(boolean on) {
        return started && direction != CAMERA_DIRECTION.CAMERA_DIRECTION_FRONT;
    }

    public int getCameraDirection() {
        return direction;
    }

    public CameraCalibration getCameraCalibration() {
        float fy = (float) (VIDEO_MODE.getHeight() / 2.0 / Math.tan(Math.toRadians(FIELD_OF_VIEW / 2.0)));
        return new CameraCalibration(VIDEO_MODE.getWidth(), VIDEO_MODE.getHeight(), fy, fy);
    }

    private void deliverFrame() {
        double timeStamp = (SystemClock.uptimeMillis() - startTime) / 1000.0;
        Matrix34F pose = new Matrix34F();
        pose.setData(new float[]{
                1f, 0f, 0f, 0f,
                0f, 1f, 0f, 0f,
                0f, 0f, 1f, TARGET_DISTANCE});

        List<TrackableResult> results = new ArrayList<>();
        ObjectTracker tracker = (ObjectTracker) TrackerManager.getInstance().getTracker(ObjectTracker.getClassType());
        if (tracker != null) {
            tracker.collectResults(targetInView, pose, results);
        }
        Vuforia.onFrame(new State(new Frame(timeStamp), results));
    }
}
