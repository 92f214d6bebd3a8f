/*
 * Stand-in for the Vuforia AR engine (com.vuforia): a 3x4 pose matrix, 12 floats in row-major
 * order (rotation in columns 0-2, translation in column 3).
 */
package com.vuforia;

public class Matrix34F {

    private final float[] data = new float[12];

    public Matrix34F() {
    }

    /** A copy of the 12 values. */
    public float[] getData() {
        return data.clone();
    }

    /** Copies up to 12 values. */
    public void setData(float[] values) {
        System.arraycopy(values, 0, data, 0, Math.min(values.length, data.length));
    }
}
