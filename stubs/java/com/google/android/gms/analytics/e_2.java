package com.google.android.gms.analytics;

/** STAND-IN for the analytics library's exception hit builder. */
public final class e_2 extends HitBuilder {
    public e_2() {
        super("exception");
    }

    /** The description. */
    public e_2 c(String description) {
        fields.put("description", description);
        return this;
    }

    /** Whether it was fatal. */
    public e_2 d(boolean fatal) {
        fields.put("fatal", String.valueOf(fatal));
        return this;
    }
}
