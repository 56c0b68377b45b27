/*
 * Plays stations through RunningApp's host and checks that the player service, its notification,
 * media session, broadcasts and screens all follow. Cases cover track text, covers and
 * backgrounds, volume fades, stream choice by quality and network, skipping stations, restoring
 * the last station, noise and disconnect broadcasts, a missing network and removal of the task.
 * The service, player and adapters are inspected through private fields. Tests wait for player
 * state 3 with volume 1f while playing, and for state 1 after a stop. network() swaps the shadow
 * connectivity and broadcasts the change.
 */
package com.bridanix.fm.bridanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.audiofx.Equalizer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.view.View;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.bridanix.fm.bridanix.data.StationRegistry;
import com.bridanix.fm.bridanix.data.Station;
import com.bridanix.fm.bridanix.models.player.AliveWatcherService;
import com.bridanix.fm.bridanix.models.player.PlayerServiceClient;
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;

public class PlaybackTest extends RunningApp {

    @Test
    public void choosingAStationPlaysItAndItsTrackReachesEveryView() throws Exception {
        ActivityTab tab = play("rock");
        JSONObject now = nowPlaying("rock");
        String title = now.getString("artist") + " - " + now.getString("song");
        assertEquals(now.getString("artist"), text(R.id.artist));
        assertEquals(now.getString("song"), text(R.id.song));
        // The is_new flag of the track decides whether the new label shows.
        assertEquals(now.getBoolean("is_new") ? View.VISIBLE : View.GONE,
                tab.findViewById(R.id.image_new_label).getVisibility());
        // Volume is full once the fade-in has ended.
        assertEquals(1f, player().getVolume(), 0.001f);
        assertEquals("rock", prefs().getString(tab.getString(R.string.key_last_station), null));

        Object adapter = field(service(), "descriptionAdapter");
        // The notification is read only after the adapter's largeIcon field is set, because the
        // cover arrives after playback starts.
        assertTrue(host.settle(5000, () -> field(adapter, "largeIcon") != null));
        Notification notification = notifications().get(0);
        assertEquals("Rock", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(title, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(notification.getLargeIcon());

        MediaMetadataCompat metadata = sessionMetadata();
        assertEquals("Rock", metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE));
        assertEquals(title, metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE));

        Object menu = tab.getFragmentManager().findFragmentById(R.id.fragment_slide_menu);
        Drawable placeholder = field(menu, "placeholderDrawable");
        ImageSwitcher drawerBackground = field(menu, "backgroundSwitcher");
        // The drawer background must have replaced its placeholder with the cover.
        assertNotSame(placeholder, ((ImageView) drawerBackground.getCurrentView()).getDrawable());
        ImageSwitcher tabBackground = tab.findViewById(R.id.container_background);
        assertNotNull(((ImageView) tabBackground.getCurrentView()).getDrawable());
        // The image in the now-playing data has no scheme, so the app prefixes http: to it.
        assertEquals("http:" + now.getString("image"), field(tab, "currentBackgroundUrl"));

        // Lounge's cover is a GIF, which the image library decodes as an animated drawable.
        drawerButton("lounge").performClick();
        // The wait also checks the adapter's station, so a large icon left over from rock cannot
        // end it.
        assertTrue(host.settle(5000, () -> field(adapter, "largeIcon") != null
                && ((Station) field(adapter, "station")).name.equals("lounge")));
    }

    @Test
    public void theToggleStopsWithAFadeOutAndPlaysAgainFadingInOnceReady() {
        ActivityTab tab = play("rock");
        float[] sample = new float[1];
        // The sample is taken 30 ms after the stop click, in the middle of the fade.
        new Handler(Looper.getMainLooper()).postDelayed(() -> sample[0] = player().getVolume(), 30);
        tab.findViewById(R.id.toggle_play).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Steps of 0.1 every 20 ms: 30 ms in, the fade is under way.
        assertTrue(sample[0] < 1f && sample[0] > 0.5f);
        assertTrue(host.settle(2000, () -> player().getPlaybackState() == 1));
        assertFalse(service().isPlaying());
        assertFalse(player().getPlayWhenReady());

        tab.findViewById(R.id.toggle_play).performClick();
        assertTrue(service().isPlaying());
        // Play restarts from 0.001, not 0, and rises to 1 once the player is ready.
        assertEquals(0.001f, player().getVolume(), 0.0001f);
        assertTrue(host.settle(5000, () -> player().getPlaybackState() == 3 && player().getVolume() == 1f));
        assertTrue(player().getPlayWhenReady());
    }

    @Test
    public void qualitySettingsAndAMeteredNetworkPickTheStream() {
        play("rock");
        String low = "/stream/rock/low", high = "/stream/rock/high";
        // Without a key, or with balance, a metered network picks low and Wi-Fi picks high, while
        // the low and high keys each pick their own stream.
        Object[][] cases = {
                // quality key, metered, stream
                {null, false, high}, {null, true, low},
                {R.string.key_quality_low, false, low},
                {R.string.key_quality_balance, false, high}, {R.string.key_quality_balance, true, low},
                {R.string.key_quality_high, false, high},
        };
        for (Object[] c : cases) {
            // apply updates the in-memory values at once, so the next playStation reads this
            // case's settings.
            prefs().edit().clear().apply();
            if (c[0] != null) {
                prefs().edit().putBoolean(host.app.getString((Integer) c[0]), true).apply();
            }
            network((Boolean) c[1] ? ConnectivityManager.TYPE_MOBILE : ConnectivityManager.TYPE_WIFI);
            service().playStation(StationRegistry.getInstance().getChannel("rock"), true);
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("PlayerService");
            // The last PlayerService log line ends with the chosen stream's path, and the message
            // names the case so a failing row can be identified.
            assertTrue(c[0] + " " + c[1], logs.get(logs.size() - 1).msg.endsWith((String) c[2]));
        }
    }

    @Test
    public void mediaSessionNextAndPreviousSwitchStationAndTheAppFollows() throws Exception {
        ActivityTab tab = play("rock");
        sessionCallback().onSkipToNext();
        // Next from rock leads to jazz.
        assertTrue(host.settle(5000, () -> text(R.id.artist).equals(artistOn("jazz"))));
        assertEquals("jazz", service().getStation().name);
        assertTrue(service().isPlaying());
        assertEquals(StationRegistry.getInstance().getChannel("jazz").mainBackgroundColor,
                ((ColorDrawable) tab.findViewById(R.id.container_background).getBackground()).getColor());
        // The active station's drawer button uses the slideStationActive color.
        assertEquals(ContextCompat.getColor(tab, R.color.slideStationActive), drawerButton("jazz").getCurrentTextColor());
        // Skipping brings the play tab back.
        assertEquals(R.id.navigation_play, ((BottomNavigationViewEx) tab.findViewById(R.id.navigation_tab)).getSelectedItemId());

        // A screen recreated while the EQ tab fades the nav border out follows a station switch too.
        View border = tab.findViewById(R.id.navigation_tab_border);
        // The border must be fully shown before the equalizer tab starts fading it.
        assertTrue(host.settle(2000, () -> border.getAlpha() == 1f));
        ((BottomNavigationViewEx) tab.findViewById(R.id.navigation_tab)).setSelectedItemId(R.id.navigation_eq);
        List<ActivityController<?>> screens = field(host, "activities");
        // The newest activity controller in the host's private list is recreated, which leaves a
        // new ActivityTab current.
        screens.get(screens.size() - 1).recreate();
        ActivityTab recreated = (ActivityTab) host.current();
        // Playback must be ready at full volume before skipping back.
        assertTrue(host.settle(5000, () -> player().getPlaybackState() == 3 && player().getVolume() == 1f));
        sessionCallback().onSkipToPrevious();
        assertTrue(host.settle(5000, () -> text(R.id.artist).equals(artistOn("rock"))));
        assertEquals("rock", service().getStation().name);
        assertEquals(StationRegistry.getInstance().getChannel("rock").mainBackgroundColor,
                ((ColorDrawable) recreated.findViewById(R.id.container_background).getBackground()).getColor());

        // A station that the service plays brings its own track.
        service().playStation(StationRegistry.getInstance().getChannel("lounge"), true);
        assertTrue(host.settle(5000, () -> text(R.id.artist).equals(artistOn("lounge"))));
    }

    @Test
    public void theNotificationsPlayAndPauseGoThroughTheControlDispatcher() throws Exception {
        play("rock");
        // The notification's Pause and Play actions are sent as the pending intents the system
        // would fire.
        action("Pause").send();
        assertTrue(host.settle(2000, () -> player().getPlaybackState() == 1));
        assertFalse(service().isPlaying());

        action("Play").send();
        assertTrue(host.settle(5000, () -> player().getPlaybackState() == 3 && player().getVolume() == 1f));
        assertTrue(service().isPlaying());
    }

    @Test
    public void theLastStationIsRestoredOnTheNextStartAndPlaysWithAutoplay() throws Exception {
        prefs().edit().putString(host.app.getString(R.string.key_last_station), "jazz").apply();
        ActivityTab tab = openTab();
        assertTrue(host.settle(5000, () -> service().isPlaying() && text(R.id.artist).equals(artistOn("jazz"))));
        // With a station restored, the menu's close button shows.
        assertEquals(View.VISIBLE, tab.findViewById(R.id.menu_button_close).getVisibility());
    }

    @Test
    public void withoutAutoplayTheLastStationIsRestoredSilently() throws Exception {
        prefs().edit().putString(host.app.getString(R.string.key_last_station), "jazz")
                .putBoolean(host.app.getString(R.string.key_autoplay), false).apply();
        openTab();
        // The run gives playback time to start before the checks that it did not.
        host.run(1000);
        assertEquals("jazz", service().getStation().name);
        assertFalse(service().isPlaying());
        assertFalse(player().getPlayWhenReady());
    }

    @Test
    public void headsetUnplugNoiseAndBluetoothDisconnectStopPlayback() {
        play("rock");
        // Plug state 1 is a headset connecting, which must not stop playback or lower the volume.
        host.app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        host.run(300);
        assertEquals(1f, player().getVolume(), 0.001f);
        for (Intent stop : new Intent[]{new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0),
                new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY),
                new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)}) {
            service().play();
            // Each stop broadcast starts from playing at full volume.
            assertTrue(host.settle(5000, () -> player().getPlaybackState() == 3 && player().getVolume() == 1f));
            host.app.sendBroadcast(stop);
            assertTrue(stop.getAction(), host.settle(2000, () -> player().getPlaybackState() == 1));
            assertFalse(service().isPlaying());
        }
    }

    @Test
    public void withoutANetworkThePlayTabShowsNoInternetAndNothingStarts() {
        ActivityTab tab = openTab();
        // -1 removes the active network before the station is chosen.
        network(-1);
        drawerButton("rock").performClick();
        host.run(500);
        assertEquals(View.VISIBLE, tab.findViewById(R.id.no_internet).getVisibility());
        assertEquals(tab.getString(R.string.play_oops), text(R.id.artist));
        click(R.id.toggle_play);
        host.run(500);
        assertFalse(service().isPlaying());
        // The player stays in state 1 because nothing started.
        assertEquals(1, player().getPlaybackState());

        network(ConnectivityManager.TYPE_WIFI);
        host.run(200);
        PlayFragment playTab = (PlayFragment) tab.getSupportFragmentManager().findFragmentByTag("FragmentPlay");
        assertTrue(playTab.isVisible());
        // After Wi-Fi returns, the play tab stays shown and its network argument becomes true.
        assertTrue(playTab.getArguments().getBoolean("network"));
    }

    @Test
    public void removingTheTaskReleasesThePlayerAndStopsTheService() {
        play("rock");
        PlayerServiceClient client = PlayerServiceClient.getInstance(host.app);
        Equalizer equalizer = field(service(), "equalizer");
        // Removing the task through the watcher service must release the player and equalizer,
        // stop both services and drop the client singleton.
        host.service(AliveWatcherService.class).onTaskRemoved(new Intent());
        host.run(200);
        assertNull(field(service(), "player"));
        // A released effect refuses every call.
        assertThrows(IllegalStateException.class, equalizer::getEnabled);
        assertTrue(shadowOf(service()).isStoppedBySelf());
        assertTrue(shadowOf(host.service(AliveWatcherService.class)).isStoppedBySelf());
        // getInstance now builds a new client.
        assertNotSame(client, PlayerServiceClient.getInstance(host.app));
    }

    @Test
    public void thePlayTabBroadcastsTheTrackInfo() throws Exception {
        play("jazz");
        List<Intent> broadcasts = shadowOf(host.app).getBroadcastIntents();
        // The app's last broadcast carries the track info.
        Intent info = broadcasts.get(broadcasts.size() - 1);
        assertEquals(artistOn("jazz"), info.getStringExtra("artist"));
        assertEquals(nowPlaying("jazz").getString("song"), info.getStringExtra("track"));
        assertEquals("Jazz", info.getStringExtra("album"));
        // Jazz is reported at position 1 in a list of size 4.
        assertEquals(1, info.getIntExtra("position", -1));
        assertEquals(4, info.getIntExtra("ListSize", -1));
        assertTrue(info.getBooleanExtra("playing", false));
    }

    private String artistOn(String station) {
        return nowPlaying(station).optString("artist");
    }

    private List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    private android.app.PendingIntent action(String title) {
        // Looks up an action by its title in the first notification.
        for (Notification.Action action : notifications().get(0).actions) {
            if (action.title.toString().equals(title)) {
                return action.actionIntent;
            }
        }
        throw new AssertionError("no action " + title);
    }

    /** Switches the active network to the type, or off with -1, and tells the app. */
    private void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means none at all, and any other type is shown as connected.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        // The broadcast and step let the app's receivers handle the change.
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.step();
    }
}
