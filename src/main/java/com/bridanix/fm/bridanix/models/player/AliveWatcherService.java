/*
 * Runs as an unbound, non-sticky service that does real work only when the user removes the app's
 * task: it then releases the shared player client and stops itself.
 */
package com.bridanix.fm.bridanix.models.player;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;

public class AliveWatcherService extends Service {
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system does not recreate this service if it kills it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        PlayerServiceClient.getInstance(getApplicationContext())
                .release();

        stopSelf();
    }
}
