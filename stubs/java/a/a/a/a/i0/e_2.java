package a.a.a.a.i0;

import a.a.a.a.j0.d_2;
import a.a.a.a.n;

/** STAND-IN for the media player library's AudioRendererEventListener. */
public interface e_2 {
    /** The audio session id of the renderer's new audio track. */
    void b(int audioSessionId);

    void g(d_2 counters);

    void j(d_2 counters);

    void C(String decoderName, long elapsedRealtimeMs, long initializationDurationMs);

    void x(int bufferSize, long bufferedDurationUs, long elapsedSinceLastFeedMs);

    void t(n format);
}
