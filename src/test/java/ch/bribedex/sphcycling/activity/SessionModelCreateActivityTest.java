package ch.bribedex.sphcycling.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.content.SessionModel;
import ch.bribedex.sphcycling.content.SessionModelSubsession;
import ch.bribedex.sphcycling.content.SubsessionModel;
import ch.bribedex.sphcycling.content.TDTrainerProviderUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SessionModelCreateActivityTest {
    private TDTrainerProviderUtils db;
    private long warmUp, sprint;

    @Before
    public void setUp() {
        db = TDTrainerProviderUtils.Factory.get(RuntimeEnvironment.getApplication());
        warmUp = subsessionModel("Warm up", 600);
        sprint = subsessionModel("Sprint", 300);
    }

    private long subsessionModel(String name, int duration) {
        SubsessionModel m = new SubsessionModel();
        m.setName(name);
        m.setSubsessionType(5);
        m.setDuration(duration);
        return Long.parseLong(db.insertSubsessionModel(m).getLastPathSegment());
    }

    // As the models tab or the subsession list opens it, with a picked model.
    private SessionModelCreateActivity open(String destination, String name, long sessionId, long subId) {
        Intent intent = new Intent().putExtra("DestinationActivity", destination)
                .putExtra("SessionName", name).putExtra("SessionId", sessionId).putExtra("SubId", subId);
        return Robolectric.buildActivity(SessionModelCreateActivity.class, intent).create().get();
    }

    private SessionModel createHills() {
        open("CreateSessionModelAM", "Hills", 0, warmUp);
        SessionModelCreateActivity screen = open("CreateSessionModel", "Hills", 0, sprint);
        screen.findViewById(R.id.aSessionModelCreate_btnSave).performClick();
        assertEquals(MultiListActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        return db.getAllSessionModels().get(0);
    }

    @Test
    public void aModelIsSavedWithItsOrderedSubsessionsDurationAndCount() {
        SessionModel hills = createHills();
        assertEquals(2, hills.getSubsessionsCount());
        assertEquals(900, hills.getDuration());
        List<SessionModelSubsession> subs = db.getSessionModelSubsessions(hills.getId());
        assertEquals("Warm up", subs.get(0).getName());
        assertEquals(2, subs.get(1).getPosition());
        assertEquals(0, db.getSessionModelSubsessions(SessionModel.NO_SESSION_MODEL).size());
    }

    @Test
    public void anEmptyNameSavesNothing() {
        SessionModelCreateActivity screen = open("CreateSessionModelAM", "", 0, warmUp);
        screen.findViewById(R.id.aSessionModelCreate_btnSave).performClick();
        assertEquals(0, db.getAllSessionModels().size());
        screen.onBackPressed();
        assertEquals(0, db.getSessionModelSubsessions(SessionModel.NO_SESSION_MODEL).size());
    }

    @Test
    public void leavingAnEditUndoesItsRemovalAndAddition() {
        SessionModel hills = createHills();
        SessionModelCreateActivity screen = open("EditSessionModelAM", null, hills.getId(), warmUp);
        ListView list = (ListView) screen.findViewById(R.id.aSessionModelCreate_listSubsessions);
        list.performItemClick(null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        assertEquals(2, list.getCount());
        screen.onBackPressed();
        assertEquals(AllModelsActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals(2, db.getSessionModelSubsessions(hills.getId()).size());
        assertEquals(0, db.getSessionModelSubsessions(hills.getId()).get(0).getRemoving());
    }
}
