package a.a.a.a;

/**
 * STAND-IN for the media player library's Player interface (its 2.9 line, under the names the app
 * uses): the registry serves only other versions, whose API differs. States: 1 idle, 2 buffering,
 * 3 ready, 4 ended.
 */
public interface y {
    int getPlaybackState();

    boolean getPlayWhenReady();

    /** Sets play-when-ready. */
    void d(boolean playWhenReady);

    void stop();

    /** The current window index: one media source is one window. */
    int y();

    /** Adds a listener. */
    void q(a_2 listener);

    /** Removes a listener. */
    void w(a_2 listener);

    /** Player events, delivered on the main thread; every method has an empty default. */
    interface a_2 {
        /** Play-when-ready or the playback state changed. */
        default void d(boolean playWhenReady, int playbackState) {}

        /** Playback failed. */
        default void m(h error) {}

        /** Loading started or stopped. */
        default void D(boolean isLoading) {}

        default void p() {}

        default void l(g0 timeline, Object manifest, int reason) {}

        default void c(w playbackParameters) {}

        default void f(int reason) {}

        default void e(boolean shuffleModeEnabled) {}

        default void A(a.a.a.a.p0.o trackGroups, a.a.a.a.r0.f_2 trackSelections) {}

        default void onRepeatModeChanged(int repeatMode) {}
    }
}
