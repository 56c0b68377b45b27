package com.google.android.exoplayer2.trackselection;

/** STAND-IN for the media player library's TrackSelectionArray, which the app's listeners ignore. */
public final class TrackSelectionArray {
}
