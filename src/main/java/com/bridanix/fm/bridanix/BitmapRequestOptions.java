/*
 * Narrows Glide's RequestOptions so that every chained call returns BitmapRequestOptions instead
 * of the base type, letting callers keep chaining without casts. Each override passes the call to
 * the base implementation and casts the result. The cast holds because the base methods return
 * this instance or a clone of it, and Object.clone keeps the runtime class. The static factory
 * starts a chain from a new instance that already has a bitmap transformation applied.
 */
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

public final class BitmapRequestOptions extends RequestOptions implements Cloneable {
    @CheckResult
    @NonNull
    public static BitmapRequestOptions withTransformation(@NonNull Transformation<Bitmap> transformation) {
        // Builds a fresh options object and applies the transformation through transform.
        return new BitmapRequestOptions().transform(transformation);
    }

    @Override
    @CheckResult
    @NonNull
    public <Y> BitmapRequestOptions set(@NonNull Option<Y> option, @NonNull Y value) {
        // Stores a decoder or encoder option value; the generic Y ties the value's type to the
        // option's, so a mismatched pair fails to compile.
        return (BitmapRequestOptions) super.set(option, value);
    }

    @Override
    @CheckResult
    @NonNull
    public BitmapRequestOptions signature(@NonNull Key key) {
        // The key becomes part of the cache key, so changing it makes Glide treat the load as a
        // different resource.
        return (BitmapRequestOptions) super.signature(key);
    }

    @Override
    @CheckResult
    @NonNull
    public BitmapRequestOptions sizeMultiplier(@FloatRange(from = 0.0, to = 1.0) float multiplier) {
        // The annotation only documents the 0 to 1 range; Glide's base method rejects values
        // outside it with IllegalArgumentException.
        return (BitmapRequestOptions) super.sizeMultiplier(multiplier);
    }

    @Override
    @CheckResult
    @NonNull
    public BitmapRequestOptions onlyRetrieveFromCache(boolean flag) {
        // With true, a load that misses both the memory and disk caches fails instead of fetching
        // from the source.
        return (BitmapRequestOptions) super.onlyRetrieveFromCache(flag);
    }

    @Override
    @CheckResult
    @NonNull
    public BitmapRequestOptions transform(@NonNull Transformation<Bitmap> transformation) {
        return (BitmapRequestOptions) super.transform(transformation);
    }

    @Override
    @CheckResult
    @NonNull
    public BitmapRequestOptions useAnimationPool(boolean flag) {
        return (BitmapRequestOptions) super.useAnimationPool(flag);
    }

    @Override
    @CheckResult
    @NonNull
    public BitmapRequestOptions apply(@NonNull BaseRequestOptions<?> options) {
        // Merges the given options into this one; values set in the argument take precedence over
        // values already here.
        return (BitmapRequestOptions) super.apply(options);
    }

    @Override
    @NonNull
    public BitmapRequestOptions autoClone() {
        // Locks the options and turns on auto-cloning, so later modifying calls return a changed
        // copy instead of altering this shared instance.
        return (BitmapRequestOptions) super.autoClone();
    }

    @Override
    @CheckResult
    public BitmapRequestOptions clone() {
        // Object.clone preserves the runtime class, which is what makes this cast valid.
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
    public BitmapRequestOptions lock() {
        super.lock();
        // Returns this directly instead of casting super's result. After locking, modifying calls
        // throw unless auto-cloning is on.
        return this;
    }

    @Override
    @CheckResult
    @NonNull
    public BitmapRequestOptions centerCrop() {
        return (BitmapRequestOptions) super.centerCrop();
    }

    @Override
    @CheckResult
    @NonNull
    public BitmapRequestOptions centerInside() {
        return (BitmapRequestOptions) super.centerInside();
    }

    @Override
    @CheckResult
    @NonNull
    public BitmapRequestOptions circleCrop() {
        return (BitmapRequestOptions) super.circleCrop();
    }

    @Override
    @CheckResult
    @NonNull
    public BitmapRequestOptions override(int width, int height) {
        // Fixes the target size in pixels instead of using the view's measured size.
        return (BitmapRequestOptions) super.override(width, height);
    }

    @Override
    @CheckResult
    @NonNull
    public BitmapRequestOptions placeholder(@DrawableRes int resourceId) {
        return (BitmapRequestOptions) super.placeholder(resourceId);
    }

    @Override
    @CheckResult
    @NonNull
    public BitmapRequestOptions priority(@NonNull Priority priority) {
        return (BitmapRequestOptions) super.priority(priority);
    }
}
