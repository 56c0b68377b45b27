/*
 * Shows the equalizer screen by placing FragmentEQ over the activity's whole content area.
 */
package com.bridanix.fm.bridanix;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Hosts FragmentEQ when the equalizer is opened from the settings.
 */
public class ActivityEq extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores FragmentEQ itself, so adding it again would
        // stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, FragmentEQ.newInstance(), "FragmentEq")
                    .commit();
        }
    }
}
