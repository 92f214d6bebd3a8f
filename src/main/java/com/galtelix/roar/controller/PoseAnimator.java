/*
 * Blends a tracked target's model-view matrix into a screen-aligned frame sized from the animation
 * and view dimensions, driven by elapsed time. setViewSize must run first, since it fills the
 * orthographic base matrix and the view size that the frame is built from. start then resets the
 * clock and direction, and each computeMatrix or getPose call rebuilds the frame.
 */
package com.galtelix.roar.controller;

import android.opengl.Matrix;

import com.vuforia.Matrix34F;
import com.vuforia.Tool;

public class PoseAnimator {
    private static final String TAG = "f";

    private int direction;
    private long startTime;
    private float duration;
    private boolean finished;
    private float scale;
    private float scaledWidth;
    private float scaledHeight;
    private float viewWidth;
    private float viewHeight;
    private float[] baseMatrix = new float[16];
    private Matrix34F pose = new Matrix34F();
    private float[] modelViewMatrix = new float[16];
    /**
     * Reused output of computeMatrix that each call overwrites, so callers copy it to keep an
     * earlier frame.
     */
    private float[] animatedMatrix = new float[16];

    public PoseAnimator(int animWidth, int animHeight, float scale) {
        this.scale = scale;

        // A 400x800 animation at scale 2 becomes 200x400 here, and this is the size used in all
        // frame calculations.
        scaledWidth = animWidth / this.scale;
        scaledHeight = animHeight / this.scale;
    }

    public void setViewSize(float width, float height) {
        viewWidth = width;
        viewHeight = height;

        final float left = -viewWidth / 2.0f;
        final float right = viewWidth / 2.0f;
        final float bottom = -viewHeight / 2.0f;
        final float top = viewHeight / 2.0f;

        // Orthographic projection centred on the view
        baseMatrix[0] = 2.0f / (right - left);
        baseMatrix[5] = 2.0f / (top - bottom);
        baseMatrix[10] = -1.0f / 1;
        baseMatrix[12] = -(right + left) / (right - left);
        baseMatrix[13] = -(top + bottom) / (top - bottom);
        baseMatrix[14] = 0;
        baseMatrix[15] = 1.0f;
    }

    public void start(float duration, boolean reverse) {
        this.duration = duration;
        direction = reverse ? -1 : 1;
        startTime = now();
        finished = false;
    }

    public float getProgress() {
        float progress = ((float) (now() - this.startTime)) / 1000.0F / this.duration;

        // Only this clamp sets finished, so isFinished turns true only after progress is read once
        // the duration has elapsed.
        if (progress >= 1f) {
            progress = 1;
            this.finished = true;
        }

        progress = this.direction == -1 ? 1.0f - progress : progress;

        return progress;
    }

    public float[] computeMatrix(float[] projectionMatrix, Matrix34F targetPose) {
        float progress = getProgress();
        float[] poseMatrix = Tool.convertPose2GLMatrix(targetPose).getData();

        float[] frameMatrix = buildFrameMatrix();

        Matrix.rotateM(frameMatrix, 0, 90.0f, 0, 0, 5);
        Matrix.scaleM(frameMatrix, 0, -1f, 1f, 1f);
        Matrix.multiplyMM(modelViewMatrix, 0, projectionMatrix, 0, poseMatrix, 0);


        // Forward progress from 0 to 1 maps to weights from easeOut(0.8) = 0.96 up to 1.0, so the
        // pose contributes at most 4% and the frame dominates.
        interpolate(modelViewMatrix, frameMatrix, animatedMatrix, easeOut(progress * 0.2f + 0.8f));

        return this.animatedMatrix;
    }

    public boolean isFinished() {
        return finished;
    }

    public Matrix34F getPose() {
        float[] m = buildFrameMatrix();
        // Each call refreshes and returns the same pose instance.
        float[] matrixElements = pose.getData();

        // Copy the upper 3x4 part of the column-major 4x4 matrix into the row-major pose
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 4; col++) {
                matrixElements[row * 4 + col] = m[col * 4 + row];
            }
        }

        pose.setData(matrixElements);

        return pose;
    }

    private float[] buildFrameMatrix() {
        // This is at most 1; for the 200x400 example in a 1080x1920 view it is 400/1920, about
        // 0.208, which gives adjusted sizes of 225x400.
        float viewRatio = Math.min(scaledHeight, viewHeight) / Math.max(scaledHeight, viewHeight);
        float adjustedWidth, adjustedHeight;

        adjustedWidth = viewWidth * viewRatio;
        adjustedHeight = viewHeight * viewRatio;

        final float[] animMatrix = baseMatrix.clone();
        animMatrix[14] = Math.max(Math.max(scaledWidth, viewWidth), Math.max(scaledHeight, viewHeight));

        float xScale = 1.0f, yScale = 1.0f;

        // In the example 450 > 200, so widthRatio is 0.444 and heightRatio is 0.5. The larger one
        // is kept because it is below 1, otherwise the smaller one is used, and z becomes 1920 *
        // 1.5 = 2880.
        if (adjustedWidth * 2 > scaledWidth || adjustedHeight * 2 > scaledHeight) {
            float widthRatio = scaledWidth / (adjustedWidth * 2.0f);
            float heightRatio = scaledHeight / (adjustedHeight * 2.0f);
            xScale = yScale = Math.max(widthRatio, heightRatio);
            if (xScale >= 1.0f) {
                xScale = yScale = Math.min(widthRatio, heightRatio);
            }

            animMatrix[14] *= 1.0f + xScale;

        }

        Matrix.scaleM(animMatrix, 0, adjustedWidth * xScale, adjustedHeight * yScale, 1.0f);

        return animMatrix;
    }

    private void interpolate(float[] source, float[] target, float[] output, float progress) {
        for (int i = 0; i < 16; i++) {
            output[i] = source[i] + (target[i] - source[i]) * progress;
        }
    }

    private long now() {
        return System.currentTimeMillis();
    }

    private float easeOut(float progress) {
        return 1.0f - (1.0f - progress) * (1.0f - progress);
    }
}
