/*
 * Keeps one process-wide object that lazily creates and caches Google Analytics trackers by
 * target. initialize must be called exactly once before getInstance: calling getInstance first, or
 * initialize a second time, throws IllegalStateException. getTracker builds the APP tracker from
 * the R.xml.app_tracker configuration on its first request and returns the cached one afterwards.
 * Both static methods and getTracker are synchronized.
 */
package com.bridanix.fm.bridanix;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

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
    private final Map<TrackerTarget, Tracker> trackers = new HashMap<>();

    /**
     * Stores the application context rather than the caller's context, so the long-lived singleton
     * does not hold on to an activity.
     */
    private AnalyticsTrackers(Context context) {
        this.appContext = context.getApplicationContext();
    }

    public synchronized Tracker getTracker(TrackerTarget trackerId) {
        if(!trackers.containsKey(trackerId)) {
            Tracker tracker;
            switch(trackerId) {
                case APP: {
                    tracker = GoogleAnalytics.getInstance(appContext).newTracker(R.xml.app_tracker);
                    trackers.put(trackerId, tracker);
                    break;
                }
                // Reached only by an enum value that has no case above. Nothing is cached, so
                // every call with that value throws again.
                default: throw new IllegalArgumentException("Unhandled analytics target " + trackerId);
            }
        }
        return this.trackers.get(trackerId);
    }

}
