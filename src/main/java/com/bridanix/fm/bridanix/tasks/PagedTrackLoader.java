/*
 * Loads one page of 50 history tracks for a station in the background. nextPage advances the page
 * counter, and the next load uses it to build the request range and pick which slice to keep. If
 * parsing fails, the loader returns whatever tracks were added before the failure, possibly none.
 */
package com.bridanix.fm.bridanix.tasks;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.bridanix.fm.bridanix.data.HttpFetcher;
import com.bridanix.fm.bridanix.data.Station;
import com.bridanix.fm.bridanix.data.TrackInfo;
import com.bridanix.fm.bridanix.json.SongHistoryJsonAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class PagedTrackLoader extends AsyncTaskLoader<List<TrackInfo>> {
    private Station source;
    /**
     * One-based: page 1 covers indices 0 to 49, page 2 covers 50 to 99.
     */
    private int page = 1;

    public PagedTrackLoader(Context context, Station source) {
        super(context);
        this.source = source;
    }

    public void nextPage() {
        page++;
    }

    @Override
    public List<TrackInfo> loadInBackground() {
        List<TrackInfo> items = new ArrayList<>();

        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // For page 3, the range requested is 100 to 150.
        String content = new HttpFetcher().fetch(source.buildHistoryUrl((page - 1) * 50, page * 50));
        try {
            JSONArray json = new JSONArray(content);

            SongHistoryJsonAdapter adapter = new SongHistoryJsonAdapter();
            for (int i = 0; i < json.length(); i++) {
                // The returned array holds the newest page * 50 tracks; only this page's 50, from
                // index (page - 1) * 50, are kept.
                if (i >= (page - 1) * 50 && i < page * 50) {
                    items.add(adapter.parse(json.getJSONObject(i)));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Never null; an empty list means there was no data or an error occurred.
        return items;
    }
}
