/*
 * Drives the history tab of the tab screen: paging with a trailing more row, hearts in rows and on
 * the play tab, sharing, and the rate prompt shown inside the list. openHistory selects the
 * history tab and waits until the fragment is visible and its adapter has finished loading.
 * openHistoryAgain passes through the play tab first so the history is built anew. Several checks
 * read private fields such as songs, loading and showRate, and rateDue prepares the launch count
 * so that the prompt appears.
 */
package com.bridanix.fm.bridanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;

import androidx.recyclerview.widget.RecyclerView;

import com.bridanix.fm.bridanix.data.FavoritesStore;
import com.bridanix.fm.bridanix.data.TrackInfo;
import com.bridanix.fm.bridanix.history.HistoryAdapter;
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx;

import org.junit.Test;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HistoryTest extends RunningApp {

    @Test
    public void historyShowsFiftyRowsAndMoreAppendsTheNextFifty() {
        play("rock");
        HistoryAdapter adapter = openHistory();
        // songs is the adapter's own list, so pages appended later show up through this same
        // reference.
        List<TrackInfo> songs = field(adapter, "songs");
        assertEquals(50, songs.size());
        // One row more than the songs, because the more row sits at the end.
        assertEquals(51, adapter.getItemCount());
        assertEquals(nowPlaying("rock").optString("artist"), songs.get(0).getArtist());

        RecyclerView list = host.current().findViewById(R.id.history_list);
        // Scrolling to the last position makes the more row get laid out, so findViewById can
        // reach it.
        list.scrollToPosition(adapter.getItemCount() - 1);
        host.run(100);
        list.findViewById(R.id.history_more).performClick();
        assertTrue(host.settle(5000, () -> songs.size() > 50));
        assertEquals(100, songs.size());
        Set<String> rows = new HashSet<>();
        for (TrackInfo song : songs) {
            rows.add(song.getDate() + " " + song.getDisplayTitle());
        }
        // Date plus title must be unique across all 100 songs, so the second page repeats nothing
        // from the first.
        assertEquals(100, rows.size());
    }

    @Test
    public void heartsToggleFavoritesAndTheToolbarSwitchShowsThem() {
        ActivityTab tab = play("rock");
        HistoryAdapter adapter = openHistory();
        click(R.id.bar_favorite);
        // No favorites exist yet, so the list is empty and the empty view shows.
        assertEquals(0, adapter.getItemCount());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.favorite_empty).getVisibility());

        click(R.id.bar_history);
        host.run(100);
        RecyclerView list = tab.findViewById(R.id.history_list);
        // The first row holds the song the station is playing, as the first test checks.
        ImageButton rowHeart = list.getChildAt(0).findViewById(R.id.button_favorite);
        rowHeart.performClick();
        // getCreatedFromResId tells which drawable the heart now holds.
        assertEquals(R.drawable.favorite_selected, shadowOf(rowHeart.getDrawable()).getCreatedFromResId());
        click(R.id.bar_favorite);
        assertEquals(1, adapter.getItemCount());
        assertEquals(View.GONE, tab.findViewById(R.id.favorite_empty).getVisibility());

        ((BottomNavigationViewEx) tab.findViewById(R.id.navigation_tab)).setSelectedItemId(R.id.navigation_play);
        host.run(200);
        ImageButton heart = tab.findViewById(R.id.favorite);
        // The play tab's heart is filled because the row that was just made a favorite is the
        // current track.
        assertEquals(R.mipmap.ic_heart_filled, shadowOf(heart.getDrawable()).getCreatedFromResId());
        heart.performClick();
        assertEquals(R.mipmap.ic_heart, shadowOf(heart.getDrawable()).getCreatedFromResId());
        // Clearing the heart on the play tab also removes the favorite from the store.
        assertTrue(new FavoritesStore(tab).getFavorites().isEmpty());
    }

    @Test
    public void sharingFromThePlayTabAndAHistoryRowOffersTheTrackAndTheStationPage() {
        ActivityTab tab = play("rock");
        String expected = nowPlaying("rock").optString("artist") + " - " + nowPlaying("rock").optString("song")
                + " http://localhost:8642/share/rock";
        click(R.id.share);
        assertEquals(expected, sharedText());

        openHistory();
        host.run(100);
        RecyclerView list = tab.findViewById(R.id.history_list);
        // The first history row is the current track, so its share text must equal the play tab's.
        list.getChildAt(0).findViewById(R.id.button_share).performClick();
        host.step();
        assertEquals(expected, sharedText());
    }

    @Test
    public void ratePositiveThenPositiveOpensTheStorePageAndThePromptIsDone() {
        rateDue();
        play("rock");
        openHistory();
        // Each answer is two clicks: the first choice, then the follow-up button that appears for
        // it.
        clickInList(R.id.rate_button_positive);
        clickInList(R.id.rate_button_positive_positive);
        Intent store = lastOther();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.bridanix.fm.bridanix",
                store.getDataString());
        assertTrue(ratePrefs().getBoolean("answered", false));
        // The reopened history no longer shows the prompt.
        assertFalse(field(openHistoryAgain(), "showRate"));
    }

    @Test
    public void rateNegativeThenPositiveOpensFeedbackMarkedAsFromThePrompt() {
        rateDue();
        play("rock");
        openHistory();
        clickInList(R.id.rate_button_negative);
        clickInList(R.id.rate_button_negative_positive);
        // The extra step lets the feedback activity start.
        host.step();
        assertTrue(host.current() instanceof ActivityFeedback);
        assertTrue(field(host.current(), "fromRate"));
        // answered is not set yet, and it is written only once the feedback screen is left, here
        // by back.
        assertFalse(ratePrefs().getBoolean("answered", false));
        host.current().onBackPressed();
        assertTrue(ratePrefs().getBoolean("answered", false));
    }

    @Test
    public void theOtherAnswersAreRecordedAndEndThePrompt() {
        rateDue();
        play("rock");
        int[][] answers = {{R.id.rate_button_positive, R.id.rate_button_positive_negative},
                {R.id.rate_button_negative, R.id.rate_button_negative_negative}};
        for (int[] answer : answers) {
            // Clearing answered between rounds makes the prompt show again on the next open.
            ratePrefs().edit().putBoolean("answered", false).apply();
            assertTrue(field(openHistoryAgain(), "showRate"));
            clickInList(answer[0]);
            clickInList(answer[1]);
            assertTrue(ratePrefs().getBoolean("answered", false));
            assertFalse(field(openHistoryAgain(), "showRate"));
        }
        // Neither answer sends any intent outside the app.
        assertTrue(host.othersStarted.isEmpty());
    }

    private void rateDue() {
        // Two stored launches put the count one short of the third, from which the prompt is due.
        ratePrefs().edit().putInt("launches", 2).apply();
    }

    private android.content.SharedPreferences ratePrefs() {
        // Mode 0 is MODE_PRIVATE.
        return host.app.getSharedPreferences("rate", 0);
    }

    private void clickInList(int id) {
        // Runs 100 first so the list lays out its rows, clicks the first view with that id inside
        // the list, then steps so the click's effects run.
        host.run(100);
        ((RecyclerView) host.current().findViewById(R.id.history_list)).findViewById(id).performClick();
        host.step();
    }

    private HistoryAdapter openHistoryAgain() {
        ((BottomNavigationViewEx) host.current().findViewById(R.id.navigation_tab)).setSelectedItemId(R.id.navigation_play);
        host.run(100);
        return openHistory();
    }

    private String sharedText() {
        // The last intent sent out must be a chooser wrapping an ACTION_SEND in EXTRA_INTENT, and
        // the shared text is read from that inner intent.
        Intent chooser = lastOther();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private HistoryAdapter openHistory() {
        BottomNavigationViewEx nav = host.current().findViewById(R.id.navigation_tab);
        nav.setSelectedItemId(R.id.navigation_history);
        // The wait needs the fragment, its visibility and an adapter whose loading field is false,
        // and the Boolean cast unboxes the field that was read.
        assertTrue(host.settle(5000, () -> history() != null && history().isVisible()
                && field(history(), "adapter") != null
                && !(Boolean) field(field(history(), "adapter"), "loading")));
        return field(history(), "adapter");
    }

    private HistoryFragment history() {
        // The fragment is found by its tag in the support fragment manager.
        return (HistoryFragment) ((ActivityTab) host.current()).getSupportFragmentManager()
                .findFragmentByTag("FragmentHistory");
    }
}
