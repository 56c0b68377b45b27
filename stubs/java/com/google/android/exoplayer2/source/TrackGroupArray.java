package com.google.android.exoplayer2.source;

/** STAND-IN for the media player library's TrackGroupArray, which the app's listeners ignore. */
public final class TrackGroupArray {
}
