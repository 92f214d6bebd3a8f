/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only the members this project calls.
 * Playback itself goes through android.media.MediaPlayer (see SimpleExoPlayer).
 */
package com.google.android.exoplayer2;

import java.io.IOException;

public final class ExoPlaybackException extends Exception {

	private ExoPlaybackException(Throwable cause) {
		super(cause);
	}

	public static ExoPlaybackException createForSource(IOException cause) {
		return new ExoPlaybackException(cause);
	}
}
