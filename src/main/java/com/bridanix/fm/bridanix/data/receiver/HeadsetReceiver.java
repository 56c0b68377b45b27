package com.bridanix.fm.bridanix.data.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bridanix.fm.bridanix.ActivityTab;

import java.lang.ref.WeakReference;

/**
 * Stops playback when the headset is unplugged, the audio becomes noisy or a Bluetooth device
 * disconnects: each of the broadcasts that ActivityTab registers it for.
 */
public class HeadsetReceiver extends BroadcastReceiver {
    /**
     * Weak, so a registered receiver keeps no destroyed activity alive; once it is gone,
     * broadcasts are ignored.
     */
    private final WeakReference<ActivityTab> tabRef;

    public HeadsetReceiver(ActivityTab tab) {
        tabRef = new WeakReference<>(tab);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The last headset state is replayed on registration; it is no change.
        if (isInitialStickyBroadcast() || tabRef.get() == null) {
            return;
        }
        // Only a headset plug event with state 1 counts as plugged; the noisy and Bluetooth
        // broadcasts always stop playback.
        boolean plugged = Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())
                && intent.getIntExtra("state", 0) == 1;
        if (!plugged) {
            tabRef.get().stopPlayer();
        }
    }
}
