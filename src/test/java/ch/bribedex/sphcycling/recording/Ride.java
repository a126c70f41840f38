package ch.bribedex.sphcycling.recording;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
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

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

/**
 * A rider around the recording screen, with AppHost playing the system (the activities that the app
 * starts, its services), the main looper's clock following the wall clock that the countdown and
 * samples run on.
 */
public final class Ride {

    /** A rider with weight and birth date, a charged battery, free storage and GPS on. */
    public static void rider() {
        PrefUtils.setFloat(AppHost.app(), R.string.settings_profile_user_weight_kg_key, 70f);
        PrefUtils.setString(AppHost.app(), R.string.settings_profile_user_birthdate_key, "01/01/1980");
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        AppHost.chargedBattery();
        AppHost.gpsFix(46.0, 8.95, 273, 0);
        AppHost.playServices();
    }

    static TrainingRecordingService service() {
        return AppHost.service(TrainingRecordingService.class);
    }

    static Activity open(Intent intent) {
        return AppHost.start(intent);
    }

    /** Opens the activity that the given one started last. */
    public static Activity next(Activity from) {
        return AppHost.follow(from);
    }

    /** From the launcher through the splash, as a guest, to the recording screen. */
    static MainActivity openMain() {
        Activity splash = AppHost.launch();
        tap(splash, R.id.aSplash_Guest);
        return (MainActivity) next(splash);
    }

    /** Runs the main looper, the system's part between its tasks, until the condition holds. */
    public static void await(BooleanSupplier condition, long timeoutMs) {
        long start = System.currentTimeMillis();
        long last = start;
        while (true) {
            AppHost.idle();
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
