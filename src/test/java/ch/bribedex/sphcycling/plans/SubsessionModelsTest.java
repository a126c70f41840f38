package ch.bribedex.sphcycling.plans;

import static ch.bribedex.sphcycling.plans.Plans.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.DialogInterface;

import ch.bribedex.sphcycling.AppHost;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.activity.AllModelsActivity;
import ch.bribedex.sphcycling.content.SubsessionModel;
import ch.bribedex.sphcycling.content.TDTrainerProviderUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SubsessionModelsTest {

    private Activity create(Activity models, String name, int type, int kind, int durationField, String min, String sec) {
        Activity edit = menu(models, R.id.action_add_subsession);
        type(edit, R.id.aEditSubSession_etxtSubsName, name);
        edit.findViewById(type).performClick();
        if (kind != 0) {
            edit.findViewById(kind).performClick();
        }
        duration(edit, durationField, min, sec);
        return edit;
    }

    @Test
    public void subsessionModelsOfEachKindAreCreatedEditedAndDeleted() {
        Activity models = menu(main(2), R.id.menu_models);
        tapText(models, "Subsessions");
        Activity edit = create(models, "Threshold", R.id.aEditSubSession_rbtStandard, R.id.aEditSubSession_rbtFrequency,
                R.id.aEditSubSession_etxtTime, "12", "30");
        type(edit, R.id.aEditSubSession_etxtMainThresholdMin, "150");
        type(edit, R.id.aEditSubSession_etxtMainThresholdMax, "230");
        // A heart rate above 220 keeps the form open and saves nothing
        assertNull(tap(edit, R.id.aEditSubSession_btnConfirm));
        type(edit, R.id.aEditSubSession_etxtMainThresholdMax, "170");
        models = tap(edit, R.id.aEditSubSession_btnConfirm);

        edit = create(models, "Sweet spot", R.id.aEditSubSession_rbtStandard, R.id.aEditSubSession_rbtPower,
                R.id.aEditSubSession_etxtTime, "20", "0");
        type(edit, R.id.aEditSubSession_etxtMainThresholdMin, "200");
        type(edit, R.id.aEditSubSession_etxtMainThresholdMax, "250");
        models = tap(edit, R.id.aEditSubSession_btnConfirm);
        edit = create(models, "Rest", R.id.aEditSubSession_rbtPause, R.id.aEditSubSession_rbtMovingPause,
                R.id.aEditSubSession_etxtPauseTime, "5", "0");
        models = tap(edit, R.id.aEditSubSession_btnConfirm);
        edit = create(models, "Spin", R.id.aEditSubSession_rbtFreeType, 0, R.id.aEditSubSession_etxtPauseTime, "3", "15");
        models = tap(edit, R.id.aEditSubSession_btnConfirm);
        assertEquals(AllModelsActivity.class, models.getClass());

        TDTrainerProviderUtils db = TDTrainerProviderUtils.Factory.get(AppHost.app());
        List<Long> ids = db.getAllSubsessionModelIDs(5, "name");
        int[][] expected = { { 4, 300, 0 }, { 5, 195, 0 }, { 2, 1200, 250 }, { 1, 750, 170 } };
        for (int i = 0; i < 4; i++) {
            SubsessionModel m = db.getSubsessionModel(ids.get(i));
            assertEquals(expected[i][0], m.getSubsessionType());
            assertEquals(expected[i][1], m.getDuration());
            assertEquals(expected[i][2], Math.round(m.getSubsessionValueMax()));
        }
        assertEquals("12:30", AppHost.visibleTexts(models).get(AppHost.visibleTexts(models).indexOf("Threshold") + 1));

        // Edit: the heart-rate model gets a longer duration and a lower ceiling
        edit = row(models, R.id.frgModelSubsession_List, 3);
        duration(edit, R.id.aEditSubSession_etxtTime, "15", "0");
        type(edit, R.id.aEditSubSession_etxtMainThresholdMax, "165");
        models = tap(edit, R.id.aEditSubSession_btnConfirm);
        assertEquals(900, db.getSubsessionModel(ids.get(3)).getDuration());
        assertEquals(165, Math.round(db.getSubsessionModel(ids.get(3)).getSubsessionValueMax()));

        // Delete the pause: never synced, so it is erased
        deleteRow(models, R.id.frgModelSubsession_List, 0);
        ok(DialogInterface.BUTTON_POSITIVE);
        assertNull(db.getSubsessionModel(ids.get(0)));
        assertEquals(3, db.getAllSubsessionModelIDs(5, "name").size());
    }
}
