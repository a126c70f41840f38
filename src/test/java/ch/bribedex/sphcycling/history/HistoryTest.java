/*
 * Robolectric tests of the ride history: a recorded ride is replayed on the map screen, its line
 * colours are switched, and the screens are walked from chart to summary to laps and back to a
 * list preview. A second test exports a ride to Google Earth. Rides (same package) builds the
 * rides and the screen routes, and AppHost follows each screen to the next.
 */
package ch.bribedex.sphcycling.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;

import ch.bribedex.sphcycling.AppHost;
import ch.bribedex.sphcycling.Constants;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.activity.MainHistoryActivity;
import ch.bribedex.sphcycling.activity.MultiListActivity;
import ch.bribedex.sphcycling.activity.ReportActivity;
import ch.bribedex.sphcycling.content.CircuitLap;
import ch.bribedex.sphcycling.fragment.StaticMapFragment;
import ch.bribedex.sphcycling.util.PrefUtils;
import ch.bribedex.sphcycling.util.SystemUtils;

import com.google.android.gms.maps.model.Polyline;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    private static List<Polyline> lines(Activity replay) {
        // The replay must be a MainHistoryActivity, and its map fragment sits at the pager's id.
        StaticMapFragment map = (StaticMapFragment) ((MainHistoryActivity) replay).getSupportFragmentManager()
                .findFragmentById(R.id.activity_main_history_pager);
        return map.getMap().getPolylines();
    }

    /** True when the first stretch of the map's line has a colour of the given scale. */
    private static boolean colouredBy(Activity replay, int[] scale) {
        // This throws if the map has no line yet. Any one colour of the scale matching the first
        // line's colour counts as a match.
        int colour = lines(replay).get(0).getColor();
        return Arrays.stream(scale).anyMatch(c -> replay.getResources().getColor(c) == colour);
    }

    @Test
    public void historyListReplayReportAndLaps() throws Exception {
        Rides.portal();
        long lapRide = Rides.ride("Circuit", 20, 1, -1);
        // A path named "Ring" is made from the first ride so that the second ride can point to it
        // through pathId.
        SystemUtils.createPathFromSession(AppHost.app(), Rides.db().getSession(lapRide), "Ring", false);
        long pathId = Rides.db().getPathBySessionId(lapRide).getId();
        long id = Rides.ride("Morning loop", 20, 5, pathId);
        CircuitLap lap = new CircuitLap();
        lap.setLapCounter(1);
        // 95 seconds is shown on the laps screen as 00:01:35 (60 + 35).
        lap.setLapTime(95);
        lap.setSessionId(id);
        Rides.db().insertCircuitLap(lap);
        // The list opens on the newest ride, the circuit one.

        Activity list = Rides.fromMenu(R.id.menu_history);
        assertTrue(AppHost.visibleTexts(list).contains("Morning loop"));
        Activity replay = Rides.tapRow(list, 0);
        // The centre block as the app sizes it once the window has the focus holds each value whole.
        assertTrue(AppHost.holds(replay, R.id.aMainHistory_layCenterData, R.id.aMainHistory_lblSpeedNow, R.id.aMainHistory_lblSpeedNowMU,
                R.id.aMainHistory_lblPowerHeartNow, R.id.aMainHistory_lblPowerHeartNowMU, R.id.aMainHistory_ivSessionType));
        // The top bar's last button, the speed, shows whole and opens the list; a pick closes it.
        ViewGroup bar = (ViewGroup) replay.findViewById(R.id.aMainHistory_btnGraph).getParent();
        // The speed button is the bar's last child and must lie wholly inside the bar's width.
        View speed = bar.getChildAt(bar.getChildCount() - 1);
        assertTrue(speed.getWidth() > 0 && speed.getRight() <= bar.getWidth());
        speed.performClick();
        View speeds = replay.findViewById(R.id.aMainHistory_LayoutListSpeed);
        assertEquals(View.VISIBLE, speeds.getVisibility());
        ((View) replay.findViewById(R.id.aMainHistory_speedFast).getParent()).performClick();
        assertEquals(View.GONE, speeds.getVisibility());
        assertEquals(100, PrefUtils.getLong(replay, R.string.history_timer_update_period_key, 1000));
        // The tap asked the maps stand-in for the previews: the list shows them next time.
        Rides.drain();
        // Green is the scale on opening; the speed and heart-rate menu items switch it to blue and
        // red.
        assertTrue(colouredBy(replay, Constants.colorGreenArray));
        shadowOf(replay).clickMenuItem(R.id.menu_history_change_speed);
        assertTrue(colouredBy(replay, Constants.colorBlueArray));
        shadowOf(replay).clickMenuItem(R.id.menu_history_change_heartrate);
        assertTrue(colouredBy(replay, Constants.colorRedArray));

        // The graph button opens the report; back returns to a replay screen whose summary button
        // opens the summary.
        replay.findViewById(R.id.aMainHistory_btnGraph).performClick();
        Activity chart = AppHost.follow(replay);
        assertTrue(chart instanceof ReportActivity);
        chart.onBackPressed();
        replay = AppHost.follow(chart);
        replay.findViewById(R.id.aMainHistory_btnSummary).performClick();
        Activity report = AppHost.follow(replay);
        assertTrue(AppHost.visibleTexts(report).contains("2.40 km"));
        report.findViewById(R.id.frgStaticSummary_LayoutCircuitLaps).performClick();
        Activity laps = AppHost.follow(report);
        assertTrue(AppHost.visibleTexts(laps).contains("00:01:35"));

        // Each back press leads to the previous screen, down to the list.
        laps.onBackPressed();
        report = AppHost.follow(laps);
        report.onBackPressed();
        replay = AppHost.follow(report);
        replay.onBackPressed();
        list = AppHost.follow(replay);
        // The first row's preview image must be visible; a click opens a DialogFragment tagged
        // "dialog" with the large preview.
        View preview = ((ListView) list.findViewById(R.id.aListPathSession_ListTrack)).getChildAt(0)
                .findViewById(R.id.rHistoryList_imgPreview);
        assertEquals(View.VISIBLE, preview.getVisibility());
        preview.performClick();
        AppHost.idle();
        Dialog big = ((DialogFragment) ((MultiListActivity) list).getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        assertEquals(View.VISIBLE, big.findViewById(R.id.dPreview_imgPreview).getVisibility());
    }

    @Test
    public void exportToGoogleEarth() throws Exception {
        Rides.ride("Earth ride", 10, 1, -1);
        ConnectivityManager cm = (ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The connected Wi-Fi network and the installed Earth package are both set before the
        // button is pressed.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        PackageInfo earth = new PackageInfo();
        earth.packageName = "com.google.earth";
        shadowOf(AppHost.app().getPackageManager()).installPackage(earth);

        Activity replay = Rides.tapRow(Rides.fromMenu(R.id.menu_history), 0);
        replay.findViewById(R.id.aMainHistory_btnGoogleEarth).performClick();
        // The export starts its activity after a delay, so this waits up to 5 seconds.
        AppHost.await(() -> shadowOf(AppHost.app()).peekNextStartedActivity() != null, 5000);
        Intent view = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals("com.google.earth", view.getPackage());
        // The intent's data path names a local file; it is read as UTF-8 and must contain the
        // ride's name and the text 8.95.
        String kml = new String(Files.readAllBytes(new File(view.getData().getPath()).toPath()), "UTF-8");
        assertTrue(kml.contains("Earth ride"));
        assertTrue(kml.contains("8.95"));
    }
}
