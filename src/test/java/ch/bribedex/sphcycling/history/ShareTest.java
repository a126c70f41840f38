package ch.bribedex.sphcycling.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import ch.bribedex.sphcycling.AppHost;
import ch.bribedex.sphcycling.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.facebook.share.widget.ShareDialog;

import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    @Test
    public void shareASyncedRideByMail() throws Exception {
        PortalServer portal = Rides.portal();
        long id = Rides.ride("Shared ride", 10, 1, -1);
        Rides.sync();
        assertTrue(Rides.db().getSession(id).isInSync());
        long rid = Rides.db().getSession(id).getRid();

        Activity list = Rides.fromMenu(R.id.menu_history);
        Rides.longTapAction(list, 0, "Share");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.dTime_txtEmail)).setText("friend@example.org");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        Rides.drain();
        assertTrue(portal.mails.contains("share session " + rid + " to friend@example.org"));

        // Shared, the private ride turned public; once synced again, the replay's share entry reaches
        // the social networks' stand-ins, which keep the link they were given.
        Rides.sync();
        Activity replay = Rides.tapRow(Rides.fromMenu(R.id.menu_history), 0);
        shadowOf(replay).clickMenuItem(R.id.menu_item_share);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).findViewById(R.id.dSocialSharing_btnFacebook).performClick();
        assertTrue(ShareDialog.SHARED.get(ShareDialog.SHARED.size() - 1).getContentUrl().toString().endsWith("/session/" + rid));
        shadowOf(replay).clickMenuItem(R.id.menu_item_share);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).findViewById(R.id.dSocialSharing_btnGooglePlus).performClick();
        assertTrue(shadowOf(replay).getNextStartedActivityForResult().intent.getStringExtra(Intent.EXTRA_TEXT).endsWith("/session/" + rid));
    }
}
