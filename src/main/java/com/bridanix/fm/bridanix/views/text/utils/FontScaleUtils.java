package com.bridanix.fm.bridanix.views.text.utils;

import android.content.Context;

/**
 * The user's text size setting, as the letter-spaced views scale by it.
 */
public class FontScaleUtils {
    /** The font scale of the user's settings, 1 by default. */
    public static float getFontScale(Context context) {
        return context.getResources().getConfiguration().fontScale;
    }

    /** Pixels per unit of letter spacing: the scaled density, which includes the font scale. */
    public static float getLetterScale(Context context) {
        // The scaled density is density times font scale: e.g. density 2 with font scale 1.3 gives
        // 2.6 pixels per unit.
        return context.getResources().getDisplayMetrics().scaledDensity;
    }
}
