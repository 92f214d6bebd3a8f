/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only the members this project calls.
 * Playback itself goes through android.media.MediaPlayer (see SimpleExoPlayer).
 */
package com.google.android.exoplayer2.upstream;

/** Holds the user agent that SimpleExoPlayer sends with http(s) requests. */
public final class DefaultHttpDataSourceFactory implements DataSource.Factory {

	public final String userAgent;

	public DefaultHttpDataSourceFactory(String userAgent, TransferListener<? super DataSource> listener) {
		this.userAgent = userAgent;
	}
}
