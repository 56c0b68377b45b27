/*
 * Acts as the entry screen: it starts the background AliveWatcherService and records a launch with
 * RateAppManager. It then shows a progress bar while SettingsLoaderTask fetches the settings file
 * for the device language.
 */
package com.bridanix.fm.bridanix;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.bridanix.fm.bridanix.data.RateAppManager;
import com.bridanix.fm.bridanix.models.player.AliveWatcherService;
import com.bridanix.fm.bridanix.tasks.SettingsLoaderTask;

import java.util.Locale;

public class ActivityLaunch extends AppCompatActivity {

    // ------ Private methods ------

    private void startAliveWatcher() {
        Intent watcher = new Intent(this.getApplicationContext(),
                AliveWatcherService.class);
        startService(watcher);
    }

    // ------ Overrides ------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startAliveWatcher();
        RateAppManager manager = RateAppManager.getInstance(getApplicationContext());
        manager.onLaunch();

        setContentView(R.layout.activity_launch);
        ProgressBar bar = findViewById(R.id.progressBar);

        String language = Locale.getDefault().getLanguage();

        // Example: with language "de", the URL is url_settings + "de_" + url_settings_version +
        // ".json"; the task also gets the progress bar and the file_settings string.
        String url = getString(R.string.url_settings) + language + "_"
                + getString(R.string.url_settings_version) + ".json";
        SettingsLoaderTask task = new SettingsLoaderTask(this, bar,
                url, getString(R.string.file_settings));
        task.execute();
    }
}
