/*
 * Sets up analytics when the app starts and offers helpers that send events, exceptions and screen
 * views through the single APP tracker. onCreate publishes the static instance and initializes
 * AnalyticsTrackers, so getInstance and every send helper work only after the application has been
 * created. Each helper fetches the cached tracker, builds a hit and sends it.
 */
package com.bridanix.fm.bridanix;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;

public class BridanixApplication extends Application {
    private static BridanixApplication instance;

    public static synchronized BridanixApplication getInstance() {
        return instance;
    }

    public synchronized Tracker getTracker() {
        return AnalyticsTrackers.getInstance().getTracker(AnalyticsTrackers.TrackerTarget.APP);
    }

    public void sendEvent(String category, String action, String label) {
        Tracker tracker = this.getTracker();
        HitBuilders.EventBuilder event = new HitBuilders.EventBuilder();
        event.setCategory(category);
        event.setAction(action);
        event.setLabel(label);
        tracker.send(event.build());
    }

    public void sendException(Exception exception) {
        // A null exception sends nothing.
        if(exception != null) {
            Tracker tracker = this.getTracker();
            HitBuilders.ExceptionBuilder event = new HitBuilders.ExceptionBuilder();
            // The description is built from the current thread's name and the exception. The hit
            // is always marked non-fatal.
            StandardExceptionParser parser = new StandardExceptionParser(this, null);
            String message = parser.getDescription(Thread.currentThread().getName(), exception);
            event.setDescription(message);
            event.setFatal(false);
            tracker.send(event.build());
        }
    }

    public void sendScreenView(String screenName) {
        Tracker t = this.getTracker();
        // The screen name is set on the tracker itself, so it also stays attached to later hits
        // sent through that tracker.
        t.setScreenName(screenName);
        t.send(new HitBuilders.ScreenViewBuilder().build());
        // Asks Google Analytics to dispatch queued hits immediately instead of waiting for its
        // periodic dispatch.
        GoogleAnalytics.getInstance(this).dispatchLocalHits();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AnalyticsTrackers.initialize(this);
        // Creates the APP tracker eagerly, so later getTracker calls find it already cached.
        AnalyticsTrackers.getInstance().getTracker(AnalyticsTrackers.TrackerTarget.APP);
    }
}
