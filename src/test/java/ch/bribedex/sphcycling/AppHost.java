package ch.bribedex.sphcycling;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ch.bribedex.sphcycling.service.data.SyncService;
import ch.bribedex.sphcycling.util.PrefUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the system's part around the app under Robolectric, and nothing more: it opens the
 * activities and services that the app starts, and hands the device's state (battery, GPS) to the
 * host's shadows. The start command and the tests use it.
 */
public final class AppHost {

    /** The screens that the host opened and has not destroyed, the one on top last. */
    private static final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /** Each activity start not yet followed, with the context that made it, oldest first. */
    private static final Map<Intent, Context> starts = new LinkedHashMap<>();
    /** The app's services when the host plays them, by class name; those created are running. */
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static final Set<String> running = new HashSet<>();
    private static Application hosted;

    private AppHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A new application (each test has one) starts with no screens, starts or services. */
    private static void host() {
        if (hosted != app()) {
            hosted = app();
            screens.clear();
            starts.clear();
            services.clear();
            running.clear();
            ShadowInstrumentation.getInstrumentation().addMonitor(new Instrumentation.ActivityMonitor() {
                @Override
                public Instrumentation.ActivityResult onStartActivity(Context who, Intent intent,
                        Bundle options) {
                    starts.put(intent, who);
                    return null;
                }
            });
        }
    }

    /** Runs the main looper's due tasks; where the host plays the services, it serves them between. */
    public static void idle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        serve();
        while (!looper.isIdle()) {
            looper.runOneTask();
            serve();
        }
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

    /**
     * Opens an activity for an intent, as the system would: the screen on top is paused, the new
     * one created and resumed, then the one beneath stopped; a screen that finished is destroyed.
     */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        host();
        try {
            Class<? extends Activity> type =
                    (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> below = top();
            if (below != null) {
                below.pause();
            }
            ActivityController<? extends Activity> controller =
                    Robolectric.buildActivity(type, intent).setup();
            if (below != null) {
                below.stop();
            }
            screens.add(controller);
            endFinished();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Opens the activity that the given screen started last, or else one that the application (or
     * a service) started since the previous follow, that is since the last tap; returns null when
     * there is none. Finished screens are destroyed either way.
     */
    public static Activity follow(Activity from) {
        host();
        Intent next = null;
        for (Map.Entry<Intent, Context> started : starts.entrySet()) {
            if (started.getValue() == from || !(started.getValue() instanceof Activity)) {
                next = started.getKey();
            }
        }
        starts.values().removeIf(who -> who == from || !(who instanceof Activity));
        shadowOf(app()).clearNextStartedActivities();
        if (next == null) {
            endFinished();
            return null;
        }
        return start(next);
    }

    private static ActivityController<? extends Activity> top() {
        return screens.isEmpty() ? null : screens.get(screens.size() - 1);
    }

    /** Destroys the screens that finished; when the top one did, the screen beneath comes back. */
    private static void endFinished() {
        ActivityController<? extends Activity> top = top();
        for (ActivityController<? extends Activity> screen : new ArrayList<>(screens)) {
            if (screen.get().isFinishing()) {
                screens.remove(screen);
                if (screen == top) {
                    screen.pause().stop();
                }
                screen.destroy();
            }
        }
        if (top() != top && top() != null) {
            top().restart().resume();
        }
        idle();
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

    /**
     * From now on the host plays the app's services as the system would (but SyncService, whose
     * intents Portal.drain runs): a bind gets the binder of the instance that a start, or a bind,
     * creates; each start intent reaches that instance; one that the app stops is destroyed, and
     * the next start creates a new instance.
     */
    public static void playServices() throws PackageManager.NameNotFoundException {
        host();
        for (ServiceInfo info : app().getPackageManager()
                .getPackageInfo(app().getPackageName(), PackageManager.GET_SERVICES).services) {
            if (!info.name.equals(SyncService.class.getName())) {
                build(info.name);
            }
        }
    }

    /** A new instance of the service, not created yet, whose binder the app's binds get. */
    private static void build(String name) {
        try {
            ServiceController<? extends Service> service =
                    Robolectric.buildService(Class.forName(name).asSubclass(Service.class));
            Intent intent = new Intent().setClassName(app(), name);
            shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
                    intent, intent.getComponent(), service.get().onBind(intent));
            services.put(name, service);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the services that the app started (or bound) since, destroys those that it stopped. */
    private static void serve() {
        host();
        if (services.isEmpty()) {
            return;
        }
        for (Intent intent : takeStarted(services.keySet())) {
            startService(intent);
        }
        for (Intent intent; (intent = shadowOf(app()).getNextStoppedService()) != null; ) {
            destroy(intent.getComponent().getClassName());
        }
        for (String name : new ArrayList<>(running)) {
            if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
                destroy(name);
            }
        }
    }

    /** Creates the service for the intent unless it runs already, and hands it the intent. */
    private static void startService(Intent intent) {
        String name = intent.getComponent().getClassName();
        if (running.add(name)) {
            services.get(name).create();
        }
        services.get(name).withIntent(intent).startCommand(0, 1);
    }

    private static void destroy(String name) {
        if (running.remove(name)) {
            services.get(name).destroy();
            build(name);
        }
    }

    /**
     * Takes, in order, the intents that started (or bound, which Robolectric queues alike) the
     * named services; the rest stay queued. One intent is taken at a time, since the app's worker
     * threads may start services meanwhile.
     */
    public static List<Intent> takeStarted(Set<String> names) {
        List<Intent> taken = new ArrayList<Intent>();
        List<Intent> others = new ArrayList<Intent>();
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
            (names.contains(intent.getComponent().getClassName()) ? taken : others).add(intent);
        }
        for (Intent intent : others) {
            app().startService(intent);
        }
        return taken;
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
