package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;

/** STAND-IN for the media player library's DataSource: what the player reads a stream through. */
public interface DataSource {
    /** Opens the uri; returns the length, or -1 when unknown. */
    long open(Uri uri) throws IOException;

    /** Reads up to length bytes; -1 at the end. */
    int read(byte[] buffer, int offset, int length) throws IOException;

    void close() throws IOException;

    interface Factory {
        DataSource createDataSource();
    }
}
