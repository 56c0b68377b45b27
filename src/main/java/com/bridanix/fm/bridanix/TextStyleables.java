package com.bridanix.fm.bridanix;

/**
 * The styleables of the app's own text views.
 */
public final class TextStyleables {
    /** The attributes of LSTextView and LSButton. */
    public static final int[] LSText = R.styleable.LSText;

    /**
     * Only a holder of constants, so it cannot be created.
     */
    private TextStyleables() {
    }
}
