package ch.bribedex.sphcycling.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import ch.bribedex.sphcycling.content.Session;
import ch.bribedex.sphcycling.content.Subsession;
import ch.bribedex.sphcycling.content.TDTrainerProviderUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CalendarSchedulerActivityTest {
    private static final long DAY = 86400, T = 1700000000L;
    private TDTrainerProviderUtils db;
    private CalendarSchedulerActivity calendar;
    // A program of four sessions two days apart: the first two done, the third chosen late.
    private long[] ids = new long[4];

    @Before
    public void setUp() {
        db = TDTrainerProviderUtils.Factory.get(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 4; i++) {
            Session s = new Session(7, T + 2 * i * DAY);
            s.setAutomatic(1);
            s.setExecuted(i < 2 ? 1 : 0);
            ids[i] = Long.parseLong(db.insertSession(s).getLastPathSegment());
        }
        Subsession sub = new Subsession();
        sub.setSessionId(ids[1]);
        sub.setName("Tempo");
        db.insertSubsession(sub);
        calendar = Robolectric.buildActivity(CalendarSchedulerActivity.class,
                new Intent().putExtra("SourceActivity", "TrainingAutomaticSelected")).create().get();
    }

    private long start(long id) {
        return db.getSession(id).getStartScheduled();
    }

    @Test
    public void aLateStartMovesOnlyTheLaterPendingSessions() {
        calendar.correctFutureSessionsDueToDelayedExecution(ids[2], (int) (5 * DAY));
        assertEquals(T + 2 * DAY, start(ids[1]));
        assertEquals(T + 4 * DAY, start(ids[2]));
        assertEquals(T + 11 * DAY, start(ids[3]));
        assertEquals(-1, db.getSession(ids[3]).getSyncTime());
    }

    @Test
    public void aShortBreakRepeatsTheLastDoneSessionFirst() {
        long copy = calendar.rescheduleTrainingProgramDueToDelayedExecution(ids[2], (int) (5 * DAY), 2);
        assertEquals(T + 9 * DAY, start(copy));
        List<Long> subs = db.getSubsessionIDsBySessionID(copy);
        assertEquals(1, subs.size());
        assertEquals("Tempo", db.getSubsession(subs.get(0)).getName());
        assertEquals(T + 11 * DAY, start(ids[2]));
        assertEquals(T + 13 * DAY, start(ids[3]));
    }

    @Test
    public void aLongBreakStartsTheProgramOver() {
        long copy = calendar.rescheduleTrainingProgramDueToDelayedExecution(ids[2], (int) (20 * DAY), 3);
        assertEquals(T + 24 * DAY, start(copy));
        assertEquals(4, db.getSessionsByTrainingId(7, "start_scheduled", true).size());
        assertEquals(T + 28 * DAY, start(ids[2]));
    }
}
