/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only the members this project calls.
 * Playback itself goes through android.media.MediaPlayer (see SimpleExoPlayer).
 */
package com.google.android.exoplayer2.upstream;

import android.content.Context;

/** Local files and content go straight to MediaPlayer; network URIs use the base factory. */
public final class DefaultDataSourceFactory implements DataSource.Factory {

	public final DataSource.Factory baseDataSourceFactory;

	public DefaultDataSourceFactory(Context context, TransferListener<? super DataSource> listener, DataSource.Factory baseDataSourceFactory) {
		this.baseDataSourceFactory = baseDataSourceFactory;
	}
}
