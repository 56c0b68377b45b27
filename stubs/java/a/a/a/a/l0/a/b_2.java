package a.a.a.a.l0.a;

import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import a.a.a.a.y;

/**
 * STAND-IN for the media player library's MediaSessionConnector (its 2.9 line, under the names the
 * app uses). It routes the media session's callbacks to the playback controller and the queue
 * navigator given to it, keeps the session's playback state in step with the player, and sets the
 * session's metadata from the metadata provider.
 */
public final class b_2 {
    private final MediaSessionCompat mediaSession;
    private final g playbackController;
    private final e_2 metadataProvider;
    private j queueNavigator;
    private y player;
    private final y.a_2 playerListener = new y.a_2() {
        @Override
        public void d(boolean playWhenReady, int playbackState) {
            updatePlaybackState();
        }
    };

    public b_2(MediaSessionCompat mediaSession, g playbackController, e_2 metadataProvider) {
        this.mediaSession = mediaSession;
        this.playbackController = playbackController;
        this.metadataProvider = metadataProvider;
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
    }

    /** Sets the queue navigator. */
    public void v(j queueNavigator) {
        this.queueNavigator = queueNavigator;
    }

    /**
     * Sets the player that the session controls, or null to detach. Preparing from the session is
     * not offered: the app hands in no preparer.
     */
    public void u(y player, Object playbackPreparer) {
        if (this.player != null) {
            this.player.w(playerListener);
        }
        this.player = player;
        if (player == null) {
            mediaSession.setCallback(null);
            return;
        }
        player.q(playerListener);
        mediaSession.setCallback(new SessionCallback());
        if (queueNavigator != null) {
            queueNavigator.g(player);
        }
        updatePlaybackState();
        x();
    }

    /** Sets the session's metadata again from the provider. */
    public void x() {
        if (player != null) {
            mediaSession.setMetadata(metadataProvider.a(player));
        }
    }

    private void updatePlaybackState() {
        int state;
        switch (player.getPlaybackState()) {
            case 2:
                state = PlaybackStateCompat.STATE_BUFFERING;
                break;
            case 3:
                state = player.getPlayWhenReady() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
                break;
            case 4:
                state = PlaybackStateCompat.STATE_STOPPED;
                break;
            default:
                state = PlaybackStateCompat.STATE_NONE;
        }
        long actions = playbackController.f(player);
        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder().setState(state, 0, 1f);
        if (queueNavigator != null) {
            actions |= queueNavigator.s(player);
            builder.setActiveQueueItemId(queueNavigator.w(player));
        }
        mediaSession.setPlaybackState(builder.setActions(actions).build());
    }

    private class SessionCallback extends MediaSessionCompat.Callback {
        @Override
        public void onPlay() {
            playbackController.a(player);
        }

        @Override
        public void onPause() {
            playbackController.j(player);
        }

        @Override
        public void onStop() {
            playbackController.q(player);
        }

        @Override
        public void onFastForward() {
            playbackController.h(player);
        }

        @Override
        public void onRewind() {
            playbackController.m(player);
        }

        @Override
        public void onSeekTo(long positionMs) {
            playbackController.x(player, positionMs);
        }

        @Override
        public void onSetRepeatMode(int repeatMode) {
            playbackController.l(player, repeatMode);
        }

        @Override
        public void onSetShuffleMode(int shuffleMode) {
            playbackController.o(player, shuffleMode);
        }

        @Override
        public void onCommand(String command, Bundle extras, ResultReceiver cb) {
            playbackController.r(player, command, extras, cb);
            if (queueNavigator != null) {
                queueNavigator.r(player, command, extras, cb);
            }
        }

        @Override
        public void onSkipToNext() {
            if (queueNavigator != null) {
                queueNavigator.n(player);
            }
        }

        @Override
        public void onSkipToPrevious() {
            if (queueNavigator != null) {
                queueNavigator.b(player);
            }
        }

        @Override
        public void onSkipToQueueItem(long id) {
            if (queueNavigator != null) {
                queueNavigator.e(player, id);
            }
        }
    }

    /** Handles the session's playback controls. */
    public interface g {
        /** The playback actions offered. */
        long f(y player);

        /** Play. */
        void a(y player);

        /** Pause. */
        void j(y player);

        /** Stop. */
        void q(y player);

        /** Fast forward. */
        void h(y player);

        /** Rewind. */
        void m(y player);

        /** Seek to a position. */
        void x(y player, long positionMs);

        void l(y player, int repeatMode);

        void o(y player, int shuffleMode);

        /** A custom command. */
        void r(y player, String command, Bundle extras, ResultReceiver cb);

        /** The custom commands handled. */
        String[] u();
    }

    /** Gives the session's metadata. */
    public interface e_2 {
        MediaMetadataCompat a(y player);
    }

    /** Handles the session's queue navigation. */
    public interface j {
        /** The queue navigation actions offered. */
        long s(y player);

        /** The active queue item's id. */
        long w(y player);

        /** The player's timeline changed. */
        void g(y player);

        /** The player's current window changed. */
        void t(y player);

        /** Skip to the next item. */
        void n(y player);

        /** Skip to the previous item. */
        void b(y player);

        /** Skip to a queue item. */
        void e(y player, long id);

        /** A custom command. */
        void r(y player, String command, Bundle extras, ResultReceiver cb);

        /** The custom commands handled. */
        String[] u();
    }
}
