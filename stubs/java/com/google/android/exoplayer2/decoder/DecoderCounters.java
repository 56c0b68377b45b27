package com.google.android.exoplayer2.decoder;

/** STAND-IN for the media player library's DecoderCounters, which the app ignores. */
public final class DecoderCounters {
}
