package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

/** STAND-IN for the analytics library's Tracker: logs each hit, with the screen it belongs to. */
public final class j {
    private String screenName;

    j() {
    }

    /** Sets the screen of the following hits. */
    public void e0(String screenName) {
        this.screenName = screenName;
    }

    /** Sends a hit. */
    public void b0(Map<String, String> hit) {
        Log.i(c_2.TAG, "screen=" + screenName + " " + hit);
    }
}
