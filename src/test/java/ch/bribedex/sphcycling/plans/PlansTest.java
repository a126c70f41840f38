/*
 * Robolectric tests of training plans: subsession and session models, scheduling from a model, the
 * calendar, its help and deletion dialogs after recreation, the pay dialog, late and long-break
 * rescheduling, and starting scheduled sessions through to recording. The static helpers drive
 * screens through view ids, visible texts, list rows and the latest dialog, always idling the main
 * looper after an action so the next step sees its effect. Data the UI would otherwise create is
 * inserted through db(): subsessionModel, sessionModel and scheduled each return the id taken from
 * the insert URI. Recording tests let real time pass with sleep, which also advances the looper
 * clock.
 */
package ch.bribedex.sphcycling.plans;

import static ch.bribedex.sphcycling.AppHost.mainScreen;
import static ch.bribedex.sphcycling.AppHost.menu;
import static ch.bribedex.sphcycling.AppHost.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import ch.bribedex.sphcycling.AppHost;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.activity.CalendarSchedulerActivity;
import ch.bribedex.sphcycling.content.Equipment;
import ch.bribedex.sphcycling.content.Session;
import ch.bribedex.sphcycling.content.SessionModel;
import ch.bribedex.sphcycling.content.SessionModelSubsession;
import ch.bribedex.sphcycling.content.Subsession;
import ch.bribedex.sphcycling.content.SubsessionModel;
import ch.bribedex.sphcycling.content.TDTrainerProviderUtils;
import ch.bribedex.sphcycling.service.TrainingRecordingService;
import ch.bribedex.sphcycling.util.PrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.function.Predicate;

/**
 * The training-plan jobs, from the app's start: models, scheduling, the calendar and starting a
 * scheduled session; then the rules they rest on. Data that earlier jobs leave is inserted directly.
 */
@RunWith(RobolectricTestRunner.class)
public class PlansTest {
    /**
     * Every insert and read in this class goes through this instance.
     */
    static TDTrainerProviderUtils db() {
        return TDTrainerProviderUtils.Factory.get(AppHost.app());
    }

    /** Taps the view that shows a text, or the clickable one around it (a tab). */
    static void tapText(Activity screen, String text) {
        // The search starts at the window's decor view and takes the first TextView, in
        // depth-first order, whose whole text equals text; then it climbs to the nearest clickable
        // ancestor, as with a tab label inside its tab. Precondition: the text is on screen and
        // some view on the way up is clickable.
        View view = find(screen.getWindow().getDecorView(), v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        AppHost.idle();
    }

    /**
     * Depth-first, in pre-order: the view itself if it matches, otherwise the first match among
     * its children in child order, otherwise null. For a view that is not a ViewGroup the loop
     * condition fails at once.
     */
    static View find(View view, Predicate<View> test) {
        if (test.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), test);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Idles first, so a dialog shown from a posted action already exists before the latest one is
     * read.
     */
    static AlertDialog dialog() {
        AppHost.idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void ok(int button) {
        dialog().getButton(button).performClick();
        AppHost.idle();
    }

    /** Picks minutes and seconds in the duration picker of a field. */
    static void duration(Activity screen, int field, String min, String sec) {
        // The click opens the minutes and seconds picker; each dialog() call returns that same
        // latest dialog. For example, "12" and "30" are later stored as 750 s.
        screen.findViewById(field).performClick();
        ((TextView) dialog().findViewById(R.id.dialogMinSecPicker_txtMinutes)).setText(min);
        ((TextView) dialog().findViewById(R.id.dialogMinSecPicker_txtSeconds)).setText(sec);
        ok(AlertDialog.BUTTON_POSITIVE);
    }

    static Activity row(Activity screen, int listId, int position) {
        ListView list = (ListView) screen.findViewById(listId);
        // The row view comes from the adapter, not from the list's children, so this works without
        // layout; row returns null when the tap starts no activity.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        AppHost.idle();
        return AppHost.follow(screen);
    }

    /** Long-presses a row and taps Delete in the action bar that opens. */
    static void askDelete(Activity screen, int listId, int position) {
        ListView list = (ListView) screen.findViewById(listId);
        // The long-press listener is called directly; the Delete item is then found as the shown
        // view whose content description is the localized delete string, so hidden views with that
        // description are passed over.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list), position, 0);
        AppHost.idle();
        String delete = screen.getString(R.string.various_delete);
        find(screen.getWindow().getDecorView(), v -> v.isShown() && delete.equals(v.getContentDescription())).performClick();
    }

    static void deleteRow(Activity screen, int listId, int position) {
        // Confirms the deletion dialog that askDelete raised.
        askDelete(screen, listId, position);
        ok(AlertDialog.BUTTON_POSITIVE);
    }

    /** Recreates the screen, as a rotation does, and confirms the dialog that shows again; returns the new screen. */
    private static Activity confirmRecreated(Activity screen) {
        // Recreation destroys the screen and builds it again; the dialog shown again belongs to
        // the new instance, so its owner is returned for later lookups.
        screen.recreate();
        AlertDialog again = dialog();
        ok(AlertDialog.BUTTON_POSITIVE);
        return again.getOwnerActivity();
    }

    /**
     * Providers return the new row's id as the last path segment of the insert URI.
     */
    private static long id(Uri uri) {
        return Long.parseLong(uri.getLastPathSegment());
    }

    /** A subsession model; heart rate (type 1) between 140 and 160 bpm. */
    static long subsessionModel(String name, int type, int seconds) {
        SubsessionModel m = new SubsessionModel();
        m.setName(name);
        m.setDescription("-");
        m.setSubsessionType(type);
        // Only type 1 gets limits, 140 to 160; every other type stores 0 and 0.
        m.setSubsessionValueMin(type == 1 ? 140 : 0);
        m.setSubsessionValueMax(type == 1 ? 160 : 0);
        m.setDuration(seconds);
        return id(db().insertSubsessionModel(m));
    }

    static long sessionModel(String name, long... subsessionModels) {
        SessionModel model = new SessionModel();
        model.setName(name);
        long id = id(db().insertSessionModel(model));
        // Link rows get positions 1, 2, ... in argument order and copy name, type and duration
        // from each subsession model.
        for (int i = 0; i < subsessionModels.length; i++) {
            SubsessionModel m = db().getSubsessionModel(subsessionModels[i]);
            SessionModelSubsession s = new SessionModelSubsession();
            s.setSessionModelId(id);
            s.setSubsessionModelId(m.getId());
            s.setName(m.getName());
            s.setDescription("-");
            s.setSubsessionType(m.getSubsessionType());
            s.setDuration(m.getDuration());
            s.setPosition(i + 1);
            db().insertSessionModelSubsession(s);
        }
        return id;
    }

    /** A scheduled session (type 10 manual, 11 automatic) of free subsessions "Part n" lasting the given seconds. */
    static long scheduled(int type, long trainingId, long start, int executed, int... seconds) {
        Session s = new Session(trainingId, start);
        s.setSessionType(type);
        // The automatic flag is 1 only for type 11.
        s.setAutomatic(type == 11 ? 1 : 0);
        s.setExecuted(executed);
        s.setSessionName("Intervals");
        s.setPathId(-1);
        // The session is inserted first so that its subsessions can refer to its id.
        s.setId(id(db().insertSession(s)));
        for (int i = 0; i < seconds.length; i++) {
            Subsession sub = new Subsession();
            sub.setSessionId(s.getId());
            sub.setName("Part " + (i + 1));
            sub.setDescription("-");
            sub.setSubsessionType(5);
            sub.setDurationExpected(seconds[i]);
            sub.setPosition(i + 1);
            // The last subsession id follows each insert, while the first is set only at i == 0;
            // the update below writes both back to the session row.
            s.setLastIdSub(id(db().insertSubsession(sub)));
            s.setFirstIdSub(i == 0 ? s.getLastIdSub() : s.getFirstIdSub());
        }
        db().updateSession(s);
        return s.getId();
    }

    private static final int TIME = R.id.aEditSubSession_etxtTime, PAUSE_TIME = R.id.aEditSubSession_etxtPauseTime,
            MIN = R.id.aEditSubSession_etxtMainThresholdMin, MAX = R.id.aEditSubSession_etxtMainThresholdMax,
            SAVE = R.id.aEditSubSession_btnConfirm, LIMITS = R.id.aEditSubSession_rbtStandard;

    /**
     * Opens a new subsession editor, names it, picks the type radio, then a kind radio unless kind
     * is 0, and fills the duration picker of field (TIME or PAUSE_TIME).
     */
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

    /** Picks an action for a subsession of the session model: edit, up, down, delete. */
    private static void action(Activity edit, int row, int which) {
        // The row opens a list dialog, and which is its item index in the order edit, up, down,
        // delete.
        row(edit, R.id.aSessionModelCreate_listSubsessions, row);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
    }

    @Test
    public void subsessionModelsOfEachKindAreCreatedEditedAndDeleted() {
        Activity models = menu(mainScreen(2), R.id.menu_models);
        tapText(models, "Subsessions");
        // 12 min 30 s becomes 750 s in the expected result below.
        Activity edit = newSubsession(models, "Threshold", LIMITS, R.id.aEditSubSession_rbtFrequency, TIME, "12", "30");
        type(edit, MIN, "150");
        type(edit, MAX, "230");
        // tap returns null when nothing starts; with MAX at 230 the editor stays open.
        assertNull(tap(edit, SAVE)); // above 220 bpm: nothing saved
        type(edit, MAX, "170");
        edit = newSubsession(tap(edit, SAVE), "Sweet spot", LIMITS, R.id.aEditSubSession_rbtPower, TIME, "20", "0");
        type(edit, MIN, "200");
        type(edit, MAX, "250");
        models = tap(edit, SAVE);
        models = tap(newSubsession(models, "Rest", R.id.aEditSubSession_rbtPause, R.id.aEditSubSession_rbtMovingPause,
                PAUSE_TIME, "5", "0"), SAVE);
        models = tap(newSubsession(models, "Spin", R.id.aEditSubSession_rbtFreeType, 0, PAUSE_TIME, "3", "15"), SAVE);

        // Ordered by name: Rest, Spin, Sweet spot, Threshold, which is the order of the expected
        // string, where Rest is 5:00 = 300 s, Spin 3:15 = 195 s and Sweet spot 20:00 = 1200 s.
        List<Long> ids = db().getAllSubsessionModelIDs(5, "name");
        String saved = "";
        for (long id : ids) {
            SubsessionModel m = db().getSubsessionModel(id);
            saved += m.getSubsessionType() + " " + m.getDuration() + " " + Math.round(m.getSubsessionValueMax()) + ", ";
        }
        assertEquals("4 300 0, 5 195 0, 2 1200 250, 1 750 170, ", saved);

        // Row 3 is Threshold, the same as ids.get(3), because the list shows the same name order;
        // 15:00 is expected back as 900 s.
        edit = row(models, R.id.frgModelSubsession_List, 3);
        duration(edit, TIME, "15", "0");
        type(edit, MAX, "165");
        models = tap(edit, SAVE);
        SubsessionModel threshold = db().getSubsessionModel(ids.get(3));
        assertEquals("900 165", threshold.getDuration() + " " + Math.round(threshold.getSubsessionValueMax()));

        // Row 0 and ids.get(0) are both Rest.
        deleteRow(models, R.id.frgModelSubsession_List, 0);
        assertNull(db().getSubsessionModel(ids.get(0)));
    }

    @Test
    public void aSessionModelIsMadeFromSubsessionModelsEditedAndDeleted() {
        subsessionModel("Warm up", 5, 600);
        Activity create = menu(menu(mainScreen(1), R.id.menu_models), R.id.action_add_session);
        type(create, R.id.aSessionModelCreate_etxtName, "Hills");
        // Row 0 of the model list is Warm up, the only subsession model so far.
        create = row(tap(create, R.id.aSessionModelCreate_btnAddFromModels), R.id.aListPathSession_ListTrack, 0);
        // A subsession made on the spot is kept as a subsession model too
        Activity sub = tap(create, R.id.aSessionModelCreate_btnNewSubsession);
        type(sub, R.id.aEditSubSession_etxtSubsName, "Climb");
        tap(sub, LIMITS);
        type(sub, MIN, "150");
        type(sub, MAX, "175");
        duration(sub, TIME, "8", "0");
        create = tap(sub, SAVE);
        // The name typed before leaving for the subsession editor is still there on return.
        assertEquals("Hills", text(create, R.id.aSessionModelCreate_etxtName));
        Activity list = tap(create, R.id.aSessionModelCreate_btnSave);
        SessionModel hills = db().getAllSessionModels().get(0);
        // 600 s of warm up plus 8:00 = 480 s of climb gives 1080 s over 2 subsessions.
        assertEquals("Hills 1080 2", hills.getName() + " " + hills.getDuration() + " " + hills.getSubsessionsCount());
        assertEquals(2, db().getAllSubsessionModelIDs(5, "name").size());

        Activity edit = row(list, R.id.aListPathSession_ListTrack, 0);
        action(edit, 0, 2); // the warm up moves down
        type(edit, R.id.aSessionModelCreate_etxtName, "Hill repeats");
        list = tap(edit, R.id.aSessionModelCreate_btnSave);
        List<SessionModelSubsession> subs = db().getSessionModelSubsessions(hills.getId());
        assertEquals("Hill repeats", db().getSessionModel(hills.getId()).getName());
        // Picks whichever link holds position 1, so the check does not rely on the order in which
        // the links are returned.
        assertEquals("Climb", subs.get(subs.get(0).getPosition() == 1 ? 0 : 1).getName());

        list.onBackPressed();
        // Back on the main screen, the session model is deleted from the models list; its links
        // must go with it.
        deleteRow(menu(AppHost.follow(list), R.id.menu_models), R.id.frgModelSession_List, 0);
        assertEquals(0, db().getAllSessionModels().size());
        assertEquals(0, db().getSessionModelSubsessions(hills.getId()).size());
    }

    @Test
    public void aRowOpensItsOwnModelWhileASyncedOneAwaitsDeletion() {
        // Two models with nonzero remote ids (5 and 4).
        for (String name : new String[] { "Alpha", "Beta" }) {
            SessionModel m = new SessionModel();
            m.setName(name);
            m.setRid(name.length());
            db().insertSessionModel(m);
        }
        // The first model returned is marked for deletion; row 0 is then expected to open Beta,
        // not the marked one.
        db().markForDeleteSessionModel(db().getAllSessionModels().get(0).getId());
        Activity edit = row(menu(mainScreen(1), R.id.menu_models), R.id.frgModelSession_List, 0);
        assertEquals("Beta", text(edit, R.id.aSessionModelCreate_etxtName));
    }

    @Test
    public void leavingAnEditUndoesItsRemovalAndAddition() {
        // Links Warm up at 1, Steady at 2 and Sprint at 3.
        long hills = sessionModel("Hills", subsessionModel("Warm up", 5, 600), subsessionModel("Steady", 5, 900),
                subsessionModel("Sprint", 5, 300));
        Activity edit = row(menu(mainScreen(1), R.id.menu_models), R.id.frgModelSession_List, 0);
        // Removes row 1 (Steady), moves Sprint up over Warm up, removes the new row 1 (Warm up),
        // then adds a model; only Sprint and the addition are then shown.
        action(edit, 1, 3);
        action(edit, 1, 1); // the sprint moves up, stored at once
        action(edit, 1, 3);
        edit = row(tap(edit, R.id.aSessionModelCreate_btnAddFromModels), R.id.aListPathSession_ListTrack, 0);
        assertEquals(2, ((ListView) edit.findViewById(R.id.aSessionModelCreate_listSubsessions)).getCount());
        edit.onBackPressed();
        String model = "";
        for (SessionModelSubsession sub : db().getSessionModelSubsessions(hills)) {
            model += sub.getName() + " " + sub.getPosition() + " " + sub.getRemoving() + ", ";
        }
        // After back, both removals and the addition are undone and the move is kept: Sprint and
        // Warm up have traded positions 1 and 3, and Steady still holds 2.
        assertEquals("Sprint 1 0, Steady 2 0, Warm up 3 0, ", model);
    }

    /**
     * Seconds per day, and a fixed base time in seconds for the program tests.
     */
    private static final long DAY = 86400, T = 1700000000L;

    /**
     * Sets the date pickers days ahead of today, then the time; the returned Calendar keeps the
     * current seconds and milliseconds, which is why the tests compare times at minute precision.
     */
    private static Calendar pickDateTime(Activity screen, int days, int hour, int minute) {
        Calendar when = Calendar.getInstance();
        when.add(Calendar.DATE, days);
        screen.findViewById(R.id.aSessionFromModel_etxtSelectDate).performClick();
        ((DatePickerDialog) dialog()).updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DATE));
        ok(DialogInterface.BUTTON_POSITIVE);
        screen.findViewById(R.id.aSessionFromModel_etxtSelectTime).performClick();
        ((TimePickerDialog) dialog()).updateTime(hour, minute);
        ok(DialogInterface.BUTTON_POSITIVE);
        when.set(Calendar.HOUR_OF_DAY, hour);
        when.set(Calendar.MINUTE, minute);
        return when;
    }

    @Test
    public void aSessionScheduledFromAModelShowsInTheCalendarIsMovedAndDeleted() {
        sessionModel("Hills", subsessionModel("Warm up", 5, 600), subsessionModel("Climb", 1, 480));
        Activity calendar = menu(mainScreen(1), R.id.menu_calendar);
        // Row 0 of the model list is Hills.
        Activity schedule = row(menu(calendar, R.id.calendar_menu_add_session), R.id.aListPathSession_ListTrack, 0);
        Calendar when = pickDateTime(schedule, 1, 18, 30);
        calendar = tap(schedule, R.id.aSessionFromModel_btnSave);
        assertTrue(AppHost.visibleTexts(calendar).containsAll(java.util.Arrays.asList("Hills", "18:30")));
        Session hills = db().getSession(db().getAllScheduledSessionIDs(0, 0).get(0));
        // A session scheduled from a model gets type 10, the manual type used by scheduled().
        assertEquals(10, hills.getSessionType());
        // Milliseconds / 60000 and seconds / 60 both give whole minutes since the epoch.
        assertEquals(when.getTimeInMillis() / 60000, hills.getStartScheduled() / 60);
        assertEquals(2, db().getSubsessionsBySessionID(hills.getId()).size());

        // Tapping the calendar row reopens the scheduling screen, which then moves the session to
        // 07:15 three days ahead.
        schedule = row(calendar, R.id.frgCalendarAllSession_List, 0);
        when = pickDateTime(schedule, 3, 7, 15);
        calendar = tap(schedule, R.id.aSessionFromModel_btnSave);
        assertEquals(when.getTimeInMillis() / 60000, db().getSession(hills.getId()).getStartScheduled() / 60);
        assertTrue(AppHost.visibleTexts(calendar).contains("07:15"));

        // The session is deleted from the Manual tab.
        tapText(calendar, "Manual");
        deleteRow(calendar, R.id.frgCalendarManualSession_List, 0);
        assertNull(db().getSession(hills.getId()));
    }

    @Test
    public void aSessionScheduledAtMidnightKeepsThatTime() {
        sessionModel("Hills", subsessionModel("Warm up", 5, 600));
        Activity calendar = menu(mainScreen(1), R.id.menu_calendar);
        Activity schedule = row(menu(calendar, R.id.calendar_menu_add_session), R.id.aListPathSession_ListTrack, 0);
        pickDateTime(schedule, 1, 18, 30);
        // A second pick of 00:00 over an earlier 18:30 has to show and store midnight and not keep
        // the earlier time.
        Calendar when = pickDateTime(schedule, 1, 0, 0);
        assertEquals("00:00", text(schedule, R.id.aSessionFromModel_etxtSelectTime));
        tap(schedule, R.id.aSessionFromModel_btnSave);
        Session hills = db().getSession(db().getAllScheduledSessionIDs(0, 0).get(0));
        assertEquals(when.getTimeInMillis() / 60000, hills.getStartScheduled() / 60);
    }

    @Test
    public void theSchedulingHelpStaysOpenWhenTheScreenIsRecreated() {
        sessionModel("Hills", subsessionModel("Warm up", 5, 600));
        Activity calendar = menu(mainScreen(1), R.id.menu_calendar);
        Activity schedule = row(menu(calendar, R.id.calendar_menu_add_session), R.id.aListPathSession_ListTrack, 0);
        tap(schedule, R.id.aSessionFromModel_btnHelpDate);
        AlertDialog help = dialog();
        String text = ((TextView) help.findViewById(R.id.dHelper_lblHelpContent)).getText().toString();
        schedule.recreate();
        AlertDialog again = dialog();
        // The dialog shown after recreation is a new instance, showing the same help text.
        assertTrue(again != help && again.isShowing());
        assertEquals(text, ((TextView) again.findViewById(R.id.dHelper_lblHelpContent)).getText().toString());
    }

    @Test
    public void aDeletionConfirmedOnceTheScreenIsRecreatedDeletesAndReloadsItsTab() {
        // Two manual sessions, one and two hours ahead, each with a single 600 s part.
        long first = scheduled(10, -1, now() + 3600, 0, 600);
        long second = scheduled(10, -1, now() + 7200, 0, 600);
        Activity calendar = menu(mainScreen(2), R.id.menu_calendar);
        // Row 0 of the All tab holds the earlier session, first.
        askDelete(calendar, R.id.frgCalendarAllSession_List, 0);
        calendar = confirmRecreated(calendar);
        assertNull(db().getSession(first));
        // After the deletion the list shows one row, so the tab was reloaded in the recreated
        // screen.
        assertEquals(1, ((ListView) calendar.findViewById(R.id.frgCalendarAllSession_List)).getCount());
        tapText(calendar, "Manual");
        askDelete(calendar, R.id.frgCalendarManualSession_List, 0);
        calendar = confirmRecreated(calendar);
        assertNull(db().getSession(second));
        assertEquals(0, ((ListView) calendar.findViewById(R.id.frgCalendarManualSession_List)).getCount());

        // The same check on the subsession models tab.
        long block = subsessionModel("Block", 5, 600);
        Activity models = menu(mainScreen(2), R.id.menu_models);
        tapText(models, "Subsessions");
        askDelete(models, R.id.frgModelSubsession_List, 0);
        models = confirmRecreated(models);
        assertNull(db().getSubsessionModel(block));
        assertEquals(0, ((ListView) models.findViewById(R.id.frgModelSubsession_List)).getCount());
    }

    @Test
    public void theBikeIsChosenForACalendarSessionOnceTheScreenIsRecreated() {
        Equipment gravel = new Equipment();
        gravel.setName("Gravel");
        gravel.setAvailable(2);
        long gravelId = Long.parseLong(db().insertEquipment(gravel).getLastPathSegment());
        // A manual session starting in a minute.
        long ride = scheduled(10, -1, now() + 60, 0, 600);
        Activity calendar = tap(tap(mainScreen(2), R.id.aTraining_btnTrainingList), R.id.aTrainingType_layManualTraining);
        // Tapping the row starts nothing and shows the bike picker instead.
        assertNull(row(calendar, R.id.frgCalendarManualSession_List, 0));
        calendar.recreate();
        AlertDialog picker = dialog();
        ((Spinner) picker.findViewById(R.id.dEquipment_spnrEquip)).setSelection(1);
        // Advances the looper clock by a second before confirming, so delayed work can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ok(AlertDialog.BUTTON_POSITIVE);
        // The activity is followed from the picker's owner, the recreated screen, not from the one
        // that was destroyed.
        Activity main = AppHost.follow(picker.getOwnerActivity());
        assertEquals(ride, main.getIntent().getLongExtra("SessionId", -1));
        assertEquals(gravelId, main.getIntent().getIntExtra("Equipment", 0));
    }

    /**
     * No activity started and the web layout visible means that the pay dialog appeared;
     * dismissing it keeps the next check from reading it again.
     */
    private static void assertPayDialog(Activity next) {
        assertNull(next);
        assertEquals(View.VISIBLE, dialog().findViewById(R.id.dPay_layWeb).getVisibility());
        dialog().dismiss();
    }

    @Test
    public void belowLevelOneTheCalendarAndModelsShowThePayDialog() {
        Activity main = mainScreen(0);
        assertPayDialog(menu(main, R.id.menu_calendar));
        assertPayDialog(menu(main, R.id.menu_models));
        Activity types = tap(main, R.id.aTraining_btnTrainingList);
        assertPayDialog(tap(types, R.id.aTrainingType_layManualTraining));
        assertPayDialog(tap(types, R.id.aTrainingType_layAutomaticTraining));
    }

    // A program of four sessions two days apart: the first two done, the third chosen late.
    private long[] program() {
        // Sessions at T, T+2d, T+4d and T+6d in training 7, type 11, one 60 s part each; the first
        // two are executed.
        long[] ids = new long[4];
        for (int i = 0; i < 4; i++) {
            ids[i] = scheduled(11, 7, T + 2 * i * DAY, i < 2 ? 1 : 0, 60);
        }
        return ids;
    }

    private static CalendarSchedulerActivity automaticCalendar() {
        // Only created, never resumed; the tests call its rescheduling methods directly.
        return Robolectric.buildActivity(CalendarSchedulerActivity.class,
                new Intent().putExtra("SourceActivity", "TrainingAutomaticSelected")).create().get();
    }

    private static long start(long id) {
        return db().getSession(id).getStartScheduled();
    }

    @Test
    public void aLateStartMovesOnlyTheLaterPendingSessions() {
        long[] ids = program();
        // A five-day delay from ids[2]: the executed ids[1] and ids[2] itself keep their times,
        // and ids[3] moves from T+6d to T+11d with its sync time expected at -1.
        automaticCalendar().correctFutureSessionsDueToDelayedExecution(ids[2], (int) (5 * DAY));
        assertEquals(T + 2 * DAY, start(ids[1]));
        assertEquals(T + 4 * DAY, start(ids[2]));
        assertEquals(T + 11 * DAY, start(ids[3]));
        assertEquals(-1, db().getSession(ids[3]).getSyncTime());
    }

    @Test
    public void aLongBreakStartsTheProgramOver() {
        long[] ids = program();
        // With a 20-day break the returned copy lands at T+4d+20d = T+24d, ids[2] four days later
        // at T+28d, and training 7 is expected to hold four sessions.
        long copy = automaticCalendar().rescheduleTrainingProgramDueToDelayedExecution(ids[2], (int) (20 * DAY), 3);
        assertEquals(T + 24 * DAY, start(copy));
        assertEquals(4, db().getSessionsByTrainingId(7, "start_scheduled", true).size());
        assertEquals(T + 28 * DAY, start(ids[2]));
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String subsession() {
        // The current subsession id is read from preferences, where -1 means none, given back as
        // null.
        long id = PrefUtils.getLong(AppHost.app(), R.string.recording_subsession_id_key, -1);
        return id == -1 ? null : db().getSubsession(id).getName();
    }

    /** Lets real time pass, and the main looper's clock with it (the recording's timers run in real time). */
    private static void sleep(long ms) {
        // Steps of 50 ms, each a real sleep followed by advancing the main looper by 50 ms; the
        // total rounds up to a multiple of 50, and 0 or less does nothing. An interruption fails
        // the test.
        for (long t = 0; t < ms; t += 50) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private static void awaitSubsession(String name, long ms) {
        // Polls every 100 ms until the named subsession is current or ms has passed, then asserts
        // the name.
        for (long t = 0; t < ms && !name.equals(subsession()); t += 100) {
            sleep(100);
        }
        assertEquals(name, subsession());
    }

    /** Drags the lock slider from its middle to its right end. */
    private static void unlock(Activity main) {
        View bar = main.findViewById(R.id.activity_main_sbUnlock);
        long t = SystemClock.uptimeMillis();
        // Five events at 45, 55, 65, 75 and 85 percent of the track: down at 45, up at 85, moves
        // in between, with event times t+p ms. For a 200 px track with no padding, 45 percent is x
        // = 90.
        for (int p = 45; p <= 85; p += 10) {
            int action = p == 45 ? MotionEvent.ACTION_DOWN : p == 85 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * p / 100f;
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t + p, action, x, bar.getHeight() / 2f, 0));
        }
        AppHost.idle();
    }

    /** Taps a button twice, the second time to confirm while it flashes. */
    private static void confirm(Activity main, int id) {
        // The second tap comes 300 ms after the first, and the extra 600 ms lets the action take
        // effect.
        main.findViewById(id).performClick();
        sleep(300);
        main.findViewById(id).performClick();
        sleep(600);
    }

    @Test
    public void aManualSessionStartsFromTheCalendarAndStepsThroughItsSubsessions() {
        // Four parts of 2, 600, 6 and 600 s; the 2 s first part lets Part 2 begin within the wait
        // below.
        scheduled(10, -1, now() + 60, 0, 2, 600, 6, 600);
        // Location permission, free storage, a GPS fix and a profile weight are set before the
        // session is started.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        AppHost.gpsFix(46.0037, 8.9511, 273, 0);
        PrefUtils.setFloat(AppHost.app(), R.string.settings_profile_user_weight_kg_key, 70);
        AppHost.playServices();
        Activity calendar = tap(tap(mainScreen(1), R.id.aTraining_btnTrainingList), R.id.aTrainingType_layManualTraining);
        Activity main = row(calendar, R.id.frgCalendarManualSession_List, 0);
        // The main screen is started with PathType 10, the manual type.
        assertEquals(10, main.getIntent().getIntExtra("PathType", 0));

        main.findViewById(R.id.activity_main_btnRecStop).performClick();
        awaitSubsession("Part 2", 30000);
        // The slider is unlocked before the Jump and Stay buttons are used.
        unlock(main);
        // Jump: the long second part ends at once
        confirm(main, R.id.activity_main_btnSpecJump);
        awaitSubsession("Part 3", 3000);
        // Marks when Part 3 began, for the wait further down.
        long third = System.currentTimeMillis();
        // Stay: the third part outlasts its 6 seconds
        confirm(main, R.id.activity_main_btnSpecStay);
        assertEquals(3, PrefUtils.getInt(AppHost.app(), R.string.recording_current_subsession_state_key, 0));
        // Waits until 7.5 s after Part 3 began, past its 6 s, and Part 3 must still be current
        // because of Stay.
        sleep(third + 7500 - System.currentTimeMillis());
        assertEquals("Part 3", subsession());
        confirm(main, R.id.activity_main_btnSpecJump);
        awaitSubsession("Part 4", 3000);
        // Recording is still running after the last jump.
        assertEquals(true, AppHost.service(TrainingRecordingService.class).isRecording());
    }

    @Test
    public void anAutomaticSessionStartedLateRepeatsTheLastDoneOneFirst() {
        // The late session was due six days and one hour ago; the executed one two days before it,
        // the next one two days after it.
        long start = now() - 6 * DAY - 3600;
        long done = scheduled(11, 7, start - 2 * DAY, 1, 300, 300);
        long late = scheduled(11, 7, start, 0, 600);
        long next = scheduled(11, 7, start + 2 * DAY, 0, 600);
        Activity calendar = tap(tap(mainScreen(1), R.id.aTraining_btnTrainingList), R.id.aTrainingType_layAutomaticTraining);
        row(calendar, R.id.frgCalendarAutomaticSession_List, 0);
        // The message must be the short-delay text before it is confirmed.
        assertEquals(AppHost.app().getString(R.string.calendar_delay_short_dialog_body),
                shadowOf(dialog()).getMessage().toString());
        ok(DialogInterface.BUTTON_POSITIVE);

        Activity main = AppHost.follow(calendar);
        assertEquals(11, main.getIntent().getIntExtra("PathType", 0));
        Session copy = db().getSession(main.getIntent().getLongExtra("SessionId", -1));
        // The copy of the executed session, with its two parts, is scheduled at start+6d, one hour
        // ago; the late and next sessions each move eight days later, and the executed one stays
        // where it was.
        assertEquals(start + 6 * DAY, copy.getStartScheduled());
        assertEquals(2, db().getSubsessionsBySessionID(copy.getId()).size());
        assertEquals(start + 8 * DAY, db().getSession(late).getStartScheduled());
        assertEquals(start + 10 * DAY, db().getSession(next).getStartScheduled());
        assertEquals(start - 2 * DAY, db().getSession(done).getStartScheduled());
    }
}
