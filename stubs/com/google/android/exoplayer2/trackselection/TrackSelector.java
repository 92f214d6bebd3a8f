/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only the members this project calls.
 * Playback itself goes through android.media.MediaPlayer (see SimpleExoPlayer).
 */
package com.google.android.exoplayer2.trackselection;

/** MediaPlayer picks its own tracks; the selector is only passed along. */
public abstract class TrackSelector {
}
