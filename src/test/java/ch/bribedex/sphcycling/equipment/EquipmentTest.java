/*
 * Drives the equipment screens end to end through AppHost and the Rider helpers. Fitness tests
 * entered by hand provide data, then a bike is created, synced with the portal, renamed, made
 * default, deactivated and removed; list colours and stored availability values are checked at
 * each step. Further tests cover choosing an active bike for a training, the limit of five active
 * bikes, and the pay dialog below account level one. The db helper reads the stored equipment
 * directly to confirm what the screens saved.
 */
package ch.bribedex.sphcycling.equipment;

import static ch.bribedex.sphcycling.equipment.Rider.*;
import static ch.bribedex.sphcycling.AppHost.mainScreen;
import static ch.bribedex.sphcycling.AppHost.menu;
import static ch.bribedex.sphcycling.AppHost.tap;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.os.Looper;
import java.time.Duration;
import static org.robolectric.Shadows.shadowOf;

import ch.bribedex.sphcycling.AppHost;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.content.Equipment;
import ch.bribedex.sphcycling.content.TDTrainerProviderUtils;
import ch.bribedex.sphcycling.fitness.FitnessTestsTest;
import ch.bribedex.sphcycling.service.data.Portal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import portal.Operator;

@RunWith(RobolectricTestRunner.class)
public class EquipmentTest {
    private final TDTrainerProviderUtils db = TDTrainerProviderUtils.Factory.get(AppHost.app());

    /** A test of five steps entered by hand from the main screen, a speed test with the first bike offered; its test list. */
    private static Activity testByHand(Activity main, boolean speed, String start, String step, int... heartRates) {
        // Opens the test list from the main menu and then its add action, and chooses entry by
        // hand; for a speed test it also picks speed and the spinner's second entry.
        Activity setup = menu(menu(main, R.id.menu_test), R.id.action_add_test);
        tap(setup, R.id.aTestSetup_rbtInsert);
        if (speed) {
            tap(setup, R.id.aTestSetup_rbtSpeed);
            ((Spinner) setup.findViewById(R.id.aTestSetup_spnrEquipment)).setSelection(1);
        }
        Activity insert = FitnessTestsTest.start(setup, start, step, "5", "30", 0);
        for (int i = 0; i < heartRates.length; i++) {
            // Each heart rate fills the list row with the same index.
            FitnessTestsTest.heartRate(insert, R.id.aTestInsertSamples_List, i, String.valueOf(heartRates[i]));
        }
        // Saving returns the next screen, the test list.
        return tap(insert, R.id.aTestInsertSamples_btnSave);
    }

    /** Whether a row of the equipment list shows the colour of its bike's state. */
    private static boolean shows(Activity screen, int position, int colour) {
        ListView list = (ListView) screen.findViewById(R.id.aSettingList_list);
        View state = list.getAdapter().getView(position, null, list).findViewById(R.id.rEquipmentList_layout);
        // A row counts as showing a colour only if its background is a ColorDrawable of exactly
        // that resource colour; any other background gives false.
        return state.getBackground() instanceof ColorDrawable && ((ColorDrawable) state.getBackground()).getColor() == screen.getColor(colour);
    }

    @Test
    public void addActivateEditDefaultArchiveRemove() {
        Activity main = mainScreen(1);
        Operator.setAccountLevel(Portal.SERVER, Portal.register(AppHost.app()), 1, 0);
        // A test entered by hand with start 100, step 50 and heart rates 110 to 170, rising by 15.
        Activity tests = testByHand(main, false, "100", "50", 110, 125, 140, 155, 170);
        FitnessTestsTest.tapRow(tests, R.id.aListPathSession_ListTrack, 0);
        // Makes the first test read-only and confirms the dialog that follows.
        tap(AppHost.follow(tests), R.id.aTestSamples_btnMakeReadonly);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity detail = menu(menu(main, R.id.menu_equipments), R.id.action_add_equipment);
        newBike(detail, "");
        // With an empty name, Save opens no screen and returns null; the same form is then filled
        // again with a name.
        assertNull(tap(detail, R.id.aEquipment_btnSave));
        newBike(detail, "Roadbike");
        ((Spinner) detail.findViewById(R.id.aEquipment_spnrTestIndoor)).setSelection(1);
        // Saved with the indoor test spinner on its second entry.
        tap(detail, R.id.aEquipment_btnSave);
        assertEquals(1, db.getAllEquipments().size());
        // A speed test using the new bike, the first entry the speed spinner offers.
        testByHand(main, true, "20", "4", 120, 130, 140, 150, 160);
        // The app asks for the portal's updates before it uploads: the bike comes back computed at the next sync.
        for (int sync = 0; sync < 2; sync++) {
            menu(main, R.id.menu_sync);
            Portal.drain(AppHost.app());
        }

        // Opens the bike from row 0 of the list; its activation box is now enabled.
        detail = row(menu(main, R.id.menu_equipments), 0);
        assertTrue(detail.findViewById(R.id.aEquipment_cbActivation).isEnabled());
        type(detail, R.id.aEquipment_etxtEquipName, "Racer");
        check(detail, R.id.aEquipment_cbDefault, true);
        Activity list = tap(detail, R.id.aEquipment_btnSave);
        // Saved as default, the row shows the orange background.
        assertTrue(shows(list, 0, R.color.orangeBkg));
        Equipment racer = db.getEquipmentDefaultChoice();
        assertEquals("Racer", racer.getName());
        // An active bike is stored with availability 2; deactivating it gives -1 and removing it
        // gives -2, so the row stays in the database.
        assertEquals(2, racer.getAvailable());
        // ka and cr, which came back from the sync, must both be positive.
        assertTrue(racer.getKa() > 0 && racer.getCr() > 0);
        // newBike entered a wheel diameter of 622, so the circumference divided by pi rounds back
        // to 622.
        assertEquals(622, Math.round(racer.getWheelCirc() / Math.PI));

        detail = row(list, 0);
        check(detail, R.id.aEquipment_cbDefault, false);
        check(detail, R.id.aEquipment_cbActivation, false);
        list = tap(detail, R.id.aEquipment_btnSave);
        assertEquals(-1, db.getEquipment(racer.getId()).getAvailable());
        assertTrue(AppHost.visibleTexts(list).contains("Racer"));
        // A bike that is not active keeps its name on the list but turns gray.
        assertTrue(shows(list, 0, R.color.grayBkgDark));

        deleteRow(list, 0);
        assertEquals(-2, db.getEquipment(racer.getId()).getAvailable());
        // After the delete the name disappears from the list, although the row remains with
        // availability -2.
        assertFalse(AppHost.visibleTexts(list).contains("Racer"));
    }

    /** The training types of a level 2 account that has one active bike. */
    private Activity typesWithABike() {
        // One active bike, availability 2 as in the first test, then the training list of a level
        // 2 account.
        Equipment gravel = new Equipment();
        gravel.setName("Gravel");
        gravel.setAvailable(2);
        db.insertEquipment(gravel);
        return tap(mainScreen(2), R.id.aTraining_btnTrainingList);
    }

    @Test
    public void aBikeIsChosenForATraining() {
        Activity types = typesWithABike();
        // Tapping free training opens a dialog instead of a screen, so tap returns null.
        assertNull(tap(types, R.id.aTrainingType_layFreeTraining));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.dEquipment_spnrEquip)).setSelection(1);
        // Lets up to a second of queued main-looper work run before the dialog is confirmed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        Activity ride = AppHost.follow(types);
        // getAllEquipmentsByType(1) lists the active bikes, as the final check of
        // atMostFiveBikesAreActive shows; the ride screen must get that bike's id as the Equipment
        // extra.
        assertEquals(db.getAllEquipmentsByType(1).get(0).getId(), ride.getIntent().getIntExtra("Equipment", 0));
    }

    @Test
    public void aBikeIsChosenForACaloriesTrainingOnceTheScreenIsRecreated() {
        Activity types = typesWithABike();
        assertNull(tap(types, R.id.aTrainingType_layCaloriesTraining));
        // The screen is recreated while the calories dialog is pending; after idling, the dialog
        // is looked up again.
        types.recreate();
        AppHost.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dCalories_txtCalories)).setText("500");
        ((Spinner) dialog.findViewById(R.id.dCalories_spnrEquip)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        // Follows from the dialog's owner activity rather than from the types instance taken
        // before recreate.
        Activity ride = AppHost.follow(dialog.getOwnerActivity());
        assertEquals(db.getAllEquipmentsByType(1).get(0).getId(), ride.getIntent().getIntExtra("Equipment", 0));
    }

    @Test
    public void atMostFiveBikesAreActive() {
        // Five bikes are active and the sixth is not.
        for (int i = 1; i <= 6; i++) {
            Equipment bike = new Equipment();
            bike.setName("Bike " + i);
            bike.setAvailable(i <= 5 ? 2 : -1);
            db.insertEquipment(bike);
        }
        Activity list = menu(mainScreen(1), R.id.menu_equipments);
        // An active bike that is not default has a blue row.
        assertTrue(shows(list, 0, R.color.blueBkg));
        Activity detail = row(list, 5);
        check(detail, R.id.aEquipment_cbActivation, true);
        // Activating a sixth bike is refused: Save opens nothing and five bikes stay active.
        assertNull(tap(detail, R.id.aEquipment_btnSave));
        assertEquals(5, db.getAllEquipmentsByType(1).size());
    }

    @Test
    public void belowLevelOneTheEquipmentMenuShowsThePayDialog() {
        // At level 0 the equipment menu opens no screen; instead the pay dialog shows its web
        // layout.
        assertNull(menu(mainScreen(0), R.id.menu_equipments));
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.dPay_layWeb).getVisibility());
    }
}
