/*
 * Robolectric tests that drive the recording screen as a rider would, through the Ride helpers:
 * each test reaches MainActivity from the splash as a guest, starts a recording, feeds GPS fixes
 * and advances the main looper, then checks view texts, preferences, stored samples and the
 * activities the app started. Before each test, setUp gives the app a rider profile, location
 * permission, storage, a charged battery and a first GPS fix. Calls must follow the order start,
 * then ride, then stop, because ride waits on samples of the session that start returns and stop
 * clears the recording id.
 */
package ch.bribedex.sphcycling.recording;

import static ch.bribedex.sphcycling.recording.Ride.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import ch.bribedex.sphcycling.AppHost;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.activity.MainActivity;
import ch.bribedex.sphcycling.activity.ReportActivity;
import ch.bribedex.sphcycling.content.Session;
import ch.bribedex.sphcycling.content.Subsession;
import ch.bribedex.sphcycling.content.TDTrainerProviderUtils;
import ch.bribedex.sphcycling.fragment.RealTimeChartFragment;
import ch.bribedex.sphcycling.fragment.RealTimeMapFragment;
import ch.bribedex.sphcycling.util.PrefUtils;

import java.time.Duration;
import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/**
 * Robolectric shadows the views, dialogs, toasts, text-to-speech and main looper that the
 * assertions read.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingScreenTest {

    @Before
    public void setUp() {
        // Every test begins from the same rider: 70 kg weight, a birth date, fine location, free
        // storage, a charged battery and a fix at rest.
        rider();
    }

    /** The centre field's texts as the up arrow steps through every field. */
    private static Set<String> centre(MainActivity main) {
        // A LinkedHashSet keeps the first-seen order and drops repeats, so a field that comes
        // round again is listed once.
        Set<String> seen = new LinkedHashSet<>();
        // Nine taps, each followed by one looper pass inside tap, so each text is read after the
        // field has changed.
        for (int i = 0; i < 9; i++) {
            tap(main, R.id.aMain_imgGoUp);
            seen.add(text(main, R.id.aMain_Timer));
        }
        return seen;
    }

    /**
     * Taps the training list button, follows to the screen it started and taps the given row
     * there; the caller follows on from the returned screen to the dialog or list that the row
     * opened.
     */
    private static Activity choose(MainActivity main, int row) {
        tap(main, R.id.aTraining_btnTrainingList);
        Activity select = next(main);
        tap(select, row);
        return select;
    }

    private static Activity pick(Activity list) {
        ListView rows = (ListView) list.findViewById(R.id.aListPathSession_ListTrack);
        // Clicks the first row, which the stored earlier ride provides, at position 0 with id 0.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        // A condition that is already true makes await run a single idle pass and return, so the
        // click's activity start is registered before next follows it.
        await(() -> true, 0);
        return next(list);
    }

    @Test
    public void chooseATraining() {
        // Stored before the main screen opens, so the path lists offer the "Lake loop" path built
        // from this ride.
        Session earlier = earlierRide();
        Activity select = choose(openMain(), R.id.aTrainingType_layCaloriesTraining);
        confirm(R.id.dCalories_txtCalories, "400");
        MainActivity main = (MainActivity) next(select);
        assertTrue(centre(main).contains("0 kcal of 400 kcal"));

        Activity paths = next(choose(main, R.id.aTrainingType_layDistanceTraining));
        tap(paths, R.id.aListPathSession_StartWithoutPath);
        confirm(R.id.dDistance_txtDistanceBig, "12");
        main = (MainActivity) next(paths);
        // The 12 typed into the large field shows as kilometres, in contrast to the small field
        // used in the distance-target test.
        assertTrue(centre(main).contains("0 m of 12.00 km"));

        Activity detail = pick(next(choose(main, R.id.aTrainingType_layCircuitTraining)));
        tap(detail, R.id.activity_map_detail_btnConfirm);
        confirm(R.id.dCircuit_etxtLapNumber, "3");
        main = (MainActivity) next(detail);
        // The circuit field names the chosen path and counts laps against the 3 typed in.
        assertTrue(centre(main).containsAll(Set.of("Lake loop", "1 of 3")));

        main = (MainActivity) pick(next(choose(main, R.id.aTrainingType_layChallengeTraining)));
        // The default of -1 makes a missing extra fail the comparison instead of passing.
        assertEquals(earlier.getId(), main.getIntent().getLongExtra("SessionId", -1));
        RealTimeMapFragment map = (RealTimeMapFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.activity_main_pager);
        // The challenge draws the earlier ride as a line of its three stored samples.
        assertTrue(map.getMap().getPolylines().stream().anyMatch(line -> line.getPoints().size() == 3));
    }

    @Test
    public void recordAFreeRide() {
        MainActivity main = openMain();
        LocationManager lm = (LocationManager) AppHost.app().getSystemService(Context.LOCATION_SERVICE);
        // With GPS off, the start tap only raises a dialog, and no recording begins.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        tap(main, R.id.activity_main_btnRecStop);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(main.isRecording);

        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        long id = start(main);
        ride(id, 2);
        // Fixes 3 s apart at 8 m/s give 8 × 3.6 = 28.8 km/h, which the screen rounds to 29.
        await(() -> text(main, R.id.aMain_lblSpeedNow).equals("29"), 3000);
        tap(main, R.id.aTraining_btnSummary);
        // Fixes 0.0003° of latitude apart lie about 0.0003 × 111 km ≈ 33 m from each other, shown
        // as "33 m".
        pass(1100);
        assertTrue(AppHost.visibleTexts(main).contains("33 m"));
        tap(main, R.id.aTraining_btnSummary);
        pass(1100);
        RealTimeMapFragment map = (RealTimeMapFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.activity_main_pager);
        assertTrue(map.pointDrawnOnMap() > 0);

        // The half buttons respond only after the slider is dragged open, so every pause or resume
        // is preceded by unlock.
        unlock(main);
        tap(main, R.id.activity_main_btnPauseRight);
        // Each default is the opposite of the expected value, so an unwritten key fails the
        // assertion.
        assertTrue(PrefUtils.getBoolean(AppHost.app(), R.string.recording_paused_key, false));
        unlock(main);
        tap(main, R.id.activity_main_btnRecRight);
        assertFalse(PrefUtils.getBoolean(AppHost.app(), R.string.recording_paused_key, true));

        // stop unlocks, taps the left stop button and then the record button, and waits until the
        // recording id has reset to -1.
        stop(main);
        Intent report = shadowOf(main).getNextStartedActivity();
        assertEquals(ReportActivity.class.getName(), report.getComponent().getClassName());
        assertEquals(id, report.getLongExtra("ID", -1));
        // Both the session's count and the samples read back from the provider must equal the two
        // fixes that ride stored.
        assertEquals(2, session(id).getSamplesCount());
        assertEquals(2, TDTrainerProviderUtils.Factory.get(AppHost.app()).getSessionSamplesBySessionId(id, false, 0).size());
        assertTrue(AppHost.visibleTexts(open(report)).contains("33 m"));
    }

    @Test
    public void aRideOfOneSampleIsDiscarded() {
        MainActivity main = openMain();
        long id = start(main);
        // A single stored sample is too short to keep: stopping removes the session and opens no
        // report.
        ride(id, 1);
        stop(main);
        assertNull(session(id));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aDistanceTargetShowsItsProgressAndAnnouncesCheckpoints() {
        Activity paths = next(choose(openMain(), R.id.aTrainingType_layDistanceTraining));
        tap(paths, R.id.aListPathSession_StartWithoutPath);
        // The small field takes metres, giving a 100 m target.
        confirm(R.id.dDistance_txtDistanceSmall, "100");
        MainActivity main = (MainActivity) next(paths);
        // Captured before recording starts, so it is the voice that speaks the checkpoints.
        TextToSpeech voice = ShadowTextToSpeech.getLastTextToSpeechInstance();
        ride(start(main), 2);
        // Two samples cover about 33 m of 100 m, which crosses the 25 percent checkpoint. The
        // toast has no full stop, but the spoken text does.
        await(() -> "25 percent of the distance target".equals(ShadowToast.getTextOfLatestToast()), 3000);
        assertTrue(shadowOf(voice).getSpokenTextList().contains("25 percent of the distance target."));
        Set<String> seen = new LinkedHashSet<>();
        // The centre field changes over time without input, so twenty one-second steps catch the
        // distance field among the others.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            seen.add(text(main, R.id.aMain_Timer));
        }
        assertTrue(seen.toString(), seen.contains("33 m of 100 m"));
    }

    @Test
    public void voiceAnnouncementsAtTheChosenFrequencyMutedDuringACall() {
        PrefUtils.setInt(AppHost.app(), R.string.voice_frequency_key, 60);
        MainActivity main = openMain();
        long id = start(main);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        ride(id, 2);
        // With the frequency preference at 60, 61 s of looper time yield exactly one announcement,
        // opening with the 33 m as 0.03 km.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(1, shadowOf(tts).getSpokenTextList().size());
        assertTrue(shadowOf(tts).getLastSpokenText().startsWith("Distance 0.03 kilometers."));

        TelephonyManager phone = (TelephonyManager) AppHost.app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // While a call is off-hook, another 61 s add no announcement.
        assertEquals(1, shadowOf(tts).getSpokenTextList().size());
    }

    @Test
    public void lockUnlockSwitchViewsAndRotateTheCentreField() {
        MainActivity main = openMain();
        ride(start(main), 2);
        // The centre block as the app sizes it once the window has the focus holds each value whole.
        assertTrue(AppHost.holds(main, R.id.aMain_layCenterData, R.id.aMain_lblSpeedNow, R.id.aMain_lblSpeedNowMU,
                R.id.aMain_lblPowerHeartNow, R.id.aMain_lblPowerHeartNowMU, R.id.aMain_ivSessionType));
        View slider = main.findViewById(R.id.activity_main_sbUnlock);
        assertEquals(View.VISIBLE, slider.getVisibility());
        unlock(main);
        // Unlocking hides the slider and shows the half buttons.
        assertEquals(View.INVISIBLE, slider.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.activity_main_LayoutHalfButtons).getVisibility());

        tap(main, R.id.aTraining_btnGraph);
        pass(1100);
        Object shown = main.getSupportFragmentManager().findFragmentById(R.id.activity_main_pager);
        assertTrue(((RealTimeChartFragment) shown).pointsDrawnOnChart() > 0);
        tap(main, R.id.aTraining_btnGPS);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.activity_main_pager) instanceof RealTimeMapFragment);
        // While the map fills the pager, the speedometer layout is hidden, and a second GPS tap
        // brings it back.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.aMain_tachimeterLayout).getVisibility());
        tap(main, R.id.aTraining_btnGPS);
        assertEquals(View.VISIBLE, main.findViewById(R.id.aMain_tachimeterLayout).getVisibility());

        // Tapping the centre field stops its rotation. Replacing each digit with 0 merges the
        // changing readings of one field, so a set of size 1 means the same field stayed on screen
        // for all 12 s.
        tap(main, R.id.aMain_layCenterData);
        Set<String> seen = new LinkedHashSet<>();
        for (int i = 0; i < 12; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            seen.add(text(main, R.id.aMain_Timer).replaceAll("\\d", "0"));
        }
        assertEquals(1, seen.size());
        tap(main, R.id.activity_main_lockScreenSx);
        assertEquals(View.VISIBLE, slider.getVisibility());
    }

    @Test
    public void anInterruptedRecordingResumesWhenTheAppComesBack() {
        long id = start(openMain());
        ride(id, 3);
        // The app is killed after three samples. The service must come back on its own and keep
        // recording before any screen opens.
        AppHost.kill();
        await(() -> service() != null && service().isRecording(), 3000);
        // Samples are stored at least 3 s apart, so waiting 3.1 s lets the next fix become the
        // fourth sample.
        pass(3100);
        AppHost.gpsFix(46.001, 8.95, 280, 8f);
        await(() -> session(id).getSamplesCount() == 4, 5000);
        MainActivity main = openMain();
        await(() -> main.isRecording, 3000);
        // The reopened screen attaches to the running recording and keeps its id instead of
        // starting a new one.
        assertEquals(id, recordingId());
        pass(3100);
        AppHost.gpsFix(46.0013, 8.95, 281, 8f);
        await(() -> session(id).getSamplesCount() == 5, 5000);
        stop(main);
        assertEquals(ReportActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(5, session(id).getSamplesCount());
    }

    @Test
    public void aLowBatteryStopsTheRecording() {
        MainActivity main = openMain();
        long id = start(main);
        ride(id, 2);
        AppHost.app().sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        // A low-battery broadcast ends the recording by itself. Its two samples are kept, and the
        // report opens.
        await(() -> recordingId() == -1L, 3000);
        assertEquals("Low battery", ShadowToast.getTextOfLatestToast());
        assertEquals(2, session(id).getSamplesCount());
        assertEquals(ReportActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theOptionsMenuOpensEachScreenItNames() {
        MainActivity main = openMain();
        shadowOf(main).clickMenuItem(R.id.menu_calendar);
        // At the default account level, the calendar item shows a web dialog instead of starting
        // an activity.
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.dPay_layWeb).getVisibility());
        assertNull(shadowOf(main).getNextStartedActivity());

        PrefUtils.setInt(AppHost.app(), R.string.settings_profile_user_account_level_key, 1);
        // The screens and items arrays run in parallel by index. The calendar entry at index 2 now
        // opens its screen because the account level is 1.
        String[] screens = { "MultiListActivity", "MultiListActivity", "CalendarSchedulerActivity", "AllModelsActivity",
                "MultiListActivity", "EquipmentsListActivity", "AccountCreateActivity", "SettingsActivity" };
        int[] items = { R.id.menu_history, R.id.menu_paths, R.id.menu_calendar, R.id.menu_models, R.id.menu_test,
                R.id.menu_equipments, R.id.menu_user_profile, R.id.menu_settings };
        for (int i = 0; i < items.length; i++) {
            // A fresh main screen for each item, so next follows only the activity started by that
            // menu click.
            main = (MainActivity) open(new Intent(AppHost.app(), MainActivity.class));
            shadowOf(main).clickMenuItem(items[i]);
            await(() -> true, 0);
            assertEquals(screens[i], next(main).getClass().getSimpleName());
        }
    }

    @Test
    public void theHeadsetButtonResumesAScheduledSessionPausedBetweenSubsessions() {
        TDTrainerProviderUtils db = TDTrainerProviderUtils.Factory.get(AppHost.app());
        // A scheduled plan whose type, 10, matches the PathType extra below. Its ids are parsed
        // from the last segment of the URI each insert returns.
        Session plan = new Session(7, System.currentTimeMillis() / 1000);
        plan.setSessionType(10);
        plan.setId(Long.parseLong(db.insertSession(plan).getLastPathSegment()));
        Subsession warmUp = new Subsession();
        warmUp.setSessionId(plan.getId());
        warmUp.setDescription("Easy");
        warmUp.setSubsessionType(5);
        warmUp.setDurationExpected(600);
        plan.setFirstIdSub(Long.parseLong(db.insertSubsession(warmUp).getLastPathSegment()));
        db.updateSession(plan);
        // With pauses between subsessions enabled, starting the plan leaves the recording paused.
        PrefUtils.setBoolean(AppHost.app(), R.string.settings_subs_pause_enabled_key, true);

        MainActivity main = (MainActivity) open(new Intent(AppHost.app(), MainActivity.class)
                .putExtra("PathType", 10).putExtra("SessionId", plan.getId()).putExtra("Equipment", -2));
        start(main);
        await(() -> main.isRecordingPaused, 3000);
        // A headset-hook press is sent as a down event followed by an up event. It resumes the
        // recording and clears the paused preference.
        for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
            AppHost.app().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, KeyEvent.KEYCODE_HEADSETHOOK)));
        }
        await(() -> !main.isRecordingPaused, 3000);
        assertFalse(PrefUtils.getBoolean(AppHost.app(), R.string.recording_paused_key, true));
    }
}
