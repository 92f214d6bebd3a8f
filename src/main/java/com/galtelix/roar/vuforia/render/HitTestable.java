package com.galtelix.roar.vuforia.render;

import com.vuforia.Matrix44F;

/**
 * Something that can tell whether a tap on the view lands on it.
 */
public interface HitTestable {
	/**
	 * True when the tap at x, y of a viewWidth x viewHeight view hits this object, drawn under
	 * modelMatrix and the projection whose inverse is inverseProjection.
	 */
	boolean hitTest(Matrix44F modelMatrix, Matrix44F inverseProjection, int viewWidth, int viewHeight,
					float x, float y);
}
