/*
 * Process-wide singleton that starts the player service as a foreground service, binds to it, and
 * forwards each PlayerControl call to the bound service. Until onServiceConnected stores the
 * service, every query returns a neutral default (false, 0, null, or an empty array or map) and
 * every command is dropped, so callers should check isConnected first. The tab given to
 * setActivityTab is handed to the service on connection, and the tab is then asked to restore its
 * last station. release unbinds, sends a stop action and clears the singleton, so the next
 * getInstance builds a fresh client.
 */
package com.bridanix.fm.bridanix.models.player;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.bridanix.fm.bridanix.ActivityTab;
import com.bridanix.fm.bridanix.data.ColorScheme;
import com.bridanix.fm.bridanix.data.Station;

import java.util.LinkedHashMap;

public class PlayerServiceClient implements PlayerControl {
    /**
     * Volatile so the double-checked locking in getInstance never publishes a partly built client.
     */
    private static volatile PlayerServiceClient instance;
    /**
     * True from bindService until unbindFromService, so unbinding happens at most once per bind.
     */
    private boolean bound;
    private PlayerService service;
    private final Context context;
    private ActivityTab activityTab;
    /**
     * Sends the start action first and then binds; service stays null until the binding callback
     * arrives asynchronously.
     */
    private PlayerServiceClient(Context context) {
        this.context = context;
        // Start the service
        Intent serviceIntent = new Intent(context, PlayerService.class);
        serviceIntent.setAction("ACTION_START_FOREGROUND_SERVICE");
        context.startService(serviceIntent);
        bindToService();
    }
    /**
     * Builds the client only on the first call; later calls return the same instance and ignore
     * their context argument.
     */
    public static PlayerServiceClient getInstance(Context context) {
        if (instance == null) {
            synchronized (PlayerServiceClient.class) {
                if (instance == null) {
                    instance = new PlayerServiceClient(context);
                }
            }
        }
        return instance;
    }

    @Override
    public void setActivityTab(ActivityTab activityTab) {
        this.activityTab = activityTab;
        // A tab set after the connection, such as a recreated one, is handed over at once.
        if (service != null) {
            service.setActivity(activityTab);
        }
    }

    @Override
    public boolean isConnected() {
        return service != null;
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            PlayerService.LocalBinder localBinder = (PlayerService.LocalBinder) binder;
            service = localBinder.getService();
            Log.d("PlayerInterface", "Service connected");
            // Without a tab at connection time nothing is restored; a later setActivityTab only
            // hands the tab over and does not restore a station.
            if (activityTab != null) {
                service.setActivity(activityTab);
                activityTab.restoreLastStation(true);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clearing the reference makes every forwarding method fall back to its default until
            // the service connects again.
            service = null;
            Log.e("PlayerInterface", "Service disconnected");
        }
    };

    @Override
    public void setPlaybackListener(PlayerListener listener) {
        // A listener given before the connection is dropped, not queued, so it must be set again
        // once connected.
        if (service == null) return;
        service.registerListeners(listener);
    }

    @Override
    public float[] loadSavedBands() {
        if (service == null) return new float[0];
        return service.loadSavedBands();
    }

    @Override
    public short[] getBandRangeDb() {
        if (service == null) return new short[0];
        return service.getBandRangeDb();
    }

    @Override
    public float[] getBandLevels() {
        if (service == null) return new float[0];
        return service.getBandLevels();
    }

    @Override
    public boolean isEqualizerEnabled() {
        if (service == null) return false;
        return service.isEqualizerEnabled();
    }

    @Override
    public void setEqualizerEnabled(boolean enabled) {
        if (service == null) return;
        service.setEqualizerEnabled(enabled);
    }

    @Override
    public void setEqualizerGains(float[] levels) {
        if (service == null) return;
        service.saveBandLevels(levels);
    }

    @Override
    public boolean isAudioFocusGranted() {
        if (service == null) return false;
        return service.isAudioFocusGranted();
    }

    @Override
    public void setEqualizerPreset(int id) {
        if (service == null) return;
        service.selectPreset(id);
    }

    @Override
    public LinkedHashMap<Integer, ColorScheme> getPresets() {
        if (service == null) return new LinkedHashMap<>();
        return service.getEqualizerPresets();
    }

    @Override
    public boolean isPlaying() {
        if (service == null) return false;
        return service.isPlaying();
    }

    @Override
    public void play() {
        if (service == null) return;
        service.play();
    }

    @Override
    public void stop() {
        if (service == null) return;
        service.pause();
    }

    /**
     * Unbinds before sending the stop action, then clears the singleton so getInstance starts and
     * binds a new client.
     */
    public void release() {
        unbindFromService();
        Intent serviceIntent = new Intent(context, PlayerService.class);
        serviceIntent.setAction("ACTION_STOP_FOREGROUND_SERVICE");
        context.startService(serviceIntent);
        // Release the instance
        instance = null;
    }

    void bindToService() {
        Intent serviceIntent = new Intent(context, PlayerService.class);
        context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        bound = true;
    }

    void unbindFromService() {
        if (bound) {
            context.unbindService(serviceConnection);
            bound = false;
        }
    }

    @Override
    public void load(Station station, boolean startImmediately) {
        if (service == null) return;
        service.playStation(station, startImmediately);
    }

    @Override
    public int getState() {
        if (service == null) return 0;
        return service.getPlaybackState();
    }

    @Override
    public Station getCurrentSource() {
        // Null while disconnected, so callers must handle a missing station.
        if (service == null) return null;
        return service.getStation();
    }

    @Override
    public int getEqualizerPreset() {
        if (service == null) return 0;
        return service.getEqualizerPreset();
    }
}
