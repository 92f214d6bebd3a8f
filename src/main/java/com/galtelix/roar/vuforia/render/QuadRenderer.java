/*
 * Sets up and draws a textured quad. HitTestQuad.render calls bindShader and initBuffers once,
 * then loadTexture for each texture with status 0. loadTexture uploads the pixels, converts
 * position and size from marker pixels to target units, and marks the texture as status 1. draw
 * then uses the first texture only, and only once it is uploaded.
 */
package com.galtelix.roar.vuforia.render;

import android.opengl.Matrix;

import com.galtelix.roar.controller.ShaderManager;
import com.galtelix.roar.model.roar.Transform;
import com.galtelix.roar.vuforia.texture.Texture;

import java.nio.Buffer;

import static android.opengl.GLES20.*;

/**
 * Quad drawn from a 2D texture whose pixels are held by a Texture. The sampled color is multiplied
 * by the color the container sets, so a held target dims it.
 */
public abstract class QuadRenderer extends HitTestQuad {
	/**
	 * Corners at z = 0, counterclockwise from bottom-left. QUAD_INDICES splits them into the
	 * triangles 0,1,2 and 0,2,3.
	 */
	private final double[] vertices = {
			-1.0, -1.0, 0.0,
			 1.0, -1.0, 0.0,
			 1.0,  1.0, 0.0,
			-1.0,  1.0, 0.0,
	};
	// Texture rows are stored bottom-up, so t = 0 is the image's bottom row.
	private final double[] texCoords = {
			0.0, 0.0,
			1.0, 0.0,
			1.0, 1.0,
			0.0, 1.0,
	};
	private Buffer vertexBuffer;
	private Buffer texCoordBuffer;
	protected ShaderManager.BaseShader shader;

	public QuadRenderer(Transform transform, float sizeX, float sizeY) {
		super(transform, sizeX, sizeY);
	}

	@Override
	public void bindShader(ShaderManager shaderManager) {
		// Subclasses may replace this shader; BasicTexturedRenderer does. draw checks the shader's
		// type before setting the key color.
		shader = (ShaderManager.BaseShader) shaderManager.obtain(ShaderManager.KeyColorShader.class);
		shader.link();
	}

	@Override
	public void initBuffers() {
		vertexBuffer = toFloatBuffer(vertices);
		texCoordBuffer = toFloatBuffer(texCoords);
		indexBuffer = toShortBuffer(QUAD_INDICES);
	}

	@Override
	public void loadTexture(Texture texture, float widthScale, float heightScale) {
		int[] textureIds = texture.getTextureIds();
		glGenTextures(1, textureIds, 0);
		glBindTexture(GL_TEXTURE_2D, textureIds[0]);
		glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
		glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
		glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
		glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
		glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, texture.getWidth(), texture.getHeight(), 0,
				GL_RGBA, GL_UNSIGNED_BYTE, texture.getData());
		// The scales come from render as targetWidth / sizeX. For example, a 200-unit target over
		// a 1000-pixel marker gives 0.2, so posX 100 becomes 20. Depth has no size of its own, so
		// it takes the larger scale.
		posX *= widthScale;
		posY *= heightScale;
		posZ *= Math.max(widthScale, heightScale);
		scaleX *= widthScale;
		scaleY *= heightScale;
		// Status 1 lets draw use this texture and releaseTextures delete it.
		texture.setStatus(1);
	}

	@Override
	public float[] computeModelView(float[] modelMatrix, float[] projectionMatrix) {
		applyTransform(modelMatrix);
		Matrix.multiplyMM(matrixTemp, 0, projectionMatrix, 0, modelMatrix, 0);
		return matrixTemp;
	}

	@Override
	public void draw(boolean active, float[] matrix) {
		// Only the first texture is drawn; any others are uploaded but never drawn.
		if (matrix == null || textures.isEmpty()) return;
		Texture texture = textures.get(0);
		// Nothing to draw until the pixels are uploaded.
		if (texture.getStatus() != 1) return;

		glUseProgram(shader.program);
		glVertexAttribPointer(shader.vertexPositionLoc, 3, GL_FLOAT, false, 0, vertexBuffer);
		glVertexAttribPointer(shader.texCoordLoc, 2, GL_FLOAT, false, 0, texCoordBuffer);
		glEnableVertexAttribArray(shader.vertexPositionLoc);
		glEnableVertexAttribArray(shader.texCoordLoc);
		glActiveTexture(GL_TEXTURE0);
		glBindTexture(GL_TEXTURE_2D, texture.getTextureIds()[0]);
		glUniformMatrix4fv(shader.mvpLoc, 1, false, matrix, 0);
		glUniform1i(shader.samplerLoc, 0);
		if (shader instanceof ShaderManager.KeyColorShader) {
			glUniform4fv(((ShaderManager.KeyColorShader) shader).keyColorLoc, 1, color.getData(), 0);
		}
		// The six indices are unsigned shorts, matching toShortBuffer.
		glDrawElements(GL_TRIANGLES, 6, GL_UNSIGNED_SHORT, indexBuffer);
		glDisableVertexAttribArray(shader.texCoordLoc);
		glDisableVertexAttribArray(shader.vertexPositionLoc);
		glUseProgram(0);
	}
}
