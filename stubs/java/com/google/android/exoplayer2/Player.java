package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

/**
 * STAND-IN for the media player library's Player interface (its 2.9 line): the registry serves
 * only other versions, whose API differs.
 */
public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    /**
     * Only part of the library's Player interface is declared here.
     */
    int getPlaybackState();

    boolean getPlayWhenReady();

    void setPlayWhenReady(boolean playWhenReady);

    void stop();

    /** The current window index: one media source is one window. */
    int getCurrentWindowIndex();

    void addListener(EventListener listener);

    void removeListener(EventListener listener);

    /** Player events, delivered on the main thread; every method has an empty default. */
    interface EventListener {
        default void onPlayerStateChanged(boolean playWhenReady, int playbackState) {}

        default void onPlayerError(ExoPlaybackException error) {}

        default void onLoadingChanged(boolean isLoading) {}

        default void onSeekProcessed() {}

        default void onTimelineChanged(Timeline timeline, Object manifest, int reason) {}

        default void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {}

        default void onPositionDiscontinuity(int reason) {}

        default void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {}

        default void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {}

        default void onRepeatModeChanged(int repeatMode) {}
    }
}
