package ch.bribedex.sphcycling.history;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.widget.ListView;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;

import ch.bribedex.sphcycling.AppHost;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.content.Session;
import ch.bribedex.sphcycling.content.TDTrainerLocation;
import ch.bribedex.sphcycling.content.TDTrainerProviderUtils;
import ch.bribedex.sphcycling.util.PrefUtils;

import java.lang.reflect.Field;

import ch.bribedex.sphcycling.service.data.Portal;

import portal.PortalServer;

/** Rides written as the recording service writes them, the way into the app, and the portal. */
final class Rides {

    private static int rides;

    private Rides() {
    }

    static TDTrainerProviderUtils db() {
        return TDTrainerProviderUtils.Factory.get(AppHost.app());
    }

    /** A finished ride: the row the service inserts at start, a sample per 10 s, the statistics at stop. */
    static long ride(String name, int points, int type, long pathId) {
        Session s = new Session();
        s.setSessionType(type);
        s.setPathId(pathId);
        s.setEquipmentId(-2);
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
        s.setElevationMin(270);
        s.setElevationMax(270 + points * 3);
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

    /** A long tap on the row, then the contextual bar's action of that title (as the action bar delivers it). */
    static void longTapAction(Activity list, int position, String title) throws Exception {
        ListView lv = (ListView) list.findViewById(R.id.aListPathSession_ListTrack);
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(position), position, 0);
        ActionMode mode = (ActionMode) field(list.getClass(), list, "mActionMode");
        Menu menu = mode.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                ((ActionMode.Callback) field(list.getClass(), list, "mActionForDelete")).onActionItemClicked(mode, menu.getItem(i));
            }
        }
        AppHost.idle();
    }

    /** The main screen's sync entry, and the requests it starts, run to the end. */
    static void sync() throws Exception {
        shadowOf(main()).clickMenuItem(R.id.menu_sync);
        drain();
    }

    private static Object field(Class<?> type, Object owner, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** Runs the requests the app started, and those they start, to the end. */
    static void drain() throws Exception {
        Portal.drain(AppHost.app());
    }

    /** The portal replacement with a new level-0 account signed in on this install. */
    static PortalServer portal() throws Exception {
        Portal.register(AppHost.app());
        PrefUtils.setInt(AppHost.app(), R.string.settings_profile_user_account_level_key, 0);
        return Portal.SERVER;
    }
}
