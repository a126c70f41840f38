package ch.bribedex.sphcycling.plans;

import static ch.bribedex.sphcycling.plans.Plans.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;

import ch.bribedex.sphcycling.AppHost;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.content.Session;
import ch.bribedex.sphcycling.content.SessionModel;
import ch.bribedex.sphcycling.content.SessionModelSubsession;
import ch.bribedex.sphcycling.content.TDTrainerProviderUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CalendarTest {
    private final TDTrainerProviderUtils db = TDTrainerProviderUtils.Factory.get(AppHost.app());

    /** A session model of the given subsession models, as the model screen saves one. */
    static long sessionModel(TDTrainerProviderUtils db, String name, long... subsessionModels) {
        SessionModel model = new SessionModel();
        model.setName(name);
        long id = Long.parseLong(db.insertSessionModel(model).getLastPathSegment());
        int position = 1;
        for (long sub : subsessionModels) {
            SessionModelSubsession s = new SessionModelSubsession();
            s.setSessionModelId(id);
            s.setSubsessionModelId(sub);
            s.setName(db.getSubsessionModel(sub).getName());
            s.setDescription("-");
            s.setSubsessionType(db.getSubsessionModel(sub).getSubsessionType());
            s.setDuration(db.getSubsessionModel(sub).getDuration());
            s.setPosition(position++);
            db.insertSessionModelSubsession(s);
        }
        return id;
    }

    private static void pickDateTime(Activity screen, Calendar when) {
        screen.findViewById(R.id.aSessionFromModel_etxtSelectDate).performClick();
        ((DatePickerDialog) dialog()).updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DATE));
        ok(DialogInterface.BUTTON_POSITIVE);
        screen.findViewById(R.id.aSessionFromModel_etxtSelectTime).performClick();
        ((TimePickerDialog) dialog()).updateTime(when.get(Calendar.HOUR_OF_DAY), when.get(Calendar.MINUTE));
        ok(DialogInterface.BUTTON_POSITIVE);
    }

    private static Calendar inDays(int days, int hour, int minute) {
        Calendar when = Calendar.getInstance();
        when.add(Calendar.DATE, days);
        when.set(Calendar.HOUR_OF_DAY, hour);
        when.set(Calendar.MINUTE, minute);
        return when;
    }

    @Test
    public void aSessionScheduledFromAModelShowsInTheCalendarIsMovedAndDeleted() {
        sessionModel(db, "Hills", SessionModelsTest.subsessionModel(db, "Warm up", 5, 600),
                SessionModelsTest.subsessionModel(db, "Climb", 1, 480));
        Activity calendar = menu(main(1), R.id.menu_calendar);
        Activity models = menu(calendar, R.id.calendar_menu_add_session);
        Activity schedule = row(models, R.id.aListPathSession_ListTrack, 0);
        Calendar when = inDays(1, 18, 30);
        pickDateTime(schedule, when);
        calendar = tap(schedule, R.id.aSessionFromModel_btnSave);

        List<String> texts = AppHost.visibleTexts(calendar);
        assertTrue(texts.toString(), texts.contains("Hills") && texts.contains("18:30"));
        Session hills = db.getSession(db.getAllScheduledSessionIDs(0, 0).get(0));
        assertEquals(10, hills.getSessionType());
        assertEquals(when.getTimeInMillis() / 60000, hills.getStartScheduled() / 60);
        assertEquals(2, db.getSubsessionsBySessionID(hills.getId()).size());

        // Reschedule it two days later, early in the morning
        schedule = row(calendar, R.id.frgCalendarAllSession_List, 0);
        when = inDays(3, 7, 15);
        pickDateTime(schedule, when);
        calendar = tap(schedule, R.id.aSessionFromModel_btnSave);
        assertEquals(when.getTimeInMillis() / 60000, db.getSession(hills.getId()).getStartScheduled() / 60);
        assertTrue(AppHost.visibleTexts(calendar).contains("07:15"));

        // Delete it from the manual tab: never synced, so it is erased
        tapText(calendar, "Manual");
        deleteRow(calendar, R.id.frgCalendarManualSession_List, 0);
        ok(DialogInterface.BUTTON_POSITIVE);
        assertEquals(null, db.getSession(hills.getId()));
        assertEquals(0, db.getAllScheduledSessionIDs(0, 0).size());
    }
}
