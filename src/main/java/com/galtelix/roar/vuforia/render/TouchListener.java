package com.galtelix.roar.vuforia.render;

/**
 * Receives the gestures ObjectRenderer passes on to its 3D models.
 */
public interface TouchListener {
	/**
	 * x and y are the drag distances in view pixels since the last event, as the gesture detector
	 * reports them; alpha is the two-finger turn in degrees since the turn began.
	 */
	void rotate(float x, float y, float alpha);

	/**
	 * scaleFactor is the zoom since the pinch began; 1 restores the model's own size.
	 */
	void scale(float scaleFactor);
}
