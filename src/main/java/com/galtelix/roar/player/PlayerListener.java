/*
 * Lets player classes receive ExoPlayerWrapper error and state callbacks.
 */
package com.galtelix.roar.player;

import com.galtelix.roar.player.core.ExoPlayerWrapper;

public interface PlayerListener extends ExoPlayerWrapper.Listener {
}
