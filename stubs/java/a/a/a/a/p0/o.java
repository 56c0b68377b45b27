package a.a.a.a.p0;

/** STAND-IN for the media player library's TrackGroupArray, which the app's listeners ignore. */
public final class o {
}
