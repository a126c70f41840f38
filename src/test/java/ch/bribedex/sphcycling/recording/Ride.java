package ch.bribedex.sphcycling.recording;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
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
import ch.bribedex.sphcycling.content.TDTrainerLocation;
import ch.bribedex.sphcycling.content.TDTrainerProviderUtils;
import ch.bribedex.sphcycling.service.TrainingRecordingService;
import ch.bribedex.sphcycling.util.PrefUtils;
import ch.bribedex.sphcycling.util.SystemUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

/**
 * A rider and the system around the recording screen: activities opened as the app starts them and
 * destroyed once finished, the recording service created when started and destroyed when stopped,
 * the main looper's clock following the wall clock that the countdown and samples run on.
 */
public final class Ride {

    private static ServiceController<TrainingRecordingService> service;
    private static boolean created;
    private static final List<ActivityController<? extends Activity>> activities = new ArrayList<>();

    /** The recording service counts as running from the moment the app starts it. */
    @Implements(ActivityManager.class)
    public static class RunningServices extends ShadowActivityManager {
        @Implementation
        protected List<ActivityManager.RunningServiceInfo> getRunningServices(int maxNum) {
            List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
            if (created || isRecordingService(shadowOf(AppHost.app()).peekNextStartedService())) {
                ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
                info.service = new ComponentName(AppHost.app(), TrainingRecordingService.class);
                running.add(info);
            }
            return running;
        }
    }

    private static boolean isRecordingService(Intent intent) {
        return intent != null && intent.getComponent().getClassName().equals(TrainingRecordingService.class.getName());
    }

    /** A rider with weight and birth date, a charged battery, free storage and GPS on. */
    public static void rider() {
        PrefUtils.setFloat(AppHost.app(), R.string.settings_profile_user_weight_kg_key, 70f);
        PrefUtils.setString(AppHost.app(), R.string.settings_profile_user_birthdate_key, "01/01/1980");
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        AppHost.chargedBattery();
        AppHost.gpsFix(46.0, 8.95, 273, 0);
        activities.clear();
        newProcess();
    }

    private static void newProcess() {
        service = Robolectric.buildService(TrainingRecordingService.class);
        created = false;
        shadowOf(AppHost.app()).setComponentNameAndServiceForBindService(
                new ComponentName(AppHost.app(), TrainingRecordingService.class), service.get().onBind(null));
    }

    /** The system ends the app's process: screens and service go, stored data stays. */
    public static void kill() {
        for (ActivityController<? extends Activity> activity : activities) {
            activity.pause().stop().destroy();
        }
        activities.clear();
        if (created) {
            service.destroy();
        }
        newProcess();
    }

    static TrainingRecordingService service() {
        return service.get();
    }

    static Activity open(Intent intent) {
        try {
            activities.add(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup());
            await(() -> true, 0);
            return activities.get(activities.size() - 1).get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the activity that the given one started last. */
    public static Activity next(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        return open(next != null ? next : shadowOf(AppHost.app()).getNextStartedActivity());
    }

    /** From the launcher through the splash, as a guest, to the recording screen. */
    static MainActivity openMain() {
        Activity splash = open(AppHost.app().getPackageManager().getLaunchIntentForPackage(AppHost.app().getPackageName()));
        tap(splash, R.id.aSplash_Guest);
        return (MainActivity) next(splash);
    }

    private static void serve() {
        if (isRecordingService(shadowOf(AppHost.app()).getNextStartedService())) {
            if (!created) {
                service.create();
                created = true;
            }
            service.startCommand(0, 1);
        }
        if (created && (shadowOf(AppHost.app()).getNextStoppedService() != null
                || shadowOf(service.get()).isStoppedBySelf())) {
            service.destroy();
            created = false;
        }
    }

    /** Runs the main looper, the system's part between its tasks, until the condition holds. */
    public static void await(BooleanSupplier condition, long timeoutMs) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long start = System.currentTimeMillis();
        long last = start;
        while (true) {
            serve();
            while (!looper.isIdle()) {
                looper.runOneTask();
                serve();
            }
            boolean destroyed = false;
            for (ActivityController<? extends Activity> activity : new ArrayList<>(activities)) {
                if (activity.get().isFinishing()) {
                    activities.remove(activity);
                    activity.pause().stop().destroy();
                    destroyed = true;
                }
            }
            if (destroyed) {
                continue;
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

    public static void pass(long ms) {
        long until = System.currentTimeMillis() + ms;
        await(() -> System.currentTimeMillis() > until, ms + 1000);
    }

    static long recordingId() {
        return PrefUtils.getLong(AppHost.app(), R.string.recording_session_id_key, -1L);
    }

    static Session session(long id) {
        return TDTrainerProviderUtils.Factory.get(AppHost.app()).getSession(id);
    }

    /** Taps start and waits out the countdown until the service records a session. */
    public static long start(MainActivity main) {
        tap(main, R.id.activity_main_btnRecStop);
        await(() -> recordingId() != -1L, 20000);
        return recordingId();
    }

    /** Fixes northwards at 8 m/s: five the service skips, then one stored sample per call, 3 s apart. */
    public static void ride(long id, int samples) {
        for (int i = 0; i < samples; i++) {
            for (int k = 0; i == 0 && k < 5; k++) {
                AppHost.gpsFix(46.0, 8.95, 273, 0);
            }
            if (i > 0) {
                pass(3100);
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

    static void stop(MainActivity main) {
        unlock(main);
        tap(main, R.id.activity_main_btnStopLeft);
        tap(main, R.id.activity_main_btnRecStop);
        await(() -> recordingId() == -1L, 3000);
    }

    /** An earlier ride of three samples, stored as the app stores one, and a path made from it. */
    static Session earlierRide() {
        TDTrainerProviderUtils db = TDTrainerProviderUtils.Factory.get(AppHost.app());
        long t = System.currentTimeMillis() / 1000 - 3600;
        Session session = new Session();
        session.setSessionType(1);
        session.setExecuted(1);
        session.setStartReal(t);
        session.setSessionName("Lake loop");
        session.setId(Long.parseLong(db.insertSession(session).getLastPathSegment()));
        for (int i = 0; i < 3; i++) {
            TDTrainerLocation sample = new TDTrainerLocation("gps");
            sample.setLatitude(46.0 + i * 0.005);
            sample.setTime((t + i * 300) * 1000);
            sample.setSessionId(session.getId());
            session.setLastIdSam(Long.parseLong(db.insertSessionSample(sample, 0).getLastPathSegment()));
            session.setFirstIdSam(i == 0 ? session.getLastIdSam() : session.getFirstIdSam());
        }
        session.setSamplesCount(3);
        db.updateSession(session);
        SystemUtils.createPathFromSession(AppHost.app(), session, "Lake loop", false);
        return session;
    }

    /** Types into a field of the dialog on screen and presses OK. */
    static void confirm(int fieldId, String value) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(fieldId)).setText(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> true, 0);
    }

    public static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        await(() -> true, 0);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
