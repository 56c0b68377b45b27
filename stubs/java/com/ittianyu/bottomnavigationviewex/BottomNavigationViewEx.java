package com.ittianyu.bottomnavigationviewex;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomnavigation.LabelVisibilityMode;

/**
 * STAND-IN for the bottom bar library's BottomNavigationViewEx (not served): Material's
 * BottomNavigationView with its four switches, done through what Material offers.
 */
public class BottomNavigationViewEx extends BottomNavigationView {
    private boolean shiftingMode = true;
    private boolean textVisible = true;

    public BottomNavigationViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Item animation on or off: Material's items only animate through shifting, so both go. */
    public void enableAnimation(boolean enable) {
        setItemHorizontalTranslationEnabled(enable);
    }

    /** Shifting mode on or off: only the selected item shows its label when on. */
    public void enableShiftingMode(boolean enable) {
        shiftingMode = enable;
        applyLabels();
    }

    /** Item shifting on or off: the selected item moves sideways when on. */
    public void enableItemShiftingMode(boolean enable) {
        setItemHorizontalTranslationEnabled(enable);
    }

    /** Labels shown or hidden. */
    public void setTextVisibility(boolean visible) {
        textVisible = visible;
        applyLabels();
    }

    private void applyLabels() {
        setLabelVisibilityMode(!textVisible ? LabelVisibilityMode.LABEL_VISIBILITY_UNLABELED
                : shiftingMode ? LabelVisibilityMode.LABEL_VISIBILITY_SELECTED
                : LabelVisibilityMode.LABEL_VISIBILITY_LABELED);
    }
}
