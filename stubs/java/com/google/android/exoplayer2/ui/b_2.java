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

import a.a.a.a.c_2;
import a.a.a.a.y;

/**
 * STAND-IN for the media player library's PlayerNotificationManager (its 2.9 line, under the names
 * the app uses). While it has a player, it posts a real notification built from the description
 * adapter (title, text, large icon, content intent) on each change of the player's state, with a
 * play or pause action that goes through the control dispatcher, and optional previous/next and
 * stop actions; the notification listener hears when it starts and when it is cancelled.
 */
public class b_2 {
    private static final String ACTION_PLAY = "com.google.android.exoplayer.play";
    private static final String ACTION_PAUSE = "com.google.android.exoplayer.pause";
    private static final String ACTION_PREVIOUS = "com.google.android.exoplayer.prev";
    private static final String ACTION_NEXT = "com.google.android.exoplayer.next";
    private static final String ACTION_STOP = "com.google.android.exoplayer.stop";

    private final Context context;
    private final String channelId;
    private final int notificationId;
    private final d_2 adapter;
    private final y.a_2 playerListener = new y.a_2() {
        @Override
        public void d(boolean playWhenReady, int playbackState) {
            update(null);
        }
    };
    private final BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onAction(intent.getAction());
        }
    };
    private y player;
    private c_2 controlDispatcher;
    private f_2 notificationListener;
    private boolean useNavigationActions = true;
    private boolean useChronometer = true;
    private boolean ongoing = true;
    private String stopAction;
    private boolean started;

    public b_2(Context context, String channelId, int notificationId, d_2 adapter) {
        this.context = context.getApplicationContext();
        this.channelId = channelId;
        this.notificationId = notificationId;
        this.adapter = adapter;
    }

    /** Creates the notification channel (API 26 and later), then the manager. */
    public static b_2 s(Context context, String channelId, int channelName, int notificationId,
            d_2 adapter) {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(channelId,
                    context.getString(channelName), NotificationManager.IMPORTANCE_LOW));
        }
        return new b_2(context, channelId, notificationId, adapter);
    }

    /** Previous and next actions on or off. */
    public void B(boolean useNavigationActions) {
        this.useNavigationActions = useNavigationActions;
    }

    /** The stop action's name, or null for none. */
    public void A(String stopAction) {
        this.stopAction = stopAction;
    }

    /** Shows the time since playback started, or not. */
    public void C(boolean useChronometer) {
        this.useChronometer = useChronometer;
    }

    /** Makes the notification ongoing, or not. */
    public void y(boolean ongoing) {
        this.ongoing = ongoing;
    }

    /** Sets the control dispatcher that the actions go through. */
    public void w(c_2 controlDispatcher) {
        this.controlDispatcher = controlDispatcher;
    }

    /** Sets the notification listener. */
    public void x(f_2 notificationListener) {
        this.notificationListener = notificationListener;
    }

    /** Sets the player: the notification shows it; null cancels the notification. */
    public void z(y player) {
        if (this.player == player) {
            return;
        }
        if (this.player != null) {
            this.player.w(playerListener);
        }
        this.player = player;
        if (player != null) {
            player.q(playerListener);
            update(null);
        } else if (started) {
            started = false;
            context.unregisterReceiver(actionReceiver);
            NotificationManagerCompat.from(context).cancel(notificationId);
            if (notificationListener != null) {
                notificationListener.b(notificationId);
            }
        }
    }

    /** Rebuilds the notification from the adapter. */
    public void v() {
        update(null);
    }

    private void update(Bitmap largeIcon) {
        if (player == null) {
            return;
        }
        final y shownPlayer = player;
        if (largeIcon == null) {
            largeIcon = adapter.a(player, new b_3() {
                @Override
                public void b(Bitmap bitmap) {
                    if (bitmap != null && player == shownPlayer) {
                        update(bitmap);
                    }
                }
            });
        }
        boolean playing = player.getPlayWhenReady() && player.getPlaybackState() != 1;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(adapter.d(player))
                .setContentText(adapter.c(player))
                .setLargeIcon(largeIcon)
                .setContentIntent(adapter.b(player))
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
                notificationListener.a(notificationId, notification);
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
                controlDispatcher.b(player, true);
                break;
            case ACTION_PAUSE:
                controlDispatcher.b(player, false);
                break;
            case ACTION_PREVIOUS:
                controlDispatcher.c(player, player.y() - 1, 0);
                break;
            case ACTION_NEXT:
                controlDispatcher.c(player, player.y() + 1, 0);
                break;
            case ACTION_STOP:
                controlDispatcher.a(player, true);
                break;
        }
    }

    /** Describes the media for the notification. */
    public interface d_2 {
        /** The large icon now; a later one may go to the callback. */
        Bitmap a(y player, b_3 callback);

        /** The intent that a tap on the notification sends. */
        PendingIntent b(y player);

        /** The content text. */
        String c(y player);

        /** The content title. */
        String d(y player);
    }

    /** Receives a large icon that was loaded later. */
    public interface b_3 {
        void b(Bitmap bitmap);
    }

    /** Told when the notification starts and when it is cancelled. */
    public interface f_2 {
        void a(int notificationId, Notification notification);

        void b(int notificationId);
    }
}
