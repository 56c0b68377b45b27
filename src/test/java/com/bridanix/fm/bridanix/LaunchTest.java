/*
 * Starts at the launch screen in a new host and checks that it ends on the tab screen, with the
 * drawer's links listing the stations in order.
 */
package com.bridanix.fm.bridanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private final AppHost host = new AppHost();

    @After
    public void endProcess() throws ReflectiveOperationException {
        // Ends the host's process after each test, so every test starts from the launch screen.
        AppHost.endProcess();
    }

    @Test
    public void launchEndsOnTabWithTheDrawerListingTheSettingsStations() {
        host.launch(ActivityLaunch.class);
        // Launch must pass on to ActivityTab within a budget of 10000.
        assertTrue(host.settle(10000, () -> host.current() instanceof ActivityTab));

        LinearLayout links = host.current().findViewById(R.id.slide_menu_links);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < links.getChildCount(); i++) {
            View child = links.getChildAt(i);
            // Every child is cast to TextView, so a child of any other kind fails the test.
            texts.add(((TextView) child).getText().toString());
        }
        // The bundled settings, as no station server runs here.
        assertEquals("[ROCK, JAZZ, More stations, CITYWAVE]", texts.toString());
    }
}
