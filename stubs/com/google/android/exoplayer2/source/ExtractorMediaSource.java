/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only the members this project calls.
 * Playback itself goes through android.media.MediaPlayer (see SimpleExoPlayer).
 */
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;

/** A progressive media file at a URI; SimpleExoPlayer hands the URI to MediaPlayer. */
public final class ExtractorMediaSource implements MediaSource {

	public interface EventListener {
		void onLoadError(IOException error);
	}

	public static final class Factory {

		private final DataSource.Factory dataSourceFactory;

		public Factory(DataSource.Factory dataSourceFactory) {
			this.dataSourceFactory = dataSourceFactory;
		}

		public ExtractorMediaSource createMediaSource(Uri uri, Handler eventHandler, EventListener eventListener) {
			return new ExtractorMediaSource(uri, dataSourceFactory, eventHandler, eventListener);
		}
	}

	public final Uri uri;
	public final DataSource.Factory dataSourceFactory;
	private final Handler eventHandler;
	private final EventListener eventListener;

	private ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory, Handler eventHandler, EventListener eventListener) {
		this.uri = uri;
		this.dataSourceFactory = dataSourceFactory;
		this.eventHandler = eventHandler;
		this.eventListener = eventListener;
	}

	/** Reports a load error to the source's listener on its handler. */
	public void notifyLoadError(final IOException error) {
		if (eventHandler == null || eventListener == null)
			return;
		eventHandler.post(new Runnable() {
			@Override
			public void run() {
				eventListener.onLoadError(error);
			}
		});
	}
}
