/*
 * Checks three data rules without going through the screens. The paged track loader must split a
 * station's history into pages of fifty. The rate prompt must be due from the third launch until
 * it is answered. The favorites store must keep entries newest first, as read back by a new store
 * instance.
 */
package com.bridanix.fm.bridanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bridanix.fm.bridanix.data.FavoritesStore;
import com.bridanix.fm.bridanix.data.HttpFetcher;
import com.bridanix.fm.bridanix.data.RateAppManager;
import com.bridanix.fm.bridanix.data.Station;
import com.bridanix.fm.bridanix.data.TrackInfo;
import com.bridanix.fm.bridanix.tasks.PagedTrackLoader;

import org.json.JSONArray;
import org.junit.Test;

import java.net.URL;
import java.util.List;

public class HistoryRulesTest extends RunningApp {

    @Test
    public void eachPageHoldsTheNextFiftyTracksOfTheHistory() throws Exception {
        Station station = new Station();
        station.historyUrl = new URL("http://localhost:8642/history/jazz.json");
        // The reference history is fetched directly with a limit of 120, enough to cover two pages
        // of fifty.
        JSONArray history = new JSONArray(new HttpFetcher().fetch(station.historyUrl + "?limit=120"));
        PagedTrackLoader loader = new PagedTrackLoader(host.app, station);
        List<TrackInfo> first = loader.loadInBackground();
        // nextPage moves the loader on, so the second loadInBackground returns entries 50 to 99.
        loader.nextPage();
        List<TrackInfo> second = loader.loadInBackground();
        assertEquals(50, first.size());
        assertEquals(50, second.size());
        // Entries 0, 49 and 50 pin both edges of each page.
        assertEquals(history.getJSONObject(0).getString("date_played"), first.get(0).getDate());
        assertEquals(history.getJSONObject(49).getString("date_played"), first.get(49).getDate());
        assertEquals(history.getJSONObject(50).getString("date_played"), second.get(0).getDate());
        assertEquals(history.getJSONObject(99).getString("title"), second.get(49).getSong());
    }

    @Test
    public void theRatePromptIsDueFromTheThirdLaunchUntilAnswered() {
        RateAppManager rate = RateAppManager.getInstance(host.app);
        rate.onLaunch();
        rate.onLaunch();
        // Two launches are not enough, the third makes the prompt due, and a fourth keeps it due.
        assertFalse(rate.isRateDue());
        rate.onLaunch();
        assertTrue(rate.isRateDue());
        rate.onLaunch();
        assertTrue(rate.isRateDue());
        // An answer ends the prompt, here with both arguments false.
        rate.onRateAnswer(false, false);
        assertFalse(rate.isRateDue());
    }

    @Test
    public void favoritesAreKeptNewestFirstAcrossRestarts() throws Exception {
        TrackInfo first = new TrackInfo("A", "One", new URL("http://localhost:8642/images/a.png"), false);
        first.setDate("10:00");
        TrackInfo second = new TrackInfo("B", "Two", new URL("http://localhost:8642/images/b.png"), true);
        // Each toggle uses its own store, and a third store reads them back, so favorites must be
        // persisted rather than held in one object.
        new FavoritesStore(host.app).toggle(first, "rock");
        new FavoritesStore(host.app).toggle(second, "jazz");

        FavoritesStore restarted = new FavoritesStore(host.app);
        List<TrackInfo> favorites = restarted.getFavorites();
        assertEquals(2, favorites.size());
        // The favorite added last comes first.
        assertEquals("B - Two", favorites.get(0).getDisplayTitle());
        assertEquals("A - One", favorites.get(1).getDisplayTitle());
        assertEquals("10:00", favorites.get(1).getDate());
        assertEquals(first.getImage(), favorites.get(1).getImage());
        // The same artist and song is the same favorite, whatever its cover.
        restarted.toggle(new TrackInfo("A", "One", new URL("http://localhost:8642/images/c.png"), false), "rock");
        assertEquals(1, new FavoritesStore(host.app).getFavorites().size());
        // contains also matches by artist and song, so first no longer counts as a favorite.
        assertFalse(restarted.contains(first));
    }
}
