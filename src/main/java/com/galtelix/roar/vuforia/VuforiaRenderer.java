package com.galtelix.roar.vuforia;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.DisplayMetrics;

import com.galtelix.roar.controller.ShaderManager;
import com.vuforia.CameraDevice;
import com.vuforia.Renderer;
import com.vuforia.State;
import com.vuforia.Tool;
import com.vuforia.TrackableResult;
import com.vuforia.Vec2I;
import com.vuforia.VideoBackgroundConfig;
import com.vuforia.VideoMode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws one frame: the camera image as the background (blurred while content is active), then the
 * listener's scene with the camera's projection and the camera's direction (2: front), once for a
 * single view or for the left and right half of a stereo renderer. Every GL call needs the GL
 * context current on the calling thread.
 */
public class VuforiaRenderer {
    private static final String TAG = "VuforiaRenderer";

    private static final float[] QUAD_VERTICES = {-1f, -1f, 0f, 1f, -1f, 0f, -1f, 1f, 0f, 1f, 1f, 0f};
    private static final float[] QUAD_TEX_COORDS = {0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f};

    private final VuforiaListener listener;
    private final boolean stereo;
    private final float nearPlane;
    private final float farPlane;

    private ShaderManager shaderManager;
    private FloatBuffer quadVertices;
    private FloatBuffer quadTexCoords;
    private final float[] identity = new float[16];

    private final float[] modelViewMatrix = new float[16];
    private volatile boolean contentActive;
    private volatile boolean rendering;

    private int viewportX;
    private int viewportY;
    private int viewportWidth;
    private int viewportHeight;

    /**
     * mode is the device mode, 0 for AR, the only one drawn.
     */
    public VuforiaRenderer(VuforiaListener listener, int mode, boolean stereo, float nearPlane, float farPlane) {
        this.listener = listener;
        this.stereo = stereo;
        this.nearPlane = nearPlane;
        this.farPlane = farPlane;
        Matrix.setIdentityM(identity, 0);
        Matrix.setIdentityM(modelViewMatrix, 0);
    }

    /**
     * Called on a new surface. The background shaders come from shaderManager and are linked on
     * first use, so a releaseAll on it only makes them be linked again.
     */
    public void initRendering(ShaderManager shaderManager) {
        this.shaderManager = shaderManager;
        quadVertices = toBuffer(QUAD_VERTICES);
        quadTexCoords = toBuffer(QUAD_TEX_COORDS);
    }

    /**
     * Fits the camera image to the screen, keeping its aspect and filling the screen, and enables
     * it when enabled is true. Returns the camera's video mode.
     */
    public VideoMode configureVideoBackground(Context context, boolean enabled) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
        boolean portrait = screenHeight > screenWidth;

        VideoMode videoMode = CameraDevice.getInstance().getVideoMode(CameraDevice.MODE.MODE_DEFAULT);
        if (videoMode == null) return null;

        // in portrait the camera image is turned, so its width runs along the screen's height
        int imageWidth = portrait ? videoMode.getHeight() : videoMode.getWidth();
        int imageHeight = portrait ? videoMode.getWidth() : videoMode.getHeight();

        int width = screenWidth;
        int height = (int) (imageHeight * (screenWidth / (float) imageWidth));
        if (height < screenHeight) {
            height = screenHeight;
            width = (int) (imageWidth * (screenHeight / (float) imageHeight));
        }

        VideoBackgroundConfig config = Renderer.getInstance().getVideoBackgroundConfig();
        config.setEnabled(enabled);
        config.setSize(new Vec2I(width, height));
        Renderer.getInstance().setVideoBackgroundConfig(config);

        viewportX = (screenWidth - width) / 2;
        viewportY = (screenHeight - height) / 2;
        viewportWidth = width;
        viewportHeight = height;

        return videoMode;
    }

    /** Turns the video background on; render draws nothing before. */
    public void startRendering() {
        Renderer.getInstance().getVideoBackgroundConfig().setEnabled(true);
        rendering = true;
    }

    public void setContentActive(boolean active) {
        contentActive = active;
    }

    /** The model-view matrix of the target tracked in the last frame drawn. */
    public float[] getModelViewMatrix() {
        return modelViewMatrix;
    }

    public void render() {
        if (!rendering) return;

        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        State state = Renderer.getInstance().begin();

        if (viewportWidth > 0 && viewportHeight > 0) {
            GLES20.glViewport(viewportX, viewportY, viewportWidth, viewportHeight);
        }
        drawVideoBackground();

        float[] projectionMatrix = Tool.getProjectionGL(CameraDevice.getInstance().getCameraCalibration(),
                nearPlane, farPlane).getData();

        TrackableResult result = state.getTrackableResult(0);
        if (result != null) {
            float[] pose = Tool.convertPose2GLMatrix(result.getPose()).getData();
            System.arraycopy(pose, 0, modelViewMatrix, 0, modelViewMatrix.length);
        }

        int cameraDirection = CameraDevice.getInstance().getCameraDirection();
        if (stereo) {
            int half = viewportWidth / 2;
            GLES20.glViewport(viewportX, viewportY, half, viewportHeight);
            listener.renderFrame(state, cameraDirection, projectionMatrix);
            GLES20.glViewport(viewportX + half, viewportY, half, viewportHeight);
            listener.renderFrame(state, cameraDirection, projectionMatrix);
        } else {
            listener.renderFrame(state, cameraDirection, projectionMatrix);
        }
    }

    private void drawVideoBackground() {
        if (shaderManager == null || quadVertices == null) return;
        if (!Renderer.getInstance().bindVideoBackground(0)) return;

        ShaderManager.BaseShader shader = (ShaderManager.BaseShader) shaderManager.obtain(
                contentActive ? ShaderManager.BlurShader.class : ShaderManager.BaseShader.class);
        if (shader == null) return;
        if (shader.getProgram() == 0) {
            shader.link();
        }
        if (shader.getProgram() == 0) return;

        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glUseProgram(shader.getProgram());
        GLES20.glVertexAttribPointer(shader.vertexPositionLoc, 3, GLES20.GL_FLOAT, false, 0, quadVertices);
        GLES20.glVertexAttribPointer(shader.texCoordLoc, 2, GLES20.GL_FLOAT, false, 0, quadTexCoords);
        GLES20.glEnableVertexAttribArray(shader.vertexPositionLoc);
        GLES20.glEnableVertexAttribArray(shader.texCoordLoc);
        GLES20.glUniformMatrix4fv(shader.mvpLoc, 1, false, identity, 0);
        GLES20.glUniform1i(shader.samplerLoc, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(shader.vertexPositionLoc);
        GLES20.glDisableVertexAttribArray(shader.texCoordLoc);
        GlUtils.checkGlError(TAG + " drawVideoBackground");
    }

    private static FloatBuffer toBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values);
        buffer.position(0);
        return buffer;
    }
}
