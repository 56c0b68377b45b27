/*
 * Exercises the equalizer tab and its settings entry against the Equalizer held by the player
 * service, which equalizer() reads from the service's private field. Tests tie together the
 * switch, the preset spinner, five seek bars, the stored preferences and band levels in millibels.
 * They also check that stored settings are applied again when a new audio session creates a new
 * Equalizer. The bars map 0..100 onto -12..12 dB, so one step is 0.24 dB.
 */
package com.bridanix.fm.bridanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.media.audiofx.Equalizer;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;

import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx;

import org.junit.Test;

public class EqTest extends RunningApp {
    /**
     * Seek bar ids in band order, so index i belongs to band i.
     */
    private static final int[] BARS = {R.id.seek_bar_1, R.id.seek_bar_2, R.id.seek_bar_3, R.id.seek_bar_4, R.id.seek_bar_5};

    @Test
    public void theSwitchTurnsThePlayersEqualizerOnAndOffAndIsKept() {
        play("rock");
        openEqTab();
        Switch eqSwitch = host.current().findViewById(R.id.eq_switch);
        // No stored preference enables the equalizer here, so the switch starts off.
        assertFalse(eqSwitch.isChecked());
        eqSwitch.performClick();
        assertTrue(equalizer().getEnabled());
        assertTrue(prefs().getBoolean(host.app.getString(R.string.key_eq_enabled), false));
        assertEquals(host.app.getString(R.string.eq_switch_off), text(R.id.eq_switch_label));
        eqSwitch.performClick();
        assertFalse(equalizer().getEnabled());
        assertFalse(prefs().getBoolean(host.app.getString(R.string.key_eq_enabled), true));
    }

    @Test
    public void choosingAPresetAppliesItsLevelsAndMovesTheBars() {
        play("rock");
        openEqTab();
        Spinner spinner = host.current().findViewById(R.id.eq_spinner);
        // Five entries, where position 0 is the custom preset that dragging saves into and
        // position 1 is Rock.
        assertEquals(5, spinner.getCount());
        assertEquals("Rock", spinner.getItemAtPosition(1));
        spinner.setSelection(1);
        // The run gives the selection listener time to apply the preset and move the bars.
        host.run(500);
        // Rock is 5, 3, -1, 3, 5 dB: millibels on the equalizer, 0..100 over -12..12 dB on the bars.
        short[] millibels = {500, 300, -100, 300, 500};
        // Progress is truncated, not rounded: 5 dB gives (5 + 12) / 24 × 100 = 70.8, shown as 70,
        // and -1 dB gives 45.8, shown as 45.
        int[] progress = {70, 62, 45, 62, 70};
        for (int i = 0; i < 5; i++) {
            assertEquals(millibels[i], equalizer().getBandLevel((short) i));
            assertEquals(progress[i], ((SeekBar) host.current().findViewById(BARS[i])).getProgress());
        }
        // The preset index is stored as an int, and the default of -1 makes a missing key fail.
        assertEquals(1, prefs().getInt(host.app.getString(R.string.key_eq_preset), -1));
        // Choosing a preset also switches the equalizer on.
        assertTrue(equalizer().getEnabled());
        assertTrue(logged("ec=settings_change", "ea=eq", "el=Rock"));
    }

    @Test
    public void draggingABarSavesCustomLevelsAsPresetZero() {
        play("rock");
        openEqTab();
        Spinner spinner = host.current().findViewById(R.id.eq_spinner);
        // Position 3 is Pop, whose levels the comment further down uses.
        spinner.setSelection(3);
        host.run(500);
        SeekBar bar = host.current().findViewById(R.id.seek_bar_2);
        // The listener is taken from the SeekBar's private field so the test can replay a whole
        // drag: start, a change with fromUser true, then stop, because setProgress alone reports
        // fromUser as false.
        SeekBar.OnSeekBarChangeListener listener = field(bar, "mOnSeekBarChangeListener");
        listener.onStartTrackingTouch(bar);
        bar.setProgress(75);
        listener.onProgressChanged(bar, 75, true);
        listener.onStopTrackingTouch(bar);
        host.run(500);

        assertEquals(0, spinner.getSelectedItemPosition());
        assertEquals(0, prefs().getInt(host.app.getString(R.string.key_eq_preset), -1));
        // Pop (-1, 2, 4, 2, -1 dB) put the bars at 45, 58, 66, 58, 45, steps of 0.24 dB; the
        // second now stands at 75, which is 6 dB.
        float[] saved = {-1.2f, 6, 3.84f, 1.92f, -1.2f};
        for (int i = 0; i < 5; i++) {
            // Each band's level is stored under the level prefix followed by the band index, and
            // 99 lies outside the range, so a missing key fails.
            assertEquals(saved[i], prefs().getFloat(host.app.getString(R.string.key_eq_level_prefix) + i, 99), 0.01f);
        }
        // 6 dB on band 1 reaches the equalizer as 600 millibels.
        assertEquals(600, equalizer().getBandLevel((short) 1));
        assertEquals(75, bar.getProgress());
    }

    @Test
    public void theStoredEqualizerIsAppliedToEachNewAudioSession() {
        // Preset 2 is stored before playback starts and puts band 0 at 400 and band 2 at -200
        // millibels.
        prefs().edit().putBoolean(host.app.getString(R.string.key_eq_enabled), true)
                .putInt(host.app.getString(R.string.key_eq_preset), 2).apply();
        play("rock");
        Equalizer first = equalizer();
        assertTrue(first.getEnabled());
        assertEquals(400, first.getBandLevel((short) 0));
        assertEquals(-200, first.getBandLevel((short) 2));

        // Skipping starts a new audio session, and the wait ends only once equalizer() returns a
        // different object and the player reports state 3.
        sessionCallback().onSkipToNext();
        assertTrue(host.settle(5000, () -> equalizer() != first && player().getPlaybackState() == 3));
        assertNotSame(first, equalizer());
        assertTrue(equalizer().getEnabled());
        assertEquals(400, equalizer().getBandLevel((short) 0));
        assertEquals(-200, equalizer().getBandLevel((short) 2));
    }

    @Test
    public void settingsNameTheCurrentPresetAndOpenTheEqualizerOverThePlayer() {
        // Preset 4 is Classical, which the settings entry must show as its title.
        prefs().edit().putBoolean(host.app.getString(R.string.key_eq_enabled), true)
                .putInt(host.app.getString(R.string.key_eq_preset), 4).apply();
        play("rock");
        click(R.id.slide_menu_settings);
        ActivitySettings settings = (ActivitySettings) host.current();
        PreferenceFragment screen = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        assertEquals("Classical", screen.findPreference(settings.getString(R.string.key_eq)).getTitle());

        Preference eq = screen.findPreference(settings.getString(R.string.key_eq));
        // The preference's click listener is called directly, and one step then lets the equalizer
        // activity start.
        eq.getOnPreferenceClickListener().onPreferenceClick(eq);
        host.step();
        assertTrue(host.current() instanceof ActivityEq);
        host.run(300);
        assertTrue(((Switch) host.current().findViewById(R.id.eq_switch)).isChecked());
        assertEquals(4, ((Spinner) host.current().findViewById(R.id.eq_spinner)).getSelectedItemPosition());
    }

    @Test
    public void levelsAreTruncatedToWholeDecibelsAndClampedToTheRange() {
        play("rock");
        // Each float is whole decibels times 100, truncated toward zero, so 3.7 gives 300 and
        // -12.9 gives -1200, while 200 and -200 stop at 12000 and -12000.
        service().applyBandLevels(new float[]{200, -200, 3.7f, -12.9f, 0});
        short[] expected = {12000, -12000, 300, -1200, 0};
        for (int i = 0; i < 5; i++) {
            assertEquals(expected[i], equalizer().getBandLevel((short) i));
        }
    }

    private void openEqTab() {
        ((BottomNavigationViewEx) host.current().findViewById(R.id.navigation_tab)).setSelectedItemId(R.id.navigation_eq);
        host.run(500);
    }

    private Equalizer equalizer() {
        // A new audio session can replace this object, so tests call this again rather than
        // keeping an earlier result.
        return field(service(), "equalizer");
    }
}
