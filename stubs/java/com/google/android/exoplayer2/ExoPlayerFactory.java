package com.google.android.exoplayer2;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

/** STAND-IN for the media player library's ExoPlayerFactory. */
public final class ExoPlayerFactory {
    private ExoPlayerFactory() {
    }

    public static SimpleExoPlayer newSimpleInstance(DefaultRenderersFactory renderersFactory,
            DefaultTrackSelector trackSelector, DefaultLoadControl loadControl) {
        // Ignores the track selector and load control, which the library's player uses.
        return new SimpleExoPlayer(renderersFactory.context);
    }
}
