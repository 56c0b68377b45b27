package com.bridanix.fm.bridanix.data;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens this app's page in the store, or on the store's web site when no store app is there.
 */
public class RateAppLauncher {
    private final Context context;

    public RateAppLauncher(Context context) {
        this.context = context;
    }

    public void launch() {
        String id = context.getPackageName();
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id));
        // A market: URI resolves only where a store app is installed; otherwise the store's web
        // page is opened.
        if (store.resolveActivity(context.getPackageManager()) == null) {
            store = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + id));
        }
        // Needed because the context need not be an activity.
        store.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(store);
    }

    /** The review is written on the same store page. */
    public void requestReview() {
        launch();
    }
}
