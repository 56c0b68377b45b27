package com.bridanix.fm.bridanix;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;

/**
 * The image library's request manager for this app; GeneratedAppGlideModuleImpl makes the library
 * create this type, which ImageLoader.with returns.
 */
public class BridanixRequestManager extends RequestManager {
    /**
     * The parameters match the library's request manager factory, so GeneratedAppGlideModuleImpl
     * can hand it BridanixRequestManager::new.
     */
    public BridanixRequestManager(@NonNull Glide glide, @NonNull Lifecycle lifecycle,
            @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
        super(glide, lifecycle, treeNode, context);
    }
}
