package com.google.android.exoplayer2.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.exoplayer2.ControlDispatcher;
import com.google.android.exoplayer2.Player;

/**
 * STAND-IN for the media player library's PlayerNotificationManager (its 2.9 line). While it has a
 * player, it posts a real notification built from the description adapter (title, text, large
 * icon, content intent) on each change of the player's state, with a play or pause action that
 * goes through the control dispatcher, and optional previous/next and stop actions; the
 * notification listener hears when it starts and when it is cancelled.
 */
public class PlayerNotificationManager {
    private static final String ACTION_PLAY = "com.google.android.exoplayer.play";
    private static final String ACTION_PAUSE = "com.google.android.exoplayer.pause";
    private static final String ACTION_PREVIOUS = "com.google.android.exoplayer.prev";
    private static final String ACTION_NEXT = "com.google.android.exoplayer.next";
    private static final String ACTION_STOP = "com.google.android.exoplayer.stop";

    private final Context context;
    private final String channelId;
    private final int notificationId;
    private final MediaDescriptionAdapter adapter;
    private final Player.EventListener playerListener = new Player.EventListener() {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            update(null);
        }
    };
    private final BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onAction(intent.getAction());
        }
    };
    private Player player;
    private ControlDispatcher controlDispatcher;
    private NotificationListener notificationListener;
    private boolean useNavigationActions = true;
    private boolean useChronometer = true;
    private boolean ongoing = true;
    private String stopAction;
    private boolean started;

    public PlayerNotificationManager(Context context, String channelId, int notificationId,
            MediaDescriptionAdapter adapter) {
        this.context = context.getApplicationContext();
        this.channelId = channelId;
        this.notificationId = notificationId;
        this.adapter = adapter;
    }

    /** Creates the notification channel (API 26 and later), then the manager. */
    public static PlayerNotificationManager createWithNotificationChannel(Context context, String channelId,
            int channelName, int notificationId, MediaDescriptionAdapter adapter) {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(channelId,
                    context.getString(channelName), NotificationManager.IMPORTANCE_LOW));
        }
        return new PlayerNotificationManager(context, channelId, notificationId, adapter);
    }

    /** Previous and next actions on or off. */
    public void setUseNavigationActions(boolean useNavigationActions) {
        this.useNavigationActions = useNavigationActions;
    }

    /** The stop action's name, or null for none. */
    public void setStopAction(String stopAction) {
        this.stopAction = stopAction;
    }

    /** Shows the time since playback started, or not. */
    public void setUseChronometer(boolean useChronometer) {
        this.useChronometer = useChronometer;
    }

    /** Makes the notification ongoing, or not. */
    public void setOngoing(boolean ongoing) {
        this.ongoing = ongoing;
    }

    /** Sets the control dispatcher that the actions go through. */
    public void setControlDispatcher(ControlDispatcher controlDispatcher) {
        this.controlDispatcher = controlDispatcher;
    }

    public void setNotificationListener(NotificationListener notificationListener) {
        this.notificationListener = notificationListener;
    }

    /** Sets the player: the notification shows it; null cancels the notification. */
    public void setPlayer(Player player) {
        if (this.player == player) {
            return;
        }
        if (this.player != null) {
            this.player.removeListener(playerListener);
        }
        this.player = player;
        if (player != null) {
            player.addListener(playerListener);
            update(null);
        } else if (started) {
            started = false;
            context.unregisterReceiver(actionReceiver);
            NotificationManagerCompat.from(context).cancel(notificationId);
            if (notificationListener != null) {
                notificationListener.onNotificationCancelled(notificationId);
            }
        }
    }

    /** Rebuilds the notification from the adapter. */
    public void invalidate() {
        update(null);
    }

    private void update(Bitmap largeIcon) {
        if (player == null) {
            return;
        }
        final Player shownPlayer = player;
        if (largeIcon == null) {
            largeIcon = adapter.getCurrentLargeIcon(player, new BitmapCallback() {
                @Override
                public void onBitmap(Bitmap bitmap) {
                    if (bitmap != null && player == shownPlayer) {
                        update(bitmap);
                    }
                }
            });
        }
        boolean playing = player.getPlayWhenReady() && player.getPlaybackState() != Player.STATE_IDLE;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(adapter.getCurrentContentTitle(player))
                .setContentText(adapter.getCurrentContentText(player))
                .setLargeIcon(largeIcon)
                .setContentIntent(adapter.createCurrentContentIntent(player))
                .setOngoing(ongoing && playing)
                .setUsesChronometer(useChronometer && playing)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        if (useNavigationActions) {
            builder.addAction(0, "Previous", broadcast(ACTION_PREVIOUS));
        }
        builder.addAction(0, playing ? "Pause" : "Play", broadcast(playing ? ACTION_PAUSE : ACTION_PLAY));
        if (useNavigationActions) {
            builder.addAction(0, "Next", broadcast(ACTION_NEXT));
        }
        if (stopAction != null) {
            builder.addAction(0, "Stop", broadcast(ACTION_STOP));
        }
        Notification notification = builder.build();
        NotificationManagerCompat.from(context).notify(notificationId, notification);
        if (!started) {
            started = true;
            IntentFilter filter = new IntentFilter();
            for (String action : new String[]{ACTION_PLAY, ACTION_PAUSE, ACTION_PREVIOUS, ACTION_NEXT, ACTION_STOP}) {
                filter.addAction(action);
            }
            context.registerReceiver(actionReceiver, filter);
            if (notificationListener != null) {
                notificationListener.onNotificationStarted(notificationId, notification);
            }
        }
    }

    private PendingIntent broadcast(String action) {
        Intent intent = new Intent(action).setPackage(context.getPackageName());
        return PendingIntent.getBroadcast(context, notificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** A notification action, handed to the control dispatcher. */
    void onAction(String action) {
        if (player == null || controlDispatcher == null) {
            return;
        }
        switch (action) {
            case ACTION_PLAY:
                controlDispatcher.dispatchSetPlayWhenReady(player, true);
                break;
            case ACTION_PAUSE:
                controlDispatcher.dispatchSetPlayWhenReady(player, false);
                break;
            case ACTION_PREVIOUS:
                controlDispatcher.dispatchSeekTo(player, player.getCurrentWindowIndex() - 1, 0);
                break;
            case ACTION_NEXT:
                controlDispatcher.dispatchSeekTo(player, player.getCurrentWindowIndex() + 1, 0);
                break;
            case ACTION_STOP:
                controlDispatcher.dispatchStop(player, true);
                break;
        }
    }

    /** Describes the media for the notification. */
    public interface MediaDescriptionAdapter {
        /** The large icon now; a later one may go to the callback. */
        Bitmap getCurrentLargeIcon(Player player, BitmapCallback callback);

        /** The intent that a tap on the notification sends. */
        PendingIntent createCurrentContentIntent(Player player);

        String getCurrentContentText(Player player);

        String getCurrentContentTitle(Player player);
    }

    /** Receives a large icon that was loaded later. */
    public interface BitmapCallback {
        void onBitmap(Bitmap bitmap);
    }

    /** Told when the notification starts and when it is cancelled. */
    public interface NotificationListener {
        void onNotificationStarted(int notificationId, Notification notification);

        void onNotificationCancelled(int notificationId);
    }
}
