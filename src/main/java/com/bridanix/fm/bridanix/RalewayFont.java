/*
 * Maps each Raleway weight to a font file in the assets fonts folder and loads it as a Typeface on
 * request. loadTypeface builds the asset path and calls createFromAsset each time, with no caching
 * in this enum.
 */
package com.bridanix.fm.bridanix;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Locale;

public enum RalewayFont {
    LIGHT("raleway_light.ttf"),

    REGULAR("raleway_regular.ttf"),

    MEDIUM("raleway_medium.ttf"),

    SEMI_BOLD("raleway_semibold.ttf"),

    BOLD("raleway_bold.ttf");

    private String fontFileName;

    RalewayFont(String fontFileName) {
        this.fontFileName = fontFileName;
    }

    public Typeface loadTypeface(Context context) {
        return Typeface.createFromAsset(
                context.getApplicationContext().getAssets(),
                String.format(Locale.US, "fonts/%s", fontFileName)
        );
    }
}
