/*
 * Draws each GL frame through VuforiaRenderer, which calls back into renderFrame() to place the
 * active RenderableContainer on the tracked target. renderPhase drives the content: 0 draws it on
 * the target pose, 2 animates it with the left fader, and 3 animates it back with the right fader
 * before returning to 0. When a ScreenRecorder is set, each frame is drawn through its frame
 * buffer and reaches this class again through onFrameReady(). Frame captures are read with
 * glReadPixels and turned into a blurred bitmap on a single-thread executor.
 */
package com.galtelix.roar.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.Log;

import com.galtelix.roar.helpers.BitmapUtils;
import com.galtelix.roar.capture.ScreenRecorder;
import com.galtelix.roar.vuforia.GlUtils;
import com.galtelix.roar.vuforia.VuforiaConfig;
import com.galtelix.roar.vuforia.VuforiaHelper;
import com.galtelix.roar.vuforia.VuforiaListener;
import com.galtelix.roar.vuforia.VuforiaRenderer;
import com.galtelix.roar.vuforia.VuforiaSession;
import com.galtelix.roar.vuforia.scene.RenderableContainer;
import com.vuforia.CameraDevice;
import com.vuforia.ImageTarget;
import com.vuforia.Matrix34F;
import com.vuforia.Matrix44F;
import com.vuforia.Renderer;
import com.vuforia.State;
import com.vuforia.Tool;
import com.vuforia.TrackableResult;
import com.vuforia.Vec3F;
import com.vuforia.VideoMode;
import com.vuforia.Vuforia;

import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class ArRenderer  implements GLSurfaceView.Renderer , RenderCallback, VuforiaSession.ImageSource, VuforiaListener {
	private static final String TAG = "a";

	private int viewWidth;
	private int viewHeight;

	private VuforiaHelper vuforiaHelper;

	// used for animating the overlay frame
	private PoseAnimator leftFader;
	private PoseAnimator rightFader;
	/**
	 * Used by the left fader. It starts at 0.6 and is set to 1 by updateFadeState() and
	 * renderPendingFrame().
	 */
	private float fadeDuration = 0.6f; 
		
	
	private Context context;
	private VuforiaRenderer vuforiaRenderer;
	private float density;
	private int navBarHeight;
	
	

	// default state is TRACKING
	private boolean tracking = true;

	// starts the left fader on the next frame
	private boolean leftFadePending = false;

	// starts the right fader on the next frame
	private boolean rightFadePending = false;

	private ShaderManager shaderManager;

	private VuforiaConfig vuforiaConfig;
	private float[] modelViewMatrix;
	/**
	 * Set when the left fade finishes. If the target is then tracked again, renderFrame() starts
	 * the return fade in phase 3.
	 */
	boolean transitionReady = false;

	/**
	 * 1 is the idle value, set at construction and by stopPlayback(). No branch of renderFrame()
	 * draws content in it.
	 */
	private int renderPhase = 1;
	/**
	 * Only 0 triggers work, in handleModeChange(). 1 and 2 are set by setTargetFound() and are
	 * otherwise ignored.
	 */
	private int mode = 2;

	private boolean targetSeen = false;
	private boolean captureRequested;

	// some compensation for undetectable frames
	private AtomicInteger frameCounter = new AtomicInteger(10);

	private Matrix34F lastPose;
	private ScreenRecorder recorder; 

	private boolean playing = false;
	private final AtomicReference<RenderableContainer> controller = new AtomicReference<RenderableContainer>();

	// used to create the bitmap async
	private Future<Bitmap> pendingBitmap;

	private ExecutorService executor;

	private float[] targetSize;
	private IntBuffer pixelBuffer;
	/**
	 * Sized in onSurfaceChanged() and shared with the running FrameToBitmapTask. captureFrame()
	 * therefore refills it only after the previous task is done.
	 */
	private int[] pixelArray;

	public ArRenderer(Context context, ArController arController, VuforiaConfig vuforiaConfig) {
		this.context = context;
		density   = this.context.getResources().getDisplayMetrics().density;
		navBarHeight = BitmapUtils.getNavigationBarHeight(this.context );
		this.vuforiaConfig = vuforiaConfig;
		
		executor = Executors.newSingleThreadExecutor();
		shaderManager = new ShaderManager();
		vuforiaRenderer = new VuforiaRenderer(this, 0, false, 10, 5000);
		sizeBuffer = new float[2];
		modelViewMatrix = new float[16];
	}

	public void setRecorder(ScreenRecorder recorder) {
		this.recorder = recorder;

	}

	/**
	 * The GL context is new here, so the recorder's frame texture is built again before Vuforia's
	 * rendering state is set up.
	 */
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {

		initRendering();

		if (recorder != null) {
			recorder.reset();
		}

		vuforiaConfig.onSurfaceCreated();

		vuforiaRenderer.initRendering(shaderManager);

	}

	/**
	 * The previous container and all shaders are released first. Phase 0 with mode 2 makes the
	 * next tracked frame draw the new container on the target.
	 */
	public void startPlayback( RenderableContainer container) {
		releaseController();
		mode = 2;
		renderPhase = 0;

		container.setRenderContext(shaderManager);
		controller.set(container);
	}

	/**
	 * Both fade flags are set and renderPhase goes back to 1 with no container, so renderFrame()
	 * draws no content until startPlayback() runs again.
	 */
	public void stopPlayback() {
		targetSize = null;		
		setTracking(false);
		requestStop();
		pausePlayback();
		transitionReady = false;
		releaseController();
		renderPhase = 1;
		controller.set(null);
	}
	
	public void pausePlayback() {		
		rightFadePending = true;
	}

	public void requestStop() {
		leftFadePending = true;
	}

	private void releaseController() {
		RenderableContainer renderer = controller.get();
		if (renderer != null)
			renderer.reset();

		// Shaders are released even when no container is set.
		shaderManager.releaseAll();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// The array holds exactly one int per pixel of the view. captureFrame() reads viewWidth by
		// viewHeight, which setViewSize() sets from the same values.
		pixelArray = new int[width*height];
		setViewSize(width, height);
		vuforiaConfig.onSurfaceChanged(width, height);
		VideoMode vm = vuforiaRenderer.configureVideoBackground(context, playing);
		if (recorder != null && vm != null) {

			recorder.setResolution(width, height);
			// The camera mode's height is passed as the recorder's frame width, and its width as
			// the frame height.
			recorder.setVideoFormat(vm.getHeight(),vm.getWidth(), (int)vm.getFramerate());

		}

	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// Nothing is drawn or captured until setPlaying(true).
		if (!playing)
			return;
		RenderableContainer renderer = controller.get();
		if (renderer != null) {
			renderer.refreshContent();
		}

		if (recorder != null) {
			// drawFrame() returns false when it is not recording. Otherwise it has already
			// rendered the scene through onFrameReady() and drawn it to the screen, so rendering
			// again would draw the frame twice.
			boolean recorderHandled = recorder.drawFrame(this);
			if (!recorderHandled)
				vuforiaRenderer.render();
		} else {
			vuforiaRenderer.render();
		}

		// The capture runs after rendering, so glReadPixels reads the finished frame.
		if (captureRequested) {
			captureRequested = false;
			captureFrame(gl, 0, 0, viewWidth, viewHeight);
		}

	}

	void initRendering() {
		Log.d(TAG, "VideoPlayback ArRenderer initRendering");


		// Define clear color
		GLES20.glClearColor(0.0f, 0.0f, 0.0f, Vuforia.requiresAlpha() ? 0.0f
				: 1.0f);
	}

	public void setPlaying(boolean playing) {
		this.playing = playing;
		if (this.playing)
			vuforiaRenderer.startRendering();
	}




	private void captureFrame(GL10 gl, int x, int y, int width, int height) {
		// A request that arrives while the previous bitmap is still being built is dropped,
		// because captureRequested has already been cleared.
		if (pendingBitmap == null || pendingBitmap.isDone()) {
			pixelBuffer = IntBuffer.wrap(pixelArray);		
			pixelBuffer.position(0);
			gl.glReadPixels(x, y, width, height, GL10.GL_RGBA,GL10.GL_UNSIGNED_BYTE, pixelBuffer);
			pendingBitmap = executor.submit(new FrameToBitmapTask(context, width,height, pixelArray));
		}
	}

	public float [] getModelViewMatrix(){
		return modelViewMatrix;
	}

	@Override
	public void renderFrame(State state, int cameraDirection, float[] projectionMatrix) {

		 System.arraycopy(vuforiaRenderer.getModelViewMatrix(), 0, modelViewMatrix, 0, modelViewMatrix.length);

		RenderableContainer renderer = controller.get();
		if (renderer != null) {
			// For example, a ready container in phase 3 with mode 2 is active. In phase 0 it is
			// active only if transitionReady is set.
			vuforiaRenderer.setContentActive((renderer.isReady() && (transitionReady || renderPhase > 1) && mode == 2));
			GLES20.glEnable(GLES20.GL_DEPTH_TEST);
			GLES20.glDepthFunc(GLES20.GL_LEQUAL);
			GLES20.glEnable(GLES20.GL_BLEND);
			GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

			renderer.setProjectionMatrix(projectionMatrix);

			// Only the first trackable result is used.
			TrackableResult trackableResult = state.getTrackableResult(0);

			if (targetSize != null) {
				applyTargetSize(renderer);
				// Mirrored only for the front camera.
				renderer.setMirrored(cameraDirection == CameraDevice.CAMERA_DIRECTION.CAMERA_DIRECTION_FRONT);				
			}

			if (trackableResult != null) {
				targetSeen = true;
				// Every tracked frame resets the counter to 0, so a target lost in phase 0 starts
				// the fade on the next untracked frame. With setFrameCount(2), two untracked
				// frames only decrement the counter, and the fade starts on the third.
				frameCounter.set(0);
				ImageTarget imageTarget = (ImageTarget) trackableResult.getTrackable();
				lastPose = trackableResult.getPose();
				Matrix44F matrix = Tool.convertPose2GLMatrix(lastPose);

				if (renderPhase == 0 ) {
					// In phase 0 the content is drawn directly on the target pose, with the
					// container marked inactive.
					renderer.setActive(false);
					float [] modelMatrix = matrix.getData();
					// user targets are rotated around the z axis
					if (imageTarget.getName().contains("UserTarget")) { 						
						Matrix.rotateM(modelMatrix, 0, 90.f, 0, 0, 0.5f);
					}

					renderer.setModelMatrix(modelMatrix);

					Vec3F size = imageTarget.getSize();

					float [] sizeData = size.getData();
					// The target size is updated and passed to the container only when the tracked
					// target's size differs from the stored one.
					if (targetSize == null  || !Arrays.equals(sizeData , targetSize)) {
						targetSize = size.getData();
						applyTargetSize(renderer);					
					}					
				
					renderer.draw(projectionMatrix);
							
				} else if (transitionReady) {
					rightFadePending = true;
					transitionReady = false;
					renderPhase = 3;
				}
			} else {
				if (tracking && renderPhase == 0 && frameCounter.get() == 0) {
					updateFadeState();
				}
				if (frameCounter.get() > 0 && renderPhase == 0) {
					frameCounter.decrementAndGet();
				}
			}

			// The overlay fade stops when tracking is off, which stopPlayback() sets.
			if (renderPhase == 2  && tracking) {
				renderOverlay(projectionMatrix);
			}
			
			if (renderPhase == 3) {
				renderPendingFrame(projectionMatrix);
			}
			// Runs after drawing, so a pause from onTargetBuilt takes effect at the end of this frame.
			handleModeChange(projectionMatrix, renderer);

			GLES20.glDisable(GLES20.GL_BLEND);
			GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		} else {
			vuforiaRenderer.setContentActive(false);
		}

		GlUtils.checkGlError("VideoPlayback renderFrame");

		Renderer.getInstance().end();
	}
		
	
		private float [] sizeBuffer;
	

	/**
	 * Only mode 0 does work: it resets the target, returns to phase 0 and restores mode 2. It
	 * needs setVuforiaHelper() to have been called.
	 */
	private void handleModeChange(float[] projectionMatrix, RenderableContainer renderer) {
		
		switch (mode) {			
			case 0 : {
				vuforiaHelper.resetTarget();
				renderPhase = 0;
				mode = 2;
				renderer.setTargetFound(false);
				
				break;
			}
			default:
				break;
		}
	}

	public void setTargetSize(float[] targetSize) {
		this.targetSize = targetSize;
	}

	/**
	 * The first two entries of targetSize are used as x and y. Both faders must exist, so
	 * setViewSize() has to run before the first call.
	 */
	private void applyTargetSize(RenderableContainer renderer) {
		if (targetSize != null) {
			System.arraycopy(targetSize, 0, sizeBuffer, 0, sizeBuffer.length);		
			float x = sizeBuffer[0];
			float y = sizeBuffer[1]; 
			renderer.prepare(x, y);
			leftFader.setViewSize(x, y);
			rightFader.setViewSize(x, y);
		}
	}

	@Override
	public void onFrameReady() {
		vuforiaRenderer.render();
	}

	public void resetLoaded() {
		targetSeen = false;		
	}

	
	public void setFrameCount(int i) {
		frameCounter.set(i);
	}

	/**
	 * The faders are rebuilt on every size change, so any running fade starts over. For example, a
	 * 1080x1920 view with a 126-pixel navigation bar gives faders of 1080x1794.
	 */
	public void setViewSize(int width, int height) {
		viewWidth = width;
		viewHeight = height;				
		leftFader = new PoseAnimator(viewWidth, viewHeight - navBarHeight	, density);	
		rightFader = new PoseAnimator(viewWidth, viewHeight - navBarHeight, density);
	}

	// fade out with the right fader and switch back to tracking
	private void renderPendingFrame(float[] projectionMatrix) {
		// The right fader is started only once per transition, with a one-second duration.
		if (rightFadePending) {
			fadeDuration = 1f;
			rightFader.start(fadeDuration, true);
			rightFadePending = false;
		}

		RenderableContainer renderer = controller.get();
		if (renderer != null) {
			// frame has not initiated yet or has been lost
			if (lastPose == null) {
				// The right fader's pose stands in when no target pose has been recorded yet.
				lastPose = rightFader.getPose();
			}
			renderer.setActive(true);
			renderer.setModelMatrix(rightFader.computeMatrix(	projectionMatrix, lastPose));
			// GL_ALWAYS makes the animated content draw over everything already in the depth
			// buffer.
			GLES20.glDepthFunc(GLES20.GL_ALWAYS);
			renderer.draw(projectionMatrix);
			// When the right fade finishes, tracking is turned back on and the content returns to
			// phase 0.
			if (rightFader.isFinished()) {
				transitionReady = false;
				tracking = true;
				renderPhase = 0;
			}
		}
	}

	// animate the content with the left fader
	private void renderOverlay(float[] projectionMatrix) {
		// The frame that starts the left fader draws no content; drawing begins on the next frame.
		if (leftFadePending) {
			leftFader.start(fadeDuration, false);
			leftFadePending = false;
		} else {
			RenderableContainer renderer = controller.get();
			if (renderer != null) {
				// frame has not initiated yet or has been lost
				if (lastPose == null) {
					lastPose = rightFader.getPose();
				}
				renderer.setActive(true);
				renderer.setModelMatrix(leftFader.computeMatrix(projectionMatrix, lastPose));
				GLES20.glDepthFunc(GLES20.GL_ALWAYS);
				renderer.draw(projectionMatrix);
				if (leftFader.isFinished()) {
					transitionReady = true;
				}
			}
		}
	}

	
	
	/**
	 * Both branches set the same state: phase 2 with a one-second left fade. The first needs a
	 * target seen since resetLoaded(), the second a container to be present.
	 */
	private void updateFadeState() {	
		RenderableContainer renderer = controller.get();
		
	
		if (renderPhase == 0 && targetSeen == true) {
			fadeDuration = 1.0f;
			renderPhase = 2;
			leftFadePending = true;
			
		} else if (renderPhase == 0 && targetSeen == false && renderer != null) {
			fadeDuration = 1.0f;
			renderPhase = 2;
			leftFadePending = true;
		}
	}

	/**
	 * handleModeChange() ignores modes 1 and 2, so this mainly forwards the flag to the container.
	 */
	public void setTargetFound(boolean b) {
		if (!b) {
			mode = 2;
			
		} else {
			mode = 1;
			
		}
		RenderableContainer renderer = controller.get();
		if (renderer != null)
			renderer.setTargetFound(b);
	}

	public void setVuforiaHelper( VuforiaHelper helper) { 		
		vuforiaHelper = helper;
		vuforiaHelper.initialize();
	}

	@Override
	public float getTargetWidth() {
		// Returns the view width in pixels.
		return viewWidth;
	}

	public void setTracking(boolean tracking) {
		this.tracking = tracking;	

	}

	@Override
	public void onTargetBuilt() {
		// This only sets the flag. The reset happens at the end of the next renderFrame() that has
		// a container.
		mode = 0;
		
	}
}
