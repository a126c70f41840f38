/*
 * Checks the whole two-way sync against the local portal server. Each test registers an account,
 * writes records through the provider utils, runs serverSync and lets Portal.drain finish every
 * request it starts. It then wipes the install with freshInstall and syncs again to see what comes
 * back. The main test also fetches a session's samples and laps through the separate head-sync
 * step, and checks that deletions made on either side reach the other. The other two tests cover a
 * ghost link carried across installs and a refused login.
 */
package ch.bribedex.sphcycling.service.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.location.Location;
import android.net.Uri;

import ch.bribedex.sphcycling.Constants;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.content.*;
import ch.bribedex.sphcycling.io.rest.EndPoints;
import ch.bribedex.sphcycling.util.PrefUtils;

import java.util.List;

import org.junit.Test;
import org.restlet.data.ChallengeScheme;
import org.restlet.resource.ClientResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FullSyncTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final TDTrainerProviderUtils utils = TDTrainerProviderUtils.Factory.get(app);

    /**
     * Insert calls return the new row's content Uri, whose last segment is the local id, so a Uri
     * ending in 12 gives 12; a non-numeric segment makes Long.parseLong throw.
     */
    private static long id(Uri uri) {
        return Long.parseLong(uri.getLastPathSegment());
    }

    /**
     * serverSync only starts the requests, and drain runs them and the ones they start until none
     * is busy, so assertions after sync() see the finished result.
     */
    private void sync() {
        utils.serverSync(app);
        Portal.drain(app);
    }

    /** What a new install has: no data, no settings but the account. */
    private void freshInstall(String username) {
        // Each table is emptied through the content resolver with a null selection, which removes
        // all rows; clearing the settings also drops the credentials, so signIn has to come after
        // the clear.
        for (String table : ("sessions sessionsubsessions sessionsamples circuitlaps paths pathpoints tests testsamples"
                + " equipments sessionmodels sessionmodelsubsessions sessionsubsessionmodels").split(" ")) {
            app.getContentResolver().delete(Uri.parse("content://ch.bribedex.sphcycling/" + table), null, null);
        }
        app.getSharedPreferences(Constants.SETTINGS_NAME, 0).edit().clear().commit();
        Portal.signIn(app, username);
    }

    /**
     * Every session built here is marked executed; callers pass -1 as ghost id when the session
     * has none.
     */
    private Session session(int type, long ghostId) {
        Session session = new Session();
        session.setExecuted(1);
        session.setSessionType(type);
        session.setGhostId(ghostId);
        return session;
    }

    @Test
    public void everythingMadeOnOneInstallReachesAFreshOneAndDeletesTravel() {
        String username = Portal.register(app);
        Equipment bike = new Equipment();
        bike.setName("Bike");
        bike.setSyncTime(-1);
        bike.setAvailable(1);
        long bikeId = id(utils.insertEquipment(bike));
        Path path = new Path();
        path.setSyncTime(-1);
        long pathId = id(utils.insertPath(path));
        PathPoint point = new PathPoint();
        point.setPathId(pathId);
        utils.insertPathPoint(point);
        // The same PathPoint object is inserted twice, giving two rows, and the count of 2 is
        // checked after the fresh install.
        utils.insertPathPoint(point);
        long testId = id(utils.insertTest(new ch.bribedex.sphcycling.content.Test()));
        TestSample testSample = new TestSample();
        testSample.setTestId(testId);
        testSample.setHeartrate(150);
        utils.insertTestSample(testSample);
        SubsessionModel block = new SubsessionModel();
        block.setName("Block");
        SessionModelSubsession step = new SessionModelSubsession();
        step.setSubsessionModelId(id(utils.insertSubsessionModel(block)));
        step.setSessionModelId(id(utils.insertSessionModel(new SessionModel())));
        utils.insertSessionModelSubsession(step);
        Session ride = session(5, -1);
        ride.setPathId(pathId);
        ride.setEquipmentId(bikeId);
        long rideId = id(utils.insertSession(ride));
        TDTrainerLocation sample = new TDTrainerLocation("gps");
        sample.setSessionId(rideId);
        sample.setWindPower(3);
        sample.setWindDirection(270);
        // One sample object is reused with heart rates 120, 121 and 122, so the three rows share
        // the wind values checked later.
        for (int i = 0; i < 3; i++) {
            sample.setHeartrate(120 + i);
            utils.insertSessionSample(sample, rideId);
        }
        CircuitLap lap = new CircuitLap();
        lap.setSessionId(rideId);
        utils.insertCircuitLap(lap);

        sync();
        // Lower bounds only: the first sync must have counted at least 9 upload and 16 download
        // steps.
        assertTrue(PrefUtils.getInt(app, R.string.counter_synchro_upl_progress_key, 0) >= 9);
        assertTrue(PrefUtils.getInt(app, R.string.counter_synchro_dwl_progress_key, 0) >= 16);

        // Same account with empty tables and settings, so everything asserted next can only have
        // come from the portal.
        freshInstall(username);
        sync();
        assertEquals("Bike", utils.getAllEquipments().get(0).getName());
        Path loop = utils.getAllPaths().get(0);
        assertEquals(2, utils.getAllPathPoints(loop.getId()).size());
        long downloadedTest = utils.getAllTests().get(0).getId();
        assertEquals(150, utils.getAllTestSamples(downloadedTest).get(0).getHeartrate());
        assertEquals("Block", utils.getAllSubsessionModels().get(0).getName());
        assertEquals(1, utils.getSessionModelSubsessions(utils.getAllSessionModels().get(0).getId()).size());
        Session heads = utils.getAllSessions(TDTrainerProviderUtils.SYNC_ANY).get(0);
        // The downloaded session points at the downloaded path's new local id, so remote links are
        // mapped back to local rows.
        assertEquals(loop.getId(), heads.getPathId());

        // The general sync brings only session heads. Storing the session id in this flag and then
        // calling completeSessionHeadSync fetches its samples and laps, which are checked below.
        PrefUtils.setLong(app, R.string.flag_app_is_synchronizing_fast_key, heads.getId());
        ((TDTrainerProviderUtilsImpl) utils).completeSessionHeadSync(app);
        Portal.drain(app);
        List<Location> samples = utils.getSessionSamplesBySessionId(heads.getId(), false, -1);
        assertEquals(3, samples.size());
        assertEquals(270f, ((TDTrainerLocation) samples.get(0)).getWindDirection(), 0);
        assertEquals(1, utils.getCircuitLapsBySessionID(heads.getId()).size());

        utils.markForDeleteTest(downloadedTest);
        // The single-path delete address is filled with the username and the path's remote id, and
        // it is sent with the same basic credentials, as another install would send it.
        ClientResource otherInstall = new ClientResource(EndPoints.REST_API_PATHSINGLEDELETE.replace("%s", username)
                .replace("%d", String.valueOf(loop.getRid())));
        otherInstall.setChallengeResponse(ChallengeScheme.HTTP_BASIC, username, "secret");
        otherInstall.delete();
        // This sync uploads the local delete mark on the test and also removes the path that the
        // portal no longer has.
        sync();
        assertTrue(utils.getAllPaths().isEmpty());
        // After a second wipe the test no longer comes down, which shows its mark was uploaded;
        // the bike still comes down, so the empty test list is not an empty download.
        freshInstall(username);
        sync();
        assertTrue(utils.getAllTests().isEmpty());
        assertFalse(utils.getAllEquipments().isEmpty());
    }

    @Test
    public void aGhostRideIsSentAgainOnceItsGhostHasAnIdAndComesBackLinked() {
        String username = Portal.register(app);
        // The inner session (type 0, no ghost) is inserted first, and its local id becomes the
        // ghost of a type 6 session.
        utils.insertSession(session(6, id(utils.insertSession(session(0, -1)))));
        sync();
        freshInstall(username);
        sync();
        List<Session> sessions = utils.getAllSessions(TDTrainerProviderUtils.SYNC_ANY);
        // After the reinstall, the second session's ghost id equals the first one's new local id,
        // so the link survived the round trip.
        assertEquals(sessions.get(0).getId(), sessions.get(1).getGhostId());
    }

    @Test
    public void aRefusedLoginStopsTheSyncAndClearsBothFlags() {
        Portal.register(app);
        // Overwrites the password that register saved, so the portal refuses the login.
        PrefUtils.setString(app, R.string.settings_profile_account_password_key, "wrong");
        Equipment bike = new Equipment();
        bike.setSyncTime(-1);
        long bikeId = id(utils.insertEquipment(bike));
        sync();
        // The defaults of true make a missing flag fail, so both flags must have been written
        // false.
        assertFalse(PrefUtils.getBoolean(app, R.string.flag_app_is_synchronizing_upl_key, true));
        assertFalse(PrefUtils.getBoolean(app, R.string.flag_app_is_synchronizing_dwl_key, true));
        // A remote id still at 0 shows the bike was not uploaded.
        assertEquals(0, utils.getEquipment(bikeId).getRid());
    }
}
