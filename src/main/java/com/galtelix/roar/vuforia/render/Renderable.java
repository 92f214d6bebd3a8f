package com.galtelix.roar.vuforia.render;

import com.galtelix.roar.controller.ShaderManager;

/**
 * Something ObjectRenderer draws on the marker. render prepares it for the target's size (shader,
 * buffers, texture uploads) and is called on the GL thread before each draw.
 */
public interface Renderable {
	float getPosZ();

	void setVisible(boolean visible);

	boolean isVisible();

	/**
	 * Prepares GL state for a target of targetWidth x targetHeight scene units.
	 */
	void render(ShaderManager shaderManager, float targetWidth, float targetHeight);

	void setColor(float[] color);

	float[] computeModelView(float[] modelMatrix, float[] projectionMatrix);

	void draw(boolean active, float[] matrix);

	void releaseTextures();
}
