package ch.bribedex.sphcycling;

import android.app.Activity;
import android.view.View;

import ch.bribedex.sphcycling.service.data.Portal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start command (see the README): starts the app in its host from the manifest's
 * MAIN/LAUNCHER intent, with the portal replacement running, then taps the views named in -Dtaps
 * (ids, comma-separated), following each activity that the app opens and running the requests it
 * sends to the portal. After each screen it prints the visible texts and writes
 * target/screen-N.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost.chargedBattery();
        AppHost.gpsFix(46.0037, 8.9511, 273, 0);
        Portal.device(AppHost.app());
        Activity screen = AppHost.launch();
        Portal.drain(AppHost.app());
        show(screen, 0);
        String taps = System.getProperty("taps", "");
        int n = 1;
        for (String id : taps.split(",")) {
            if (id.trim().isEmpty()) {
                continue;
            }
            int resId = screen.getResources().getIdentifier(id.trim(), "id", screen.getPackageName());
            View view = screen.findViewById(resId);
            if (view == null) {
                System.out.println("No view " + id + " on " + screen.getClass().getSimpleName());
                break;
            }
            view.performClick();
            Portal.drain(AppHost.app());
            Activity next = AppHost.follow(screen);
            if (next != null) {
                screen = next;
            }
            show(screen, n++);
        }
    }

    private static void show(Activity screen, int n) throws Exception {
        System.out.println("== " + screen.getClass().getSimpleName() + " ==");
        for (String text : AppHost.visibleTexts(screen)) {
            System.out.println("  " + text);
        }
        System.out.println("  (" + AppHost.screenshot(screen, "screen-" + n) + ")");
    }
}
