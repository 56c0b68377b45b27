/*
 * Used as a one-shot pre-draw hook: on the first pre-draw pass it unregisters itself from the root
 * view's observer and, if asked, opens the drawer at the start edge. The layout is held weakly so
 * the listener does not keep it alive. For the removal to take effect, the listener must have been
 * added to that same root view's observer.
 */
package com.bridanix.fm.bridanix.ui;

import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.drawerlayout.widget.DrawerLayout;

import java.lang.ref.WeakReference;

public class DrawerOpenOnDrawListener implements ViewTreeObserver.OnPreDrawListener {
    private WeakReference<DrawerLayout> layoutRef;
    private boolean openDrawer;

    public DrawerOpenOnDrawListener(final DrawerLayout layout, final boolean openDrawer) {
        layoutRef = new WeakReference<>(layout);
        this.openDrawer = openDrawer;
    }

    @Override
    public boolean onPreDraw() {
        // Returning false cancels this draw pass once the layout has been collected.
        if (layoutRef.get() == null) {
            return false;
        }

        final DrawerLayout layout = layoutRef.get();
        final View root = layout.getRootView();

        if (root != null) {
            final ViewTreeObserver observer = root.getViewTreeObserver();

            if (observer != null) {
                // Removing itself first makes later frames skip this listener, so the drawer is
                // opened only once.
                observer.removeOnPreDrawListener(this);
            }
        }

        if (openDrawer) {
            layout.openDrawer(Gravity.START);
        }

        // True lets the current frame draw as usual.
        return true;
    }
}
