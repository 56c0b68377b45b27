package com.bridanix.fm.bridanix;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.session.MediaSession;
import android.preference.PreferenceManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridanix.fm.bridanix.data.HttpFetcher;
import com.bridanix.fm.bridanix.models.player.PlayerService;
import com.bridanix.fm.bridanix.models.player.PlayerServiceClient;
import com.google.android.exoplayer2.SimpleExoPlayer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import station.StationServer;

/** The app with the station server's stand-in, its play clock stopped at a fixed moment. */
@RunWith(RobolectricTestRunner.class)
public abstract class RunningApp {
    /**
     * Shared by every test, so whatever the server derives from its clock comes out the same on
     * each run.
     */
    static final long CLOCK = 1_800_000_000L;
    final AppHost host = new AppHost();
    StationServer server;

    @Before
    public void startServer() throws Exception {
        server = new StationServer(StationServer.DEFAULT_PORT, Paths.get("stubs/server/data"),
                Paths.get("target/feedback-test.txt")).freezeClock(CLOCK).start();
    }

    @After
    public void endProcess() throws ReflectiveOperationException {
        // The player's reading thread would end with the process; it stops as when the task is
        // removed, so that it reports nothing into the next test.
        if (service() != null && field(service(), "player") != null) {
            PlayerServiceClient.getInstance(host.app).release();
            host.step();
        }
        // Stopped only after the release, so the stream is not cut while the player is still
        // reading it.
        server.stop();
        AppHost.endProcess();
    }

    ActivityTab openTab() {
        host.launch(ActivityLaunch.class);
        // ActivityLaunch must hand over to ActivityTab by itself; the assert fails the test if
        // that has not happened when settle gives up.
        assertTrue(host.settle(10000, () -> host.current() instanceof ActivityTab));
        return (ActivityTab) host.current();
    }

    /** Opens the app, taps the station in the drawer and waits for its track on the play tab. */
    ActivityTab play(String station) {
        ActivityTab tab = openTab();
        drawerButton(station).performClick();
        // Waits for state 3 (ready), full volume and a shown artist, not just for the click to
        // land.
        assertTrue(host.settle(10000, () -> service().isPlaying() && service().getPlaybackState() == 3
                && player().getVolume() == 1f && text(R.id.artist).length() > 0));
        return tab;
    }

    /** The station's button in the drawer. */
    Button drawerButton(String station) {
        LinearLayout links = host.current().findViewById(R.id.slide_menu_links);
        for (int i = 0; i < links.getChildCount(); i++) {
            View child = links.getChildAt(i);
            // Matched ignoring case, as the drawer shows the names in capitals: "rock" appears as
            // "ROCK".
            if (child instanceof Button && ((Button) child).getText().toString().equalsIgnoreCase(station)) {
                return (Button) child;
            }
        }
        throw new AssertionError("no station " + station);
    }

    SimpleExoPlayer player() {
        return field(service(), "player");
    }

    SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(host.app);
    }

    void click(int id) {
        host.current().findViewById(id).performClick();
        host.step();
    }

    PlayerService service() {
        return host.service(PlayerService.class);
    }

    String text(int id) {
        return ((TextView) host.current().findViewById(id)).getText().toString();
    }

    JSONObject nowPlaying(String station) {
        try {
            // Asks port 8642 directly, so it reaches the test server only while DEFAULT_PORT is
            // that port.
            return new JSONObject(new HttpFetcher().fetch("http://localhost:8642/title/" + station + ".json"));
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** The last intent the app started for another app. */
    Intent lastOther() {
        // With nothing started yet, this asks for index -1 and throws IndexOutOfBoundsException.
        return host.othersStarted.get(host.othersStarted.size() - 1);
    }

    /**
     * Whether the analytics library took a hit with all the parameters, such as "ec=share": the
     * app's tracker has no tracking id, so the library logs each hit's parameters as it drops it.
     */
    static boolean logged(String... parameters) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4")) {
            // The parameters after the first ": ", split at commas: a message ending ":
            // ec=share,ea=tap" gives ["ec=share", "ea=tap"]. Each parameter must match a whole
            // item.
            List<String> hit = Arrays.asList(item.msg.substring(item.msg.indexOf(": ") + 2).split(","));
            if (item.msg.startsWith("Discarding hit") && hit.containsAll(Arrays.asList(parameters))) {
                return true;
            }
        }
        return false;
    }

    /** A private field of the object, found on its class or a superclass. */
    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) {
        // The nearest class that declares the name wins, so a subclass field hides a superclass
        // one of the same name.
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return (T) field.get(owner);
            } catch (NoSuchFieldException e) {
                // On the superclass, then.
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name + " on " + owner.getClass());
    }

    MediaSessionCompat session() {
        return field(service(), "mediaSession");
    }

    /** The callback that Android calls for the media session's controls. */
    MediaSession.Callback sessionCallback() {
        // Two private fields named mCallback, first on the platform session, then on the object it
        // holds, so this depends on the Android classes Robolectric loads.
        return field(field(session().getMediaSession(), "mCallback"), "mCallback");
    }

    MediaMetadataCompat sessionMetadata() {
        return field(field(session(), "mImpl"), "mMetadata");
    }
}
