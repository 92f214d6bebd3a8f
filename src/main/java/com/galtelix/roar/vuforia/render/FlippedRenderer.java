package com.galtelix.roar.vuforia.render;

import android.opengl.Matrix;
import android.os.SystemClock;

import com.galtelix.roar.model.roar.Transform;

/**
 * Button quad. With autorotate it keeps flipping about its vertical axis, one turn every three
 * seconds; without it, it stands still like any image.
 */
public class FlippedRenderer extends QuadRenderer {
	private static final long PERIOD_MS = 3000;
	private final boolean autorotate;

	public FlippedRenderer(Transform transform, float sizeX, float sizeY, boolean autorotate) {
		super(transform, sizeX, sizeY);
		this.autorotate = autorotate;
	}

	@Override
	public float[] computeModelView(float[] modelMatrix, float[] projectionMatrix) {
		applyTransform(modelMatrix);
		if (autorotate) {
			float angle = 360f * (SystemClock.uptimeMillis() % PERIOD_MS) / PERIOD_MS;
			Matrix.rotateM(modelMatrix, 0, angle, 0f, 1f, 0f);
		}
		Matrix.multiplyMM(matrixTemp, 0, projectionMatrix, 0, modelMatrix, 0);
		return matrixTemp;
	}
}
