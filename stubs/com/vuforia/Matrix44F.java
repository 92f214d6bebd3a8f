/*
 * Stand-in for the Vuforia AR engine (com.vuforia): a 4x4 matrix, 16 floats in OpenGL
 * (column-major) order.
 */
package com.vuforia;

public class Matrix44F {

    private final float[] data = new float[16];

    public Matrix44F() {
    }

    public Matrix44F(Matrix44F other) {
        setData(other.data);
    }

    /** A copy of the 16 values. */
    public float[] getData() {
        return data.clone();
    }

    /** Copies up to 16 values. */
    public void setData(float[] values) {
        System.arraycopy(values, 0, data, 0, Math.min(values.length, data.length));
    }
}
