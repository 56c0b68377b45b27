package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * STAND-IN for the media player library's SimpleExoPlayer (its 2.9 line). A plain player that
 * decodes nothing and makes no sound, as the machine has no audio device: it opens the prepared media source through the source's data source factory and reads
 * the stream on a background thread, so whatever the data source does with the bytes (such as
 * reading ICY metadata) really happens. It keeps volume and play-when-ready, reports each change
 * of play-when-ready or state (1 idle, 2 buffering, 3 ready, 4 ended) and each error to its
 * listeners on the main thread, and hands a new audio session id to its audio listeners each time
 * a stream opens.
 */
public class SimpleExoPlayer implements Player {
    private static int lastAudioSessionId;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    private final List<AudioRendererEventListener> audioListeners = new CopyOnWriteArrayList<>();
    private float volume = 1f;
    private boolean playWhenReady;
    private int playbackState = STATE_IDLE;
    private Loading loading;

    /**
     * The context is ignored; the library builds its renderers from it.
     */
    SimpleExoPlayer(Context context) {
    }

    /** The volume, 0 to 1. */
    public float getVolume() {
        return volume;
    }

    /** Sets the volume, 0 to 1. */
    public void setVolume(float volume) {
        // Only stored; unlike the library, nothing here plays at that volume.
        this.volume = volume;
    }

    public void addAudioDebugListener(AudioRendererEventListener listener) {
        audioListeners.add(listener);
    }

    /** Prepares the media source: the stream is opened and read from now on. */
    public void prepare(ExtractorMediaSource mediaSource) {
        cancelLoading();
        loading = new Loading(mediaSource);
        setPlaybackState(STATE_BUFFERING);
        loading.start();
    }

    @Override
    public int getPlaybackState() {
        return playbackState;
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            this.playWhenReady = playWhenReady;
            notifyState();
        }
    }

    @Override
    public void stop() {
        cancelLoading();
        setPlaybackState(STATE_IDLE);
    }

    /** Releases the player: the stream is no longer read and no listener hears from it again. */
    public void release() {
        cancelLoading();
        listeners.clear();
        audioListeners.clear();
    }

    @Override
    public int getCurrentWindowIndex() {
        return 0;
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    private void setPlaybackState(int state) {
        if (playbackState != state) {
            playbackState = state;
            notifyState();
        }
    }

    private void notifyState() {
        for (EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }

    private void cancelLoading() {
        if (loading != null) {
            loading.cancel();
            loading = null;
        }
    }

    /** One prepared stream, read on its own thread until it ends, fails or is cancelled. */
    private class Loading extends Thread {
        private final ExtractorMediaSource mediaSource;
        private final DataSource dataSource;
        private volatile boolean cancelled;

        Loading(ExtractorMediaSource mediaSource) {
            super("player-loading");
            setDaemon(true);
            this.mediaSource = mediaSource;
            this.dataSource = mediaSource.dataSourceFactory.createDataSource();
        }

        void cancel() {
            cancelled = true;
            interrupt();
            closeSource();
        }

        @Override
        public void run() {
            try {
                dataSource.open(mediaSource.uri);
                onMain(() -> {
                    // Ids count up from 1 across all players, not taken from a platform audio
                    // track as in the library.
                    int audioSessionId = ++lastAudioSessionId;
                    for (AudioRendererEventListener listener : audioListeners) {
                        listener.onAudioSessionId(audioSessionId);
                    }
                    setPlaybackState(STATE_READY);
                });
                onMain(() -> notifyLoading(true));
                byte[] buffer = new byte[4096];
                while (!cancelled && dataSource.read(buffer, 0, buffer.length) != -1) {
                    // The bytes would go to the decoder; this player has none.
                }
                onMain(() -> {
                    notifyLoading(false);
                    setPlaybackState(STATE_ENDED);
                });
            } catch (IOException e) {
                onMain(() -> fail(ExoPlaybackException.createForSource(e)));
            } catch (RuntimeException e) {
                onMain(() -> fail(ExoPlaybackException.createForUnexpected(e)));
            } finally {
                closeSource();
            }
        }

        private void fail(ExoPlaybackException error) {
            for (EventListener listener : listeners) {
                listener.onPlayerError(error);
            }
            setPlaybackState(STATE_IDLE);
        }

        private void notifyLoading(boolean isLoading) {
            for (EventListener listener : listeners) {
                listener.onLoadingChanged(isLoading);
            }
        }

        /** Runs the action on the main thread unless this stream was cancelled by then. */
        private void onMain(Runnable action) {
            if (!cancelled) {
                mainHandler.post(() -> {
                    if (!cancelled) {
                        action.run();
                    }
                });
            }
        }

        private void closeSource() {
            try {
                dataSource.close();
            } catch (IOException e) {
                // Already closed.
            }
        }
    }
}
