package com.google.android.exoplayer2;

/** STAND-IN for the media player library's Timeline, which the app's listeners receive and ignore. */
public final class Timeline {
}
