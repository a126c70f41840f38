package ch.bribedex.sphcycling.activity;

import android.app.Activity;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import ch.bribedex.sphcycling.Log;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.content.Session;
import ch.bribedex.sphcycling.content.TDTrainerProviderUtils;
import ch.bribedex.sphcycling.content.TrackDataListener;
import ch.bribedex.sphcycling.service.TrainingRecordingService;
import ch.bribedex.sphcycling.service.TrainingRecordingServiceConnection;
import ch.bribedex.sphcycling.stats.TrainingStatistics;
import ch.bribedex.sphcycling.util.PrefUtils;
import ch.bribedex.sphcycling.util.StringUtils;
import ch.bribedex.sphcycling.util.SystemUtils;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.foxykeep.datadroid.requestmanager.RequestManager;

/**
 * Recording screen. The central tachimeter cycles through the enabled fields, and the lock-screen
 * stop, stay and jump commands flash their buttons while their tasks run.
 */
public class MainActivity extends SherlockFragmentActivity implements TrackDataListener, SeekBar.OnSeekBarChangeListener, TextToSpeech.OnInitListener, RequestManager.RequestListener {

    private final static String TAG = "SPH." + MainActivity.class.getSimpleName();

    private Activity activity;
    private TrainingRecordingServiceConnection trainingRecordingServiceConnection;
    private TDTrainerProviderUtils tdtrainerProviderUtils;

    private ImageButton btnSpecStay;
    private ImageButton btnSpecJump;
    private ImageButton btnSpecStop;

    private ImageButton btnRecStop;
    private RelativeLayout layRecStopSubSpecial;
    private RelativeLayout layRecStopLeftRight;

    private ImageButton btnLockUnlockSx;// icone lucchetti
    private ImageButton btnLockUnlockDx;// icone lucchetti

    private ImageView tachimeterSopra;
    private ImageView imgThresholdDown;
    private ImageView imgThresholdUp;

    private TextView tvTimer;  // tachimetro centrale (tempo-distanza-calorie-... )
    private TextView tvSpeedNowMU; // testo unità di velocità
    private TextView tvPowerHeartNowMU; /// testo potenza - frequenza cardiaca
    private ImageView ivSessionType; // icona del tipo di sessione (tempo, potenza, cuore, ecc..)

    private boolean internalTachimeterShowHeartrate = true; // variabile che mi indica cosa è visualizzato nel tachimetro in alto
    private int counterThresholdArrows = 0; // contatore per le frecce
    private boolean isThresholdArrowsShown;
    private boolean isScreenLocked; // bloccaschermo
    public  boolean isRecording;
    public boolean isPathNeeded;
    public boolean isSessionPathNeeded;
    private int accountLevel;
    private int subsessionCount;
    private int subsessionsCounter;
    private int chosenEquipmentId;

    private boolean isStopFlashing;
    private boolean isStayFlashing;
    private boolean isJumpFlashing;
    private int counterStop;
    private int counterStay;
    private int counterJump;

    // variabili relative alle scelte dell'utente ricevute nel bundle
    private int chosenSessionType;
    private long chosenSessionId;
    private long chosenPathId;
    private float chosenSessionTarget;
    private float chosenSessionSubTarget;
    private long chosenGhostId;

    /**
     * Index into isFieldEnable of the field shown in the central tachimeter.
     */
    private int fieldToShow;
    private int measureUnits;
    /**
     * Index order matches the cases of showFieldInTachimeter. 4 is path info, 5 is session test
     * and 6 is the target.
     */
    private boolean[] isFieldEnable;
    /**
     * One-shot permission for nextVoice to advance while recording or locked. nextVoice clears it.
     */
    private boolean isFiveSeconds;
    private TrainingStatistics fromDbTrainingStatistics;
    private float currentPower;
    private float currentCalories;
    private float currentTotDistance;
    private int currentAltitude;
    private int currentHeartrate;
    private int currentCadence;
    private int circuitLapsCounter;


    /**
     * - check the command passed to the activity <br/>
     */
    private void handleIncomingBundle(Bundle extras) {

        // -1L means "none" for the session, path and ghost ids, and every case sets all of them.
        // Types 1, 6 and the default do not touch isFieldEnable, so fields enabled earlier stay as
        // they were.
        chosenSessionType = extras.getInt("PathType");
        switch (chosenSessionType) {
            case 1:
                Log.i(TAG, "Free session configured!");
                chosenSessionId = -1L;
                chosenPathId = -1L;
                chosenSessionTarget = 0.0F;
                chosenSessionSubTarget = 0.0F;
                chosenGhostId = -1L;
                chosenEquipmentId = extras.getInt("Equipment");
                ivSessionType.setImageResource(R.drawable.free_training_white);
                isPathNeeded = false;
                isSessionPathNeeded = false;
                break;
            case 2:
                Log.i(TAG, "Distance session configured!");
                chosenSessionId = -1L;
                chosenPathId = extras.getLong("PathId");
                chosenSessionTarget = computeSessionTarget(chosenSessionType, extras.getString("PathTarget"));
                chosenSessionSubTarget = extras.getFloat("PathSubTarget");
                chosenGhostId = -1L;
                chosenEquipmentId = extras.getInt("Equipment");
                ivSessionType.setImageResource(R.drawable.distance_training_white);
                isFieldEnable[6] = true; // target training (obiettivi)
                isSessionPathNeeded = false;
                // path info
                if (chosenPathId != -1L) {
                    isPathNeeded = true;
                    isFieldEnable[4] = true; // percorso info
                }else{
                    isPathNeeded = false;
                    isFieldEnable[4] = false; // percorso info
                }
                break;
            case 3:
                Log.i(TAG, "Time session configured!");
                chosenSessionId = -1L;
                chosenPathId = extras.getLong("PathId");
                chosenSessionTarget = computeSessionTarget(chosenSessionType, extras.getString("PathTarget"));
                chosenSessionSubTarget = extras.getFloat("PathSubTarget");
                chosenGhostId = -1L;
                chosenEquipmentId = extras.getInt("Equipment");
                ivSessionType.setImageResource(R.drawable.time_training_white);
                isFieldEnable[6] = true; // target training (obiettivi)
                isSessionPathNeeded = false;
                // path info
                if (chosenPathId != -1L) {
                    isPathNeeded = true;
                    isFieldEnable[4] = true; // percorso info
                }else{
                    isPathNeeded = false;
                    isFieldEnable[4] = false; // percorso info
                }
                break;
            case 4:
                Log.i(TAG, "Calories session configured!");
                chosenSessionId = -1L;
                chosenPathId = -1L;
                // The target string must parse as a float, otherwise parseFloat throws. Calorie
                // sessions have no path, so path info is turned off.
                chosenSessionTarget = Float.parseFloat(extras.getString("PathTarget"));
                chosenSessionSubTarget = 0.0F;
                chosenGhostId = -1L;
                chosenEquipmentId = extras.getInt("Equipment");
                ivSessionType.setImageResource(R.drawable.ic_calories_white);
                isFieldEnable[6] = true; // target training (obiettivi)
                isPathNeeded = false;
                isFieldEnable[4] = false; // percorso info
                isSessionPathNeeded = false;
                break;
            case 5:
                Log.i(TAG, "Circuit session configured!");
                chosenSessionId = -1L;
                chosenPathId = extras.getLong("PathId");
                // A circuit target is a whole number of laps. Field 6 later prints it cast to int.
                chosenSessionTarget = Math.round(computeSessionTarget(chosenSessionType, extras.getString("PathTarget")));
                chosenSessionSubTarget = 0.0F;
                chosenGhostId = -1L;
                chosenEquipmentId = extras.getInt("Equipment");
                ivSessionType.setImageResource(R.drawable.ic_circuit_white);
                isFieldEnable[6] = true; // target training (obiettivi)
                isPathNeeded = true;
                isFieldEnable[4] = true; // percorso info
                isSessionPathNeeded = false;
                break;
            case 6:
                Log.i(TAG, "Challenge session configured!");
                chosenSessionId = -1L;
                chosenPathId = -1L;
                chosenSessionTarget = 0.0F;
                chosenSessionSubTarget = 0.0F;
                // A challenge uses the chosen session as its ghost, not as chosenSessionId, and
                // sets isSessionPathNeeded instead of isPathNeeded.
                chosenGhostId = extras.getLong("SessionId");
                chosenEquipmentId = extras.getInt("Equipment");
                ivSessionType.setImageResource(R.drawable.ic_challenge_white);
                isPathNeeded = false;
                isSessionPathNeeded = true;
                break;
            case 10:
                Log.i(TAG, "Manual session configured!");
                chosenSessionId = extras.getLong("SessionId");
                // Manual and automatic sessions take their path from the stored session.
                // subsessionCount is the total shown in field 5 as "counter of count".
                Session chosenManualSession = tdtrainerProviderUtils.getSession(chosenSessionId);
                chosenPathId = chosenManualSession.getPathId();
                subsessionCount = tdtrainerProviderUtils.getSubsessionsBySessionID(chosenSessionId).size();
                chosenSessionTarget = 0.0F;
                chosenSessionSubTarget = 0.0F;
                chosenGhostId = -1L;
                chosenEquipmentId = extras.getInt("Equipment");
                ivSessionType.setImageResource(R.drawable.manual_training_white);
                isSessionPathNeeded = false;
                isFieldEnable[5] = true; // session test
                // path info
                if (chosenPathId != -1L) {
                    isPathNeeded = true;
                    isFieldEnable[4] = true; // percorso info
                }else{
                    isPathNeeded = false;
                    isFieldEnable[4] = false; // percorso info
                }
                break;
            case 11:
                Log.i(TAG, "Automatic session configured!");
                chosenSessionId = extras.getLong("SessionId");
                Session chosenAutoSession = tdtrainerProviderUtils.getSession(chosenSessionId);
                chosenPathId = chosenAutoSession.getPathId();
                chosenSessionTarget = 0.0F;
                chosenSessionSubTarget = 0.0F;
                chosenGhostId = -1L;
                chosenEquipmentId = extras.getInt("Equipment");
                subsessionCount = tdtrainerProviderUtils.getSubsessionsBySessionID(chosenSessionId).size();
                ivSessionType.setImageResource(R.drawable.automatic_training_white);
                isFieldEnable[5] = true; // session test
                isSessionPathNeeded = false;
                // path info
                if (chosenPathId != -1L) {
                    isPathNeeded = true;
                    isFieldEnable[4] = true; // percorso info
                }else{
                    isPathNeeded = false;
                    isFieldEnable[4] = false; // percorso info
                }
                break;
            default:
                Log.i(TAG, "Default session configured!");
                chosenSessionId = -1L;
                chosenPathId = -1L;
                chosenSessionTarget = 0.0F;
                chosenSessionSubTarget = 0.0F;
                chosenGhostId = -1L;
                // -2 is the equipment id used when the session type is not recognised.
                chosenEquipmentId = -2;
                ivSessionType.setImageResource(R.drawable.free_training_white);
                isPathNeeded = false;
                isSessionPathNeeded = false;
        }

        Log.e(TAG, "chosenSessionType: "+chosenSessionType+" | chosenSessionId: "+chosenSessionId+" | chosenPathId: "+chosenPathId+" | chosenSessionTarget: "+chosenSessionTarget+" | chosenSessionSubTarget: "+chosenSessionSubTarget+" | chosenGhostId: "+chosenGhostId+" | chosenEquipmentId: "+chosenEquipmentId);
    }

    /**
     * - manages the execution when a STOP command is received <br/>
     */
    private void handleStopCommand() {
        // Acts only while recording with the screen unlocked. isStopFlashing blocks a second stop
        // task while the first one is still flashing.
        if (!isScreenLocked && isRecording && !isStopFlashing) {
            Log.i(TAG, "Bloccaschermo: registrazione in stop (flashing)!");

            layRecStopSubSpecial.setVisibility(View.GONE);
            layRecStopLeftRight.setVisibility(View.GONE);
            btnRecStop.setVisibility(View.VISIBLE);
            counterStop = 0;
            isStopFlashing = true;

            // The lock icons are hidden while a command flashes, so the lock cannot be toggled in
            // that time.
            manageFourButtonsIcons(true);

            btnLockUnlockSx.setVisibility(View.INVISIBLE);
            btnLockUnlockDx.setVisibility(View.INVISIBLE);

            launchRecordingStopTask();
        }
    }

    /**
     * - manages the execution when a STAY command is received <br/>
     */
    private void handleStayCommand() {
        Log.i(TAG, "Bloccaschermo: rimango fisso sulla sottosessione corrente (flashing)!");

        // Stay and jump have no guard like stop. Each call hides the other special buttons, resets
        // its counter and launches the task again.
        btnSpecJump.setVisibility(View.GONE);
        btnSpecStop.setVisibility(View.GONE);
        counterStay = 0;
        isStayFlashing = true;

        manageFourButtonsIcons(true);

        btnLockUnlockSx.setVisibility(View.INVISIBLE);
        btnLockUnlockDx.setVisibility(View.INVISIBLE);

        launchRecordingStayTask();
    }

    /**
     * - manages the execution when a JUMP command is received <br/>
     */
    private void handleJumpCommand() {
        Log.i(TAG, "Bloccaschermo: salto di forza alla sottosessione successiva (flashing)!");

        btnSpecStay.setVisibility(View.GONE);
        btnSpecStop.setVisibility(View.GONE);
        counterJump = 0;
        isJumpFlashing = true;

        manageFourButtonsIcons(true);

        btnLockUnlockSx.setVisibility(View.INVISIBLE);
        btnLockUnlockDx.setVisibility(View.INVISIBLE);

        launchRecordingJumpTask();
    }

    private void setTachimeterAppearance() {
        // measureUnits 0 selects km/h. Any other value selects mph.
        tvSpeedNowMU.setText((measureUnits == 0) ? R.string.unit_kilometer_per_hour : R.string.unit_mile_per_hour);
        if (internalTachimeterShowHeartrate) {
            tvPowerHeartNowMU.setText(R.string.unit_heartrate);
        } else {
            tvPowerHeartNowMU.setText(R.string.unit_watt_ext);
        }

        boolean showArrowsOnLaps;
        showArrowsOnLaps = PrefUtils.getBoolean(activity, R.string.tachymeter_central_field_rolling_key, true);
        if (!showArrowsOnLaps) {
            tachimeterSopra.setBackgroundResource(R.drawable.tachimeter_empty_off);
        } else {
            tachimeterSopra.setBackgroundResource(R.drawable.tachimeter_empty_on);
        }
    }

    /**
     * @param isToShow is a boolean value that indicates if the all arrows in the tachimeter are shown
     */
    private void showSubsessionArrowsInTachymeter(boolean isToShow, boolean isToIncrease) {
        // The counter restarts on every call, whether the arrows are shown or hidden. Both arrows
        // always carry the same image.
        counterThresholdArrows = 0;
        if (!isToShow) {
            isThresholdArrowsShown = false;
            imgThresholdDown.setVisibility(View.GONE);
            imgThresholdUp.setVisibility(View.GONE);
        } else {
            isThresholdArrowsShown = true;
            if (isToIncrease) {
                imgThresholdDown.setVisibility(View.VISIBLE);
                imgThresholdDown.setImageResource(R.drawable.ic_threshold_increase);
                imgThresholdUp.setVisibility(View.VISIBLE);
                imgThresholdUp.setImageResource(R.drawable.ic_threshold_increase);
            } else {
                imgThresholdDown.setVisibility(View.VISIBLE);
                imgThresholdDown.setImageResource(R.drawable.ic_threshold_decrease);
                imgThresholdUp.setVisibility(View.VISIBLE);
                imgThresholdUp.setImageResource(R.drawable.ic_threshold_decrease);
            }
        }
    }

    /**
     * - this check is performed to verify that there are pending local synchronizations <br/>
     * @return  true if the profile changed or some tables are not in sync
     */
    private boolean checkPendingLocalSynchronizations() {
        // Any changed profile flag or any non-empty query result means a sync is pending. The ||
        // stops at the first hit, so the preference flags are checked before any provider query
        // runs.
        return (PrefUtils.getBoolean(activity, R.string.settings_profile_user_changed_key, false) ||
                PrefUtils.getBoolean(activity, R.string.settings_profile_avatar_changed_key, false) ||
                (tdtrainerProviderUtils.getAllSessions(2).size() > 0) ||
                (tdtrainerProviderUtils.getAllTests(2).size() > 0) ||
                (tdtrainerProviderUtils.getAllPaths(2).size() > 0) ||
                (tdtrainerProviderUtils.getAllSubsessionModels(2).size() > 0) ||
                (tdtrainerProviderUtils.getAllSessionModels(2).size() > 0) ||
                (tdtrainerProviderUtils.getAllEquipments(2).size() > 0));
    }

    /**
     * - this method switches TO the next enabled field in the main tachimeter <br/>
     */
    private void nextVoice(){
        // Runs when idle and unlocked, or once per isFiveSeconds request even while recording or
        // locked. Disabled fields are skipped by recursion. Running past the last index always
        // wraps to field 0, even if field 0 is disabled, so the recursion ends within one pass.
        // Example with 9 fields: at 6 with 7 and 8 disabled, the chain goes 7, 8, then wraps to 0.
        if (((!isRecording) && (!isScreenLocked)) || (isFiveSeconds)) {
            fieldToShow++;
            if (fieldToShow <= (isFieldEnable.length - 1)) {
                if (isFieldEnable[fieldToShow]) {
                    showFieldInTachimeter(fieldToShow);
                } else {
                    nextVoice();
                }
            } else {
                fieldToShow = 0;
                showFieldInTachimeter(fieldToShow);
            }
            // Cleared only after the recursive calls return, so a skip chain started by the
            // five-second flag keeps passing the guard while recording or locked; clearing it
            // first would stop the chain on the first disabled field.
            isFiveSeconds = false;
        }
    }


    /**
     * - this method switches BACK to the previous enabled field in the main tachimeter <br/>
     */
    private void prevVoice(){
        // Unlike nextVoice, this has no five-second bypass, and the wrap to the last index still
        // checks isFieldEnable. At least one field must be enabled, or the recursion never stops.
        if ((!isRecording) && (!isScreenLocked)) {
            fieldToShow--;
            if (fieldToShow >= 0){
                if (isFieldEnable[fieldToShow]) {
                    showFieldInTachimeter(fieldToShow);
                } else {
                    prevVoice();
                }
            } else {
                fieldToShow = isFieldEnable.length - 1;
                if (isFieldEnable[fieldToShow]) {
                    showFieldInTachimeter(fieldToShow);
                } else {
                    prevVoice();
                }
            }
        }
    }

    /**
     * - this method shows the given field in the main tachimeter <br/>
     */
    private void showFieldInTachimeter(int fieldToShow){
        // The parameter shadows the fieldToShow field. Showing a field here does not move the
        // selection.
        switch (fieldToShow) {
            case 0: // training session
                if (chosenSessionType == 1){
                    ivSessionType.setImageResource(R.drawable.free_training_white);
                } else if (chosenSessionType == 3){
                    ivSessionType.setImageResource(R.drawable.time_training_white);
                } else if (chosenSessionType == 2){
                    ivSessionType.setImageResource(R.drawable.distance_training_white);
                } else if (chosenSessionType == 4){
                    ivSessionType.setImageResource(R.drawable.ic_calories_white);
                } else if (chosenSessionType == 5){
                    ivSessionType.setImageResource(R.drawable.ic_circuit_white);
                } else if (chosenSessionType == 6){
                    ivSessionType.setImageResource(R.drawable.ic_challenge_white);
                } else if (chosenSessionType == 10){
                    ivSessionType.setImageResource(R.drawable.manual_training_white);
                } else if (chosenSessionType == 11){
                    ivSessionType.setImageResource(R.drawable.automatic_training_white);
                } else {
                    ivSessionType.setImageResource(R.drawable.automatic_training_white);
                }
                if (fromDbTrainingStatistics !=null && isRecording) {
                    TrainingRecordingService trainingRecordingService = trainingRecordingServiceConnection.getServiceIfBound();
                    if (trainingRecordingService != null) {
                        // tmpNow is read once so the start offset and the pause total use the same
                        // instant. Example: start 1000 s, now 1600 s, paused 120 s gives 480 s. If
                        // the service is not bound, the previous text stays.
                        long tmpNow = SystemUtils.getCurrentTimeSecs();
                        tvTimer.setText(StringUtils.formatDurationTime(tmpNow - fromDbTrainingStatistics.getStartTime() - trainingRecordingService.getUpdatedTotalTimePause(tmpNow), 0)); // tempo
                    }
                } else {
                    // With no statistics or when not recording, the time field shows zero.
                    tvTimer.setText(StringUtils.formatDurationTime(Math.round(0.0F), 0)); // tempo
                }
                break;
            case 1: // distanza
                ivSessionType.setImageResource(R.drawable.ic_distance_ruler_white);
                tvTimer.setText(StringUtils.formatDistance(activity, currentTotDistance, measureUnits));
                break;
            case 2: // calorie
                ivSessionType.setImageResource(R.drawable.ic_calories_white);
                tvTimer.setText(StringUtils.formatCalories(activity, currentCalories));
                break;
            case 3: // cuore o potenza
                // The preference being true shows power for account levels 2 and 3. Every other
                // level, and a false preference, shows heart rate.
                boolean showHeart = PrefUtils.getBoolean(activity, R.string.settings_show_heart_in_tachimeter_key, true);
                if (showHeart) {
                    if ((accountLevel == 2) || (accountLevel == 3)){
                        ivSessionType.setImageResource(R.drawable.ic_power_white);
                        tvTimer.setText(StringUtils.formatPower(activity, currentPower, true));
                    } else {
                        ivSessionType.setImageResource(R.drawable.ic_heartrate_white);
                        tvTimer.setText(StringUtils.formatHeartrate(activity, currentHeartrate, true));
                    }
                } else {
                    ivSessionType.setImageResource(R.drawable.ic_heartrate_white);
                    tvTimer.setText(StringUtils.formatHeartrate(activity, currentHeartrate, true));
                }
                break;
            case 4: // percorso
                ivSessionType.setImageResource(R.drawable.ic_path_white);
                // Field 4 is only enabled when chosenPathId is not -1, so this lookup always has a
                // path id. Names longer than 31 characters keep their first 30 plus the
                // three_points suffix. A 40-character name becomes 30 plus the suffix, while a
                // 31-character name stays whole.
                String pathNameToWrite = tdtrainerProviderUtils.getPath(chosenPathId).getName();
                if (pathNameToWrite.length() > 31) {
                    pathNameToWrite = pathNameToWrite.substring(0, 30);
                    pathNameToWrite = pathNameToWrite + getResources().getString(R.string.three_points);
                }
                tvTimer.setText(pathNameToWrite);
                break;
            case 5: // session test
                if (chosenSessionType == 10){
                    ivSessionType.setImageResource(R.drawable.manual_training_white);
                } else if (chosenSessionType == 11){
                    ivSessionType.setImageResource(R.drawable.automatic_training_white);
                }
                tvTimer.setText(subsessionsCounter + " " + getString(R.string.test_sample_number) + " " + subsessionCount);
                break;
            case 6: // target training (obiettivi)
                // Only types 2, 3, 4 and 5 have a target display. For other types the field's
                // previous text stays. A time target counts in seconds and is formatted as a
                // duration.
                if (chosenSessionType == 3){
                    ivSessionType.setImageResource(R.drawable.time_training_white);
                    if (fromDbTrainingStatistics !=null){
                        TrainingRecordingService trainingRecordingService = trainingRecordingServiceConnection.getServiceIfBound();
                        if (trainingRecordingService != null) {
                            long tmpNow = SystemUtils.getCurrentTimeSecs();
                            tvTimer.setText(StringUtils.formatDurationTime(tmpNow - fromDbTrainingStatistics.getStartTime() - trainingRecordingService.getUpdatedTotalTimePause(tmpNow), 0) + " " + getString(R.string.test_sample_number) + " " + StringUtils.formatDurationTime(Math.round(chosenSessionTarget), 0)); // tempo
                        }
                    } else {
                        tvTimer.setText(StringUtils.formatDurationTime(Math.round(0.0F), 0) + " " + getString(R.string.test_sample_number) + " " + StringUtils.formatDurationTime(Math.round(chosenSessionTarget), 0));
                    }
                } else if (chosenSessionType == 2){
                    ivSessionType.setImageResource(R.drawable.distance_training_white);
                    // Target fields show "current, separator string, target" in the same units.
                    tvTimer.setText(StringUtils.formatDistance(activity, currentTotDistance, measureUnits) + " " + getString(R.string.test_sample_number) + " " + StringUtils.formatDistance(activity, chosenSessionTarget, measureUnits));
                } else if (chosenSessionType == 4){
                    ivSessionType.setImageResource(R.drawable.ic_calories_white);
                    tvTimer.setText(StringUtils.formatCalories(activity, currentCalories) + " " + getString(R.string.test_sample_number) + " " + StringUtils.formatCalories(activity, chosenSessionTarget));
                } else if (chosenSessionType == 5){
                    ivSessionType.setImageResource(R.drawable.ic_circuit_white);
                    tvTimer.setText(circuitLapsCounter + " " + getString(R.string.test_sample_number) + " " + (String.valueOf((int)chosenSessionTarget)));
                }
                break;
            case 7: // altitudine
                ivSessionType.setImageResource(R.drawable.ic_altitude_white);
                // Altitude is formatted as a distance, so it follows the same measureUnits choice.
                tvTimer.setText(StringUtils.formatDistance(activity, currentAltitude, measureUnits));
                break;
            case 8: // cadenza
                ivSessionType.setImageResource(R.drawable.ic_pace_white);
                tvTimer.setText(StringUtils.formatCadence(activity, currentCadence));
                break;
        }
    }


}
