/*
 * Holds callback interfaces. BasePlayer calls onStarted when a loaded player starts.
 */
package com.galtelix.roar.player;

public final class PlayerEvents {
	public interface PlaybackStartListener {
		void onStarted();
	}
}
