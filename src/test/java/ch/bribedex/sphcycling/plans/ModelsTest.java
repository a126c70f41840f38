package ch.bribedex.sphcycling.plans;

import static ch.bribedex.sphcycling.plans.Plans.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.TextView;

import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.content.SessionModel;
import ch.bribedex.sphcycling.content.SessionModelSubsession;
import ch.bribedex.sphcycling.content.SubsessionModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ModelsTest {

    private static Activity newSubsession(Activity models, String name, int type, int kind, int field, String min, String sec) {
        Activity edit = menu(models, R.id.action_add_subsession);
        type(edit, R.id.aEditSubSession_etxtSubsName, name);
        tap(edit, type);
        if (kind != 0) {
            tap(edit, kind);
        }
        duration(edit, field, min, sec);
        return edit;
    }

    private static String name(Activity edit) {
        return ((TextView) edit.findViewById(R.id.aSessionModelCreate_etxtName)).getText().toString();
    }

    /** Picks an action for a subsession of the session model: edit, up, down, delete. */
    private static void action(Activity edit, int row, int which) {
        row(edit, R.id.aSessionModelCreate_listSubsessions, row);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
    }

    @Test
    public void subsessionModelsOfEachKindAreCreatedEditedAndDeleted() {
        Activity models = menu(main(2), R.id.menu_models);
        tapText(models, "Subsessions");
        Activity edit = newSubsession(models, "Threshold", R.id.aEditSubSession_rbtStandard, R.id.aEditSubSession_rbtFrequency,
                R.id.aEditSubSession_etxtTime, "12", "30");
        type(edit, R.id.aEditSubSession_etxtMainThresholdMin, "150");
        type(edit, R.id.aEditSubSession_etxtMainThresholdMax, "230");
        assertNull(tap(edit, R.id.aEditSubSession_btnConfirm)); // above 220 bpm: nothing saved
        type(edit, R.id.aEditSubSession_etxtMainThresholdMax, "170");
        models = tap(edit, R.id.aEditSubSession_btnConfirm);
        edit = newSubsession(models, "Sweet spot", R.id.aEditSubSession_rbtStandard, R.id.aEditSubSession_rbtPower,
                R.id.aEditSubSession_etxtTime, "20", "0");
        type(edit, R.id.aEditSubSession_etxtMainThresholdMin, "200");
        type(edit, R.id.aEditSubSession_etxtMainThresholdMax, "250");
        models = tap(edit, R.id.aEditSubSession_btnConfirm);
        models = tap(newSubsession(models, "Rest", R.id.aEditSubSession_rbtPause, R.id.aEditSubSession_rbtMovingPause,
                R.id.aEditSubSession_etxtPauseTime, "5", "0"), R.id.aEditSubSession_btnConfirm);
        models = tap(newSubsession(models, "Spin", R.id.aEditSubSession_rbtFreeType, 0,
                R.id.aEditSubSession_etxtPauseTime, "3", "15"), R.id.aEditSubSession_btnConfirm);

        List<Long> ids = db().getAllSubsessionModelIDs(5, "name");
        int[][] expected = { { 4, 300, 0 }, { 5, 195, 0 }, { 2, 1200, 250 }, { 1, 750, 170 } };
        for (int i = 0; i < 4; i++) {
            SubsessionModel m = db().getSubsessionModel(ids.get(i));
            assertEquals(expected[i][0] + " " + expected[i][1] + " " + expected[i][2],
                    m.getSubsessionType() + " " + m.getDuration() + " " + Math.round(m.getSubsessionValueMax()));
        }

        edit = row(models, R.id.frgModelSubsession_List, 3);
        duration(edit, R.id.aEditSubSession_etxtTime, "15", "0");
        type(edit, R.id.aEditSubSession_etxtMainThresholdMax, "165");
        models = tap(edit, R.id.aEditSubSession_btnConfirm);
        assertEquals(900, db().getSubsessionModel(ids.get(3)).getDuration());
        assertEquals(165, Math.round(db().getSubsessionModel(ids.get(3)).getSubsessionValueMax()));

        deleteRow(models, R.id.frgModelSubsession_List, 0);
        ok(DialogInterface.BUTTON_POSITIVE);
        assertNull(db().getSubsessionModel(ids.get(0)));
    }

    @Test
    public void aSessionModelIsMadeFromSubsessionModelsEditedAndDeleted() {
        subsessionModel("Warm up", 5, 600);
        Activity create = menu(menu(main(1), R.id.menu_models), R.id.action_add_session);
        type(create, R.id.aSessionModelCreate_etxtName, "Hills");
        create = row(tap(create, R.id.aSessionModelCreate_btnAddFromModels), R.id.aListPathSession_ListTrack, 0);
        // A subsession made on the spot is kept as a subsession model too
        Activity sub = tap(create, R.id.aSessionModelCreate_btnNewSubsession);
        type(sub, R.id.aEditSubSession_etxtSubsName, "Climb");
        tap(sub, R.id.aEditSubSession_rbtStandard);
        type(sub, R.id.aEditSubSession_etxtMainThresholdMin, "150");
        type(sub, R.id.aEditSubSession_etxtMainThresholdMax, "175");
        duration(sub, R.id.aEditSubSession_etxtTime, "8", "0");
        create = tap(sub, R.id.aEditSubSession_btnConfirm);
        assertEquals("Hills", name(create));
        Activity list = tap(create, R.id.aSessionModelCreate_btnSave);
        SessionModel hills = db().getAllSessionModels().get(0);
        assertEquals("Hills 1080 2", hills.getName() + " " + hills.getDuration() + " " + hills.getSubsessionsCount());
        assertEquals(2, db().getAllSubsessionModelIDs(5, "name").size());

        Activity edit = row(list, R.id.aListPathSession_ListTrack, 0);
        action(edit, 0, 2); // the warm up moves down
        type(edit, R.id.aSessionModelCreate_etxtName, "Hill repeats");
        list = tap(edit, R.id.aSessionModelCreate_btnSave);
        List<SessionModelSubsession> subs = db().getSessionModelSubsessions(hills.getId());
        assertEquals("Hill repeats", db().getSessionModel(hills.getId()).getName());
        assertEquals("Climb", subs.get(subs.get(0).getPosition() == 1 ? 0 : 1).getName());

        list.onBackPressed();
        Activity models = menu(follow(list), R.id.menu_models);
        deleteRow(models, R.id.frgModelSession_List, 0);
        ok(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, db().getAllSessionModels().size());
        assertEquals(0, db().getSessionModelSubsessions(hills.getId()).size());
    }

    @Test
    public void aRowOpensItsOwnModelWhileASyncedOneAwaitsDeletion() {
        for (String name : new String[] { "Alpha", "Beta" }) {
            SessionModel m = new SessionModel();
            m.setName(name);
            m.setRid(name.length());
            db().insertSessionModel(m);
        }
        db().markForDeleteSessionModel(db().getAllSessionModels().get(0).getId());
        assertEquals("Beta", name(row(menu(main(1), R.id.menu_models), R.id.frgModelSession_List, 0)));
    }

    @Test
    public void aModelWithoutANameIsNotSavedAndLeavingDropsItsSubsessions() {
        subsessionModel("Warm up", 5, 600);
        Activity create = menu(menu(main(1), R.id.menu_models), R.id.action_add_session);
        create = row(tap(create, R.id.aSessionModelCreate_btnAddFromModels), R.id.aListPathSession_ListTrack, 0);
        assertNull(tap(create, R.id.aSessionModelCreate_btnSave));
        create.onBackPressed();
        assertEquals(0, db().getAllSessionModels().size());
        assertEquals(0, db().getSessionModelSubsessions(SessionModel.NO_SESSION_MODEL).size());
    }

    @Test
    public void leavingAnEditUndoesItsRemovalAndAddition() {
        long hills = sessionModel("Hills", subsessionModel("Warm up", 5, 600), subsessionModel("Sprint", 5, 300));
        Activity edit = row(menu(main(1), R.id.menu_models), R.id.frgModelSession_List, 0);
        action(edit, 0, 3);
        edit = row(tap(edit, R.id.aSessionModelCreate_btnAddFromModels), R.id.aListPathSession_ListTrack, 0);
        assertEquals(2, ((android.widget.ListView) edit.findViewById(R.id.aSessionModelCreate_listSubsessions)).getCount());
        edit.onBackPressed();
        List<SessionModelSubsession> subs = db().getSessionModelSubsessions(hills);
        assertEquals(2, subs.size());
        assertEquals(0, subs.get(0).getRemoving() + subs.get(1).getRemoving());
    }
}
