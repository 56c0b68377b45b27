/*
 * Listener told when playback starts or stops, with a numeric state.
 */
package com.bridanix.fm.bridanix.models.player;

public interface PlaybackStatusListener {
    void onPlaybackChanged(boolean playing, int state);
}
