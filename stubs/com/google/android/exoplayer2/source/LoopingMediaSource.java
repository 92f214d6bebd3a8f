/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only the members this project calls.
 * Playback itself goes through android.media.MediaPlayer (see SimpleExoPlayer).
 */
package com.google.android.exoplayer2.source;

/** Plays the wrapped source loopCount times (Integer.MAX_VALUE: forever). */
public final class LoopingMediaSource implements MediaSource {

	public final MediaSource childSource;
	public final int loopCount;

	public LoopingMediaSource(MediaSource childSource, int loopCount) {
		this.childSource = childSource;
		this.loopCount = loopCount;
	}
}
