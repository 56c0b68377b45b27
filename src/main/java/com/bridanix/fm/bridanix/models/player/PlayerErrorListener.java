package com.bridanix.fm.bridanix.models.player;

import android.util.Log;

import com.bridanix.fm.bridanix.BridanixApplication;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

/**
 * Listens to player events only to report playback errors. Unexpected, source and renderer
 * failures are logged with their cause's message and sent to the application's exception reporter.
 * The other callbacks have empty bodies.
 */
public class PlayerErrorListener implements Player.EventListener {
    @Override
    public void onSeekProcessed() {

    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // Any other type is silently ignored.
        switch (error.type) {
            // Each case reads the cause through the accessor for its own type. ExoPlayer's
            // accessors throw IllegalStateException when the type does not match, so each case and
            // its getter must stay paired.
            case ExoPlaybackException.TYPE_UNEXPECTED:
                // something went wrong
                Log.e("ExoPlayerListener",
                        "error TYPE_UNEXPECTED: " + error.getUnexpectedException().getMessage());
                // The whole ExoPlaybackException is reported, not just its cause, so the error
                // type stays with the report.
                BridanixApplication.getInstance().sendException(error);
                break;
            case ExoPlaybackException.TYPE_SOURCE:
                // ошибка связи
                Log.e("ExoPlayerListener",
                        "error TYPE_SOURCE: " + error.getSourceException().getMessage());
                BridanixApplication.getInstance().sendException(error);
                break;
            case ExoPlaybackException.TYPE_RENDERER:
                // ошибка декодирования
                Log.e("ExoPlayerListener",
                        "error TYPE_RENDERER: " + error.getRendererException().getMessage());
                BridanixApplication.getInstance().sendException(error);
                break;
        }
    }

    /**
     * The empty callbacks below exist only to satisfy the listener interface; nothing reacts to
     * timeline, parameter, position, mode, loading or track changes.
     */
    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

    @Override
    public void onPositionDiscontinuity(int reason) {

    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {

    }
}
