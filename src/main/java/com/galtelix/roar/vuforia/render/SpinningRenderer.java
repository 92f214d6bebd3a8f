package com.galtelix.roar.vuforia.render;

import android.opengl.Matrix;
import android.os.SystemClock;

import com.galtelix.roar.model.roar.Transform;

/**
 * Image quad that turns about its own z axis, one turn per second: the loading spinners.
 */
public class SpinningRenderer extends QuadRenderer {
	private static final long PERIOD_MS = 1000;

	public SpinningRenderer(Transform transform, float sizeX, float sizeY) {
		super(transform, sizeX, sizeY);
	}

	@Override
	public float[] computeModelView(float[] modelMatrix, float[] projectionMatrix) {
		applyTransform(modelMatrix);
		// Clockwise as seen from the camera.
		float angle = -360f * (SystemClock.uptimeMillis() % PERIOD_MS) / PERIOD_MS;
		Matrix.rotateM(modelMatrix, 0, angle, 0f, 0f, 1f);
		Matrix.multiplyMM(matrixTemp, 0, projectionMatrix, 0, modelMatrix, 0);
		return matrixTemp;
	}
}
