package ch.bribedex.sphcycling.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;

import ch.bribedex.sphcycling.AppHost;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.activity.MainHistoryActivity;
import ch.bribedex.sphcycling.content.Session;
import ch.bribedex.sphcycling.io.rest.EndPoints;
import ch.bribedex.sphcycling.util.PrefUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SyncedRidesTest {

    private static void confirm() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    /** What the portal holds of this account's sessions (its own REST answer). */
    private static String portalSessions() throws Exception {
        String user = PrefUtils.getString(AppHost.app(), R.string.settings_profile_account_username_key, "");
        HttpURLConnection c = (HttpURLConnection) new URL(EndPoints.REST_BASE_URI + "/" + user
                + "/objects/session?start_time=0").openConnection();
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                (user + ":secret").getBytes(StandardCharsets.UTF_8)));
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void deleteASyncedRideAndAPath() throws Exception {
        Rides.portal();
        long id = Rides.ride("Gone ride", 10, 1, -1);
        Rides.sync();
        long rid = Rides.db().getSession(id).getRid();
        assertTrue(portalSessions().contains("\"id\":" + rid));

        Rides.longTapAction(Rides.fromMenu(R.id.menu_history), 0, "Delete");
        confirm();
        // Synced, it is only marked; the next sync deletes it on the portal, then here.
        assertEquals(1, Rides.db().getSession(id).getToBeDeleted());
        Rides.sync();
        assertNull(Rides.db().getSession(id));
        assertTrue(!portalSessions().contains("\"id\":" + rid));

        long other = Rides.ride("Path ride", 10, 1, -1);
        PathsTest.createPath("Short");
        Rides.longTapAction(Rides.fromMenu(R.id.menu_paths), 0, "Delete");
        confirm();
        assertNull(Rides.db().getPathBySessionId(other));
    }

    @Test
    public void aRideDownloadedAsHeadsOnlyFetchesItsSamples() throws Exception {
        Rides.portal();
        Rides.ride("Heads", 10, 1, -1);
        Rides.sync();
        // A new install of the same account: the sync brings the ride's head only.
        for (String table : new String[] {"sessions", "sessionsamples"}) {
            AppHost.app().getContentResolver().delete(Uri.parse("content://ch.bribedex.sphcycling/" + table), null, null);
        }
        Rides.sync();
        Session head = Rides.db().getAllSessions(0).get(0);
        assertEquals(-1, head.getFirstIdSam());

        Activity list = Rides.fromMenu(R.id.menu_history);
        Rides.tap(list, 0);
        confirm();
        Rides.drain();
        assertEquals(10, Rides.db().getSessionSamplesBySessionId(head.getId(), false, -1).size());
        assertTrue(Rides.tapRow(Rides.fromMenu(R.id.menu_history), 0) instanceof MainHistoryActivity);
    }
}
