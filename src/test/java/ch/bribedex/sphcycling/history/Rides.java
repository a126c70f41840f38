package ch.bribedex.sphcycling.history;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.ListView;

import ch.bribedex.sphcycling.AppHost;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.content.Session;
import ch.bribedex.sphcycling.content.TDTrainerLocation;
import ch.bribedex.sphcycling.content.TDTrainerProviderUtils;
import ch.bribedex.sphcycling.util.PrefUtils;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import portal.PortalServer;

/** Rides written as the recording service writes them, the way into the app, and the portal. */
final class Rides {

    private static PortalServer portal;
    private static int rides;
    private static int startId;
    private static final Map<String, ServiceController<? extends Service>> services =
            new HashMap<String, ServiceController<? extends Service>>();

    private Rides() {
    }

    static TDTrainerProviderUtils db() {
        return TDTrainerProviderUtils.Factory.get(AppHost.app());
    }

    /** A finished ride: the row the service inserts at start, a sample per 10 s, the statistics at stop. */
    static long ride(String name, int points, int type, long pathId) {
        Session s = new Session();
        s.setSessionType(type);
        s.setTrainingId(-1);
        s.setPathId(pathId);
        s.setGhostId(-1);
        s.setSessionModelId(-1);
        s.setEquipmentId(-2);
        s.setFirstIdSub(-1);
        s.setLastIdSub(-1);
        s.setSessionName(name);
        long id = Long.parseLong(db().insertSession(s).getLastPathSegment());
        s.setId(id);
        // Each ride an hour after the one before: the newest heads the history.
        long start = System.currentTimeMillis() / 1000 - 86400 + 3600 * ++rides;
        s.setStartReal(start);
        s.setExecuted(1);
        s.setSyncTime(-1);
        for (int i = 0; i < points; i++) {
            TDTrainerLocation l = new TDTrainerLocation("gps");
            l.setLatitude(46.0 + i * 0.001);
            l.setLongitude(8.95 + i * 0.0005);
            l.setAltitude(270 + i * 3);
            l.setSpeed(5 + i % 4);
            l.setTime((start + i * 10) * 1000);
            l.setTimeRelative(start + i * 10);
            l.setHeartrate(110 + i * 2);
            l.setDistance(120);
            l.setLap(type == 5 ? 1 + i * 2 / points : 0);
            l.setSessionId(id);
            long sample = Long.parseLong(db().insertSessionSample(l, id).getLastPathSegment());
            if (s.getFirstIdSam() < 0) {
                s.setFirstIdSam(sample);
            }
            s.setLastIdSam(sample);
            s.setSamplesCount(s.getSamplesCount() + 1);
        }
        s.setStopReal(start + points * 10);
        s.setTimeTot(points * 10);
        s.setTimeMoving(points * 10);
        s.setDistanceTot(points * 120);
        s.setSpeedAvg(12);
        s.setSpeedMax(16);
        s.setHeartrateMin(110);
        s.setHeartrateMax(110 + points * 2);
        s.setElevationMin(270);
        s.setElevationMax(270 + points * 3);
        s.setLatitudeMin(46.0);
        s.setLatitudeMax(46.0 + points * 0.001);
        s.setLongitudeMin(8.95);
        s.setLongitudeMax(8.95 + points * 0.0005);
        db().updateSession(s);
        return id;
    }

    /** From the splash (as a guest, unless an account is stored) to the main screen. */
    static Activity main() {
        AppHost.chargedBattery();
        Activity splash = AppHost.launch();
        if (PrefUtils.getString(splash, R.string.settings_profile_account_username_key, "").isEmpty()) {
            splash.findViewById(R.id.aSplash_Guest).performClick();
        } else {
            splash.findViewById(R.id.aSplash_EntranceLayout).performClick();
        }
        return AppHost.follow(splash);
    }

    /** The main screen's menu entry. */
    static Activity fromMenu(int item) {
        Activity main = main();
        shadowOf(main).clickMenuItem(item);
        AppHost.idle();
        return AppHost.follow(main);
    }

    /** Taps the list row at the position and opens what the app started. */
    static Activity tapRow(Activity list, int position) {
        tap(list, position);
        return AppHost.follow(list);
    }

    static void tap(Activity list, int position) {
        ListView lv = (ListView) list.findViewById(R.id.aListPathSession_ListTrack);
        lv.performItemClick(lv.getChildAt(position), position, lv.getItemIdAtPosition(position));
        AppHost.idle();
    }

    /** Runs the services the app started (the sync requests) as the system would: one instance a service. */
    @SuppressWarnings("unchecked")
    static void runServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(AppHost.app()).getNextStartedService()) != null) {
            ServiceController<? extends Service> service = services.get(intent.getComponent().getClassName());
            if (service == null || service.get().getApplication() != AppHost.app()
                    || shadowOf(service.get()).isStoppedBySelf()) {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(
                        intent.getComponent().getClassName()), intent).create();
                services.put(intent.getComponent().getClassName(), service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
            AppHost.idle();
        }
    }

    /** The main screen's sync entry, and the requests it starts, until the condition holds. */
    static void sync(BooleanSupplier until) throws Exception {
        Activity main = main();
        shadowOf(main).clickMenuItem(R.id.menu_sync);
        for (int i = 0; i < 200 && !until.getAsBoolean(); i++) {
            runServices();
            SystemClock.sleep(50);
            AppHost.idle();
        }
        Session dbg = db().getSession(1); System.out.println("DBG rid=" + dbg.getRid() + " sync=" + dbg.getSyncTime() + " exec=" + dbg.getExecuted() + " spe=" + dbg.getSyncPostExec());
        assertTrue(until.getAsBoolean());
    }

    /** The portal replacement on this machine (one per test JVM), with a level-0 account signed in. */
    static PortalServer portal(String user) throws Exception {
        if (portal == null) {
            portal = new PortalServer(0);
            String base = "http://127.0.0.1:" + portal.getPort();
            System.setProperty("sphcycling.portal", base);
            System.setProperty("sphcycling.maps", base);
        }
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("sphcycling.portal") + "/register").openConnection();
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("{\"email\":\"" + user + "\",\"password\":\"pw\"}").getBytes(StandardCharsets.UTF_8));
        }
        c.getResponseCode();
        Settings.Secure.putString(AppHost.app().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        PrefUtils.setString(AppHost.app(), R.string.settings_profile_account_username_key, user);
        PrefUtils.setString(AppHost.app(), R.string.settings_profile_account_password_key, "pw");
        PrefUtils.setInt(AppHost.app(), R.string.settings_profile_user_account_level_key, 0);
        return portal;
    }
}
