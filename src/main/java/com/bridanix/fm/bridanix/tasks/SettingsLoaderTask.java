/*
 * Loads the app configuration (stations, equalizer presets, and the about and donate URLs) into
 * the shared StationRegistry in the background. It prefers the server copy and falls back to a
 * bundled asset file. When done, it hides the progress bar, opens the tab activity and finishes
 * the launch activity, but only if both are still alive. The activity and progress bar are held
 * weakly so the task does not keep a closed screen in memory.
 */
package com.bridanix.fm.bridanix.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.bridanix.fm.bridanix.ActivityLaunch;
import com.bridanix.fm.bridanix.ActivityTab;
import com.bridanix.fm.bridanix.BridanixApplication;
import com.bridanix.fm.bridanix.data.ColorScheme;
import com.bridanix.fm.bridanix.data.HttpFetcher;
import com.bridanix.fm.bridanix.data.Station;
import com.bridanix.fm.bridanix.data.StationRegistry;
import com.bridanix.fm.bridanix.json.EqPresetJsonAdapter;
import com.bridanix.fm.bridanix.json.StationJsonAdapter;

import java.io.InputStream;
import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsLoaderTask extends AsyncTask<String, Void, String> {
    /**
     * Held weakly so a destroyed launch screen can be collected; each use checks get() for null
     * first.
     */
    private WeakReference<ActivityLaunch> activityRef;
    private WeakReference<ProgressBar> progressRef;
    private String url;
    private String assetName;

    public SettingsLoaderTask(ActivityLaunch activity, ProgressBar progress, String url, String assetName) {
        activityRef = new WeakReference<>(activity);
        progressRef = new WeakReference<>(progress);
        this.url = url;
        this.assetName = assetName;
    }

    /**
     * Reads the whole asset in a single read into a buffer sized by available(). It returns an
     * empty string if the activity is gone and null on any read error.
     */
    private String readAssetSettings() {
        String json = null;

        if (activityRef.get() == null) {
            return "";
        }
        Activity activity = activityRef.get();
        try {
            InputStream is = activity.getAssets().open(assetName);

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, "UTF-8");

        } catch (Exception e) {
            Log.e("SettingsLoader", "trouble while json file read from assets");
            BridanixApplication.getInstance().sendException(e);
        }

        return json;
    }

    /**
     * Returns whatever HttpFetcher gives; doInBackground treats null as a failed fetch.
     */
    private String fetchRemoteSettings() {
        return new HttpFetcher().fetch(url);
    }

    /**
     * All three sections must be present; a JSONException stops processing midway, leaving only
     * the entries already added in the registry, and gives false.
     */
    private boolean applySettings(String source) {
        // Without an activity there is no context for the station adapter, so nothing is applied.
        if (activityRef.get() == null) {
            return false;
        }

        Context context = activityRef.get().getApplicationContext();
        try {
            JSONObject json = new JSONObject(source);

            JSONArray jsonStations = json.getJSONArray("stations");
            StationJsonAdapter adapter = new StationJsonAdapter(context);
            for (int i = 0; i < jsonStations.length(); i++) {
                Station station = adapter.parse(jsonStations.getJSONObject(i));
                StationRegistry.getInstance().addChannel(station);
            }

            JSONArray jsonPresets = json.getJSONArray("presets");
            EqPresetJsonAdapter eqAdapter = new EqPresetJsonAdapter();
            for (int i = 0; i < jsonPresets.length(); i++) {
                ColorScheme scheme = eqAdapter.parse(jsonPresets.getJSONObject(i));
                StationRegistry.getInstance().addEqPreset(scheme);
            }

            JSONObject jsonUrls = json.getJSONObject("urls");
            StationRegistry.getInstance().setAboutUrl(jsonUrls.getString("about"));
            StationRegistry.getInstance().setDonateUrl(jsonUrls.getString("donate"));
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected String doInBackground(String... strings) {

        // Runs on the background thread, so the blocking network fetch happens here.
        String remoteSettings = fetchRemoteSettings();
        // Asset settings are read when the remote fetch returns null or the remote JSON fails to
        // parse; what the remote JSON added before failing is dropped first.
        if (remoteSettings != null && applySettings(remoteSettings)) {
            Log.d("SettingsLoader", "Load settings from server");
        } else {
            // Only channels and presets are cleared. The about and donate URLs keep any earlier
            // values unless the asset's urls section parses and overwrites them.
            StationRegistry.getInstance().getChannels().clear();
            StationRegistry.getInstance().getEqPresets().clear();
            String assetSettings = readAssetSettings();
            // An empty string, returned when the activity is gone, passes this check;
            // applySettings then returns false at its own activity check.
            if (assetSettings != null) {
                Log.d("SettingsLoader", "Load settings from default.json");
                // Its result is not checked, so a malformed asset leaves the registry holding
                // whatever was added before the error, and the task still moves on to the next
                // screen.
                applySettings(assetSettings);
            } else {
                Log.e("SettingsLoader", "Both configs empty");
                BridanixApplication.getInstance().sendException(new Exception("Both configs empty"));
            }
        }

        // No result is needed, since onPostExecute ignores its argument.
        return null;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        // If the screen or the progress bar was destroyed in the meantime, navigation is skipped
        // entirely.
        if (activityRef.get() == null || progressRef.get() == null) {
            return;
        }

        progressRef.get().setVisibility(View.GONE);

        Activity activity = activityRef.get();
        Intent intent = new Intent(activity, ActivityTab.class);
        activity.startActivity(intent);
        // Finishing removes the launch screen, so pressing back in the tab activity does not
        // return to it.
        activity.finish();
    }
}
