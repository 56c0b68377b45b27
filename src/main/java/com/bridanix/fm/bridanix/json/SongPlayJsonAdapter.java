/*
 * Turns the JSON for the song now playing into a TrackInfo, taking the "is_new" flag from the
 * data. Any missing field or bad image URL is logged and reported, and null is returned.
 */
package com.bridanix.fm.bridanix.json;

import android.util.Log;

import com.bridanix.fm.bridanix.BridanixApplication;
import com.bridanix.fm.bridanix.data.TrackInfo;

import java.net.URL;

import org.json.JSONObject;

public class SongPlayJsonAdapter {
    public TrackInfo parse(final JSONObject songJson) {
        TrackInfo song = null;

        try {
            final String band = songJson.getString("artist");
            final String name = songJson.getString("song");
            final URL url = new URL("http:" + songJson.getString("image"));
            // getBoolean also accepts the strings "true" and "false"; any other value throws and
            // yields null.
            final boolean isNew = songJson.getBoolean("is_new");

            song = new TrackInfo(band, name, url, isNew);
        } catch (final Exception e) {
            Log.e("SongPlayJsonAdapter", "Error while parse json of song: " + e.toString());
            BridanixApplication.getInstance().sendException(e);
        }

        return song;
    }
}
