package com.bumptech.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bridanix.fm.bridanix.BridanixRequestManager;
import com.bridanix.fm.bridanix.MyAppGlideModule;
import com.bumptech.glide.manager.RequestManagerRetriever;

import java.util.Collections;
import java.util.Set;

/**
 * The hook through which the image library finds this app's module, MyAppGlideModule, and the
 * app's request manager type. The library's annotation processor would write this class; here it
 * is written by hand.
 */
@SuppressWarnings("unused")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    private final MyAppGlideModule appGlideModule;

    /**
     * The context is unused; the library creates this class by reflection through a constructor
     * that takes one.
     */
    public GeneratedAppGlideModuleImpl(Context context) {
        appGlideModule = new MyAppGlideModule();
    }

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide,
            @NonNull Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    @NonNull
    @Override
    public Set<Class<?>> getExcludedModuleClasses() {
        // No modules declared in the manifest are excluded.
        return Collections.emptySet();
    }

    /**
     * Package-private in the library, which is why this class sits in com.bumptech.glide.
     */
    @NonNull
    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        // Every request manager the library creates is then a BridanixRequestManager.
        return BridanixRequestManager::new;
    }
}
