package a.a.a.a;

/** STAND-IN for the media player library's Timeline, which the app's listeners receive and ignore. */
public final class g0 {
}
