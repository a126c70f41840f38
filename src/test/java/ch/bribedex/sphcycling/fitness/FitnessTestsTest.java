package ch.bribedex.sphcycling.fitness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import ch.bribedex.sphcycling.AppHost;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.activity.MainEliteTestActivity;
import ch.bribedex.sphcycling.activity.MainSimulatorEliteActivity;
import ch.bribedex.sphcycling.activity.MainTestActivity;
import ch.bribedex.sphcycling.activity.MultiListActivity;
import ch.bribedex.sphcycling.activity.TestSamplesListActivity;
import ch.bribedex.sphcycling.activity.SimulatorEliteSettingsActivity;
import ch.bribedex.sphcycling.activity.TestSetupActivity;
import ch.bribedex.sphcycling.content.Equipment;
import ch.bribedex.sphcycling.content.Session;
import ch.bribedex.sphcycling.content.TDTrainerLocation;
import ch.bribedex.sphcycling.content.TDTrainerProviderUtils;
import ch.bribedex.sphcycling.content.Test;
import ch.bribedex.sphcycling.content.TestSample;
import ch.bribedex.sphcycling.service.EliteSimulatorService;
import ch.bribedex.sphcycling.service.EliteTestService;
import ch.bribedex.sphcycling.util.PrefUtils;

import com.dsi.ant.channel.AntChannel;
import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;

import java.util.ArrayList;
import java.util.List;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FitnessTestsTest {

    static TDTrainerProviderUtils db() {
        return TDTrainerProviderUtils.Factory.get(AppHost.app());
    }

    /** From the splash, as a rider of the given level: main screen, tests history. */
    static Activity openHistory(int level) {
        PrefUtils.setString(AppHost.app(), R.string.settings_profile_account_username_key, "rider");
        PrefUtils.setInt(AppHost.app(), R.string.settings_profile_user_account_level_key, level);
        Activity splash = AppHost.launch();
        splash.findViewById(R.id.aSplash_EntranceLayout).performClick();
        Activity main = AppHost.follow(splash);
        shadowOf(main).clickMenuItem(R.id.menu_test);
        return AppHost.follow(main);
    }

    static Activity openSetup(int level) {
        Activity list = openHistory(level);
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

    /** The rider pedals on: a GPS fix at 6 m/s and a heart rate of 150 reach the app. */
    static boolean ride(boolean condition) {
        AppHost.gpsFix(46.0037, 8.9511, 273, 6);
        AntPlusHeartRatePcc.deliverHeartRate(150);
        return condition;
    }

    static boolean valuesAsked(MainTestActivity run) {
        DialogFragment d = (DialogFragment) run.getSupportFragmentManager().findFragmentByTag("dialog");
        return d != null && d.getDialog() != null && d.getDialog().isShowing();
    }

    /** Rides until the step ends, gives the heart rate in the values dialog and, in the pause, resumes. */
    static void step(final MainTestActivity run, String heartRate, boolean resume) {
        AppHost.await(() -> ride(valuesAsked(run)), 20000);
        AlertDialog d = (AlertDialog) ((DialogFragment) run.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        ((EditText) d.findViewById(R.id.dialogTestSampleValuesConconi_txtHeartrate)).setText(heartRate);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final View rec = run.findViewById(R.id.aMainTest_btnRecStop);
        if (resume) {
            AppHost.await(() -> rec.getVisibility() == View.VISIBLE, 5000);
            rec.performClick();
        }
    }

    @org.junit.Test
    public void runATestOutdoorsWithGpsAndHeartRate() {
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AppHost.chargedBattery();
        AppHost.gpsFix(46.0037, 8.9511, 273, 0);
        PrefUtils.setInt(AppHost.app(), R.string.protocol_hrm_connection_key, 3);
        Equipment bike = new Equipment();
        bike.setName("Road");
        bike.setAvailable(1);
        bike.setTestIndoorId(1);
        db().insertEquipment(bike);
        Activity setup = openSetup(1);
        setup.findViewById(R.id.aTestSetup_rbtSpeed).performClick();
        ((Spinner) setup.findViewById(R.id.aTestSetup_spnrEquipment)).setSelection(1);
        final MainTestActivity run = (MainTestActivity) start(setup, "20", "2", "5", "2", 1);
        long id = db().getAllTests().get(0).getId();
        final TextView countdown = (TextView) run.findViewById(R.id.aMainTest_lblCountdown);
        View rec = run.findViewById(R.id.aMainTest_btnRecStop);

        // One step, then the two-tap stop: too few samples, they are discarded.
        rec.performClick();
        AppHost.await(() -> "10".equals(countdown.getText().toString()), 2000);
        step(run, "250", true);
        assertEquals("22", ((TextView) run.findViewById(R.id.aMainTest_lblSpeedNow)).getText().toString());
        assertEquals("150", ((TextView) run.findViewById(R.id.aMainTest_lblPowerHeartNow)).getText().toString());
        SeekBar locker = (SeekBar) run.findViewById(R.id.aMainTest_sbUnlock);
        for (int p : new int[] {45, 35, 25}) {
            run.onProgressChanged(locker, p, true);
        }
        locker.setProgress(10);
        run.onStopTrackingTouch(locker);
        rec.performClick();
        rec.performClick();
        AppHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing() && !valuesAsked(run), 3000);
        assertEquals(0, db().getAllTestSamples(id).size());

        // Five steps with their heart rates: the test is kept and its samples open.
        rec.performClick();
        for (int i = 0; i < 5; i++) {
            step(run, String.valueOf(140 + i), i < 4);
        }
        AppHost.await(() -> run.isFinishing(), 3000);
        Activity samples = AppHost.follow(run);
        assertEquals(TestSamplesListActivity.class, samples.getClass());
        assertEquals(5, db().getAllTestSamples(id).size());
        assertEquals(144, db().getAllTestSamples(id).get(4).getHeartrate());
        assertEquals(5, ((ListView) samples.findViewById(R.id.aTestSamples_List)).getCount());
    }

    /** Taps a row of a list, laid out as on a screen. */
    static void tapRow(Activity screen, int list, int row) {
        ListView lv = (ListView) screen.findViewById(list);
        lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 480, 800);
        lv.performItemClick(lv.getChildAt(row), row, lv.getItemIdAtPosition(row));
        AppHost.idle();
    }

    /** Taps a row of a samples list and answers its heart-rate dialog. */
    static void heartRate(Activity screen, int list, int row, String bpm) {
        tapRow(screen, list, row);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.dialogTestSampleValuesConconi_txtHeartrate)).setText(bpm);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    @org.junit.Test
    public void enterATestsSamplesByHand() {
        Activity setup = openSetup(1);
        setup.findViewById(R.id.aTestSetup_rbtInsert).performClick();
        Activity insert = start(setup, "150", "20", "5", "30", 0);
        long id = db().getAllTests().get(0).getId();
        assertEquals(5, db().getAllTestSamples(id).size());
        heartRate(insert, R.id.aTestInsertSamples_List, 0, "250");
        assertEquals(insert.getString(R.string.various_wrong_entry), ShadowToast.getTextOfLatestToast());
        heartRate(insert, R.id.aTestInsertSamples_List, 1, "160");
        assertEquals(220, db().getAllTestSamples(id).get(0).getHeartrate());
        assertEquals(160, db().getAllTestSamples(id).get(1).getHeartrate());
        insert.findViewById(R.id.aTestInsertSamples_btnSave).performClick();
        assertEquals(MultiListActivity.class, AppHost.follow(insert).getClass());
        Test t = db().getTest(id);
        assertEquals(150, t.getStopTimestamp() - t.getStartTimestamp());
    }

    @org.junit.Test
    public void reviewATest() {
        // A speed test of five steps from 20 km/h by 2 km/h, the third without its heart rate.
        Test t = new Test(Test.TEST_TYPE_SPEED, Test.TEST_MODE_CONCONI, 5, 60, 20 / 3.6f, 2 / 3.6f, 1700000000L, 0, Test.TEST_LOCATION_OUTDOOR, -1);
        t.setStartTimestamp(1700000000L);
        long id = Long.parseLong(db().insertTest(t).getLastPathSegment());
        for (int i = 0; i < 5; i++) {
            TestSample s = new TestSample();
            s.setTestId(id);
            s.setSampleIndex(i + 1);
            s.setSampleValue((20 + 2 * i) / 3.6f);
            s.setHeartrate(i == 2 ? 0 : 130 + 10 * i);
            db().insertTestSample(s);
        }
        Activity history = openHistory(1);
        tapRow(history, R.id.aListPathSession_ListTrack, 0);
        Activity review = AppHost.follow(history);
        assertEquals(5, ((ListView) review.findViewById(R.id.aTestSamples_List)).getCount());

        shadowOf(review).clickMenuItem(R.id.action_show_chart);
        assertEquals(review.getString(R.string.test_chart_not_available), ShadowToast.getTextOfLatestToast());
        heartRate(review, R.id.aTestSamples_List, 2, "150");
        assertEquals(150, db().getAllTestSamples(id).get(2).getHeartrate());

        review.findViewById(R.id.aTestSamples_btnMakeReadonly).performClick();
        AppHost.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals(Test.READONLY_YES, db().getTest(id).getReadonly());
        assertEquals(View.GONE, review.findViewById(R.id.aTestSamples_layReadonly).getVisibility());
        // A closed test's samples no longer open for editing.
        tapRow(review, R.id.aTestSamples_List, 0);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        shadowOf(review).clickMenuItem(R.id.action_show_chart);
        AppHost.idle();
        View chart = ((android.view.ViewGroup) review.findViewById(R.id.test_chart_view_layout)).getChildAt(0);
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(480, 400, android.graphics.Bitmap.Config.ARGB_8888));
        chart.measure(480, 400);
        chart.layout(0, 0, 480, 400);
        chart.draw(canvas);
        // The speed axis runs over the steps in km/h.
        assertEquals("20", shadowOf(canvas).getDrawnTextEvent(1).text);
        assertEquals("28", shadowOf(canvas).getDrawnTextEvent(5).text);
        review.onBackPressed();
        assertEquals(View.GONE, review.findViewById(R.id.aTestSamples_pager).getVisibility());
    }

    /** An Elite power test from 150 W by 60 W, five steps of a second, at 30 km/h and no pause. */
    static MainEliteTestActivity openEliteTest() {
        Activity setup = openSetup(1);
        setup.findViewById(R.id.aTestSetup_rbtElite).performClick();
        type(setup, R.id.aTestSetup_txtEliteSpeedRef, "30");
        return (MainEliteTestActivity) start(setup, "150", "60", "5", "1", 0);
    }

    static void answer(int field, String text) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(field)).setText(text);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    @org.junit.Test
    public void setUpTheEliteTrainer() {
        Activity elite = openEliteTest();
        // Without a trainer model the test does not start.
        elite.findViewById(R.id.aEliteTest_btnRecStop).performClick();
        assertEquals(elite.getString(R.string.aMainSimulatorElite_toast_wrong_config), ShadowToast.getTextOfLatestToast());
        shadowOf(elite).clickMenuItem(R.id.elite_menu_settings);
        Activity settings = AppHost.follow(elite);
        assertEquals(SimulatorEliteSettingsActivity.class, settings.getClass());

        settings.findViewById(R.id.aSettingsElite_layTrainerModel).performClick();
        AppHost.idle();
        ((ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialogBluetooth_list)).performItemClick(null, 1, 1);
        AppHost.idle();
        assertEquals("Real Turbo Muin", ((TextView) settings.findViewById(R.id.aSettingsElite_lblChosenTrainerModel)).getText().toString());
        settings.findViewById(R.id.aSettingsElite_layWheelSize).performClick();
        AppHost.idle();
        answer(R.id.dWheelSize_txtWeelSize, "900");
        assertEquals("800mm", ((TextView) settings.findViewById(R.id.aSettingsElite_lblWheelSizeInserted)).getText().toString());
        settings.findViewById(R.id.aSettingsElite_layDeviceNumber).performClick();
        AppHost.idle();
        answer(R.id.dDeviceNumber_txtDeviceNumber, "0");
        assertEquals("1", ((TextView) settings.findViewById(R.id.aSettingsElite_lblDeviceNumberInserted)).getText().toString());
        settings.findViewById(R.id.aSettingsElite_layDeviceNumber).performClick();
        AppHost.idle();
        answer(R.id.dDeviceNumber_txtDeviceNumber, "12");
        assertEquals("12", ((TextView) settings.findViewById(R.id.aSettingsElite_lblDeviceNumberInserted)).getText().toString());

        settings.findViewById(R.id.aSettingsElite_btnClose).performClick();
        Activity back = AppHost.follow(settings);
        assertEquals(MainEliteTestActivity.class, back.getClass());
        assertEquals(1, PrefUtils.getInt(back, R.string.simulating_elite_trainer_model_key, 0));
        assertEquals(12, PrefUtils.getInt(back, R.string.simulating_elite_device_number_key, 1));
        // Reopened, the settings show what was saved.
        shadowOf(back).clickMenuItem(R.id.elite_menu_settings);
        settings = AppHost.follow(back);
        assertEquals("800mm", ((TextView) settings.findViewById(R.id.aSettingsElite_lblWheelSizeInserted)).getText().toString());
    }

    /** The trainer's resistance page, as it broadcasts it. */
    static final byte[] TRAINER_PAGE = {0x30, -1, -1, -1, -1, -1, -1, 0};

    @org.junit.Test
    public void runAnElitePowerTest() {
        PrefUtils.setInt(AppHost.app(), R.string.simulating_elite_trainer_model_key, 2);
        PrefUtils.setInt(AppHost.app(), R.string.simulating_elite_device_number_key, 7);
        final MainEliteTestActivity elite = openEliteTest();
        long id = db().getAllTests().get(0).getId();
        ServiceController<EliteTestService> service = Robolectric.buildService(EliteTestService.class);
        shadowOf(AppHost.app()).setComponentNameAndServiceForBindService(
                new ComponentName(AppHost.app(), EliteTestService.class), service.get().onBind(null));
        elite.findViewById(R.id.aEliteTest_btnRecStop).performClick();
        // The system creates the service for the screen's bind.
        service.create();
        final TextView resistance = (TextView) elite.findViewById(R.id.aEliteTest_lblResistance);
        final List<Integer> ramp = new ArrayList<Integer>();
        AppHost.await(() -> {
            AntChannel.deliverBroadcast(TRAINER_PAGE);
            int r = Integer.parseInt(resistance.getText().toString());
            if (r != 0 && (ramp.isEmpty() || ramp.get(ramp.size() - 1) != r)) {
                ramp.add(r);
            }
            return elite.isFinishing();
        }, 30000);
        // The shown resistance climbs with the power steps of 210, 270, 330 and 390 W.
        assertEquals(java.util.Arrays.asList(30, 41, 55, 73), ramp);
        assertEquals(TestSamplesListActivity.class, AppHost.follow(elite).getClass());
        assertEquals(5, db().getAllTestSamples(id).size());
    }

    /** Drags the locker from the middle to the edge, as a finger does. */
    static void unlock(SeekBar.OnSeekBarChangeListener screen, SeekBar locker) {
        for (int p : new int[] {45, 35, 25}) {
            screen.onProgressChanged(locker, p, true);
        }
        locker.setProgress(10);
        screen.onStopTrackingTouch(locker);
    }

    @org.junit.Test
    public void replayASessionOnTheEliteTrainer() {
        PrefUtils.setInt(AppHost.app(), R.string.simulating_elite_trainer_model_key, 2);
        PrefUtils.setInt(AppHost.app(), R.string.simulating_elite_device_number_key, 7);
        // A recorded ride of three samples at 30, 30 and 35 km/h with 150, 250 and 350 W.
        Session ride = new Session(0, 1700000000L);
        ride.setStartReal(1700000000L);
        ride.setExecuted(1);
        final long sid = Long.parseLong(db().insertSession(ride).getLastPathSegment());
        long first = -1;
        for (int i = 0; i < 3; i++) {
            TDTrainerLocation l = new TDTrainerLocation("gps");
            l.setSessionId(sid);
            l.setSpeed(i < 2 ? 30 / 3.6f : 35 / 3.6f);
            l.setPower(150 + 100 * i);
            l.setTimeRelative(1700000000L + 3 * i);
            long sam = Long.parseLong(db().insertSessionSample(l, sid).getLastPathSegment());
            first = first == -1 ? sam : first;
        }
        ride = db().getSession(sid);
        ride.setSamplesCount(3);
        ride.setFirstIdSam(first);
        ride.setLastIdSam(first + 2);
        db().updateSession(ride);

        PrefUtils.setString(AppHost.app(), R.string.settings_profile_account_username_key, "rider");
        Activity splash = AppHost.launch();
        splash.findViewById(R.id.aSplash_EntranceLayout).performClick();
        Activity main = AppHost.follow(splash);
        shadowOf(main).clickMenuItem(R.id.menu_history);
        Activity history = AppHost.follow(main);
        tapRow(history, R.id.aListPathSession_ListTrack, 0);
        Activity detail = AppHost.follow(history);
        shadowOf(detail).clickMenuItem(R.id.menu_history_simulate_elite);
        final MainSimulatorEliteActivity sim = (MainSimulatorEliteActivity) AppHost.follow(detail);

        ServiceController<EliteSimulatorService> service = Robolectric.buildService(EliteSimulatorService.class);
        shadowOf(AppHost.app()).setComponentNameAndServiceForBindService(
                new ComponentName(AppHost.app(), EliteSimulatorService.class), service.get().onBind(null));
        sim.findViewById(R.id.aEliteSim_btnRecStop).performClick();
        // After the countdown the screen binds the service, which the system then creates.
        AppHost.await(() -> PrefUtils.getLong(sim, R.string.simulating_elite_session_id_key, -1) == sid, 30000);
        service.create();
        final TextView resistance = (TextView) sim.findViewById(R.id.aEliteSim_lblResistance);
        final List<Integer> seen = new ArrayList<Integer>();
        java.util.function.BooleanSupplier trainer = () -> {
            AntChannel.deliverBroadcast(TRAINER_PAGE);
            int r = Integer.parseInt(resistance.getText().toString());
            if (r != 0 && (seen.isEmpty() || seen.get(seen.size() - 1) != r)) {
                seen.add(r);
            }
            return false;
        };
        AppHost.await(() -> trainer.getAsBoolean() || !seen.isEmpty(), 10000);
        // Paused for four seconds, longer than a sample lasts: the trainer keeps its resistance.
        unlock(sim, (SeekBar) sim.findViewById(R.id.aEliteSim_sbUnlock));
        sim.findViewById(R.id.aEliteSim_btnPauseRight).performClick();
        final long until = System.currentTimeMillis() + 4000;
        AppHost.await(() -> trainer.getAsBoolean() || System.currentTimeMillis() > until, 6000);
        assertEquals(1, seen.size());
        unlock(sim, (SeekBar) sim.findViewById(R.id.aEliteSim_sbUnlock));
        sim.findViewById(R.id.aEliteSim_btnRecRight).performClick();
        final String end = sim.getString(R.string.elite_simulator_end_notification);
        AppHost.await(() -> trainer.getAsBoolean() || end.equals(ShadowToast.getTextOfLatestToast()), 20000);
        // The resistance follows the ride's smoothed speed and power, sample by sample.
        assertEquals(java.util.Arrays.asList(17, 28, 37), seen);
        assertEquals(View.VISIBLE, sim.findViewById(R.id.aEliteSim_btnRecStop).getVisibility());
    }
}
