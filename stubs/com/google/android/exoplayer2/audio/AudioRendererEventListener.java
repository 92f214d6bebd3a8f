/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2): only the members this project calls.
 * Playback itself goes through android.media.MediaPlayer (see SimpleExoPlayer).
 */
package com.google.android.exoplayer2.audio;

/** The stand-in renders no audio itself (MediaPlayer does), so it reports no renderer events. */
public interface AudioRendererEventListener {
}
