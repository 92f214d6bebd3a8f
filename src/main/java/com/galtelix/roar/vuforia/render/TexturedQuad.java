/*
 * Draws a flat quad sampled from an external OES texture, with an optional chroma key colour.
 * bindShader picks the keyed or plain shader. initBuffers builds the vertex, UV and index buffers.
 * loadTexture allocates the GL texture, scales the quad's placement and notifies a
 * TextureCallback. draw binds all of this each frame and issues the quad only once a texture is
 * present. A key colour of -1 selects the unkeyed path throughout.
 */
package com.galtelix.roar.vuforia.render;

import android.graphics.Color;
import android.opengl.GLES11Ext;
import android.opengl.Matrix;

import com.galtelix.roar.controller.ShaderManager;
import com.galtelix.roar.model.roar.Transform;
import com.galtelix.roar.vuforia.texture.Texture;

import java.nio.Buffer;
import java.util.Arrays;

import static android.opengl.GLES20.*;

public class TexturedQuad extends HitTestQuad {
	private static final String TAG = "l";
	/**
	 * Corners in x, y with z 0, ordered top-right, top-left, bottom-left, bottom-right.
	 */
	private final double[] vertices = {        // Positions of the vertices
		        1.0,  1.0, 0.0,
		       -1.0,  1.0, 0.0,
		       -1.0, -1.0, 0.0,
		        1.0, -1.0, 0.0,
		    };
	/**
	 * u runs opposite to x: corner (1,1) samples (0,0), and (-1,1) samples (1,0).
	 */
	private final double[] texCoords = {        // Texture coordinates
		        0.0, 0.0,
		        1.0, 0.0,
		        1.0, 1.0,
		        0.0, 1.0,
		    };
	private Buffer vertexBuffer;
	private Buffer texCoordBuffer;
	/**
	 * -1 selects the plain shader with no key; any other value is the colour to key out.
	 */
	private final int chromaKeyColor;
	
	public TexturedQuad(Transform transform, float sizeX, float sizeY, int color) {
		super(transform, sizeX, sizeY);
		chromaKeyColor=color;
		if (chromaKeyColor !=-1)
		{
			// Converts the key colour's channels from 0–255 to 0–1 for the shader. It stays at
			// {0,0,0,1} when there is no key.
			tintColor[0] = normalizeChannel(Color.red(chromaKeyColor));
		    tintColor[1] = normalizeChannel(Color.green(chromaKeyColor));
		    tintColor[2] = normalizeChannel(Color.blue(chromaKeyColor));
		    tintColor[3] = normalizeChannel(Color.alpha(chromaKeyColor));
		}
		// A zero depth becomes -1, so the scaling in loadTexture moves it. With scales 2 and 3 it
		// ends at -3.
		if (posZ==0f) posZ=-1f;
	}
	
	private TextureCallback callback;
    private final float[] tintColor = {0f, 0f, 0f, 1f};
    private ShaderManager.ExternalKeyShader shader;

    @Override
	public void bindShader(ShaderManager shaderManager) {
		if (chromaKeyColor !=-1) {
            shader = (ShaderManager.ExternalKeyShader) shaderManager.obtain(ShaderManager.ChromaKeyShader.class);
        }
		else {
             shader = (ShaderManager.ExternalKeyShader) shaderManager.obtain(ShaderManager.ExternalKeyShader.class);
        }
       shader.link();
		if (chromaKeyColor != -1) {
            colorHandle = ((ShaderManager.ChromaKeyShader) shader).chromaKeyLoc;
        }
	}

    /**
     * Uniform location of the key colour. It is set only when a key colour is in use.
     */
    private int colorHandle=0;@Override
	public void initBuffers() {
		texCoordBuffer = toFloatBuffer(texCoords);
		vertexBuffer = toFloatBuffer(vertices);
		indexBuffer = toShortBuffer(QUAD_INDICES);
	}

	@Override
	public void loadTexture(Texture texture, float widthScale, float heightScale)
	{
		// The generated GL name is written into the Texture's own id array, and that texture is
		// then bound as an external OES texture with linear filtering.
		int[] textureIds = texture.getTextureIds();glGenTextures(1, textureIds, 0);glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture.getTextureIds()[0]);
	    glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_MIN_FILTER, GL_LINEAR);glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_MAG_FILTER, GL_LINEAR);float max=Math.max(widthScale, heightScale);
	    // Position and size scale per axis, while depth scales by the larger factor and is
	    // floored. Example: posZ -1 with scales 2 and 3 gives -3.0.
	    posX = (posX * widthScale); posY = (posY * heightScale); posZ = max*(posZ);
	    posZ=(float) Math.floor(posZ);
	    scaleX = (scaleX * widthScale); scaleY = (scaleY * heightScale);
	    // The callback gets the new GL id, and the Texture status becomes 1.
	    if (callback!=null) callback.onTextureReady(texture.getTextureIds()[0]);
	    texture.setStatus(1);
	}
	
	 @Override
	 public synchronized void releaseTextures()
	  {
		 // The callback hears of the release before the superclass releases anything.
		 if (callback!=null) callback.onReleased();
	    super.releaseTextures();
	  }
	 
	 @Override
		public float[] computeModelView(float[] modelMatrix, float[] projectionMatrix)
		{
			// modelMatrix is changed in place. The result lives in the shared matrixTemp, which
			// the next call overwrites.
			Arrays.fill(this.matrixTemp, 0.0F);Matrix.translateM(modelMatrix, 0, this.posX, this.posY, this.posZ);
			Matrix.scaleM(modelMatrix, 0, this.scaleX, this.scaleY, this.scaleZ);
			// Matrix.rotateM normalises the axis, so the 0.5 components act as the unit X, Y and Z
			// axes.
			Matrix.rotateM(modelMatrix, 0, this.rotX, 0.5F, 0.0F, 0.0F);
			Matrix.rotateM(modelMatrix, 0, this.rotY, 0.0F, 0.5F, 0.0F);
			Matrix.rotateM(modelMatrix, 0, this.rotZ, 0.0F, 0.0F, 0.5F);
			Matrix.multiplyMM(this.matrixTemp, 0, projectionMatrix, 0, modelMatrix, 0);
			// Multiplied in last, this half turn about Y acts first on the quad's own coordinates,
			// negating x and z.
			Matrix.rotateM(this.matrixTemp, 0, 180, 0.0F, 0.5F, 0.0F);
			return this.matrixTemp;
		}
	 
	 /**
	  * Maps a 0–255 channel to 0–1: 255 becomes 1.0 and 128 becomes about 0.502.
	  */
	 private float normalizeChannel(float color) {
			if (color==0f) return 0f;
			return color/255f;
		}

	@Override
	public void draw(boolean isHit, float[] matrix) {
		// A null matrix skips the whole draw, including the program switch.
		if (matrix==null) return;
		Texture texture=null;
		 if (textures.isEmpty())
		      texture = null;
		    else {
		      texture = textures.get(0);
		    }
		
		glUseProgram(shader.program);
	    glVertexAttribPointer(shader.vertexPositionLoc, 3, GL_FLOAT, false, 0, vertexBuffer);
	    glVertexAttribPointer(shader.texCoordLoc, 2, GL_FLOAT, false, 0, texCoordBuffer);
	    glEnableVertexAttribArray(shader.vertexPositionLoc);
	    glEnableVertexAttribArray(shader.texCoordLoc);
	    // Uploads the inherited color field as the key colour uniform on every draw.
	    glUniform4fv(shader.keyColorLoc, 1, color.getData(), 0);
	    glActiveTexture(GL_TEXTURE0);
	    // Without a texture nothing is drawn, but the attribute arrays are still enabled and then
	    // disabled again below.
	    if (texture!=null)
	    {
	    glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture.getTextureIds()[0]);
	    glUniformMatrix4fv(shader.mvpLoc, 1, false, matrix, 0);
	    glUniform1i(shader.samplerLoc, 0);
	    if (chromaKeyColor !=-1)
		{
	    	glUniform4f(colorHandle, tintColor[0], tintColor[1], tintColor[2], tintColor[3]);
		}
	    // Six indices from QUAD_INDICES, which make two triangles covering the quad.
	    glDrawElements(GL_TRIANGLES, 6, GL_UNSIGNED_SHORT, indexBuffer);}
	    glDisableVertexAttribArray(shader.texCoordLoc);
	    glDisableVertexAttribArray(shader.vertexPositionLoc);
	    glUseProgram(0);
	}

	/**
	 * Replaces any earlier callback; only one is kept.
	 */
	public void addTexture(TextureCallback callback) { this.callback=callback; }

	public interface TextureCallback {
		void onReleased();
		void onTextureReady(int textureId);
	}
}
