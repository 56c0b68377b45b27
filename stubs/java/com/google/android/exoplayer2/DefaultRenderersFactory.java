package com.google.android.exoplayer2;

import android.content.Context;

/** STAND-IN for the media player library's DefaultRenderersFactory: the player renders nothing. */
public class DefaultRenderersFactory {
    final Context context;

    public DefaultRenderersFactory(Context context) {
        this.context = context;
    }
}
