/*
 * Stand-in for the Vuforia AR engine (com.vuforia): pose and projection conversions to OpenGL
 * (column-major) matrices.
 */
package com.vuforia;

public class Tool {

    private Tool() {
    }

    /** The row-major 3x4 pose as a column-major 4x4 model-view matrix. */
    public static Matrix44F convertPose2GLMatrix(Matrix34F pose) {
        float[] p = pose.getData();
        float[] m = new float[16];
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 4; col++) {
                m[col * 4 + row] = p[row * 4 + col];
            }
        }
        m[15] = 1f;
        Matrix44F result = new Matrix44F();
        result.setData(m);
        return result;
    }

    /**
     * The perspective projection of the calibrated camera for the given near and far planes. The
     * camera looks along +z with y pointing down, as poses are given.
     */
    public static Matrix44F getProjectionGL(CameraCalibration calibration, float nearPlane, float farPlane) {
        float[] m = new float[16];
        m[0] = 2f * calibration.focalX / calibration.width;
        m[5] = -2f * calibration.focalY / calibration.height;
        m[10] = (farPlane + nearPlane) / (farPlane - nearPlane);
        m[11] = 1f;
        m[14] = -2f * farPlane * nearPlane / (farPlane - nearPlane);
        Matrix44F result = new Matrix44F();
        result.setData(m);
        return result;
    }
}
