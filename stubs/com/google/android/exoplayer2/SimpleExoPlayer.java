/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only the members this project calls.
 * SimpleExoPlayer plays through android.media.MediaPlayer and reports its state changes
 * (idle, buffering, ready, ended) and errors to the registered Player.EventListeners.
 */
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Of the listener callbacks, this stub only ever calls onPlayerStateChanged and onPlayerError;
 * ExoPlayer also reports onTimelineChanged, onTracksChanged, onLoadingChanged and
 * onPositionDiscontinuity.
 */
public class SimpleExoPlayer implements Player {

	private final Context context;
	private final Handler handler;
	private final MediaPlayer mediaPlayer = new MediaPlayer();
	private final CopyOnWriteArraySet<EventListener> listeners = new CopyOnWriteArraySet<>();

	private ExtractorMediaSource source;
	private boolean playWhenReady;
	private int playbackState = STATE_IDLE;
	private boolean prepared;
	private boolean released;
	private int loopsLeft;
	private long pendingSeekMs;

	SimpleExoPlayer(Context context) {
		this.context = context.getApplicationContext();
		// Events go to the thread that made the player, as ExoPlayer does.
		Looper looper = Looper.myLooper();
		this.handler = new Handler(looper != null ? looper : Looper.getMainLooper());
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				if (released)
					return;
				prepared = true;
				if (pendingSeekMs > 0)
					mediaPlayer.seekTo((int) pendingSeekMs);
				if (playWhenReady)
					mediaPlayer.start();
				setPlaybackState(STATE_READY);
			}
		});
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (released)
					return;
				// Each repeat of a finite loop restarts MediaPlayer without any event, whereas
				// ExoPlayer reports onPositionDiscontinuity at each loop boundary.
				if (loopsLeft == Integer.MAX_VALUE || --loopsLeft > 0) {
					mediaPlayer.seekTo(0);
					mediaPlayer.start();
				} else {
					setPlaybackState(STATE_ENDED);
				}
			}
		});
		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				reportError(new IOException("MediaPlayer error " + what + ", " + extra));
				return true;
			}
		});
	}

	public void addListener(EventListener listener) {
		listeners.add(listener);
	}

	/** MediaPlayer renders the audio itself, so there are no renderer events to report. */
	public void setAudioDebugListener(AudioRendererEventListener listener) {
	}

	/** MediaPlayer renders the video itself, so there are no renderer events to report. */
	public void setVideoDebugListener(VideoRendererEventListener listener) {
	}

	public void setVideoSurface(Surface surface) {
		mediaPlayer.setSurface(surface);
	}

	public void prepare(MediaSource mediaSource) {
		int loopCount = 1;
		if (mediaSource instanceof LoopingMediaSource) {
			loopCount = ((LoopingMediaSource) mediaSource).loopCount;
			mediaSource = ((LoopingMediaSource) mediaSource).childSource;
		}
		loopsLeft = loopCount;
		// Any source other than an ExtractorMediaSource, bare or inside one LoopingMediaSource,
		// fails this cast with ClassCastException; ExoPlayer accepts any MediaSource.
		source = (ExtractorMediaSource) mediaSource;
		mediaPlayer.setLooping(loopCount == Integer.MAX_VALUE);
		try {
			mediaPlayer.setDataSource(context, source.uri, headersFor(source));
		} catch (IOException | RuntimeException e) {
			reportError(e instanceof IOException ? (IOException) e : new IOException(e));
			return;
		}
		setPlaybackState(STATE_BUFFERING);
		mediaPlayer.prepareAsync();
	}

	public void setPlayWhenReady(boolean playWhenReady) {
		if (this.playWhenReady == playWhenReady)
			return;
		this.playWhenReady = playWhenReady;
		if (prepared && !released) {
			if (playWhenReady && playbackState != STATE_ENDED)
				mediaPlayer.start();
			else if (!playWhenReady && mediaPlayer.isPlaying())
				mediaPlayer.pause();
		}
		for (EventListener listener : listeners)
			listener.onPlayerStateChanged(playWhenReady, playbackState);
	}

	public boolean getPlayWhenReady() {
		return playWhenReady;
	}

	public void seekTo(long positionMs) {
		if (!prepared || released) {
			pendingSeekMs = positionMs;
			return;
		}
		mediaPlayer.seekTo((int) positionMs);
		// A seek here changes the state only from ended to ready, with no buffering step;
		// ExoPlayer goes to STATE_BUFFERING on a seek.
		if (playbackState == STATE_ENDED) {
			loopsLeft = 1;
			if (playWhenReady)
				mediaPlayer.start();
			setPlaybackState(STATE_READY);
		}
	}

	public long getCurrentPosition() {
		if (!prepared || released)
			return pendingSeekMs;
		return mediaPlayer.getCurrentPosition();
	}

	public void setVolume(float audioVolume) {
		if (!released)
			mediaPlayer.setVolume(audioVolume, audioVolume);
	}

	public void release() {
		released = true;
		handler.removeCallbacksAndMessages(null);
		mediaPlayer.release();
		listeners.clear();
	}

	private void setPlaybackState(final int state) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (released || playbackState == state)
					return;
				playbackState = state;
				for (EventListener listener : listeners)
					listener.onPlayerStateChanged(playWhenReady, state);
			}
		});
	}

	private void reportError(final IOException cause) {
		if (source != null)
			source.notifyLoadError(cause);
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (released)
					return;
				playbackState = STATE_IDLE;
				ExoPlaybackException error = ExoPlaybackException.createForSource(cause);
				for (EventListener listener : listeners)
					listener.onPlayerError(error);
			}
		});
	}

	/** The user agent from the http data source factory, for network URIs. */
	private static Map<String, String> headersFor(ExtractorMediaSource source) {
		Map<String, String> headers = new HashMap<>();
		String scheme = source.uri.getScheme();
		if (!"http".equals(scheme) && !"https".equals(scheme))
			return headers;
		DataSource.Factory factory = source.dataSourceFactory;
		if (factory instanceof DefaultDataSourceFactory)
			factory = ((DefaultDataSourceFactory) factory).baseDataSourceFactory;
		if (factory instanceof DefaultHttpDataSourceFactory)
			headers.put("User-Agent", ((DefaultHttpDataSourceFactory) factory).userAgent);
		return headers;
	}
}
