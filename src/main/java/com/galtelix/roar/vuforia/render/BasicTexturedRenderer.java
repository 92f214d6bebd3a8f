package com.galtelix.roar.vuforia.render;

import com.galtelix.roar.controller.ShaderManager;
import com.galtelix.roar.model.roar.Transform;

/**
 * Image quad drawn with the plain texture shader, so the container's tint does not reach it.
 * Used for the roar's texts.
 */
public class BasicTexturedRenderer extends QuadRenderer {

	public BasicTexturedRenderer(Transform transform, float sizeX, float sizeY) {
		super(transform, sizeX, sizeY);
	}

	@Override
	public void bindShader(ShaderManager shaderManager) {
		shader = (ShaderManager.BaseShader) shaderManager.obtain(ShaderManager.BaseShader.class);
		shader.link();
	}
}
