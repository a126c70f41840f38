/*
 * Exercises the single sync jobs one at a time against the shared portal server. Each test
 * registers a fresh account and prepares local rows or settings with the ride and path helpers. It
 * then either runs one RequestFactory request with Portal.run, or calls a provider sync method and
 * drains it. Results are read back from preferences, provider tables, the server's mail log or the
 * files directory. Where a test runs an upload or download request directly, it first sets the
 * matching synchronizing flag to true. Operator changes server-side state such as the lowest
 * version or an account level.
 */
package ch.bribedex.sphcycling.service.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.content.*;
import ch.bribedex.sphcycling.io.rest.EndPoints;
import ch.bribedex.sphcycling.util.PrefUtils;

import com.foxykeep.datadroid.requestmanager.Request;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import portal.Operator;

@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final TDTrainerProviderUtils utils = TDTrainerProviderUtils.Factory.get(app);

    /**
     * Builds a finished ride started now, with a total distance of 30 and one gps sample at
     * latitude 46.2, so it counts in today's statistics and has a position.
     */
    private long ride() {
        Session ride = new Session();
        ride.setExecuted(1);
        ride.setStartReal(System.currentTimeMillis());
        ride.setDistanceTot(30);
        long id = Long.parseLong(utils.insertSession(ride).getLastPathSegment());
        TDTrainerLocation sample = new TDTrainerLocation("gps");
        sample.setLatitude(46.2);
        sample.setSessionId(id);
        utils.insertSessionSample(sample, id);
        return id;
    }

    /**
     * Builds two points at latitudes 46.01 and 46.02 in positions 1 and 2; the 100.0 keeps the
     * division in floating point, where i / 100 would give 0 for both.
     */
    private long path() {
        Path path = new Path();
        path.setSyncTime(-1);
        long id = Long.parseLong(utils.insertPath(path).getLastPathSegment());
        for (int i = 1; i <= 2; i++) {
            PathPoint point = new PathPoint();
            point.setPathId(id);
            point.setLatitude(46 + i / 100.0);
            point.setPosition(i);
            utils.insertPathPoint(point);
        }
        return id;
    }

    @Test
    public void registerThenLogIn() {
        String username = Portal.register(app);
        long userId = PrefUtils.getLong(app, R.string.settings_profile_user_id_key, 0);
        // The user id written by registration is zeroed, so the later equality proves that the
        // login wrote it back.
        PrefUtils.setLong(app, R.string.settings_profile_user_id_key, 0);
        assertTrue(Portal.run(app, RequestFactory.authenticationRequest(true)).getBoolean(RequestFactory.BUNDLE_EXTRA_AUTHENTICATION_RESULT));
        assertTrue(userId > 0);
        assertEquals(userId, PrefUtils.getLong(app, R.string.settings_profile_user_id_key, 0));
        assertEquals(username, PrefUtils.getString(app, R.string.settings_profile_account_email_key, ""));
        // The defaults of -1 make a missing level or units value fail the check.
        assertEquals(0, PrefUtils.getInt(app, R.string.settings_profile_user_account_level_key, -1));
        assertEquals(0, PrefUtils.getInt(app, R.string.settings_profile_user_measure_units_key, -1));
        // The full sync that follows must leave the measure units at 0.
        utils.serverSync(app);
        Portal.drain(app);
        assertEquals(0, PrefUtils.getInt(app, R.string.settings_profile_user_measure_units_key, -1));
        // A new profile's settings are a fresh install's
        assertTrue(PrefUtils.getBoolean(app, R.string.settings_auto_sync_enabled_key, false));
        // Each default passed here differs from the expected value, so only a setting that was
        // actually written passes.
        assertEquals(600, PrefUtils.getInt(app, R.string.voice_frequency_key, 0));
        assertTrue(PrefUtils.getBoolean(app, R.string.settings_show_heart_in_tachimeter_key, false));
    }

    @Test
    public void aSyncRunsFromThePortalsLowestVersionOnAndStopsBelowIt() {
        Portal.register(app);
        Equipment bike = new Equipment();
        bike.setSyncTime(-1);
        long bikeId = Long.parseLong(utils.insertEquipment(bike).getLastPathSegment());
        try {
            // With the lowest version at 1.0.1 the sync stops, the upload flag is cleared and the
            // bike keeps remote id 0; once it is lowered to 1.0, the same sync uploads the bike.
            Operator.setLowestVersion(Portal.SERVER, "1.0.1");
            utils.serverSync(app);
            Portal.drain(app);
            assertFalse(PrefUtils.getBoolean(app, R.string.flag_app_is_synchronizing_upl_key, true));
            assertEquals(0, utils.getEquipment(bikeId).getRid());
            Operator.setLowestVersion(Portal.SERVER, "1.0");
            utils.serverSync(app);
            Portal.drain(app);
            assertTrue(utils.getEquipment(bikeId).getRid() > 0);
        } finally {
            // SERVER is one static instance shared by every test class, so the limit is reset even
            // when an assertion fails.
            Operator.setLowestVersion(Portal.SERVER, null);
        }
    }

    @Test
    public void profileGoesUpAndComesDownWithTheLevel() {
        String username = Portal.register(app);
        PrefUtils.setString(app, R.string.settings_profile_user_firstname_key, "Anna");
        // The upload request is run directly, so the upload flag is set first, as every direct
        // upload run in these tests does.
        PrefUtils.setBoolean(app, R.string.flag_app_is_synchronizing_upl_key, true);
        Portal.run(app, RequestFactory.profileUpload());
        // The first name and level are cleared locally, so both values checked below can only come
        // from the download.
        PrefUtils.setString(app, R.string.settings_profile_user_firstname_key, "");
        PrefUtils.setInt(app, R.string.settings_profile_user_account_level_key, 0);
        // The portal raises the account to level 2. profileSync must bring that level down
        // together with the name and record the level change as 1.
        Operator.setAccountLevel(Portal.SERVER, username, 2, 0);
        utils.profileSync(app);
        Portal.drain(app);
        assertEquals("Anna", PrefUtils.getString(app, R.string.settings_profile_user_firstname_key, ""));
        assertEquals(2, PrefUtils.getInt(app, R.string.settings_profile_user_account_level_key, 0));
        assertEquals(1, PrefUtils.getInt(app, R.string.synchro_account_level_changed_key, 0));
    }

    @Test
    public void aBikeThatThePortalSendsAgainStaysOneOfTheFiveActive() {
        Portal.register(app);
        // Five available bikes with the same ka and cr are uploaded in one request.
        for (int i = 0; i < 5; i++) {
            Equipment bike = new Equipment();
            bike.setSyncTime(-1);
            bike.setAvailable(1);
            bike.setKa(0.2f);
            bike.setCr(0.004f);
            utils.insertEquipment(bike);
        }
        PrefUtils.setBoolean(app, R.string.flag_app_is_synchronizing_upl_key, true);
        Portal.run(app, RequestFactory.uploadAllEquipment());
        // Two downloads run, each with the last remote update time reset to 0 so the portal sends
        // every bike again. The count for type 1 stays 5 both times, so bikes sent again are not
        // added twice.
        for (int download = 0; download < 2; download++) {
            PrefUtils.setBoolean(app, R.string.flag_app_is_synchronizing_dwl_key, true);
            PrefUtils.setLong(app, R.string.latest_remote_update_equipment, 0);
            Portal.run(app, RequestFactory.downloadAllEquipment());
            assertEquals(5, utils.getAllEquipmentsByType(1).size());
        }
    }

    @Test
    public void shareAndPremiumMailsAreAsked() {
        String username = Portal.register(app);
        long pathId = path();
        PrefUtils.setBoolean(app, R.string.flag_app_is_synchronizing_upl_key, true);
        Portal.run(app, RequestFactory.uploadAllPath());
        // The path is uploaded first because sharing needs its remote id, which is read back here.
        long rid = utils.getPathRid(pathId);
        // Shares type 0 with the path's remote id; this job and the website mail both run in the
        // one drain below.
        utils.shareObjectSync(app, 0, rid, "friend@example.org");
        utils.websiteEmailSync(app);
        Portal.drain(app);
        // The server logs each mail as text, so the share to the friend and the premium page to
        // the account's own address are matched as plain strings.
        assertTrue(Portal.SERVER.mails.contains("share path " + rid + " to friend@example.org"));
        assertTrue(Portal.SERVER.mails.contains("premium page to " + username));
    }

    @Test
    public void livePositionMakesARiderNearby() {
        Portal.register(app);
        // The first account's id is kept before register replaces it with a second account on the
        // same install.
        long otherId = PrefUtils.getLong(app, R.string.settings_profile_user_id_key, 0);
        ((TDTrainerProviderUtilsImpl) utils).lastPositionSync(app, true, 46.21, 7.31, 140, 30f, 200f, 90, 12f, 1500, 500, 28f);
        Portal.drain(app);
        Portal.register(app);
        // The second account asks for riders around 46.2, 7.3, a hundredth of a degree from the
        // sent position on each axis, and must find the first account.
        Request request = RequestFactory.downloadNearbyUsersRequest();
        request.put("latitude", 46.2);
        request.put("longitude", 7.3);
        Portal.run(app, request);
        assertEquals(otherId, utils.getAllNearbyUsers().get(0).getRid());
    }

    @Test
    public void widgetStatisticsCountTodaysRide() {
        Portal.register(app);
        ride();
        PrefUtils.setBoolean(app, R.string.flag_app_is_synchronizing_upl_key, true);
        // The ride is uploaded before widgetSync, so the server-side statistics include it.
        Portal.run(app, RequestFactory.uploadAllSession());
        utils.widgetSync(app);
        Portal.drain(app);
        // Four statistics come back, and each one counts the single ride with its distance of 30;
        // the type is passed as the message to name a failing entry.
        assertEquals(4, utils.getAllStatistics().size());
        for (Statistic statistic : utils.getAllStatistics()) {
            assertEquals(statistic.getType(), 1, statistic.getSessionCount());
            assertEquals(30f, statistic.getDistanceTot(), 0);
        }
    }

    @Test
    public void weatherDuringRecording() {
        Portal.register(app);
        long rideId = ride();
        // The weather job finds the ride through the recording session id.
        PrefUtils.setLong(app, R.string.recording_session_id_key, rideId);
        utils.weatherForecastSync(app);
        Portal.drain(app);
        WeatherForecast weather = utils.getAllWeatherForecastsBySessionId(rideId).get(0);
        // The stored forecast's temperature must equal the value written to the recording
        // temperature setting, and the default of -99 makes a missing value fail.
        assertEquals(weather.getTemperature(), PrefUtils.getFloat(app, R.string.recording_temperature_key, -99), 0);
    }

    @Test
    public void anAvatarThatCannotBeReadLeavesTheStoredOne() throws Exception {
        Portal.register(app);
        File avatar = app.getFileStreamPath("avatar.png");
        // Three known bytes stand for an avatar that is already stored.
        Files.write(avatar.toPath(), new byte[] {1, 2, 3});
        // The avatar address points at a portal endpoint whose reply cannot be read as an avatar,
        // so the download must leave the file at 3 bytes.
        PrefUtils.setString(app, R.string.settings_profile_user_avatar_url_key, EndPoints.REST_BASE_URI + "/checkversion");
        Portal.run(app, RequestFactory.avatarDownload());
        assertEquals(3, avatar.length());
    }

    @Test
    public void mapPreviewsAreSaved() {
        Portal.register(app);
        long pathId = path();
        // Portal points the maps base address at the local server, so both previews are fetched
        // from it and written as files named after the path id.
        utils.pathPreviewSync(app, pathId);
        Portal.drain(app);
        assertTrue(new File(app.getFilesDir(), "pathPreviewBig_" + pathId + ".png").length() > 0);
        assertTrue(new File(app.getFilesDir(), "pathPreviewSmall_" + pathId + ".png").length() > 0);
    }
}
