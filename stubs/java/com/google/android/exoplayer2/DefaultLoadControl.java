package com.google.android.exoplayer2;

/** STAND-IN for the media player library's DefaultLoadControl: the player reads as data comes. */
public class DefaultLoadControl {
}
