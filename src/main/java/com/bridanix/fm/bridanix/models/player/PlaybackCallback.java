package com.bridanix.fm.bridanix.models.player;

/**
 * Minimal control over playback: stopping it and asking whether it is active.
 */
public interface PlaybackCallback {
    void stop();

    boolean isPlaying();
}
