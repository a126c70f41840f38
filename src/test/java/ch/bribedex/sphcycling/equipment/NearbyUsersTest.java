/*
 * Checks the list of nearby riders. Each rider registers a portal account under a first and last
 * name and sends a live position. The phone under test then registers its own account, records a
 * position in a session, and opens the users list, which is filled from the portal. Without any
 * stored position, the list is hidden and a message is shown.
 */
package ch.bribedex.sphcycling.equipment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import ch.bribedex.sphcycling.AppHost;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.activity.UsersListActivity;
import ch.bribedex.sphcycling.content.Session;
import ch.bribedex.sphcycling.content.TDTrainerLocation;
import ch.bribedex.sphcycling.content.TDTrainerProviderUtils;
import ch.bribedex.sphcycling.content.TDTrainerProviderUtilsImpl;
import ch.bribedex.sphcycling.service.data.Portal;
import ch.bribedex.sphcycling.util.PrefUtils;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NearbyUsersTest {
    private final Application app = AppHost.app();
    private final TDTrainerProviderUtils db = TDTrainerProviderUtils.Factory.get(app);

    /** A rider of another phone who has sent a live position to the portal. */
    private void rider(String first, String last, double lat, double lon) {
        // The names are set in preferences before Portal.register, so that account is listed under
        // them.
        PrefUtils.setString(app, R.string.settings_profile_user_firstname_key, first);
        PrefUtils.setString(app, R.string.settings_profile_user_lastname_key, last);
        Portal.register(app);
        ((TDTrainerProviderUtilsImpl) db).lastPositionSync(app, true, lat, lon, 140, 30f, 200f, 90, 12f, 1500, 500, 28f);
        // Delivers the queued position before the next rider registers.
        Portal.drain(app);
    }

    private Activity open() {
        Activity screen = AppHost.start(new Intent(app, UsersListActivity.class));
        // Draining after start answers the screen's portal request before its texts are read.
        Portal.drain(app);
        return screen;
    }

    @Test
    public void ridersNearTheLastPositionAreListed() {
        // Far from the riders of other tests: one portal replacement serves the whole test run.
        rider("Anna", "Keller", -33.91, 18.41);
        // Hundreds of kilometres from the position below, so this rider must not be listed.
        rider("Marco", "Rossi", -26.2, 28.04);
        // The phone under test registers last and so holds the current account.
        Portal.register(app);
        long ride = Long.parseLong(db.insertSession(new Session()).getLastPathSegment());
        TDTrainerLocation here = new TDTrainerLocation("gps");
        here.setLatitude(-33.9);
        here.setLongitude(18.4);
        // The phone's own position, -33.9 / 18.4, is about 1.4 km from Anna's.
        db.insertSessionSample(here, ride);
        List<String> texts = AppHost.visibleTexts(open());
        // The first four texts on the screen belong to Anna's row.
        assertEquals(Arrays.asList("Anna", "Keller", "Cycling", "Basic"), texts.subList(0, 4));
        assertFalse(texts.contains("Rossi"));
    }

    @Test
    public void withoutAPositionTheScreenSaysSo() {
        Activity screen = open();
        // With no position the list is gone, and the first visible text is the no-position
        // message.
        assertEquals(View.GONE, screen.findViewById(R.id.aUsersList_List).getVisibility());
        assertEquals(screen.getString(R.string.users_list_no_position), AppHost.visibleTexts(screen).get(0));
    }
}
