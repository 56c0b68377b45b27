package com.google.android.exoplayer2.upstream;

/** STAND-IN for the media player library's DefaultBandwidthMeter: nothing is measured. */
public class DefaultBandwidthMeter {
}
