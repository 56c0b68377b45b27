package a.a.a.a;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import a.a.a.a.p0.e_2;
import a.a.a.a.s0.DataSource;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * STAND-IN for the media player library's SimpleExoPlayer (its 2.9 line, under the names the app
 * uses). A plain player that decodes nothing and makes no sound, as the machine has no audio
 * device: it opens the prepared media source through the source's data source factory and reads
 * the stream on a background thread, so whatever the data source does with the bytes (such as
 * reading ICY metadata) really happens. It keeps volume and play-when-ready, reports each change
 * of play-when-ready or state (1 idle, 2 buffering, 3 ready, 4 ended) and each error to its
 * listeners on the main thread, and hands a new audio session id to its audio listeners each time
 * a stream opens.
 */
public class f0 implements y {
    private static int lastAudioSessionId;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<y.a_2> listeners = new CopyOnWriteArrayList<>();
    private final List<a.a.a.a.i0.e_2> audioListeners = new CopyOnWriteArrayList<>();
    private float volume = 1f;
    private boolean playWhenReady;
    private int playbackState = 1;
    private Loading loading;

    f0(Context context) {
    }

    /** The volume, 0 to 1. */
    public float Q() {
        return volume;
    }

    /** Sets the volume, 0 to 1. */
    public void U(float volume) {
        this.volume = volume;
    }

    /** Adds an audio listener. */
    public void N(a.a.a.a.i0.e_2 listener) {
        audioListeners.add(listener);
    }

    /** Prepares the media source: the stream is opened and read from now on. */
    public void S(e_2 mediaSource) {
        cancelLoading();
        loading = new Loading(mediaSource);
        setPlaybackState(2);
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
    public void d(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            this.playWhenReady = playWhenReady;
            notifyState();
        }
    }

    @Override
    public void stop() {
        cancelLoading();
        setPlaybackState(1);
    }

    /** Releases the player: the stream is no longer read and no listener hears from it again. */
    public void release() {
        cancelLoading();
        listeners.clear();
        audioListeners.clear();
    }

    @Override
    public int y() {
        return 0;
    }

    @Override
    public void q(y.a_2 listener) {
        listeners.add(listener);
    }

    @Override
    public void w(y.a_2 listener) {
        listeners.remove(listener);
    }

    private void setPlaybackState(int state) {
        if (playbackState != state) {
            playbackState = state;
            notifyState();
        }
    }

    private void notifyState() {
        for (y.a_2 listener : listeners) {
            listener.d(playWhenReady, playbackState);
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
        private final e_2 mediaSource;
        private final DataSource dataSource;
        private volatile boolean cancelled;

        Loading(e_2 mediaSource) {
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
                    int audioSessionId = ++lastAudioSessionId;
                    for (a.a.a.a.i0.e_2 listener : audioListeners) {
                        listener.b(audioSessionId);
                    }
                    setPlaybackState(3);
                });
                onMain(() -> notifyLoading(true));
                byte[] buffer = new byte[4096];
                while (!cancelled && dataSource.read(buffer, 0, buffer.length) != -1) {
                    // The bytes would go to the decoder; this player has none.
                }
                onMain(() -> {
                    notifyLoading(false);
                    setPlaybackState(4);
                });
            } catch (IOException e) {
                onMain(() -> fail(h.source(e)));
            } catch (RuntimeException e) {
                onMain(() -> fail(h.unexpected(e)));
            } finally {
                closeSource();
            }
        }

        private void fail(h error) {
            for (y.a_2 listener : listeners) {
                listener.m(error);
            }
            setPlaybackState(1);
        }

        private void notifyLoading(boolean isLoading) {
            for (y.a_2 listener : listeners) {
                listener.D(isLoading);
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
