package a.a.a.a.r0;

/** STAND-IN for the media player library's DefaultTrackSelector: a stream has one audio track. */
public class b_2 {
}
