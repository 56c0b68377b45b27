package com.bridanix.fm.bridanix;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide holder for analytics trackers. initialize must be called exactly once, before
 * getInstance.
 */
public final class AnalyticsTrackers {

    public static enum TrackerTarget {
        APP
    }

    private static AnalyticsTrackers instance = null;

    public static synchronized AnalyticsTrackers getInstance() {
        if (AnalyticsTrackers.instance == null) {
            throw new IllegalStateException("Call initialize() before getInstance()");
        }
        return AnalyticsTrackers.instance;
    }

    public static synchronized void initialize(Context context) {
        if (AnalyticsTrackers.instance != null) {
            throw new IllegalStateException("Extra call to initialize analytics trackers");
        }
        AnalyticsTrackers.instance = new AnalyticsTrackers(context);
    }

    private final Context appContext;
    private final Map<TrackerTarget, com.google.android.gms.analytics.j> trackers = new HashMap<>();

    private AnalyticsTrackers(Context context) {
        // Only the application context is kept, so no activity is leaked.
        this.appContext = context.getApplicationContext();
    }

    /**
     * Lazily creates and caches one tracker per target. Later calls return the same instance.
     */
    public synchronized com.google.android.gms.analytics.j getTracker(TrackerTarget trackerId) {
        if(!trackers.containsKey(trackerId)) {
            com.google.android.gms.analytics.j tracker;
            switch(trackerId) {
                case APP: {
                    tracker = com.google.android.gms.analytics.c_2.k(appContext).n(R.xml.app_tracker);
                    trackers.put(trackerId, tracker);
                    break;
                }
                default: throw new IllegalArgumentException("Unhandled analytics target " + trackerId);
            }
        }
        return this.trackers.get(trackerId);
    }

}
