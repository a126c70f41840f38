package ch.bribedex.sphcycling.fitness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import ch.bribedex.sphcycling.AppHost;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.activity.MainTestActivity;
import ch.bribedex.sphcycling.activity.TestSetupActivity;
import ch.bribedex.sphcycling.content.TDTrainerProviderUtils;
import ch.bribedex.sphcycling.content.Test;
import ch.bribedex.sphcycling.util.PrefUtils;

import java.util.List;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FitnessTestsTest {

    static TDTrainerProviderUtils db() {
        return TDTrainerProviderUtils.Factory.get(AppHost.app());
    }

    /** From the splash, as a rider of the given level: main screen, tests history, new test. */
    static Activity openSetup(int level) {
        PrefUtils.setString(AppHost.app(), R.string.settings_profile_account_username_key, "rider");
        PrefUtils.setInt(AppHost.app(), R.string.settings_profile_user_account_level_key, level);
        Activity splash = AppHost.launch();
        splash.findViewById(R.id.aSplash_EntranceLayout).performClick();
        Activity main = AppHost.follow(splash);
        shadowOf(main).clickMenuItem(R.id.menu_test);
        Activity list = AppHost.follow(main);
        shadowOf(list).clickMenuItem(R.id.action_add_test);
        return AppHost.follow(list);
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Fills the setup form (the type and mode radios are tapped by the caller) and taps Start. */
    static Activity start(Activity setup, String startValue, String step, String count, String seconds, int pause) {
        type(setup, R.id.aTestSetup_txtStartOffsetValue, startValue);
        type(setup, R.id.aTestSetup_txtStepValue, step);
        type(setup, R.id.aTestSetup_txtSamplesCount, count);
        setup.findViewById(R.id.aTestSetup_txtSamplesDuration).performClick();
        AppHost.idle();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) picker.findViewById(R.id.dialogMinSecPicker_txtSeconds)).setText(seconds);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((Spinner) setup.findViewById(R.id.aTestSetup_spnrPause)).setSelection(pause);
        AppHost.idle();
        setup.findViewById(R.id.aTestSetup_btnStart).performClick();
        AppHost.idle();
        return AppHost.follow(setup);
    }

    @org.junit.Test
    public void setUpAConconiTestAndAMaderOneFromLevelTwo() {
        Activity setup = openSetup(1);
        setup.findViewById(R.id.aTestSetup_rbtSpeed).performClick();
        setup.findViewById(R.id.aTestSetup_rbtPower).performClick();
        assertFalse(setup.findViewById(R.id.aTestSetup_rbtMader).isEnabled());
        // Four samples are too few: nothing is stored, the screen stays.
        assertEquals(null, start(setup, "100", "25", "4", "30", 1));
        assertEquals(0, db().getAllTests().size());
        type(setup, R.id.aTestSetup_txtSamplesCount, "6");
        setup.findViewById(R.id.aTestSetup_btnStart).performClick();
        Activity run = AppHost.follow(setup);
        assertEquals(MainTestActivity.class, run.getClass());
        Test t = db().getAllTests().get(0);
        assertEquals(Test.TEST_MODE_CONCONI, t.getTestMode());
        assertEquals(Test.TEST_TYPE_POWER, t.getTestType());
        assertEquals(6, t.getSamplesCount());
        assertEquals(30, t.getSamplesDuration());
        assertEquals(125f, t.getSamplesOffset() + t.getSamplesIncrement(), 0);
        assertEquals(Test.PAUSE_MANUAL, t.getPauseDuration());

        setup = openSetup(2);
        setup.findViewById(R.id.aTestSetup_rbtMader).performClick();
        setup.findViewById(R.id.aTestSetup_rbtInsert).performClick();
        start(setup, "100", "20", "5", "45", 3);
        List<Test> tests = db().getAllTests();
        assertEquals(2, tests.size());
        assertEquals(Test.TEST_MODE_MADER, tests.get(1).getTestMode());
        assertEquals(60, tests.get(1).getPauseDuration());
    }
}
