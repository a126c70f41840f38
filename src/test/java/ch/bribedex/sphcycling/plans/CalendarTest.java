package ch.bribedex.sphcycling.plans;

import static ch.bribedex.sphcycling.plans.Plans.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import ch.bribedex.sphcycling.AppHost;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.activity.CalendarSchedulerActivity;
import ch.bribedex.sphcycling.content.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class CalendarTest {
    private static final long DAY = 86400, T = 1700000000L;

    private static Calendar pickDateTime(Activity screen, int days, int hour, int minute) {
        Calendar when = Calendar.getInstance();
        when.add(Calendar.DATE, days);
        screen.findViewById(R.id.aSessionFromModel_etxtSelectDate).performClick();
        ((DatePickerDialog) dialog()).updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DATE));
        ok(DialogInterface.BUTTON_POSITIVE);
        screen.findViewById(R.id.aSessionFromModel_etxtSelectTime).performClick();
        ((TimePickerDialog) dialog()).updateTime(hour, minute);
        ok(DialogInterface.BUTTON_POSITIVE);
        when.set(Calendar.HOUR_OF_DAY, hour);
        when.set(Calendar.MINUTE, minute);
        return when;
    }

    @Test
    public void aSessionScheduledFromAModelShowsInTheCalendarIsMovedAndDeleted() {
        sessionModel("Hills", subsessionModel("Warm up", 5, 600), subsessionModel("Climb", 1, 480));
        Activity calendar = menu(main(1), R.id.menu_calendar);
        Activity schedule = row(menu(calendar, R.id.calendar_menu_add_session), R.id.aListPathSession_ListTrack, 0);
        Calendar when = pickDateTime(schedule, 1, 18, 30);
        calendar = tap(schedule, R.id.aSessionFromModel_btnSave);
        assertTrue(AppHost.visibleTexts(calendar).containsAll(java.util.Arrays.asList("Hills", "18:30")));
        Session hills = db().getSession(db().getAllScheduledSessionIDs(0, 0).get(0));
        assertEquals(10, hills.getSessionType());
        assertEquals(when.getTimeInMillis() / 60000, hills.getStartScheduled() / 60);
        assertEquals(2, db().getSubsessionsBySessionID(hills.getId()).size());

        schedule = row(calendar, R.id.frgCalendarAllSession_List, 0);
        when = pickDateTime(schedule, 3, 7, 15);
        calendar = tap(schedule, R.id.aSessionFromModel_btnSave);
        assertEquals(when.getTimeInMillis() / 60000, db().getSession(hills.getId()).getStartScheduled() / 60);
        assertTrue(AppHost.visibleTexts(calendar).contains("07:15"));

        tapText(calendar, "Manual");
        deleteRow(calendar, R.id.frgCalendarManualSession_List, 0);
        ok(DialogInterface.BUTTON_POSITIVE);
        assertNull(db().getSession(hills.getId()));
    }

    private static void assertPayDialog(Activity next) {
        assertNull(next);
        assertEquals(View.VISIBLE, dialog().findViewById(R.id.dPay_layWeb).getVisibility());
        dialog().dismiss();
    }

    @Test
    public void belowLevelOneTheCalendarAndModelsShowThePayDialog() {
        Activity main = main(0);
        assertPayDialog(menu(main, R.id.menu_calendar));
        assertPayDialog(menu(main, R.id.menu_models));
        Activity types = tap(main, R.id.aTraining_btnTrainingList);
        assertPayDialog(tap(types, R.id.aTrainingType_layManualTraining));
        assertPayDialog(tap(types, R.id.aTrainingType_layAutomaticTraining));
    }

    // A program of four sessions two days apart: the first two done, the third chosen late.
    private long[] program() {
        long[] ids = new long[4];
        for (int i = 0; i < 4; i++) {
            ids[i] = scheduled(11, 7, T + 2 * i * DAY, i < 2 ? 1 : 0, 60);
        }
        return ids;
    }

    private static CalendarSchedulerActivity automaticCalendar() {
        return Robolectric.buildActivity(CalendarSchedulerActivity.class,
                new Intent().putExtra("SourceActivity", "TrainingAutomaticSelected")).create().get();
    }

    private static long start(long id) {
        return db().getSession(id).getStartScheduled();
    }

    @Test
    public void aLateStartMovesOnlyTheLaterPendingSessions() {
        long[] ids = program();
        automaticCalendar().correctFutureSessionsDueToDelayedExecution(ids[2], (int) (5 * DAY));
        assertEquals(T + 2 * DAY, start(ids[1]));
        assertEquals(T + 4 * DAY, start(ids[2]));
        assertEquals(T + 11 * DAY, start(ids[3]));
        assertEquals(-1, db().getSession(ids[3]).getSyncTime());
    }

    @Test
    public void aLongBreakStartsTheProgramOver() {
        long[] ids = program();
        long copy = automaticCalendar().rescheduleTrainingProgramDueToDelayedExecution(ids[2], (int) (20 * DAY), 3);
        assertEquals(T + 24 * DAY, start(copy));
        assertEquals(4, db().getSessionsByTrainingId(7, "start_scheduled", true).size());
        assertEquals(T + 28 * DAY, start(ids[2]));
    }
}
