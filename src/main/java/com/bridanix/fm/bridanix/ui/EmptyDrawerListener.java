/*
 * Gives empty slide and state callbacks so that subclasses only need to implement the opened and
 * closed drawer callbacks.
 */
package com.bridanix.fm.bridanix.ui;

import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

public abstract class EmptyDrawerListener implements DrawerLayout.DrawerListener {
    @Override
    public void onDrawerSlide(final View drawerView, final float slideOffset) {}

    @Override
    public void onDrawerStateChanged(final int newState) {}
}
