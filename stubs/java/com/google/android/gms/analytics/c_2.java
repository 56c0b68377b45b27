package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

/**
 * STAND-IN for the analytics library's GoogleAnalytics entry point (play-services-analytics is not
 * served). No hit leaves the machine: each tracker logs its hits under the tag "Analytics".
 */
public final class c_2 {
    static final String TAG = "Analytics";
    private static c_2 instance;

    private c_2() {
    }

    /** The instance. */
    public static synchronized c_2 k(Context context) {
        if (instance == null) {
            instance = new c_2();
        }
        return instance;
    }

    /** A new tracker for the configuration in the given XML resource. */
    public j n(int configResId) {
        return new j();
    }

    /** Sends the queued hits: hits are logged when sent, so none are queued. */
    public void h() {
        Log.d(TAG, "dispatch");
    }
}
