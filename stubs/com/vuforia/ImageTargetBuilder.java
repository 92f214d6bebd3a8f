/*
 * Stand-in for the Vuforia AR engine (com.vuforia): builds a user target from the current camera
 * frame. While scanning, the frame quality is high with a marker in view and low for an empty
 * view; build() takes the current view at once, so getTrackableSource() has it right away.
 */
package com.vuforia;

public class ImageTargetBuilder {

    public static final int FRAME_QUALITY_NONE = -1;
    public static final int FRAME_QUALITY_LOW = 0;
    public static final int FRAME_QUALITY_MEDIUM = 1;
    public static final int FRAME_QUALITY_HIGH = 2;

    private boolean scanning;
    private TrackableSource source;

    ImageTargetBuilder() {
    }

    /**
     * Builds a target named name, sceneSizeWidth wide (the height follows the frame's aspect).
     * False for a name that is empty or longer than 64 characters.
     */
    public boolean build(String name, float sceneSizeWidth) {
        if (name == null || name.isEmpty() || name.length() > 64) {
            return false;
        }
        VideoMode mode = CameraDevice.getInstance().getVideoMode(CameraDevice.MODE.MODE_DEFAULT);
        float height = sceneSizeWidth * mode.getHeight() / mode.getWidth();
        source = new TrackableSource(name, sceneSizeWidth, height, CameraDevice.getTargetInView());
        return true;
    }

    public void startScan() {
        scanning = true;
    }

    public void stopScan() {
        scanning = false;
    }

    public int getFrameQuality() {
        if (!scanning) {
            return FRAME_QUALITY_NONE;
        }
        return CameraDevice.getTargetInView() != null ? FRAME_QUALITY_HIGH : FRAME_QUALITY_LOW;
    }

    /** The result of the last build, null before the first. */
    public TrackableSource getTrackableSource() {
        return source;
    }
}
