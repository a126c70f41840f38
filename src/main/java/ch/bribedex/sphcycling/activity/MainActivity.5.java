package ch.bribedex.sphcycling.activity;

import android.app.Activity;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import ch.bribedex.sphcycling.Log;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.TachimeterManager;
import ch.bribedex.sphcycling.content.Subsession;
import ch.bribedex.sphcycling.content.TDTrainerProviderUtils;
import ch.bribedex.sphcycling.content.TrackDataListener;
import ch.bribedex.sphcycling.fragment.RealTimeMapFragment;
import ch.bribedex.sphcycling.service.TrainingRecordingServiceConnection;
import ch.bribedex.sphcycling.util.PrefUtils;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.foxykeep.datadroid.requestmanager.RequestManager;
import java.util.List;

public class MainActivity extends SherlockFragmentActivity implements TrackDataListener,
        SeekBar.OnSeekBarChangeListener, TextToSpeech.OnInitListener, RequestManager.RequestListener {

    private static final String TAG = "SPH." + MainActivity.class.getSimpleName();

    private ActionBar actionBar;
    private Activity activity;
    private AudioManager audioManager;

    private TachimeterManager tachimeterCountdown;
    private TachimeterManager tachimeterInternalTarget;
    private TachimeterManager tachimeterInternal;
    private TachimeterManager tachimeterExternal;
    private LinearLayout tachimeterLayout;
    private RelativeLayout layExtraData;
    private TrainingRecordingServiceConnection trainingRecordingServiceConnection;
    private RealTimeMapFragment mapFragment;

    public boolean isRecording;
    public boolean isRecordingPaused;
    private boolean startNewRecording;
    private TextView tvCountdown;
    private TextView tvTimer;
    private ImageView imgGpsQuality;
    private ImageView imgCardio;
    private ImageView imgPower;
    private ImageView imgCadence;
    private ImageView imgNextVoice;
    private ImageView imgPrevVoice;
    private ImageView imgThresholdDown;
    private ImageView imgThresholdUp;
    private ImageView ivSessionType;
    private boolean isStoppingRec;
    private TDTrainerProviderUtils tdtrainerProviderUtils;
    private TextView tvSpeedNow;
    private TextView tvPowerHeartNow;

    private int measureUnits;
    private int expirationUiCounter;
    private boolean isAlreadyExpiredUi;
    private int counterThresholdArrows = 0;
    private int counterSecsToAutolockScreen;

    private boolean isScreenLocked;
    private boolean isStopFlashing;
    private boolean isSecondStop;
    private boolean isStayFlashing;
    private boolean isJumpFlashing;
    private boolean isSecondStay;
    private boolean isSecondJump;
    private boolean isSummaryShow;
    private boolean isChartShow;

    private long recordingSessionId;
    private long savingSessionId;
    private long chosenSessionId;
    private int chosenSessionType;
    private int subsessionsCounter;
    private int subsessionState;
    private boolean internalTachimeterShowHeartrate = true;

    private int fieldToShow;
    private boolean[] isFieldEnable;

    private boolean isEnergySaverEnabled;

    private float computeSessionTarget(int sessionType, String target) {
        float targetValue = 0;
        String[] arrVal = null;
        switch (sessionType) {
        case 2:
            // meters
            arrVal = target.split("/");
            // The target must be "<kilometers>/<meters>" with both parts numeric. Without a "/"
            // the second index is out of bounds, and a non-numeric part fails to parse.
            float kilometers = Float.parseFloat(arrVal[0]);
            float meters = Float.parseFloat(arrVal[1]);
            // With measureUnits 1 the two parts are read as miles and yards. For example "1/500"
            // gives 1609.344 + 457.2 = about 2066.5 m, while metric "1/500" gives 1500 m.
            if (measureUnits == 1) {
                // miles to kilometers and yards to meters
                kilometers *= 1.6093440006146922;
                meters *= 0.9143999986101121;
            }
            targetValue = (1000 * kilometers) + meters;
            break;

        case 3:
            // seconds
            arrVal = target.split("/");
            // The target must be "<hours>/<minutes>". For example "1/30" gives 3600 + 1800 = 5400
            // s.
            float hh = Float.parseFloat(arrVal[0]);
            float mm = Float.parseFloat(arrVal[1]);
            targetValue = (hh * 3600) + (mm * 60);
            break;

        case 5:
            // calories
            targetValue = Math.round(Float.parseFloat(target));
            break;

        // Any other session type has no numeric target and yields 0.
        default:
            break;
        }

        return targetValue;
    }

    private void enableScreenAlwaysOn(boolean enabled) {
        // With energy saver on, the keep-screen-on flag is neither added nor cleared, so an
        // earlier state of the flag persists.
        if (isEnergySaverEnabled) {
            return;
        }
        if (enabled) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    // STATUS SIGNALS
    private void manageGpsSignal() {
        // A missing preference reads as -1, which hides the icon. Values other than -1, 0 and 1
        // leave the icon as it was.
        int gpsStatus = PrefUtils.getInt(activity, R.string.recording_signal_gps_key, -1);

        switch (gpsStatus) {
        case -1:
            imgGpsQuality.setVisibility(View.GONE);
            break;
        case 0:
            imgGpsQuality.setVisibility(View.VISIBLE);
            imgGpsQuality.setImageResource(R.drawable.ico_gps_off);
            break;
        case 1:
            imgGpsQuality.setVisibility(View.VISIBLE);
            imgGpsQuality.setImageResource(R.drawable.ico_gps_on);
            break;
        default:
            break;
        }
    }

    private void manageCardioSignal() {
        int cardioStatus = PrefUtils.getInt(activity, R.string.recording_signal_cardio_key, -1);

        switch (cardioStatus) {
        case -1:
            imgCardio.setVisibility(View.GONE);
            break;
        case 0:
            imgCardio.setVisibility(View.VISIBLE);
            imgCardio.setImageResource(R.drawable.ico_cardio_off);
            break;
        case 1:
            imgCardio.setVisibility(View.VISIBLE);
            imgCardio.setImageResource(R.drawable.ico_cardio_on);
            break;
        default:
            break;
        }
    }

    private void managePowerSignal() {
        int powerStatus = PrefUtils.getInt(activity, R.string.recording_signal_power_key, -1);

        switch (powerStatus) {
        case -1:
            imgPower.setVisibility(View.GONE);
            break;
        case 0:
            imgPower.setVisibility(View.VISIBLE);
            imgPower.setImageResource(R.drawable.ico_power_off);
            break;
        case 1:
            imgPower.setVisibility(View.VISIBLE);
            imgPower.setImageResource(R.drawable.ico_power_on);
            break;
        default:
            break;
        }
    }

    private void manageCadenceSignal() {
        int cadenceStatus = PrefUtils.getInt(activity, R.string.recording_signal_cadence_key, -1);

        switch (cadenceStatus) {
        case -1:
            imgCadence.setVisibility(View.GONE);
            break;
        case 0:
            imgCadence.setVisibility(View.VISIBLE);
            imgCadence.setImageResource(R.drawable.ico_cadence_off);
            break;
        case 1:
            imgCadence.setVisibility(View.VISIBLE);
            imgCadence.setImageResource(R.drawable.ico_cadence_on);
            break;
        default:
            break;
        }
    }

    private boolean[] isTimeCheckpointNotified;

    private void startRecording() {
        Log.i(TAG, "Avvio la registrazione...");

        isRecording = true;
        setRecordingPaused(false);

        showHelpToastIfNeeded(activity, 1);

        PrefUtils.setFloat(this, R.string.recording_temperature_key, 0F);
        PrefUtils.setFloat(this, R.string.recording_wind_speed_key, 0F);
        PrefUtils.setFloat(this, R.string.recording_wind_bearing_key, 0F);

        // Each signal icon starts shown in its "off" state (0) only if its sensor is connected.
        // Otherwise it is hidden (-1) until the matching manage*Signal method reads it.
        PrefUtils.setInt(this, R.string.recording_signal_gps_key, 0);

        PrefUtils.setInt(this, R.string.recording_signal_cardio_key, (PrefUtils.getInt(this,
                R.string.protocol_hrm_connection_key, 0) != 0) ? 0 : -1);
        PrefUtils.setInt(this, R.string.recording_signal_power_key,
                (PrefUtils.getBoolean(this, R.string.protocol_ant_plus_power_connected_key, false) ? 0 : -1));
        PrefUtils.setInt(this, R.string.recording_signal_cadence_key, (PrefUtils.getInt(this,
                R.string.protocol_cadence_connection_key, 0) != 0) ? 0 : -1);

        // A failure to release audio focus is only logged and does not stop the recording from
        // starting.
        int audioFocusResult = audioManager.abandonAudioFocus(null);

        if (audioFocusResult == AudioManager.AUDIOFOCUS_REQUEST_FAILED)
            Log.w(TAG, "Failed to relinquish audio focus.");

        // This assumes isTimeCheckpointNotified holds at least five entries, and it clears the
        // five checkpoint flags for the new session.
        for (int i = 0; i < 5; i++) {
            isTimeCheckpointNotified[i] = false;
        }

        // Laps are counted from 1, matching propagateCircuitLapsWhileRecording, which stores
        // pathPos + 1.
        circuitLapsCounter = 1;

        counterSecsToAutolockScreen = 0;

        counterThresholdArrows = 0;

        // Restarting the expiry count here keeps a stale value from the previous session from
        // marking the UI expired right away.
        expirationUiCounter = 0;

        isAlreadyExpiredUi = false;

        // tachimeter switch to working views
        enableScreenAlwaysOn(true);
        tvCountdown.setVisibility(View.INVISIBLE);
        tachimeterCountdown.setVisibility(View.INVISIBLE);
        tvTimer.setVisibility(View.VISIBLE);
        layExtraData.setVisibility(View.VISIBLE);
        ivSessionType.setVisibility(View.VISIBLE);
        imgNextVoice.setVisibility(View.INVISIBLE);

        // Only session types 10 and 11 are driven by subsessions. They start at the first one,
        // index subsessionsCounter - 1 = 0, so the session needs at least one subsession.
        if (chosenSessionType == 11 || chosenSessionType == 10) {
            subsessionsCounter = 1;
            subsessionState = 1;
            PrefUtils.setInt(activity, R.string.recording_current_subsession_state_key, subsessionState);

            List<Subsession> allSubs = tdtrainerProviderUtils.getSubsessionsBySessionID(chosenSessionId);
            Subsession currentSubsession = allSubs.get(subsessionsCounter - 1);

            // Subsession type 1 targets heart rate (mode 1) and type 2 uses mode 0 with the stored
            // min/max. Any other type shows no target range and picks mode 1 or 2 from the
            // heart-rate setting.
            if (currentSubsession.getSubsessionType() == 1) {
                internalTachimeterShowHeartrate = true;
                tachimeterInternalTarget.updateInternalTargetTachimeter(currentSubsession.getSubsessionValueMin(),
                        currentSubsession.getSubsessionValueMax(), 1);
            } else if (currentSubsession.getSubsessionType() == 2) {
                internalTachimeterShowHeartrate = false;
                tachimeterInternalTarget.updateInternalTargetTachimeter(currentSubsession.getSubsessionValueMin(),
                        currentSubsession.getSubsessionValueMax(), 0);
            } else {
                internalTachimeterShowHeartrate = PrefUtils.getBoolean(activity,
                        R.string.settings_show_heart_in_tachimeter_key, true);
                tachimeterInternalTarget.updateInternalTargetTachimeter(0f, 0f, internalTachimeterShowHeartrate ? 1
                        : 2);
            }
            setTachimeterAppearance();

            tachimeterInternalTarget.setBackgroundColor(getResources().getColor(R.color.transparent));
            tachimeterInternalTarget.invalidate();
        }

        actionBar.hide();

        // The new-recording flag is set before the service is started and bound.
        startNewRecording = true;
        trainingRecordingServiceConnection.startAndBind();

        resumeTimer();

        System.gc();
    }

    public void stopRecording() {
        Log.i(TAG, "Stoppo la registrazione...");

        // isStoppingRec stays true for the whole teardown and goes back to false only as the last
        // step.
        isStoppingRec = true;

        // The session id is taken before any recording state is reset, so the saving step still
        // refers to the session being stopped.
        savingSessionId = recordingSessionId;

        imgThresholdDown.setVisibility(View.GONE);
        imgThresholdUp.setVisibility(View.GONE);

        isRecording = false;

        isStopFlashing = false;
        isSecondStop = false;
        isStayFlashing = false;
        isSecondStay = false;
        isJumpFlashing = false;
        isSecondJump = false;

        isScreenLocked = false;
        mapFragment.setScreenLocked(isScreenLocked);

        PrefUtils.setFloat(activity, R.string.recording_wind_speed_key, 0f);
        PrefUtils.setFloat(activity, R.string.recording_wind_bearing_key, 0f);
        PrefUtils.setBoolean(activity, R.string.recording_low_battery_key, false);

        // Setting every signal to -1 hides all status icons the next time they are refreshed.
        PrefUtils.setInt(this, R.string.recording_signal_gps_key, -1);
        PrefUtils.setInt(this, R.string.recording_signal_cardio_key, -1);
        PrefUtils.setInt(this, R.string.recording_signal_power_key, -1);
        PrefUtils.setInt(this, R.string.recording_signal_cadence_key, -1);

        prepareRecordingEnv(false);

        System.gc();

        enableScreenAlwaysOn(false);

        // If the map, chart or summary replaced the tachimeter, the tachimeter is shown again and
        // the fragment hidden, so that the stopped state always shows the tachimeter.
        if (tachimeterLayout.getVisibility() == View.INVISIBLE || isChartShow || isSummaryShow) {
            mapFragment.inGps = false;
            isChartShow = false;
            isSummaryShow = false;
            tachimeterLayout.setVisibility(View.VISIBLE);
            hideFragment();
        }

        unlockScreen(0);

        internalTachimeterShowHeartrate = PrefUtils.getBoolean(activity,
                R.string.settings_show_heart_in_tachimeter_key, true);
        setTachimeterAppearance();

        tvSpeedNow.setText("0");
        tvPowerHeartNow.setText("0");

        tachimeterInternalTarget.updateInternalTargetTachimeter(0f, 0f, internalTachimeterShowHeartrate ? 1
                : 2);
        tachimeterInternalTarget.setBackgroundColor(getResources().getColor(R.color.transparent));
        tachimeterInternalTarget.invalidate();

        fieldToShow = 0;
        // Fields 4 to 6 are switched off after a recording, so isFieldEnable must hold at least
        // seven entries.
        isFieldEnable[4] = false;
        isFieldEnable[5] = false;
        isFieldEnable[6] = false;

        showFieldInTachimeter(fieldToShow);

        imgNextVoice.setImageResource(R.drawable.ic_action_up_black);
        imgNextVoice.setVisibility(View.VISIBLE);
        imgPrevVoice.setVisibility(View.VISIBLE);

        tachimeterExternal.updateExternalTachimeter(0f, measureUnits, false);
        tachimeterExternal.setBackgroundColor(getResources().getColor(R.color.transparent));
        tachimeterExternal.invalidate();
        tachimeterInternal.updateInternalTachimeter(0f, 0);
        tachimeterInternal.setBackgroundColor(getResources().getColor(R.color.transparent));
        tachimeterInternal.invalidate();

        actionBar.show();

        isStoppingRec = false;
    }

    private void setRecordingPaused(boolean isPaused) {
        // The pause state is stored in preferences as well as in the field. lockScreen runs on
        // every change, whether pausing or resuming.
        PrefUtils.setBoolean(activity, R.string.recording_paused_key, isPaused);
        this.isRecordingPaused = isPaused;
        lockScreen();
    }

    // REAL_TIME_PROGRESSIVES
    private float currentSpeed;
    private float currentPower;
    private float currentCalories;
    private float currentTotDistance;
    private int currentAltitude;
    private double currentLatitude;
    private double currentLongitude;

    private void propagateRelatimeMeasuresWhileRecording(float currentSpeed, float currentPower, float currentCalories,
            float currentTotDistance, int currentAltitude, double currentLatitude, double currentLongitude) {

        this.currentSpeed = currentSpeed;
        this.currentPower = currentPower;
        this.currentCalories = currentCalories;
        this.currentTotDistance = currentTotDistance;
        this.currentAltitude = currentAltitude;
        this.currentLatitude = currentLatitude;
        this.currentLongitude = currentLongitude;

        // Each measurement update restarts the UI expiry count. Heart rate and cadence updates do
        // not restart it.
        expirationUiCounter = 0;

        isAlreadyExpiredUi = false;
    }

    private int currentHeartrate;

    private void propagateHeartrateWhileRecording(int hr_bpm) {
        this.currentHeartrate = hr_bpm;
    }

    private int currentCadence;

    private void propagateCadenceWhileRecording(int rpm) {
        this.currentCadence = rpm;
    }

    private int circuitLapsCounter;

    private void propagateCircuitLapsWhileRecording(int pathPos) {
        // pathPos is zero-based, so pathPos 0 is shown as lap 1.
        this.circuitLapsCounter = pathPos + 1;
    }

}
