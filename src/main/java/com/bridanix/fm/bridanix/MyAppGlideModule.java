/*
 * Subclass of Glide's AppGlideModule that overrides no configuration.
 */
package com.bridanix.fm.bridanix;

import com.bumptech.glide.module.AppGlideModule;

public final class MyAppGlideModule extends AppGlideModule {

}
