/*
 * Stand-in for the Vuforia AR engine (com.vuforia): how the camera image is placed on the screen
 * (enabled, size, mirror).
 */
package com.vuforia;

public class VideoBackgroundConfig {

    private boolean enabled = true;
    private Vec2I size = new Vec2I(0, 0);
    private int reflection;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setSize(Vec2I size) {
        this.size = size;
    }

    public Vec2I getSize() {
        return size;
    }

    /** 0 default, 1 mirrored, 2 not mirrored. */
    public void setReflection(int reflection) {
        this.reflection = reflection;
    }
}
