package ch.bribedex.sphcycling.plans;

import static ch.bribedex.sphcycling.plans.Plans.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import ch.bribedex.sphcycling.AppHost;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.activity.MainActivity;
import ch.bribedex.sphcycling.content.Session;
import ch.bribedex.sphcycling.service.TrainingRecordingService;
import ch.bribedex.sphcycling.util.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScheduledStartTest {
    private static final long DAY = 86400;

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String subsession() {
        long id = PrefUtils.getLong(AppHost.app(), R.string.recording_subsession_id_key, -1);
        return id == -1 ? null : db().getSubsession(id).getName();
    }

    /** Lets real time pass, and the main looper's clock with it (the recording's timers run in real time). */
    private static void sleep(long ms) {
        for (long t = 0; t < ms; t += 50) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private static void awaitSubsession(String name, long ms) {
        for (long t = 0; t < ms && !name.equals(subsession()); t += 100) {
            sleep(100);
        }
        assertEquals(name, subsession());
    }

    /** Drags the lock slider from its middle to its right end. */
    private static void unlock(Activity main) {
        View bar = main.findViewById(R.id.activity_main_sbUnlock);
        int width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        long t = SystemClock.uptimeMillis();
        int[] steps = { 50, 55, 65, 75, 85 };
        for (int i = 0; i < steps.length; i++) {
            float x = bar.getPaddingLeft() + width * steps[i] / 100f;
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, x, bar.getHeight() / 2f, 0));
        }
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP,
                bar.getPaddingLeft() + width * 0.85f, bar.getHeight() / 2f, 0));
        AppHost.idle();
    }

    /** Taps a button twice, the second time to confirm while it flashes. */
    private static void confirm(Activity main, int id) {
        main.findViewById(id).performClick();
        sleep(300);
        main.findViewById(id).performClick();
        sleep(600);
    }

    @Test
    public void aManualSessionStartsFromTheCalendarAndStepsThroughItsSubsessions() {
        scheduled(10, -1, now() + 60, 0, 2, 600, 6, 600);
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        AppHost.gpsFix(46.0037, 8.9511, 273, 0);
        PrefUtils.setFloat(AppHost.app(), R.string.settings_profile_user_weight_kg_key, 70);
        Activity calendar = tap(tap(main(1), R.id.aTraining_btnTrainingList), R.id.aTrainingType_layManualTraining);
        Activity main = row(calendar, R.id.frgCalendarManualSession_List, 0);
        assertEquals(10, main.getIntent().getIntExtra("PathType", 0));

        TrainingRecordingService service = AppHost.bind(TrainingRecordingService.class);
        main.findViewById(R.id.activity_main_btnRecStop).performClick();
        awaitSubsession("Part 2", 30000);
        unlock(main);
        // Jump: the long second part ends at once
        confirm(main, R.id.activity_main_btnSpecJump);
        awaitSubsession("Part 3", 3000);
        long third = System.currentTimeMillis();
        // Stay: the third part outlasts its 6 seconds
        confirm(main, R.id.activity_main_btnSpecStay);
        assertEquals(3, PrefUtils.getInt(AppHost.app(), R.string.recording_current_subsession_state_key, 0));
        sleep(third + 7500 - System.currentTimeMillis());
        assertEquals("Part 3", subsession());
        confirm(main, R.id.activity_main_btnSpecJump);
        awaitSubsession("Part 4", 3000);
        assertEquals(true, service.isRecording());
    }

    @Test
    public void anAutomaticSessionStartedLateRepeatsTheLastDoneOneFirst() {
        long start = now() - 6 * DAY - 3600;
        long done = scheduled(11, 7, start - 2 * DAY, 1, 300, 300);
        long late = scheduled(11, 7, start, 0, 600);
        long next = scheduled(11, 7, start + 2 * DAY, 0, 600);
        Activity calendar = tap(tap(main(1), R.id.aTraining_btnTrainingList), R.id.aTrainingType_layAutomaticTraining);
        row(calendar, R.id.frgCalendarAutomaticSession_List, 0);
        assertEquals(AppHost.app().getString(R.string.calendar_delay_short_dialog_body),
                shadowOf(dialog()).getMessage().toString());
        ok(DialogInterface.BUTTON_POSITIVE);

        Activity main = AppHost.follow(calendar);
        assertEquals(MainActivity.class, main.getClass());
        assertEquals(11, main.getIntent().getIntExtra("PathType", 0));
        Session copy = db().getSession(main.getIntent().getLongExtra("SessionId", -1));
        assertEquals(start + 6 * DAY, copy.getStartScheduled());
        assertEquals(2, db().getSubsessionsBySessionID(copy.getId()).size());
        assertEquals(start + 8 * DAY, db().getSession(late).getStartScheduled());
        assertEquals(start + 10 * DAY, db().getSession(next).getStartScheduled());
        assertEquals(start - 2 * DAY, db().getSession(done).getStartScheduled());
    }
}
