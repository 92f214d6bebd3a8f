/*
 * Drives one ExoPlayerWrapper through an int state field plus pending flags. load creates the
 * player through the subclass's createPlayer, registers this object as its listener and keeps
 * playback held. The real start or hold happens in onStateChanged when the player reports READY,
 * using the stored playWhenReady, startPosition and pausePending. seekAndPlay, pause and
 * getCurrentPosition refuse to act while state is 5 (set by the constructor and unload) or 6 (set
 * after errors). A ReentrantLock guards player creation, release and most playback calls.
 */
package com.galtelix.roar.player;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.galtelix.roar.player.core.ExoPlayerWrapper;
import com.google.android.exoplayer2.Player;

import java.util.concurrent.locks.ReentrantLock;

public abstract class BasePlayer implements PlayerListener {

	private static final String LOG_TAG = "AbsMediaPlayerHelper";

	private ExoPlayerWrapper mediaPlayer = null;

	/**
	 * The value is 5 after construction or unload, 6 after a failure, 3 once playback starts, and
	 * 1 after pausing or reaching the end; seekAndPlay also checks for 0.
	 */
	private int state;
	private PlayerEvents.PlaybackStartListener listener;
	private boolean playWhenReady;
	private boolean loadPending;
	/**
	 * Set when pause is called before the player is usable. On READY it takes priority over
	 * loadPending.
	 */
	private boolean pausePending;
	/**
	 * Defaults to -1; only values above 0 cause a seek when a load completes.
	 */
	private int startPosition;
	private int pendingRetries;

	// Locks protecting some of the operations that must happen atomically
	private ReentrantLock lock;

	public BasePlayer() {
		this.state = 5;
		this.playWhenReady = false;
		this.startPosition = -1;
		this.pendingRetries = 0;
		this.lock = null;
		this.lock = new ReentrantLock();
	}

	public void setPlaybackStartListener(PlayerEvents.PlaybackStartListener trackableListener) {
		this.listener = trackableListener;
	}

	@Override
	public void onStateChanged(boolean playWhenReady, int playbackState) {
		switch (playbackState) {
			case Player.STATE_READY:
				if (pausePending) {
					// A pause requested during loading wins: the player holds at 1 ms, and both
					// flags are cleared so later READY events take the plain branch.
					mediaPlayer.seekTo(1L);
					mediaPlayer.setPlayWhenReady(false);
					state = 1;
					pausePending = false;
					loadPending = false;
				} else if (loadPending) {
					if (this.playWhenReady) {
						if (startPosition > 0) {
							mediaPlayer.seekTo(startPosition);
						}
						mediaPlayer.setPlayWhenReady(true);
						if (listener != null) {
							listener.onStarted();
						}
						state = 3;
					} else {
						mediaPlayer.seekTo(1L);
						mediaPlayer.setPlayWhenReady(false);
						state = 1;
					}
					loadPending = false;
				} else {
					// The parameter shadows the field, so this reapplies the flag the player
					// itself reported, not the value given to load.
					mediaPlayer.setPlayWhenReady(playWhenReady);
				}
				break;
			case Player.STATE_BUFFERING:
				break;
			// Reached only when the source ends, which with looping means after Integer.MAX_VALUE
			// repeats. The player rewinds to 1 ms and holds.
			case Player.STATE_ENDED:
				mediaPlayer.seekTo(1L);
				mediaPlayer.setPlayWhenReady(false);
				state = 1;
				break;
			case Player.STATE_IDLE:
				break;
			default:
				break;
		}
	}

	@Override
	public void onError(Exception e) {
		pausePending = false;
		// Just show an error and unload the player
		Log.e(LOG_TAG, "Error while opening the file. " +
				"Unloading the media player " + "(" + e.getMessage() + ")");
		// unload sets state to 5, so the error state 6 must be assigned after it.
		unload();
		state = 6;

	}

	public boolean release() {
		unload();
		mediaPlayer = null;
		return true;
	}


	/**
	 * Returns false only for an empty URI or when creating the player fails. seekPosition is
	 * stored even when a player already exists.
	 */
	public boolean load(Context context, String uriString, boolean playWhenReady, boolean looping, int seekPosition) {
		if (TextUtils.isEmpty(uriString))
			return false;

		// Clearing this here means a pause only takes effect if it is called after load.
		this.pausePending = false;

		this.lock.lock();

		// A new player is built only when none exists and state is not 4. Otherwise this call just
		// updates startPosition.
		if ((this.state != 4) && (this.mediaPlayer == null)) {
			// Creates the MediaPlayer
			try {
				mediaPlayer = createPlayer(context,uriString,looping);
				mediaPlayer.addListener(this);
				mediaPlayer.setPlayWhenReady(false);
				this.playWhenReady = playWhenReady;
				this.loadPending = true;
			} catch (Exception e) {
				Log.e(LOG_TAG, "Error while creating the MediaPlayer: " + e.toString());
				this.state = 6;
				// There is no finally block, so this early return must release the lock itself.
				lock.unlock();
				return false;
			}
		} else {
			Log.d(LOG_TAG, "Already loaded");
		}

		this.startPosition = seekPosition;

		this.lock.unlock();
		return true;
	}

	public boolean unload() {
		this.lock.lock();
		this.pausePending = false;

		if (this.mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}

		this.lock.unlock();
		this.state = 5;
		return true;
	}

	public int getState() {
		return this.state;
	}

	public boolean seekAndPlay(int seekPosition) {
		if ((this.state == 5) || (this.state == 6)) {
			Log.d(LOG_TAG, "Cannot play this video if it is not ready");
			this.pausePending = false;
			return false;
		}

		this.lock.lock();

		// A seekPosition of -1 means keep the current position.
		if (seekPosition != -1) {
			try {
				mediaPlayer.seekTo(seekPosition);
			} catch (Exception e) {
				Log.e(LOG_TAG, "Could not seek to position");
			}
		} else if (this.state == 0) {
			// Reset to the beginning
			try {
				mediaPlayer.seekTo(0);
			} catch (Exception e) {
				Log.e(LOG_TAG, "Could not seek to position");
			}
		}

		try {
			mediaPlayer.setPlayWhenReady(true);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Could not start playback");
		}

		this.state = 3;
		this.lock.unlock();

		return true;
	}

	public boolean pause() {
		if ((this.state == 5) || (this.state == 6)) {
			// Records the request for the next READY event and returns false. load clears it, so
			// it only matters after load.
			this.pausePending = true;
			return false;
		}

		boolean ret = true;
		this.lock.lock();

		// isPlaying reports the play-when-ready flag, so an already held player makes this return
		// false.
		if ((this.mediaPlayer != null) && (this.mediaPlayer.isPlaying())) {
			try {
				this.mediaPlayer.setPlayWhenReady(false);
			} catch (Exception e) {
				Log.e(LOG_TAG, "Could not pause playback");
			}

			this.state = 1;
		} else {
			ret = false;
		}

		this.lock.unlock();

		return ret;
	}

	/**
	 * Returns -1 when no player is usable. Otherwise it returns the player's millisecond position
	 * narrowed to int.
	 */
	public int getCurrentPosition() {
		if ((this.state == 5) || (this.state == 6)) {
			return -1;
		}

		this.lock.lock();

		int curPos = -1;

		if (this.mediaPlayer != null)
			curPos = (int) mediaPlayer.getCurrentPosition();

		this.lock.unlock();
		return curPos;
	}

	protected abstract ExoPlayerWrapper createPlayer(Context context, String uriString, boolean looping);

	public ExoPlayerWrapper getMediaPlayer(){
		return mediaPlayer;
	}
}
