/*
 * Builds a plain-text send intent, wraps it in the system chooser and starts it. It then reports a
 * SHARE event with the station name and the track title.
 */
package com.bridanix.fm.bridanix.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.bridanix.fm.bridanix.BridanixApplication;
import com.bridanix.fm.bridanix.analytics.AnalyticsEvent;

/**
 * Shares a track through the system's share chooser, with the station's share page.
 */
public class ShareHelper {
    private final Context context;

    public ShareHelper(Context context) {
        this.context = context;
    }

    public void share(TrackInfo track, Station station) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, station.getDisplayName());
        // The text reads "Artist - Song", then a space, then the station's share URL.
        send.putExtra(Intent.EXTRA_TEXT, track.getDisplayTitle() + " " + station.shareUrl);
        Intent chooser = Intent.createChooser(send, null);
        // Starting an activity from a non-activity context requires a new task.
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
        BridanixApplication.getInstance().sendEvent(AnalyticsEvent.SHARE.toString(), station.name,
                track.getDisplayTitle());
    }
}
