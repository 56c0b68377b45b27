package a.a.a.a;

/** STAND-IN for the media player library's DefaultLoadControl: the player reads as data comes. */
public class e_2 {
}
