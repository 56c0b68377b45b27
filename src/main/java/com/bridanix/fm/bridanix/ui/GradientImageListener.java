/*
 * Receives Glide results for an ImageSwitcher and shows either the loaded image or a fallback
 * drawable resource, with an optional gradient painted over the bottom of the image. The gradient
 * is applied by copying the drawable into a new bitmap, so what is shown is a flat BitmapDrawable.
 * The context and switcher are held weakly, and when either is gone the callbacks return false and
 * leave the result to Glide's own target.
 */
package com.bridanix.fm.bridanix.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.widget.ImageSwitcher;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bridanix.fm.bridanix.R;

import java.lang.ref.WeakReference;

public class GradientImageListener implements RequestListener {
    /**
     * Used both for gradient colors and for the resources of the bitmap and fallback drawables.
     */
    private WeakReference<Context> contextRef;
    private WeakReference<ImageSwitcher> switcherRef;
    /**
     * Drawable resource shown when loading fails; it gets the same gradient treatment as a loaded
     * image.
     */
    private int drawableRes;
    private boolean withGradient;

    public GradientImageListener(Context context, final ImageSwitcher switcher,
                                 final int drawableRes, final boolean withGradient) {
        contextRef = new WeakReference<>(context);
        switcherRef = new WeakReference<>(switcher);
        this.drawableRes = drawableRes;
        this.withGradient = withGradient;
    }

    /**
     * Runs top to bottom between the two bundled colors.
     */
    private GradientDrawable createGradient() {
        if (contextRef.get() != null) {
            return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                ContextCompat.getColor(contextRef.get(), R.color.centerNewGradientFrom),
                ContextCompat.getColor(contextRef.get(), R.color.centerNewGradientTo)
            });
        }

        // A gradient with no colors, returned only when the context is gone.
        return new GradientDrawable();
    }

    // Draws a gradient over the bottom part (20% of the width in height) of the image.
    private Drawable applyGradient(Drawable drawable) {
        // Without the flag or a live context, the drawable is returned unchanged.
        if (withGradient && contextRef.get() != null) {
            final int w = drawable.getIntrinsicWidth();
            final int h = drawable.getIntrinsicHeight();
            // createBitmap needs a positive size, so the drawable must report an intrinsic width
            // and height.
            final Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            final Canvas cnvs = new Canvas(bmp);
            final Rect imgRct = new Rect(0, 0, w, h);
            drawable.setBounds(imgRct);
            drawable.draw(cnvs);
            // For a 500x400 image the band starts at 400 - 100 = 300 and covers the last 100
            // pixels of height.
            final Rect gradientRct = new Rect(0, h - (int)(w * 0.2f), w, h);

            final GradientDrawable grd = createGradient();
            grd.setBounds(gradientRct);
            grd.setGradientType(GradientDrawable.LINEAR_GRADIENT);
            grd.draw(cnvs);

            // The original drawable has been drawn into the bitmap, so it is replaced by the
            // combined result.
            drawable = new BitmapDrawable(contextRef.get().getResources(), bmp);
        }

        return drawable;
    }

    @Override
    public boolean onResourceReady(final Object resource, final Object model, final Target target,
                                   final DataSource dataSource, final boolean isFirstResource) {
        // False lets Glide pass the resource on to its target as usual.
        if (switcherRef.get() == null) {
            return false;
        }

        final Drawable drawable = (Drawable) resource;
        final Drawable drawableWithGradient = applyGradient(drawable);
        switcherRef.get().setImageDrawable(drawableWithGradient);

        // True tells Glide the image has been handled, so the target is not updated as well.
        return true;
    }

    @Override
    public boolean onLoadFailed(@Nullable final GlideException e, final Object model, final Target target,
                                final boolean isFirstResource) {
        // Both references are needed: the context to load the fallback drawable and the switcher
        // to show it.
        if (switcherRef.get() == null || contextRef.get() == null) {
            return false;
        }

        // The fallback drawable is loaded fresh from resources each time a load fails.
        final Drawable drawable = contextRef.get().getResources().getDrawable(drawableRes);
        final Drawable drawableWithGradient = applyGradient(drawable);
        switcherRef.get().setImageDrawable(drawableWithGradient);

        return true;
    }
}
