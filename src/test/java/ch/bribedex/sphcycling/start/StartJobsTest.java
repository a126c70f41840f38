/*
 * Robolectric tests for the app's start: the splash, guest entry, account creation with its
 * profile, photo and credentials steps, login, account-level changes, the tour and the user
 * manual. Requests go to an in-process portal through `Portal`, whose queue `tap` drains before
 * following the activity a tap started, and `Operator` changes server-side state such as account
 * level and lowest version. Most tests launch from the splash as the launcher would; a few start
 * an account screen directly with the `SourceActivity` extra the splash would pass. Assertions
 * read the stored preferences, toasts, the latest dialog and the activity that opened.
 */
package ch.bribedex.sphcycling.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import ch.bribedex.sphcycling.AppHost;
import ch.bribedex.sphcycling.Constants;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.activity.AccountCreateActivity;
import ch.bribedex.sphcycling.activity.AccountDataActivity;
import ch.bribedex.sphcycling.activity.AccountPhotoActivity;
import ch.bribedex.sphcycling.activity.LevelChangesActivity;
import ch.bribedex.sphcycling.activity.MainActivity;
import ch.bribedex.sphcycling.activity.SplashActivity;
import ch.bribedex.sphcycling.service.data.Portal;
import ch.bribedex.sphcycling.service.data.RequestFactory;
import ch.bribedex.sphcycling.util.PrefUtils;
import ch.bribedex.sphcycling.util.StringUtils;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import portal.Operator;

/** The jobs of the app's start and its account screens, each from the splash as the launcher opens it. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    /**
     * Every test uses this one application object for the portal, the preferences and the package
     * manager shadows.
     */
    private final Application app = AppHost.app();

    /**
     * Each test starts by attaching the app to the portal through `Portal.device`.
     */
    @Before
    public void device() {
        Portal.device(app);
    }

    /** Taps the view, lets the portal answer what the tap sent, and opens the screen the app started. */
    private Activity tap(Activity screen, int id) {
        // Draining before following means screens opened only after a portal reply are found; a
        // null result means the tap started no activity.
        screen.findViewById(id).performClick();
        Portal.drain(app);
        return AppHost.follow(screen);
    }

    /**
     * Writes the same text into every listed field, which fills an entry and its confirmation in
     * one call.
     */
    private static void type(Activity screen, String text, int... ids) {
        for (int id : ids) {
            ((TextView) screen.findViewById(id)).setText(text);
        }
    }

    /** Fills the profile wizard, but for the first name. */
    private static void fill(Activity profile, String weight, String height) {
        type(profile, "Rossi", R.id.aAccountCreate_txtLastName);
        // The nationality spinner takes index 1. `AppHost.idle()` runs pending UI work so the
        // wizard's validation sees the values.
        type(profile, "05/03/1980", R.id.aAccountCreate_lblDateBirth);
        ((RadioButton) profile.findViewById(R.id.aAccountCreate_genreFemale)).setChecked(true);
        ((Spinner) profile.findViewById(R.id.aAccountCreate_spnrNationality)).setSelection(1);
        type(profile, weight, R.id.aAccountCreate_txtWeight);
        type(profile, height, R.id.aAccountCreate_txtHeight);
        AppHost.idle();
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * A fake handler in the `org.example` namespace; registering it for an intent makes that
     * intent resolvable, so the app starts it instead of reporting no app available.
     */
    private static ResolveInfo handler(String name) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "org.example." + name;
        info.activityInfo.name = "org.example." + name + ".Main";
        return info;
    }

    @Test
    public void start() {
        Activity splash = AppHost.launch();
        for (int id : new int[] {R.id.aSplash_Login, R.id.aSplash_CreateAccount, R.id.aSplash_Guest}) {
            assertEquals(View.VISIBLE, splash.findViewById(id).getVisibility());
        }
        // Without a stored account the entrance opens nothing; with a username stored, the guest
        // button is hidden and the entrance goes straight to the main screen.
        assertNull(tap(splash, R.id.aSplash_EntranceLayout));

        PrefUtils.setString(app, R.string.settings_profile_account_username_key, "rider@example.org");
        splash = AppHost.launch();
        assertEquals(View.GONE, splash.findViewById(R.id.aSplash_Guest).getVisibility());
        assertTrue(tap(splash, R.id.aSplash_EntranceLayout) instanceof MainActivity);
    }

    @Test
    public void guest() {
        Activity main = tap(AppHost.launch(), R.id.aSplash_Guest);
        assertTrue(main instanceof MainActivity);
        // The first guest start shows a dialog whose negative button finishes the main screen.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppHost.idle();
        assertTrue(main.isFinishing());

        tap(AppHost.launch(), R.id.aSplash_Guest);
        AlertDialog eula = dialog();
        // The licence dialog needs two positive presses: after the first it is still showing,
        // after the second it closes and the help toast for 0 appears.
        eula.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertTrue(eula.isShowing());
        eula.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(eula.isShowing());
        assertEquals(StringUtils.buildPopupHelpText(app, 0), ShadowToast.getTextOfLatestToast());

        tap(AppHost.launch(), R.id.aSplash_Guest);
        AlertDialog eshop = dialog();
        assertEquals(app.getString(R.string.eshop_welcome_title), shadowOf(eshop).getTitle().toString());
        eshop.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppHost.idle();
        tap(AppHost.launch(), R.id.aSplash_Guest);
        // The latest alert is still the dismissed welcome dialog, so this fourth guest start opens
        // no new alert.
        assertSame(eshop, dialog());
    }

    @Test
    public void createAccount() {
        Activity profile = tap(AppHost.launch(), R.id.aSplash_CreateAccount);
        fill(profile, "60", "170");
        // The first name is left out, so Next starts nothing; once it is typed, Next opens the
        // photo step and the profile is stored, height 170 as an int.
        assertNull(tap(profile, R.id.aAccountCreate_btnNext));
        type(profile, "Anna", R.id.aAccountCreate_txtFirstName);
        Activity photo = tap(profile, R.id.aAccountCreate_btnNext);
        assertEquals("Anna", PrefUtils.getString(app, R.string.settings_profile_user_firstname_key, ""));
        assertEquals(170, PrefUtils.getInt(app, R.string.settings_profile_user_height_cm_key, 0));

        // The camera answers with a picture.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), handler("camera"));
        // With a handler registered, the camera intent is recorded instead of failing, and the
        // result is returned with a 300 × 400 bitmap under "data", as a camera would return it.
        photo.findViewById(R.id.aAccountPhoto_imgTakePhoto).performClick();
        Intent shot = shadowOf(photo).getNextStartedActivity();
        shadowOf(photo).receiveResult(shot, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888)));
        Activity account = tap(photo, R.id.aAccountPhoto_btnCreateAccount);
        // The picture is saved as `avatar.png` in the app's files when the step is left forward.
        assertTrue(app.getFileStreamPath("avatar.png").length() > 0);

        // `nanoTime` makes the address differ from any account registered earlier in the run on
        // the shared portal.
        String email = "anna." + System.nanoTime() + "@example.org";
        type(account, email, R.id.aAccountData_eTxtMail, R.id.aAccountData_eTxtMailConfirm);
        type(account, "secret", R.id.aAccountData_eTxtPassword, R.id.aAccountData_eTxtPasswordConfirm);
        // Creating the account shows a dialog first and opens no screen; its positive button leads
        // to the main screen, with the new account at level 0.
        assertNull(tap(account, R.id.aAccountData_btnCreateAccount));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertTrue(AppHost.follow(account) instanceof MainActivity);
        assertEquals(0, PrefUtils.getInt(app, R.string.settings_profile_user_account_level_key, -1));
        assertTrue(Portal.run(app, RequestFactory.authenticationRequest(true))
                .getBoolean(RequestFactory.BUNDLE_EXTRA_AUTHENTICATION_RESULT));
    }

    @Test
    public void aPhotoLeftByBackIsUndoneAndTheSecondPassSavesOnToTheAccount() {
        Activity profile = tap(AppHost.launch(), R.id.aSplash_CreateAccount);
        fill(profile, "60", "170");
        type(profile, "Anna", R.id.aAccountCreate_txtFirstName);
        Activity photo = tap(profile, R.id.aAccountCreate_btnNext);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), handler("camera"));
        photo.findViewById(R.id.aAccountPhoto_imgTakePhoto).performClick();
        shadowOf(photo).receiveResult(shadowOf(photo).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888)));
        // Back from the photo step deletes the saved picture and returns to the profile marked
        // "SplashBack"; going forward again still reaches the credentials screen.
        photo.onBackPressed();
        profile = AppHost.follow(photo);
        assertFalse(app.getFileStreamPath("avatar.png").exists());
        assertEquals("SplashBack", profile.getIntent().getStringExtra("SourceActivity"));
        photo = tap(profile, R.id.aAccountCreate_btnNext);
        assertTrue(tap(photo, R.id.aAccountPhoto_btnCreateAccount) instanceof AccountDataActivity);
    }

    @Test
    public void logIn() {
        // The profile, with first name and sync flag, is uploaded before local settings are wiped.
        // The values seen after login therefore come from the portal, at level 1 with expiry 0.
        String username = Portal.register(app);
        PrefUtils.setString(app, R.string.settings_profile_user_firstname_key, "Anna");
        PrefUtils.setBoolean(app, R.string.flag_app_is_synchronizing_upl_key, true);
        Portal.run(app, RequestFactory.profileUpload());
        Operator.setAccountLevel(Portal.SERVER, username, 1, 0);
        Activity main = logIn(username);
        assertTrue(main instanceof MainActivity);
        // The metric account's units and gender, as the portal keeps them, from the login on
        assertTrue(AppHost.visibleTexts(main).contains("km/h"));
        assertTrue(PrefUtils.getBoolean(app, R.string.settings_profile_user_gender_key, false));
        assertEquals("Anna", PrefUtils.getString(app, R.string.settings_profile_user_firstname_key, ""));
        assertEquals(1, PrefUtils.getInt(app, R.string.settings_profile_user_account_level_key, -1));
    }

    /** Logs in on a fresh install from the splash; the screen the app opens. */
    private Activity logIn(String username) {
        // Clearing the settings file simulates a fresh install, so nothing seen after login is
        // left over locally.
        app.getSharedPreferences(Constants.SETTINGS_NAME, 0).edit().clear().commit();
        Activity login = tap(AppHost.launch(), R.id.aSplash_Login);
        type(login, username, R.id.aLogin_eTxtUsername);
        type(login, "secret", R.id.aLogin_eTxtPassword);
        return tap(login, R.id.aLogin_btnLogin);
    }

    @Test
    public void anExpiredProAccountLogsInAtLevelZeroAndASyncKeepsIt() {
        String username = Portal.register(app);
        // Expiry is in epoch seconds and set one minute in the past. The login therefore stores
        // level 0, hides the equipment menu and shows the pay dialog.
        Operator.setAccountLevel(Portal.SERVER, username, 2, System.currentTimeMillis() / 1000 - 60);
        Activity main = logIn(username);
        assertEquals(0, PrefUtils.getInt(app, R.string.settings_profile_user_account_level_key, -1));
        assertNull(AppHost.menu(main, R.id.menu_equipments));
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.dPay_layWeb).isShown());
        // A sync must not restore the expired level; the two later starts check that no decrease
        // toast appears, the splash is not finished, and the level stays 0.
        shadowOf(main).clickMenuItem(R.id.menu_sync);
        Portal.drain(app);
        assertEquals(0, PrefUtils.getInt(app, R.string.settings_profile_user_account_level_key, -1));
        // Later starts: no "decreased" message, no expiry screen
        for (int start = 0; start < 2; start++) {
            Activity splash = AppHost.launch();
            Portal.drain(app);
            assertFalse(splash.isFinishing());
            assertFalse(app.getString(R.string.application_account_level_decreased).equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(0, PrefUtils.getInt(app, R.string.settings_profile_user_account_level_key, -1));
        }
    }

    @Test
    public void anAppBelowThePortalsLowestVersionIsToldItIsTooOld() {
        Portal.register(app);
        // The licence is already accepted, so the entrance reaches the version check rather than
        // the licence dialog.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("eula_accepted_key", true).commit();
        Operator.setLowestVersion(Portal.SERVER, "1.0.1");
        // The server-side minimum is reset in `finally` so later tests on the shared portal are
        // not refused.
        try {
            tap(AppHost.launch(), R.id.aSplash_EntranceLayout);
            Portal.drain(app);
        } finally {
            Operator.setLowestVersion(Portal.SERVER, null);
        }
        assertEquals(app.getString(R.string.error_msg_app_too_old), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void accountLevelChange() {
        PrefUtils.setString(app, R.string.settings_profile_account_username_key, "rider@example.org");
        // Level 2 expiring a minute ago sends the next start to the level-changes screen, showing
        // the expired message and the basic level.
        PrefUtils.setInt(app, R.string.settings_profile_user_account_level_key, 2);
        PrefUtils.setLong(app, R.string.settings_profile_user_account_expire_key, System.currentTimeMillis() / 1000 - 60);
        Activity changes = AppHost.follow(AppHost.launch());
        assertTrue(changes instanceof LevelChangesActivity);
        assertEquals(app.getString(R.string.level_changes_expired), text(changes, R.id.aLevelChanges_lblChange));
        assertEquals(app.getString(R.string.user_level_basic), text(changes, R.id.aLevelChanges_lblLevel));

        String username = Portal.register(app);
        // With local expiry cleared, the portal at level 1 and the just-created flag set, a start
        // followed by a portal drain shows the increased message and level 1.
        PrefUtils.setLong(app, R.string.settings_profile_user_account_expire_key, 0);
        Operator.setAccountLevel(Portal.SERVER, username, 1, 0);
        PrefUtils.setBoolean(app, R.string.flag_app_is_db_just_created_key, true);
        Activity splash = AppHost.launch();
        Portal.drain(app);
        changes = AppHost.follow(splash);
        assertEquals(app.getString(R.string.level_changes_increased), text(changes, R.id.aLevelChanges_lblChange));
        assertEquals(app.getString(R.string.user_level_advance), text(changes, R.id.aLevelChanges_lblLevel));

        Activity main = tap(changes, R.id.aLevelChanges_btnContinue);
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        Activity settings = AppHost.follow(main);
        // From Settings the account row opens the same screen in its "current" mode, still at the
        // advanced level.
        changes = tap(settings, R.id.aSettings_layAccountInfoContainer);
        assertEquals(app.getString(R.string.level_changes_current), text(changes, R.id.aLevelChanges_lblChange));
        assertEquals(app.getString(R.string.user_level_advance), text(changes, R.id.aLevelChanges_lblLevel));
    }

    @Test
    public void tour() {
        FragmentActivity tour = (FragmentActivity) tap(AppHost.launch(), R.id.aSplash_layoutTour);
        ViewPager pager = (ViewPager) tour.findViewById(R.id.activity_tour_pager);
        Set<Class<?>> pages = new HashSet<Class<?>>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            pager.setCurrentItem(i);
            AppHost.idle();
            // Fragments created by a `FragmentPagerAdapter` are tagged "android:switcher:<pager
            // id>:<position>", which is how each page is found here.
            String tag = "android:switcher:" + R.id.activity_tour_pager + ":" + i;
            Fragment page = tour.getSupportFragmentManager().findFragmentByTag(tag);
            assertTrue(page.getView().isShown());
            pages.add(page.getClass());
        }
        // Nine distinct fragment classes, one per page counted.
        assertEquals(9, pages.size());
        tour.onBackPressed();
        assertTrue(AppHost.follow(tour) instanceof SplashActivity);
    }

    @Test
    public void userManual() {
        Activity splash = AppHost.launch();
        // With activity checking on, starting an intent that nothing resolves fails, so the first
        // tap shows the "no PDF reader" toast; the manual is still copied to external storage.
        shadowOf(app).checkActivities(true);
        splash.findViewById(R.id.aSplash_layoutUserManual).performClick();
        assertEquals(app.getString(R.string.application_no_pdf_reader_available), ShadowToast.getTextOfLatestToast());
        File manual = new File(Environment.getExternalStorageDirectory(), "SportPlusHealth/SPH_UserManual.pdf");
        assertTrue(manual.length() > 0);

        // Once a handler is registered for the file's view intent, the second tap starts it with
        // the PDF type and the file's URI.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(manual), "application/pdf");
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, handler("pdf"));
        splash.findViewById(R.id.aSplash_layoutUserManual).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("application/pdf", opened.getType());
        assertEquals(Uri.fromFile(manual), opened.getData());
    }

    @Test
    public void anImperialProfileIsStoredInKilogramsAndCentimetres() {
        Activity profile = AppHost.start(new Intent(app, AccountCreateActivity.class).putExtra("SourceActivity", "Splash"));
        ((RadioButton) profile.findViewById(R.id.aAccountCreate_unitImperial)).setChecked(true);
        type(profile, "Anna", R.id.aAccountCreate_txtFirstName);
        // Imperial input: 132.3 lb × 0.4536 ≈ 60.0 kg, and 5.5 ft × 30.48 = 167.64 cm, stored as
        // 168; the units preference stores 1.
        fill(profile, "132.3", "5.5");
        assertTrue(tap(profile, R.id.aAccountCreate_btnNext) instanceof AccountPhotoActivity);
        assertEquals(60.0f, PrefUtils.getFloat(app, R.string.settings_profile_user_weight_kg_key, 0f), 0.001f);
        assertEquals(168, PrefUtils.getInt(app, R.string.settings_profile_user_height_cm_key, 0));
        assertEquals(1, PrefUtils.getInt(app, R.string.settings_profile_user_measure_units_key, 0));
    }

    @Test
    public void aRefusedRegistrationForgetsTheCredentialsAndStays() {
        // The address is already registered on the portal, so the request is refused: nothing
        // opens, the username and password fall back to "" (the "x" default shows the keys were
        // reset, not absent), no level is stored and the error toast appears.
        String taken = Portal.register(app);
        Activity account = AppHost.start(new Intent(app, AccountDataActivity.class).putExtra("SourceActivity", "Splash"));
        type(account, taken, R.id.aAccountData_eTxtMail, R.id.aAccountData_eTxtMailConfirm);
        type(account, "other", R.id.aAccountData_eTxtPassword, R.id.aAccountData_eTxtPasswordConfirm);
        assertNull(tap(account, R.id.aAccountData_btnCreateAccount));
        assertEquals("", PrefUtils.getString(app, R.string.settings_profile_account_username_key, "x"));
        assertEquals("", PrefUtils.getString(app, R.string.settings_profile_account_password_key, "x"));
        assertEquals(-1, PrefUtils.getInt(app, R.string.settings_profile_user_account_level_key, -1));
        assertEquals(app.getString(R.string.error_msg_error_saving_data), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
