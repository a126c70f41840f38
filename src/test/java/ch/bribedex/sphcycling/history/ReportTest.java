/*
 * Robolectric tests that record a ride, let the recording stop bring up the report screen, then
 * save or discard the ride through the dialog raised by the back button and check the stored
 * session. rideAndStop prepares every test: it writes a finished ride, stores its id as the
 * recording session and raises the stop flag, after which the main screen must lead to
 * ReportActivity. The id field carries that ride's id from rideAndStop to the assertions. A
 * refused save shows as the wrong-entry toast with no activity started.
 */
package ch.bribedex.sphcycling.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import ch.bribedex.sphcycling.AppHost;
import ch.bribedex.sphcycling.Constants;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.activity.MainActivity;
import ch.bribedex.sphcycling.activity.ReportActivity;
import ch.bribedex.sphcycling.content.Session;
import ch.bribedex.sphcycling.util.PrefUtils;
import ch.bribedex.sphcycling.util.StringUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {

    /**
     * Written by rideAndStop and read back through Rides.db() after the dialog has been answered.
     */
    private long id;

    /** A ride recorded from the main screen: the service's session, then its stop signal; the report opens. */
    private Activity rideAndStop() {
        AppHost.playServices();
        Activity main = Rides.main();
        // An empty name, 12 samples of 10 s each (120 s recorded), type 1 and no path; the first
        // test depends on the empty name to check the start-time fallback.
        id = Rides.ride("", 12, 1, -1);
        PrefUtils.setLong(main, R.string.recording_session_id_key, id);
        // The looper is drained after the session id is stored and before the stop flag is set, so
        // the app has seen the session before it sees the stop.
        AppHost.idle();
        PrefUtils.setBoolean(main, R.string.propagate_stop_recording_key, true);
        AppHost.idle();
        // follow returns whatever the main screen started; the assertion checks that the stop led
        // to the report.
        Activity report = AppHost.follow(main);
        assertTrue(report instanceof ReportActivity);
        return report;
    }

    /** The name left empty, both weights. */
    private static void fill(Activity report, String weight) {
        ((TextView) report.findViewById(R.id.frgStaticSummary_eTxtSessionWeightBefore)).setText(weight);
        ((TextView) report.findViewById(R.id.frgStaticSummary_eTxtSessionWeightAfter)).setText(weight);
    }

    /**
     * Needs a dialog on back: the button is taken from the latest dialog, so if none appeared, an
     * older dialog or null would be used. Idling after the click lets the save, toast or
     * navigation finish before the caller asserts.
     */
    private static void answer(Activity report, int button) {
        report.onBackPressed();
        AppHost.idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        AppHost.idle();
    }

    @Test
    public void reportAfterARideIsSavedWithItsFields() {
        Activity report = rideAndStop();
        fill(report, "30");
        answer(report, DialogInterface.BUTTON_POSITIVE);
        // A weight out of 40..200 kg keeps the report open, nothing saved.
        assertEquals(report.getString(R.string.various_wrong_entry), ShadowToast.getTextOfLatestToast());
        // No started activity means the report is still open.
        assertNull(shadowOf(report).getNextStartedActivity());

        // 72.5 goes into both weight fields and lies inside the range; the assertion below reads
        // it back from the weight after.
        fill(report, "72.5");
        ((RadioButton) report.findViewById(R.id.frgStaticSummary_weatherCloudy)).setChecked(true);
        ((RadioButton) report.findViewById(R.id.frgStaticSummary_groundGravel)).setChecked(true);
        ((Spinner) report.findViewById(R.id.frgStaticSummary_spnrEffort)).setSelection(3);
        ((CheckBox) report.findViewById(R.id.frgStaticSummary_cbShare)).setChecked(false);
        answer(report, DialogInterface.BUTTON_POSITIVE);
        Session s = Rides.db().getSession(id);
        // An empty name takes the start time.
        assertEquals(StringUtils.formatTimestampAsDMYHMS(s.getStartReal() * 1000L), s.getSessionName());
        assertEquals(72.5f, s.getWeightAfter(), 0.01f);
        assertEquals(3, s.getWeatherType());
        assertEquals(3, s.getGroundType());
        assertEquals(3, s.getEffortReal());
        assertEquals(Constants.PRIVACY_PRIVATE, s.getPrivacy());
        // Following the saved report must land on the main screen.
        Activity main = AppHost.follow(report);
        assertTrue(main instanceof MainActivity);

        // From the history, each effort saved reloads under its label, beside the image it names.
        shadowOf(main).clickMenuItem(R.id.menu_history);
        AppHost.idle();
        // Row 0 is this ride, since it is the only one in the history.
        Activity replay = Rides.tapRow(AppHost.follow(main), 0);
        // Efforts 1 to 9: in each pass the summary gets a new selection, is left with back and
        // reopened from the replay, and must show the same position, so each value survives the
        // round trip and also passes the label and image check in summary.
        for (int effort = 1; effort < 10; effort++) {
            report = summary(replay);
            ((Spinner) report.findViewById(R.id.frgStaticSummary_spnrEffort)).setSelection(effort);
            report.onBackPressed();
            report = summary(AppHost.follow(report));
            assertEquals(effort, ((Spinner) report.findViewById(R.id.frgStaticSummary_spnrEffort)).getSelectedItemPosition());
            report.onBackPressed();
            replay = AppHost.follow(report);
        }
    }

    /** The ride's summary opened from its replay; the effort it shows stands beside the image its label names. */
    private static Activity summary(Activity replay) {
        // Opens the summary from the replay screen and checks the effort row it shows before
        // returning the summary.
        replay.findViewById(R.id.aMainHistory_btnSummary).performClick();
        Activity report = AppHost.follow(replay);
        View shown = ((Spinner) report.findViewById(R.id.frgStaticSummary_spnrEffort)).getSelectedView();
        String label = ((TextView) shown.findViewById(R.id.spnrTxtImg_text)).getText().toString();
        // The Robolectric shadow gives the resource id the drawable was loaded from.
        int image = shadowOf(((ImageView) shown.findViewById(R.id.spnrTxtImg_image)).getDrawable()).getCreatedFromResId();
        // A label such as "Ab Cd" must come with the image resource named effort_ab_cd_on: lower
        // case, spaces turned into underscores, prefix and suffix added.
        assertEquals("effort_" + label.toLowerCase().replace(' ', '_') + "_on", report.getResources().getResourceEntryName(image));
        return report;
    }

    @Test
    public void aLonePointInEitherWeightIsRefusedNotACrash() {
        Activity report = rideAndStop();
        // Each pass puts the lone point in one field and a valid 72 in the other, so both fields
        // are checked for refusing it.
        for (String[] weights : new String[][] { { ".", "72" }, { "72", "." } }) {
            // Clears earlier toasts, so the second pass cannot pass on the toast left by the
            // first.
            ShadowToast.reset();
            ((TextView) report.findViewById(R.id.frgStaticSummary_eTxtSessionWeightBefore)).setText(weights[0]);
            ((TextView) report.findViewById(R.id.frgStaticSummary_eTxtSessionWeightAfter)).setText(weights[1]);
            answer(report, DialogInterface.BUTTON_POSITIVE);
            assertEquals(report.getString(R.string.various_wrong_entry), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(report).getNextStartedActivity());
        }
    }

    @Test
    public void aDiscardedRideIsDeleted() {
        Activity report = rideAndStop();
        // The negative button discards the ride: the session row must be gone and the app back on
        // the main screen.
        answer(report, DialogInterface.BUTTON_NEGATIVE);
        assertNull(Rides.db().getSession(id));
        assertTrue(AppHost.follow(report) instanceof MainActivity);
    }
}
