package com.bridanix.fm.bridanix.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The loaded settings: stations in settings order, keyed by lower-cased name, the EQ presets keyed
 * 0..n-1, and the about and donate URLs.
 */
public class StationRegistry {
    /**
     * Created once per class loader; AppHost.endProcess empties it in place rather than replacing
     * it.
     */
    private static final StationRegistry instance = new StationRegistry();

    private final LinkedHashMap<String, Station> channels = new LinkedHashMap<>();
    private final LinkedHashMap<Integer, ColorScheme> eqPresets = new LinkedHashMap<>();
    private String aboutUrl;
    private String donateUrl;

    public static StationRegistry getInstance() {
        return instance;
    }

    public LinkedHashMap<String, Station> getChannels() {
        return channels;
    }

    public Station getChannel(String name) {
        // Lookup ignores case, as addChannel keys by the lower-cased name; a null name finds
        // nothing.
        return name == null ? null : channels.get(name.toLowerCase());
    }

    /** A null station, from an entry that failed to parse, is left out. */
    public void addChannel(Station station) {
        if (station != null) {
            // A name equal to an earlier one but for case replaces that station and keeps its
            // position in the order.
            channels.put(station.name.toLowerCase(), station);
        }
    }

    /** The station after the named one, wrapping round to the first. */
    public Station nextChannel(String name) {
        return step(name, 1);
    }

    /** The station before the named one, wrapping round to the last. */
    public Station previousChannel(String name) {
        return step(name, -1);
    }

    private Station step(String name, int by) {
        List<Station> stations = new ArrayList<>(channels.values());
        // An unknown name gives -1: next then returns the first station and previous the one
        // before the last.
        int index = new ArrayList<>(channels.keySet()).indexOf(name.toLowerCase());
        // floorMod keeps the index in range: with 3 stations, previous of the first is (0 - 1)
        // floorMod 3 = 2, the last. With no stations it divides by zero and throws
        // ArithmeticException.
        return stations.get(Math.floorMod(index + by, stations.size()));
    }

    public LinkedHashMap<Integer, ColorScheme> getEqPresets() {
        return eqPresets;
    }

    /** A null preset, from an entry that failed to parse, is left out. */
    public void addEqPreset(ColorScheme scheme) {
        if (scheme != null) {
            // The next key is the current size, so keys run 0..n-1 in the order added.
            eqPresets.put(eqPresets.size(), scheme);
        }
    }

    /** The about page's URL. */
    public String getAboutUrl() {
        return aboutUrl;
    }

    public void setAboutUrl(String aboutUrl) {
        this.aboutUrl = aboutUrl;
    }

    /** Takes the donate page's URL. */
    public void setDonateUrl(String donateUrl) {
        this.donateUrl = donateUrl;
    }
}
