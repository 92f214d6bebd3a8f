/*
 * Stand-in for the Vuforia AR engine (com.vuforia): a vector of three floats.
 */
package com.vuforia;

public class Vec3F {

    private final float[] data;

    public Vec3F(float v0, float v1, float v2) {
        data = new float[]{v0, v1, v2};
    }

    /** A copy of the three values. */
    public float[] getData() {
        return data.clone();
    }
}
