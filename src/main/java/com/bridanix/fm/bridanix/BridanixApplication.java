package com.bridanix.fm.bridanix;

import android.app.Application;

/**
 * Global access point. getInstance returns null until onCreate has run.
 */
public class BridanixApplication extends Application {
    private static BridanixApplication instance;

    public static synchronized BridanixApplication getInstance() {
        return instance;
    }

    public synchronized com.google.android.gms.analytics.j getTracker() {
        return AnalyticsTrackers.getInstance().getTracker(AnalyticsTrackers.TrackerTarget.APP);
    }

    public void sendEvent(String category, String action, String label) {
        com.google.android.gms.analytics.j tracker = this.getTracker();
        com.google.android.gms.analytics.d_2 event = new com.google.android.gms.analytics.d_2();
        event.d(category);
        event.c(action);
        event.e(label);
        // The event is sent through the single APP tracker.
        tracker.b0(event.a());
    }

    public void sendException(Exception exception) {
        // A null exception is silently ignored.
        if(exception != null) {
            com.google.android.gms.analytics.j tracker = this.getTracker();
            com.google.android.gms.analytics.e_2 event = new com.google.android.gms.analytics.e_2();
            com.google.android.gms.analytics.i handler = new com.google.android.gms.analytics.i(this, null);
            // Builds a description of the exception tagged with the current thread's name. The
            // event is marked as non-fatal.
            String message = handler.a(Thread.currentThread().getName(), exception);
            event.c(message);
            event.d(false);
            tracker.b0(event.a());
        }
    }

    public void sendScreenView(String screenName) {
        com.google.android.gms.analytics.j t = this.getTracker();
        t.e0(screenName);
        t.b0(new com.google.android.gms.analytics.g().a());
        // Asks the analytics instance to send queued hits now rather than waiting.
        com.google.android.gms.analytics.c_2.k(this).h();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any other component calls getInstance.
        instance = this;
        AnalyticsTrackers.initialize(this);
        // Creates the APP tracker eagerly so the first event does not pay its setup cost.
        AnalyticsTrackers.getInstance().getTracker(AnalyticsTrackers.TrackerTarget.APP);
    }
}
