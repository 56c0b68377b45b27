package com.bridanix.fm.bridanix;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;

/**
 * Entry point for image loads. The cast holds only if Glide is set up to return
 * BridanixRequestManager; otherwise it throws ClassCastException.
 */
public final class ImageLoader {
    @NonNull
    public static BridanixRequestManager with(@NonNull Context context) {
        return (BridanixRequestManager) Glide.with(context);
    }
}
