/*
 * Exercises the provider helper against Robolectric's content store. Each test inserts sessions,
 * samples, subsessions, paths, fitness tests or session models through the helper, reads them back
 * through its queries, and checks counts, ordering, deletes that take children along, and
 * sync-state filters. Every insert returns a content Uri whose last path segment is the new row
 * id. The private helpers turn that id into a long, so later calls can link child rows to their
 * parent.
 */
package ch.bribedex.sphcycling.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TDTrainerProviderUtilsTest {
    private TDTrainerProviderUtils utils;

    @Before
    public void setUp() {
        // Runs before each test, so every test gets a helper obtained for the current application.
        utils = TDTrainerProviderUtils.Factory.get(RuntimeEnvironment.getApplication());
    }

    /**
     * Parses the row id from an insert's Uri: a Uri ending in /5 gives 5.
     */
    private static long id(Uri uri) {
        return Long.parseLong(uri.getLastPathSegment());
    }

    /**
     * The tests use synctime -1 for a session not yet synced and a positive value for a synced
     * one; rid is the value that getSessionIdByRid later looks up.
     */
    private long session(long rid, long synctime) {
        Session s = new Session();
        s.setSessionName("Ride");
        s.setRid(rid);
        s.setSyncTime(synctime);
        return id(utils.insertSession(s));
    }

    /**
     * The heart rate also shifts latitude and time, so samples differ: heartrate 120 gives
     * latitude 46.12 and time 1120.
     */
    private long sample(long sessionId, int heartrate) {
        TDTrainerLocation l = new TDTrainerLocation("gps");
        l.setLatitude(46 + heartrate / 1000.0);
        l.setLongitude(7);
        l.setTime(1000 + heartrate);
        l.setSessionId(sessionId);
        l.setHeartrate(heartrate);
        return id(utils.insertSessionSample(l, sessionId));
    }

    private long subsession(long sessionId) {
        Subsession sub = new Subsession();
        sub.setSessionId(sessionId);
        return id(utils.insertSubsession(sub));
    }

    @Test
    public void sessionWithSubsessionsAndSamples() {
        long sid = session(0, -1);
        subsession(sid);
        subsession(sid);
        sample(sid, 120);
        TDTrainerLocation withSensor = new TDTrainerLocation("gps");
        withSensor.setSessionId(sid);
        withSensor.setSensorDataSet(TDSensor.SensorDataSet.newBuilder().setHeartRate(TDSensor.SensorData.newBuilder()
                .setState(TDSensor.SensorState.SENDING).setValue(131)).build());
        // Stores one location that carries a sensor data set, heart rate 131 in state SENDING; the
        // call reports how many rows it stored.
        assertEquals(1, utils.bulkInsertSessionSamples(new Location[] { withSensor }, -1, sid));

        assertEquals("Ride", utils.getSession(sid).getSessionName());
        assertEquals(2, utils.getSubsessionsBySessionID(sid).size());
        // The plain sample is expected at index 0 and the sensor sample at index 1, the order in
        // which they were inserted.
        List<Location> samples = utils.getSessionSamplesBySessionId(sid, false, -1);
        assertEquals(120, ((TDTrainerLocation) samples.get(0)).getHeartrate());
        TDSensor.SensorData hr = ((TDTrainerLocation) samples.get(1)).getSensorDataSet().getHeartRate();
        assertEquals(TDSensor.SensorState.SENDING, hr.getState());
        assertEquals(131, hr.getValue());
    }

    @Test
    public void pathWithPoints() {
        Path path = new Path();
        path.setName("Loop");
        long pid = id(utils.insertPath(path));
        // Positions go in out of order, 2 then 1, so reading them back can show the sorting.
        for (int position : new int[] { 2, 1 }) {
            PathPoint p = new PathPoint();
            p.setPathId(pid);
            p.setLatitude(46 + position);
            p.setPosition(position);
            utils.insertPathPoint(p);
        }
        List<PathPoint> points = utils.getAllPathPoints(pid);
        assertEquals(2, points.size());
        // Position 1 was stored with latitude 47 and comes first although it was inserted second.
        assertEquals(47, points.get(0).getLatitude(), 0); // ordered by position
        // Position 2 has latitude 48; here it is read again by id and converted with toLocation.
        assertEquals(48, utils.getPathPoint(points.get(1).getId()).toLocation().getLatitude(), 0);
        assertEquals("Loop", utils.getPath(pid).getName());
    }

    @Test
    public void testWithSamples() {
        // The content class is fully qualified because org.junit.Test is imported under the same
        // simple name.
        long tid = id(utils.insertTest(new ch.bribedex.sphcycling.content.Test()));
        for (int i = 0; i < 3; i++) {
            TestSample s = new TestSample();
            s.setTestId(tid);
            s.setSampleIndex(i);
            s.setHeartrate(140 + i);
            utils.insertTestSample(s);
        }
        assertEquals(3, utils.getAllTestSamples(tid).size());
        // Index 2 selects the third sample, whose heart rate is 140 + 2 = 142.
        assertEquals(142, utils.getTestSampleFromListClick(2, tid).getHeartrate());
    }

    @Test
    public void deleteRemovesOnlyFlaggedSessionsWithTheirChildren() {
        long sid = session(0, -1);
        subsession(sid);
        sample(sid, 100);
        // Without the delete flag, executeDeleteSession leaves the session and its children in
        // place.
        utils.executeDeleteSession(sid); // not flagged yet: nothing goes
        assertEquals(1, utils.getSubsessionsBySessionID(sid).size());

        // Once flagged, the same call removes the session, its subsessions and its samples.
        utils.markForDeleteSession(sid);
        utils.executeDeleteSession(sid);
        assertNull(utils.getSession(sid));
        assertTrue(utils.getSubsessionsBySessionID(sid).isEmpty());
        assertTrue(utils.getSessionSamplesBySessionId(sid, false, -1).isEmpty());
    }

    @Test
    public void sessionModelWithSubsessions() {
        SessionModel model = new SessionModel();
        model.setName("Intervals");
        long mid = id(utils.insertSessionModel(model));
        // The third subsession is owned by NO_SESSION_MODEL, so it belongs to no model;
        // deleteUnlinkedSessionModelSubsessions removes only that one, and the two linked ones
        // stay.
        for (long owner : new long[] { mid, mid, SessionModel.NO_SESSION_MODEL }) {
            SessionModelSubsession sub = new SessionModelSubsession();
            sub.setSessionModelId(owner);
            utils.insertSessionModelSubsession(sub);
        }
        assertEquals("Intervals", utils.getSessionModel(mid).getName());
        assertEquals(2, utils.getSessionModelSubsessions(mid).size());
        utils.deleteUnlinkedSessionModelSubsessions();
        assertTrue(utils.getAllSessionModelSubsessionsIDs(SessionModel.NO_SESSION_MODEL, "_id").isEmpty());
        assertEquals(2, utils.getSessionModelSubsessions(mid).size());
    }

    @Test
    public void syncStatusSelections() {
        // local has rid 0 and synctime -1, synced has rid 7 and sync time 100, and pending is like
        // local but flagged for deletion. The expected selections are: SYNC_NONE gives only local,
        // SYNC_PEND gives local and pending, SYNC_DONE gives synced, TO_BE_DELETED gives pending,
        // and SYNC_ANY gives all three.
        long local = session(0, -1);
        long synced = session(7, 100);
        long pending = session(8, -1);
        utils.markForDeleteSession(pending);
        assertEquals(Arrays.asList(local), utils.getAllSessionIDs(TDTrainerProviderUtils.SYNC_NONE, "_id"));
        assertEquals(Arrays.asList(local, pending), utils.getAllSessionIDs(TDTrainerProviderUtils.SYNC_PEND, "_id"));
        assertEquals(Arrays.asList(synced), utils.getAllSessionIDs(TDTrainerProviderUtils.SYNC_DONE, "_id"));
        assertEquals(Arrays.asList(pending), utils.getAllSessionIDs(TDTrainerProviderUtils.TO_BE_DELETED, "_id"));
        assertEquals(1, utils.getAllSessions(TDTrainerProviderUtils.SYNC_DONE).size());
        assertEquals(3, utils.getAllSessions(TDTrainerProviderUtils.SYNC_ANY).size());
    }

    @Test
    public void ridAndIdMapping() {
        // Misses differ by direction: an unknown rid gives id -1, while an unknown session id or
        // tool category id gives rid 0.
        long sid = session(42, 100);
        assertEquals(sid, utils.getSessionIdByRid(42));
        assertEquals(42, utils.getSessionRid(sid));
        assertEquals(-1, utils.getSessionIdByRid(43));
        assertEquals(0, utils.getSessionRid(-5));
        assertEquals(0, utils.getToolCategoryRid(-1));
    }

    @Test
    public void sampleIteratorReadsEveryBatch() {
        ((TDTrainerProviderUtilsImpl) utils).setDefaultCursorBatchSize(2);
        // With a batch size of 2, the samples that follow are spread over several batches.
        long sid = session(0, -1);
        long first = sample(sid, 101);
        for (int hr = 102; hr <= 105; hr++) {
            sample(sid, hr);
        }
        // Starting at first + 1 skips heart rate 101, since the ids follow each other; the four
        // samples 102 to 105 fill two batches of 2.
        TDTrainerProviderUtils.LocationIterator it = utils.getSessionSampleLocationIterator(sid, first + 1, false,
                TDTrainerProviderUtils.DEFAULT_LOCATION_FACTORY);
        int expected = 102;
        while (it.hasNext()) {
            assertEquals(expected++, ((TDTrainerLocation) it.next()).getHeartrate());
        }
        it.close();
        // The count reaches 106 only if the iterator crossed into the second batch and read every
        // sample.
        assertEquals(106, expected);
    }
}
