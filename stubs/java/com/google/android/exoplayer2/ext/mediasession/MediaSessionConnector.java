package com.google.android.exoplayer2.ext.mediasession;

import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.google.android.exoplayer2.Player;

/**
 * STAND-IN for the media player library's MediaSessionConnector (its 2.9 line). It routes the
 * media session's callbacks to the playback controller and the queue navigator given to it, keeps
 * the session's playback state in step with the player, and sets the session's metadata from the
 * metadata provider.
 */
public final class MediaSessionConnector {
    private final MediaSessionCompat mediaSession;
    private final PlaybackController playbackController;
    private final MediaMetadataProvider metadataProvider;
    private QueueNavigator queueNavigator;
    private Player player;
    private final Player.EventListener playerListener = new Player.EventListener() {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            updatePlaybackState();
        }
    };

    public MediaSessionConnector(MediaSessionCompat mediaSession, PlaybackController playbackController,
            MediaMetadataProvider metadataProvider) {
        this.mediaSession = mediaSession;
        this.playbackController = playbackController;
        this.metadataProvider = metadataProvider;
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
    }

    public void setQueueNavigator(QueueNavigator queueNavigator) {
        this.queueNavigator = queueNavigator;
    }

    /**
     * Sets the player that the session controls, or null to detach. Preparing from the session is
     * not offered: the app hands in no preparer.
     */
    public void setPlayer(Player player, Object playbackPreparer) {
        if (this.player != null) {
            this.player.removeListener(playerListener);
        }
        this.player = player;
        if (player == null) {
            mediaSession.setCallback(null);
            return;
        }
        player.addListener(playerListener);
        mediaSession.setCallback(new SessionCallback());
        if (queueNavigator != null) {
            queueNavigator.onTimelineChanged(player);
        }
        updatePlaybackState();
        invalidateMediaSessionMetadata();
    }

    /** Sets the session's metadata again from the provider. */
    public void invalidateMediaSessionMetadata() {
        if (player != null) {
            mediaSession.setMetadata(metadataProvider.getMetadata(player));
        }
    }

    private void updatePlaybackState() {
        int state;
        switch (player.getPlaybackState()) {
            case Player.STATE_BUFFERING:
                state = PlaybackStateCompat.STATE_BUFFERING;
                break;
            case Player.STATE_READY:
                state = player.getPlayWhenReady() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
                break;
            case Player.STATE_ENDED:
                state = PlaybackStateCompat.STATE_STOPPED;
                break;
            default:
                state = PlaybackStateCompat.STATE_NONE;
        }
        long actions = playbackController.getSupportedPlaybackActions(player);
        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder().setState(state, 0, 1f);
        if (queueNavigator != null) {
            actions |= queueNavigator.getSupportedQueueNavigatorActions(player);
            builder.setActiveQueueItemId(queueNavigator.getActiveQueueItemId(player));
        }
        mediaSession.setPlaybackState(builder.setActions(actions).build());
    }

    private class SessionCallback extends MediaSessionCompat.Callback {
        @Override
        public void onPlay() {
            playbackController.onPlay(player);
        }

        @Override
        public void onPause() {
            playbackController.onPause(player);
        }

        @Override
        public void onStop() {
            playbackController.onStop(player);
        }

        @Override
        public void onFastForward() {
            playbackController.onFastForward(player);
        }

        @Override
        public void onRewind() {
            playbackController.onRewind(player);
        }

        @Override
        public void onSeekTo(long positionMs) {
            playbackController.onSeekTo(player, positionMs);
        }

        @Override
        public void onSetRepeatMode(int repeatMode) {
            playbackController.onSetRepeatMode(player, repeatMode);
        }

        @Override
        public void onSetShuffleMode(int shuffleMode) {
            playbackController.onSetShuffleMode(player, shuffleMode);
        }

        @Override
        public void onCommand(String command, Bundle extras, ResultReceiver cb) {
            playbackController.onCommand(player, command, extras, cb);
            if (queueNavigator != null) {
                queueNavigator.onCommand(player, command, extras, cb);
            }
        }

        @Override
        public void onSkipToNext() {
            if (queueNavigator != null) {
                queueNavigator.onSkipToNext(player);
            }
        }

        @Override
        public void onSkipToPrevious() {
            if (queueNavigator != null) {
                queueNavigator.onSkipToPrevious(player);
            }
        }

        @Override
        public void onSkipToQueueItem(long id) {
            if (queueNavigator != null) {
                queueNavigator.onSkipToQueueItem(player, id);
            }
        }
    }

    /** Handles the session's playback controls. */
    public interface PlaybackController {
        long getSupportedPlaybackActions(Player player);

        void onPlay(Player player);

        void onPause(Player player);

        void onStop(Player player);

        void onFastForward(Player player);

        void onRewind(Player player);

        void onSeekTo(Player player, long positionMs);

        void onSetRepeatMode(Player player, int repeatMode);

        void onSetShuffleMode(Player player, int shuffleMode);

        /** A custom command. */
        void onCommand(Player player, String command, Bundle extras, ResultReceiver cb);

        /** The custom commands handled. */
        String[] getCommands();
    }

    /** Gives the session's metadata. */
    public interface MediaMetadataProvider {
        MediaMetadataCompat getMetadata(Player player);
    }

    /** Handles the session's queue navigation. */
    public interface QueueNavigator {
        long getSupportedQueueNavigatorActions(Player player);

        long getActiveQueueItemId(Player player);

        void onTimelineChanged(Player player);

        void onCurrentWindowIndexChanged(Player player);

        void onSkipToNext(Player player);

        void onSkipToPrevious(Player player);

        void onSkipToQueueItem(Player player, long id);

        /** A custom command. */
        void onCommand(Player player, String command, Bundle extras, ResultReceiver cb);

        /** The custom commands handled. */
        String[] getCommands();
    }
}
