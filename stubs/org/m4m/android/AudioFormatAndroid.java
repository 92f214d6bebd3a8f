/*
 * Stand-in for Intel INDE Media for Mobile (org.m4m): only the members this project calls.
 * The stand-in records no sound: the audio format is accepted but nothing is captured for it.
 */
package org.m4m.android;

public class AudioFormatAndroid {
	public AudioFormatAndroid(String mimeType, int sampleRate, int channelCount) {
	}
}
