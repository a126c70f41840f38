/*
 * Robolectric tests of paths: one creates a path from a recorded ride and edits its name, rating
 * and sharing; the other picks a path for each training kind and a ride as a challenge. createPath
 * runs the whole create flow and returns the new path's id, found through the ride's session.
 * Rides (same package) supplies the rides and routes, and each pick is checked by the intent the
 * screen starts.
 */
package ch.bribedex.sphcycling.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.RatingBar;
import android.widget.TextView;

import ch.bribedex.sphcycling.AppHost;
import ch.bribedex.sphcycling.Constants;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.activity.MainActivity;
import ch.bribedex.sphcycling.activity.MapDetailActivity;
import ch.bribedex.sphcycling.activity.PathCreateActivity;
import ch.bribedex.sphcycling.content.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PathsTest {

    /** Paths list, menu "Add path", the ride, a name, Save: the path is made from the ride's samples. */
    static long createPath(String name) {
        Activity list = Rides.fromMenu(R.id.menu_paths);
        shadowOf(list).clickMenuItem(R.id.menu_add_path);
        Activity rides = AppHost.follow(list);
        // Row 0 of the rides list is the ride the test just recorded.
        Activity create = Rides.tapRow(rides, 0);
        assertTrue(create instanceof PathCreateActivity);
        ((TextView) create.findViewById(R.id.aPathCreator_txtName)).setText(name);
        create.findViewById(R.id.aPathCreator_btnSaving).performClick();
        // Saving starts the next screen after a delay; once it exists, that screen must list the
        // new name.
        AppHost.await(() -> shadowOf(create).peekNextStartedActivity() != null, 5000);
        assertTrue(AppHost.visibleTexts(AppHost.follow(create)).contains(name));
        // The create screen receives the ride's session id as its "ID" extra, and the path is
        // found through that session.
        return Rides.db().getPathBySessionId(Rides.db().getSession(
                create.getIntent().getLongExtra("ID", -1)).getId()).getId();
    }

    @Test
    public void createAPathFromARideThenEditItsDetail() {
        long ride = Rides.ride("Hill ride", 15, 1, -1);
        long id = createPath("Hill");
        Path path = Rides.db().getPath(id);
        assertEquals("Hill", path.getName());
        assertEquals(ride, path.getSessionId());
        assertEquals(1800, path.getDistanceTot(), 0.1);

        Activity list = Rides.fromMenu(R.id.menu_paths);
        Activity detail = Rides.tapRow(list, 0);
        assertTrue(detail instanceof MapDetailActivity);
        ((TextView) detail.findViewById(R.id.activity_map_detail_txtName)).setText("Hill climb");
        ((RatingBar) detail.findViewById(R.id.activity_map_detail_voteBar)).setRating(5);
        ((CheckBox) detail.findViewById(R.id.aMapDetail_cbShare)).setChecked(true);
        // Confirm writes the edits at once. Sharing stores PRIVACY_PUBLIC, and the sync time is
        // set to -1.
        detail.findViewById(R.id.activity_map_detail_btnConfirm).performClick();
        path = Rides.db().getPath(id);
        assertEquals("Hill climb", path.getName());
        assertEquals(5, path.getVote());
        assertEquals(Constants.PRIVACY_PUBLIC, path.getPrivacy());
        assertEquals(-1, path.getSyncTime());
    }

    /** Main screen, training types, the chosen kind, the first row, then confirm. */
    private static Activity choose(int kind) {
        Activity main = Rides.main();
        // The training list button leads to the screen of training types.
        main.findViewById(R.id.aTraining_btnTrainingList).performClick();
        Activity types = AppHost.follow(main);
        types.findViewById(kind).performClick();
        return AppHost.follow(types);
    }

    @Test
    public void pickAPathForDistanceTimeCircuitAndARideAsChallenge() {
        long ride = Rides.ride("Lap ride", 15, 1, -1);
        long path = createPath("Lap");
        int[] kinds = {R.id.aTrainingType_layDistanceTraining, R.id.aTrainingType_layTimeTraining,
                R.id.aTrainingType_layCircuitTraining};
        // Paired by index with kinds: distance stores 2, time 3 and circuit 5.
        int[] types = {2, 3, 5};
        for (int i = 0; i < kinds.length; i++) {
            Activity detail = Rides.tapRow(choose(kinds[i]), 0);
            detail.findViewById(R.id.activity_map_detail_btnConfirm).performClick();
            AppHost.idle();
            AlertDialog target = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            // Only the circuit dialog asks for a lap count, which must be filled before
            // confirming.
            if (types[i] == 5) {
                ((TextView) target.findViewById(R.id.dCircuit_etxtLapNumber)).setText("3");
            }
            target.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppHost.idle();
            // The detail screen's started intent carries the kind as PathType and the path as
            // PathId, and the intent must start MainActivity.
            Intent start = shadowOf(detail).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
            assertEquals(types[i], start.getIntExtra("PathType", 0));
            assertEquals(path, start.getLongExtra("PathId", 0));
            assertTrue(AppHost.start(start) instanceof MainActivity);
        }
        Activity rides = choose(R.id.aTrainingType_layChallengeTraining);
        // The challenge kind lists rides instead of paths; tapping one sends PathType 6 and the
        // ride's id as SessionId.
        Rides.tap(rides, 0);
        Intent challenge = shadowOf(rides).getNextStartedActivity();
        assertEquals(6, challenge.getIntExtra("PathType", 0));
        assertEquals(ride, challenge.getLongExtra("SessionId", 0));
    }
}
