/*
 * Stand-in for the Vuforia AR engine (com.vuforia): a flat image target, either a cloud target
 * enabled through TargetFinder or a user target built by ImageTargetBuilder. The stand-in tracks
 * it while the camera sees the same view it was made from (see CameraDevice.showTarget).
 */
package com.vuforia;

public class ImageTarget extends Trackable {

    static final Type TYPE = new Type("ImageTarget");

    private final String uniqueTargetId;
    private final float width;
    private final float height;
    /** The marker in view when this target was made; null for an empty view. */
    final String viewKey;

    ImageTarget(String name, String uniqueTargetId, float width, float height, String viewKey) {
        super(name, TYPE);
        this.uniqueTargetId = uniqueTargetId;
        this.width = width;
        this.height = height;
        this.viewKey = viewKey;
    }

    /** The cloud database id; an empty string for targets that do not come from the cloud. */
    public String getUniqueTargetId() {
        return uniqueTargetId;
    }

    /** Width and height in scene units, z is 0. */
    public Vec3F getSize() {
        return new Vec3F(width, height, 0f);
    }
}
