package a.a.a.a;

/** STAND-IN for the media player library's ControlDispatcher, through which controls act. */
public interface c_2 {
    /** Stop. */
    boolean a(y player, boolean reset);

    /** Set play-when-ready. */
    boolean b(y player, boolean playWhenReady);

    /** Seek to a window and position. */
    boolean c(y player, int windowIndex, long positionMs);
}
