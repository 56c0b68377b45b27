package a.a.a.a;

import a.a.a.a.r0.b_2;

/** STAND-IN for the media player library's ExoPlayerFactory. */
public final class j {
    private j() {
    }

    /** A new player. */
    public static f0 a(g renderersFactory, b_2 trackSelector, e_2 loadControl) {
        return new f0(renderersFactory.context);
    }
}
