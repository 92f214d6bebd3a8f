/*
 * Builds and owns one SimpleExoPlayer that starts preparing its source as soon as the constructor
 * runs. The data source handles local and HTTP URIs, an adaptive track selector shares a static
 * bandwidth meter, and the source is wrapped in LoopingMediaSource. The wrapper registers itself
 * and a PlaybackListener on the player. Of the player callbacks, it forwards only state changes
 * and errors, to every Listener added. The constructor also installs a shared CookieManager as the
 * process-wide cookie handler. The playback control methods delegate directly to the player.
 */
package com.galtelix.roar.player.core;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.view.Surface;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.Timeline;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.concurrent.CopyOnWriteArrayList;

public class ExoPlayerWrapper implements Player.EventListener {

    /**
     * Static, so bandwidth estimates from earlier players shape track selection in later ones.
     */
    private static final DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
    private static final CookieManager cookieManager = new CookieManager();

    static {
        // Runs once when the class loads: cookies are accepted only from the server that set them.
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    private final SimpleExoPlayer player;
    private final Handler handler;
    private Surface surface;
    private DataSource.Factory dataSourceFactory;
    private com.google.android.exoplayer2.trackselection.MappingTrackSelector trackSelector;
    private PlaybackListener listener;

    /**
     * Copy-on-write lists let a listener be added while a callback loop is running, because each
     * loop iterates a snapshot. Adding the same listener twice makes it receive every event twice.
     */
    private CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();


    public ExoPlayerWrapper(Context context, Surface surface, String uri, boolean looping) {

        // DefaultDataSourceFactory serves file, asset and content URIs itself and hands network
        // URIs to the HTTP factory, which sends the given user agent.
        dataSourceFactory = new DefaultDataSourceFactory(
                context,
                bandwidthMeter,
                new DefaultHttpDataSourceFactory(
                        "ROAR User Agent",
                        bandwidthMeter
                )
        );
        // A no-argument Handler binds to the calling thread's Looper, so this constructor must run
        // on a thread that has one.
        handler = new Handler();

        // CookieHandler's default is process-wide, so this also affects other HTTP traffic in the
        // app. It is replaced only when it is not already the shared manager.
        if (CookieHandler.getDefault() != cookieManager) {
            CookieHandler.setDefault(cookieManager);
        }

        // Create a default TrackSelector
        com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory videoTrackSelectionFactory =
                new com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory(bandwidthMeter);
        trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);

        // Create the player
        player = ExoPlayerFactory.newSimpleInstance(context, trackSelector);

        listener = new PlaybackListener(trackSelector);
        player.addListener(listener);
        player.addListener(this);
        player.setAudioDebugListener(listener);
        player.setVideoDebugListener(listener);

        // A null surface, as ExoBackend passes, means no video is rendered.
        player.setVideoSurface(surface);

        // With looping false the count is 1 and the media plays once. With looping true the source
        // repeats Integer.MAX_VALUE times.
        int loopNumber = looping ? Integer.MAX_VALUE : 1; // Integer.MAX_VALUE will loop the video forever

        // Prepare the player with the source.
        final com.google.android.exoplayer2.source.ExtractorMediaSource videoSource = new com.google.android.exoplayer2.source.ExtractorMediaSource.Factory(
                dataSourceFactory).createMediaSource(Uri.parse(uri), handler, listener);

        // prepare starts loading right away. The state and error callbacks forwarded below report
        // its progress.
        player.prepare(new LoopingMediaSource(videoSource, loopNumber));

    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        player.setPlayWhenReady(playWhenReady);
    }

    public void seekTo(long seek) {
        player.seekTo(seek);
    }

    /**
     * The released player cannot be reused. BasePlayer drops its reference and builds a new
     * wrapper on the next load.
     */
    public void release() {
        surface = null;
        player.release();
    }

    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    /**
     * This reports the play-when-ready flag, so it stays true while buffering or after the end
     * until the flag is cleared.
     */
    public boolean isPlaying() {
        return player.getPlayWhenReady();
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest) {

    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, com.google.android.exoplayer2.trackselection.TrackSelectionArray trackSelections) {

    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        for (Listener listener : listeners) {
            listener.onStateChanged(playWhenReady, playbackState);
        }
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {

    }

    @Override
    public void onPositionDiscontinuity() {

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // Playback errors reach listeners as a plain Exception.
        for (Listener listener : listeners) {
            listener.onError(error);
        }
    }

    public void setVolume(float volume) {
        player.setVolume(volume);
    }

    /**
     * Callback contract for owners of this wrapper. Both methods are called from the player's
     * event callbacks.
     */
    public interface Listener {
        void onError(Exception e);

        void onStateChanged(boolean playWhenReady, int playbackState);
    }
}
