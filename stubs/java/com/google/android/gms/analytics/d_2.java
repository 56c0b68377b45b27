package com.google.android.gms.analytics;

/** STAND-IN for the analytics library's event hit builder. */
public final class d_2 extends HitBuilder {
    public d_2() {
        super("event");
    }

    /** The action. */
    public d_2 c(String action) {
        fields.put("action", action);
        return this;
    }

    /** The category. */
    public d_2 d(String category) {
        fields.put("category", category);
        return this;
    }

    /** The label. */
    public d_2 e(String label) {
        fields.put("label", label);
        return this;
    }
}
