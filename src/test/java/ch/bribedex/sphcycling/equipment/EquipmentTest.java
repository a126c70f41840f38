package ch.bribedex.sphcycling.equipment;

import static ch.bribedex.sphcycling.equipment.Rider.*;
import static ch.bribedex.sphcycling.AppHost.mainScreen;
import static ch.bribedex.sphcycling.AppHost.menu;
import static ch.bribedex.sphcycling.AppHost.tap;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Spinner;
import android.os.Looper;
import java.time.Duration;
import static org.robolectric.Shadows.shadowOf;

import ch.bribedex.sphcycling.AppHost;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.content.Equipment;
import ch.bribedex.sphcycling.content.TDTrainerProviderUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class EquipmentTest {
    private final TDTrainerProviderUtils db = TDTrainerProviderUtils.Factory.get(AppHost.app());

    /** What a sync brings once the portal has worked out the bike's Ka and Cr: it is active. */
    private void activate(String name) {
        for (Equipment e : db.getAllEquipments()) {
            if (name.equals(e.getName())) {
                e.setAvailable(2);
                db.updateEquipment(e);
            }
        }
    }

    @Test
    public void addEditDefaultArchiveRemove() {
        Activity list = menu(mainScreen(1), R.id.menu_equipments);
        Activity detail = menu(list, R.id.action_add_equipment);
        newBike(detail, "");
        assertNull(tap(detail, R.id.aEquipment_btnSave));
        newBike(detail, "Roadbike");
        list = tap(detail, R.id.aEquipment_btnSave);
        assertEquals(1, db.getAllEquipments().size());
        activate("Roadbike");

        detail = row(list, 0);
        type(detail, R.id.aEquipment_etxtEquipName, "Racer");
        check(detail, R.id.aEquipment_cbDefault, true);
        list = tap(detail, R.id.aEquipment_btnSave);
        Equipment racer = db.getEquipmentDefaultChoice();
        assertEquals("Racer", racer.getName());
        assertEquals(622, Math.round(racer.getWheelCirc() / Math.PI));

        detail = row(list, 0);
        check(detail, R.id.aEquipment_cbDefault, false);
        check(detail, R.id.aEquipment_cbActivation, false);
        list = tap(detail, R.id.aEquipment_btnSave);
        assertEquals(-1, db.getEquipment(racer.getId()).getAvailable());
        assertTrue(AppHost.visibleTexts(list).contains("Racer"));

        deleteRow(list, 0);
        assertEquals(-2, db.getEquipment(racer.getId()).getAvailable());
        assertFalse(AppHost.visibleTexts(list).contains("Racer"));
    }

    @Test
    public void aBikeIsChosenForATraining() {
        Activity list = menu(mainScreen(2), R.id.menu_equipments);
        Activity detail = menu(list, R.id.action_add_equipment);
        newBike(detail, "Gravel");
        list = tap(detail, R.id.aEquipment_btnSave);
        activate("Gravel");
        list.onBackPressed();
        Activity types = tap(AppHost.follow(list), R.id.aTraining_btnTrainingList);
        assertNull(tap(types, R.id.aTrainingType_layFreeTraining));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.dEquipment_spnrEquip)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        Activity ride = AppHost.follow(types);
        assertEquals(db.getAllEquipmentsByType(1).get(0).getId(), ride.getIntent().getIntExtra("Equipment", 0));
    }

    @Test
    public void atMostFiveBikesAreActive() {
        for (int i = 1; i <= 6; i++) {
            Equipment bike = new Equipment();
            bike.setName("Bike " + i);
            bike.setAvailable(i <= 5 ? 2 : -1);
            db.insertEquipment(bike);
        }
        Activity detail = row(menu(mainScreen(1), R.id.menu_equipments), 5);
        check(detail, R.id.aEquipment_cbActivation, true);
        assertNull(tap(detail, R.id.aEquipment_btnSave));
        assertEquals(5, db.getAllEquipmentsByType(1).size());
    }

    @Test
    public void belowLevelOneTheEquipmentMenuShowsThePayDialog() {
        assertNull(menu(mainScreen(0), R.id.menu_equipments));
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.dPay_layWeb).getVisibility());
    }
}
