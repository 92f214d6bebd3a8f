/*
 * Stand-in for Intel INDE Media for Mobile (org.m4m): only the members this project calls.
 */
package org.m4m.android;

import org.m4m.domain.Resolution;

public class VideoFormatAndroid {
	private final String mimeType;
	private final Resolution frameSize;
	private int bitRateInKBytes;
	private int frameRate;

	public VideoFormatAndroid(String mimeType, int width, int height) {
		this.mimeType = mimeType;
		this.frameSize = new Resolution(width, height);
	}

	public Resolution getVideoFrameSize() {
		return frameSize;
	}

	public void setVideoBitRateInKBytes(int bitRate) {
		this.bitRateInKBytes = bitRate;
	}

	public void setVideoFrameRate(int frameRate) {
		this.frameRate = frameRate;
	}
}
