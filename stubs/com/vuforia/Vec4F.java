/*
 * Stand-in for the Vuforia AR engine (com.vuforia): a vector of four floats.
 */
package com.vuforia;

public class Vec4F {

    private final float[] data = new float[4];

    public Vec4F() {
    }

    /** A copy of the four values. */
    public float[] getData() {
        return data.clone();
    }

    /** Copies up to four values. */
    public void setData(float[] values) {
        System.arraycopy(values, 0, data, 0, Math.min(values.length, data.length));
    }
}
