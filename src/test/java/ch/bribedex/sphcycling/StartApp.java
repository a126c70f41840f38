package ch.bribedex.sphcycling;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ch.bribedex.sphcycling.service.data.Portal;
import ch.bribedex.sphcycling.util.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start command (see the README): starts the app in its host from the manifest's
 * MAIN/LAUNCHER intent, with the portal replacement running, then taps the views named in -Dtaps
 * (ids, comma-separated; a showing dialog's buttons are button1, button2, button3), following each
 * activity that the app opens, running the requests it sends to the portal and the other services
 * that it starts or binds. After each screen it prints the visible texts (a showing dialog's too,
 * and the latest toast) and writes target/screen-N.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private static int toasts;

    @Test
    public void start() throws Exception {
        AppHost.chargedBattery();
        AppHost.gpsFix(46.0037, 8.9511, 273, 0);
        // A rider's weight and birth date, which a recording asks for, and free storage.
        PrefUtils.setFloat(AppHost.app(), R.string.settings_profile_user_weight_kg_key, 70f);
        PrefUtils.setString(AppHost.app(), R.string.settings_profile_user_birthdate_key, "01/01/1980");
        Portal.device(AppHost.app());
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        AppHost.playServices();
        Activity screen = AppHost.launch();
        Portal.drain(AppHost.app());
        show(screen, 0);
        String taps = System.getProperty("taps", "");
        int n = 1;
        for (String id : taps.split(",")) {
            if (id.trim().isEmpty()) {
                continue;
            }
            if (id.trim().startsWith("+")) {
                // "+N": the rider waits N seconds on the screen, with the app's timers running.
                for (long end = System.currentTimeMillis() + 1000 * Long.parseLong(id.trim().substring(1)); System.currentTimeMillis() < end; ) {
                    Thread.sleep(100);
                    SystemClock.sleep(100);
                    Portal.drain(AppHost.app());
                }
            } else if (!tap(screen, id.trim())) {
                break;
            }
            Portal.drain(AppHost.app());
            Activity next = AppHost.follow(screen);
            if (next != null) {
                screen = next;
            }
            show(screen, n++);
        }
    }

    /** Taps the view of the id on the showing dialog, or else on the screen; false if there is none. */
    private static boolean tap(Activity screen, String id) {
        int resId = screen.getResources().getIdentifier(id, "id", screen.getPackageName());
        if (resId == 0) {
            resId = screen.getResources().getIdentifier(id, "id", "android");
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog != null && dialog.isShowing() ? dialog.findViewById(resId) : null;
        if (view == null) {
            view = screen.findViewById(resId);
        }
        if (view == null) {
            System.out.println("No view " + id + " on " + screen.getClass().getSimpleName());
            return false;
        }
        view.performClick();
        return true;
    }

    private static void show(Activity screen, int n) throws Exception {
        System.out.println("== " + screen.getClass().getSimpleName() + " ==");
        for (String text : AppHost.visibleTexts(screen)) {
            System.out.println("  " + text);
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("  -- toast: " + ShadowToast.getTextOfLatestToast());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  -- dialog (tap its buttons as button1, button2) --");
            print(dialog.getWindow().getDecorView());
        }
        System.out.println("  (" + AppHost.screenshot(screen, "screen-" + n) + ")");
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0) {
            System.out.println("  " + ((TextView) view).getText().toString().trim());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i));
        }
    }
}
