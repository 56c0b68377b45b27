/*
 * Checkbox preference shown with a radio button widget that, once checked, can't be unchecked by
 * tapping it again.
 */
package com.bridanix.fm.bridanix.views;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

import com.bridanix.fm.bridanix.R;

public class RadioButtonPreference extends CheckBoxPreference {
    public RadioButtonPreference(Context context) {
        this(context, null);
    }

    public RadioButtonPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.preference_widget_radiobutton);
    }

    public RadioButtonPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWidgetLayoutResource(R.layout.preference_widget_radiobutton);
    }

    @Override
    public void onClick() {
        // Ignoring clicks while checked stops the toggle from clearing it, so only a setChecked
        // call from code can clear it.
        if (isChecked()) return;
        super.onClick();
    }
}
