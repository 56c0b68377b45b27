/*
 * Turns one played-song history entry into a TrackInfo, never marked as new, and then sets its
 * play date. Any missing field or bad image URL is logged and reported, and the caller gets null.
 */
package com.bridanix.fm.bridanix.json;

import android.util.Log;

import com.bridanix.fm.bridanix.BridanixApplication;
import com.bridanix.fm.bridanix.data.TrackInfo;

import java.net.URL;

import org.json.JSONObject;

public class SongHistoryJsonAdapter {
    public TrackInfo parse(final JSONObject songJson) {
        TrackInfo song = null;

        try {
            final String band = songJson.getString("artist");
            final String name = songJson.getString("title");
            final URL url = new URL("http:" + songJson.getString("image"));

            song = new TrackInfo(band, name, url, false);
            song.setDate(songJson.getString("date_played"));
        } catch (final Exception e) {
            Log.e("SongHistoryJsonAdapter", "Error while parse json of song: " + e.toString());
            // Discards a track that was already built when setDate failed, so no half-filled
            // result escapes.
            song = null;
            BridanixApplication.getInstance().sendException(e);
        }

        return song;
    }
}
