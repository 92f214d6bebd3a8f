package com.galtelix.roar.vuforia;

import android.opengl.Matrix;

import com.vuforia.Matrix44F;

/**
 * Matrix helpers on the engine's matrices.
 */
public class MatrixUtils {

    private MatrixUtils() {
    }

    /**
     * The inverse of m. A matrix that cannot be inverted gives the zero matrix.
     */
    public static Matrix44F invert(Matrix44F m) {
        float[] inverted = new float[16];
        Matrix.invertM(inverted, 0, m.getData(), 0);
        Matrix44F result = new Matrix44F();
        result.setData(inverted);
        return result;
    }
}
