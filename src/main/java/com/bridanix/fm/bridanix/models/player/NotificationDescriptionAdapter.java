/*
 * Supplies the media notification with the station name as its title, the track's display title as
 * its text, a tap intent that opens the tab activity, and a cover image. setNowPlaying records the
 * station and track. getCurrentLargeIcon returns a cached or default cover at once. When a track
 * is set, it also posts a CoverLoader to the main thread, which loads the track's image as a
 * bitmap and hands it to the notification callback. The track and largeIcon fields are shared
 * between the adapter and its loaders.
 */
package com.bridanix.fm.bridanix.models.player;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerNotificationManager;
import com.bridanix.fm.bridanix.ActivityTab;
import com.bridanix.fm.bridanix.ImageLoader;
import com.bridanix.fm.bridanix.R;
import com.bridanix.fm.bridanix.data.Station;
import com.bridanix.fm.bridanix.data.TrackInfo;

public class NotificationDescriptionAdapter implements PlayerNotificationManager.MediaDescriptionAdapter {
    /**
     * Current track; CoverTarget compares it by identity to spot a load that belongs to an earlier
     * track.
     */
    TrackInfo track;
    /**
     * Cover for the current track once it has loaded; it is null until then and is reset whenever
     * the track's display title changes.
     */
    Bitmap largeIcon;
    private Station station;
    Context context;

    public NotificationDescriptionAdapter(Context context) {
        this.context = context;
    }

    /**
     * Returns the cached cover, else the bundled notification cover (the cast assumes a bitmap
     * drawable), else null.
     */
    private Bitmap loadLargeIcon() {
        if (largeIcon != null) {
            return largeIcon;
        }

        Drawable drawable = ContextCompat.getDrawable(context, R.drawable.notification_cover);
        if (drawable != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        return null;
    }

    @Nullable
    @Override
    public Bitmap getCurrentLargeIcon(Player player, PlayerNotificationManager.BitmapCallback callback) {

        // Without a track there is no image to fetch, so only the fallback below is returned.
        if (track != null) {
            new Handler(Looper.getMainLooper())
                    .post(new CoverLoader(this, callback));
        }

        // The image returned here may be the default; the real cover arrives later through the
        // callback.
        return loadLargeIcon();
    }

    @Override
    public String getCurrentContentTitle(Player player) {
        // Empty text rather than null until station or track info arrives.
        return station != null ? station.getDisplayName() : "";
    }

    @Nullable
    @Override
    public String getCurrentContentText(Player player) {
        return track != null ? track.getDisplayTitle() : "";
    }

    @Nullable
    @Override
    public PendingIntent createCurrentContentIntent(Player player) {
        // для перехода в плеер при нажатии на уведомлении
        Intent intent = new Intent(context, ActivityTab.class);

        return PendingIntent
                .getActivity(context, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public void setNowPlaying(Station station, TrackInfo track) {
        this.station = station;
        // A track with the same display title keeps the older object and its cached cover, so
        // repeated polls do not fetch the image again. A new title swaps the track and drops the
        // cover. The station is updated on every call.
        if (this.track == null || !this.track.getDisplayTitle().equals(track.getDisplayTitle())) {
            this.track = track;
            this.largeIcon = null;
        }
    }

    static class CoverLoader implements Runnable {
        final NotificationDescriptionAdapter adapter;
        final PlayerNotificationManager.BitmapCallback callback;
        final TrackInfo track;

        CoverLoader(NotificationDescriptionAdapter adapter, PlayerNotificationManager.BitmapCallback callback) {
            this.adapter = adapter;
            this.callback = callback;
            // Captures the track that is current when the loader is created, so the loaded cover
            // can later be matched against the adapter's track.
            this.track = adapter.track;
        }

        @Override
        public void run() {
            // Asked for as a bitmap, so an animated or other cover arrives as its first frame.
            ImageLoader.with(adapter.context)
                    .asBitmap()
                    .load(track.getImage().toString())
                    .into(new CoverTarget(this));
        }

        static class CoverTarget
                extends SimpleTarget<Bitmap> {
            final CoverLoader loader;

            CoverTarget(CoverLoader loader) {
                this.loader = loader;
            }

            @Override
            public void onResourceReady(@NonNull Bitmap resource,
                    @Nullable Transition<? super Bitmap> transition) {
                // при загрузке обложки получаем данные и отправляем в плеер
                // A cover that arrives after the track changed belongs to the old track.
                if (loader.adapter.track != loader.track) {
                    return;
                }
                // Caches the cover so later getCurrentLargeIcon calls return it directly without
                // loading it again.
                loader.adapter.largeIcon = resource;
                loader.callback.onBitmap(loader.adapter.largeIcon);
            }
        }

    }
}
