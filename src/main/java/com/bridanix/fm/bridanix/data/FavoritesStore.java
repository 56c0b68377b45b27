/*
 * Keeps favorites as one JSON array string under the key "favorites", in a preferences file of the
 * same name. Every call reads and parses that string afresh, so no copy is held in memory. toggle
 * rewrites the whole string, while contains and getFavorites only read it. Entries are matched by
 * artist and song.
 */
package com.bridanix.fm.bridanix.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The favorite tracks, newest first, kept in the app's preferences as JSON so they survive
 * restarts. A track is the same favorite when its artist and song are.
 */
public class FavoritesStore {
    private static final String KEY = "favorites";
    private final SharedPreferences prefs;

    public FavoritesStore(Context context) {
        // Only the application context is used, so the store holds on to no activity.
        prefs = context.getApplicationContext().getSharedPreferences(KEY, Context.MODE_PRIVATE);
    }

    public boolean contains(TrackInfo track) {
        return indexOf(load(), track) >= 0;
    }

    /** Adds the track, played on the named station, or removes it when it is already there. */
    public void toggle(TrackInfo track, String stationName) {
        JSONArray favorites = load();
        int index = indexOf(favorites, track);
        if (index >= 0) {
            favorites.remove(index);
        } else {
            try {
                // JSONArray cannot insert at the front, so a new array starts with the new entry
                // and the old entries are copied after it: toggling C on [A, B] gives [C, A, B]. A
                // null date makes put drop the "date" key.
                JSONArray updated = new JSONArray().put(new JSONObject()
                        .put("artist", track.getArtist())
                        .put("song", track.getSong())
                        .put("image", track.getImage().toString())
                        .put("date", track.getDate())
                        .put("station", stationName));
                for (int i = 0; i < favorites.length(); i++) {
                    updated.put(favorites.get(i));
                }
                favorites = updated;
            } catch (JSONException e) {
                Log.e("FavoritesStore", e.toString());
                return;
            }
        }
        // apply writes in the background. Toggling A on [C, A, B] stores [C, B].
        prefs.edit().putString(KEY, favorites.toString()).apply();
    }

    public List<TrackInfo> getFavorites() {
        List<TrackInfo> tracks = new ArrayList<>();
        JSONArray favorites = load();
        for (int i = 0; i < favorites.length(); i++) {
            try {
                JSONObject json = favorites.getJSONObject(i);
                TrackInfo track = new TrackInfo(json.getString("artist"), json.getString("song"),
                        new URL(json.getString("image")), false);
                // A missing "date" key gives null again, since a null date was never stored.
                track.setDate(json.optString("date", null));
                tracks.add(track);
            } catch (Exception e) {
                Log.e("FavoritesStore", e.toString());
            }
        }
        return tracks;
    }

    private JSONArray load() {
        try {
            // Both missing data and unparsable data read as an empty array, so the next toggle
            // overwrites unparsable data.
            return new JSONArray(prefs.getString(KEY, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    private static int indexOf(JSONArray favorites, TrackInfo track) {
        for (int i = 0; i < favorites.length(); i++) {
            JSONObject json = favorites.optJSONObject(i);
            if (json != null && track.getArtist().equals(json.optString("artist"))
                    && track.getSong().equals(json.optString("song"))) {
                return i;
            }
        }
        return -1;
    }
}
