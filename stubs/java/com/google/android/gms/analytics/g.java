package com.google.android.gms.analytics;

/** STAND-IN for the analytics library's screen view hit builder. */
public final class g extends HitBuilder {
    public g() {
        super("screenview");
    }
}
