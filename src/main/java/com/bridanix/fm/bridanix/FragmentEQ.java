/*
 * Equalizer screen with an on/off switch, a preset spinner and five vertical seek bars, all bound
 * to a PlayerControl fetched in onAttach. onCreateView only inflates and styles the views.
 * onResume wires the switch, then the spinner, then the bar listeners, and each step reads the
 * player's current state before it starts listening. Gains and bar positions are converted by the
 * same linear mapping: both ends of getBandRangeDb are divided by ten, and progress 100 stands for
 * the full span. Dragging a bar writes raw gains, picking a preset writes a preset index or the
 * saved bands, and toggling the switch re-applies the player's gains to the bars.
 */
package com.bridanix.fm.bridanix;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar;
import com.bridanix.fm.bridanix.analytics.AnalyticsEvent;
import com.bridanix.fm.bridanix.analytics.ScreenName;
import com.bridanix.fm.bridanix.data.ColorScheme;
import com.bridanix.fm.bridanix.history.TypefaceArrayAdapter;
import com.bridanix.fm.bridanix.models.player.PlayerControl;
import com.bridanix.fm.bridanix.models.player.PlayerServiceClient;

import java.util.LinkedHashMap;
import java.util.Map;

public class FragmentEQ extends Fragment {
    private View rootView;
    private Switch eqSwitch;
    private Spinner presetSpinner;
    private TextView switchLabel;
    private TextView labelFrom;
    private TextView labelZero;
    private TextView labelTo;
    private TextView labelLow;
    private TextView labelHigh;
    private VerticalSeekBar[] seekBars;
    /**
     * Maps preset key to scheme, as taken from the player. Each key serves as a spinner position,
     * as an array index and as the preset index sent to the player.
     */
    private LinkedHashMap<Integer, ColorScheme> presets;
    private PlayerControl player;
    private Typeface typeface;
    /**
     * Kept in a field so ensureSwitchOn can detach it and reattach it around a setChecked call
     * made from code.
     */
    private CompoundButton.OnCheckedChangeListener switchListener;
    /**
     * True when the host is an ActivityTab. It picks one of two text colours for the switch label
     * and the spinner text.
     */
    private boolean hasBackground = false;

    /**
     * Position 0 takes its gains from player.loadSavedBands() and sends them as raw gains; any
     * other key sends the preset index and shows that scheme's values. An unknown key changes
     * nothing and is only logged and reported as an exception.
     */
    private void selectPreset(int presetPos) {
        float[] gains = null;
        BridanixApplication app;
        if(presets.containsKey(presetPos)) {
            if(presetPos == 0) {
                gains = player.loadSavedBands();
                player.setEqualizerGains(gains);
            } else {
                ColorScheme scheme = presets.get(presetPos);
                gains = scheme.getValues();
                player.setEqualizerPreset(presetPos);
            }
            // The bars move from code here, so onProgressChanged gets fromUser false and does not
            // write these gains back.
            animateSeekBars(gains, true);
            // Runs after the player already has the new gains. It only changes anything if the
            // equalizer was off.
            ensureSwitchOn();
            app = BridanixApplication.getInstance();
            app.sendEvent( AnalyticsEvent.SETTINGS_CHANGE.toString(), "eq", presets.get(presetPos).getLabel());
        } else {
            String message = "Presets has no key: " + presetPos;
            Log.e("EQ", message);
            app = BridanixApplication.getInstance();
            app.sendException(new Exception(message));
        }
    }

    /**
     * Turns the switch on without firing switchListener, which would otherwise re-apply the
     * player's current gains and animate the bars away from the values just chosen; the label is
     * set here instead.
     */
    private void ensureSwitchOn() {
        if(!eqSwitch.isChecked()) {
            player.setEqualizerEnabled(true);
            eqSwitch.setOnCheckedChangeListener(null);
            eqSwitch.setChecked(true);
            eqSwitch.setOnCheckedChangeListener(switchListener);
            switchLabel.setText(R.string.eq_switch_off);
        }
    }

    /**
     * Turns every bar's progress into a gain, using the inverse of the mapping in animateSeekBars.
     * Both ends of the range are divided by ten with integer division before the maths. Example:
     * range {-1500, 1500} gives rate 150 - (-150) = 300. Progress 50 then gives 50*300/100 - 150 =
     * 0, and progress 100 gives 150.
     */
    private float[] readSeekBarGains() {
        float progressRate;
        float[] gains = new float[seekBars.length];
        short[] levels = this.player.getBandRangeDb();
        progressRate = (levels[1]/10 - levels[0]/10);
        for(int i = 0; i < this.seekBars.length; i++) {
            gains[i] = ( (float)this.seekBars[i].getProgress() * progressRate / 100.0F ) - Math.abs(levels[0]/10);
        }
        return gains;
    }

    private void attachSeekBarListeners() {
        // Sets the bars to the player's current gains before any listener is attached. Bar moves
        // made from code arrive with fromUser false and write nothing back.
        this.applyCurrentGains(false);
        for(int i = 0; i < seekBars.length; i++) {
            seekBars[i].setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                    // animateSeekBars also fires this callback on every animation frame. Only
                    // changes made by the user reach the player.
                    if(fromUser) {
                        // Reads all five bars, not just the one that moved, and sends the whole
                        // array.
                        float[] gains = readSeekBarGains();
                        player.setEqualizerGains(gains);
                        ensureSwitchOn();
                    }
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) { }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // After a manual drag, the spinner moves to position 0. Its listener then
                    // calls selectPreset(0), which reloads gains from player.loadSavedBands().
                    presetSpinner.setSelection(0);
                }
            });
        }
    }

    /**
     * Fills the spinner, selects the player's current preset, then installs the selection
     * listener. A new listener with a fresh counter is created on every resume.
     */
    private void setupPresetSpinner() {
        String[] spinnerArray = new String[presets.size()];
        for (Map.Entry<Integer, ColorScheme> entry : presets.entrySet()) {
            ColorScheme value = entry.getValue();
            // Each preset key is used as the array index, so the keys must run from 0 to size-1. A
            // missing key leaves a null label, and a key of size or more throws
            // ArrayIndexOutOfBoundsException.
            spinnerArray[entry.getKey()] = value.getLabel();
        }
        TypefaceArrayAdapter<String> spinnerArrayAdapter = new TypefaceArrayAdapter<String>(
                this.rootView.getContext(),
                android.R.layout.simple_spinner_dropdown_item,
                spinnerArray);
        this.presetSpinner.setAdapter(spinnerArrayAdapter);
        // The spinner starts at the position reported by player.getEqualizerPreset(). This assumes
        // that position is a valid spinner index.
        int activeScheme = player.getEqualizerPreset();
        this.presetSpinner.setSelection(activeScheme);
        this.presetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Counts callbacks for this listener instance only, so the guard below skips the first
            // callback after each onResume.
            int selectionCount = 0;
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Skips both the styling and the preset change once the view has been destroyed.
                if (rootView != null) {
                    // Restyles the item shown in the closed spinner, which is child 0, each time
                    // the selection changes.
                    TextView spinnerText = (TextView) parent.getChildAt(0);
                    if(spinnerText != null) {
                        if(hasBackground) {
                            spinnerText.setTextColor(ContextCompat.getColor(rootView.getContext(), R.color.eqMainTextColor));
                        } else {
                            spinnerText.setTextColor(ContextCompat.getColor(rootView.getContext(), R.color.eqMainTextColorWithoutBg));
                        }
                        spinnerText.setTypeface(typeface);
                        spinnerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
                    }
                    // the first callback comes from the initial selection, not from the user
                    if(selectionCount > 0) {
                        // Passes the row id as the preset key, so the adapter's ids must line up
                        // with the keys in presets.
                        selectPreset((int) id);
                    }
                    selectionCount++;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) { }
        });
    }

    /**
     * The initial checked state is set before the listener exists, so it does not call
     * setEqualizerEnabled or re-apply gains.
     */
    private void setupSwitch() {
        this.eqSwitch.setChecked(this.player.isEqualizerEnabled());
        switchListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The player is updated first so that applyCurrentGains below sees the new state.
                // Turning the switch off shows five zeros on the bars, and turning it on shows the
                // player's band levels.
                player.setEqualizerEnabled(isChecked);
                if(isChecked) {
                    switchLabel.setText(R.string.eq_switch_off);
                } else {
                    switchLabel.setText(R.string.eq_switch_on);
                }
                applyCurrentGains(true);
            }
        };
        this.eqSwitch.setOnCheckedChangeListener(switchListener);
    }

    public static FragmentEQ newInstance() { return new FragmentEQ(); }

    /**
     * Animates each bar from its current progress to the position for gains[i]. Uses the inverse
     * of readSeekBarGains. Example: range {-1500, 1500} gives rate 300, so a gain of 75 lands at
     * (150 + 75)*100/300 = 75. gains must have at least as many entries as there are bars. Each
     * bar gets its own ValueAnimator.
     */
    private void animateSeekBars(final float[] gains, boolean animate) {
        float progressRate;
        short[] tot = player.getBandRangeDb();
        progressRate = (tot[1]/10 - tot[0]/10);
        for(int i = 0; i < seekBars.length; i++) {
            final VerticalSeekBar seekBar = seekBars[i];
            final int prev = seekBar.getProgress();
            final float tot2 = Math.abs(tot[0]/10) + gains[i];
            // The cast truncates toward zero, so a gain that does not fall exactly on a step lands
            // on the lower step.
            final int next = (int) ( (float)tot2*100.0F/progressRate );
            ValueAnimator progressSwitcher = ValueAnimator.ofInt(prev, next);
            // With animate false the duration is zero, so the bar jumps straight to its target,
            // still through the same update listener.
            progressSwitcher.setDuration(animate?200L:0L);
            progressSwitcher.addUpdateListener( new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    int animatedProgress = (int)valueAnimator.getAnimatedValue();
                    seekBar.setProgress(animatedProgress);
                }
            });
            progressSwitcher.start();
        }
    }

    private void applyCurrentGains(boolean animate) {
        float[] nextGains;
        // Reads the enabled state from the player, not from the switch.
        if(this.player.isEqualizerEnabled()) {
            nextGains = this.player.getBandLevels();
        } else {
            // Falls back to five zero gains, one per bar, when the equalizer is off.
            nextGains = new float[] { 0.0F, 0.0F, 0.0F, 0.0F, 0.0F };
        }
        animateSeekBars(nextGains, animate);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The player and presets are fetched here so they exist before onCreateView and onResume
        // use them. onDetach clears both.
        this.player = PlayerServiceClient.getInstance(context.getApplicationContext());
        this.presets = this.player.getPresets();
        hasBackground = getActivity() instanceof ActivityTab;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        BridanixApplication app = BridanixApplication.getInstance();
        // A screen view is reported each time the view is created, including when it is recreated.
        app.sendScreenView(ScreenName.EQ.toString());
        this.rootView = inflater.inflate(R.layout.fragment_eq, container, false);
        this.eqSwitch = this.rootView.findViewById(R.id.eq_switch);
        this.switchLabel = this.rootView.findViewById(R.id.eq_switch_label);
        this.presetSpinner = this.rootView.findViewById(R.id.eq_spinner);
        // The order of this array fixes which band each bar controls: readSeekBarGains and
        // animateSeekBars both pair bar i with gain i.
        this.seekBars = new VerticalSeekBar[] {
                this.rootView.findViewById(R.id.seek_bar_1),
                this.rootView.findViewById(R.id.seek_bar_2),
                this.rootView.findViewById(R.id.seek_bar_3),
                this.rootView.findViewById(R.id.seek_bar_4),
                this.rootView.findViewById(R.id.seek_bar_5)
        };
        this.labelFrom = this.rootView.findViewById(R.id.label_from);
        this.labelZero = this.rootView.findViewById(R.id.label_zero);
        this.labelTo = this.rootView.findViewById(R.id.label_to);
        this.labelLow = this.rootView.findViewById(R.id.label_low);
        this.labelHigh = this.rootView.findViewById(R.id.label_high);
        // The typeface is loaded once per view creation and reused for the labels and for the
        // spinner text.
        this.typeface = RalewayFont.REGULAR.loadTypeface(rootView.getContext().getApplicationContext());
        this.switchLabel.setTypeface(typeface);
        if(hasBackground) {
            this.switchLabel.setTextColor(ContextCompat.getColor(rootView.getContext(), R.color.eqMainTextColor));
        } else {
            this.switchLabel.setTextColor(ContextCompat.getColor(rootView.getContext(), R.color.eqMainTextColorWithoutBg));
        }
        this.labelFrom.setTypeface(typeface);
        this.labelZero.setTypeface(typeface);
        this.labelTo.setTypeface(typeface);
        this.labelLow.setTypeface(typeface);
        this.labelHigh.setTypeface(typeface);
        return this.rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the view references so the destroyed view hierarchy can be freed. The player and
        // presets remain until onDetach.
        this.rootView = null;
        this.eqSwitch = null;
        this.switchLabel = null;
        this.presetSpinner = null;
        this.seekBars = null;
        this.labelFrom = null;
        this.labelZero = null;
        this.labelTo = null;
        this.labelLow = null;
        this.labelHigh = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.player = null;
        this.presets = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so each listener is replaced each time. setupSwitch comes first so
        // that switchListener already exists when a spinner or bar callback reaches
        // ensureSwitchOn, which reinstalls that listener.
        setupSwitch();
        setupPresetSpinner();
        attachSeekBarListeners();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
