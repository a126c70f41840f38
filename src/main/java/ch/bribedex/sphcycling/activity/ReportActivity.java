package ch.bribedex.sphcycling.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import ch.bribedex.sphcycling.Constants;
import ch.bribedex.sphcycling.Log;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.content.CircuitLap;
import ch.bribedex.sphcycling.content.Session;
import ch.bribedex.sphcycling.content.TDTrainerProviderUtils;
import ch.bribedex.sphcycling.fragment.StaticChartFragment;
import ch.bribedex.sphcycling.fragment.StaticSummaryFragment;
import ch.bribedex.sphcycling.util.NumericUtils;
import ch.bribedex.sphcycling.util.PrefUtils;
import ch.bribedex.sphcycling.util.StringUtils;
import ch.bribedex.sphcycling.util.SyncUtils;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * An activity used for the Report page.<br/>
 * <br/>
 * Depending on the requested view, the page shows one of 2 Fragments:
 * <ul>
 *     <li>{@link ch.bribedex.sphcycling.fragment.StaticChartFragment StaticChartFragment}</li>
 *     <li>{@link ch.bribedex.sphcycling.fragment.StaticSummaryFragment StaticSummaryFragment}</li>
 * </ul>
 */
public class ReportActivity extends SherlockFragmentActivity
        implements TextToSpeech.OnInitListener {

    /**
     * The Log_TAG
     */
    private static final String TAG = "SPH." + ReportActivity.class.getSimpleName();
    /**
     * Permitted values for the save of the report entries done by the used and verified by the method {@link ReportActivity#saveSessionFields(boolean) saveSessionFields(boolean)}
     */
    static final int SESSION_SAVE_OK = 0;
    /**
     * Failure codes are returned by saveSessionFields in the order they are checked. Callers show
     * a toast for each one and stay on the page.
     */
    static final int SESSION_SAVE_KO_DUPLICATE_NAME = 1;
    static final int SESSION_SAVE_KO_INCOMPLETE = 2;
    static final int SESSION_SAVE_KO_WEIGHT_WRONG = 3;
    /**
     * This activity
     */
    private Activity activity;
    private boolean storicosession = false;
    private boolean mainActivity = false;
    private boolean pathCreate = false;
    private boolean inGps = false;
    private boolean isPlaying = false;
    private boolean isFinishedChanging = false;
    private int counter;
    private String where = null;
    private String namePre = null;
    private String namePost = null;
    private String pathName = "";
    private boolean pathPrivacy = false;
    /**
     * Pre fields hold the values loaded from the session, and Post fields hold the values read
     * back from the form on save. Weights in both are in kilograms.
     */
    private float weightBeforePre = 0;
    private float weightBeforePost = 0;
    private float weightAfterPre = 0;
    private float weightAfterPost = 0;
    private int groundPre = 0;
    private int groundPost = 0;
    private int weatherPre = 0;
    private int weatherPost = 0;
    private int effortRealPre = 0;
    private int effortRealPost = 0;
    private int privacyPre = Constants.PRIVACY_PUBLIC;
    private int privacyPost = Constants.PRIVACY_PUBLIC;
    private long sessionId;
    /**
     * The Units Measure selected by the user
     */
    private int measureUnits;
    private TDTrainerProviderUtils tdtProviderUtils;
    private RelativeLayout layColorBar;

    /**
     * The variables used to have announcements spoken
     */
    private TextToSpeech tts;
    private boolean isSpeechAllowed;
    private AudioManager audioManager;
    private String queuedMessage = "";

    /**
     * The Fragment for the Chart
     */
    private StaticChartFragment fragment;

    /**
     * The Fragment for the summary information
     */
    private StaticSummaryFragment fragmentSummary;
    //The arguments passed to the Fragment
    private Bundle fragmentBundle;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
        activity = this;
        System.gc();

        //Units
        measureUnits = PrefUtils.getInt(activity,R.string.settings_profile_user_measure_units_key,0);
        tdtProviderUtils = TDTrainerProviderUtils.Factory.get(this);

        layColorBar = (RelativeLayout) activity.findViewById(R.id.aReport_colorIndicator);

        //ActionBar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String source = extras.getString("SourceActivity");
            // The source extra is expected whenever extras exist. History, Main and PathCreate are
            // the three recognised sources, and any other value leaves all three flags false.
            if (source.equals("History")) {
                storicosession = true;
                isPlaying = extras.getBoolean("PLAYING");
                inGps = extras.getBoolean("ISGPS");
                counter = extras.getInt("COUNTER");
                where = extras.getString("WHERE");
                sessionId = extras.getLong("ID");

                //ColorBar
                layColorBar.setBackgroundColor(getResources().getColor(R.color.blueBorder));
                //Title
                getSupportActionBar().setTitle(R.string.title_activity_main_history);
            }else if(source.equals("Main")){
                mainActivity = true;
                where = extras.getString("WHERE");
                sessionId = extras.getLong("ID");

                // Both TYPE and RESULT must be present, otherwise no message is queued. For types
                // 10 and 11, RESULT is read but not used.
                if(extras.containsKey("TYPE") && extras.containsKey("RESULT")){
                    int type = extras.getInt("TYPE");
                    int result = extras.getInt("RESULT");
                    switch (type){
                        // For type 6, the result adds a short outcome sentence: 3 for winning, 1
                        // for losing, 2 for drawing, 999 for unknown. Any other result leaves only
                        // the completion sentence.
                        case 6:
                            queuedMessage = getString(R.string.voicemsg_challenge_completed);
                            if(result == 3){
                                queuedMessage =
                                        queuedMessage + " " +getString(R.string.voice_template_add_challenge_winning_short);
                            }else if(result == 1){
                                queuedMessage =
                                        queuedMessage + " " + getString(R.string.voice_template_add_challenge_losing_short);
                            }else if(result == 2){
                                queuedMessage =
                                        queuedMessage + " " + getString(R.string.voice_template_add_challenge_drawing_short);
                            }else if(result == 999){
                                queuedMessage =
                                        queuedMessage + " " + getString(R.string.voice_template_add_challenge_unknown_short);
                            }
                            break;
                        case 10:
                            queuedMessage = getString(R.string.voicemsg_sched_session_completed);
                            break;
                        // Type 11 also announces the next scheduled session of the same training,
                        // or that the table is complete.
                        case 11:
                            queuedMessage = getString(R.string.voicemsg_sched_session_completed)
                                        + " " +retrieveNextScheduledAutoSessionInfo(sessionId);
                            break;
                    }
                }

            } else if(source.equals("PathCreate")){
                sessionId = extras.getLong("ID");
                where = extras.getString("WHERE");
                pathName = extras.getString("PathName");
                pathPrivacy = extras.getBoolean("PathPrivacy");
                pathCreate = true;
                //ColorBar
                layColorBar.setBackgroundColor(getResources().getColor(R.color.greenBorder));
                //Title
                getSupportActionBar().setTitle(R.string.title_activity_path_create);
            }
        }

        // The phone listener is registered before the engine finishes initialising, so call state
        // is known by the time onInit first speaks.
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        //Voice
        tts = new TextToSpeech(this, this);
        isSpeechAllowed = true;
        listenToPhoneState(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        // This runs after the intent extras are read, so after recreation the saved playing,
        // finished and counter values take precedence over the ones passed in the intent.
        if (savedInstanceState != null) {
            isPlaying = savedInstanceState.getBoolean("IsPlayingRotated");
            isFinishedChanging = savedInstanceState.getBoolean("IsFinishedPlayingRotated");
            counter = savedInstanceState.getInt("CounterTimerRotated");
        }

        /* Switch between the 2 different Fragments possible to place here */
        if (where != null) {
            if (where.equals("GRAPH")) {
                FragmentManager fm = getSupportFragmentManager();
                fragment = (StaticChartFragment) fm.findFragmentById(R.id.activity_report_pager);
                fragmentBundle = new Bundle();
                if (storicosession) {
                    fragmentBundle.putString("index", "StoricoSessioni");
                    fragmentBundle.putLong("id", sessionId);
                    fragmentBundle.putBoolean("PLAYING", isPlaying);
                }
                // The chart fragment is added only when the container is empty. After recreation
                // the manager already holds one, so no transaction is made, and the new instance
                // is only kept in the field.
                if (fragment == null) {
                    FragmentTransaction ft = fm.beginTransaction();
                    fragment = (StaticChartFragment) Fragment.instantiate(activity, StaticChartFragment.class.getName(), fragmentBundle);
                    ft.add(R.id.activity_report_pager, fragment);
                    ft.commit();
                } else {
                    fragment = (StaticChartFragment) Fragment.instantiate(activity, StaticChartFragment.class.getName(), fragmentBundle);
                }
            } else if (where.equals("SUMMARY")) {
                // The stored values are kept as the "Pre" baseline. saveSessionFields compares
                // them against the form to decide whether anything needs writing.
                Session session = tdtProviderUtils.getSession(sessionId);
                namePre = session.getSessionName();
                weightBeforePre = session.getWeightBefore();
                weightAfterPre = session.getWeightAfter();
                groundPre = session.getGroundType();
                weatherPre = session.getWeatherType();
                effortRealPre = session.getEffortReal();
                privacyPre = session.getPrivacy();

                FragmentManager fm = getSupportFragmentManager();
                fragmentSummary = (StaticSummaryFragment) fm.findFragmentById(R.id.activity_report_pager);
                fragmentBundle = new Bundle();

                // The index tells the summary fragment which page opened the report. A report from
                // an unknown source gets no index at all, only the id.
                if (storicosession) {
                    fragmentBundle.putString("index", "StoricoSessioni");
                } else if (mainActivity) {
                    fragmentBundle.putString("index", "MainActivity");
                } else if (pathCreate) {
                    fragmentBundle.putString("index", "PathCreate");
                }
                fragmentBundle.putLong("id", sessionId);

                // As with the chart, the summary fragment is added only when the container does
                // not already hold one, so a recreated activity does not stack a second fragment.
                if (fragmentSummary == null) {
                    FragmentTransaction ft = fm.beginTransaction();
                    fragmentSummary = (StaticSummaryFragment) Fragment.instantiate(activity, StaticSummaryFragment.class.getName(), fragmentBundle);
                    ft.add(R.id.activity_report_pager, fragmentSummary);
                    ft.commit();
                } else {
                    fragmentSummary = (StaticSummaryFragment) Fragment.instantiate(activity, StaticSummaryFragment.class.getName(), fragmentBundle);
                }
            }
        }

    }

    //Save the counter and chronometer settings inside the internal Bundle
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys are read back in onCreate to restore playback state after a rotation.
        outState.putInt("CounterTimerRotated", this.counter);
        outState.putBoolean("IsPlayingRotated", this.isPlaying);
        outState.putBoolean("IsFinishedPlayingRotated", this.isFinishedChanging);

    }

    @Override //onBackPressed
    public void onBackPressed() {
        backActivity();
    }

    //region Lifecycle
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        listenToPhoneState(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        //Tries to stop audio services
        if (tts != null) {
            // Speech in progress is stopped before shutdown releases the engine.
            tts.stop();
            // Releases resources used by the TTS engine.
            tts.shutdown();
        }

        super.onDestroy();
    }
    //endregion

    //region DIALOGS

    /**
     * The whole sequence of dialogs used when leaving the {@link ch.bribedex.sphcycling.activity.ReportActivity ReportActivity}
     */
    public void chooseSaveDiscardAndExitFromReport() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Create and show the dialog.
        Fragment prev = fm.findFragmentByTag("dialog");
        if (prev != null) ft.remove(prev);
        ft.addToBackStack(null);
        // Create and show the dialog.
        DialogSaveDiscard dialogSaveOrDiscard = new DialogSaveDiscard();
        dialogSaveOrDiscard.passData(sessionId, tdtProviderUtils);
        dialogSaveOrDiscard.show(ft, "dialog");
    }

    public static class DialogSaveDiscard extends DialogFragment {
        boolean isSavingSessionScheduled = false;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            AlertDialog.Builder deletDialog = new AlertDialog.Builder(getActivity());
            deletDialog.setTitle(R.string.delete_dialog_session_title);
            deletDialog.setMessage(R.string.delete_dialog_session_message);
            if (savedInstanceState != null)
                this.isSavingSessionScheduled = savedInstanceState.getBoolean("IsSavingSessionScheduled");

            deletDialog.setPositiveButton(getResources().getText(R.string.various_save), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    int result = 0;
                    // saveSessionFields(true) starts MainActivity and finishes this activity only
                    // when it succeeds. On any failure the user stays on the report with a toast.
                    result = ((ReportActivity)getActivity()).saveSessionFields(true);

                    switch (result) {
                        case ReportActivity.SESSION_SAVE_OK:
                            dialog.dismiss();
                            break;
                        case ReportActivity.SESSION_SAVE_KO_DUPLICATE_NAME:
                            Toast.makeText((ReportActivity)getActivity(), R.string.various_duplicated_entry, Toast.LENGTH_SHORT).show();
                            break;
                        case ReportActivity.SESSION_SAVE_KO_INCOMPLETE:
                            Toast.makeText((ReportActivity)getActivity(), R.string.various_incomplete_entry, Toast.LENGTH_SHORT).show();
                            break;
                        case ReportActivity.SESSION_SAVE_KO_WEIGHT_WRONG:
                            Toast.makeText((ReportActivity)getActivity(), R.string.various_wrong_entry, Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            break;
                    }
                }
            });
            // Scheduled sessions can only be saved
            if (!this.isSavingSessionScheduled) {
                deletDialog.setNegativeButton(getResources().getText(R.string.various_discard), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        ((ReportActivity)getActivity()).discardSession();

                        dialog.dismiss();
                    }
                });
            }


            return deletDialog.create();
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putBoolean("IsSavingSessionScheduled", this.isSavingSessionScheduled);
        }

        public void passData(long sessionId, TDTrainerProviderUtils tdtProviderUtils) {
            Session savingSession = tdtProviderUtils.getSession(sessionId);
            // Sessions of type 10 or 11 get no Discard button. This must be called before show(),
            // because onCreateDialog reads the flag when it builds the buttons.
            this.isSavingSessionScheduled = (savingSession.getSessionType() == 11
                    || savingSession.getSessionType() == 10);
        }
    }

    /**
     * The dialog used to confirm the choice made
     */
    public void directlyDiscardAndExitFromReport() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Create and show the dialog.
        Fragment prev = fm.findFragmentByTag("dialog");
        if (prev != null) ft.remove(prev);
        ft.addToBackStack(null);
        // Create and show the dialog.
        new DialogConfirmDiscard().show(ft, "dialog");
    }

    public static class DialogConfirmDiscard extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            AlertDialog.Builder deletDialog = new AlertDialog.Builder(getActivity());
            deletDialog.setTitle(R.string.delete_dialog_session_title);
            deletDialog.setMessage(R.string.delete_dialog_session_discard_message);

            deletDialog.setPositiveButton(getResources().getText(R.string.various_discard), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    ((ReportActivity)getActivity()).discardSession();
                }
            });
            deletDialog.setNegativeButton(getResources().getText(R.string.various_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });

            return deletDialog.create();
        }
    }

    /**
     * Saves the session fields and returns to the MainActivity
     */
    public void directlySaveAndExitFromReport() {
        // Save directly
        saveSessionFields(true);
    }
    //endregion

    //region SESSIONS METHODS

    /**
     * The Activity to go back.<br/>
     * <p>
     * Coming from the history, the session fields are saved before returning to the
     * {@link ch.bribedex.sphcycling.activity.MainHistoryActivity MainHistoryActivity}; coming from the
     * {@link ch.bribedex.sphcycling.activity.MainActivity MainActivity}, the user chooses whether to save or discard;
     * coming from the path creation, it returns to the {@link ch.bribedex.sphcycling.activity.PathCreateActivity PathCreateActivity}.
     * </p>
     */
    public void backActivity() {
        int result = 0;
        if (storicosession) {
            // From history, the save does not go to MainActivity. On success it returns to the
            // history page with the playing, GPS and counter state restored. On failure the user
            // stays here.
            result = saveSessionFields(false);

            switch (result) {
                case ReportActivity.SESSION_SAVE_OK:
                    // Intent
                    Intent intentBack = new Intent(activity, MainHistoryActivity.class);
                    intentBack.putExtra("ID", sessionId);
                    intentBack.putExtra("FROM", "CHART");
                    intentBack.putExtra("ISGPS", inGps);
                    intentBack.putExtra("COUNTER", counter);
                    intentBack.putExtra("PLAYING", isPlaying);
                    activity.startActivity(intentBack);
                    activity.finish();
                    break;
                case ReportActivity.SESSION_SAVE_KO_DUPLICATE_NAME:
                    Toast.makeText(activity, R.string.various_duplicated_entry, Toast.LENGTH_SHORT).show();
                    break;
                case ReportActivity.SESSION_SAVE_KO_INCOMPLETE:
                    Toast.makeText(activity, R.string.various_incomplete_entry, Toast.LENGTH_SHORT).show();
                    break;
                case ReportActivity.SESSION_SAVE_KO_WEIGHT_WRONG:
                    Toast.makeText(activity, R.string.various_wrong_entry, Toast.LENGTH_SHORT).show();
                    break;
            }
        } else if (mainActivity) {
            //If the user creates a Session, we go into the typical workflow
            chooseSaveDiscardAndExitFromReport();
        } else if (pathCreate) {
            // Leaving toward path creation saves nothing. The path name and privacy are handed
            // back so that page can resume.
            Intent intent = new Intent(activity, PathCreateActivity.class);
            intent.putExtra("ID", sessionId);
            intent.putExtra("PathName", pathName);
            intent.putExtra("PathPrivacy", pathPrivacy);
            activity.startActivity(intent);
            activity.finish();
        }
    }

    /**
     * The method used to save the user entries inside the {@link ch.bribedex.sphcycling.activity.ReportActivity Report Page} only IF IS CORRECT and FILLED
     *
     * @param returnToMain Whether to go back to the {@link ch.bribedex.sphcycling.activity.MainActivity MainActivity}
     *                     after saving
     * @return One of the SESSION_SAVE_* values
     */
    private int saveSessionFields(boolean returnToMain) {
        EditText txtSessionName;
        EditText txtWeightBefore;
        EditText txtWeightAfter;
        int result = 0;

        /* Testing if it contains right values*/
        if (where.equals("SUMMARY")){
            Session session = tdtProviderUtils.getSession(sessionId);
            txtSessionName = (EditText) findViewById(R.id.frgStaticSummary_eTxtSessionName);
            String strSessionName = txtSessionName.getText().toString();
            // An empty name falls back to the start time formatted as day-month-year and time.
            // getStartReal is in seconds, so it is scaled to milliseconds first.
            if (strSessionName.isEmpty())
                namePost = StringUtils.formatTimestampAsDMYHMS(session.getStartReal()*1000L);
            else
                namePost = strSessionName;
            // The duplicate check runs only when the name has changed, so re-saving a session
            // under its own stored name is not reported as a clash with itself.
            if (!namePre.equals(namePost)) {
                //If I have ONLY MADE A MODIFICATION and there is a duplicate name
                result = tdtProviderUtils.checkSessionNameForDuplicates(namePost) ? SESSION_SAVE_KO_DUPLICATE_NAME : SESSION_SAVE_OK;
            }
            //Return value to the outside. It's either ok or otherwise it must be treated upstream
            if (result != SESSION_SAVE_OK)
                return result;

            txtWeightBefore = (EditText) findViewById(R.id.frgStaticSummary_eTxtSessionWeightBefore);
            String strWeightBefore = txtWeightBefore.getText().toString();
            if (strWeightBefore.isEmpty())
                weightBeforePost = 0;
            else {
                try {
                    if (measureUnits == 0)
                        weightBeforePost = Float.parseFloat(strWeightBefore);
                    else
                        weightBeforePost = Float.parseFloat(strWeightBefore) * 0.45359236F;
                } catch (NumberFormatException e) {
                    return SESSION_SAVE_KO_WEIGHT_WRONG;
                }
                // Weights are stored in kilograms. With measureUnits other than 0 the input is
                // taken as pounds and multiplied by 0.45359236, so 150 lb is stored as about 68.04
                // kg. Anything outside 40 to 200 kg is rejected: 90 lb (40.82 kg) passes, while 85
                // lb (38.56 kg) fails. An entry of exactly 0 passes, just like an empty field.
                result = (weightBeforePost > 200 || weightBeforePost < 40) && !(weightBeforePost == 0) ? SESSION_SAVE_KO_WEIGHT_WRONG : SESSION_SAVE_OK;
            }
            //Return value to the outside. It's either ok or otherwise it must be treated upstream
            if (result != SESSION_SAVE_OK )
                return result;

            txtWeightAfter = (EditText) findViewById(R.id.frgStaticSummary_eTxtSessionWeightAfter);
            String strWeightAfter = txtWeightAfter.getText().toString();
            if (strWeightAfter.isEmpty())
                weightAfterPost = 0;
            else {
                try {
                    if (measureUnits == 0)
                        weightAfterPost = Float.parseFloat(strWeightAfter);
                    else
                        weightAfterPost = Float.parseFloat(strWeightAfter) * 0.45359236F;
                } catch (NumberFormatException e) {
                    return SESSION_SAVE_KO_WEIGHT_WRONG;
                }
                result = (weightAfterPost > 200 || weightAfterPost < 40) && !(weightAfterPost == 0) ? SESSION_SAVE_KO_WEIGHT_WRONG : SESSION_SAVE_OK;
            }
            //Return value to the outside. It's either ok or otherwise it must be treated upstream
            if (result != SESSION_SAVE_OK )
                return result;

            weatherPost = retrieveCurrentWeather();
            groundPost = retrieveCurrentGround();
            effortRealPost = retrieveCurrentEffort();

            // A zero in any of the three selections marks the entry as incomplete.
            if (effortRealPost == 0||weatherPost == 0 ||groundPost == 0 )
                result = SESSION_SAVE_KO_INCOMPLETE;
             //Return value to the outside. It's either ok or otherwise it must be treated upstream
            if (result != SESSION_SAVE_OK )
                return result;

            CheckBox cBoxPrivacy;
            cBoxPrivacy = (CheckBox) findViewById(R.id.frgStaticSummary_cbShare);
            privacyPost = cBoxPrivacy.isChecked() ? Constants.PRIVACY_PUBLIC : Constants.PRIVACY_PRIVATE;


            //If the record has been modified
            if (!namePost.equals(namePre) || weightBeforePost != weightBeforePre || weightAfterPost != weightAfterPre || groundPost != groundPre ||
                    weatherPost != weatherPre || effortRealPost != effortRealPre || privacyPost != privacyPre) {
                session.setSessionName(namePost);
                session.setWeightBefore(weightBeforePost);
                session.setWeightAfter(weightAfterPost);
                session.setEffortReal(effortRealPost);
                session.setGroundType(groundPost);
                session.setWeatherType(weatherPost);
                session.setPrivacy(privacyPost);
                session.setSyncTime(-1L);
                tdtProviderUtils.updateSession(session);
            }
            SyncUtils.downloadSessionPreviewIfNeeded(activity, session.getId());
            if(returnToMain){
                Intent intent = new Intent(activity, MainActivity.class);
                intent.putExtra("FromActivity",ReportActivity.class.getSimpleName());
            activity.startActivity(intent);
            activity.finish();}
        }
        return result;
    }

    //Choice to discard the session
    private void discardSession() {
        // The session is first marked for deletion and then deleted, before returning to
        // MainActivity.
        tdtProviderUtils.markForDeleteSession(sessionId);
        tdtProviderUtils.executeDeleteSession(sessionId);

        Intent intent = new Intent(activity, MainActivity.class);
        activity.startActivity(intent);
        activity.finish();
    }

    /*Reads the weather chosen in the summary*/
    private int retrieveCurrentWeather() {
        RadioButton rbWeatherSunny, rbWeatherVariable, rbWeatherCloudy, rbWeatherRainy, rbWeatherStormy, rbWeatherFoggy, rbWeatherSnowy;
        rbWeatherSunny = (RadioButton) findViewById(R.id.frgStaticSummary_weatherSunny);
        rbWeatherVariable = (RadioButton) findViewById(R.id.frgStaticSummary_weatherVariable);
        rbWeatherCloudy = (RadioButton) findViewById(R.id.frgStaticSummary_weatherCloudy);
        rbWeatherRainy = (RadioButton) findViewById(R.id.frgStaticSummary_weatherRainy);
        rbWeatherStormy = (RadioButton) findViewById(R.id.frgStaticSummary_weatherStormy);
        rbWeatherFoggy = (RadioButton) findViewById(R.id.frgStaticSummary_weatherFoggy);
        rbWeatherSnowy = (RadioButton) findViewById(R.id.frgStaticSummary_weatherSnowy);

        // With no button checked, the value is 2, which is the same code as Variable. The codes
        // run from 1 (Sunny) to 7 (Snowy).
        int tempWeather = 2;
        if (rbWeatherSunny.isChecked()) {
            tempWeather = 1;
        } else if (rbWeatherVariable.isChecked()) {
            tempWeather = 2;
        } else if (rbWeatherCloudy.isChecked()) {
            tempWeather = 3;
        } else if (rbWeatherRainy.isChecked()) {
            tempWeather = 4;
        } else if (rbWeatherStormy.isChecked()) {
            tempWeather = 5;
        } else if (rbWeatherFoggy.isChecked()) {
            tempWeather = 6;
        } else if (rbWeatherSnowy.isChecked()) {
            tempWeather = 7;
        }

        return tempWeather;
    }


    /*Reads the ground type chosen in the summary*/
    private int retrieveCurrentGround() {
        RadioButton rbGroundRoad, rbGroundGravel, rbGroundMixed;
        rbGroundRoad = (RadioButton) findViewById(R.id.frgStaticSummary_groundRoad);
        rbGroundGravel = (RadioButton) findViewById(R.id.frgStaticSummary_groundGravel);
        rbGroundMixed = (RadioButton) findViewById(R.id.frgStaticSummary_groundMixed);

        // With no button checked, the value is 1, which is the same code as Mixed. Road is 2 and
        // Gravel is 3.
        int tempGround = 1;
        if (rbGroundRoad.isChecked()) {
            tempGround = 2;
        } else if (rbGroundGravel.isChecked()) {
            tempGround = 3;
        } else if (rbGroundMixed.isChecked()) {
            tempGround = 1;
        }

        return tempGround;
    }

    /*Reads the effort chosen in the summary; no selection counts as 5*/
    private int retrieveCurrentEffort() {
        Spinner spnrEffort;

        int effort = 0;
        spnrEffort = (Spinner) findViewById(R.id.frgStaticSummary_spnrEffort);
        effort = spnrEffort.getSelectedItemPosition();
        // The spinner's first position is stored as effort 5, so the stored effort is never 0.
        if (effort == 0)
            effort = 5;

        return effort;
    }

    private String retrieveNextScheduledAutoSessionInfo(long sessionId) {
        String s;
        Session session = tdtProviderUtils.getSession(sessionId);
        // An unknown session id gives an empty string, so the completion message is still spoken
        // on its own.
        if (session == null) {
            s = "";
        } else {
            //Get the list of Session (Workout) associated with the Training
            List<Session> list = this.tdtProviderUtils.getSessionsByTrainingId(session.getTrainingId(), "start_scheduled", true);

            // A null list gives an empty string. An empty list announces that the table is
            // complete. Otherwise element 0 is treated as the next scheduled session.
            if (list == null)
                s = "";
            else if (list.size() > 0) {
                // The next scheduled session is AT POSITION ZERO into the list
                long nextSessionStartScheduled = list.get(0).getStartScheduled();
                Calendar nextSessionCal = Calendar.getInstance();
                // getStartScheduled is in seconds. Multiplying by 1000.0 gives the milliseconds
                // that Calendar expects.
                nextSessionCal.setTimeInMillis(Math.round(nextSessionStartScheduled * 1000.0));
                // Calendar.MONTH is zero-based (January = 0), so after adding 1, January reads
                // index 1 of months_array.
                int currentMonth = nextSessionCal.get(Calendar.MONTH) + 1;
                int currentDayOfMonth = nextSessionCal.get(Calendar.DAY_OF_MONTH);
                String[] monthArray = getResources().getStringArray(R.array.months_array);
                s = getString(R.string.calendar_audio_next_session, currentDayOfMonth, monthArray[currentMonth]);
            } else {
                s = getString(R.string.calendar_audio_table_complete);
            }
        }
        return s;
    }
    //endregion

    //region CRONOMETER
    public int getCounter() {
        return this.counter;
    }

    public void setCounter(int counter) {
        this.counter = counter;
    }

    public boolean isPlaying() {
        return this.isPlaying;
    }

    /**
     * The finished flag is stored only so it survives recreation through onSaveInstanceState.
     */
    public void setPlaying(boolean isPlaying, boolean isFinish) {
        this.isPlaying = isPlaying;
        this.isFinishedChanging = isFinish;
    }

    //endregion

    //region TEXT-TO-SPEECH

    /**
     * Implementation of the TextToSpeech listener. Initializes
     * text-to-speech. This method is only called by the TextToSpeech engine after we've called it indirectly
     * through
     * {@link android.speech.tts.TextToSpeech#TextToSpeech(android.content.Context, android.speech.tts.TextToSpeech.OnInitListener) TextToSpeech(context, this)}.
     *
     * @param status The TextToSpeech engine status.
     */
    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            // Set preferred language to the one of the device configuration.
            // Note that a language may not be available, and the result will indicate this.
            Locale loc = getResources().getConfiguration().locale;
            int result = tts.isLanguageAvailable(loc);
            // Try the English locale if this locale is unavailable.
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.e(TAG, "Unsupported speech language! Use English...");
                loc = Locale.ENGLISH;
            }
            tts.setLanguage(loc);
            // Announcements are spoken at 1.2 times the normal rate.
            float rate = 1.2f;
            tts.setSpeechRate(rate);

            tts.setOnUtteranceCompletedListener(utteranceListener);

            Log.d(TAG, "TTS initialization complete!");

            // Only a report opened from the main page speaks on startup. Any queued challenge or
            // schedule message is spoken before the summary.
            if(mainActivity){
                if(!queuedMessage.isEmpty()){
                    speakAnnouncement(queuedMessage + " " +computeSummaryMsg());
                }else{
                    speakAnnouncement(computeSummaryMsg());
                }
            }
        } else {
            Log.e(TAG, "TTS initialization failed!");
        }
    }

    /**
     * Utterance complete listener, used to abandon audio focus after each utterance is complete.
     * This implements the OnUtteranceCompletedListener interface used by
     * {@link android.speech.tts.TextToSpeech}.
     * <p>
     * Relinquish audio focus after we're finished with all of the utterances so
     * that the user's music can resume.
     * </p>
     */
    private final TextToSpeech.OnUtteranceCompletedListener utteranceListener =
            new TextToSpeech.OnUtteranceCompletedListener() {
        @Override
        public void onUtteranceCompleted(String utteranceId) {
            // Relinquish our claim on the audio stream. This will restore
            // the audio stream(s) to their previous state.
            int result = audioManager.abandonAudioFocus(null);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
                Log.w(TAG, "Failed to relinquish audio focus.");
            }
        }
    };

    /**
     * Speak the provided message via TextToSpeech. If user can't or chose not to have announcements spoken,
     * simply do nothing.
     *
     * @param message The message to announce.
     */
    public void speakAnnouncement(String message) {

        /**
         * Get the user's preference for text-to-speech
         */
        int frequency = PrefUtils.getInt(activity,R.string.voice_frequency_key,600);
        // A frequency preference of 0 turns off all announcements here. Any other value, including
        // the default 600, allows speaking.
        if(frequency!=0){
            // isSpeechAllowed is false while a call is ringing or in progress, as set by
            // phoneStateListener.
            if (!isSpeechAllowed) {
                Log.i(TAG, "Speech is not allowed at this time.");
                return;
            }

            // To ensure text to speech is not interrupted by notifications, music
            // playback or otherwise, that are also announcing things through the text to speech engine,
            // request the audio stream right before speaking and abandon it right after.
            // Note: According to documentation, speaking automatically requests
            // audio focus, but it doesn't appear to work correctly by default. To ensure
            // that text to speech is never interrupted, we have to make specific calls here and on
            // utterance complete.
            int result = audioManager.requestAudioFocus(null,
                    AudioManager.STREAM_MUSIC,
                    // Transient focus; other audio may keep playing at a lower volume
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);

            if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
                Log.w(TAG, "Failed to request audio focus.");
            }

            HashMap<String, String> SPEECH_PARAMS = new HashMap<String, String>();
            // This shall not be used, as it's not needed.
            SPEECH_PARAMS.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "not_used");

            // QUEUE_FLUSH drops anything still queued or being spoken, so only the latest
            // announcement is heard.
            tts.speak(message, TextToSpeech.QUEUE_FLUSH, SPEECH_PARAMS);
        }
    }

    /**
     * Listen for incoming phone calls, and don't speak during a phone call.
     */
    private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            //If state is TelephonyManager.CALL_STATE_IDLE it allows any kind of voice communication.
            isSpeechAllowed = (state == TelephonyManager.CALL_STATE_IDLE);

            if (!isSpeechAllowed && tts != null && tts.isSpeaking()) {
                tts.stop();
            }
        }
    };

    /**
     * @return{@link java.lang.String} The summary sentence of the session to be spoken by {@link android.speech.tts.TextToSpeech},
     * or an empty string if no distance was covered.
     */
    public String computeSummaryMsg() {
        String summaryMsg;
        Session session = tdtProviderUtils.getSession(sessionId);

        boolean report_speed = PrefUtils.getBoolean(activity,R.string.report_speed_key,true);

        //Total distance covered, and retrieving the string from the resources, especially their
        //plurals and formatting
        double totalDis;
        double totalSpd;

        // getDistanceTot is in metres and getSpeedAvg in metres per second. For example, 12500 m
        // becomes 12.5 km, and 5 m/s becomes 18 km/h, or about 11.18 mph after the mile factor
        // below.
        totalDis = session.getDistanceTot() * 0.001;//meters will be converted to kilometers
        totalSpd = session.getSpeedAvg() * 3.6; //meters per second will be converted to kilometers per hour

        // A distance of zero makes the whole summary an empty string, so onInit then speaks only
        // the queued message followed by a space, or nothing at all.
        if (totalDis == 0) {
            summaryMsg = "";
        } else {
            //Converting units of measure to miles when the METRIC system is not selected
            if (measureUnits != 0) {
                // Any measureUnits value other than 0 switches both distance and speed to miles.
                totalDis = totalDis * 0.621371192;
                totalSpd = totalSpd * 0.621371192237334;
            }

            /*Writing the Speed/Pace accordingly to the Measure Units selected*/
            String voiceSpeedSentence;//1 or more
            if (report_speed) {
                int speedAnnouncementTemplate;
                if (measureUnits == 0)
                    speedAnnouncementTemplate = R.plurals.voiceSpeedKilometersPerHour;
                else
                    speedAnnouncementTemplate = R.plurals.voiceSpeedMilesPerHour;
                // getQuantityCount chooses the plural form, while the unrounded value is what gets
                // formatted into the sentence.
                voiceSpeedSentence = getResources().getQuantityString(
                        speedAnnouncementTemplate,
                        NumericUtils.getQuantityCount(totalSpd),
                        totalSpd);
            } else {
                int paceAnnouncementTemplate;
                double tempPace;

                if (totalSpd == 0)
                    tempPace = 0;
                else
                    tempPace = 1 / totalSpd;

                if (measureUnits == 0)
                    paceAnnouncementTemplate = R.string.voice_pace_per_kilometer;
                else
                    paceAnnouncementTemplate = R.string.voice_pace_per_mile;
                // tempPace is 1/speed hours per unit, so this works out to 3600/speed seconds per
                // kilometre or mile. For example, 20 km/h gives 180, which is then truncated to a
                // long. A speed of 0 leaves the pace at 0 rather than dividing by zero.
                tempPace = 3600000 * tempPace * 0.001;
                voiceSpeedSentence = getString(paceAnnouncementTemplate,
                        NumericUtils.getTimeAnnouncement(activity, ((long) tempPace)));
            }
            int sentenceTemplate;
            if (measureUnits == 0)
                sentenceTemplate = R.plurals.voiceTotalDistanceKilometers;
            else
                sentenceTemplate = R.plurals.voiceTotalDistanceMiles;

            /*Getting all the other strings from the Resources, helps in showing the correct format and
             * eventual difference in localization*/
            String voiceDistanceSentence = getResources().getQuantityString(
                    sentenceTemplate,
                    NumericUtils.getQuantityCount(totalDis),
                    totalDis);
            String voiceTimeSentence = NumericUtils.getTimeAnnouncement(activity, session.getTimeTot());
            String allSentencesTemplate = getString(R.string.voice_template,
                    voiceDistanceSentence,
                    voiceTimeSentence,
                    voiceSpeedSentence);
            // Every comma in the joined sentence is replaced, including any in the template
            // wording, not only decimal separators.
            summaryMsg =  allSentencesTemplate.replaceAll(",",getString(R.string.voice_decimal_separator));
        }
        return summaryMsg;
    }

    /**
     * register the phone state listener.
     *
     * @param listener The listener to register.
     * @param flags    A combination of {@link PhoneStateListener PhoneStateListener#LISTEN_CALL_STATE},
     *                 {@link PhoneStateListener#LISTEN_CELL_LOCATION}, and other {@link PhoneStateListener} constants.
     */
    protected void listenToPhoneState(PhoneStateListener listener, int flags) {
        TelephonyManager tm =
                (TelephonyManager) activity.getSystemService(TELEPHONY_SERVICE);
        // Without a telephony service no listener is registered, and isSpeechAllowed stays true.
        if (tm != null) {
            tm.listen(listener, flags);
        }
    }

    //endregion

    //region CIRCUIT LAPS
    public void onClickShowLaps(View view) {

        List<CircuitLap> circuitLapList = tdtProviderUtils.getCircuitLapsBySessionID(this.sessionId);

        // Laps open only when the session has at least one circuit lap. The playback state is
        // passed along so it can be restored on return.
        if (circuitLapList.size() > 0) {
            // Opens the circuit laps of the session
            Intent intent = new Intent(activity, CircuitLapsActivity.class);
            intent.putExtra("SessionId", this.sessionId);
            intent.putExtra("ISGPS", this.inGps);
            intent.putExtra("PLAYING", this.isPlaying);
            intent.putExtra("COUNTER", this.counter);
            activity.startActivity(intent);
            activity.finish();
        } else {
            Toast.makeText(activity, R.string.circuit_laps_incomplete, Toast.LENGTH_SHORT).show();
        }
    }
    //endregion
}
