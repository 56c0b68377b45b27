package a.a.a.a.j0;

/** STAND-IN for the media player library's DecoderCounters, which the app ignores. */
public final class d_2 {
}
