package com.bridanix.fm.bridanix.models.player;

/**
 * Minimal control over playback: fading it in and asking whether it is active.
 */
public interface PlaybackCallback {
    void fadeIn();

    boolean isPlaying();
}
