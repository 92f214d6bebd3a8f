/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only the members this project calls.
 * Playback itself goes through android.media.MediaPlayer (see SimpleExoPlayer).
 */
package com.google.android.exoplayer2;

/** Only named in Player.EventListener.onTimelineChanged; the stand-in never reports a timeline. */
public abstract class Timeline {
}
