package com.bridanix.fm.bridanix.views;

import android.content.Context;
import android.util.AttributeSet;

import b.a.a.a_2;

/**
 * Thin wrapper keeping this view's name; all drawing comes from the parent.
 */
public class RoundedImageView extends a_2 {
    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
