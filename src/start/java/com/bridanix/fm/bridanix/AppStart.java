/*
 * Runs as a single JUnit test. It optionally starts StationServer on its default port, then drives
 * the app through an AppHost until ActivityTab is in front. After letting the app run a few
 * seconds, it saves and lists what the front activity shows. The server serves stubs/server/data,
 * writes target/feedback.txt, and is stopped in every case, even when the wait fails.
 */
package com.bridanix.fm.bridanix;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Paths;

import station.StationServer;

/**
 * Starts the app as a launcher would, with Robolectric as the host: the station server's stand-in
 * first (unless -Dserver=off), then ActivityLaunch, followed until ActivityTab shows. Writes the
 * screen to a PNG (-Dscreen=..., target/screen.png by default) and prints its texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        StationServer server = null;
        if (!"off".equals(System.getProperty("server"))) {
            server = new StationServer(StationServer.DEFAULT_PORT, Paths.get("stubs/server/data"),
                    Paths.get("target/feedback.txt")).start();
            System.out.println("Station server started on port " + StationServer.DEFAULT_PORT);
        } else {
            System.out.println("Station server off");
        }
        try {
            AppHost host = new AppHost();
            host.launch(ActivityLaunch.class);
            // Each step of settle starts the activities the app has asked for, so ActivityTab can
            // appear. The wait ends at the first step that finds it in front, or after 20 s.
            if (!host.settle(20000, () -> host.current() instanceof ActivityTab)) {
                throw new AssertionError("ActivityTab did not show; in front: " + host.current());
            }
            // The seconds property defaults to 4, so the app runs 4000 ms more before the screen
            // is captured.
            host.run(Long.getLong("seconds", 4) * 1000);
            Activity activity = host.current();
            View root = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size, so the whole window is captured.
            Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(screen));
            String file = System.getProperty("screen", "target/screen.png");
            try (OutputStream out = new FileOutputStream(file)) {
                screen.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println(activity.getClass().getSimpleName() + " shows (" + file + "):");
            printTexts(root);
        } finally {
            if (server != null) {
                server.stop();
            }
        }
    }

    private static void printTexts(View view) {
        // isShown is false when this view or any of its ancestors is not visible, so hidden
        // subtrees are skipped whole.
        if (!view.isShown()) {
            return;
        }
        // Text views with empty text print nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
