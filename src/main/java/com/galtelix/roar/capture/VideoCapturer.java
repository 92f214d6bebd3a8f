package com.galtelix.roar.capture;

import android.content.Context;

import org.m4m.GLCapture;
import org.m4m.IProgressListener;
import org.m4m.android.AndroidMediaObjectFactory;
import org.m4m.android.AudioFormatAndroid;
import org.m4m.android.VideoFormatAndroid;

import java.io.IOException;

/**
 * Wraps the m4m GL capture for ScreenRecorder: configure() sets the video format, start() and
 * stop() run on ScreenRecorder's handler thread, beginCaptureFrame()/endCaptureFrame() on the GL
 * thread around each frame drawn to the encoder.
 */
public class VideoCapturer {

	private static final String VIDEO_MIME_TYPE = "video/avc";
	private static final String AUDIO_MIME_TYPE = "audio/mp4a-latm";
	private static final int AUDIO_SAMPLE_RATE = 44100;
	private static final int AUDIO_CHANNELS = 1;

	private final GLCapture capture;

	private VideoFormatAndroid videoFormat;
	private int frameWidth;
	private int frameHeight;

	private volatile boolean started;

	public VideoCapturer(Context context, IProgressListener listener) {
		capture = new GLCapture(new AndroidMediaObjectFactory(context), listener);
	}

	/**
	 * Width and height of the recorded frames, frames per second and bit rate in kbytes.
	 */
	public void configure(int width, int height, int frameRate, int bitRate) {
		frameWidth = width;
		frameHeight = height;
		videoFormat = new VideoFormatAndroid(VIDEO_MIME_TYPE, width, height);
		videoFormat.setVideoBitRateInKBytes(bitRate);
		videoFormat.setVideoFrameRate(frameRate);
	}

	public void start(String path, boolean recordAudio) throws IOException {
		capture.setTargetFile(path);
		capture.setTargetVideoFormat(videoFormat);
		if (recordAudio) {
			capture.setTargetAudioFormat(new AudioFormatAndroid(AUDIO_MIME_TYPE, AUDIO_SAMPLE_RATE, AUDIO_CHANNELS));
		}
		capture.start();
		started = true;
	}

	public void stop() {
		started = false;
		capture.stop();
	}

	public boolean isStarted() {
		return started;
	}

	public int getFrameWidth() {
		return frameWidth;
	}

	public int getFrameHeight() {
		return frameHeight;
	}

	/**
	 * Returns false while not recording; otherwise the frame drawn until endCaptureFrame() goes
	 * to the video.
	 */
	public boolean beginCaptureFrame() {
		if (!started)
			return false;
		capture.beginCaptureFrame();
		return true;
	}

	public void endCaptureFrame() {
		capture.endCaptureFrame();
	}
}
