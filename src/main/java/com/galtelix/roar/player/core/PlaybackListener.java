/*
 * Receives player, renderer and extractor-source callbacks and turns each overridden one into a
 * log line: routine events go out at debug level, and player and load failures at error level with
 * the exception attached. Nothing is retried or changed in response. The track selector is kept
 * only to name its class when tracks change.
 */
package com.galtelix.roar.player.core;

import android.util.Log;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.io.IOException;

/**
 * Logs what the player and its media source report. ExoPlayerWrapper registers one per player.
 */
public class PlaybackListener implements Player.EventListener, AudioRendererEventListener,
        VideoRendererEventListener, ExtractorMediaSource.EventListener {

    private static final String TAG = "PlaybackListener";

    /**
     * Only its class name is used, in the tracks-changed log line.
     */
    private final MappingTrackSelector trackSelector;

    /**
     * The selector must not be null, because onTracksChanged calls getClass on it.
     */
    public PlaybackListener(MappingTrackSelector trackSelector) {
        this.trackSelector = trackSelector;
    }

    /**
     * The debug handlers ignore their arguments except the ones they print.
     */
    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest) {
        Log.d(TAG, "timelineChanged");
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        Log.d(TAG, "tracksChanged, selected by " + trackSelector.getClass().getSimpleName());
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        Log.d(TAG, "loading [" + isLoading + "]");
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // playbackState is logged as the raw int the player passes, not as a named state.
        Log.d(TAG, "state [" + playWhenReady + ", " + playbackState + "]");
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
        Log.d(TAG, "repeatMode [" + repeatMode + "]");
    }

    @Override
    public void onPositionDiscontinuity() {
        Log.d(TAG, "positionDiscontinuity");
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        Log.d(TAG, "playbackParameters changed");
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // The failure is only logged. Recovering, or telling the user, is left to whoever owns the
        // player.
        Log.e(TAG, "playerFailed", error);
    }

    @Override
    public void onLoadError(IOException error) {
        // Reports an IOException from the extractor media source. As with player errors, the
        // failure is only logged.
        Log.e(TAG, "loadError", error);
    }
}
