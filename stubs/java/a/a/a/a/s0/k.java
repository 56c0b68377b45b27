package a.a.a.a.s0;

/** STAND-IN for the media player library's DefaultBandwidthMeter: nothing is measured. */
public class k {
}
