package com.bridanix.fm.bridanix;

import android.graphics.Bitmap;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

/**
 * Glide request options narrowed to this type. Each override only casts the parent's result, so
 * options stay chainable without losing the subtype.
 */
public final class BitmapRequestOptions extends RequestOptions implements Cloneable {
    @CheckResult
    @NonNull
    public static BitmapRequestOptions withTransformation(@NonNull Transformation<Bitmap> transformation) {
        // Builds a fresh options object and applies the transformation through e0.
        return new BitmapRequestOptions().e0(transformation);
    }

    /**
     * Glide's RequestOptions returns the same instance it changes unless it is locked, so these
     * casts hold for instances of this class.
     */
    @Override
    @CheckResult
    @NonNull
    public <Y> BitmapRequestOptions set(@NonNull Option<Y> option, @NonNull Y value) {
        return (BitmapRequestOptions) super.set(option, value);
    }

    @Override
    @CheckResult
    @NonNull
    public BitmapRequestOptions signature(@NonNull Key key) {
        return (BitmapRequestOptions) super.signature(key);
    }

    @Override
    @CheckResult
    @NonNull
    public BitmapRequestOptions sizeMultiplier(@FloatRange(from = 0.0, to = 1.0) float multiplier) {
        return (BitmapRequestOptions) super.sizeMultiplier(multiplier);
    }

    @Override
    @CheckResult
    @NonNull
    public BitmapRequestOptions d0(boolean flag) {
        return (BitmapRequestOptions) super.d0(flag);
    }

    @Override
    @CheckResult
    @NonNull
    public BitmapRequestOptions e0(@NonNull Transformation<Bitmap> transformation) {
        return (BitmapRequestOptions) super.e0(transformation);
    }

    @Override
    @CheckResult
    @NonNull
    public BitmapRequestOptions i0(boolean flag) {
        return (BitmapRequestOptions) super.i0(flag);
    }

    @Override
    @CheckResult
    @NonNull
    public BitmapRequestOptions apply(@NonNull BaseRequestOptions<?> options) {
        return (BitmapRequestOptions) super.apply(options);
    }

    @Override
    @NonNull
    public BitmapRequestOptions c() {
        return (BitmapRequestOptions) super.c();
    }

    /**
     * clone gives an independent copy that can be changed even after the source is locked.
     */
    @Override
    @CheckResult
    public BitmapRequestOptions clone() {
        return (BitmapRequestOptions) super.clone();
    }

    @Override
    @CheckResult
    @NonNull
    public BitmapRequestOptions decode(@NonNull Class<?> resourceClass) {
        return (BitmapRequestOptions) super.decode(resourceClass);
    }

    @Override
    @CheckResult
    @NonNull
    public BitmapRequestOptions diskCacheStrategy(@NonNull DiskCacheStrategy strategy) {
        return (BitmapRequestOptions) super.diskCacheStrategy(strategy);
    }

    @Override
    @CheckResult
    @NonNull
    public BitmapRequestOptions downsample(@NonNull DownsampleStrategy strategy) {
        return (BitmapRequestOptions) super.downsample(strategy);
    }

    @Override
    @NonNull
    public BitmapRequestOptions O() {
        super.O();
        return this;
    }

    @Override
    @CheckResult
    @NonNull
    public BitmapRequestOptions P() {
        return (BitmapRequestOptions) super.P();
    }

    @Override
    @CheckResult
    @NonNull
    public BitmapRequestOptions Q() {
        return (BitmapRequestOptions) super.Q();
    }

    @Override
    @CheckResult
    @NonNull
    public BitmapRequestOptions R() {
        return (BitmapRequestOptions) super.R();
    }

    @Override
    @CheckResult
    @NonNull
    public BitmapRequestOptions override(int width, int height) {
        return (BitmapRequestOptions) super.override(width, height);
    }

    @Override
    @CheckResult
    @NonNull
    public BitmapRequestOptions V(@DrawableRes int resourceId) {
        return (BitmapRequestOptions) super.V(resourceId);
    }

    @Override
    @CheckResult
    @NonNull
    public BitmapRequestOptions priority(@NonNull Priority priority) {
        return (BitmapRequestOptions) super.priority(priority);
    }
}
