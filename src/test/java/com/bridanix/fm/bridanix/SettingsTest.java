/*
 * Checks that the settings the station server serves fill the station registry and the drawer in
 * the server's order, and that a broken station or a missing section leaves the rest in place. A
 * test that alters settings calls serveSettingsWith before openTab, so the app starts against a
 * server restarted on an edited copy of the data. drawer reads back the drawer's entries as a list
 * of their texts.
 */
package com.bridanix.fm.bridanix;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridanix.fm.bridanix.data.StationRegistry;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import station.StationServer;

public class SettingsTest extends RunningApp {

    @Test
    public void theServersSettingsFillTheRegistryAndTheDrawerInOrder() {
        openTab();
        StationRegistry registry = StationRegistry.getInstance();
        assertEquals("[rock, jazz, lounge, citywave]", registry.getChannels().keySet().toString());
        assertEquals(5, registry.getEqPresets().size());
        assertEquals("Custom", registry.getEqPresets().get(0).getLabel());
        assertEquals("Classical", registry.getEqPresets().get(4).getLabel());
        assertEquals("http://localhost:8642/about", registry.getAboutUrl());
        // Besides the four stations, the drawer holds a More stations entry, placed before
        // CITYWAVE rather than at the end.
        assertEquals("[ROCK, JAZZ, LOUNGE, More stations, CITYWAVE]", drawer());
    }

    @Test
    public void aBrokenStationIsLeftOutAndTheOthersLoad() throws Exception {
        // Swapping jazz's high stream url for text that is not a url breaks only that station:
        // JAZZ drops out of the drawer while the other entries still load.
        serveSettingsWith("\"high\": \"{base}/stream/jazz/high\"", "\"high\": \"not a url\"");
        openTab();
        assertEquals("[ROCK, LOUNGE, More stations, CITYWAVE]", drawer());
    }

    @Test
    public void settingsThatLackASectionGiveWayToTheBundledOnes() throws Exception {
        // Renaming the "urls" key to "links" takes that section out of the served settings; the
        // drawer then lacks LOUNGE, yet the five presets and the about url are unchanged.
        serveSettingsWith("\"urls\"", "\"links\"");
        openTab();
        StationRegistry registry = StationRegistry.getInstance();
        assertEquals("[ROCK, JAZZ, More stations, CITYWAVE]", drawer());
        assertEquals(5, registry.getEqPresets().size());
        assertEquals("http://localhost:8642/about", registry.getAboutUrl());
    }

    /** Restarts the server on a copy of its data whose settings have the text replaced. */
    private void serveSettingsWith(String text, String replacement) throws Exception {
        // The old server stops first so that the new one can bind the same DEFAULT_PORT.
        server.stop();
        Path data = Files.createTempDirectory("station-data");
        Path source = Paths.get("stubs/server/data");
        // Files.walk visits each directory before its contents, so Files.copy creates every folder
        // (empty) before its files are copied in; the exists check skips the temp directory
        // itself, which the source's own entry maps to.
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path copy = data.resolve(source.relativize(file).toString());
                if (!Files.exists(copy)) {
                    Files.copy(file, copy);
                }
            }
        }
        Path settings = data.resolve("settings/en_3.json");
        String json = new String(Files.readAllBytes(settings), StandardCharsets.UTF_8);
        Files.write(settings, json.replace(text, replacement).getBytes(StandardCharsets.UTF_8));
        server = new StationServer(StationServer.DEFAULT_PORT, data, data.resolve("feedback.txt")).start();
    }

    private String drawer() {
        LinearLayout links = host.current().findViewById(R.id.slide_menu_links);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < links.getChildCount(); i++) {
            View child = links.getChildAt(i);
            // Every child is cast to TextView, so a drawer entry of any other view type would fail
            // here.
            texts.add(((TextView) child).getText().toString());
        }
        return texts.toString();
    }
}
