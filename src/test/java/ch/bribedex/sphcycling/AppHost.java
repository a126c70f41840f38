package ch.bribedex.sphcycling;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import ch.bribedex.sphcycling.service.data.SyncService;
import ch.bribedex.sphcycling.util.PrefUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Plays the system's part around the app under Robolectric, and nothing more: it opens the
 * activities and services that the app starts, notes what the app asks of other apps, answers its
 * voice engines, and hands the device's state (battery, GPS) to the host's shadows. The start
 * command and the tests use it; its shadows are registered in robolectric.properties.
 */
public final class AppHost {

    /** The screens that the host opened and has not destroyed, the one on top last. */
    private static final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /** Each activity start not yet followed, with the context that made it, oldest first. */
    private static final Map<Intent, Context> starts = new LinkedHashMap<>();
    /** The app's services when the host plays them, by class name; those created are running. */
    private static final Map<String, Service> services = new HashMap<>();
    private static final Set<String> running = new HashSet<>();
    /** The services started and not stopped since, and the service of each bound connection. */
    private static final Set<String> started = new HashSet<>();
    /** The services whose last onStartCommand answered START_STICKY. */
    private static final Set<String> sticky = new HashSet<>();
    private static final Map<ServiceConnection, String> bound = new HashMap<>();
    /** What the app asked of other apps (action and data), what its voices said; oldest first. */
    private static final List<String> asked = new ArrayList<>();
    private static final List<String> spoken = new CopyOnWriteArrayList<>();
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
            started.clear();
            sticky.clear();
            bound.clear();
            asked.clear();
            spoken.clear();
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

    /** Runs the main looper's due tasks, releasing between them the services that stopped. */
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
     * Opens an activity for an intent, as the system would: the screen on top is paused and loses
     * the window focus, the new one created, resumed and given the focus once laid out, then the
     * one beneath stopped; a screen that finished is destroyed.
     */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        host();
        try {
            Class<? extends Activity> type =
                    (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> below = top();
            if (below != null) {
                below.pause().windowFocusChanged(false);
            }
            ActivityController<? extends Activity> controller =
                    Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true);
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
     * there is none, or when it is meant for another app (see elsewhere). Finished screens are
     * destroyed either way.
     */
    public static Activity follow(Activity from) {
        host();
        Intent next = null;
        for (Map.Entry<Intent, Context> started : starts.entrySet()) {
            if (started.getValue() == from || !(started.getValue() instanceof Activity)) {
                next = started.getKey();
            }
        }
        if (next != null && next.getComponent() == null) {
            elsewhere(next, starts.get(next));
            next = null;
        }
        starts.values().removeIf(who -> who == from || !(who instanceof Activity));
        shadowOf(app()).clearNextStartedActivities();
        if (next == null) {
            endFinished();
            return null;
        }
        return start(next);
    }

    /**
     * An intent for another app, which this one does not open: the host notes what was asked of the
     * system and, to a request for a result, answers RESULT_CANCELED, as when the user comes back
     * from the other app without one.
     */
    private static void elsewhere(Intent intent, Context who) {
        asked.add(intent.getAction() + (intent.getData() == null ? "" : " " + intent.getData()));
        if (who instanceof Activity) {
            ShadowActivity.IntentForResult request =
                    shadowOf((Activity) who).peekNextStartedActivityForResult();
            if (request != null && request.intent == intent && request.requestCode >= 0) {
                shadowOf((Activity) who).receiveResult(intent, Activity.RESULT_CANCELED, null);
            }
        }
    }

    /** What the app asked of other apps, and what its voice engines spoke, since the host began. */
    public static List<String> asked() {
        return asked;
    }

    public static List<String> spoken() {
        return spoken;
    }

    private static ActivityController<? extends Activity> top() {
        return screens.isEmpty() ? null : screens.get(screens.size() - 1);
    }

    /**
     * Destroys the screens that finished; when the top one did, the screen beneath comes back and
     * has the focus.
     */
    private static void endFinished() {
        ActivityController<? extends Activity> top = top();
        for (ActivityController<? extends Activity> screen : new ArrayList<>(screens)) {
            if (screen.get().isFinishing()) {
                end(screen);
            }
        }
        if (top() != top && top() != null) {
            top().restart().resume().windowFocusChanged(true);
        }
        idle();
    }

    /** Destroys the screen, pausing and stopping it first when it is on top, and drops it. */
    private static void end(ActivityController<? extends Activity> screen) {
        if (screen == top()) {
            screen.pause().stop();
        }
        screen.destroy();
        screens.remove(screen);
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
     * intents Portal.drain runs): a start or a bind creates the service unless it runs, on the main
     * thread, before the start reaches onStartCommand or the binder reaches the app; a service that
     * is neither started (the app stopped it, or it stopped itself) nor bound is destroyed, and the
     * next start or bind creates a new instance. The app's ActivityManager lists these services.
     */
    public static void playServices() {
        host();
        try {
            for (ServiceInfo info : app().getPackageManager()
                    .getPackageInfo(app().getPackageName(), PackageManager.GET_SERVICES).services) {
                if (!info.name.equals(SyncService.class.getName())) {
                    build(info.name);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** A new instance of the service, not created yet. */
    private static void build(String name) {
        try {
            services.put(name,
                    Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).get());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The instance of the service that the host runs, or null. */
    public static <T extends Service> T service(Class<T> type) {
        return running.contains(type.getName()) ? type.cast(services.get(type.getName())) : null;
    }

    /** Releases the services that stopped themselves since. */
    private static void serve() {
        host();
        for (String name : new ArrayList<>(running)) {
            if (shadowOf(services.get(name)).isStoppedBySelf() && started.remove(name)) {
                release(name);
            }
        }
    }

    /** The service, created unless it runs. */
    private static Service create(String name) {
        if (running.add(name)) {
            services.get(name).onCreate();
        }
        return services.get(name);
    }

    /** Delivers a start to the service, created unless it runs, and notes whether it is sticky. */
    private static void command(String name, Intent intent) {
        if (create(name).onStartCommand(intent, 0, 1) == Service.START_STICKY) {
            sticky.add(name);
        } else {
            sticky.remove(name);
        }
    }

    /** Destroys the service once it is neither started nor bound. */
    private static void release(String name) {
        if (!started.contains(name) && !bound.containsValue(name)) {
            destroy(name);
        }
    }

    private static void destroy(String name) {
        if (running.remove(name)) {
            services.get(name).onDestroy();
            build(name);
        }
    }

    /** The class name of the service that the intent names, if the host plays it; else null. */
    private static String played(Intent intent) {
        String name = intent.getComponent() == null ? null : intent.getComponent().getClassName();
        return hosted == app() && services.containsKey(name) ? name : null;
    }

    /** Runs the task on the main thread after what is queued there, as the system runs services. */
    private static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    /**
     * The system ends the app's process: its screens and services go (destroyed, so that their
     * timers and listeners stop), its stored data stays, and what the app opens next is new. Then,
     * as a device does, each started service whose last start answered START_STICKY is created
     * again and gets a start with a null intent.
     */
    public static void kill() {
        for (ActivityController<? extends Activity> screen : new ArrayList<>(screens)) {
            end(screen);
        }
        starts.clear();
        started.retainAll(sticky);
        bound.clear();
        for (String name : new ArrayList<>(running)) {
            destroy(name);
        }
        for (String name : started) {
            post(() -> command(name, null));
        }
    }

    /** The system's side of the app's calls for the services that the host plays; others go on. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class ServiceCalls extends ShadowContextImpl {
        @Implementation
        protected ComponentName startService(Intent intent) {
            String name = played(intent);
            if (name == null) {
                return super.startService(intent);
            }
            started.add(name);
            post(() -> command(name, intent));
            return intent.getComponent();
        }

        @Implementation
        protected boolean stopService(Intent intent) {
            String name = played(intent);
            if (name == null) {
                return super.stopService(intent);
            }
            post(() -> release(name));
            return started.remove(name);
        }

        @Implementation
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            String name = played(intent);
            if (name == null) {
                return super.bindService(intent, connection, flags);
            }
            if (bound.put(connection, name) == null) {
                post(() -> {
                    if (name.equals(bound.get(connection))) {
                        connection.onServiceConnected(intent.getComponent(),
                                create(name).onBind(intent));
                    }
                });
            }
            return true;
        }

        @Implementation
        protected void unbindService(ServiceConnection connection) {
            String name = bound.remove(connection);
            if (name == null) {
                super.unbindService(connection);
            } else {
                post(() -> release(name));
            }
        }
    }

    /** What a device lists: the services that the host runs, or that the app started or bound. */
    @Implements(ActivityManager.class)
    public static class RunningServices extends ShadowActivityManager {
        @Implementation
        protected List<ActivityManager.RunningServiceInfo> getRunningServices(int maxNum) {
            if (hosted != app()) {
                return super.getRunningServices(maxNum);
            }
            Set<String> names = new HashSet<>(running);
            names.addAll(started);
            names.addAll(bound.values());
            List<ActivityManager.RunningServiceInfo> list = new ArrayList<>();
            for (String name : names) {
                ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
                info.service = new ComponentName(app(), name);
                list.add(info);
            }
            return list;
        }
    }

    /** A device's voice: each engine answers its init with SUCCESS; what it speaks is noted. */
    @Implements(TextToSpeech.class)
    public static class Voice extends ShadowTextToSpeech {
        @Implementation
        protected int initTts() {
            if (hosted == app()) {
                post(() -> getOnInitListener().onInit(TextToSpeech.SUCCESS));
            }
            return super.initTts();
        }

        @Implementation
        protected int speak(CharSequence text, int queueMode, Bundle params, String utteranceId) {
            int result = super.speak(text, queueMode, params, utteranceId);
            if (result == TextToSpeech.SUCCESS && hosted == app()) {
                spoken.add(text.toString());
            }
            return result;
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

    /** Whether each view of the ids, at the height that it asks for, lies whole inside the block. */
    public static boolean holds(Activity screen, int block, int... ids) {
        for (int id : ids) {
            View value = screen.findViewById(id);
            value.measure(0, 0);
            if (value.getTop() + value.getMeasuredHeight() > screen.findViewById(block).getHeight()) {
                return false;
            }
        }
        return true;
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

    /**
     * Draws the screen as a device shows it into a PNG under target/ (with the native graphics
     * that robolectric.properties sets): the activity's window as laid out on the host's screen,
     * then each dialog or pop-up window that shows over it, in the order they were added, placed by
     * its gravity and offsets, the screen beneath dimmed where the window asks for that.
     */
    public static File screenshot(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        idle();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        // A dialog has the activity's token; a pop-up has the token of the window it shows over.
        Set<Object> over = new HashSet<>(Arrays.asList(activity.getWindow().getAttributes().token,
                root.getWindowToken()));
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
            if (window == root || !window.isShown() || !over.contains(params.token)) {
                continue;
            }
            over.add(window.getWindowToken());
            if ((params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawColor(Color.argb(Math.round(params.dimAmount * 255), 0, 0, 0));
            }
            Rect place = new Rect();
            Gravity.apply(Gravity.getAbsoluteGravity(params.gravity, View.LAYOUT_DIRECTION_LTR),
                    window.getWidth(), window.getHeight(), new Rect(0, 0, root.getWidth(), root.getHeight()),
                    params.x, params.y, place);
            canvas.save();
            canvas.translate(place.left, place.top);
            window.draw(canvas);
            canvas.restore();
        }
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
