package com.bridanix.fm.bridanix.data;

/**
 * An equalizer preset: its name and one level in dB per band.
 */
public class ColorScheme {
    private final String label;
    /**
     * Kept as passed, not copied: changing the caller's array changes the preset.
     */
    private final float[] values;

    public ColorScheme(String label, float[] values) {
        this.label = label;
        this.values = values;
    }

    public String getLabel() {
        return label;
    }

    public float[] getValues() {
        return values;
    }
}
