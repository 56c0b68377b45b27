package com.google.android.exoplayer2;

/** STAND-IN for the media player library's ControlDispatcher, through which controls act. */
public interface ControlDispatcher {
    boolean dispatchStop(Player player, boolean reset);

    boolean dispatchSetPlayWhenReady(Player player, boolean playWhenReady);

    /** Seek to a window and position. */
    boolean dispatchSeekTo(Player player, int windowIndex, long positionMs);
}
