package com.galtelix.roar.vuforia.render;

import android.graphics.Bitmap;
import android.opengl.Matrix;

import com.galtelix.roar.controller.ShaderManager;
import com.galtelix.roar.model.roar.Transform;
import com.galtelix.roar.vuforia.texture.Texture;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.List;

import static android.opengl.GLES20.*;

/**
 * Draws a 3D model from its MeshData, placed on the marker by its transform and fitted so that its
 * largest side is the transform's width. Drags move it over the marker, a two-finger turn turns it
 * about the marker's normal and a pinch zooms it.
 */
public class MeshRenderer implements Renderable, TouchListener {
	/**
	 * Color of the faces that come before any material color.
	 */
	public static final float[] DEFAULT_COLOR = {1f, 1f, 1f, 1f};

	private final float posX;
	private final float posY;
	private final float posZ;
	private final float size;
	private final float rotX;
	private final float rotY;
	private final float rotZ;
	/**
	 * Marker size in pixels.
	 */
	private final float sizeX;
	private final float sizeY;
	private final float[] matrixTemp = new float[16];
	private final float[] tint = {1f, 1f, 1f, 1f};
	private final float[] faceColor = new float[4];
	private final Texture texture = new Texture();

	private volatile MeshData meshData;
	/**
	 * Scales largest model side to 1.
	 */
	private volatile float unitScale = 1f;
	private volatile boolean visible = true;
	private ShaderManager.TexturedShader shader;
	private float widthScale = 1f;
	private float heightScale = 1f;

	// Gesture state, in marker pixels and degrees.
	private volatile float offsetX;
	private volatile float offsetY;
	private volatile float angle;
	private float startAngle;
	private volatile float zoom = 1f;

	public MeshRenderer(Transform transform, float sizeX, float sizeY) {
		this.sizeX = sizeX;
		this.sizeY = sizeY;
		posX = transform.getX();
		posY = transform.getY();
		posZ = transform.getZ();
		size = transform.getWidth() * transform.getScale();
		rotX = transform.getRotX();
		rotY = transform.getRotY();
		rotZ = transform.getRotZ();
	}

	/**
	 * Takes the loaded model; its first bitmap becomes the texture, uploaded by the next render.
	 */
	public void setMeshData(MeshData data) {
		FloatBuffer vertices = data.getVertices();
		float extent = 0f;
		if (vertices != null) {
			float[] min = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
			float[] max = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
			for (int i = 0, n = vertices.limit() / 3 * 3; i < n; i++) {
				float v = vertices.get(i);
				min[i % 3] = Math.min(min[i % 3], v);
				max[i % 3] = Math.max(max[i % 3], v);
			}
			for (int i = 0; i < 3; i++) {
				extent = Math.max(extent, max[i] - min[i]);
			}
		}
		unitScale = extent > 0f ? 1f / extent : 1f;

		List<Bitmap> bitmaps = data.getBitmaps();
		if (bitmaps != null && !bitmaps.isEmpty() && data.getTexCoords() != null) {
			texture.loadBitmap(bitmaps.get(0));
		}
		meshData = data;
	}

	@Override
	public float getPosZ() {
		return posZ;
	}

	@Override
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	@Override
	public boolean isVisible() {
		return visible;
	}

	@Override
	public synchronized void render(ShaderManager shaderManager, float targetWidth, float targetHeight) {
		if (shader == null) {
			shader = (ShaderManager.TexturedShader) shaderManager.obtain(ShaderManager.TexturedShader.class);
			shader.link();
		}
		widthScale = targetWidth / sizeX;
		heightScale = targetHeight / sizeY;
		if (texture.getStatus() == 0) {
			int[] textureIds = texture.getTextureIds();
			glGenTextures(1, textureIds, 0);
			glBindTexture(GL_TEXTURE_2D, textureIds[0]);
			glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
			glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
			glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, texture.getWidth(), texture.getHeight(), 0,
					GL_RGBA, GL_UNSIGNED_BYTE, texture.getData());
			texture.setStatus(1);
		}
	}

	@Override
	public void setColor(float[] color) {
		System.arraycopy(color, 0, tint, 0, tint.length);
	}

	@Override
	public float[] computeModelView(float[] modelMatrix, float[] projectionMatrix) {
		float scale = Math.max(widthScale, heightScale);
		Matrix.translateM(modelMatrix, 0, (posX + offsetX) * widthScale, (posY + offsetY) * heightScale, posZ * scale);
		// The turn is about the marker's normal, before the model's own rotations.
		Matrix.rotateM(modelMatrix, 0, angle, 0f, 0f, 1f);
		Matrix.rotateM(modelMatrix, 0, rotX, 1f, 0f, 0f);
		Matrix.rotateM(modelMatrix, 0, rotY, 0f, 1f, 0f);
		Matrix.rotateM(modelMatrix, 0, rotZ, 0f, 0f, 1f);
		float s = size * zoom * unitScale * scale;
		Matrix.scaleM(modelMatrix, 0, s, s, s);
		Matrix.multiplyMM(matrixTemp, 0, projectionMatrix, 0, modelMatrix, 0);
		return matrixTemp;
	}

	@Override
	public synchronized void draw(boolean active, float[] matrix) {
		MeshData data = meshData;
		if (matrix == null || data == null || shader == null) return;
		FloatBuffer positions = data.getPositions() != null ? data.getPositions() : data.getVertices();
		if (positions == null) return;
		FloatBuffer texCoords = data.getTexCoords();
		FloatBuffer colors = data.getColors();
		IntBuffer indices = data.getIndices();

		float[] color = data.getColor() != null ? data.getColor() : DEFAULT_COLOR;
		for (int i = 0; i < 4; i++) {
			faceColor[i] = color[i] * tint[i];
		}

		glUseProgram(shader.program);
		positions.position(0);
		glVertexAttribPointer(shader.vertexPositionLoc, 3, GL_FLOAT, false, data.getStride(), positions);
		glEnableVertexAttribArray(shader.vertexPositionLoc);
		if (texCoords != null) {
			texCoords.position(0);
			glVertexAttribPointer(shader.texCoordLoc, 2, GL_FLOAT, false, 0, texCoords);
			glEnableVertexAttribArray(shader.texCoordLoc);
		}
		// The vertex shader may drop the unused color attribute, leaving no location.
		boolean perVertexColor = colors != null && shader.colorLoc >= 0;
		if (perVertexColor) {
			colors.position(0);
			glVertexAttribPointer(shader.colorLoc, 4, GL_FLOAT, false, 0, colors);
			glEnableVertexAttribArray(shader.colorLoc);
		}
		glActiveTexture(GL_TEXTURE0);
		glBindTexture(GL_TEXTURE_2D, texture.getStatus() == 1 ? texture.getTextureIds()[0] : 0);
		glUniformMatrix4fv(shader.mvpLoc, 1, false, matrix, 0);
		glUniform1i(shader.samplerLoc, 0);
		glUniform4fv(shader.vColorLoc, 1, faceColor, 0);

		if (indices != null) {
			indices.position(0);
			glDrawElements(data.getPrimitiveMode(), indices.limit(), GL_UNSIGNED_INT, indices);
		} else {
			glDrawArrays(data.getPrimitiveMode(), 0, positions.limit() / 3);
		}

		if (perVertexColor) glDisableVertexAttribArray(shader.colorLoc);
		if (texCoords != null) glDisableVertexAttribArray(shader.texCoordLoc);
		glDisableVertexAttribArray(shader.vertexPositionLoc);
		glUseProgram(0);
	}

	@Override
	public synchronized void releaseTextures() {
		if (texture.getStatus() == 1) {
			glDeleteTextures(1, texture.getTextureIds(), 0);
			texture.setStatus(0);
		}
		shader = null;
	}

	/**
	 * A drag moves the model; the view's pixels are taken as marker pixels, y pointing down. A
	 * turn (alpha not 0) is the angle since the two fingers came down, added to the angle the
	 * model had when the last drag or double tap ended the previous turn.
	 */
	@Override
	public void rotate(float x, float y, float alpha) {
		if (alpha != 0f) {
			angle = startAngle + alpha;
		} else {
			startAngle = angle;
			offsetX -= x;
			offsetY += y;
		}
	}

	@Override
	public void scale(float scaleFactor) {
		zoom = scaleFactor;
	}
}
