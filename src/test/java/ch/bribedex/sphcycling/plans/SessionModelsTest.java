package ch.bribedex.sphcycling.plans;

import static ch.bribedex.sphcycling.plans.Plans.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.TextView;

import ch.bribedex.sphcycling.AppHost;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.content.SessionModel;
import ch.bribedex.sphcycling.content.SessionModelSubsession;
import ch.bribedex.sphcycling.content.SubsessionModel;
import ch.bribedex.sphcycling.content.TDTrainerProviderUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SessionModelsTest {
    private final TDTrainerProviderUtils db = TDTrainerProviderUtils.Factory.get(AppHost.app());

    static long subsessionModel(TDTrainerProviderUtils db, String name, int type, int duration) {
        SubsessionModel m = new SubsessionModel();
        m.setName(name);
        m.setDescription("-");
        m.setSubsessionType(type);
        m.setSubsessionValueMin(type == 1 ? 140 : 0);
        m.setSubsessionValueMax(type == 1 ? 160 : 0);
        m.setDuration(duration);
        return Long.parseLong(db.insertSubsessionModel(m).getLastPathSegment());
    }

    private static void action(int which) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        AppHost.idle();
    }

    @Test
    public void aSessionModelIsMadeFromSubsessionModelsEditedAndDeleted() {
        subsessionModel(db, "Warm up", 5, 600);
        Activity models = menu(main(1), R.id.menu_models);
        Activity create = menu(models, R.id.action_add_session);
        type(create, R.id.aSessionModelCreate_etxtName, "Hills");
        Activity pick = tap(create, R.id.aSessionModelCreate_btnAddFromModels);
        create = row(pick, R.id.aListPathSession_ListTrack, 0);
        // A new subsession made on the spot is kept as a subsession model too
        Activity sub = tap(create, R.id.aSessionModelCreate_btnNewSubsession);
        type(sub, R.id.aEditSubSession_etxtSubsName, "Climb");
        sub.findViewById(R.id.aEditSubSession_rbtStandard).performClick();
        type(sub, R.id.aEditSubSession_etxtMainThresholdMin, "150");
        type(sub, R.id.aEditSubSession_etxtMainThresholdMax, "175");
        duration(sub, R.id.aEditSubSession_etxtTime, "8", "0");
        create = tap(sub, R.id.aEditSubSession_btnConfirm);
        assertEquals("Hills", ((TextView) create.findViewById(R.id.aSessionModelCreate_etxtName)).getText().toString());
        Activity list = tap(create, R.id.aSessionModelCreate_btnSave);

        SessionModel hills = db.getAllSessionModels().get(0);
        assertEquals("Hills", hills.getName());
        assertEquals(1080, hills.getDuration());
        assertEquals(2, hills.getSubsessionsCount());
        assertEquals(2, db.getAllSubsessionModelIDs(5, "name").size());

        // Edit: the climb goes first, and the model is renamed
        Activity edit = row(list, R.id.aListPathSession_ListTrack, 0);
        row(edit, R.id.aSessionModelCreate_listSubsessions, 0);
        action(2);
        type(edit, R.id.aSessionModelCreate_etxtName, "Hill repeats");
        list = tap(edit, R.id.aSessionModelCreate_btnSave);
        List<SessionModelSubsession> subs = db.getSessionModelSubsessions(hills.getId());
        assertEquals("Hill repeats", db.getSessionModel(hills.getId()).getName());
        assertEquals("Climb", subs.get(subs.get(0).getPosition() == 1 ? 0 : 1).getName());

        // Delete it from the models screen
        list.onBackPressed();
        models = menu(AppHost.follow(list), R.id.menu_models);
        deleteRow(models, R.id.frgModelSession_List, 0);
        ok(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, db.getAllSessionModels().size());
        assertEquals(0, db.getSessionModelSubsessions(hills.getId()).size());
    }

    @Test
    public void aRowOpensItsOwnModelWhileASyncedOneAwaitsDeletion() {
        for (String name : new String[] { "Alpha", "Beta" }) {
            SessionModel m = new SessionModel();
            m.setName(name);
            m.setRid(name.length());
            db.insertSessionModel(m);
        }
        db.markForDeleteSessionModel(db.getAllSessionModels().get(0).getId());
        Activity models = menu(main(1), R.id.menu_models);
        Activity edit = row(models, R.id.frgModelSession_List, 0);
        assertEquals("Beta", ((TextView) edit.findViewById(R.id.aSessionModelCreate_etxtName)).getText().toString());
    }
}
