/*
 * Receives Glide results for an ImageSwitcher: a loaded image is swapped in and both switch
 * animations are restarted at once, while a failed load shows the given placeholder. Both the
 * switcher and the placeholder are held weakly, so nothing here keeps them alive.
 */
package com.bridanix.fm.bridanix.ui;

import android.graphics.drawable.Drawable;
import android.widget.ImageSwitcher;

import androidx.annotation.Nullable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.lang.ref.WeakReference;

public class ImageSwitcherListener implements RequestListener {
    private WeakReference<ImageSwitcher> switcherRef;
    /**
     * Only a weak hold, so the placeholder must be referenced elsewhere to still be there on
     * failure.
     */
    private WeakReference<Drawable> drawableRef;

    public ImageSwitcherListener(final ImageSwitcher switcher, final Drawable placeholderDrawable) {
        switcherRef = new WeakReference<>(switcher);
        drawableRef = new WeakReference<>(placeholderDrawable);
    }

    @Override
    public boolean onResourceReady(final Object resource, final Object model, final Target target,
                                   final DataSource dataSource, final boolean isFirstResource) {
        if (switcherRef.get() == null) {
            return false;
        }

        final ImageSwitcher switcher = switcherRef.get();
        // Casts without checking, so the request must produce Drawable resources.
        switcher.setImageDrawable((Drawable) resource);
        // Both in and out animations must be set on the switcher, since neither is null-checked
        // before it is restarted.
        switcher.getOutAnimation().startNow();
        switcher.getInAnimation().startNow();
        return true;
    }

    @Override
    public boolean onLoadFailed(@Nullable final GlideException e, final Object model, final Target target,
                                final boolean isFirstResource) {
        // False leaves the failure to Glide's target when the switcher or placeholder has been
        // collected.
        if (switcherRef.get() == null || drawableRef.get() == null) {
            return false;
        }

        switcherRef.get().setImageDrawable(drawableRef.get());
        return true;
    }
}
