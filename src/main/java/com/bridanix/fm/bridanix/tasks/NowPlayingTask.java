package com.bridanix.fm.bridanix.tasks;

import android.os.AsyncTask;

import com.bridanix.fm.bridanix.data.HttpFetcher;
import com.bridanix.fm.bridanix.data.Station;
import com.bridanix.fm.bridanix.data.TrackInfo;
import com.bridanix.fm.bridanix.json.SongPlayJsonAdapter;
import com.bridanix.fm.bridanix.models.player.NotificationDescriptionAdapter;
import com.bridanix.fm.bridanix.models.player.PlayerListener;
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;
import com.google.android.exoplayer2.ui.PlayerNotificationManager;

import org.json.JSONObject;

/**
 * Fetches now-playing JSON for one station off the main thread and pushes the parsed track to the
 * listener, notification adapter, notification manager and media session on the main thread.
 */
public class NowPlayingTask extends AsyncTask<String, Void, String> {
    private final Station station;
    private PlayerListener listener;
    private NotificationDescriptionAdapter adapter;
    private PlayerNotificationManager notificationManager;
    private MediaSessionConnector controller;

    public NowPlayingTask(Station station, PlayerListener listener, NotificationDescriptionAdapter adapter,
            PlayerNotificationManager notificationManager, MediaSessionConnector controller) {
        this.station = station;
        this.listener = listener;
        this.adapter = adapter;
        this.notificationManager = notificationManager;
        this.controller = controller;
    }

    @Override
    protected String doInBackground(String... strings) {
        // The URL fetched is the station's titleUrl field; the task's execute arguments are
        // ignored.
        return new HttpFetcher().fetch(station.titleUrl.toString());
    }

    @Override
    protected void onPostExecute(String data) {
        try {
            JSONObject json = new JSONObject(data);
            TrackInfo track = new SongPlayJsonAdapter().parse(json);
            // A null track leaves every consumer unchanged, and any parse failure, including null
            // data from the fetch, is only printed.
            if (track != null) {
                listener.onTrackInfo(track);
                adapter.setNowPlaying(station, track);
                notificationManager.invalidate();
                controller.invalidateMediaSessionMetadata();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
