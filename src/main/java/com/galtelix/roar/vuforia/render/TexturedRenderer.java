package com.galtelix.roar.vuforia.render;

import com.galtelix.roar.model.roar.Transform;

/**
 * Still, tinted image quad: the roar's images and the video's play button.
 */
public class TexturedRenderer extends QuadRenderer {

	public TexturedRenderer(Transform transform, float sizeX, float sizeY) {
		super(transform, sizeX, sizeY);
	}
}
