/*
 * Contract for driving station playback and the equalizer: loading a station, play and stop,
 * reading playback state and audio focus, and reading or setting band gains and presets.
 * PlayerServiceClient implements it by forwarding each call to a bound service.
 */
package com.bridanix.fm.bridanix.models.player;

import com.bridanix.fm.bridanix.ActivityTab;
import com.bridanix.fm.bridanix.data.ColorScheme;
import com.bridanix.fm.bridanix.data.Station;

import java.util.LinkedHashMap;

public interface PlayerControl {
    void load(Station station, boolean startImmediately);

    void setActivityTab(ActivityTab activityTab);

    boolean isConnected();

    Station getCurrentSource();

    int getEqualizerPreset();

    void setEqualizerEnabled(boolean enabled);

    float[] loadSavedBands();

    void setEqualizerGains(float[] levels);

    boolean isPlaying();

    boolean isEqualizerEnabled();

    float[] getBandLevels();

    int getState();

    boolean isAudioFocusGranted();

    void setEqualizerPreset(int id);

    LinkedHashMap<Integer, ColorScheme> getPresets();

    short[] getBandRangeDb();

    void setPlaybackListener(PlayerListener listener);

    void play();

    void stop();
}
