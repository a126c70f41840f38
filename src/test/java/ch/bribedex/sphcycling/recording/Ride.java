package ch.bribedex.sphcycling.recording;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.SeekBar;
import android.widget.TextView;

import ch.bribedex.sphcycling.AppHost;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.activity.MainActivity;
import ch.bribedex.sphcycling.content.Session;
import ch.bribedex.sphcycling.content.TDTrainerProviderUtils;
import ch.bribedex.sphcycling.service.TrainingRecordingService;
import ch.bribedex.sphcycling.util.PrefUtils;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

/**
 * A rider and the system around the recording screen: a profile, a charged battery, free storage,
 * GPS fixes, and the recording service created when the app starts it and destroyed when stopped.
 * The main looper's clock follows the wall clock, which the app's timers and samples run on.
 */
final class Ride {

    private static ServiceController<TrainingRecordingService> controller;
    private static boolean created;

    private Ride() {
    }

    static Context app() {
        return AppHost.app();
    }

    /** A rider with weight and birth date, a charged battery, free storage and GPS on. */
    static void rider() {
        PrefUtils.setFloat(app(), R.string.settings_profile_user_weight_kg_key, 70f);
        PrefUtils.setString(app(), R.string.settings_profile_user_birthdate_key, "1980-01-01");
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        AppHost.chargedBattery();
        AppHost.gpsFix(46.0, 8.95, 273, 0);
        controller = Robolectric.buildService(TrainingRecordingService.class);
        created = false;
        shadowOf(AppHost.app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), TrainingRecordingService.class), controller.get().onBind(null));
    }

    /** From the splash as a guest to the recording screen. */
    static MainActivity openMain() {
        Activity splash = AppHost.launch();
        splash.findViewById(R.id.aSplash_Guest).performClick();
        AppHost.idle();
        MainActivity main = (MainActivity) AppHost.follow(splash);
        await(() -> true, 0);
        return main;
    }

    static TrainingRecordingService service() {
        return controller.get();
    }

    /** The system's part: creates the service the app started, destroys it once stopped. */
    private static void serve() {
        ActivityManager am = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
        Intent start = shadowOf(AppHost.app()).getNextStartedService();
        if (start != null && start.getComponent().getClassName().equals(TrainingRecordingService.class.getName())) {
            if (!created) {
                controller.create();
                created = true;
                ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
                info.service = start.getComponent();
                shadowOf(am).setServices(Collections.singletonList(info));
            }
            controller.startCommand(0, 1);
        }
        Intent stop = shadowOf(AppHost.app()).getNextStoppedService();
        if (created && (stop != null || shadowOf(controller.get()).isStoppedBySelf())) {
            shadowOf(am).setServices(Collections.emptyList());
            controller.destroy();
            created = false;
        }
    }

    /** Runs the main looper, with the system's part between tasks, until the condition holds. */
    static void await(BooleanSupplier condition, long timeoutMs) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long start = System.currentTimeMillis();
        long last = start;
        while (true) {
            serve();
            while (!looper.isIdle()) {
                looper.runOneTask();
                serve();
            }
            if (condition.getAsBoolean()) {
                return;
            }
            long now = System.currentTimeMillis();
            if (now - start > timeoutMs) {
                throw new AssertionError("condition not met in " + timeoutMs + " ms");
            }
            SystemClock.sleep(now - last);
            last = now;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static long recordingId() {
        return PrefUtils.getLong(app(), R.string.recording_session_id_key, -1L);
    }

    static Session session(long id) {
        return TDTrainerProviderUtils.Factory.get(app()).getSession(id);
    }

    /** Taps start and waits out the countdown until the service records a session. */
    static long start(MainActivity main) {
        main.findViewById(R.id.activity_main_btnRecStop).performClick();
        await(() -> recordingId() != -1L, 20000);
        return recordingId();
    }

    /** Fixes northwards at 8 m/s: five the service skips, then one stored sample per call, 3 s apart. */
    static void ride(long id, int samples) {
        for (int i = 0; i < samples; i++) {
            if (i == 0) {
                for (int k = 0; k < 5; k++) {
                    AppHost.gpsFix(46.0, 8.95, 273, 0);
                }
            } else {
                long until = System.currentTimeMillis() + 3100;
                await(() -> System.currentTimeMillis() > until, 4000);
            }
            AppHost.gpsFix(46.0 + i * 0.0003, 8.95, 273 + i, 8f);
            final int n = i + 1;
            await(() -> session(id).getSamplesCount() >= n, 5000);
        }
    }

    /** Drags the lock slider out to its end, as a finger does. */
    static void unlock(MainActivity main) {
        SeekBar bar = (SeekBar) main.findViewById(R.id.activity_main_sbUnlock);
        for (int p : new int[] { 55, 65, 75, 90 }) {
            main.onProgressChanged(bar, p, true);
        }
        bar.setProgress(90);
        main.onStopTrackingTouch(bar);
    }

    static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        await(() -> true, 0);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
