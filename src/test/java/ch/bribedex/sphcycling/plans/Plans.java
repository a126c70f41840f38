package ch.bribedex.sphcycling.plans;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import ch.bribedex.sphcycling.AppHost;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.content.Session;
import ch.bribedex.sphcycling.content.SessionModel;
import ch.bribedex.sphcycling.content.SessionModelSubsession;
import ch.bribedex.sphcycling.content.Subsession;
import ch.bribedex.sphcycling.content.SubsessionModel;
import ch.bribedex.sphcycling.content.TDTrainerProviderUtils;
import ch.bribedex.sphcycling.util.PrefUtils;

import org.robolectric.shadows.ShadowDialog;

/** What a rider does on the training-plan screens, for the tests of this package. */
final class Plans {
    private Plans() {
    }

    static TDTrainerProviderUtils db() {
        return TDTrainerProviderUtils.Factory.get(AppHost.app());
    }

    private static long id(android.net.Uri uri) {
        return Long.parseLong(uri.getLastPathSegment());
    }

    /** Data as earlier jobs leave it: a subsession model (type 1 between 140 and 160 bpm). */
    static long subsessionModel(String name, int type, int seconds) {
        SubsessionModel m = new SubsessionModel();
        m.setName(name);
        m.setDescription("-");
        m.setSubsessionType(type);
        m.setSubsessionValueMin(type == 1 ? 140 : 0);
        m.setSubsessionValueMax(type == 1 ? 160 : 0);
        m.setDuration(seconds);
        return id(db().insertSubsessionModel(m));
    }

    /** A session model of subsession models, in order. */
    static long sessionModel(String name, long... subsessionModels) {
        SessionModel model = new SessionModel();
        model.setName(name);
        long id = id(db().insertSessionModel(model));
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

    /** A scheduled session (type 10 manual, 11 automatic) with free subsessions "Part n" of the given seconds. */
    static long scheduled(int type, long trainingId, long start, int executed, int... seconds) {
        Session s = new Session(trainingId, start);
        s.setSessionType(type);
        s.setAutomatic(type == 11 ? 1 : 0);
        s.setExecuted(executed);
        s.setSessionName("Intervals");
        s.setPathId(-1);
        long id = id(db().insertSession(s));
        s.setId(id);
        for (int i = 0; i < seconds.length; i++) {
            Subsession sub = new Subsession();
            sub.setSessionId(id);
            sub.setName("Part " + (i + 1));
            sub.setDescription("-");
            sub.setSubsessionType(5);
            sub.setDurationExpected(seconds[i]);
            sub.setPosition(i + 1);
            long subId = id(db().insertSubsession(sub));
            s.setFirstIdSub(i == 0 ? subId : s.getFirstIdSub());
            s.setLastIdSub(subId);
        }
        db().updateSession(s);
        return id;
    }

    /** The recording screen, reached from the splash by an account of the given level. */
    static Activity main(int level) {
        PrefUtils.setString(AppHost.app(), R.string.settings_profile_account_username_key, "rider@example.org");
        PrefUtils.setInt(AppHost.app(), R.string.settings_profile_user_account_level_key, level);
        AppHost.chargedBattery();
        Activity splash = AppHost.launch();
        splash.findViewById(R.id.aSplash_EntranceLayout).performClick();
        return AppHost.follow(splash);
    }

    static Activity menu(Activity screen, int itemId) {
        shadowOf(screen).clickMenuItem(itemId);
        AppHost.idle();
        return AppHost.follow(screen);
    }

    static Activity follow(Activity screen) {
        return AppHost.follow(screen);
    }

    static Activity tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
        AppHost.idle();
        return AppHost.follow(screen);
    }

    /** Taps the view that shows a text, or the nearest clickable one around it (a tab). */
    static void tapText(Activity screen, String text) {
        View view = findText(screen.getWindow().getDecorView(), text);
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        AppHost.idle();
    }

    private static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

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
        screen.findViewById(field).performClick();
        AlertDialog picker = dialog();
        ((TextView) picker.findViewById(R.id.dialogMinSecPicker_txtMinutes)).setText(min);
        ((TextView) picker.findViewById(R.id.dialogMinSecPicker_txtSeconds)).setText(sec);
        ok(DialogInterface.BUTTON_POSITIVE);
    }

    static Activity row(Activity screen, int listId, int position) {
        ListView list = (ListView) screen.findViewById(listId);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        AppHost.idle();
        return AppHost.follow(screen);
    }

    /** Long-presses a row and taps Delete in the action bar that opens. */
    static void deleteRow(Activity screen, int listId, int position) {
        ListView list = (ListView) screen.findViewById(listId);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list), position, 0);
        AppHost.idle();
        find(screen.getWindow().getDecorView(), screen.getString(R.string.various_delete)).performClick();
    }

    private static View find(View view, String description) {
        if (view.isShown() && description.equals(view.getContentDescription())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), description);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
