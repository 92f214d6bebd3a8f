/*
 * Concrete BasePlayer whose wrapper has no video surface, so it plays media without rendering
 * video. Volume changes go straight to the wrapper.
 */
package com.galtelix.roar.player.exo;

import android.content.Context;

import com.galtelix.roar.player.BasePlayer;
import com.galtelix.roar.player.core.ExoPlayerWrapper;

public class ExoBackend extends BasePlayer {

	@Override
	protected ExoPlayerWrapper createPlayer(Context context, String uriString, boolean looping) {
		return new ExoPlayerWrapper(context, null, uriString, looping);
	}

	public void setVolume(float volume){
		// Call only while a player is loaded, because getMediaPlayer is null before load and after
		// unload or release.
		getMediaPlayer().setVolume(volume);
	}
}
