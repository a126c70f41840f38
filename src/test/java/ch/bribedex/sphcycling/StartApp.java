package ch.bribedex.sphcycling;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.location.LocationManager;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start command (see the README): starts the app in its host from the manifest's
 * MAIN/LAUNCHER intent, with the portal replacement running, then taps the views named in -Dtaps
 * (ids, comma-separated; a showing dialog's buttons are button1, button2, button3; an id that no
 * view has picks that item of the screen's options menu), following each activity that the app
 * opens, running the requests it sends to the portal and the other services that it starts or
 * binds. After each screen it prints the visible texts (a showing dialog's too, the latest toast,
 * what the app asked of other apps and what it spoke since) and writes target/screen-N.png.
 * -Dgps=off turns the GPS off.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private static int toasts;
    private static int asked;
    private static int spoken;

    @Test
    public void start() throws Exception {
        AppHost.chargedBattery();
        AppHost.gpsFix(46.0037, 8.9511, 273, 0);
        if ("off".equals(System.getProperty("gps"))) {
            shadowOf((LocationManager) AppHost.app().getSystemService(Context.LOCATION_SERVICE))
                    .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        }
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

    /**
     * Taps the view of the id on the showing dialog, or else on the screen, or else picks the options
     * menu's item of the id; false if none takes it.
     */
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
        if (view != null) {
            view.performClick();
        } else if (resId == 0 || !shadowOf(screen).clickMenuItem(resId)) {
            System.out.println("No view " + id + " on " + screen.getClass().getSimpleName());
            return false;
        }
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
        for (; asked < AppHost.asked().size(); asked++) {
            System.out.println("  -- asked of the system: " + AppHost.asked().get(asked));
        }
        for (; spoken < AppHost.spoken().size(); spoken++) {
            System.out.println("  -- spoken: " + AppHost.spoken().get(spoken));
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
