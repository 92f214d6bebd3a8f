/*
 * Stand-in for Intel INDE Media for Mobile (org.m4m): only the members this project calls.
 * Instead of encoding H.264 into an MP4, each captured frame is read back from the current GL
 * surface and appended to the target file as a JPEG (a motion-JPEG stream). No sound is recorded.
 */
package org.m4m;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES20;

import org.m4m.android.AndroidMediaObjectFactory;
import org.m4m.android.AudioFormatAndroid;
import org.m4m.android.VideoFormatAndroid;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class GLCapture {
	private final IProgressListener progressListener;
	private final Object lock = new Object();
	private String targetFile;
	private int width;
	private int height;
	private OutputStream out;
	private boolean frameOpen;

	public GLCapture(AndroidMediaObjectFactory factory, IProgressListener progressListener) {
		this.progressListener = progressListener;
	}

	public void setTargetFile(String fileName) throws IOException {
		this.targetFile = fileName;
	}

	public void setTargetVideoFormat(VideoFormatAndroid format) {
		synchronized (lock) {
			width = format.getVideoFrameSize().width();
			height = format.getVideoFrameSize().height();
		}
	}

	/** No sound is recorded by the stand-in. */
	public void setTargetAudioFormat(AudioFormatAndroid format) {
	}

	public void start() {
		synchronized (lock) {
			try {
				out = new BufferedOutputStream(new FileOutputStream(targetFile));
			} catch (IOException e) {
				progressListener.onError(e);
				return;
			}
		}
		progressListener.onMediaStart();
	}

	public void beginCaptureFrame() {
		synchronized (lock) {
			frameOpen = out != null;
		}
	}

	/** Reads the frame just drawn on the current surface and appends it to the file. */
	public void endCaptureFrame() {
		synchronized (lock) {
			if (!frameOpen || out == null || width <= 0 || height <= 0)
				return;
			frameOpen = false;
			ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
			GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
			pixels.rewind();
			Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			frame.copyPixelsFromBuffer(pixels);
			// GL rows start at the bottom.
			Matrix flip = new Matrix();
			flip.preScale(1f, -1f);
			Bitmap upright = Bitmap.createBitmap(frame, 0, 0, width, height, flip, false);
			upright.compress(Bitmap.CompressFormat.JPEG, 80, out);
			frame.recycle();
			upright.recycle();
		}
	}

	public void stop() {
		synchronized (lock) {
			if (out == null)
				return;
			try {
				out.close();
			} catch (IOException e) {
				progressListener.onError(e);
			}
			out = null;
		}
		progressListener.onMediaStop();
		progressListener.onMediaDone();
	}
}
