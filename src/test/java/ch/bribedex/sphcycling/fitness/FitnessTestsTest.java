/*
 * Robolectric tests that drive the fitness-test screens through their views, menus and dialogs,
 * then read back what the database holds. The static helpers chain into routes: openMenu writes
 * the rider's username and level to preferences before launching, openSetup continues to the
 * add-test screen, and start fills that screen, answers its duration dialog and presses start.
 * tapRow, heartRate and valuesDialog work on sample lists and dialogs, while unlock and the
 * trainer supplier drive the Elite screens. db() is used both to insert fixtures and to check the
 * tests, samples and sessions that each test leaves behind.
 */
package ch.bribedex.sphcycling.fitness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static ch.bribedex.sphcycling.AppHost.app;
import static ch.bribedex.sphcycling.AppHost.await;
import static ch.bribedex.sphcycling.AppHost.follow;
import static ch.bribedex.sphcycling.AppHost.idle;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import ch.bribedex.sphcycling.AppHost;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.activity.MainEliteTestActivity;
import ch.bribedex.sphcycling.activity.MainTestActivity;
import ch.bribedex.sphcycling.activity.MultiListActivity;
import ch.bribedex.sphcycling.activity.SimulatorEliteSettingsActivity;
import ch.bribedex.sphcycling.activity.TestSamplesListActivity;
import ch.bribedex.sphcycling.content.Equipment;
import ch.bribedex.sphcycling.content.Session;
import ch.bribedex.sphcycling.content.TDTrainerLocation;
import ch.bribedex.sphcycling.content.TDTrainerProviderUtils;
import ch.bribedex.sphcycling.content.Test;
import ch.bribedex.sphcycling.content.TestSample;
import ch.bribedex.sphcycling.util.PrefUtils;

import com.dsi.ant.channel.AntChannel;
import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FitnessTestsTest {
    /**
     * Only ever passed to AntChannel.deliverBroadcast by the trainer supplier, once per poll; the
     * same fixed page is sent in every test.
     */
    static final byte[] TRAINER_PAGE = {0x30, -1, -1, -1, -1, -1, -1, 0};

    /**
     * Looked up again at each call; tests use it both to insert fixtures and to read back what the
     * screens stored.
     */
    static TDTrainerProviderUtils db() {
        return TDTrainerProviderUtils.Factory.get(app());
    }

    /** From the splash, as a rider of the given level, to the main screen and its menu item. */
    static Activity openMenu(int level, int item) {
        // Both values are written before the launch so the screens read them from the start; the
        // level gates features, and at level 1 the Mader option is disabled.
        PrefUtils.setString(app(), R.string.settings_profile_account_username_key, "rider");
        PrefUtils.setInt(app(), R.string.settings_profile_user_account_level_key, level);
        // The splash's entrance tap leads to the main screen, and the menu item is clicked on
        // whatever follow returns for the splash.
        Activity splash = AppHost.launch();
        tap(splash, R.id.aSplash_EntranceLayout);
        return menu(follow(splash), item);
    }

    /**
     * The menu click goes through the Robolectric shadow, and the result is follow(screen), which
     * the tests treat as the screen the click led to.
     */
    static Activity menu(Activity screen, int item) {
        shadowOf(screen).clickMenuItem(item);
        return follow(screen);
    }

    /**
     * Level is applied as in openMenu, then the add-test item is clicked on the test list screen.
     */
    static Activity openSetup(int level) {
        return menu(openMenu(level, R.id.menu_test), R.id.action_add_test);
    }

    /**
     * performClick runs the click listeners at once, and idle() follows so work the click posts
     * can run before the next assertion.
     */
    static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    /**
     * The view must be a TextView or the cast throws; callers parse or compare the string form.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * No idle follows because the typed value only matters once a later tap reads it.
     */
    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * The dialog must be an AlertDialog with a positive button, or the cast throws.
     */
    static void answer(Dialog d, int field, String text) {
        ((EditText) d.findViewById(field)).setText(text);
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Answers the most recently shown AlertDialog, so it must be called right after the tap that
     * opened it.
     */
    static void answer(int field, String text) {
        answer(ShadowAlertDialog.getLatestAlertDialog(), field, text);
    }

    /**
     * Order matters: the duration dialog appears only after its field is tapped, and the spinner
     * is idled before start so the pause choice has settled. A refused setup yields null, as in
     * start(setup, "100", "25", "4", "30", 1).
     */
    public static Activity start(Activity setup, String startValue, String step, String count, String seconds, int pause) {
        type(setup, R.id.aTestSetup_txtStartOffsetValue, startValue);
        type(setup, R.id.aTestSetup_txtStepValue, step);
        type(setup, R.id.aTestSetup_txtSamplesCount, count);
        tap(setup, R.id.aTestSetup_txtSamplesDuration);
        answer(R.id.dialogMinSecPicker_txtSeconds, seconds);
        ((Spinner) setup.findViewById(R.id.aTestSetup_spnrPause)).setSelection(pause);
        idle();
        tap(setup, R.id.aTestSetup_btnStart);
        return follow(setup);
    }

    /** Taps a row of a list, laid out as on a screen. */
    public static void tapRow(Activity screen, int list, int row) {
        // The list must be a ListView; row counts from the first row laid out.
        ListView lv = (ListView) screen.findViewById(list);
        // A ListView creates its child views only during layout, so without this getChildAt(row)
        // returns null; row must fit in the 800-pixel height.
        lv.layout(0, 0, 480, 800);
        lv.performItemClick(lv.getChildAt(row), row, lv.getItemIdAtPosition(row));
        idle();
    }

    public static void heartRate(Activity screen, int list, int row, String bpm) {
        // The row tap opens the sample dialog, and the heart rate is typed into its Conconi field.
        tapRow(screen, list, row);
        answer(R.id.dialogTestSampleValuesConconi_txtHeartrate, bpm);
    }

    /** Drags the locker from the middle to the edge, as a finger does. */
    static void unlock(Activity screen, int id) {
        // The screen itself must implement OnSeekBarChangeListener. It receives three progress
        // changes marked as coming from the user, then the bar is set to 10 and the end of
        // tracking is reported.
        SeekBar locker = (SeekBar) screen.findViewById(id);
        for (int p : new int[] {45, 35, 25}) {
            ((SeekBar.OnSeekBarChangeListener) screen).onProgressChanged(locker, p, true);
        }
        locker.setProgress(10);
        ((SeekBar.OnSeekBarChangeListener) screen).onStopTrackingTouch(locker);
    }

    /** The trainer broadcasts its page; each new resistance the screen shows is noted. */
    static BooleanSupplier trainer(Activity screen, int id, List<Integer> seen) {
        // Each poll broadcasts the page and then parses the resistance label, which must hold an
        // integer. Non-zero values are appended only when they differ from the last entry, so
        // labels 0, 30, 30, 41 give [30, 41]. The supplier returns false, so await ends only on
        // the other half of its condition.
        return () -> {
            AntChannel.deliverBroadcast(TRAINER_PAGE);
            int r = Integer.parseInt(text(screen, id));
            if (r != 0 && (seen.isEmpty() || seen.get(seen.size() - 1) != r)) {
                seen.add(r);
            }
            return false;
        };
    }

    static void trainerSettings() {
        // Model and device number go straight into preferences so the Elite test can start without
        // its settings screen. Without a model, the screen refuses to start, as
        // setUpTheEliteTrainer shows.
        PrefUtils.setInt(app(), R.string.simulating_elite_trainer_model_key, 2);
        PrefUtils.setInt(app(), R.string.simulating_elite_device_number_key, 7);
    }

    @org.junit.Test
    public void setUpAConconiTestAndAMaderOneFromLevelTwo() {
        // At level 1 the Mader radio is disabled, so this run stays in the default Conconi mode.
        Activity setup = openSetup(1);
        assertFalse(setup.findViewById(R.id.aTestSetup_rbtMader).isEnabled());
        // Four samples are too few: nothing is stored, the screen stays.
        assertEquals(null, start(setup, "100", "25", "4", "30", 1));
        assertEquals(setup.getString(R.string.test_setup_failed_samples), ShadowToast.getTextOfLatestToast());
        assertEquals(0, db().getAllTests().size());
        // Only the count is retyped; the other fields and the answered duration remain, so a plain
        // tap on start suffices.
        type(setup, R.id.aTestSetup_txtSamplesCount, "6");
        tap(setup, R.id.aTestSetup_btnStart);
        assertEquals(MainTestActivity.class, follow(setup).getClass());
        Test t = db().getAllTests().get(0);
        assertEquals(Test.TEST_MODE_CONCONI, t.getTestMode());
        // Power is the default type, and pause index 1 is stored as PAUSE_MANUAL.
        assertEquals(Test.TEST_TYPE_POWER, t.getTestType());
        assertEquals(6, t.getSamplesCount());
        assertEquals(Test.PAUSE_MANUAL, t.getPauseDuration());

        // Level 2 enables the Mader radio, and Insert is also chosen for this run.
        setup = openSetup(2);
        tap(setup, R.id.aTestSetup_rbtMader);
        tap(setup, R.id.aTestSetup_rbtInsert);
        // The last step may not pass 1300: 1000 + 4 x 100 is refused.
        assertEquals(null, start(setup, "1000", "100", "5", "45", 3));
        assertEquals(setup.getString(R.string.various_wrong_entry), ShadowToast.getTextOfLatestToast());
        // Here the last step is 100 + 4 × 20 = 180, so the setup is accepted; pause index 3 is
        // stored as 60 seconds.
        start(setup, "100", "20", "5", "45", 3);
        // Index 1 because the Conconi test from the first half is still in the database.
        t = db().getAllTests().get(1);
        assertEquals(Test.TEST_MODE_MADER, t.getTestMode());
        assertEquals(60, t.getPauseDuration());
    }

    static Dialog valuesDialog(MainTestActivity run) {
        // The values dialog is a DialogFragment tagged "dialog". It counts only while it is
        // showing, so a closed fragment also yields null and callers can poll for it to appear or
        // go away.
        DialogFragment d = (DialogFragment) run.getSupportFragmentManager().findFragmentByTag("dialog");
        return d == null || d.getDialog() == null || !d.getDialog().isShowing() ? null : d.getDialog();
    }

    /** Rides (GPS at 6 m/s, heart rate 150) until the step ends, answers its dialog and resumes. */
    static void step(MainTestActivity run, String heartRate, boolean resume) {
        // Each poll feeds one GPS fix and one heart rate, so the run keeps receiving data until
        // the step's dialog opens, for up to 20 seconds.
        await(() -> {
            AppHost.gpsFix(46.0037, 8.9511, 273, 6);
            AntPlusHeartRatePcc.deliverHeartRate(150);
            return valuesDialog(run) != null;
        }, 20000);
        answer(valuesDialog(run), R.id.dialogTestSampleValuesConconi_txtHeartrate, heartRate);
        View rec = run.findViewById(R.id.aMainTest_btnRecStop);
        if (resume) {
            // The record button comes back only after the dialog is answered; the last step passes
            // false because nothing follows it.
            await(() -> rec.getVisibility() == View.VISIBLE, 5000);
            rec.performClick();
        }
    }

    @org.junit.Test
    public void runATestOutdoorsWithGpsAndHeartRate() {
        // Location permission, a charged battery and a first fix at speed 0 are all set before the
        // setup opens.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AppHost.chargedBattery();
        AppHost.gpsFix(46.0037, 8.9511, 273, 0);
        PrefUtils.setInt(app(), R.string.protocol_hrm_connection_key, 3);
        // The equipment is inserted available so the setup's equipment spinner has an entry to
        // select.
        Equipment bike = new Equipment();
        bike.setAvailable(1);
        bike.setTestIndoorId(1);
        db().insertEquipment(bike);
        Activity setup = openSetup(1);
        tap(setup, R.id.aTestSetup_rbtSpeed);
        ((Spinner) setup.findViewById(R.id.aTestSetup_spnrEquipment)).setSelection(1);
        // A speed test from 20 by 2, with five samples of 2 seconds and pause index 1.
        MainTestActivity run = (MainTestActivity) start(setup, "20", "2", "5", "2", 1);
        // The id is read now so that sample counts can be checked after each run.
        long id = db().getAllTests().get(0).getId();

        // One step, then the two-tap stop: too few samples, they are discarded.
        tap(run, R.id.aMainTest_btnRecStop);
        // After the record tap, the countdown label is awaited at "10".
        await(() -> "10".equals(text(run, R.id.aMainTest_lblCountdown)), 2000);
        step(run, "250", true);
        // The feed runs at 6 m/s, and 6 × 3.6 = 21.6 is shown as 22 km/h.
        assertEquals("22", text(run, R.id.aMainTest_lblSpeedNow));
        // The label shows the fed 150, not the 250 typed into the step's dialog.
        assertEquals("150", text(run, R.id.aMainTest_lblPowerHeartNow));
        unlock(run, R.id.aMainTest_sbUnlock);
        // Two clicks in a row after the unlock make the stop.
        run.findViewById(R.id.aMainTest_btnRecStop).performClick();
        run.findViewById(R.id.aMainTest_btnRecStop).performClick();
        // The stop is done once an alert shows and the values dialog is gone.
        await(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing() && valuesDialog(run) == null, 3000);
        assertEquals(0, db().getAllTestSamples(id).size());

        // Five steps with their heart rates: the test is kept and its samples open.
        tap(run, R.id.aMainTest_btnRecStop);
        // Steps 0 to 3 resume and the fifth does not; its heart rate, 140 + 4 = 144, is stored as
        // sample 4.
        for (int i = 0; i < 5; i++) {
            step(run, String.valueOf(140 + i), i < 4);
        }
        // The screen finishes by itself after the fifth sample.
        await(() -> run.isFinishing(), 3000);
        Activity samples = follow(run);
        assertEquals(5, ((ListView) samples.findViewById(R.id.aTestSamples_List)).getCount());
        assertEquals(144, db().getAllTestSamples(id).get(4).getHeartrate());
    }

    @org.junit.Test
    public void enterATestsSamplesByHand() {
        Activity setup = openSetup(1);
        // Insert mode opens a screen for typing samples instead of riding them; pause index 0 is
        // used.
        tap(setup, R.id.aTestSetup_rbtInsert);
        Activity insert = start(setup, "150", "20", "5", "30", 0);
        long id = db().getAllTests().get(0).getId();
        // 250 is refused with the wrong-entry toast.
        heartRate(insert, R.id.aTestInsertSamples_List, 0, "250");
        assertEquals(insert.getString(R.string.various_wrong_entry), ShadowToast.getTextOfLatestToast());
        heartRate(insert, R.id.aTestInsertSamples_List, 1, "160");
        assertEquals(220, db().getAllTestSamples(id).get(0).getHeartrate());
        assertEquals(160, db().getAllTestSamples(id).get(1).getHeartrate());
        tap(insert, R.id.aTestInsertSamples_btnSave);
        assertEquals(MultiListActivity.class, follow(insert).getClass());
        Test t = db().getTest(id);
        // Five samples of 30 seconds with no pause give 5 × 30 = 150 between start and stop.
        assertEquals(150, t.getStopTimestamp() - t.getStartTimestamp());
    }

    @org.junit.Test
    public void reviewATest() {
        // A speed test of five steps from 20 km/h by 2 km/h, the third without its heart rate.
        long id = Long.parseLong(db().insertTest(new Test(Test.TEST_TYPE_SPEED, Test.TEST_MODE_CONCONI, 5, 60,
                20 / 3.6f, 2 / 3.6f, 1700000000L, 0, Test.TEST_LOCATION_OUTDOOR, -1)).getLastPathSegment());
        // Samples run 20, 22, 24, 26 and 28 km/h, stored in m/s, with heart rates 130, 140, 0, 160
        // and 170.
        for (int i = 0; i < 5; i++) {
            TestSample s = new TestSample();
            s.setTestId(id);
            s.setSampleValue((20 + 2 * i) / 3.6f);
            s.setHeartrate(i == 2 ? 0 : 130 + 10 * i);
            db().insertTestSample(s);
        }
        // The inserted test is the only one, so row 0 opens it.
        Activity history = openMenu(1, R.id.menu_test);
        tapRow(history, R.id.aListPathSession_ListTrack, 0);
        Activity review = follow(history);
        assertEquals(5, ((ListView) review.findViewById(R.id.aTestSamples_List)).getCount());
        shadowOf(review).clickMenuItem(R.id.action_show_chart);
        // While the third heart rate is 0, the chart menu only toasts; after row 2 gets 150, the
        // same menu opens the chart further down.
        assertEquals(review.getString(R.string.test_chart_not_available), ShadowToast.getTextOfLatestToast());
        heartRate(review, R.id.aTestSamples_List, 2, "150");
        assertEquals(150, db().getAllTestSamples(id).get(2).getHeartrate());

        tap(review, R.id.aTestSamples_btnMakeReadonly);
        // The read-only tap asks for confirmation, and the positive button accepts it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Test.READONLY_YES, db().getTest(id).getReadonly());
        assertEquals(View.GONE, review.findViewById(R.id.aTestSamples_layReadonly).getVisibility());
        // A closed test's samples no longer open for editing.
        tapRow(review, R.id.aTestSamples_List, 0);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        shadowOf(review).clickMenuItem(R.id.action_show_chart);
        idle();
        View chart = ((ViewGroup) review.findViewById(R.id.test_chart_view_layout)).getChildAt(0);
        List<String> texts = new ArrayList<>();
        // The canvas records every drawText string in draw order, so list positions follow the
        // order in which the chart draws its labels.
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 400, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
                super.drawText(text, x, y, paint);
            }
        };
        chart.layout(0, 0, 480, 400);
        chart.draw(canvas);
        // The speed axis runs over the steps in km/h.
        assertEquals("20", texts.get(1));
        // Position 5 holds the top step speed, 20 + 4 × 2 = 28.
        assertEquals("28", texts.get(5));
        // Back closes the chart pager while the review screen stays.
        review.onBackPressed();
        assertEquals(View.GONE, review.findViewById(R.id.aTestSamples_pager).getVisibility());
    }

    @org.junit.Test
    public void theChartOfATestWithNoSamplesDrawsAndTakesATouch() {
        // The test has no samples, so the chart has nothing to plot.
        db().insertTest(new Test(Test.TEST_TYPE_SPEED, Test.TEST_MODE_CONCONI, 5, 60,
                20 / 3.6f, 2 / 3.6f, 1700000000L, 0, Test.TEST_LOCATION_OUTDOOR, -1));
        Activity history = openMenu(1, R.id.menu_test);
        tapRow(history, R.id.aListPathSession_ListTrack, 0);
        Activity review = follow(history);
        assertEquals(0, ((ListView) review.findViewById(R.id.aTestSamples_List)).getCount());
        shadowOf(review).clickMenuItem(R.id.action_show_chart);
        idle();
        View chart = ((ViewGroup) review.findViewById(R.id.test_chart_view_layout)).getChildAt(0);
        chart.layout(0, 0, 480, 400);
        chart.draw(new Canvas(Bitmap.createBitmap(480, 400, Bitmap.Config.ARGB_8888)));
        // A press at the centre of the 480 × 400 chart; the test passes if drawing and touch do
        // not throw and back still closes the pager.
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 240, 200, 0));
        review.onBackPressed();
        assertEquals(View.GONE, review.findViewById(R.id.aTestSamples_pager).getVisibility());
    }

    /** An Elite power test from 150 W by 60 W, five steps of a second, at 30 km/h and no pause. */
    static MainEliteTestActivity openEliteTest() {
        Activity setup = openSetup(1);
        // The Elite radio switches the setup to the trainer test, which needs the reference speed
        // typed next.
        tap(setup, R.id.aTestSetup_rbtElite);
        type(setup, R.id.aTestSetup_txtEliteSpeedRef, "30");
        return (MainEliteTestActivity) start(setup, "150", "60", "5", "1", 0);
    }

    @org.junit.Test
    public void setUpTheEliteTrainer() {
        Activity elite = openEliteTest();
        // Without a trainer model the test does not start.
        tap(elite, R.id.aEliteTest_btnRecStop);
        assertEquals(elite.getString(R.string.aMainSimulatorElite_toast_wrong_config), ShadowToast.getTextOfLatestToast());
        Activity settings = menu(elite, R.id.elite_menu_settings);
        assertEquals(SimulatorEliteSettingsActivity.class, settings.getClass());
        tap(settings, R.id.aSettingsElite_layTrainerModel);
        ((ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialogBluetooth_list)).performItemClick(null, 1, 1);
        idle();
        assertEquals("Real Turbo Muin", text(settings, R.id.aSettingsElite_lblChosenTrainerModel));
        tap(settings, R.id.aSettingsElite_layWheelSize);
        // The asserts pin what the labels show, not what was typed: 900 shows as 800mm and 0 as 1.
        answer(R.id.dWheelSize_txtWeelSize, "900");
        assertEquals("800mm", text(settings, R.id.aSettingsElite_lblWheelSizeInserted));
        tap(settings, R.id.aSettingsElite_layDeviceNumber);
        answer(R.id.dDeviceNumber_txtDeviceNumber, "0");
        assertEquals("1", text(settings, R.id.aSettingsElite_lblDeviceNumberInserted));
        tap(settings, R.id.aSettingsElite_layDeviceNumber);
        // 12 is entered next and is still shown after reopening.
        answer(R.id.dDeviceNumber_txtDeviceNumber, "12");

        tap(settings, R.id.aSettingsElite_btnClose);
        // Closing settings returns to the Elite test screen.
        Activity back = follow(settings);
        assertEquals(MainEliteTestActivity.class, back.getClass());
        // Reopened, the settings show what was saved.
        settings = menu(back, R.id.elite_menu_settings);
        assertEquals(Arrays.asList("Real Turbo Muin", "12", "800mm"), Arrays.asList(text(settings, R.id.aSettingsElite_lblChosenTrainerModel),
                text(settings, R.id.aSettingsElite_lblDeviceNumberInserted), text(settings, R.id.aSettingsElite_lblWheelSizeInserted)));
    }

    @org.junit.Test
    public void runTwoElitePowerTests() {
        // The trainer settings are written first so that neither run stops at the
        // wrong-configuration toast.
        trainerSettings();
        AppHost.playServices();
        // Through the trainer's settings and back: the screen they return to runs the test.
        Activity settings = menu(openEliteTest(), R.id.elite_menu_settings);
        tap(settings, R.id.aSettingsElite_btnClose);
        // Index 0 is the test created by openEliteTest just above.
        rideEliteTest((MainEliteTestActivity) follow(settings), db().getAllTests().get(0).getId());
        // A second test in the same run: a new service runs it and stores its own samples.
        rideEliteTest(openEliteTest(), db().getAllTests().get(1).getId());
        // The first test still has its five samples after the second run.
        assertEquals(5, db().getAllTestSamples(db().getAllTests().get(0).getId()).size());
    }

    /** Starts the test on its screen and rides it to its end, with the trainer answering. */
    static void rideEliteTest(MainEliteTestActivity elite, long id) {
        // With the trainer configured, this click starts the countdown and the run.
        elite.findViewById(R.id.aEliteTest_btnRecStop).performClick();
        List<Integer> ramp = new ArrayList<Integer>();
        BooleanSupplier trainer = trainer(elite, R.id.aEliteTest_lblResistance, ramp);
        // The supplier always returns false, so the wait ends when the screen finishes or after 30
        // seconds.
        await(() -> trainer.getAsBoolean() || elite.isFinishing(), 30000);
        // The resistance climbs with the power steps of 210, 270, 330 and 390 W.
        assertEquals(Arrays.asList(30, 41, 55, 73), ramp);
        // A finished run opens the samples list, and every step is stored.
        assertEquals(TestSamplesListActivity.class, follow(elite).getClass());
        assertEquals(5, db().getAllTestSamples(id).size());
    }

    @org.junit.Test
    public void replayASessionOnTheEliteTrainer() {
        trainerSettings();
        AppHost.playServices();
        // A recorded ride of three samples at 30, 30 and 35 km/h with 150, 250 and 350 W.
        Session ride = new Session(0, 1700000000L);
        ride.setStartReal(1700000000L);
        ride.setExecuted(1);
        long sid = Long.parseLong(db().insertSession(ride).getLastPathSegment());
        for (int i = 0; i < 3; i++) {
            TDTrainerLocation l = new TDTrainerLocation("gps");
            l.setSessionId(sid);
            l.setSpeed(i < 2 ? 30 / 3.6f : 35 / 3.6f);
            l.setPower(150 + 100 * i);
            l.setTimeRelative(1700000000L + 3 * i);
            db().insertSessionSample(l, sid);
        }
        // The session is read again and updated with its count and first sample id, which exist
        // only after the samples are inserted.
        ride = db().getSession(sid);
        ride.setSamplesCount(3);
        ride.setFirstIdSam(db().getFirstSessionSampleId(sid));
        db().updateSession(ride);

        Activity history = openMenu(1, R.id.menu_history);
        tapRow(history, R.id.aListPathSession_ListTrack, 0);
        // The ride's screen offers the Elite simulation from its menu.
        Activity sim = menu(follow(history), R.id.menu_history_simulate_elite);
        sim.findViewById(R.id.aEliteSim_btnRecStop).performClick();
        // After the countdown the screen binds the service.
        await(() -> PrefUtils.getLong(sim, R.string.simulating_elite_session_id_key, -1) == sid, 30000);
        List<Integer> seen = new ArrayList<Integer>();
        BooleanSupplier trainer = trainer(sim, R.id.aEliteSim_lblResistance, seen);
        // This waits for the first non-zero resistance to be seen.
        await(() -> trainer.getAsBoolean() || !seen.isEmpty(), 10000);
        // Paused for four seconds, longer than a sample lasts: the resistance stays.
        unlock(sim, R.id.aEliteSim_sbUnlock);
        tap(sim, R.id.aEliteSim_btnPauseRight);
        // The pause lasts from now until 4 seconds later; each poll broadcasts, and the list must
        // not grow.
        long until = System.currentTimeMillis() + 4000;
        await(() -> trainer.getAsBoolean() || System.currentTimeMillis() > until, 6000);
        assertEquals(1, seen.size());
        unlock(sim, R.id.aEliteSim_sbUnlock);
        // The run resumes and plays to its end toast.
        tap(sim, R.id.aEliteSim_btnRecRight);
        String end = sim.getString(R.string.elite_simulator_end_notification);
        await(() -> trainer.getAsBoolean() || end.equals(ShadowToast.getTextOfLatestToast()), 20000);
        // The resistance follows the ride's smoothed speed and power, sample by sample.
        assertEquals(Arrays.asList(17, 28, 37), seen);
        // At the end, the record button is back.
        assertEquals(View.VISIBLE, sim.findViewById(R.id.aEliteSim_btnRecStop).getVisibility());
    }
}
