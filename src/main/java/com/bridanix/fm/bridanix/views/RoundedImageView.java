/*
 * Subclass of the library's RoundedImageView that only passes two constructors through and adds no
 * behavior.
 */
package com.bridanix.fm.bridanix.views;

import android.content.Context;
import android.util.AttributeSet;

public class RoundedImageView extends com.makeramen.roundedimageview.RoundedImageView {
    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
