package ch.bribedex.sphcycling.service.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.content.TDTrainerProviderUtils;
import ch.bribedex.sphcycling.util.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountSyncTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void registerThenLogIn() {
        String username = Portal.register(app);
        long userId = PrefUtils.getLong(app, R.string.settings_profile_user_id_key, 0);
        PrefUtils.setLong(app, R.string.settings_profile_user_id_key, 0);

        SyncManager.from(app).execute(RequestFactory.authenticationRequest(true), null);
        Portal.drain(app);

        assertTrue(userId > 0);
        assertEquals(userId, PrefUtils.getLong(app, R.string.settings_profile_user_id_key, 0));
        assertEquals(username, PrefUtils.getString(app, R.string.settings_profile_account_email_key, ""));
        assertEquals(0, PrefUtils.getInt(app, R.string.settings_profile_user_account_level_key, -1));
    }

    @Test
    public void profileGoesUpAndComesDownWithTheLevel() {
        String username = Portal.register(app);
        PrefUtils.setString(app, R.string.settings_profile_user_firstname_key, "Anna");
        PrefUtils.setFloat(app, R.string.settings_profile_user_weight_kg_key, 61.5f);
        PrefUtils.setBoolean(app, R.string.flag_app_is_synchronizing_upl_key, true);
        SyncManager.from(app).execute(RequestFactory.profileUpload(), null);
        Portal.drain(app);

        PrefUtils.setString(app, R.string.settings_profile_user_firstname_key, "");
        PrefUtils.setInt(app, R.string.settings_profile_user_account_level_key, 0);
        Portal.SERVER.setAccountLevel(username, 2, 0);
        TDTrainerProviderUtils.Factory.get(app).profileSync(app);
        Portal.drain(app);

        assertEquals("Anna", PrefUtils.getString(app, R.string.settings_profile_user_firstname_key, ""));
        assertEquals(61.5f, PrefUtils.getFloat(app, R.string.settings_profile_user_weight_kg_key, 0), 0);
        assertEquals(2, PrefUtils.getInt(app, R.string.settings_profile_user_account_level_key, 0));
        assertEquals(1, PrefUtils.getInt(app, R.string.synchro_account_level_changed_key, 0));
    }
}
