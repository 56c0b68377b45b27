package com.google.android.exoplayer2.trackselection;

/** STAND-IN for the media player library's DefaultTrackSelector: a stream has one audio track. */
public class DefaultTrackSelector {
}
