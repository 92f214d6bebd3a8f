package com.galtelix.roar.player.core;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.view.Surface;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.audio.d;
import com.google.android.exoplayer2.b.c;
import com.google.android.exoplayer2.c.g;
import com.google.android.exoplayer2.f;
import com.google.android.exoplayer2.o;
import com.google.android.exoplayer2.p;
import com.google.android.exoplayer2.source.h;
import com.google.android.exoplayer2.source.t;
import com.google.android.exoplayer2.u;
import com.google.android.exoplayer2.upstream.e;
import com.google.android.exoplayer2.upstream.i;
import com.google.android.exoplayer2.upstream.k;
import com.google.android.exoplayer2.upstream.m;
import com.google.android.exoplayer2.v;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One instance serves one URI. BasePlayer creates a new wrapper for each load and drops it after
 * release().
 */
public class ExoPlayerWrapper implements p.a {

    /**
     * Static, so every instance shares one meter for data loading and track selection.
     */
    private static final i bandwidthMeter = new i();
    private static final CookieManager cookieManager = new CookieManager();

    static {
        // Cookies are accepted only from the server that set them.
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    private final u player;
    private final Handler handler;
    private Surface surface;
    private e.a dataSourceFactory;
    private com.google.android.exoplayer2.b.e trackSelector;
    private PlaybackListener listener;

    /**
     * Copy-on-write lets listeners be added while callbacks iterate without a
     * ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();


    public ExoPlayerWrapper(Context context, Surface surface, String uri, boolean looping) {

        dataSourceFactory = new k(
                context,
                bandwidthMeter,
                new m(
                        "ROAR User Agent",
                        bandwidthMeter
                )
        );
        // Handler() binds to the calling thread's Looper, so construct this on a thread that has
        // one.
        handler = new Handler();

        // Installs the process-wide default once; later instances find the same static manager
        // already set.
        if (CookieHandler.getDefault() != cookieManager) {
            CookieHandler.setDefault(cookieManager);
        }

        // 2. Create a default TrackSelector
        com.google.android.exoplayer2.b.a.a_2 videoTrackSelectionFactory =
                new com.google.android.exoplayer2.b.a.a_2(bandwidthMeter);
        trackSelector = new c(videoTrackSelectionFactory);

        // 3. Create the player
        player = f.a(context, trackSelector);

        listener = new PlaybackListener(trackSelector);
        player.a((p.a) listener);
        player.a(this);
        player.a((d) listener);
        player.a((g) listener);

        player.a(surface);

        // A value of 1 plays the source once.
        int loopNumber = looping ? Integer.MAX_VALUE : 1; // Integer.MAX_VALUE will loop the video forever

        // Prepare the player with the source.
        final com.google.android.exoplayer2.source.f videoSource = new com.google.android.exoplayer2.source.f.a(
                dataSourceFactory).a(Uri.parse(uri), handler, listener);

        player.a(new h(videoSource, loopNumber));

    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        player.a(playWhenReady);
    }

    public void seekTo(long seek) {
        player.a(seek);
    }

    /**
     * BasePlayer sets its reference to null after this and never reuses the instance.
     */
    public void release() {
        surface = null;
        player.b();
    }

    public long getCurrentPosition() {
        return player.e();
    }

    public boolean isPlaying() {
        return player.a();
    }

    @Override
    public void a(v timeline, Object manifest) {

    }

    @Override
    public void a(t trackGroups, com.google.android.exoplayer2.b.g trackSelections) {

    }

    @Override
    public void a(boolean isLoading) {

    }

    @Override
    public void a(boolean playWhenReady, int playbackState) {
        // Every state change goes to all listeners in the order they were added.
        for (Listener listener : listeners) {
            listener.onStateChanged(playWhenReady, playbackState);
        }
    }

    @Override
    public void b_(int repeatMode) {

    }

    @Override
    public void a() {

    }

    @Override
    public void a(o playbackParameters) {

    }

    @Override
    public void a(ExoPlaybackException error) {
        // Errors reach every listener; BasePlayer reacts by unloading.
        for (Listener listener : listeners) {
            listener.onError(error);
        }
    }

    public void setVolume(float volume) {
        player.a(volume);
    }

    public interface Listener {
        void onError(Exception e);

        void onStateChanged(boolean playWhenReady, int playbackState);
    }
}
