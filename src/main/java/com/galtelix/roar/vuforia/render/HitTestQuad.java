package com.galtelix.roar.vuforia.render;

import android.opengl.Matrix;

import com.galtelix.roar.controller.ShaderManager;
import com.galtelix.roar.model.roar.Transform;
import com.galtelix.roar.vuforia.texture.Texture;
import com.vuforia.Matrix44F;
import com.vuforia.Vec4F;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

import static android.opengl.GLES20.glDeleteTextures;

/**
 * Quad of corners -1..1 placed on the marker by its transform. Positions and sizes start in marker
 * pixels (x and y from the marker's center, y up) and are converted to the target's units by
 * loadTexture. A tap hits the quad when its ray crosses the quad's plane inside the corners.
 */
public abstract class HitTestQuad implements Renderable, HitTestable {
	protected static final short[] QUAD_INDICES = {0, 1, 2, 0, 2, 3};

	protected float posX;
	protected float posY;
	protected float posZ;
	protected float scaleX;
	protected float scaleY;
	protected float scaleZ;
	protected float rotX;
	protected float rotY;
	protected float rotZ;
	/**
	 * Marker size in pixels, which the target size is divided by in render.
	 */
	protected final float sizeX;
	protected final float sizeY;
	protected final float[] matrixTemp = new float[16];
	protected final List<Texture> textures = new ArrayList<Texture>();
	protected final Vec4F color = new Vec4F();
	protected Buffer indexBuffer;
	private volatile boolean visible = true;
	private boolean prepared;

	public HitTestQuad(Transform transform, float sizeX, float sizeY) {
		this.sizeX = sizeX;
		this.sizeY = sizeY;
		posX = transform.getX();
		posY = transform.getY();
		posZ = transform.getZ();
		// The quad spans -1..1, so half the size scales it to the transform's width and height.
		scaleX = transform.getWidth() * transform.getScale() / 2f;
		scaleY = transform.getHeight() * transform.getScale() / 2f;
		scaleZ = 1f;
		rotX = transform.getRotX();
		rotY = transform.getRotY();
		rotZ = transform.getRotZ();
		color.setData(new float[]{1f, 1f, 1f, 1f});
	}

	public abstract void bindShader(ShaderManager shaderManager);

	public abstract void initBuffers();

	/**
	 * Uploads the texture and converts the quad from marker pixels by the given scales.
	 */
	public abstract void loadTexture(Texture texture, float widthScale, float heightScale);

	public void addTexture(Texture texture) {
		textures.add(texture);
	}

	/**
	 * Links the shader and builds the buffers once, then uploads every texture whose pixels are
	 * ready (status 0).
	 */
	@Override
	public synchronized void render(ShaderManager shaderManager, float targetWidth, float targetHeight) {
		if (!prepared) {
			bindShader(shaderManager);
			initBuffers();
			prepared = true;
		}
		for (int i = 0, size = textures.size(); i < size; i++) {
			Texture texture = textures.get(i);
			if (texture.getStatus() == 0) {
				loadTexture(texture, targetWidth / sizeX, targetHeight / sizeY);
			}
		}
	}

	@Override
	public synchronized void releaseTextures() {
		for (int i = 0, size = textures.size(); i < size; i++) {
			Texture texture = textures.get(i);
			if (texture.getStatus() == 1) {
				glDeleteTextures(1, texture.getTextureIds(), 0);
				// Not uploaded again: loadTexture also places the quad, which must happen once.
				texture.setStatus(-1);
			}
		}
		prepared = false;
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
	public void setColor(float[] color) {
		this.color.setData(color);
	}

	/**
	 * Model matrix of the quad itself: the marker's model matrix, then its position, size and
	 * rotations, in the order computeModelView applies them.
	 */
	protected void applyTransform(float[] modelMatrix) {
		Matrix.translateM(modelMatrix, 0, posX, posY, posZ);
		Matrix.scaleM(modelMatrix, 0, scaleX, scaleY, scaleZ);
		Matrix.rotateM(modelMatrix, 0, rotX, 1f, 0f, 0f);
		Matrix.rotateM(modelMatrix, 0, rotY, 0f, 1f, 0f);
		Matrix.rotateM(modelMatrix, 0, rotZ, 0f, 0f, 1f);
	}

	@Override
	public boolean hitTest(Matrix44F modelMatrix, Matrix44F inverseProjection, int viewWidth, int viewHeight,
						   float x, float y) {
		if (viewWidth == 0 || viewHeight == 0) return false;
		// The tap in normalized device coordinates, on the near and the far plane.
		float ndcX = 2f * x / viewWidth - 1f;
		float ndcY = 1f - 2f * y / viewHeight;
		float[] near = unproject(inverseProjection.getData(), ndcX, ndcY, -1f);
		float[] far = unproject(inverseProjection.getData(), ndcX, ndcY, 1f);

		float[] local = modelMatrix.getData().clone();
		applyTransform(local);
		float[] inverse = new float[16];
		if (!Matrix.invertM(inverse, 0, local, 0)) return false;

		float[] a = new float[4];
		float[] b = new float[4];
		Matrix.multiplyMV(a, 0, inverse, 0, near, 0);
		Matrix.multiplyMV(b, 0, inverse, 0, far, 0);
		if (a[3] == 0f || b[3] == 0f) return false;
		for (int i = 0; i < 3; i++) {
			a[i] /= a[3];
			b[i] /= b[3];
		}
		// The ray from the near to the far point crosses the quad's plane z = 0 at t.
		float dz = a[2] - b[2];
		if (dz == 0f) return false;
		float t = a[2] / dz;
		float hx = a[0] + t * (b[0] - a[0]);
		float hy = a[1] + t * (b[1] - a[1]);
		return Math.abs(hx) <= 1f && Math.abs(hy) <= 1f;
	}

	private static float[] unproject(float[] inverseProjection, float ndcX, float ndcY, float ndcZ) {
		float[] point = new float[4];
		Matrix.multiplyMV(point, 0, inverseProjection, 0, new float[]{ndcX, ndcY, ndcZ, 1f}, 0);
		if (point[3] != 0f) {
			for (int i = 0; i < 3; i++) point[i] /= point[3];
			point[3] = 1f;
		}
		return point;
	}

	protected static FloatBuffer toFloatBuffer(double[] values) {
		FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		for (double value : values) {
			buffer.put((float) value);
		}
		buffer.rewind();
		return buffer;
	}

	protected static ShortBuffer toShortBuffer(short[] values) {
		ShortBuffer buffer = ByteBuffer.allocateDirect(values.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
		buffer.put(values);
		buffer.rewind();
		return buffer;
	}
}
