package ch.bribedex.sphcycling;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ch.bribedex.sphcycling.util.PrefUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays the system's part around the app under Robolectric, and nothing more: it opens the
 * activities and services that the app starts, and hands the device's state (battery, GPS) to the
 * host's shadows. The start command and the tests use it.
 */
public final class AppHost {

    private AppHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds. Each round moves the host's clock on by
     * 20 ms (SystemClock.sleep does not wait in real time under Robolectric), so timers of the
     * main looper run ahead of real time; a wait for real-time threads needs Thread.sleep.
     */
    public static void await(java.util.function.BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in " + timeoutMs + " ms");
            }
            SystemClock.sleep(20);
            idle();
        }
    }

    /** A charged battery, as the sticky broadcast the system keeps. */
    public static void chargedBattery() {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, 100);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
        battery.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB);
        app().sendStickyBroadcast(battery);
    }

    /** GPS on, and a fix at the given place. */
    public static void gpsFix(double latitude, double longitude, double altitude, float speed) {
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAltitude(altitude);
        fix.setSpeed(speed);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(fix);
    }

    /** Starts the activity that the manifest's MAIN/LAUNCHER intent names. */
    public static Activity launch() {
        Intent main = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return start(main);
    }

    /** Opens an activity for an intent, as the system would. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type =
                    (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller =
                    Robolectric.buildActivity(type, intent).setup();
            idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the activity that the app started last from the given one, or null. */
    public static Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            next = shadowOf(app()).getNextStartedActivity();
        }
        return next == null ? null : start(next);
    }

    /** Taps a view, then opens the activity that the tap started, or returns null. */
    public static Activity tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
        idle();
        return follow(screen);
    }

    /** Picks an options-menu item, then opens the activity that it started, or returns null. */
    public static Activity menu(Activity screen, int itemId) {
        shadowOf(screen).clickMenuItem(itemId);
        idle();
        return follow(screen);
    }

    /** The recording screen, reached from the splash by an account of the level the test gives. */
    public static Activity mainScreen(int level) {
        PrefUtils.setString(app(), R.string.settings_profile_account_username_key, "rider@example.org");
        PrefUtils.setInt(app(), R.string.settings_profile_user_account_level_key, level);
        chargedBattery();
        return tap(launch(), R.id.aSplash_EntranceLayout);
    }

    /** Creates and starts the service that the app started last, or returns null. */
    @SuppressWarnings("unchecked")
    public static Service startNextService() {
        Intent intent = shadowOf(app()).getNextStartedService();
        if (intent == null) {
            return null;
        }
        try {
            Class<? extends Service> type =
                    (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Service service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
            idle();
            return service;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Creates a service for the app's bind and hands its binder back. */
    public static <T extends Service> T bind(Class<T> type) {
        T service = Robolectric.buildService(type).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), type), service.onBind(new Intent(app(), type)));
        return service;
    }

    /** The texts of the visible views, in the order of the view tree. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<String>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Draws the activity's window into a PNG under target/ (needs the native graphics mode). */
    public static File screenshot(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        int width = 480;
        int height = 800;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
