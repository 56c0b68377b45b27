package a.a.a.a.r0;

/** STAND-IN for the media player library's TrackSelectionArray, which the app's listeners ignore. */
public final class f_2 {
}
