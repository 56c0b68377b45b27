/*
 * Hosts the preference screen: the activity swaps a SettingsFragment into the content view, and
 * the fragment wires each preference to an action. Plain entries open the about page, the
 * equalizer screen, the feedback screen or the rate flow. The start and quality checkbox groups
 * share listeners made by createClickListener, which keep one box checked per group and send an
 * analytics event, and the autoplay switch reports each change. On every resume the equalizer
 * entry's title is refreshed from the player's current state.
 */
package com.bridanix.fm.bridanix;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.view.MenuItem;

import com.bridanix.fm.bridanix.analytics.AnalyticsEvent;
import com.bridanix.fm.bridanix.analytics.ScreenName;
import com.bridanix.fm.bridanix.data.ColorScheme;
import com.bridanix.fm.bridanix.data.RateAppLauncher;
import com.bridanix.fm.bridanix.data.StationRegistry;
import com.bridanix.fm.bridanix.models.player.PlayerServiceClient;

public class ActivitySettings extends AppCompatPreferenceActivity {

	// ------ Overrides ------

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		getActionBarCompat().setDisplayHomeAsUpEnabled(true);
		BridanixApplication.getInstance().sendScreenView(
			ScreenName.SETTINGS.toString());
		getFragmentManager().beginTransaction().replace(
			android.R.id.content, new SettingsFragment()).commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Home goes back, then still falls through to the superclass handler rather than
			// returning true.
			onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}

	public static class SettingsFragment extends PreferenceFragment {
		// ------ Public methods ------

		public Preference.OnPreferenceClickListener createClickListener(final String[] keys) {
			return new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					// Makes the checkbox group act as a single choice: the clicked key is checked,
					// every other key in the group unchecked, and its position kept as selected.
					// Example: for the quality group, clicking the balance key gives selected 1
					// with low and high unchecked; a key outside the group leaves selected at 0
					// and unchecks all.
					int selected = 0;
					int index = 0;
					for (String s : keys) {
						Boolean checked = false;
						if (preference.getKey().equals(s)) {
							checked = true;
							selected = index;
						}
						CheckBoxPreference p = (CheckBoxPreference) findPreference(s);
						p.setChecked(checked);
						index++;
					}
					// indexOf returning 0 means the clicked key starts with that text, which picks
					// the event label; keys matching neither prefix send no event.
					if (preference.getKey().indexOf("key_start") == 0) {
						BridanixApplication.getInstance().sendEvent(
							AnalyticsEvent.SETTINGS_CHANGE.toString(),
							"selection", String.valueOf(selected));
					} else {
						if (preference.getKey().indexOf("key_quality") == 0) {
							BridanixApplication.getInstance().sendEvent(
								AnalyticsEvent.SETTINGS_CHANGE.toString(), "quality",
								String.valueOf(selected));
						}
					}
					return true;
				}
			};
		}

		// ------ Overrides ------

		@Override
		public void onCreate(Bundle bundle) {
			super.onCreate(bundle);
			addPreferencesFromResource(R.xml.settings_main);
			findPreference(getString(R.string.key_about)).setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						Intent openAbout = ActivityBrowser.createViewIntent(getActivity());
						startActivity(openAbout);
						return true;
					}
				});

			findPreference(getString(R.string.key_eq)).setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						Intent eq = new Intent(getActivity(), ActivityEq.class);
						startActivity(eq);
						return true;
					}
				});

			findPreference(getString(R.string.key_send_feedback)).setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						Intent eq = new Intent(getActivity(), ActivityFeedback.class);
						startActivity(eq);
						return true;
					}
				});

			final Preference rate = findPreference(getString(R.string.key_rate));
			rate.setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						// Uses the preference's own context, captured through the final rate
						// reference.
						new RateAppLauncher(rate.getContext()).launch();
						return true;
					}
				});

			String[] startChoiceKeys = new String[]{getString(R.string.key_start_last),
				getString(R.string.key_start_choice)};
			Preference.OnPreferenceClickListener startClickListener = createClickListener(
				startChoiceKeys);
			for (String s : startChoiceKeys) {
				findPreference(s).setOnPreferenceClickListener(startClickListener);
			}

			String[] qualityChoiceKeys = new String[]{getString(R.string.key_quality_low),
				getString(R.string.key_quality_balance), getString(R.string.key_quality_high)};
			Preference.OnPreferenceClickListener qualityClickListener =
				createClickListener(qualityChoiceKeys);
			for (String s : qualityChoiceKeys) {
				findPreference(s).setOnPreferenceClickListener(qualityClickListener);
			}

			SwitchPreference autoplay = (SwitchPreference) findPreference(getString(R.string.key_autoplay));
			autoplay.setOnPreferenceChangeListener(
				new Preference.OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						String newStringValue = newValue.toString();
						BridanixApplication.getInstance().sendEvent(
							AnalyticsEvent.SETTINGS_CHANGE.toString(),
							"autoplay", newStringValue
						);
						// Returning true lets the switch store the new value; newValue is the
						// switch's Boolean, sent in its string form.
						return true;
					}
				});
		}

		@Override
		public void onResume() {
			super.onResume();
			// Refreshed in onResume so that returning from ActivityEq shows the preset just
			// chosen.
			Preference eqPreference = findPreference(getString(R.string.key_eq));
			if (eqPreference != null) {
				String name;
				PlayerServiceClient player = PlayerServiceClient.getInstance(
					eqPreference.getContext().getApplicationContext());
				if (player.isEqualizerEnabled()) {
					// The stored preset position indexes the registry's preset collection; a null
					// entry leaves the title as it was, while a disabled equalizer resets it to
					// the default string.
					int position = player.getEqualizerPreset();
					ColorScheme preset =
						StationRegistry.getInstance().getEqPresets().get(position);
					if (preset != null) {
						name = preset.getLabel();
						eqPreference.setTitle(name);
					}
				} else {
					eqPreference.setTitle(R.string.settings_eq);
				}
			}
		}
	}

}
