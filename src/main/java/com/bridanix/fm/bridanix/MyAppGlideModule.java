package com.bridanix.fm.bridanix;

/**
 * Empty subclass; its presence alone is what the image library looks for.
 */
public final class MyAppGlideModule extends com.bumptech.glide.module.AppGlideModule {

}
