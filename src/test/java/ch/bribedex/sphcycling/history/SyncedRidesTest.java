/*
 * Robolectric tests for rides that have gone through a sync with the portal server the helpers
 * run: deleting a synced ride and a path, filling in a ride that was downloaded as its head only,
 * and sharing a ride by mail and on social networks. Each test first registers an account with
 * Rides.portal, then writes rides and calls Rides.sync, which runs every request until none is
 * left, so the database and the portal are settled before anything is asserted. portalSessions
 * reads the portal's REST answer directly, so checks on the server side do not depend on app code.
 */
package ch.bribedex.sphcycling.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import ch.bribedex.sphcycling.AppHost;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.activity.MainHistoryActivity;
import ch.bribedex.sphcycling.content.Session;
import ch.bribedex.sphcycling.io.rest.EndPoints;
import ch.bribedex.sphcycling.util.PrefUtils;

import com.facebook.share.widget.ShareDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class SyncedRidesTest {

    /**
     * Presses the positive button of the latest dialog and idles so that its action completes.
     */
    private static void confirm() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    /** What the portal holds of this account's sessions (its own REST answer). */
    private static String portalSessions() throws Exception {
        // The username stored when Rides.portal registered the account; an empty one would make
        // the URL point at no account.
        String user = PrefUtils.getString(AppHost.app(), R.string.settings_profile_account_username_key, "");
        HttpURLConnection c = (HttpURLConnection) new URL(EndPoints.REST_BASE_URI + "/" + user
                + "/objects/session?start_time=0").openConnection();
        // Basic authentication built from the username and a fixed password, Base64-encoded as
        // UTF-8 bytes.
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                (user + ":secret").getBytes(StandardCharsets.UTF_8)));
        // try-with-resources closes the stream, and readAllBytes reads the whole answer as one
        // UTF-8 string.
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void deleteASyncedRideAndAPath() throws Exception {
        Rides.portal();
        long id = Rides.ride("Gone ride", 10, 1, -1);
        Rides.sync();
        // The remote id that the sync assigned to the ride.
        long rid = Rides.db().getSession(id).getRid();
        // The portal's JSON has to hold an "id" equal to that remote id.
        assertTrue(portalSessions().contains("\"id\":" + rid));

        Rides.longTapAction(Rides.fromMenu(R.id.menu_history), 0, "Delete");
        confirm();
        // Synced, it is only marked; the next sync deletes it on the portal, then here.
        assertEquals(1, Rides.db().getSession(id).getToBeDeleted());
        Rides.sync();
        // After the second sync the local row is gone, and the next line checks that the portal no
        // longer lists it either.
        assertNull(Rides.db().getSession(id));
        assertTrue(!portalSessions().contains("\"id\":" + rid));

        // A second ride, then a path named Short from PathsTest.createPath; deleting row 0 of the
        // paths list must leave no path found for that ride.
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
            // Emptying both tables through the content resolver keeps the account preferences, so
            // the next sync downloads the ride again as if on a new install.
            AppHost.app().getContentResolver().delete(Uri.parse("content://ch.bribedex.sphcycling/" + table), null, null);
        }
        Rides.sync();
        Session head = Rides.db().getAllSessions(0).get(0);
        // First sample id -1 means that no samples are stored for the downloaded head.
        assertEquals(-1, head.getFirstIdSam());

        Activity list = Rides.fromMenu(R.id.menu_history);
        // Tapping the head raises a dialog; confirming it and draining the requests fetches the
        // samples.
        Rides.tap(list, 0);
        confirm();
        Rides.drain();
        // Ten samples, as many as the ride was written with.
        assertEquals(10, Rides.db().getSessionSamplesBySessionId(head.getId(), false, -1).size());
        // Once it has its samples, the row opens the replay screen.
        assertTrue(Rides.tapRow(Rides.fromMenu(R.id.menu_history), 0) instanceof MainHistoryActivity);
    }

    @Test
    public void shareASyncedRideByMail() throws Exception {
        PortalServer portal = Rides.portal();
        long id = Rides.ride("Shared ride", 10, 1, -1);
        Rides.sync();
        assertTrue(Rides.db().getSession(id).isInSync());
        long rid = Rides.db().getSession(id).getRid();

        Activity list = Rides.fromMenu(R.id.menu_history);
        // Shares twice: first with an empty address, then with a real one; the assertions expect a
        // mail only for the second.
        for (String to : new String[] {"", "friend@example.org"}) {
            Rides.longTapAction(list, 0, "Share");
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            ((TextView) dialog.findViewById(R.id.dTime_txtEmail)).setText(to);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppHost.idle();
            Rides.drain();
        }
        // No mail entry may carry an empty recipient.
        assertFalse(portal.mails.contains("share session " + rid + " to "));
        assertTrue(portal.mails.contains("share session " + rid + " to friend@example.org"));

        // The replay's share entry: the social networks' stand-ins keep the link they were given.
        Activity replay = Rides.tapRow(Rides.fromMenu(R.id.menu_history), 0);
        shadowOf(replay).clickMenuItem(R.id.menu_item_share);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).findViewById(R.id.dSocialSharing_btnFacebook).performClick();
        // The last content shared through the social dialog has to link to /session/ followed by
        // the remote id.
        assertTrue(ShareDialog.SHARED.get(ShareDialog.SHARED.size() - 1).getContentUrl().toString().endsWith("/session/" + rid));
        shadowOf(replay).clickMenuItem(R.id.menu_item_share);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).findViewById(R.id.dSocialSharing_btnGooglePlus).performClick();
        // The second button starts an activity for a result whose text ends with the same session
        // link.
        assertTrue(shadowOf(replay).getNextStartedActivityForResult().intent.getStringExtra(Intent.EXTRA_TEXT).endsWith("/session/" + rid));
    }
}
