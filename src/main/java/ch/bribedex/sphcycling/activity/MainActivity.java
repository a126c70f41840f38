/*
 * Runs the main training screen. It shows dials for speed and for heart rate or power, a rotating
 * central field, and a map, chart or summary panel. It also holds the controls that start, pause,
 * stop and steer a recorded session. Recording runs in TrainingRecordingService, started and bound
 * through TrainingRecordingServiceConnection; state comes back through preference keys watched by
 * sharedPreferenceChangeListener, live values through DataUpdateReceiver broadcasts, and session
 * changes through TrackDataHub callbacks. A Runnable reposted each second refreshes time,
 * checkpoints, auto-lock and panels, while one Timer drives the countdown and the two-tap stop,
 * stay and jump confirmations.
 */
package ch.bribedex.sphcycling.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import ch.bribedex.sphcycling.Constants;
import ch.bribedex.sphcycling.Log;
import ch.bribedex.sphcycling.MediaButtonReceiver;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.SoundManager;
import ch.bribedex.sphcycling.TachimeterManager;
import ch.bribedex.sphcycling.content.CircuitLap;
import ch.bribedex.sphcycling.content.Path;
import ch.bribedex.sphcycling.content.Session;
import ch.bribedex.sphcycling.content.Subsession;
import ch.bribedex.sphcycling.content.TDTrainerLocation;
import ch.bribedex.sphcycling.content.TDTrainerProviderUtils;
import ch.bribedex.sphcycling.content.TrackDataHub;
import ch.bribedex.sphcycling.content.TrackDataListener;
import ch.bribedex.sphcycling.content.TrackDataType;
import ch.bribedex.sphcycling.content.WeatherForecast;
import ch.bribedex.sphcycling.dialog.EshopAdvertisementDialog;
import ch.bribedex.sphcycling.dialog.Eula;
import ch.bribedex.sphcycling.dialog.HelperDialog;
import ch.bribedex.sphcycling.dialog.PayDialog;
import ch.bribedex.sphcycling.fragment.RealTimeChartFragment;
import ch.bribedex.sphcycling.fragment.RealTimeMapFragment;
import ch.bribedex.sphcycling.fragment.RealTimeSummaryFragment;
import ch.bribedex.sphcycling.service.TrainingRecordingService;
import ch.bribedex.sphcycling.service.TrainingRecordingServiceConnection;
import ch.bribedex.sphcycling.service.data.SyncManager;
import ch.bribedex.sphcycling.service.sensor.SensorManagerFactory;
import ch.bribedex.sphcycling.service.sensor.TDSensorManager;
import ch.bribedex.sphcycling.stats.TrainingStatistics;
import ch.bribedex.sphcycling.util.DevelopmentTools;
import ch.bribedex.sphcycling.util.DialogUtils;
import ch.bribedex.sphcycling.util.PrefUtils;
import ch.bribedex.sphcycling.util.StatsUtils;
import ch.bribedex.sphcycling.util.StringUtils;
import ch.bribedex.sphcycling.util.SystemUtils;
import ch.bribedex.sphcycling.util.TrainingRecordingServiceConnectionUtils;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own listener for four sources: TrackDataHub data callbacks, the slide-to-unlock
 * SeekBar, TextToSpeech initialisation, and the app-version request sent from onCreate. State
 * lives in plain fields touched on the main thread; the timer tasks and the session callbacks post
 * their work back to it before changing views.
 */
public class MainActivity extends SherlockFragmentActivity implements TrackDataListener, SeekBar.OnSeekBarChangeListener, TextToSpeech.OnInitListener, RequestManager.RequestListener {
	
	private static final String TAG = "SPH." + MainActivity.class.getSimpleName();

	private ActionBar actionBar;
	/**
	 * Same object as this, assigned at the start of onCreate; used as the Context inside the
	 * anonymous listeners and runnables below.
	 */
	private Activity activity;
	private ImageButton btnSpecJump;
	private ImageButton btnSpecStay;
	private RealTimeChartFragment fragmentChart;
	private RealTimeSummaryFragment fragmentSummary;
	/**
	 * Main-thread Handler that runs updateTotalTime once a second; resumeTimer posts the Runnable,
	 * pauseTimer and onDestroy remove it.
	 */
	private Handler handler;
	private RealTimeMapFragment mapFragment;
	private int measureUnits;
	/**
	 * Mirror of the recording_current_subsession_state_key preference, refreshed by the preference
	 * listener. Value 1 restores the stay and jump icons, the stay confirmation writes 3 and the
	 * jump confirmation writes 2; onClick_btnSpecStay accepts taps only in state 1,
	 * onClick_btnSpecJump in states 1 or 3.
	 */
	private int subsessionState;
	private TDTrainerProviderUtils tdtrainerProviderUtils;
	private TrackDataHub trackDataHub;
	/**
	 * Sync progress dialog shown while the download flag is set; its bar is driven up to 25 by the
	 * progress keys and it is dismissed once both upload and download flags are false.
	 */
	private ProgressDialog waitSpinner;

	/**
	 * Set by showSubsessionArrowsInTachymeter; while true the one-second tick counts
	 * counterThresholdArrows and hides the arrows after THRESHOLD_ARROWS_COUNTER_LIMIT ticks.
	 */
	private boolean isThresholdArrowsShown = false;
	
	/**
	 * onPause records whether the map filled the screen; onResume sets isJustFinishPause so the
	 * next onWindowFocusChanged restores that layout once, after which the panel flags decide.
	 */
	private boolean isEnteringPauseWithMapFullscreen=false;
	private boolean isJustFinishPause=false;
	/**
	 * True while the slide-to-unlock bar is shown; most click handlers and menu items either do
	 * nothing or only re-apply the lock while it is set.
	 */
	private boolean isScreenLocked = false;
	
	/**
	 * Three stages of the slide gesture, set in onProgressChanged: first a value in 40 to 60 other
	 * than 50, then one in 30 to 40 or 60 to 70, then one in 20 to 30 or 70 to 80, each needing
	 * the previous stage. onStopTrackingTouch unlocks only when all three are done.
	 */
	private boolean isFirstCheckpointDone = false;
	private boolean isSecondCheckpointDone = false;
	private boolean isAllCheckpointDone = false;
	/**
	 * True from the start tap until the countdown task starts the recording; it blocks unlocking,
	 * the summary and GPS buttons, and the normal back action.
	 */
	private boolean isCountdown = false;	
	/**
	 * Text size of the countdown number: reset to 28 at the first slice of each second and grown
	 * by 2 on every 28 ms tick, so each digit swells during its second.
	 */
	private int numberDim = 28;
	
	// sub buttons management
	private boolean isStopFlashing = false;
	/**
	 * Set by a second tap on the start/stop button while the stop icon flashes;
	 * launchRecordingStopTask reads it on its next 250 ms tick to confirm the stop.
	 */
	private boolean isSecondStop = false;
	
	/**
	 * A first tap arms stay or jump and sets its flashing flag; the matching isSecond flag is set
	 * by the second tap and read by launchRecordingStayTask or launchRecordingJumpTask. Neither
	 * command arms while another is flashing.
	 */
	private boolean isStayFlashing = false;
	private boolean isJumpFlashing = false;
	private boolean isSecondStay = false;
	private boolean isSecondJump = false;

	/**
	 * Which panel currently replaces the map fragment in activity_main_pager; the click handlers
	 * keep at most one true, and hideFragment clears both when it puts a fresh map back.
	 */
	private boolean isSummaryShow = false;
	private boolean isChartShow = false;
	
	/**
	 * Chooses how the chart panel is refreshed on each tick: true appends only the last valid
	 * sample, false loads every sample the chart has not drawn yet.
	 */
	private boolean isChartUpdate = false;
	
	/**
	 * Single Timer thread shared by the countdown and the stop, stay and jump tasks; each task
	 * posts its work to handlerTimer because views may be changed only on the main thread.
	 * onDestroy cancels it, after which it accepts no new tasks.
	 */
	private final java.util.Timer timer = new java.util.Timer();
	/**
	 * Guards resumeTimer so repeated resumes do not post updateTotalTime twice, which would double
	 * the tick rate and every counter it drives.
	 */
	boolean isTimerRunning = false;
	
	// Recording state
	private long recordingSessionId = -1L;
	/**
	 * Copy of recordingSessionId taken at the start of stopRecording; the saving steps and the
	 * dialogs they open keep working on this id even if the preference listener later sets
	 * recordingSessionId back to -1.
	 */
	private long savingSessionId = -1L;
	/**
	 * 1-based position of the current subsession in the list from getSubsessionsBySessionID; code
	 * reads the entry at subsessionsCounter - 1, and onSubsessionUpdated advances it by one per
	 * callback.
	 */
	private int subsessionsCounter = 1;
	/**
	 * Public flags read across the UI logic; isRecording is recomputed from recordingSessionId in
	 * several places, while isRecordingPaused is written only through setRecordingPaused, which
	 * also persists it and locks the screen.
	 */
	public boolean isRecording = false;
	public boolean isRecordingPaused = false;
	/**
	 * True while stopRecording runs, so onClick_btnRecStop cannot start a new countdown from the
	 * half-restored screen.
	 */
	private boolean isStoppingRec = false;
	
	/**
	 * Decide whether onResume and hideFragment draw the chosen path (isPathNeeded) or the ghost
	 * session's track (isSessionPathNeeded) on the map.
	 */
	public boolean isPathNeeded = false;
	public boolean isSessionPathNeeded = false;
	
	/**
	 * Request flag set by startRecording before binding; bindChangedCallback starts the training
	 * only when it is set and clears it after success, so later binding changes do not start a
	 * second training.
	 */
	private boolean startNewRecording = false;
	
	// chosen Session related
	private int chosenSessionType = 1;
	private long chosenSessionId = -1L;
	private long chosenPathId = -1L;
	private float chosenSessionTarget = 0;
	private float chosenSessionSubTarget = 0;
	private long chosenGhostId=-1;
	private int chosenEquipmentId = -2;
	
	// Tachimeter Fields to Show
	private int fieldToShow = 0;
	/**
	 * One flag per central-field index drawn by showFieldInTachimeter: 0 time, 1 distance, 2
	 * calories, 3 heart rate or power, 4 path name, 5 subsession progress, 6 target progress, 7
	 * altitude, 8 cadence. Fields 4 to 6 start off, are enabled per session type, and
	 * stopRecording switches them off again.
	 */
	private boolean[] isFieldEnable = new boolean[]{true,true,true,true,false,false,false,true,true};
	/**
	 * Ticks since the last automatic field change; with rolling on, the tick advances the field
	 * when this reaches 5 and resets it, giving one change every five seconds.
	 */
	private int updateCenterTachimeterCounter=1;
	/**
	 * Set just before the tick calls nextVoice so the call passes its idle-and-unlocked guard
	 * during recording; nextVoice clears it once the field is chosen.
	 */
	private boolean isFiveSeconds=false;
	
	/**
	 * Compared with expirationUiCounter, which every live-value broadcast zeroes; the dials are
	 * zeroed on the fourth tick without a broadcast, when the counter reaches 4.
	 */
	private final int EXPIRATION_UI_LIMIT = 3;	// tick every seconds, correspond to 3 secs.
	
	// Session data
	private TrainingStatistics fromDbTrainingStatistics = null;
	
	/**
	 * Sensor manager obtained from SensorManagerFactory while the bound service is not recording;
	 * updateSensors releases it once the service reports recording.
	 */
	private TDSensorManager tempSensorManager = null;
	
	/**
	 * Latest live values from DataUpdateReceiver broadcasts. updateUi multiplies speed by 3.6 for
	 * km/h or 2.23693629 for mph, so it holds metres per second; the coordinates are drawn on the
	 * map when no new samples are pending.
	 */
	private float currentSpeed = 0;
	private float currentPower = 0;
	private float currentCalories = 0;
	private float currentTotDistance = 0;
	private int currentAltitude = 0;
	private int currentHeartrate = 0;
	private int currentCadence = 0;

	private double currentLatitude = 0;
	private double currentLongitude = 0;
	
	
	/**
	 * Lap currently being ridden in a circuit session, 1-based: the completed-lap count propagated
	 * through preferences plus one.
	 */
	private int circuitLapsCounter = 1;
	/**
	 * One flag per time checkpoint at 25, 50, 75, 95 and 100 percent of the time target; each
	 * announcement sets its own flag and all lower ones, and startRecording and autoresume clear
	 * them.
	 */
	private boolean[] isTimeCheckpointNotified = new boolean[5];

	/**
	 * Set in onCreate when ReportActivity sent the user back with auto-sync on and Wi-Fi
	 * connected; onResume then starts a server sync and clears it once the sync is launched.
	 */
	private boolean isFromSessionEnd = false;
	
	/**
	 * When true, enableScreenAlwaysOn returns without touching the keep-screen-on flag, in either
	 * direction.
	 */
	private boolean isEnergySaverEnabled = false;
	
	// autolock states
	private final int SECS_TO_AUTOLOCK_SCREEN = 15;
	/**
	 * Seconds without interaction; each tick adds one, every click handler and seek touch resets
	 * it, and reaching SECS_TO_AUTOLOCK_SCREEN locks an unlocked screen.
	 */
	private int counterSecsToAutolockScreen = 0;
	
	// subsession management
	private int counterSubsPauseRepeatMsg = 0;
	
    /**
     * Reacts to preference keys written by the recording service, the sync code and this class.
     * onResume also calls it with a null key, which runs every branch that accepts null: the
     * recording id, measure units and heart-rate flag are re-read, and a stored recording id
     * starts autoresume. Branches run in order, and the sync branches may return early, skipping
     * the ones after them.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener sharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

        @Override
        public void onSharedPreferenceChanged(final SharedPreferences prefs, final String key) {

        	// Recording session started or stopped
        	
            if (key == null || key.equals(PrefUtils.getKey(activity, R.string.recording_session_id_key))) {
                // The id is -1 when no recording is active; a null key comes from onResume, while
                // a real key means the id changed while this activity was listening.
                recordingSessionId = PrefUtils.getLong(activity, R.string.recording_session_id_key, -1);
                
            	if (recordingSessionId != -1) {
            		actionBar.hide();
                    // Null key: the stored recording must pass the existence, age and battery
                    // checks of startAutoresumeProcedure before anything is bound.
                    if (key == null) {
                    	startAutoresumeProcedure();
                    }
                    else {
                    	// Changed key: bind to the service and load that session into the hub so
                    	// its updates start arriving.
                    	trainingRecordingServiceConnection.startAndBind();
                    	trackDataHub.loadSession(recordingSessionId);
                    }
                }
                else {
                	// No recording: show the start button and the action bar again.
                	unlockScreen(0);
                	actionBar.show();
                }
            }

            // Only a real change of the id toggles the hub listener and the one-second tick; the
            // work is posted to the UI thread.
            if (key != null && key.equals(PrefUtils.getKey(activity, R.string.recording_session_id_key))) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    	isRecording = (recordingSessionId != -1);
                        if (!isRecording) {
                            pauseTrackDataHub();
                            pauseTimer();
                        }
                        else {
                            resumeTrackDataHub();
                            resumeTimer();
                        }
                    }
                });
            }
            
            // Signal sent asynchronously once the autoresume is completed
            
            if (key != null && key.equals(PrefUtils.getKey(activity, R.string.autoresume_completed_signal_key))) {
                // Set by startAutoresumeProcedure when the service already runs, or by other
                // writers when autoresume completes. Step 1 restores the chosen session set-up
                // from the database and step 2 the recording state, so step 2 can rely on
                // chosenSessionType. Writing false back makes the next true write a change the
                // listener sees again.
                if (PrefUtils.getBoolean(activity, R.string.autoresume_completed_signal_key, false)) {
                    // First step
                    autoresumeRecordingStateStep1();

                    // Second step
                    autoresumeRecordingStateStep2();
                    
                    PrefUtils.setBoolean(activity, R.string.autoresume_completed_signal_key, false);
                    
                    // LOG ***************************************************************************************
					long logTms = SystemUtils.getCurrentTimeSecs();
					String strDate = StringUtils.formatDateLinedTms(logTms*1000) + ";OK - Resuming "+recordingSessionId+" COMPLETED in MainActivity!";
					DevelopmentTools.writeLogToMicroSd(activity, "SPH_Autoresume.txt", logTms, strDate, false);
					// *******************************************************************************************
                }
            }
            
            // on subsession state change
           
            if (key != null && key.equals(PrefUtils.getKey(activity, R.string.recording_current_subsession_state_key))) {
            	// Default 1 when the key is missing.
            	subsessionState = PrefUtils.getInt(activity, R.string.recording_current_subsession_state_key, 1);
                // State 1 puts both subsession buttons back to their active icons after a stay or
                // jump.
                if (subsessionState == 1) {
                	btnSpecStay.setImageResource(R.drawable.btn_subsession_stay_on);
        			btnSpecJump.setImageResource(R.drawable.btn_subsession_jump_on);
                }
            }
            
            // on gps condition
            
            if (key != null && key.equals(PrefUtils.getKey(activity, R.string.recording_signal_gps_key))) {
                // Each signal key holds -1, 0 or 1 and is redrawn by its manage method;
                // startRecording and stopRecording write these keys.
                manageGpsSignal();
            }
            
            // on cardio condition
            
            if (key != null && key.equals(PrefUtils.getKey(activity, R.string.recording_signal_cardio_key))) {
                manageCardioSignal();
            }
            
            // on power condition
            
            if (key != null && key.equals(PrefUtils.getKey(activity, R.string.recording_signal_power_key))) {
                managePowerSignal();
            }
            
            // on cadence condition
            
            if (key != null && key.equals(PrefUtils.getKey(activity, R.string.recording_signal_cadence_key))) {
                manageCadenceSignal();
            }
            
            // on data sync
            
            if (key != null && key.equals(PrefUtils.getKey(activity, R.string.flag_app_is_synchronizing_dwl_key))) {
            	// Download sync started: show the progress dialog and keep it in waitSpinner for
            	// later updates.
            	if (PrefUtils.getBoolean(activity, R.string.flag_app_is_synchronizing_dwl_key, false)) {
            		waitSpinner = SystemUtils.showSyncProgressBarDialog(activity);
            	}
            	else {
            		// Download finished: close the dialog only if the upload is finished too, then
            		// refresh the dial appearance, report the result and check the account level.
            		// The return skips the branches below, including the progress update.
            		if (!PrefUtils.getBoolean(activity, R.string.flag_app_is_synchronizing_upl_key, false)) {
            			if (waitSpinner != null) {
                			waitSpinner.setProgress(25);
                			waitSpinner.dismiss();
                			setTachimeterAppearance();
                			SystemUtils.showSyncResultToast(activity);
                			
                			SystemUtils.moveToAccountLevelChangedIfNeeded(activity);
                		}
            			
            			return;
            		}
            	}
            }
            else if (key != null && key.equals(PrefUtils.getKey(activity, R.string.flag_app_is_synchronizing_upl_key))) {
            	// Upload finished: the same closing steps, but only when the download flag is also
            	// false.
            	if (!PrefUtils.getBoolean(activity, R.string.flag_app_is_synchronizing_upl_key, false) && 
        			!PrefUtils.getBoolean(activity, R.string.flag_app_is_synchronizing_dwl_key, false)) {
            		if (waitSpinner != null) {
            			waitSpinner.setProgress(25);
            			waitSpinner.dismiss();
            			setTachimeterAppearance();
            			SystemUtils.showSyncResultToast(activity);
            			
            			SystemUtils.moveToAccountLevelChangedIfNeeded(activity);
            		}
            		
            		return;
            	}
            }
            
            // on update sync progress bar
            
            if (key != null && 
        			(key.equals(PrefUtils.getKey(activity, R.string.counter_synchro_upl_progress_key)) 
        				|| key.equals(PrefUtils.getKey(activity, R.string.counter_synchro_dwl_progress_key)))) {
            	// Combined progress is the sum of both counters capped at 25, the value the bar
            	// reaches on completion. For example upload 9 and download 16 give 25; the same
            	// values clear both flags, and the listener closes the dialog once both read
            	// false.
            	int progressUpl = PrefUtils.getInt(activity, R.string.counter_synchro_upl_progress_key, 0);
            	int progressDwl = PrefUtils.getInt(activity, R.string.counter_synchro_dwl_progress_key, 0);
            	
            	int progress = progressUpl + progressDwl;
            	if (progress > 25) progress = 25;
            	
            	if (waitSpinner != null) {
            		waitSpinner.setProgress(progress);
            	}
            	
            	if (progressUpl >= 9) {
            		PrefUtils.setBoolean(activity, R.string.flag_app_is_synchronizing_upl_key, false);
            	}
            	if (progressDwl >= 16) {
            		PrefUtils.setBoolean(activity, R.string.flag_app_is_synchronizing_dwl_key, false);
            	}
            }
            else {
            	// on propagation circuit laps
            	
            	if (key != null && key.equals(PrefUtils.getKey(activity, R.string.propagate_circuit_laps_key))) {
            		// Count of completed circuit laps; 0 is ignored so a reset value does not move
            		// the lap counter.
            		int lapsNumber = PrefUtils.getInt(activity, R.string.propagate_circuit_laps_key, 0);
                	if (lapsNumber != 0) {
                		propagateCircuitLapsWhileRecording(lapsNumber);
                	}
                }
            	
            	// on stop signal
            	
            	if (key != null && key.equals(PrefUtils.getKey(activity, R.string.propagate_stop_recording_key))) {
            		// Stop requested through preferences: stop as if confirmed, then clear the
            		// flag so the next request is a change again.
            		boolean propagate = PrefUtils.getBoolean(activity, R.string.propagate_stop_recording_key, false);
            		if (propagate) {
            			propagateStopRecording();
            			
            			// Reset!
                		PrefUtils.setBoolean(activity, R.string.propagate_stop_recording_key, false);
                    }
                }
            	
            	// on settings value changed
            	 
            	if (key == null || 
            			key.equals(PrefUtils.getKey(activity, R.string.settings_profile_user_measure_units_key))) {
            		// 0 is metric and any other value imperial, matching the km/h and mph labels
            		// chosen from it.
            		measureUnits = PrefUtils.getInt(activity, R.string.settings_profile_user_measure_units_key, 0);
            	}
            	
            	// Show/Hide Heartrate inside the measure tachimeter!
  	            if (key == null || 
            			key.equals(PrefUtils.getKey(activity, R.string.settings_show_heart_in_tachimeter_key))) {
  		            	// Subsessions of type 1 or 2 overwrite this value while a scheduled
  		            	// session runs.
  		            	internalTachimeterShowHeartrate = PrefUtils.getBoolean(activity, R.string.settings_show_heart_in_tachimeter_key, true);
            	}
            }
        }
    };

    /**
     * True when the inner dial and its label show heart rate, false for power; subsession types 1
     * and 2 force it, other cases follow the settings preference.
     */
    private boolean internalTachimeterShowHeartrate = true;
    
    /**
     * Callback handed to TrainingRecordingServiceConnection in onCreate. When it runs it refreshes
     * isRecording on the UI thread and, only when startRecording requested it, asks the bound
     * service to start a training with the chosen set-up.
     */
    private final Runnable bindChangedCallback = new Runnable() {
        @Override
        public void run() {
        	activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                	isRecording = (recordingSessionId != -1);
                }
            });
        	
        	// Runs without a pending start only refresh isRecording.
        	if (!startNewRecording)
        		return;

        	// Not bound yet: startNewRecording stays set, so a later run of this callback can try
        	// again.
        	TrainingRecordingService service = trainingRecordingServiceConnection.getServiceIfBound();
            if (service == null) {
                Log.d(TAG, "Service not available to start a new recording!");
                return;
            }
            try {
                // The returned id is only logged here; this class reads recordingSessionId from
                // the recording_session_id_key preference.
                long sessionId = service.startNewTraining(chosenSessionType, chosenSessionId, chosenPathId, chosenSessionTarget, chosenSessionSubTarget, chosenGhostId, chosenEquipmentId);
                Log.i(TAG, "Registering the session: " + sessionId);
                
                // Cleared only after success; on an exception it stays set and a toast reports the
                // failure.
                startNewRecording = false;
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "Unable to start a new recording.");
                Toast.makeText(activity, R.string.track_list_record_error, Toast.LENGTH_LONG).show();
            }
        }
    };

    private TrainingRecordingServiceConnection trainingRecordingServiceConnection;
	
	
    /**
     * One-second tick driving most of the recording screen. Each run handles auto-lock,
     * paused-session reminders and threshold arrows. Only when the hub exists, statistics are
     * loaded and the service is bound does it also check UI expiry, compute elapsed time, fire
     * time checkpoints, rotate the central field, update sensors and refresh the visible panel. It
     * always reposts itself.
     */
    private final Runnable updateTotalTime = new Runnable() 
    {
        @Override
        public void run() 
        {
        	// Auto lock screen
    		counterSecsToAutolockScreen++;
    		// Locking is skipped while already locked; the counter keeps growing until the next
    		// interaction resets it.
    		if (!isScreenLocked) {
    			if (counterSecsToAutolockScreen >= SECS_TO_AUTOLOCK_SCREEN) {
    				lockScreen();	
    			}
    		}
    		
    		// Subsession repeat messages
    		if (isRecording && isRecordingPaused) {
    			// Only scheduled sessions, type 10 (manual) and 11 (automatic), repeat their
    			// paused announcement, through a broadcast every 120 ticks.
    			if (chosenSessionType == 10 || chosenSessionType == 11) {
    				counterSubsPauseRepeatMsg++;
    				if (counterSubsPauseRepeatMsg >= 120) {
    					counterSubsPauseRepeatMsg = 0;
    					
    					// Broadcast
    					
    					Intent broadcastIntent = new Intent("repeat_subsession_audio1");
						sendBroadcast(broadcastIntent);
    				}
    			}
    		}
    		
    		// Subsession arrows and texts
    		if(isThresholdArrowsShown){
    			// Arrows stay up for THRESHOLD_ARROWS_COUNTER_LIMIT ticks after the last
    			// showSubsessionArrowsInTachymeter call, which resets the counter.
    			counterThresholdArrows++;
    			if(counterThresholdArrows>=THRESHOLD_ARROWS_COUNTER_LIMIT){
    				showSubsessionArrowsInTachymeter(false, false);
    			}
    		}

    		// Check for expired UI
            final TrainingRecordingService service = trainingRecordingServiceConnection.getServiceIfBound();
			
        	// isSelectedSessionRecording only tests that the hub exists; the statistics and
        	// service checks keep the elapsed-time arithmetic below from reading null values.
        	if (isSelectedSessionRecording() && fromDbTrainingStatistics != null && service != null) {
        		
        		// Expire the UI
        		
        		if (!isAlreadyExpiredUi) {
        			// If no live-value broadcast arrives for four ticks, the counter reaches 4,
        			// above EXPIRATION_UI_LIMIT, and resetUi zeroes the dials once.
        			// isAlreadyExpiredUi stops repeated resets until a broadcast clears it.
        			expirationUiCounter++;
        			if (expirationUiCounter > EXPIRATION_UI_LIMIT) {
        				isAlreadyExpiredUi = true;
            			resetUi(activity);
        			}
        		}
        		
        		// Go on with statistics

            	long thisTime = SystemUtils.getCurrentTimeSecs();
            	
				// Elapsed riding time excluding pauses: now minus the stored start minus the pause
				// total the service computes for now. For example start 1000, now 1600 and 100
				// paused seconds give 500.
				final long totalTime = (thisTime - fromDbTrainingStatistics.getStartTime() - service.getUpdatedTotalTimePause(thisTime));
            	
            	// Check if arrived to the session limit for time based sessions
				if (chosenSessionType == 3) {
					// Time sessions (type 3) announce 25, 50, 75, 95 and 100 percent of
					// chosenSessionTarget seconds. The highest threshold is tested first and sets
					// every lower flag, so a jump past several thresholds speaks only the highest.
					// With target 3600 and totalTime 2800, 2800 is at least 2700 but below 3420,
					// so index 2 is announced and flags 0 to 2 are set, silencing 25 and 50
					// percent.
					if (!isTimeCheckpointNotified[4] && 
							totalTime >= chosenSessionTarget) {
						isTimeCheckpointNotified[0] = true;
						isTimeCheckpointNotified[1] = true;
						isTimeCheckpointNotified[2] = true;
						isTimeCheckpointNotified[3] = true;
						isTimeCheckpointNotified[4] = true;
				    	
				    	// Fire to audio
				    	
				    	propagateVoiceAnnouncement(2, 4, 0, 0);
					}
					else if (!isTimeCheckpointNotified[3] &&
							totalTime >= (chosenSessionTarget / 100.f) * 95.f) {
						isTimeCheckpointNotified[0] = true;
						isTimeCheckpointNotified[1] = true;
						isTimeCheckpointNotified[2] = true;
						isTimeCheckpointNotified[3] = true;
						
						// Fire to audio
						
				    	propagateVoiceAnnouncement(2, 3, 0, 0);
					}
					else if (!isTimeCheckpointNotified[2] &&
							totalTime >= (chosenSessionTarget / 100.f) * 75.f) {
						isTimeCheckpointNotified[0] = true;
						isTimeCheckpointNotified[1] = true;
						isTimeCheckpointNotified[2] = true;
						
						// Fire to audio
						
				    	propagateVoiceAnnouncement(2, 2, 0, 0);
					}
					else if (!isTimeCheckpointNotified[1] &&
							totalTime >= (chosenSessionTarget / 100.f) * 50.f) {
						isTimeCheckpointNotified[0] = true;
						isTimeCheckpointNotified[1] = true;
						
						// Fire to audio
						
				    	propagateVoiceAnnouncement(2, 1, 0, 0);
					}
					else if (!isTimeCheckpointNotified[0] &&
							totalTime >= (chosenSessionTarget / 100.f) * 25.f) {
						isTimeCheckpointNotified[0] = true;
				    	
				    	// fire to audio
				    	propagateVoiceAnnouncement(2, 0, 0, 0);
					}
				}
				// Store the total time
				if (totalTime > 0) {
					// Zero or negative elapsed time is only logged, not stored.
					StatsUtils.setTotalTimeValue(activity, totalTime);
				}
				else {
					Log.e(TAG, "Not valid total time!");
				}
            	
    	    	// Array read as hours, minutes and seconds, joined with colons for the summary and
    	    	// parsed back into integers for the chart.
    	    	String[] strTime = StringUtils.formatCronoTimeArray(totalTime);

    	    	final String timeStrToShow = strTime[0] + ":" + strTime[1] + ":" + strTime[2];
    	    	
    	    	// With rolling on, every fifth tick advances to the next enabled field; the other
    	    	// ticks redraw the current field so its value stays live.
    	    	if (PrefUtils.getBoolean(activity, R.string.tachymeter_central_field_rolling_key, true) &&
    	    			updateCenterTachimeterCounter >= 5) {
    	    		updateCenterTachimeterCounter = 0;
    	    		isFiveSeconds = true;
    	    		nextVoice();
    	    	}
    	    	else {
    	    		showFieldInTachimeter(fieldToShow);
    	    	}
    	    	
    	    	// Incremented after the check: starting at 1, the ticks at 1, 2, 3 and 4 redraw,
    	    	// the tick at 5 advances and resets to 0, and this increment brings it back to 1.
    	    	// updateSensors follows on every tick.
    	    	updateCenterTachimeterCounter++;
    	    	
    	    	/*
    	    	 * Update sensors status
    	    	 * 
    	    	 */
    	    	updateSensors();
    	    	
    	    	/*
				 * Update Fragment Summary
				 */
			    
			    if(isSummaryShow){
			    	// Summary panel: a full refresh needs a last valid sample and a non-zero
			    	// stored total time; otherwise only time, heart rate and cadence are shown.
			    	isChartUpdate = false;
	    			if(fromDbTrainingStatistics != null) { 
	    				TDTrainerLocation lastSess = (TDTrainerLocation)tdtrainerProviderUtils.getLastValidSessionSample(recordingSessionId);
	    				
	    				if (lastSess != null && fromDbTrainingStatistics.getTotalTime() != 0) {
	    					fragmentSummary.updateInterface(fromDbTrainingStatistics, 
	    						lastSess, 
	    						timeStrToShow, 
	    						currentHeartrate, 
	    						currentCadence);
	    				}
	    				else {
	    					fragmentSummary.updateInterface(timeStrToShow, currentHeartrate, currentCadence); // Only time, cardio and cadence!
	    				}
	    			}
			    }
			    else if(isChartShow){
			    	// Chart panel, refreshed in one of two ways chosen by isChartUpdate.
			    	if(isChartUpdate){
						// Appends only the newest valid sample together with the current distance,
						// the elapsed time parts and the heart rate.
						TDTrainerLocation lastSess = (TDTrainerLocation)tdtrainerProviderUtils.getLastValidSessionSample(recordingSessionId);
						if(fromDbTrainingStatistics != null && 
								lastSess != null && 
								fromDbTrainingStatistics.getTotalTime() != 0) {
							fragmentChart.updateChart(currentTotDistance, 
								lastSess, 
								Integer.parseInt(strTime[2]), 
								Integer.parseInt(strTime[1]), 
								Integer.parseInt(strTime[0]),
								currentHeartrate);
							isChartUpdate = true;
						}
	    			}
	    			else {
	    				// Catch-up: the difference between the last and first sample ids gives the
	    				// count used, and only the samples not yet drawn are loaded. For example
	    				// ids 100 to 160 give 60; with 45 points drawn, 15 samples are requested.
	    				long lastSess = tdtrainerProviderUtils.getLastSessionSampleId(recordingSessionId);
	    				long firstSess = tdtrainerProviderUtils.getFirstSessionSampleId(recordingSessionId);
	    				final long samplesCount = (lastSess - firstSess);
	    				
	    				if(samplesCount>0 && (samplesCount>fragmentChart.pointsDrawnOnChart())){
							final int samplesToLoad = (int) (samplesCount-fragmentChart.pointsDrawnOnChart());
							List<Location> sessionSamples = tdtrainerProviderUtils.getSessionSamplesBySessionId(recordingSessionId, false, samplesToLoad);
							if(sessionSamples!=null && sessionSamples.size()>0){
								fragmentChart.updateChart(currentTotDistance, 
										sessionSamples, 
										Integer.parseInt(strTime[2]), 
										Integer.parseInt(strTime[1]), 
										Integer.parseInt(strTime[0]));
							}
						}
	    			}
    	    	}
			    else {
			    	// Map panel: the same catch-up by id difference; when nothing is pending, the
			    	// last broadcast coordinates are drawn as a single point.
			    	isChartUpdate = false;
			    	
			    	// Load other points if any
			    	long lastSess = tdtrainerProviderUtils.getLastSessionSampleId(recordingSessionId);
					long firstSess = tdtrainerProviderUtils.getFirstSessionSampleId(recordingSessionId);
					long samplesCount = (lastSess - firstSess);
					
					if(samplesCount>0){
						if(samplesCount>mapFragment.pointDrawnOnMap()){
							final int samplesToLoad = (int) (samplesCount-mapFragment.pointDrawnOnMap());
							List<Location> sessionSamples = tdtrainerProviderUtils.getSessionSamplesBySessionId(recordingSessionId, false, samplesToLoad);
							
							if (sessionSamples != null && sessionSamples.size() > 0) {
								mapFragment.passAllPoints(sessionSamples);	
							}
						}
						else {
							// Draw the current position using the current coordinates
							mapFragment.passOnePoint(currentLatitude, currentLongitude);
						}
					}
			    }
        	}
	    	
            // Reposting at the end keeps exactly one pending run; pauseTimer removes it and
            // resumeTimer posts it again.
            handler.postDelayed(this, 1000);
        }
    };
    
    
	/**
	 * Ticks the threshold arrows have been visible; reset by showSubsessionArrowsInTachymeter,
	 * startRecording and autoresume.
	 */
	private int counterThresholdArrows = 0;
	private final int THRESHOLD_ARROWS_COUNTER_LIMIT = 10;
	
	
	/**
	 * Expiry state for the dials; both are reset by every live-value broadcast and at recording
	 * start.
	 */
	private boolean isAlreadyExpiredUi;
	private int expirationUiCounter;

	private final int SHOW_REC_BUTTON = 0;
	private final int SHOW_HALFED_BUTTON = 1;
	private final int SHOW_SUBSESSION_SPEC = 2;
	
    // Audio manager info
    private boolean isPartOfFlow;
    /**
     * False while a call rings or is active; speakAnnouncement then only logs.
     */
    private boolean isSpeechAllowed;
    private AudioManager audioManager;
    private TextToSpeech tts;
    /**
     * Called when an utterance that carries an utterance id finishes, which speakAnnouncement
     * always sets; it releases the transient focus requested for announcements that are not part
     * of a flow.
     */
    private final TextToSpeech.OnUtteranceCompletedListener utteranceListener = new TextToSpeech.OnUtteranceCompletedListener() {
        @Override
        public void onUtteranceCompleted(String utteranceId) {
            if (!isPartOfFlow) {
                int ret = audioManager.abandonAudioFocus(null);
                if (ret == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
                    Log.w(TAG, "Failed to relinquish audio focus.");
                }
            }
        }
    };
    
    /**
     * Any call state other than idle stops ongoing speech; registered in onCreate and removed in
     * onDestroy with LISTEN_NONE.
     */
    private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
    	@Override
    	public void onCallStateChanged(final int state, final String incomingNumber) {
    		isSpeechAllowed = (state == TelephonyManager.CALL_STATE_IDLE);
    		
			if (!isSpeechAllowed) {
				if (tts!= null && tts.isSpeaking()) {
					tts.stop();
				}
			}
    	}
    };

    /**
     * Pixel inset of the outer dial inside the tachimeterSopra image, used in
     * onWindowFocusChanged.
     */
    private int BORDER = 8;

    //Views
    private TextView tvSpeedNow, tvSpeedNowMU, tvPowerHeartNow, tvPowerHeartNowMU, tvCountdown, tvTimer;
    private ImageView imgNextVoice, imgPrevVoice, imgThresholdUp, imgThresholdDown, imgGpsQuality, imgCardio, imgPower, imgCadence, ivSessionType;
    private ImageButton btnTrainingList, btnGPS, btnGraph, btnSummary;
    private LinearLayout tachimeterLayout, layButtonOption;
    private RelativeLayout layUnlockScreen, layRecStopLeftRight, layRecStopSubSpecial, layInfoCenter, layExtraData;
    private SeekBar sbLocker;
    private FragmentManager fm;
    //Third party modules
    private TachimeterManager tachimeterExternal, tachimeterInternal, tachimeterCountdown, tachimeterInternalTarget;

    private ImageView tachimeterSopra;

    //utils
    private SharedPreferences sharedPreferences;

    private Bundle fragmentBundle;
    /**
     * Registered with AudioManager for media button events in onCreate and unregistered in
     * onDestroy.
     */
    ComponentName mediaButtonComponent;

    // intent stuff
    private DataUpdateReceiver dataUpdateReceiver;


    /**
     * Reads account and unit preferences first, because field flags and labels depend on them. It
     * finds the session icon views before reading the intent, since handleIncomingBundle sets
     * their images. It then prepares speech, receivers, fragments and views, shows the first-run
     * dialogs and creates the service connection, which is not bound here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        System.gc();

        this.activity = MainActivity.this;
        tdtrainerProviderUtils = TDTrainerProviderUtils.Factory.get(activity);

        // -1 also blocks the sync menu item; levels 2 and 3 switch central field 3 to power.
        accountLevel = PrefUtils.getInt(activity, R.string.settings_profile_user_account_level_key, -1);
        measureUnits = PrefUtils.getInt(activity, R.string.settings_profile_user_measure_units_key, 0);
        internalTachimeterShowHeartrate = PrefUtils.getBoolean(activity, R.string.settings_show_heart_in_tachimeter_key, true);
        isEnergySaverEnabled = PrefUtils.getBoolean(activity, R.string.settings_energy_saver_enabled_key, true);

        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        activity.setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);

        this.audioManager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
        // Initialisation finishes later in onInit, which sets language, speech rate and the
        // utterance listener.
        tts = new TextToSpeech(this, this);

        mediaButtonComponent = new ComponentName(this.getPackageName(), MediaButtonReceiver.class.getName());
        audioManager.registerMediaButtonEventReceiver(mediaButtonComponent);

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Only these three statuses open the platform's error dialog; any other failure is ignored
        // here.
        int gmsStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (gmsStatus == ConnectionResult.SERVICE_MISSING || gmsStatus == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED || gmsStatus == ConnectionResult.SERVICE_DISABLED) {
            Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(gmsStatus, this, 0);
            if (errorDialog != null) {
                errorDialog.show();
            }
        }

        if (dataUpdateReceiver == null) {
            dataUpdateReceiver = new DataUpdateReceiver();
        }

        //Registro diversi tipi di intent filter
        registerReceiver(dataUpdateReceiver, new IntentFilter("recording_current_values1"));
        // One receiver instance serves all seven actions; onDestroy unregisters it once, which
        // removes every filter registered for it.
        registerReceiver(dataUpdateReceiver, new IntentFilter("recording_hr_values1"));
        registerReceiver(dataUpdateReceiver, new IntentFilter("recording_cad_values1"));
        registerReceiver(dataUpdateReceiver, new IntentFilter("recording_show_toast_message1"));
        registerReceiver(dataUpdateReceiver, new IntentFilter("automatic_pause_manager1"));
        registerReceiver(dataUpdateReceiver, new IntentFilter("subsession_pause_manager1"));
        registerReceiver(dataUpdateReceiver, new IntentFilter("headset_click_manager1"));

        // Argument bundle with index MainActivity, given to each map fragment created here and in
        // hideFragment.
        fragmentBundle = new Bundle();
        fragmentBundle.putString("index", "MainActivity");

        fm = getSupportFragmentManager();
        // After a configuration change the fragment manager restores the map fragment, so an
        // existing one is reused instead of adding a second.
        mapFragment = (RealTimeMapFragment) fm.findFragmentById(R.id.activity_main_pager);
        if (mapFragment == null) {
            FragmentTransaction ft = fm.beginTransaction();
            mapFragment = (RealTimeMapFragment) Fragment.instantiate(activity, RealTimeMapFragment.class.getName(), fragmentBundle);
            ft.add(R.id.activity_main_pager, mapFragment);
            ft.commit();
            // inGps false means the map is not shown fullscreen; onClick_btnGPS sets it true.
            mapFragment.inGps = false;
        } else {
            mapFragment.inGps = false;
        }

        ivSessionType = (ImageView) activity.findViewById(R.id.aMain_ivSessionType);
        imgNextVoice = (ImageView) activity.findViewById(R.id.aMain_imgGoUp);
        imgPrevVoice = (ImageView) activity.findViewById(R.id.aMain_imgGoDown);
        imgThresholdUp = (ImageView) activity.findViewById(R.id.aMain_imgThresholdUp);
        imgThresholdDown = (ImageView) activity.findViewById(R.id.aMain_imgThresholdDown);
        layInfoCenter = (RelativeLayout) activity.findViewById(R.id.aMain_layCenterData);
        imgGpsQuality = (ImageView) activity.findViewById(R.id.aMain_icoGpsSignalQuality);
        imgCardio = (ImageView) activity.findViewById(R.id.aMain_icoCardio);
        imgPower = (ImageView) activity.findViewById(R.id.aMain_icoPowerMeter);
        imgCadence = (ImageView) activity.findViewById(R.id.aMain_icoCadence);

        // Extras either name the previous screen under FromActivity or carry PathType and the
        // other fields handleIncomingBundle reads; only the second kind configures a session.
        Bundle bundle = this.getIntent().getExtras();
        boolean isFromSplash = false;

        if (bundle != null && !bundle.isEmpty()) {

            if (bundle.containsKey("FromActivity")) {
                String fromActivity = bundle.getString("FromActivity");
                if (fromActivity.equals(SplashActivity.class.getSimpleName())) {
                    isFromSplash = true;
                } else if (fromActivity.equals(ReportActivity.class.getSimpleName())) {

                    //Nel caso di provenienza dalla summary a fine sessione, riceve l'informazione
                    //che con wifi può fare la sincronizzazione
                    boolean isAutoSyncActive = PrefUtils.getBoolean(activity, R.string.settings_auto_sync_enabled_key, true);
                    // Auto-sync after a session needs both the setting and a Wi-Fi connection; the
                    // sync itself waits for onResume.
                    boolean isWiFiNetworkConnected = SystemUtils.isWifiNetworkConnected(activity);

                    if (isAutoSyncActive && isWiFiNetworkConnected) {
                        Log.e("AAAAA", "SEGNO CHE POSSO LANCIARE LA SINC AUTOMATICA A FINE SESSIONE");

                        isFromSessionEnd = true;
                    }
                }
            } else {
                // No FromActivity key: the extras describe the training to record.
                handleIncomingBundle(bundle);

            }
        }


        //Prende l'array di settaggio campi
        if (PrefUtils.getBoolean(activity, R.string.settings_show_heart_in_tachimeter_key, true)) {
            // Field 3 is enabled only for account levels 2 or 3 when heart rate is shown in the
            // dial; with the setting off it keeps its default.
            isFieldEnable[3] = (accountLevel == 2 || accountLevel == 3) ? true : false;  //true: con abbonamento, false: senza abbonamento
        }

        // The preference listener is registered on this named file in onResume, so it sees only
        // keys written to that file.
        sharedPreferences = activity.getSharedPreferences("SettingsActivity", 0);
        trackDataHub = TrackDataHub.newInstance(activity);

        handler = new Handler();
        // Separate main-thread Handler for the Timer tasks, which run on the Timer's own thread.
        handlerTimer = new Handler();

        tachimeterSopra = (ImageView) activity.findViewById(R.id.aMain_tachimeterUpper);

        tachimeterCountdown = (TachimeterManager) activity.findViewById(R.id.aMain_tachimeterCountdown);
        tachimeterExternal = (TachimeterManager) activity.findViewById(R.id.aMain_tachimeterSpeed);
        tachimeterInternal = (TachimeterManager) activity.findViewById(R.id.aMain_tachimeterPower);
        tachimeterLayout = (LinearLayout) activity.findViewById(R.id.aMain_tachimeterLayout);
        tachimeterInternalTarget = (TachimeterManager) activity.findViewById(R.id.aMain_tachimeterTarget);
        // Rolling of the central field is switched back on at every creation.
        PrefUtils.setBoolean(activity, R.string.tachymeter_central_field_rolling_key, true);

        layExtraData = (RelativeLayout) activity.findViewById(R.id.aMain_layExtraData);
        tvSpeedNow = (TextView) activity.findViewById(R.id.aMain_lblSpeedNow);
        tvSpeedNowMU = (TextView) activity.findViewById(R.id.aMain_lblSpeedNowMU);
        tvPowerHeartNow = (TextView) activity.findViewById(R.id.aMain_lblPowerHeartNow);
        tvPowerHeartNowMU = (TextView) activity.findViewById(R.id.aMain_lblPowerHeartNowMU);
        tvSpeedNowMU.setText((measureUnits == 0) ? R.string.unit_kilometer_per_hour : R.string.unit_mile_per_hour);
        tvCountdown = (TextView) activity.findViewById(R.id.aMain_Countdown);
        tvCountdown.setVisibility(View.INVISIBLE);
        tvTimer = (TextView) activity.findViewById(R.id.aMain_Timer);

        btnTrainingList = (ImageButton) activity.findViewById(R.id.aTraining_btnTrainingList);
        btnGPS = (ImageButton) activity.findViewById(R.id.aTraining_btnGPS);
        btnGraph = (ImageButton) activity.findViewById(R.id.aTraining_btnGraph);
        btnSummary = (ImageButton) activity.findViewById(R.id.aTraining_btnSummary);
        layUnlockScreen = (RelativeLayout) activity.findViewById(R.id.activity_main_LayoutStartStop);
        layButtonOption = (LinearLayout) activity.findViewById(R.id.aTraining_LayoutBottoniOpzioni);

        // The EULA dialog comes first. On a start from the splash screen the shop advertisement
        // appears once after it, and the sync reminder is shown only when neither dialog is.
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean firstStart = mPrefs.getBoolean("eula_accepted_key", false);
        if (!firstStart) {
            new Eula(this).show();

        } else {
            if (isFromSplash) {
                boolean firstAdvertisementStart = mPrefs.getBoolean("eshop_advertisement_accepted_key", false);
                if (!firstAdvertisementStart) {
                    new EshopAdvertisementDialog(this).show();

                } else {
                    showSyncToastIfNeeded(this, isFromSplash);
                }

            } else {
                showSyncToastIfNeeded(this, isFromSplash);
            }
        }

        // The connection is only created here; startRecording, prepareRecordingEnv and the
        // preference listener bind it later.
        trainingRecordingServiceConnection = new TrainingRecordingServiceConnection(activity, bindChangedCallback);
        isSpeechAllowed = true;
        listenToPhoneState(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        // Version check only on a start from the splash screen after the EULA was accepted;
        // onRequestFinished handles the answer and removes the listener.
        if (isFromSplash && firstStart) {
            Request requestAppVersionCheck = tdtrainerProviderUtils.checkAppVersionSync(this);
            SyncManager.from(this).addRequestListener(this, requestAppVersionCheck);
            showHelpToastIfNeeded(this, 0);
        }
    }

    @Override
    public void onStart() {
        // These buttons are looked up on each start; unlockScreen(0) shows the start button, which
        // onResume replaces with the lock when a countdown or recording is active.
        super.onStart();
        sbLocker = (SeekBar) findViewById(R.id.activity_main_sbUnlock);
        sbLocker.setOnSeekBarChangeListener(this);

        btnRecStop = (ImageButton) findViewById(R.id.activity_main_btnRecStop);
        btnLockUnlockSx = (ImageButton) findViewById(R.id.activity_main_lockScreenSx);
        btnLockUnlockDx = (ImageButton) findViewById(R.id.activity_main_lockScreenDx);

        layRecStopLeftRight = (RelativeLayout) findViewById(R.id.activity_main_LayoutHalfButtons);
        btnPauseRight = (ImageButton) findViewById(R.id.activity_main_btnPauseRight);
        btnRecRight = (ImageButton) findViewById(R.id.activity_main_btnRecRight);
        btnStopLeft = (ImageButton) findViewById(R.id.activity_main_btnStopLeft);


        layRecStopSubSpecial = (RelativeLayout) findViewById(R.id.activity_main_LayoutSubsessionSpecial);
        btnSpecStay = (ImageButton) findViewById(R.id.activity_main_btnSpecStay);
        btnSpecStop = (ImageButton) findViewById(R.id.activity_main_btnSpecStop);
        btnSpecJump = (ImageButton) findViewById(R.id.activity_main_btnSpecJump);

        unlockScreen(0);

    }

    /**
     * Start the real-time display of the tachimeter, and register the sensible changed handler.
     */
    @Override
    public void onResume() {
        super.onResume();
        //Reset della dimension delle immagini del tachimetro
        setTachimeterAppearance();
        // Makes the next onWindowFocusChanged restore the map-fullscreen state recorded by
        // onPause.
        isJustFinishPause = true;

        sharedPreferences.registerOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);
        // A null key makes the listener re-read the recording id, units and heart flag, and start
        // autoresume when an id is stored.
        sharedPreferenceChangeListener.onSharedPreferenceChanged(null, null);

        // Path and ghost overlays are drawn again on every resume when the chosen session needs
        // them.
        if (isPathNeeded) {
            mapFragment.drawPathIfNeeded(tdtrainerProviderUtils.getAllPathPoints(chosenPathId));
        }
        if (isSessionPathNeeded) {
            mapFragment.drawSessionIfNeeded(tdtrainerProviderUtils.getSessionSamplesBySessionId(chosenGhostId, false, 0));
        }

        // Cleared only when the sync is launched, so a resume without a username or with account
        // level below 0 tries again on the next resume.
        if (isFromSessionEnd) {

            Log.e("AAAAA", "LANCIO LA SINC AUTOMATICA A FINE SESSIONE");

            String username = PrefUtils.getString(activity, R.string.settings_profile_account_username_key, "");
            if (!username.isEmpty() && accountLevel >= 0) {
                tdtrainerProviderUtils.serverSync(activity);
                isFromSessionEnd = false;
            }
        }

        // isRecording is recomputed from the id just read. A countdown keeps the screen locked
        // without the data widgets; a recording also restores signal icons, reconnects service and
        // hub, keeps the screen on and restarts the tick.
        isRecording = (recordingSessionId != -1);
        if (isCountdown) {
            lockScreen();
            setTachimeterAppearance();
            imgNextVoice.setVisibility(View.INVISIBLE);
            imgPrevVoice.setVisibility(View.INVISIBLE);
            layExtraData.setVisibility(View.INVISIBLE);

        } else if (isRecording) {
            lockScreen();
            setTachimeterAppearance();
            imgNextVoice.setVisibility(View.INVISIBLE);
            imgPrevVoice.setVisibility(View.INVISIBLE);
            layExtraData.setVisibility(View.VISIBLE);
            enableScreenAlwaysOn(true);
            manageGpsSignal();
            manageCardioSignal();
            managePowerSignal();
            manageCadenceSignal();
            prepareRecordingEnv(true);
            resumeTimer();
        }
    }

    /**
     * Remembers whether the map was shown fullscreen when pausing.
     */
    @Override
    public void onPause() {
        super.onPause();
        //Salva in memoria quale schermo era attivo
        if (tachimeterLayout.getVisibility() == View.INVISIBLE) {
            //Sono in GPS Map
            isEnteringPauseWithMapFullscreen = true;
        } else {
            isEnteringPauseWithMapFullscreen = false;
        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Dials are sized here rather than in onCreate because the tachimeterSopra size is known
        // only after layout; every box below is a fraction of that image.
        super.onWindowFocusChanged(hasFocus);
        // The first focus after a resume restores the map-fullscreen state saved by onPause.
        if (isJustFinishPause) {
            isJustFinishPause = false;
            if (isEnteringPauseWithMapFullscreen) {
                tachimeterLayout.setVisibility(View.INVISIBLE);
                if (!isSummaryShow && !isChartShow && !isCountdown && !isScreenLocked) {
                    btnGPS.setImageResource(R.drawable.ic_tachimeter_on);
                }
            } else {
                tachimeterLayout.setVisibility(View.VISIBLE);
                if (!isSummaryShow && !isChartShow && !isCountdown && !isScreenLocked) {
                    btnGPS.setImageResource(R.drawable.ic_gps_on);
                }
            }
        } else {
            // Later focus changes only hide the dials under an open summary or chart.
            tachimeterLayout.setVisibility((isSummaryShow || isChartShow) ? View.INVISIBLE : View.VISIBLE);
        }

        //Il tachimeter esterno non ha valore
        tachimeterExternal.setDimension(BORDER, BORDER, tachimeterSopra.getWidth() - BORDER, tachimeterSopra.getHeight());
        tachimeterExternal.updateExternalTachimeter(0f, measureUnits, false);
        tachimeterExternal.setBackgroundColor(getResources().getColor(R.color.transparent));
        tachimeterExternal.invalidate();

        //Tachimeter Interno eviene settato a 0
        tachimeterInternal.setDimension(Math.round(tachimeterSopra.getWidth() / 7.0f - 5.0f),
                Math.round(tachimeterSopra.getHeight() / 7.0f - 5.0f),
                Math.round(tachimeterSopra.getWidth() * 6 / 7.0f),
                Math.round(tachimeterSopra.getHeight() * 6 / 7.0f));
        // The inner dial box set just above runs from one seventh minus 5 to six sevenths: 95, 95,
        // 600 and 600 for a 700-pixel image.
        tachimeterInternal.updateInternalTachimeter(0f, 0);
        tachimeterInternal.setBackgroundColor(getResources().getColor(R.color.transparent));
        tachimeterInternal.invalidate();

        // The target dial shares the inner box; the countdown box below runs from one third to two
        // thirds, 233 to 467 for 700 pixels.
        tachimeterInternalTarget.setDimension(Math.round(tachimeterSopra.getWidth() / 7.0f - 5.0f),
                Math.round(tachimeterSopra.getHeight() / 7.0f - 5.0f),
                Math.round(tachimeterSopra.getWidth() * 6 / 7.0f),
                Math.round(tachimeterSopra.getHeight() * 6 / 7.0f));

        //Countdown
        tachimeterCountdown.setDimension(Math.round(tachimeterSopra.getWidth() / 3.0f),
                Math.round(tachimeterSopra.getHeight() / 3.0f),
                Math.round(tachimeterSopra.getWidth() * 2 / 3.0f),
                Math.round(tachimeterSopra.getHeight() * 2 / 3.0f));
        tachimeterCountdown.setBackgroundColor(getResources().getColor(R.color.transparent));
        tachimeterCountdown.invalidate();


        // The centre block is 700 / 2.7, about 259, wide and 700 / 2.3, about 304, high for a
        // 700-pixel image; -1 in addRule is RelativeLayout.TRUE.
        int layHeight = Math.round(tachimeterSopra.getHeight() / 2.3f);
        int layWidth = Math.round(tachimeterSopra.getWidth() / 2.7f);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(layWidth, layHeight);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);

        layInfoCenter.setLayoutParams(params);

    }

    /**
     * Unbind all the receiver/listener/sharedPref that have been creates.
     */
    @Override
    public void onDestroy() {

        // Undoes what onCreate and onResume set up: preference listener, receivers, service
        // binding, hub, tick, timer, phone listener, media button receiver and speech engine; the
        // keep-screen-on flag is cleared last.
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);
        if (dataUpdateReceiver != null) {
            unregisterReceiver(dataUpdateReceiver);
        }
        trainingRecordingServiceConnection.unbind();
        trackDataHub.stop();
        handler.removeCallbacks(updateTotalTime);
        // Cancels every task still scheduled on the shared Timer; the Timer cannot take new tasks
        // afterwards.
        timer.cancel();
        listenToPhoneState(phoneStateListener, PhoneStateListener.LISTEN_NONE);

        if (mediaButtonComponent != null && this.audioManager != null) {
            audioManager.unregisterMediaButtonEventReceiver(mediaButtonComponent);
        }

        // Don't forget to shutdown tts!
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }

        enableScreenAlwaysOn(false);
        super.onDestroy();
    } // on destroy

    @Override
    public void onBackPressed() {
        // When idle, back behaves normally. During a countdown or recording it first closes the
        // summary or chart, then leaves the fullscreen map, and otherwise moves the task to the
        // background instead of finishing the activity.
        if (!isRecording && !isCountdown) {
            super.onBackPressed();
        } else {
            if (isSummaryShow) {
                hideFragment();
                btnSummary.setImageResource(R.drawable.ic_summary_on);
            } else if (isChartShow) {
                hideFragment();
                btnGraph.setImageResource(R.drawable.ic_graph_on);
            } else if (tachimeterLayout.getVisibility() == View.INVISIBLE) {
                btnGPS.setImageResource(R.drawable.ic_gps_on);
                mapFragment.inGps = false;
                if (isSummaryShow) {
                    hideFragment();
                    btnSummary.setImageResource(R.drawable.ic_summary_on);
                } else if (isChartShow) {
                    hideFragment();
                    btnGraph.setImageResource(R.drawable.ic_graph_on);
                } else {
                    tachimeterLayout.setVisibility(View.VISIBLE);
                }
            } else{
                // The whole task goes behind other apps while this activity stays alive.
                moveTaskToBack(true);
            }
        }
    }
    private ImageButton btnSpecStop;
    /**
     * Number of subsessions in a manual or automatic session, shown after subsessionsCounter in
     * central field 5.
     */
    private int subsessionCount;
    /**
     * Ticks of the stop, stay and jump flashing tasks; each is reset when its command is armed,
     * and 20 ticks of 250 ms make the 5-second window.
     */
    private int counterStop;
    private int counterStay;
    private int counterJump;


    /**
     * - check the command passed to the activity <br/>
     */
    private void handleIncomingBundle(Bundle extras) {

        // PathType selects the training; a missing key gives 0 from Bundle.getInt and falls into
        // the default branch. Each case sets every chosen field, so nothing carries over from an
        // earlier set-up; fields 5 and 6 are switched on here, never off.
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
                // Distance and time targets arrive as two numbers separated by a slash and are
                // converted by computeSessionTarget into metres or seconds.
                chosenSessionTarget = computeSessionTarget(chosenSessionType, extras.getString("PathTarget"));
                chosenSessionSubTarget = extras.getFloat("PathSubTarget");
                chosenGhostId = -1L;
                chosenEquipmentId = extras.getInt("Equipment");
                ivSessionType.setImageResource(R.drawable.distance_training_white);
                // Field 6 shows progress toward the target; field 4 shows the path name, only when
                // a path was chosen.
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
                // Calorie targets are parsed directly as a number.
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
                // The circuit target is a whole number of laps: computeSessionTarget rounds it and
                // Math.round rounds it again.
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
                // For a challenge, the SessionId extra names the ghost session whose track is
                // drawn, not the session to record.
                chosenGhostId = extras.getLong("SessionId");
                chosenEquipmentId = extras.getInt("Equipment");
                ivSessionType.setImageResource(R.drawable.ic_challenge_white);
                isPathNeeded = false;
                isSessionPathNeeded = true;
                break;
            case 10:
                Log.i(TAG, "Manual session configured!");
                chosenSessionId = extras.getLong("SessionId");
                // Scheduled sessions already exist in the database with their subsessions; their
                // path comes from the stored session and their count feeds central field 5.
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
            // Unknown types fall back to a free session with equipment -2.
            default:
                Log.i(TAG, "Default session configured!");
                chosenSessionId = -1L;
                chosenPathId = -1L;
                chosenSessionTarget = 0.0F;
                chosenSessionSubTarget = 0.0F;
                chosenGhostId = -1L;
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
        // First tap of a stop, accepted only while unlocked, recording and not already flashing.
        // It swaps the half buttons or subsession buttons for the single stop button, hides the
        // lock buttons and starts the flashing task; the confirming tap arrives through
        // onClick_btnRecStop.
        if (!isScreenLocked && isRecording && !isStopFlashing) {
            Log.i(TAG, "Bloccaschermo: registrazione in stop (flashing)!");

            layRecStopSubSpecial.setVisibility(View.GONE);
            layRecStopLeftRight.setVisibility(View.GONE);
            btnRecStop.setVisibility(View.VISIBLE);
            counterStop = 0;
            isStopFlashing = true;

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
        // First tap of stay: hides jump and stop and leaves the stay button flashing until it is
        // confirmed or 5 seconds pass; the caller has already checked recording and lock state.
        Log.i(TAG, "Bloccaschermo: rimango fisso sulla sottosessione corrente (flashing)!");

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
        // First tap of jump: mirror of handleStayCommand, hiding stay and stop and starting the
        // jump flashing task.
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

    /**
     * Updates the speed and inner-dial unit labels, then picks the dial background from the
     * rolling preference, so the result of onClick_layHandleRotation is visible through this
     * image.
     */
    private void setTachimeterAppearance() {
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
        // Every call restarts the 10-tick display period. Both arrow views show the same image:
        // increase arrows for the minimum alerts (types 11 and 13), decrease arrows for the
        // maximum alerts (12 and 14).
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
        // Pending work means a changed profile or avatar flag, or any row returned for filter
        // argument 2 from the session, test, path, subsession-model, session-model or equipment
        // tables; the first true term ends the check.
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
        // A tap advances only when idle and unlocked; the tick forces it through isFiveSeconds.
        // Disabled fields are skipped by recursion, and past the last index it wraps to field 0,
        // which no code disables. For example from 3 with fields 4 to 6 off, it tries 4, 5 and 6
        // and shows 7.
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
            // Cleared only after the recursive skips, so during recording every skip still passes
            // the guard.
            isFiveSeconds = false;
        }
    }


    /**
     * - this method switches BACK to the previous enabled field in the main tachimeter <br/>
     */
    private void prevVoice(){
        // Backward counterpart, for taps only; going below 0 restarts at the last index, 8, and
        // disabled fields are skipped the same way.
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
        // Writes the icon and text of the central field. Elapsed time uses the same formula as the
        // tick; field 6 formats progress against the target for time, distance, calorie and
        // circuit sessions and leaves the field unchanged for other types.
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
                        long tmpNow = SystemUtils.getCurrentTimeSecs();
                        tvTimer.setText(StringUtils.formatDurationTime(tmpNow - fromDbTrainingStatistics.getStartTime() - trainingRecordingService.getUpdatedTotalTimePause(tmpNow), 0)); // tempo
                    }
                } else {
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
                boolean showHeart = PrefUtils.getBoolean(activity, R.string.settings_show_heart_in_tachimeter_key, true);
                if (showHeart) {
                    // With the setting on, levels 2 and 3 show power and the others heart rate;
                    // with it off, heart rate.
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
                String pathNameToWrite = tdtrainerProviderUtils.getPath(chosenPathId).getName();
                // Names longer than 31 characters are cut to their first 30 plus the three_points
                // string; a 40-character name shows 30 characters and the suffix.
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
                // Shows the current subsession number, the test_sample_number separator and the
                // total, for example 2, separator, 6.
                tvTimer.setText(subsessionsCounter + " " + getString(R.string.test_sample_number) + " " + subsessionCount);
                break;
            case 6: // target training (obiettivi)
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
                    tvTimer.setText(StringUtils.formatDistance(activity, currentTotDistance, measureUnits) + " " + getString(R.string.test_sample_number) + " " + StringUtils.formatDistance(activity, chosenSessionTarget, measureUnits));
                } else if (chosenSessionType == 4){
                    ivSessionType.setImageResource(R.drawable.ic_calories_white);
                    tvTimer.setText(StringUtils.formatCalories(activity, currentCalories) + " " + getString(R.string.test_sample_number) + " " + StringUtils.formatCalories(activity, chosenSessionTarget));
                } else if (chosenSessionType == 5){
                    ivSessionType.setImageResource(R.drawable.ic_circuit_white);
                    // Circuit progress is the current lap against the target lap count as an
                    // integer.
                    tvTimer.setText(circuitLapsCounter + " " + getString(R.string.test_sample_number) + " " + (String.valueOf((int)chosenSessionTarget)));
                }
                break;
            case 7: // altitudine
                ivSessionType.setImageResource(R.drawable.ic_altitude_white);
                // Altitude goes through the distance formatter, so it follows the chosen units.
                tvTimer.setText(StringUtils.formatDistance(activity, currentAltitude, measureUnits));
                break;
            case 8: // cadenza
                ivSessionType.setImageResource(R.drawable.ic_pace_white);
                tvTimer.setText(StringUtils.formatCadence(activity, currentCadence));
                break;
        }
    }

	private TimerTask timeStoppingTask;

	/**
	 * Hide any fragment, normally shown after requesting the chart and/or the
	 * summary, and show the map again.
	 */
	private void hideFragment() {
		// Remove the Summary/Chart fragment shown
		isSummaryShow = false;
		// Replaces whatever occupies activity_main_pager with a newly created map fragment;
		// executePendingTransactions attaches it immediately, so the path and ghost overlays below
		// can be drawn at once.
		isChartShow = false;

		tachimeterLayout.setVisibility(View.VISIBLE);

		fragmentBundle = new Bundle();
		fragmentBundle.putString("index", "MainActivity");

		// Transaction list
		FragmentTransaction ft = fm.beginTransaction();
		// Take a new Map Fragment
		mapFragment = (RealTimeMapFragment) Fragment.instantiate(activity, RealTimeMapFragment.class.getName(), fragmentBundle);
		ft.replace(R.id.activity_main_pager, mapFragment);
		ft.commit();

		mapFragment.inGps = false;

		fm.executePendingTransactions();
		// Check whether a path and/or a session has to be shown
		if (isPathNeeded) mapFragment.drawPathIfNeeded(tdtrainerProviderUtils.getAllPathPoints(chosenPathId));
		if (isSessionPathNeeded) mapFragment.drawSessionIfNeeded(tdtrainerProviderUtils.getSessionSamplesBySessionId(chosenGhostId, false, 0));

	}

	/**
	 * Start the recording environment or, when stopping, manage all the
	 * procedure after a session recording.<br>
	 * 1. Reset or delete the session if too few samples were recorded<br>
	 * 2. Compute and save in the Session (DB) some fields, like the average
	 * weather and the weight<br>
	 * 3. Update the statistics of the associated path (if present) and the
	 * challenge result against the ghost (if missing)<br>
	 * 4. Open the session report<br>
	 * 
	 * @param isStarting
	 *            true to start the recording, false to save the session
	 */
	private void prepareRecordingEnv(boolean isStarting) {
		// Start branch: connect to the service and register this activity with the started hub.
		// Used by the start tap, by onResume during recording and by autoresume.
		if (isStarting) {
			// ### Connect to the recording service.
			TrainingRecordingServiceConnectionUtils.startConnection(activity, trainingRecordingServiceConnection);
			// ### Connect and start the TrackDataHub
			trackDataHub.start();
			resumeTrackDataHub();

		} else {
			Log.i(TAG, "Saving/Restoring the session: " + savingSessionId);

			// Stop branch. The pending stop task is cancelled first, and the pause total is read
			// from the bound service before the service is asked to stop.
			if (timeStoppingTask != null) {
				timeStoppingTask.cancel();
				timeStoppingTask = null;
			}
			long stopTime = SystemUtils.getCurrentTimeSecs();
			long pauseTimeTotal = 0;
			TrainingRecordingService service = trainingRecordingServiceConnection.getServiceIfBound();
			if (service != null) {
				pauseTimeTotal = service.getUpdatedTotalTimePause(stopTime);
			}

			// Stop the recording
			TrainingRecordingServiceConnectionUtils.stopRecording(activity, trainingRecordingServiceConnection, true);
			pauseTrackDataHub();

			// Session as stored, reloaded by savingSessionId; every later step writes back through
			// the provider.
			Session savingSession = tdtrainerProviderUtils.getSession(savingSessionId);

			// Too few or no samples in the db has been recorded
			if (savingSession.getSamplesCount() <= 1) {
				// A session with at most one sample warns the user only when it also has no moving
				// time.
				if (savingSession.getTimeMoving() <= 0) showSessionResetAlert();

				// Non-scheduled sessions with too few samples are deleted; chosenSessionId is
				// reset so nothing points at the removed row.
				if (savingSession.getSessionType() != 11 && savingSession.getSessionType() != 10) {
					Log.e(TAG, "Ripristinando (delete) la sessione appena conclusa per assenza di samples.");
					// Remove the just-finished session
					tdtrainerProviderUtils.markForDeleteSession(savingSessionId);
					tdtrainerProviderUtils.executeDeleteSession(savingSessionId);

					chosenSessionId = -1;
				} else {
					Log.e(TAG, "Ripristinando (reset) la sessione appena conclusa per assenza di samples.");
					// Reset the just-finished session
					Session restoringSession = new Session();
					// Scheduled sessions (10, 11) are reset instead of deleted: a fresh Session
					// carrying only the id and planning fields is written over the stored one,
					// each subsession is rewritten the same way, and the collected samples are
					// then deleted.
					restoringSession.setId(savingSession.getId());
					restoringSession.setStartScheduled(savingSession.getStartScheduled());
					restoringSession.setSessionName(savingSession.getSessionName());
					restoringSession.setSessionType(savingSession.getSessionType());
					restoringSession.setTrainingId(savingSession.getTrainingId());
					restoringSession.setPathId(savingSession.getPathId());
					restoringSession.setGhostId(savingSession.getGhostId());
					restoringSession.setSessionTarget(savingSession.getSessionTarget());
					restoringSession.setSessionModelId(savingSession.getSessionModelId());
					restoringSession.setAutomatic(savingSession.getAutomatic());
					restoringSession.setFirstIdSub(savingSession.getFirstIdSub());
					restoringSession.setLastIdSub(savingSession.getLastIdSub());

					tdtrainerProviderUtils.updateSession(restoringSession);

					// Restore the subsessions matching the current session
					List<Subsession> savingSubsessions = tdtrainerProviderUtils.getSubsessionsBySessionID(savingSession.getId());
					for (Subsession savingSubsession : savingSubsessions) {
						Subsession restoringSubsession = new Subsession();
						restoringSubsession.setId(savingSubsession.getId());
						restoringSubsession.setSessionId(savingSubsession.getSessionId());
						restoringSubsession.setSubsessionModelId(savingSubsession.getSubsessionModelId());
						restoringSubsession.setName(savingSubsession.getName());
						restoringSubsession.setDescription(savingSubsession.getDescription());
						restoringSubsession.setSubsessionType(savingSubsession.getSubsessionType());
						restoringSubsession.setSubsessionValueMin(savingSubsession.getSubsessionValueMin());
						restoringSubsession.setSubsessionValueMax(savingSubsession.getSubsessionValueMax());
						restoringSubsession.setSubsessionValueBisMin(savingSubsession.getSubsessionValueBisMin());
						restoringSubsession.setSubsessionValueBisMax(savingSubsession.getSubsessionValueBisMax());
						restoringSubsession.setDurationExpected(savingSubsession.getDurationExpected());

						tdtrainerProviderUtils.updateSubsession(restoringSubsession);
					}
					// Remove samples already collected
					List<Location> savingSamples = tdtrainerProviderUtils.getSessionSamplesBySessionId(savingSession.getId(), false, 0);
					// Each recorded sample of the reset session is deleted by its own id.
					for (Location savingSample : savingSamples) {
						tdtrainerProviderUtils.deleteSessionSample(((TDTrainerLocation) savingSample).getId());
					}
				}

				// Sessions with more than one sample recorded
			} else {

				// Training load only when an effort estimation is available
				if (savingSession.getEffortEstimation() != 0) {
					// Training load is stored only when an effort estimate exists: effort times
					// moving time.
					savingSession.setTrainingLoad(savingSession.getEffortEstimation() * savingSession.getTimeMoving());
				}

				// ################# Compute average weather data.
				List<WeatherForecast> forecasts = tdtrainerProviderUtils.getAllWeatherForecastsBySessionId(savingSessionId);
				// Weighted weather means up to the session's stored stop time; the stored
				// forecasts are then discarded through deleteAllWeatherForecasts.
				float[] weatherAverages = computeSessionWeatherAverages(forecasts, savingSession.getStopReal());

				savingSession.setTemperatureAvg(weatherAverages[0]);
				savingSession.setWindPowerAvg(weatherAverages[1]);
				savingSession.setWindDirectionAvg(weatherAverages[2]);

				// Now that the average weather data have been computed, discard
				// all the recorded weather forecasts
				tdtrainerProviderUtils.deleteAllWeatherForecasts();

				savingSession.setSyncTime(-1L);

				savingSession.setStopReal(stopTime);
				// Total time excludes pauses: start 1000, stop 4600 and 600 paused seconds give
				// 3000.
				savingSession.setTimeTot(stopTime - savingSession.getStartReal() - pauseTimeTotal);

				// ###### Weight management
				savingSession.setWeightBefore(PrefUtils.getFloat(activity, R.string.settings_profile_user_weight_kg_key, 0f));
				// Before and after weights both take the current profile weight, default 0.
				savingSession.setWeightAfter(PrefUtils.getFloat(activity, R.string.settings_profile_user_weight_kg_key, 0f));

				tdtrainerProviderUtils.updateSession(savingSession);

				// Send the last position only if the user enabled it in the
				// preferences
				if (PrefUtils.getBoolean(activity, R.string.settings_last_position_enabled_key, false)) {

					// The last position is sent only when the setting is on and a valid sample
					// exists.
					Location lastSessionSample = tdtrainerProviderUtils.getLastValidSessionSample(savingSessionId);
					if (lastSessionSample != null) {
						tdtrainerProviderUtils.lastPositionSync(activity, true, lastSessionSample.getLatitude(), lastSessionSample.getLongitude(), 0, 0, 0, 0,
								savingSession.getDistanceTot(), (int) savingSession.getTimeTot(), 0, savingSession.getSpeedAvg());
					}
				}

				// For distance, time and scheduled sessions with a path, the first and last
				// samples are compared with the path's first and last points; if either is more
				// than 25 m away, the user is asked before the path statistics change.
				if (savingSession.getPathId() != -1
						&& (savingSession.getSessionType() == 2 || savingSession.getSessionType() == 3
								|| savingSession.getSessionType() == 10 || savingSession.getSessionType() == 11)) {

					Log.i(TAG, "Verificando se la sessione segue fedelmente il path indicato...");

					// Get the first and the last session samples
					Location firstSessionSample = tdtrainerProviderUtils.getSessionSample(savingSession.getFirstIdSam());
					Location lastSessionSample = tdtrainerProviderUtils.getSessionSample(savingSession.getLastIdSam());
					// Get the first and the last path points
					Path associatedPath = tdtrainerProviderUtils.getPath(savingSession.getPathId());
					Location firstPathPoint = tdtrainerProviderUtils.getPathPoint(associatedPath.getFirstId()).toLocation();
					Location lastPathPoint = tdtrainerProviderUtils.getPathPoint(associatedPath.getLastId()).toLocation();
					// Compute the first and the last distances
					double firstDistances = firstSessionSample.distanceTo(firstPathPoint);
					double lastDistances = lastSessionSample.distanceTo(lastPathPoint);

					// If the start or the end of the session is more than 25
					// meters away from the path, the user is warned about the
					// wrong path
					if (firstDistances > 25f || lastDistances > 25f) {
						// Returning here leaves the challenge check and the report to the dialog,
						// whose buttons open ReportActivity.
						showForcePathStatisticsUpdateDialog();
						return;
					} else {
						updatePathStatistics();
					}
				} else if (savingSession.getPathId() != -1 && savingSession.getSessionType() == 5) {
					// Circuit sessions update lap statistics without the endpoint check.
					updatePathStatistics();
				}
				// A challenge without a stored result gets one computed now from the ghost
				// samples.
				if (savingSession.getSessionType() == 6 && savingSession.getGhostResult() == 0) {
					Log.w(TAG, "Missing the challenge result: computing partial result...");
					savingSession.setGhostResult(sessionsComparator(savingSession));

					tdtrainerProviderUtils.updateSession(savingSession);
				}

				// Free, distance, time, calorie and circuit sessions open the plain report; the
				// others also pass type and challenge result.
				if (savingSession.getSessionType() == 1 || savingSession.getSessionType() == 2
						|| savingSession.getSessionType() == 3 || savingSession.getSessionType() == 4
						|| savingSession.getSessionType() == 5) {
					moveToSessionReportActivity();
				} else {
					// Summary starting
					moveToSessionReportActivity(savingSession.getSessionType(), savingSession.getGhostResult());
				}
			}
		}
	}

	/**
	 * Update the statistics of the path associated to the saving session.
	 */
	private void updatePathStatistics() {

		// Reloads the session by savingSessionId so it sees the values prepareRecordingEnv just
		// stored. Circuits go to updateLapStatistics; other sessions update min, max and running
		// means over the path's execution count.
		Log.i(TAG, "Updating the associated path...");

		Session savingSession = tdtrainerProviderUtils.getSession(savingSessionId);
		Path associatedPath = tdtrainerProviderUtils.getPath(savingSession.getPathId());

		// Circuit run
		if (savingSession.getSessionType() == 5) {
			updateLapStatistics(savingSession, associatedPath);

			// "Normal" run
		} else {
			int executionsCount = associatedPath.getExecutionsCount();

			// Update the "time min" if the new time is less than the minimum
			if (associatedPath.getTimeMin() == 0 || associatedPath.getTimeMin() > savingSession.getTimeTot()) {
				// 0 means no previous value, so the first run sets both min and max.
				associatedPath.setTimeMin((int) savingSession.getTimeTot());
			}

			// Update the "time max" if the new time is more than the maximum
			if (associatedPath.getTimeMax() == 0 || associatedPath.getTimeMax() < savingSession.getTimeTot()) {
				associatedPath.setTimeMax((int) savingSession.getTimeTot());
			}

			// New average: [Avg(y-1) * (Count(y) - 1) + Val(y)] / Count(y)
			executionsCount++;

			// Running mean: new average = (old average × (count − 1) + value) / count. For an
			// average of 1200 s over 4 runs and a new 1000 s run, the count becomes 5 and the
			// average (1200 × 4 + 1000) / 5 = 1160.
			associatedPath.setExecutionsCount(executionsCount);
			// Time average
			associatedPath.setTimeAvg(Math.round((associatedPath.getTimeAvg() * (executionsCount - 1) + savingSession.getTimeTot()) / executionsCount));
			// Speed
			associatedPath.setSpeedAvg(((associatedPath.getSpeedAvg() * (executionsCount - 1)) + savingSession.getSpeedAvg()) / executionsCount);
			// Power
			associatedPath.setPowerAvg(((associatedPath.getPowerAvg() * (executionsCount - 1)) + savingSession.getPowerAvg()) / executionsCount);

			associatedPath.setSyncTime(-1L);
			// Update the path data
			tdtrainerProviderUtils.updatePath(associatedPath);
		}
	}

	/**
	 * Writes one CircuitLap row per expected lap and merges the valid laps into the path
	 * statistics. A lap with no samples, or whose summed distance differs from the path length by
	 * more than 100 m, gets an empty row; otherwise the row carries its lap time. The path's
	 * counts and means are then weighted by lap counts.
	 */
	private void updateLapStatistics(Session savingSession, Path associatedPath) {
		float expectedLapLenght = associatedPath.getDistanceTot();
		// The expected lap count is the rounded session target; laps beyond it are not examined.
		int expectedLapsNumber = Math.round(savingSession.getSessionTarget());

		int savingSessionValidLapsCount = 0;
		int savingSessionMinTime = 0;
		int savingSessionMaxTime = 0;
		int savingSessionAvgTimeAdder = 0;
		float savingSessionAvgSpeedAdder = 0f;
		float savingSessionAvgPowerAdder = 0f;

		for (int lap = 1; lap <= expectedLapsNumber; lap++) {
			List<Location> lapSamples = tdtrainerProviderUtils.getSessionSamplesBySessionIdAndLap(savingSession.getId(), lap);

			if (lapSamples == null || lapSamples.size() == 0) {
				CircuitLap circuitLap = new CircuitLap(lap, savingSession.getId());
				tdtrainerProviderUtils.insertCircuitLap(circuitLap);
			} else {
				TDTrainerLocation firstLapSample = (TDTrainerLocation) lapSamples.get(0);
				TDTrainerLocation lastLapSample = (TDTrainerLocation) lapSamples.get(lapSamples.size() - 1);

				// Lap time is the span of relative times between the lap's first and last sample.
				int lapTime = (int) (lastLapSample.getTimeRelative() - firstLapSample.getTimeRelative());
				float power = 0f;
				float distance = 0f;

				for (int i = 0; i < lapSamples.size(); i++) {
					power += ((TDTrainerLocation) lapSamples.get(i)).getPower();
					distance += ((TDTrainerLocation) lapSamples.get(i)).getDistance();
				}
				power /= lapSamples.size();

				// With a 2000 m path, a lap summing to 2080 m is valid and one summing to 2150 m
				// is not.
				if (Math.abs(distance - expectedLapLenght) > 100f) {
					CircuitLap circuitLap = new CircuitLap(lap, savingSession.getId());
					tdtrainerProviderUtils.insertCircuitLap(circuitLap);
				} else {
					Log.d(TAG, "Found a valid circuit lap for statistic's update...");

					savingSessionValidLapsCount++;

					// 0 marks no value yet, so the first valid lap sets both.
					if (savingSessionMinTime == 0 || lapTime < savingSessionMinTime) savingSessionMinTime = lapTime;
					if (savingSessionMaxTime == 0 || lapTime > savingSessionMaxTime) savingSessionMaxTime = lapTime;
					savingSessionAvgTimeAdder += lapTime;
					// Adds each lap's distance over its time; the sum is averaged later over all
					// laps.
					savingSessionAvgSpeedAdder += (distance / lapTime);
					savingSessionAvgPowerAdder += power;

					CircuitLap circuitLap = new CircuitLap();
					circuitLap.setLapCounter(lap);
					circuitLap.setLapTime(lapTime);
					circuitLap.setSessionId(savingSession.getId());
					tdtrainerProviderUtils.insertCircuitLap(circuitLap);
				}
			}
		}

		int prevPathLapsCount = associatedPath.getExecutionsCount();
		int prevPathMinTime = associatedPath.getTimeMin();
		int prevPathMaxTime = associatedPath.getTimeMax();
		int prevPathAvgTime = associatedPath.getTimeAvg();
		float prevPathAvgSpeed = associatedPath.getSpeedAvg();
		float prevPathAvgPower = associatedPath.getPowerAvg();

		// Nothing is written when neither the path nor this session has any valid lap.
		int updLapsCount = prevPathLapsCount + savingSessionValidLapsCount;

		if (updLapsCount > 0) {
			// A session with no valid lap has min 0, which keeps the previous minimum; the maximum
			// keeps the larger of the two.
			int updMinTime = (prevPathMinTime == 0 || (savingSessionMinTime != 0 && savingSessionMinTime < prevPathMinTime)) ? savingSessionMinTime : prevPathMinTime;
			int updMaxTime = (prevPathMaxTime == 0 || savingSessionMaxTime > prevPathMaxTime) ? savingSessionMaxTime : prevPathMaxTime;
			// Means weighted by lap counts: 6 previous laps averaging 300 s plus 2 new laps
			// totalling 560 s give (300 × 6 + 560) / 8 = 295.
			int updAvgTime = (prevPathAvgTime * prevPathLapsCount + savingSessionAvgTimeAdder) / updLapsCount;
			float updAvgSpeed = (prevPathLapsCount * prevPathAvgSpeed + savingSessionAvgSpeedAdder) / updLapsCount;
			float updAvgPower = (prevPathLapsCount * prevPathAvgPower + savingSessionAvgPowerAdder) / updLapsCount;

			associatedPath.setExecutionsCount(updLapsCount);
			associatedPath.setTimeMin(updMinTime);
			associatedPath.setTimeMax(updMaxTime);
			associatedPath.setTimeAvg(updAvgTime);
			associatedPath.setSpeedAvg(updAvgSpeed);
			associatedPath.setPowerAvg(updAvgPower);
			associatedPath.setSyncTime(-1L);

			tdtrainerProviderUtils.updatePath(associatedPath);
		}
	}

	/**
	 * Compute the average weather data related to all the weather forecasts recorded for a session; the average value is not only the mathematical mean of values because the forecasts are not at the same distance in time.<br>
	 * Thus, in order to have a <i>weighted mean</i>, each forecast is weighted by the time interval until the next forecast (or until the end of the session).<br>
	 * 
	 * @param forecasts
	 *            the forecasts recorded during the session
	 * @param sessionStopRealTms
	 *            the end time of the session
	 * @return temperature, wind speed and wind bearing averages
	 */
	private float[] computeSessionWeatherAverages(List<WeatherForecast> forecasts, long sessionStopRealTms) {
		// Each forecast is weighted by the seconds until the next one, the last by the seconds
		// until the session stop. Forecasts at 0 and 600 with 20 and 26 degrees and a stop at 1800
		// give weights 600 and 1200, so the mean is (20 × 600 + 26 × 1200) / 1800 = 24.
		long durationWeightSum = 0;
		float totalTemperature = 0;
		float totalWindSpeed = 0;
		float totalWindDirection = 0;

		// The weights take the list order as time order, each forecast ending where the next
		// begins.
		for (int i = 0; i < forecasts.size(); i++) {
			int durationWeight;
			WeatherForecast forecastCurrent = forecasts.get(i);

			// Average weight computation
			if ((i + 1) < forecasts.size()) {
				WeatherForecast forecastNext = forecasts.get(i + 1);
				durationWeight = (int) (forecastNext.getTimestamp() - forecastCurrent.getTimestamp());

			} else {
				// The last forecast is valid until the end of the session
				durationWeight = (int) (sessionStopRealTms - forecastCurrent.getTimestamp());
			}

			durationWeightSum += durationWeight;
			totalTemperature += forecastCurrent.getTemperature() * durationWeight;
			totalWindSpeed += forecastCurrent.getWindSpeed() * durationWeight;
			totalWindDirection += forecastCurrent.getWindBearing() * durationWeight;
		}

		float[] resultOk;
		// An empty list returns zeros instead of dividing by a zero weight sum.
		if (forecasts.size() == 0) {
			// No session average weather available
			resultOk = new float[] { 0f, 0f, 0f };

		} else {
			// Temperature / wind speed / wind bearing are stored in the first / second / third cell of the returned array.
			resultOk = new float[] { totalTemperature / durationWeightSum, totalWindSpeed / durationWeightSum, totalWindDirection / durationWeightSum };
		}
		return resultOk;
	}

	/**
	 * Compare the current session against its ghost session.
	 * 
	 * @param currentSession
	 *            the session challenging the ghost
	 * @return 3, 1 or 2 depending on the time difference against the ghost, 999
	 *         if no matching ghost sample is found
	 */
	private int sessionsComparator(Session currentSession) {

		// Finds the ghost sample matching where the rider stopped. Ghost distance is accumulated
		// sample by sample; only samples within 50 m of the session's total distance are
		// candidates, and the first one within 15 m of the last recorded position decides.
		List<Location> ghostSamplesList = tdtrainerProviderUtils.getSessionSamplesBySessionId(currentSession.getGhostId(), false, 0);
		Location lastSampleRecorded = tdtrainerProviderUtils.getLastValidSessionSample(currentSession.getId());

		float distanceGhostPartial = 0f;
		float distanceCurrentSession = currentSession.getDistanceTot();

		for (int i = 0; i < ghostSamplesList.size(); i++) {
			TDTrainerLocation ghostSample = (TDTrainerLocation) ghostSamplesList.get(i);

			distanceGhostPartial += ghostSample.getDistance();
			if (Math.abs(distanceCurrentSession - distanceGhostPartial) > 50f) continue;

			if (lastSampleRecorded.distanceTo(ghostSample) <= 15f) {
				Session ghostSession = tdtrainerProviderUtils.getSession(currentSession.getGhostId());

				int ghostDuration = ((int) (ghostSample.getTime() - ghostSession.getStartReal()));
				int currentDuration = ((int) (lastSampleRecorded.getTime() - currentSession.getStartReal()));
				// A positive difference means the ghost needed longer. Ghost 900 s and rider 870 s
				// give 30, above 15, so 3 is returned, which propagateVoiceAnnouncement pairs with
				// the winning text; 1 pairs with losing and 2 with drawing.
				int differenceDuration = ghostDuration - currentDuration;

				// The ghost took more than 15 seconds longer
				if (differenceDuration > 15) {
					return 3;

					// The ghost was more than 15 seconds faster
				} else if (differenceDuration < -15) {
					return 1;
				} else {
					return 2;
				}
			}
		}

		// No matching ghost sample found
		return 999;
	}

	/**
	 * Finishing lets ReportActivity replace this screen; the report receives the saved id and is
	 * told it came from Main.
	 */
	private void moveToSessionReportActivity() {
		Intent intent = new Intent(activity, ReportActivity.class);
		intent.putExtra("SourceActivity", "Main");
		intent.putExtra("WHERE", "SUMMARY");
		intent.putExtra("ID", savingSessionId);

		// Start the new activity
		activity.startActivity(intent);
		// Close this running activity
		activity.finish();
	}

	/**
	 * Adds session type and challenge result for scheduled and challenge sessions.
	 */
	private void moveToSessionReportActivity(int sessionType, int challengeResult) {
		Intent intent = new Intent(activity, ReportActivity.class);
		intent.putExtra("SourceActivity", "Main");
		intent.putExtra("WHERE", "SUMMARY");
		intent.putExtra("ID", savingSessionId);
		intent.putExtra("TYPE", sessionType);
		intent.putExtra("RESULT", challengeResult);

		// Start the new activity
		activity.startActivity(intent);
		// Close this running activity
		activity.finish();
	}

    /**
     * Converts the launch target string. Distance "10/500" becomes 10500 m; in imperial units the
     * parts are miles and yards, so it becomes about 16093.4 + 457.2 = 16550.6 m. Time "1/30"
     * becomes 5400 s. Circuit values are rounded, and every other type returns 0. A part that is
     * not a number makes Float.parseFloat throw.
     */
    private float computeSessionTarget(int sessionType, String target) {
        float targetValue = 0;
        String[] arrVal = null;
        switch (sessionType) {
        case 2:
            // meters
            arrVal = target.split("/");
            float kilometers = Float.parseFloat(arrVal[0]);
            float meters = Float.parseFloat(arrVal[1]);
            // measureUnits 1 reads the two parts as miles and yards.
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
            float hh = Float.parseFloat(arrVal[0]);
            float mm = Float.parseFloat(arrVal[1]);
            targetValue = (hh * 3600) + (mm * 60);
            break;

        case 5:
            // calories
            targetValue = Math.round(Float.parseFloat(target));
            break;

        default:
            break;
        }

        return targetValue;
    }

    /**
     * Adds or clears FLAG_KEEP_SCREEN_ON; with the energy saver on, neither happens.
     */
    private void enableScreenAlwaysOn(boolean enabled) {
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
        // Status -1 hides the icon, 0 shows it off and 1 on; other values leave it as it is. The
        // cardio, power and cadence versions follow the same scheme.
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

    /**
     * Called when the countdown runs out. It resets session flags and signal preferences, releases
     * the audio focus taken for the countdown, switches the dial to working views and prepares the
     * first subsession of scheduled sessions. It then sets startNewRecording and binds, leaving
     * the actual start to bindChangedCallback.
     */
    private void startRecording() {
        Log.i(TAG, "Avvio la registrazione...");

        isRecording = true;
        setRecordingPaused(false);

        showHelpToastIfNeeded(activity, 1);

        PrefUtils.setFloat(this, R.string.recording_temperature_key, 0F);
        PrefUtils.setFloat(this, R.string.recording_wind_speed_key, 0F);
        PrefUtils.setFloat(this, R.string.recording_wind_bearing_key, 0F);

        // GPS starts at 0 (shown off); each sensor starts at 0 when its connection setting is
        // present, else -1 so its icon stays hidden.
        PrefUtils.setInt(this, R.string.recording_signal_gps_key, 0);

        PrefUtils.setInt(this, R.string.recording_signal_cardio_key, (PrefUtils.getInt(this,
                R.string.protocol_hrm_connection_key, 0) != 0) ? 0 : -1);
        PrefUtils.setInt(this, R.string.recording_signal_power_key,
                (PrefUtils.getBoolean(this, R.string.protocol_ant_plus_power_connected_key, false) ? 0 : -1));
        PrefUtils.setInt(this, R.string.recording_signal_cadence_key, (PrefUtils.getInt(this,
                R.string.protocol_cadence_connection_key, 0) != 0) ? 0 : -1);

        // Focus was requested by the start tap for the countdown numbers; it is released here.
        int audioFocusResult = audioManager.abandonAudioFocus(null);

        if (audioFocusResult == AudioManager.AUDIOFOCUS_REQUEST_FAILED)
            Log.w(TAG, "Failed to relinquish audio focus.");

        // Clears time checkpoints and restarts the lap and auto-lock counters so nothing carries
        // over from an earlier ride in the same activity.
        for (int i = 0; i < 5; i++) {
            isTimeCheckpointNotified[i] = false;
        }

        circuitLapsCounter = 1;

        counterSecsToAutolockScreen = 0;

        counterThresholdArrows = 0;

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

        // Scheduled sessions start at subsession 1 in state 1; the first subsession's type decides
        // whether the inner dial shows heart rate or power and sets its target band.
        if (chosenSessionType == 11 || chosenSessionType == 10) {
            subsessionsCounter = 1;
            subsessionState = 1;
            PrefUtils.setInt(activity, R.string.recording_current_subsession_state_key, subsessionState);

            List<Subsession> allSubs = tdtrainerProviderUtils.getSubsessionsBySessionID(chosenSessionId);
            Subsession currentSubsession = allSubs.get(subsessionsCounter - 1);

            // Type 1 passes min and max as a heart-rate band with mode 1, type 2 as a power band
            // with mode 0; other types show no band, with mode 1 or 2 following the heart-rate
            // setting.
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

        // Hidden for the whole recording; stopRecording and the preference listener show it again.
        actionBar.hide();

        // The flag is set before binding so the callback finds it even if the binding completes at
        // once.
        startNewRecording = true;
        trainingRecordingServiceConnection.startAndBind();

        // The tick starts here; pauseTimer stops it when the recording id goes back to -1.
        resumeTimer();

        System.gc();
    }

    /**
     * Copies the recording id for saving, clears every flag and writes -1 to the signal keys, then
     * runs prepareRecordingEnv(false), which may finish the activity to show the report. The
     * remaining lines bring back the idle screen in case this activity stays.
     */
    public void stopRecording() {
        Log.i(TAG, "Stoppo la registrazione...");

        // Held true until the end so a start tap during the stop is ignored.
        isStoppingRec = true;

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

        // Stopping unlocks the screen, on the map fragment as well.
        isScreenLocked = false;
        mapFragment.setScreenLocked(isScreenLocked);

        PrefUtils.setFloat(activity, R.string.recording_wind_speed_key, 0f);
        PrefUtils.setFloat(activity, R.string.recording_wind_bearing_key, 0f);
        PrefUtils.setBoolean(activity, R.string.recording_low_battery_key, false);

        PrefUtils.setInt(this, R.string.recording_signal_gps_key, -1);
        PrefUtils.setInt(this, R.string.recording_signal_cardio_key, -1);
        PrefUtils.setInt(this, R.string.recording_signal_power_key, -1);
        PrefUtils.setInt(this, R.string.recording_signal_cadence_key, -1);

        prepareRecordingEnv(false);

        System.gc();

        enableScreenAlwaysOn(false);

        // Any open panel or fullscreen map is replaced by a fresh map before the dials are reset.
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

        // Back to field 0, with the session-specific fields off until the next session is
        // configured.
        fieldToShow = 0;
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

    /**
     * Persists the paused state in recording_paused_key, where autoresume reads it back, mirrors
     * it locally and locks the screen, whose thumb icon then follows the new state.
     */
    private void setRecordingPaused(boolean isPaused) {
        PrefUtils.setBoolean(activity, R.string.recording_paused_key, isPaused);
        this.isRecordingPaused = isPaused;
        lockScreen();
    }

    /**
     * Called for each recording_current_values1 broadcast; besides storing the values it zeroes
     * the expiry counter, which keeps the dials live.
     */
    private void propagateRelatimeMeasuresWhileRecording(float currentSpeed, float currentPower, float currentCalories,
            float currentTotDistance, int currentAltitude, double currentLatitude, double currentLongitude) {

        this.currentSpeed = currentSpeed;
        this.currentPower = currentPower;
        this.currentCalories = currentCalories;
        this.currentTotDistance = currentTotDistance;
        this.currentAltitude = currentAltitude;
        this.currentLatitude = currentLatitude;
        this.currentLongitude = currentLongitude;

        expirationUiCounter = 0;

        isAlreadyExpiredUi = false;
    }

    private void propagateHeartrateWhileRecording(int hr_bpm) {
        this.currentHeartrate = hr_bpm;
    }

    private void propagateCadenceWhileRecording(int rpm) {
        this.currentCadence = rpm;
    }

    /**
     * Completed laps plus one: after 2 laps the counter shows lap 3.
     */
    private void propagateCircuitLapsWhileRecording(int pathPos) {
        this.circuitLapsCounter = pathPos + 1;
    }

    /**
     * Propaga notifiche vocali e a schermo
     */
    private void propagateVoiceAnnouncement(int type, int value, int value2, long value3) {
    	// Dispatches a numbered notice, from the recording_show_toast_message1 broadcast or from
    	// this class, to a toast, speech, a tone or the threshold arrows. Types 1, 2 and 3 are
    	// distance, time and calorie checkpoints, with value 0 to 4 for 25, 50, 75, 95 and 100
    	// percent; 6, 19 and 25 are subsession announcements; 10 to 14, 17 and 18 are threshold
    	// alerts.
    	SoundManager soundManager;
    	String voiceAnnouncementA = "";
    	
    	// Tones are played only while speech is idle, so they never overlap an announcement.
    	soundManager=new SoundManager();
    	switch (type) {
	    	// Toast plus spoken summary of the subsession whose id is value3, with value and
	    	// value2 as its number and the total.
	    	case 6:
	    		showToastOnScreen(getString(R.string.screenmsg_subsession_completed),Toast.LENGTH_LONG);
	    		speakAnnouncement(createSubsessionCompletedAnnouncement(false,value,value2,value3),false,true);
	            break;
	    	// Types 19 and 25 speak the pre-start form of the announcement, without subsession
	    	// numbers.
	    	case 19:
	    		speakAnnouncement(createSubsessionCompletedAnnouncement(true,value,value2,value3),false,true);
	    		break;
	    	case 25:
	    		speakAnnouncement(createSubsessionCompletedAnnouncement(true,value,value2,value3),false,true);
	    		break;
	    	case 7:
	    		showToastOnScreen(getString(R.string.screenmsg_sched_session_completed),Toast.LENGTH_LONG);
	            break;
	    	case 8:
	    		showToastOnScreen(getString(R.string.screenmsg_circuit_lap_done),Toast.LENGTH_LONG);
	    		// The lap notice formats value and value2 into the spoken string.
	    		voiceAnnouncementA = activity.getString(R.string.voicemsg_circuit_lap_done, value, value2);
	            speakAnnouncement(voiceAnnouncementA,false,true);
	            break;
	    	case 9:
	    		showToastOnScreen(getString(R.string.screenmsg_circuit_completed),Toast.LENGTH_LONG);
	    		speakAnnouncement(getString(R.string.voicemsg_circuit_completed),false,true);
	    		break;
	    	case 10:
	    		showToastOnScreen(getString(R.string.screenmsg_subsess_no_hr),Toast.LENGTH_LONG);
	    		if (!tts.isSpeaking()) {soundManager.playTone(600,value);}
	    		break;
	    	// The toast appears only when help pop-ups are enabled; the arrows and tone are
	    	// produced regardless.
	    	case 11:
	    		showSubsessionArrowsInTachymeter(true, true);	    		
	    		if (PrefUtils.getBoolean(activity, R.string.settings_popup_enabled_key, true))	    			
	    			showToastOnScreen(getString(R.string.screenmsg_subsess_min_hr_exceeded),Toast.LENGTH_LONG);
	    		if (!tts.isSpeaking()) {soundManager.playTone(600,value);}
	    		break;
	    	case 12:
	    		showSubsessionArrowsInTachymeter(true, false);
	    		if (PrefUtils.getBoolean(activity, R.string.settings_popup_enabled_key, true))
	    			showToastOnScreen(getString(R.string.screenmsg_subsess_max_hr_exceeded),Toast.LENGTH_LONG);
	    		if (!tts.isSpeaking()) {soundManager.playTone(1100,value);}
	    		break;
	    	case 13:
	    		showSubsessionArrowsInTachymeter(true, true);
	    		if (PrefUtils.getBoolean(activity, R.string.settings_popup_enabled_key, true))
	    			showToastOnScreen(getString(R.string.screenmsg_subsess_min_pwr_exceeded),Toast.LENGTH_LONG);
	    		if (!tts.isSpeaking()) {soundManager.playTone(600,value);}
	    		break;
	    	case 14:
	    		showSubsessionArrowsInTachymeter(true, false);
	    		if (PrefUtils.getBoolean(activity, R.string.settings_popup_enabled_key, true))
	    			showToastOnScreen(getString(R.string.screenmsg_subsess_max_pwr_exceeded),Toast.LENGTH_LONG);
	    		if (!tts.isSpeaking()) {soundManager.playTone(1100,value);}
	    		break;
	    	case 15:
	    		String writtenMsg = getString(R.string.screenmsg_challenge_completed);
		    	// Challenge result as produced by sessionsComparator: 3 winning, 1 losing, 2
		    	// drawing; other values add nothing to the toast.
		    	if (value == 3) {
		    		writtenMsg = writtenMsg + " " + getString(R.string.voice_template_add_challenge_winning_short);
		        } else if (value == 1) {
		        	writtenMsg = writtenMsg + " " + getString(R.string.voice_template_add_challenge_losing_short);
		        } else if (value == 2) {
		        	writtenMsg = writtenMsg + " " + getString(R.string.voice_template_add_challenge_drawing_short);
		        }
	    		showToastOnScreen(writtenMsg,Toast.LENGTH_LONG);
	    		break;
	    	case 16:
	    		showToastOnScreen(getString(R.string.screenmsg_gps_coupled), Toast.LENGTH_LONG);
	    		speakAnnouncement(getString(R.string.voicemsg_gps_coupled),false,true);
	    		break;
	    	case 17:
	    		showToastOnScreen(getString(R.string.screenmsg_threshold_speed_under),Toast.LENGTH_LONG);
	    		if (!tts.isSpeaking()) {soundManager.playTone(600,value);}
	    		break;
	    	case 18:
	    		showToastOnScreen(getString(R.string.screenmsg_threshold_speed_over),Toast.LENGTH_LONG);
	    		if (!tts.isSpeaking()) {soundManager.playTone(1100,value);}
	    		break;
	    	case 2:
	    		switch (value) {
	    		case 0:
		    		showToastOnScreen(getString(R.string.screenmsg_time_checkpoint_25),Toast.LENGTH_LONG);
		    		speakAnnouncement(getString(R.string.voicemsg_time_checkpoint_25),false,true);
		    		break;    		
		    	case 1:
		    		showToastOnScreen(getString(R.string.screenmsg_time_checkpoint_50),Toast.LENGTH_LONG);
		    		speakAnnouncement(getString(R.string.voicemsg_time_checkpoint_50),false,true);
		    		break;
		    	case 2:
		    		showToastOnScreen(getString(R.string.screenmsg_time_checkpoint_75),Toast.LENGTH_LONG);
		    		speakAnnouncement(getString(R.string.voicemsg_time_checkpoint_75),false,true);
		    		break;
		    	case 3:
		    		showToastOnScreen(getString(R.string.screenmsg_time_checkpoint_95),Toast.LENGTH_LONG);
		    		speakAnnouncement(getString(R.string.voicemsg_time_checkpoint_95),false,true);
		    		break;
		    	case 4:
		    		showToastOnScreen(getString(R.string.screenmsg_time_checkpoint_100),Toast.LENGTH_LONG);
		    		speakAnnouncement(getString(R.string.voicemsg_time_checkpoint_100),false,true);
		    		break;
		    	default:
		    		break;
	    		}
	    		break;
	    	case 1:
	    		switch (value) {
		    	case 0:
		    		showToastOnScreen(getString(R.string.screenmsg_distance_checkpoint_25),Toast.LENGTH_LONG);
		    		speakAnnouncement(getString(R.string.voicemsg_distance_checkpoint_25),false,true);
		    		break;
		    	case 1:
		    		showToastOnScreen(getString(R.string.screenmsg_distance_checkpoint_50),Toast.LENGTH_LONG);
		    		speakAnnouncement(getString(R.string.voicemsg_distance_checkpoint_50),false,true);
		    		break;
		    	case 2:
		    		showToastOnScreen(getString(R.string.screenmsg_distance_checkpoint_75),Toast.LENGTH_LONG);
		    		speakAnnouncement(getString(R.string.voicemsg_distance_checkpoint_75),false,true);
		    		break;
		    	case 3:
		    		showToastOnScreen(getString(R.string.screenmsg_distance_checkpoint_95),Toast.LENGTH_LONG);
		    		speakAnnouncement(getString(R.string.voicemsg_distance_checkpoint_95),false,true);
		    		break;
		    	case 4:
		    		showToastOnScreen(getString(R.string.screenmsg_distance_checkpoint_100),Toast.LENGTH_LONG);
		    		speakAnnouncement(getString(R.string.voicemsg_distance_checkpoint_100),false,true);
		    		break;
		    	default:
		    		break;
	    		}
	    		break;
	    	case 3:
	    		switch (value) {
		    	case 0:
		    		showToastOnScreen(getString(R.string.screenmsg_calories_checkpoint_25),Toast.LENGTH_LONG);
		    		speakAnnouncement(getString(R.string.voicemsg_calories_checkpoint_25),false,true);
		    		break;
		    	case 1:
		    		showToastOnScreen(getString(R.string.screenmsg_calories_checkpoint_50),Toast.LENGTH_LONG);
		    		speakAnnouncement(getString(R.string.voicemsg_calories_checkpoint_50),false,true);
		    		break;
		    	case 2:
		    		showToastOnScreen(getString(R.string.screenmsg_calories_checkpoint_75),Toast.LENGTH_LONG);
		    		speakAnnouncement(getString(R.string.voicemsg_calories_checkpoint_75),false,true);
		    		break;
		    	case 3:
		    		showToastOnScreen(getString(R.string.screenmsg_calories_checkpoint_95),Toast.LENGTH_LONG);
		    		speakAnnouncement(getString(R.string.voicemsg_calories_checkpoint_95),false,true);
		    		break;
		    	case 4:
		    		showToastOnScreen(getString(R.string.screenmsg_calories_checkpoint_100),Toast.LENGTH_LONG);
		    		speakAnnouncement(getString(R.string.voicemsg_calories_checkpoint_100),false,true);
		    		break;
		    	default:
		    		break;
	    		}
	    		break;
	    	case 21:
	    		showToastOnScreen(getString(R.string.screenmsg_app_abandoned_partial),Toast.LENGTH_LONG);
	    		speakAnnouncement(getString(R.string.voicemsg_app_abandoned_partial),false,true);
	    		break;
	    	case 20:
	    		showToastOnScreen(getString(R.string.screenmsg_low_battery),Toast.LENGTH_LONG);
	    		speakAnnouncement(getString(R.string.voicemsg_low_battery),false,true);
	    		break;
	    	case 22:
	    		showToastOnScreen(getString(R.string.screenmsg_app_abandoned_closing),Toast.LENGTH_LONG);
	    		speakAnnouncement(getString(R.string.voicemsg_app_abandoned_closing),false,true);
	    		break;
	    	// Type 23 reports automatic pause on (value 1) or off; type 24 does the same for
	    	// subsession pauses.
	    	case 23:
	    		if (value==1) {
		    		showToastOnScreen(getString(R.string.screenmsg_automatic_pause_on),Toast.LENGTH_LONG);
		    		speakAnnouncement(getString(R.string.voicemsg_automatic_pause_on),false,true);
	    		}
	    		else {
	    			showToastOnScreen(getString(R.string.screenmsg_automatic_pause_off),Toast.LENGTH_LONG);
	    			speakAnnouncement(getString(R.string.voicemsg_automatic_pause_off),false,true);
	    		}
	    		break;
	    	case 24:
	    		if (value==1) {
		    		showToastOnScreen(getString(R.string.screenmsg_subsession_pause_on),Toast.LENGTH_LONG);
		    		speakAnnouncement(getString(R.string.screenmsg_subsession_pause_on),false,true);
	    		}
	    		else {
		    		showToastOnScreen(getString(R.string.screenmsg_subsession_pause_off),Toast.LENGTH_LONG);
		    		speakAnnouncement(getString(R.string.screenmsg_subsession_pause_off),false,true);
	    		}
	    		break;
	    	default:
	    		break;
    	}
    	    	
    }

    
    /**
     * Propaga il comando di stop della registrazione
     */
    private void propagateStopRecording() {

    	stopRecording();
    	
    	
    }

	/**
	 * Crea l'annuncio vocale per le sottosessioni terminate.
	 */
	private String createSubsessionCompletedAnnouncement(boolean isPreStart, int numeroSottosessione, int numeroTotaleSottosessioni, long subsessionId) {
		// Builds the spoken text for the subsession read by id. Pre-start texts omit the numbers;
		// completion texts add number and total. Types 1 and 2 include the threshold band and
		// duration, 3 and 4 the duration and pause kind, 5 only the duration. Unknown types give
		// an empty pre-start text or a numbers-only completion text.
		Subsession subsession;
		String voiceAnnouncementA = "";
		String extraInfoBlocOne = "";
		String extraInfoBlocTwo = "";
		String extraInfoBlocThree = "";
		subsession = tdtrainerProviderUtils.getSubsession(subsessionId);
		if (isPreStart) {
			switch (subsession.getSubsessionType()) {
			case 1:
				extraInfoBlocOne =  buildThresholdsSubAnnouncement(
									subsession.getSubsessionType(),
									Math.round(subsession.getSubsessionValueMin()),
									Math.round(subsession.getSubsessionValueMax()));
				extraInfoBlocTwo =  buildTimeSubAnnouncement(subsession.getDurationExpected());
				extraInfoBlocThree = subsession.getDescription();
				// Eliminazione della parte di descrizione da "#slpcom" in poi
				if (extraInfoBlocThree.contains("#slpcom")) extraInfoBlocThree = extraInfoBlocThree.substring(0,extraInfoBlocThree.indexOf("#slpcom"));				
				// A description "Steady climb #slpcom..." contributes "Steady climb " to the
				// message.
				voiceAnnouncementA = activity.getString(R.string.voicemsg_subsession_first_info_go, 
						extraInfoBlocOne, extraInfoBlocTwo, extraInfoBlocThree);
				break;
			case 2:
				extraInfoBlocOne =  buildThresholdsSubAnnouncement(
						subsession.getSubsessionType(),
						Math.round(subsession.getSubsessionValueMin()),
						Math.round(subsession.getSubsessionValueMax()));
				extraInfoBlocTwo =  buildTimeSubAnnouncement(subsession.getDurationExpected());
				extraInfoBlocThree = subsession.getDescription();
				// Eliminazione della parte di descrizione da "#slpcom" in poi
				if (extraInfoBlocThree.contains("#slpcom")) extraInfoBlocThree = extraInfoBlocThree.substring(0,extraInfoBlocThree.indexOf("#slpcom"));				
				voiceAnnouncementA = activity.getString(R.string.voicemsg_subsession_first_info_go, 
						extraInfoBlocOne, extraInfoBlocTwo, extraInfoBlocThree);
				break;					
			case 3:
				extraInfoBlocOne = buildTimeSubAnnouncement(subsession.getDurationExpected());
				extraInfoBlocTwo =  buildPauseSubAnnouncement(subsession.getSubsessionType());
				extraInfoBlocThree = subsession.getDescription();
				// Eliminazione della parte di descrizione da "#slpcom" in poi
				if (extraInfoBlocThree.contains("#slpcom")) extraInfoBlocThree = extraInfoBlocThree.substring(0,extraInfoBlocThree.indexOf("#slpcom"));
				voiceAnnouncementA = activity.getString(R.string.voicemsg_subsession_first_info_pause, 
						extraInfoBlocOne, extraInfoBlocTwo, extraInfoBlocThree); 
				break;
			case 4:
				extraInfoBlocOne =  buildTimeSubAnnouncement(subsession.getDurationExpected());
				extraInfoBlocTwo =  buildPauseSubAnnouncement(subsession.getSubsessionType());
				extraInfoBlocThree = subsession.getDescription();
				// Eliminazione della parte di descrizione da "#slpcom" in poi
				if (extraInfoBlocThree.contains("#slpcom")) extraInfoBlocThree = extraInfoBlocThree.substring(0,extraInfoBlocThree.indexOf("#slpcom"));
				voiceAnnouncementA = activity.getString(R.string.voicemsg_subsession_first_info_pause, 
						extraInfoBlocOne, extraInfoBlocTwo, extraInfoBlocThree);
				break;
			case 5:
				extraInfoBlocOne = buildTimeSubAnnouncement(subsession.getDurationExpected());
				extraInfoBlocThree = subsession.getDescription();
				// Eliminazione della parte di descrizione da "#slpcom" in poi
				if (extraInfoBlocThree.contains("#slpcom")) extraInfoBlocThree = extraInfoBlocThree.substring(0,extraInfoBlocThree.indexOf("#slpcom"));
				voiceAnnouncementA = activity.getString(R.string.voicemsg_subsession_first_info_free, extraInfoBlocOne, extraInfoBlocThree);
				break;
			default:
				break;
			}
		}
		else {
			switch (subsession.getSubsessionType()) {
			case 1:
				extraInfoBlocOne =  buildThresholdsSubAnnouncement(
									subsession.getSubsessionType(),
									Math.round(subsession.getSubsessionValueMin()),
									Math.round(subsession.getSubsessionValueMax()));
				extraInfoBlocTwo =  buildTimeSubAnnouncement(subsession.getDurationExpected());
				extraInfoBlocThree = subsession.getDescription();
				// Eliminazione della parte di descrizione da "#slpcom" in poi
				if (extraInfoBlocThree.contains("#slpcom")) extraInfoBlocThree = extraInfoBlocThree.substring(0,extraInfoBlocThree.indexOf("#slpcom"));				
				voiceAnnouncementA = activity.getString(R.string.voicemsg_subsession_completed_info_go, 
						numeroSottosessione, numeroTotaleSottosessioni, extraInfoBlocOne, extraInfoBlocTwo, extraInfoBlocThree);
				break;
			case 2:
				extraInfoBlocOne =  buildThresholdsSubAnnouncement(
						subsession.getSubsessionType(),
						Math.round(subsession.getSubsessionValueMin()),
						Math.round(subsession.getSubsessionValueMax()));
				extraInfoBlocTwo =  buildTimeSubAnnouncement(subsession.getDurationExpected());
				extraInfoBlocThree = subsession.getDescription();
				// Eliminazione della parte di descrizione da "#slpcom" in poi
				if (extraInfoBlocThree.contains("#slpcom")) extraInfoBlocThree = extraInfoBlocThree.substring(0,extraInfoBlocThree.indexOf("#slpcom"));			
				voiceAnnouncementA = activity.getString(R.string.voicemsg_subsession_completed_info_go, 
						numeroSottosessione, numeroTotaleSottosessioni, extraInfoBlocOne, extraInfoBlocTwo, extraInfoBlocThree);
				break;					
			case 3:
				extraInfoBlocOne = buildTimeSubAnnouncement(subsession.getDurationExpected());
				extraInfoBlocTwo =  buildPauseSubAnnouncement(subsession.getSubsessionType());
				extraInfoBlocThree = subsession.getDescription();
				// Eliminazione della parte di descrizione da "#slpcom" in poi
				if (extraInfoBlocThree.contains("#slpcom")) extraInfoBlocThree = extraInfoBlocThree.substring(0,extraInfoBlocThree.indexOf("#slpcom"));
				voiceAnnouncementA = activity.getString(R.string.voicemsg_subsession_completed_info_pause, 
						numeroSottosessione, numeroTotaleSottosessioni, extraInfoBlocOne, extraInfoBlocTwo, extraInfoBlocThree); 
				break;
			case 4:
				extraInfoBlocOne =  buildTimeSubAnnouncement(subsession.getDurationExpected());
				extraInfoBlocTwo =  buildPauseSubAnnouncement(subsession.getSubsessionType());
				extraInfoBlocThree = subsession.getDescription();
				// Eliminazione della parte di descrizione da "#slpcom" in poi
				if (extraInfoBlocThree.contains("#slpcom")) extraInfoBlocThree = extraInfoBlocThree.substring(0,extraInfoBlocThree.indexOf("#slpcom"));
				voiceAnnouncementA = activity.getString(R.string.voicemsg_subsession_completed_info_pause, 
						numeroSottosessione, numeroTotaleSottosessioni, extraInfoBlocOne, extraInfoBlocTwo, extraInfoBlocThree);
				break;
			case 5:
				extraInfoBlocOne = buildTimeSubAnnouncement(subsession.getDurationExpected());
				extraInfoBlocThree = subsession.getDescription();
				// Eliminazione della parte di descrizione da "#slpcom" in poi
				if (extraInfoBlocThree.contains("#slpcom")) extraInfoBlocThree = extraInfoBlocThree.substring(0,extraInfoBlocThree.indexOf("#slpcom"));
				voiceAnnouncementA = activity.getString(R.string.voicemsg_subsession_completed_info_free, 
						numeroSottosessione,numeroTotaleSottosessioni, extraInfoBlocOne, extraInfoBlocThree);
				break;
			default:
				voiceAnnouncementA = activity.getString(R.string.voicemsg_subsession_completed_no_info,numeroSottosessione,numeroTotaleSottosessioni); 
				break;
			}
		}
		Log.d(TAG,"Annuncio vocale: " + voiceAnnouncementA);
		return voiceAnnouncementA;
	}

	/**
	 * Componi la stringa vocale della durata indicata
	 */
	private String buildTimeSubAnnouncement(int duration) {	
		// Turns seconds into a spoken duration using plural resources. Hours are included only
		// when the first element is not "00": elements 01, 02, 05 give hours label, minutes label,
		// conjunction, seconds label, while 00, 02, 05 drop the hours.
		String[] timeElements = StringUtils.formatCronoTimeArray(duration);
		String oLabel = getResources().getQuantityString(R.plurals.voiceHours, Integer.parseInt(timeElements[0]), Integer.parseInt(timeElements[0]));
        String mLabel = getResources().getQuantityString(R.plurals.voiceMinutes, Integer.parseInt(timeElements[1]), Integer.parseInt(timeElements[1]));
        String sLabel = getResources().getQuantityString(R.plurals.voiceSeconds, Integer.parseInt(timeElements[2]), Integer.parseInt(timeElements[2]));		
		StringBuilder sb = new StringBuilder();
		if (!timeElements[0].equals("00")) {
			sb.append(oLabel);
			sb.append(" ");
			sb.append(mLabel);
			// Congiunzione tra minuti e secondi
			sb.append(" " + getString(R.string.various_and_conjunction) + " ");
			sb.append(sLabel);
		}
		else {
			sb.append(mLabel);
			sb.append(" " + getString(R.string.various_and_conjunction) + " ");
			sb.append(sLabel);
		}
		return sb.toString();
	}

    /**
     * Costruzione testi standard per le sottosessioni a soglia
     */
	private String buildThresholdsSubAnnouncement(int type, int min, int max) {
		// Threshold band text: min, the conjunction, max, and the unit appended directly. For type
		// 1, 120 and 150 give 120, the conjunction, then 150 followed by the heart-rate unit;
		// other types give an empty string.
		String result = "";

		switch (type) {
		case 1:
			result = min + " " + getString(R.string.various_and_conjunction) + " " + max + getString(R.string.unit_heartrate);
			break;
		case 2:
			result = min + " " + getString(R.string.various_and_conjunction) + " " + max + getString(R.string.unit_watt_ext);
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * Costruzione testi standard per i periodi di pausa
	 */
	private String buildPauseSubAnnouncement(int type) {
		// Pause kind for subsession types 3 and 4; other types give an empty string.
		String result = "";
		switch (type) {
		case 3:
			 result = getString(R.string.subs_audio_stopped_pause);
			 break;
		 case 4:
			 result = getString(R.string.subs_audio_moving_pause);
			 break;
		 default:
			 break;
		}
		return result;
	}

    /**
     * Aggiorna i sensori in funzione della presenza di una registrazione in atto
     */
    private void updateSensors() {
        // Asks the bound service whether it is recording; an unbound service counts as not
        // recording. The local isRecording hides the field of the same name.
        TrainingRecordingService trainingRecordinService;
        boolean isRecording = false;

        trainingRecordinService = trainingRecordingServiceConnection.getServiceIfBound();

        if (trainingRecordinService != null) {
            isRecording = trainingRecordinService.isRecording();
        }
        // Not recording: keep a temporary sensor manager. Recording: release it and only check
        // that the service is reachable.
        if (!isRecording) {
        	updateFromTempSensorManager();
        }
        else {
        	stopTempSensorManager();
        	updateFromSystemSensorManager();
        }
    }

	// Constants ----------------------------------------------------------------------------------------------------
	private static final String DLGTAG_HELPER_MAIN = "helper_dialog";
    /**
     * Countdown tick in ms; 37 slices from 0 to 36 make 37 × 28 = 1036 ms per number, about one
     * second.
     */
    private static final int COUNTDOWN_TIMER_PACE = 28;
    /**
     * Flash tick in ms for stop, stay and jump; counter × 250 / 1000 reaching 5 ends the window
     * after 20 ticks, 5 seconds.
     */
    private static final long STATUS_BAR_PACE = 250L;
	private Handler handlerTimer;
	/**
	 * 0 means no paid features; -1 additionally blocks sync in the menu.
	 * Sync toasts are only considered when this is 0 or above.
	 */
	private int accountLevel = 0;

	// Counter etc. for the session counter -------------------------------------------------------------------------
	private int counterCountdown;
	/**
	 * Slice within the current countdown second, 0 to 36.
	 */
	private int counterSlice;
	/**
	 * Colours per countdown second, indexed so each second uses the next element and second 0 uses
	 * the last; null selects the single orange of the 60-second countdown.
	 */
	private int[] colorArray;
	private int color;
	private TimerTask timeStartingTask;
	private TimerTask timeStayingTask;
	
	/**
	 * Releases the temporary manager through the factory and drops the reference, so
	 * updateFromTempSensorManager obtains a new one next time.
	 */
	private void stopTempSensorManager() {
        if (tempSensorManager != null) {
            SensorManagerFactory.releaseTempSensorManager();
            tempSensorManager = null;
        }
    }
	
	private void updateFromTempSensorManager() {
		if (tempSensorManager == null) {
			tempSensorManager = SensorManagerFactory.getTempSensorManager(activity);
		}
	}
	
	/**
	 * Only checks that the service is bound and logs otherwise.
	 */
	private void updateFromSystemSensorManager() {
        TrainingRecordingService trainingRecordingService = trainingRecordingServiceConnection.getServiceIfBound();

        if (trainingRecordingService == null) {
            Log.d(TAG, "Cannot get the track recording service.");
            return;
        }
    }

	/**
	 * Accounts at level 0 or below see paid icons on the premium items; level -1 also sees one on
	 * sync.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getSupportMenuInflater().inflate(R.menu.activity_main, menu);
		if (accountLevel <= 0) {
			menu.findItem(R.id.menu_calendar).setIcon(R.drawable.menu_calendar_pay);
			menu.findItem(R.id.menu_test).setIcon(R.drawable.menu_test_pay);
			menu.findItem(R.id.menu_models).setIcon(R.drawable.menu_session_pay);
			menu.findItem(R.id.menu_equipments).setIcon(R.drawable.menu_equipment_pay);
		}
		if (accountLevel == -1) {
			menu.findItem(R.id.menu_sync).setIcon(R.drawable.menu_sync_pay);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The menu acts only when idle and unlocked; when locked and idle a selection just
		// re-applies the lock, and during recording it is ignored. Returning false leaves the item
		// to any other handler.
		if(!isScreenLocked && !isRecording)
		{
			unlockScreen(0);
			switch(item.getItemId())
			{
				case android.R.id.home:
					// Back button
					activity.finish();
					break;
				case R.id.menuHelp:
	            {
    				FragmentTransaction ft = fm.beginTransaction();
    				Fragment prev = fm.findFragmentByTag(DLGTAG_HELPER_MAIN);
    				
    				// The tag lookup keeps a second help dialog from stacking on one already
    				// showing.
    				if (prev == null) {
    					ft.addToBackStack(null);
    					HelperDialog myHelperDialog = new HelperDialog();
    					myHelperDialog.show(ft, DLGTAG_HELPER_MAIN);
    					myHelperDialog.passData(activity, 0);
    				}
	            }
					break;
				case R.id.menu_calendar:
				{
					// Premium screens need level 1 or above, otherwise the pay dialog opens; each
					// navigation finishes this activity.
					if (accountLevel >= 1) {
						Intent intent = new Intent(activity, CalendarSchedulerActivity.class);
						intent.putExtra("SourceActivity", "SchedulazioneSessione");
						// Launch activity
						activity.startActivity(intent);
						activity.finish();
					} else {
						new PayDialog(activity, 1).show();
					}
				}
					break;
				case R.id.menu_history:
				{
					Intent intent = new Intent(activity, MultiListActivity.class);
					intent.putExtra("DestinationActivity", "History");
					// Launch activity
					activity.startActivity(intent);
					activity.finish();
				}
					break;
				case R.id.menu_paths:
				{
					Intent intent = new Intent(activity, MultiListActivity.class);
					intent.putExtra("DestinationActivity", "Paths");
					// Launch activity
					activity.startActivity(intent);
					activity.finish();
				}
					break;
				case R.id.menu_test:
				{
					if (accountLevel >= 1) {
						Intent intent = new Intent(activity, MultiListActivity.class);
						intent.putExtra("DestinationActivity", "TestHistory");
						// Launch activity
						activity.startActivity(intent);
						activity.finish();
					} else {
						new PayDialog(activity, 1).show();
					}
				}
					break;
				case R.id.menu_models:
				{
					if (accountLevel >= 1) {
						Intent intent = new Intent(activity, AllModelsActivity.class);
						// Launch activity
						activity.startActivity(intent);
						activity.finish();
					} else {
						new PayDialog(activity, 1).show();
					}
				}
					break;
				case R.id.menu_equipments:
				{
					if (accountLevel >= 1) {
						Intent intent = new Intent(activity, EquipmentsListActivity.class);
						// Launch activity
						activity.startActivity(intent);
						activity.finish();
					} else {
						new PayDialog(activity, 1).show();
					}
				}
					break;
				case R.id.menu_user_profile:
				{
					Intent intent = new Intent(activity, AccountCreateActivity.class);
					intent.putExtra("SourceActivity", "Main");
					// Launch activity
					activity.startActivity(intent);
					activity.finish();
				}
					break;
				case R.id.menu_settings:
				{
					Intent intent = new Intent(activity, SettingsActivity.class);
					// Launch activity
					activity.startActivity(intent);
					activity.finish();
				}
					break;
				case R.id.menu_sync:
				{
					// Sync needs a username and a non-negative account level.
					String username = PrefUtils.getString(activity,
							R.string.settings_profile_account_username_key, "");
					if (username.isEmpty() || accountLevel < 0) {
						new PayDialog(activity, 0).show();
					} else {
						Log.e(TAG, "---> Syncro launched...");
						tdtrainerProviderUtils.serverSync(activity);
					}
				}
					break;
				case R.id.menu_eshop:
					SystemUtils.openEshopInBrowser(activity);
					break;
				case R.id.menuDwlDb:
					DevelopmentTools.copyDbToMicroSd(activity);
					break;
				default:
					break;
			}
		}
		else if(isScreenLocked && !isRecording)
		{
			lockScreen();
		}
		return false;
	}
	
	/**
	 * @return the trackDataHub
	 */
	public TrackDataHub getTrackDataHub() {
		return trackDataHub;
	}

	/**
	 * Resumes tracker data hub.
	 * This starts {@link TrackDataListener} registration.
	 */
	private synchronized void resumeTrackDataHub() {
		// Registers for session, sessions-table, subsessions-table, location and GPS-fix events;
		// prepareRecordingEnv and the preference listener call it, and pauseTrackDataHub undoes
		// it.
		trackDataHub.registerTrackDataListener(this,
				EnumSet.of(TrackDataType.SELECTED_SESSION, TrackDataType.SESSIONS_TABLE,
						TrackDataType.SUBSESSIONS_TABLE, TrackDataType.LOCATION, TrackDataType.GPSFIX));
	}

	/**
	 * Pauses tracker data hub.
	 * This stops {@link TrackDataListener} registration.
	 */
	private synchronized void pauseTrackDataHub() {
		trackDataHub.unregisterTrackDataListener(this);
	}

	/**
	 * Checks whether a track data hub is available for the selected session.
	 * 
	 * @return true if the track data hub is set, false otherwise
	 */
	private synchronized boolean isSelectedSessionRecording() {
		// Only checks that the hub exists; the tick uses this as its gate for statistic work.
		return (trackDataHub != null);
	}
    private synchronized void pauseTimer() {
    	// Stop timer
		if (isTimerRunning) {
			isTimerRunning = false;
			handler.removeCallbacks(updateTotalTime);
		}
    }

    private synchronized void resumeTimer() {
		// Start timer if not running
		if (!isTimerRunning) {
			// The first run comes one second after resuming.
			handler.postDelayed(updateTotalTime, 1000);
			isTimerRunning = true;
		}
    }
	
	/* Implementations of TrackDataListener ************************/
	
	@Override
	public void onLocationStateChanged(LocationState locationState) {
	}

	@Override
	public void onLocationChanged(Location location) {
		// Not implemented yet
	}

	@Override
	public void onHeadingChanged(double heading) {
		// Not implemented yet
	}
	
	@Override
	public void onSelectedSessionChanged(final Session session) {}
	
	@Override
	public void onSessionUpdated(final Session session) {
		// The update is posted to the UI thread; a null session clears the statistics, which also
		// stops the tick's statistic work.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				fromDbTrainingStatistics = null;
				if (session != null) {
					fromDbTrainingStatistics = session.getTrainingStatistics();
					updateUi(activity);
				}
			}
		});
	}

	@Override
	public void onSubsessionUpdated() {
		
		activity.runOnUiThread(new Runnable() {
			public void run() {
				
				// Each callback advances to the next subsession and configures the target dial the
				// same way startRecording does for the first; arrows from the previous subsession
				// are hidden.
				subsessionsCounter++;
				showSubsessionArrowsInTachymeter(false, false);
				
				Subsession currentSubsession;
				List<Subsession> allSubs = tdtrainerProviderUtils.getSubsessionsBySessionID(chosenSessionId);
				currentSubsession = allSubs.get(subsessionsCounter - 1);
				
				if (currentSubsession.getSubsessionType() == 1) {
					internalTachimeterShowHeartrate = true;
					tachimeterInternalTarget.updateInternalTargetTachimeter(currentSubsession.getSubsessionValueMin(), currentSubsession.getSubsessionValueMax(), 1);
				} else if (currentSubsession.getSubsessionType() == 2) {
					internalTachimeterShowHeartrate = false;
					tachimeterInternalTarget.updateInternalTargetTachimeter(currentSubsession.getSubsessionValueMin(), currentSubsession.getSubsessionValueMax(), 0);
				} else {
					internalTachimeterShowHeartrate = PrefUtils.getBoolean(activity, R.string.settings_show_heart_in_tachimeter_key, true);
					tachimeterInternalTarget.updateInternalTargetTachimeter(0.0f, 0.0f, !internalTachimeterShowHeartrate ? 2 : 1);
				}
				
				setTachimeterAppearance();
				
				tachimeterInternalTarget.setBackgroundColor(getResources().getColor(R.color.transparent));
				tachimeterInternalTarget.invalidate();
			}
		});
	}

	@Override
	public void onSampledInSessionSample(Location location) {
		// Not implemented yet
	}

	@Override
	public void onSampledOutSessionSample(Location location) {
		// Not implemented yet
	}
	
	@Override
	public void onSegmentSplit(Location location) {
		// Not implemented yet
	}

	@Override
	public void onNewSessionSamplesDone() {
		// Not implemented yet
	}

	@Override
	public void clearSessionSamples() {
		// Not implemented yet
	}

	/**
	 * Settings changes reported by the hub are ignored; each of these returns false.
	 */
	@Override
	public boolean onMeasureUnitsChanged(int newMeasureUnits) {
		return false;
	}

	@Override
	public boolean onReportSpeedChanged(boolean reportSpeed) {
		return false;
	}

	@Override
	public boolean onMinRecordingDistanceChanged(int minRecordingDistance) {
		return false;
	}

    @Override
    public void onGpsFixChanged(boolean isFixed) {
    }

	/* Implementations of TimerTasks *******************************/
	
	private void launchCountdownTask()
	{
		// Created once per countdown: the task runs every 28 ms on the Timer thread and posts each
		// step to handlerTimer.
		if(timeStartingTask == null)
		{
			timeStartingTask = new TimerTask()
			{
				@Override
				public void run()
				{
					handlerTimer.post(new Runnable()
					{
						public void run()
						{
							// At slice 0 of each second the colour is picked and numbers are
							// spoken; with colorArray set, index length − counterCountdown − 1
							// moves one element forward each second.
							if(counterSlice == 0 && counterCountdown >= 0)
							{
								/* if timer not exceeded, updates its graphic and sound */
								if(colorArray != null)
								{
									/* if user has selected the spare stage, sets its color and starts up */
									color = getResources().getColor(colorArray[colorArray.length - counterCountdown - 1]);
						            
								} else {
									 /* if user has selected no spare stages, sets its color and starts up */
									color = getResources().getColor(R.color.orangeBkg);
								}
								
								numberDim = 28;
								// A 60-second countdown therefore says 60, 50, 40, 30, 20, then 10
								// down to 1, and the go string at 0; all are spoken as part of a
								// flow, so audio focus is kept.
								if (counterCountdown <= 10 || (counterCountdown % 10 == 0)) { // announces the last ten seconds and every tenth second
									if (counterCountdown != 0) {
										speakAnnouncement(Integer.toString(counterCountdown), true, true);
									} else {
										speakAnnouncement(getString(R.string.various_go), true, true);
									}
								}
							}

							// After slice 36 the second is over: slices restart and the number
							// drops.
							if(counterSlice == 36)
							{
								counterSlice = 0;
								counterCountdown--;
							} else {
								counterSlice++;
							}
							
							// Once the number goes below 0 the task cancels itself and
							// startRecording runs; the isRecording check keeps a late tick from
							// starting twice.
							if(counterCountdown < 0 && !isRecording)
							{	
								/* if timer exceeded, updates its graphic and starts the recording */
								if(timeStartingTask != null)
								{
									timeStartingTask.cancel();
									timeStartingTask = null;
									isCountdown = false;
								}
								
								startRecording();
								
							} else if(counterCountdown >= 0) {
								/* if timer not exceeded, updates its graphic */
								/* updates timer numbers */
								numberDim += 2;
								// After the reset to 28 the size grows by 2 each tick, from 30 up
								// to about 100 within one second.
								tvCountdown.setTextSize(numberDim);
								if (counterCountdown != 0) {
									tvCountdown.setText(String.valueOf(counterCountdown));
								} else {
									tvCountdown.setText(getString(R.string.various_go));
								}
								tachimeterCountdown.updateTimer(counterSlice, color);
								tachimeterCountdown.setBackgroundColor(getResources().getColor(R.color.transparent));
								tachimeterCountdown.invalidate();
							}
						}   
					});
				}
			};
			timer.schedule(timeStartingTask, 0, COUNTDOWN_TIMER_PACE);
		}
	}

	private void launchRecordingStopTask()
	{
		if( timeStoppingTask == null )
		{
			// Runs every 250 ms until the stop is confirmed or 5 seconds pass. Unconfirmed ticks
			// alternate the off and on stop images; after 20 ticks the stop is dropped and the
			// buttons return, mode 2 for scheduled sessions and 1 otherwise.
			timeStoppingTask = new TimerTask()
			{
				public void run()
				{
					handlerTimer.post(new Runnable()
					{
						public void run()
						{
                            final Session stoppingSession;
							// A recording that ended meanwhile also takes this branch, so the task
							// only flashes and then expires.
							if(!isSecondStop || !isRecording )
							{
								if(counterStop * STATUS_BAR_PACE / 1000 >= 5)
								{
									Log.i(TAG, "Stop recording: ANNULLATO!");

									isStopFlashing = false;
									isSecondStop = false;
									
									unlockScreen(chosenSessionType == 10 || chosenSessionType == 11 ? 2 : 1);
									btnLockUnlockSx.setVisibility(View.VISIBLE);
									btnLockUnlockDx.setVisibility(View.VISIBLE);

									if(timeStoppingTask != null)
									{
										timeStoppingTask.cancel();
										timeStoppingTask = null;
									}

								} else {
									if(counterStop % 2 == 0)
										btnRecStop.setImageResource(R.drawable.btn_stop_flash_off);
									 else 
										btnRecStop.setImageResource(R.drawable.btn_stop_flash_on);
									counterStop++;
								}
							} else {
								// Confirmed: ordinary sessions stop at once, while scheduled
								// sessions (10, 11) open the premature-stop dialog instead.
								stoppingSession = tdtrainerProviderUtils.getSession(recordingSessionId);
								if (stoppingSession.getSessionType() != 10 && stoppingSession.getSessionType() != 11) {
									/* if timer exceeded, updates its graphic and end the recording */
									Log.i(TAG, "Stop recording: CONFERMATO!");

									if(timeStoppingTask != null)
									{
										timeStoppingTask.cancel();
										timeStoppingTask = null;
									}
									
									stopRecording();
								} else {
									Log.i(TAG, "Stop recording: CONFERMATO! Lancio il dialog per le schedulate...");
									if(timeStoppingTask != null)
									{
										showPrematureScheduledSessionStopDialog();
										timeStoppingTask.cancel();
										timeStoppingTask = null;
									}
								}
							}
						}   
					});
				 }
			};
			timer.schedule(timeStoppingTask, 0, STATUS_BAR_PACE);
		}
	}

    private void launchRecordingStayTask()
    {
        if(timeStayingTask == null)
        {
            timeStayingTask = new TimerTask()
            {
                public void run()
                {
                    handlerTimer.post(new Runnable()
                    {
                        public void run()
                        {
                            if(!isSecondStay || !isRecording)
                            {
                                if(counterStay * STATUS_BAR_PACE / 1000 >= 5)
                                {
                                    Log.i(TAG, "Stay recording: ANNULLATO!");

                                    isStayFlashing = false;
                                    isSecondStay = false;

                                    unlockScreen(2);
                                    btnLockUnlockSx.setVisibility(View.VISIBLE);
                                    btnLockUnlockDx.setVisibility(View.VISIBLE);

                                    if(timeStayingTask != null)
                                    {
                                        timeStayingTask.cancel();
                                        timeStayingTask = null;
                                    }

                                } else {
                                    if(counterStay % 2 == 0)
                                        btnSpecStay.setImageResource(R.drawable.btn_subsession_stay_light);
                                    else
                                        btnSpecStay.setImageResource(R.drawable.btn_subsession_stay_on);
                                    counterStay++;
                                }
                            } else {
                                 if (isRecording) {
                                    // Confirmed stay: state 3 goes to the subsession state
                                    // preference, which the listener mirrors into subsessionState;
                                    // the stay icon turns off, the other buttons return and all
                                    // flashing flags are cleared.
                                    if(timeStayingTask != null)
                                    {

										// Call to stay current subsession
                                        PrefUtils.setInt(activity, R.string.recording_current_subsession_state_key, 3);

                                        /* updates the buttons */
                                        btnSpecStay.setImageResource(R.drawable.btn_subsession_stay_off);
                                        btnSpecJump.setVisibility(View.VISIBLE);
                                        btnSpecStop.setVisibility(View.VISIBLE);
                                        btnLockUnlockSx.setVisibility(View.VISIBLE);
                                        btnLockUnlockDx.setVisibility(View.VISIBLE);

                                        isStayFlashing = false;
                                        isSecondStay = false;
                                        isJumpFlashing = false;
                                        isSecondJump = false;

                                        timeStayingTask.cancel();
                                        timeStayingTask = null;
                                    }
                                }
                            }
                        }
                    });
                }
            };
            timer.schedule(timeStayingTask, 0, STATUS_BAR_PACE);
        }
    }
	private TimerTask timeJumpingTask;
	private ImageButton btnRecStop, btnRecRight, btnPauseRight, btnStopLeft;
	private ImageButton btnLockUnlockSx, btnLockUnlockDx;

	private void launchRecordingJumpTask() {
		if (timeJumpingTask == null) {
			timeJumpingTask = new TimerTask() {
				@Override
				public void run() {
					handlerTimer.post(new Runnable() {
						@Override
						public void run() {
							// Confirmed jump writes state 2 and turns off the jump icon; the
							// timeout branch mirrors the stay task.
							if (isSecondJump && isRecording) {
								// annullare task
								if (timeJumpingTask != null) {
									// Memorizzare su Preferences lo stato raggiunto (2)
									PrefUtils.setInt(activity, R.string.recording_current_subsession_state_key, 2);

									// Icona pulsante
									btnSpecJump.setImageResource(R.drawable.btn_subsession_jump_off);

									// Bottoni
									btnSpecStay.setVisibility(View.VISIBLE);
									// Bottoni: imposta visibilità btn Stop
									btnSpecStop.setVisibility(View.VISIBLE);
									// Bottoni: layout Lock/Unlock Sx
									btnLockUnlockSx.setVisibility(View.VISIBLE);
									// Bottoni: layout Lock/Unlock Dx
									btnLockUnlockDx.setVisibility(View.VISIBLE);

									// Flag
									isStayFlashing = false;
									isSecondStay = false;
									isJumpFlashing = false;
									isSecondJump = false;

									// Timer
									timeJumpingTask.cancel();
									timeJumpingTask = null;
								}
							} else if ((counterJump * 250L)/1000 >= 5) {
								// Nessuna conferma entro 5 secondi: annulla

								Log.i(TAG, "Jump recording: ANNULLATO!");

								// Flag
								isJumpFlashing = false;
								isSecondJump = false;

								// Sblocco schermo
								unlockScreen(2);

								// Mostra solo Lock Sx/Dx
								btnLockUnlockSx.setVisibility(View.VISIBLE);
								btnLockUnlockDx.setVisibility(View.VISIBLE);

								// annullare task
								if (timeJumpingTask != null) {
									timeJumpingTask.cancel();
									timeJumpingTask = null;
								}
							} else {
								// flasha
								if ((counterJump % 2) == 0) btnSpecJump.setImageResource(R.drawable.btn_subsession_jump_light);
								else btnSpecJump.setImageResource(R.drawable.btn_subsession_jump_on);
								// Even ticks show the light image, odd ones the normal image.
								counterJump += 1;
							}
						}
					});
				}
			};
			timer.schedule(timeJumpingTask, 0, 250);
		}
	}

	/* ------------------------------ *
	 * --- METODI PER AGGIORNARE UI --- *
	 * ------------------------------ */

	// Update UI with data, both values coming from session Db and live data
	private void updateUi(Activity activity) {
		// Speed arrives in metres per second: × 3.6 gives km/h and × 2.23693629 gives mph, rounded
		// for the label; 10 m/s shows 36 or 22.
		if (fromDbTrainingStatistics != null) {
			// ##### Update Tachimetro esterno #####
			if (measureUnits == 0) tachimeterExternal.updateExternalTachimeter((float) (currentSpeed * 3.6), measureUnits, false);
			else tachimeterExternal.updateExternalTachimeter((float) (currentSpeed * 2.23693629), measureUnits, false);
			tachimeterExternal.setBackgroundColor(getResources().getColor(R.color.transparent));
			tachimeterExternal.invalidate();

			// Update widget
			int newSpeed = (int) Math.round(measureUnits == 0 ? currentSpeed * 3.6 : currentSpeed * 2.23693629);
			tvSpeedNow.setText(String.valueOf(newSpeed));

			// ##### Update Tachimetro interno #####
			if (chosenSessionType == 10 || chosenSessionType == 11) {
				// Scheduled sessions pick heart rate or power from the current subsession: type 1
				// forces heart rate, type 2 power, and other types follow
				// internalTachimeterShowHeartrate.
				List<Subsession> allSubs = tdtrainerProviderUtils.getSubsessionsBySessionID(chosenSessionId);
				if (allSubs.get(subsessionsCounter - 1).getSubsessionType() == 1) {
					// Aggiorna puntatore, label e valore su tachimetro
					tachimeterInternal.updateInternalTachimeter(currentHeartrate, 1);
					// Update widget
					tvPowerHeartNow.setText(String.valueOf(Math.round(currentHeartrate)));
				} else if (allSubs.get(subsessionsCounter - 1).getSubsessionType() == 2) {
					// Aggiorna puntatore,label e valore su tachimetro
					tachimeterInternal.updateInternalTachimeter(currentPower, 0);
					// Update widget
					float tmp = currentPower;
					// Power labels stop at 9999: a reading of 12000 shows 9999.
					if (tmp >= 9999.0F) tmp = 9999.0F;
					tvPowerHeartNow.setText(String.valueOf(Math.round(tmp)));
				} else {
					// Note: alla prima subsession decide lei l'unità da mostrare
					if (internalTachimeterShowHeartrate) {
						// Aggiorna puntatore, label e valore su tachimetro
						tachimeterInternal.updateInternalTachimeter(currentHeartrate, 1);
						// Update widget
						tvPowerHeartNow.setText(String.valueOf(Math.round(currentHeartrate)));
					} else {
						// Aggiorna puntatore,label e valore su tachimetro
						tachimeterInternal.updateInternalTachimeter(currentPower, 0);
						// Update widget
						float tmp = currentPower;
						if (tmp >= 9999.0F) tmp = 9999.0F;
						tvPowerHeartNow.setText(String.valueOf(Math.round(tmp)));
					}
				}
			} else {
				// Non-scheduled sessions follow the heart-rate setting directly.
				if (PrefUtils.getBoolean(activity, R.string.settings_show_heart_in_tachimeter_key, true)) {
					tachimeterInternal.updateInternalTachimeter(currentHeartrate, 1);
					// Update widget
					tvPowerHeartNow.setText(String.valueOf(Math.round(currentHeartrate)));
				} else {
					tachimeterInternal.updateInternalTachimeter(currentPower, 0);
					// Update widget
					float tmp = currentPower;
					if (tmp >= 9999.0F) tmp = 9999.0F;
					tvPowerHeartNow.setText(String.valueOf(Math.round(tmp)));
				}
			}
			tachimeterInternal.setBackgroundColor(getResources().getColor(R.color.transparent));
			tachimeterInternal.invalidate();
		} else {
			// ##### Azzera tachimetri #####
			resetUi(activity);
		}
	}

	/**
	 * Zeroes both dials and labels; the inner dial mode follows the heart-rate setting.
	 */
	public void resetUi(Activity activity) {
		// Tachimetro esterno
		tachimeterExternal.updateExternalTachimeter(0, measureUnits, false);
		tachimeterExternal.setBackgroundColor(getResources().getColor(R.color.transparent));
		tachimeterExternal.invalidate();

		// Update widget
		tvSpeedNow.setText("0");

		// Tachimetro interno
		if (PrefUtils.getBoolean(activity, R.string.settings_show_heart_in_tachimeter_key, true)) {
			tachimeterInternal.updateInternalTachimeter(0, 1);
			// Update widget
			tvPowerHeartNow.setText("0");
		} else {
			tachimeterInternal.updateInternalTachimeter(0, 0);
			// Update widget
			tvPowerHeartNow.setText("0");
		}
		tachimeterInternal.setBackgroundColor(getResources().getColor(R.color.transparent));
		tachimeterInternal.invalidate();
	}

	/* ------------------------------- *
	 * --- LISTENER E SCREEN LOCK --- *
	 * ------------------------------- */

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Progress runs 0 to 100 around a centre of 50, and every stage needs a user change plus
		// the previous stage. Dragging from 50 to 85 passes 55, 65 and 75 and completes all three;
		// a tap landing straight at 90 completes none.
		if (fromUser == true && ((progress >= 40 && progress < 50) || (progress > 50 && progress <= 60))) {
			isFirstCheckpointDone = true;
		} else if (fromUser == true && isFirstCheckpointDone == true && ((progress >= 30 && progress < 40) || (progress > 60 && progress <= 70))) {
			isSecondCheckpointDone = true;
		} else if (fromUser == true && isSecondCheckpointDone == true && ((progress >= 20 && progress < 30) || (progress > 70 && progress <= 80))) {
			isAllCheckpointDone = true;
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		counterSecsToAutolockScreen = 0;
	}

	/**
	 * The screen unlocks only when locked, with all stages done, no countdown and a release beyond
	 * 80 or below 20; the thumb always snaps back to 50. Paused scheduled sessions get mode 0,
	 * whose start button resumes them; running scheduled sessions get mode 2, other recordings
	 * mode 1, and idle mode 0.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Sblocco schermo
		sbLocker = seekBar;

		if (isScreenLocked && isAllCheckpointDone && isCountdown == false && (seekBar.getProgress() > 80 || seekBar.getProgress() < 20)) {
			Log.i(TAG, "Schermo sbloccato!");
			seekBar.setProgress(50);
			isFirstCheckpointDone = false;
			isSecondCheckpointDone = false;
			isAllCheckpointDone = false;
			if (isRecording) {
				if (chosenSessionType == 11 || chosenSessionType == 10) unlockScreen(!isRecordingPaused ? 2
						: 0);
				else unlockScreen(1);
			} else unlockScreen(0);
		} else seekBar.setProgress(50);
	}

	/**
	 * Configura schermo secondo le preferenze dell'utente ed abilita SeekLocker
	 */
	private void lockScreen() {
		// Hides all recording buttons, shows the slide bar with a thumb matching the recording,
		// paused or idle state, and shows the lock buttons with the not-secure icon. The three
		// branches differ only in the thumb image.
		isScreenLocked = true;

		// Nascondi layouts
		btnRecStop.setVisibility(View.INVISIBLE);
		layRecStopLeftRight.setVisibility(View.INVISIBLE);
		layRecStopSubSpecial.setVisibility(View.INVISIBLE);

		// Attiva sbLocker
		sbLocker.setVisibility(View.VISIBLE);

		// Attiva layout Lock/Unlock sx
		btnLockUnlockSx.setVisibility(View.VISIBLE);
		btnLockUnlockSx.setImageResource(R.drawable.device_access_not_secure);

		// Attiva layout Lock/Unlock dx
		btnLockUnlockDx.setVisibility(View.VISIBLE);
		btnLockUnlockDx.setImageResource(R.drawable.device_access_not_secure);

		// Imposta icona lucchetto e parametri per sbLocker
		if (isRecording && !isRecordingPaused) {
			// ##### Imposta lucchetto e parametri per base Recording #####
			Drawable lockIconRecording = getResources().getDrawable(R.drawable.btn_locker_recording);
			lockIconRecording.setBounds(new Rect(0, 0, lockIconRecording.getIntrinsicWidth(), lockIconRecording.getIntrinsicHeight()));
			sbLocker.setThumb(lockIconRecording);
			sbLocker.setMax(0);
			sbLocker.setMax(100);
			sbLocker.setProgress(0); // Erase thumb drawn in other side
			sbLocker.setProgress(50); // Move thumb to center
			// ##### Fine impostazioni #####
		} else if (isRecording && isRecordingPaused) {
			// ##### Imposta lucchetto e parametri per base Pause #####
			Drawable lockIconPaused = getResources().getDrawable(R.drawable.btn_locker_paused);
			lockIconPaused.setBounds(new Rect(0, 0, lockIconPaused.getIntrinsicWidth(), lockIconPaused.getIntrinsicHeight()));
			sbLocker.setThumb(lockIconPaused);
			sbLocker.setMax(0);
			sbLocker.setMax(100);
			sbLocker.setProgress(0); // Erase thumb drawn in other side
			sbLocker.setProgress(50); // Move thumb to center
			// ##### Fine impostazioni #####
		} else {
			// ##### Imposta lucchetto e parametri per base Singular #####
			Drawable lockIconStandard = getResources().getDrawable(R.drawable.btn_locker_standard);
			lockIconStandard.setBounds(new Rect(0, 0, lockIconStandard.getIntrinsicWidth(), lockIconStandard.getIntrinsicHeight()));
			sbLocker.setThumb(lockIconStandard);
			sbLocker.setMax(0);
			sbLocker.setMax(100);
			sbLocker.setProgress(0); // Erase thumb drawn in other side
			sbLocker.setProgress(50); // Move thumb to center
			// ##### Fine impostazioni #####
		}

		// ##### Imposta icone sui bottoni #####
		manageFourButtonsIcons(true);
		// ##### Fine bottoni #####
		
		// Bacchetta Mappa fragment
		if (mapFragment != null) mapFragment.setScreenLocked(isScreenLocked);
	}

	/**
	 * Configura schermo secondo le preferenze dell'utente ed abilita Recording
	 */
	private void unlockScreen(int lockMode) {
		// lockMode: 0 = non recording -> Attiva layRecStop e rendilo Start
		// lockMode: 1 = normal recording -> Attiva layRecStopLeftRight
		// lockMode: 2 = special recording -> Attiva layRecStopSubSpecial
		// altri valori: nessuna ulteriore modifica

		isScreenLocked = false;

		// Values other than 0, 1 and 2 return after clearing the lock flag and showing the single
		// button, leaving the slide bar and other layouts as they were.
		btnRecStop.setVisibility(View.VISIBLE);

		// Rendi visibile solo il giusto layout / bottone
		if (lockMode == 0) {
			layRecStopLeftRight.setVisibility(View.GONE);
			layRecStopSubSpecial.setVisibility(View.GONE);
			btnRecStop.setVisibility(View.VISIBLE);
			btnRecStop.setImageResource(R.drawable.btn_rec_full);
		} else if (lockMode == 1) {
			btnRecStop.setVisibility(View.GONE);
			layRecStopSubSpecial.setVisibility(View.GONE);
			layRecStopLeftRight.setVisibility(View.VISIBLE);
			if (isRecordingPaused) {
				btnRecRight.setVisibility(View.VISIBLE); // Play
				btnPauseRight.setVisibility(View.INVISIBLE); // Pause
				btnStopLeft.setVisibility(View.VISIBLE); // Stop
			} else {
				btnRecRight.setVisibility(View.INVISIBLE); // Play
				btnPauseRight.setVisibility(View.VISIBLE); // Pause
				btnStopLeft.setVisibility(View.VISIBLE); // Stop
			}
		} else if (lockMode == 2) {
			btnRecStop.setVisibility(View.GONE);
			layRecStopLeftRight.setVisibility(View.GONE);
			layRecStopSubSpecial.setVisibility(View.VISIBLE);
			btnSpecStay.setVisibility(View.VISIBLE); // Stay
			btnSpecJump.setVisibility(View.VISIBLE); // Jump
			btnSpecStop.setVisibility(View.VISIBLE); // Stop
		} else {
			return;
		}

		// Attiva layouts per lock/unlock
		sbLocker.setVisibility(View.INVISIBLE); // SeekLocker
		// The lock buttons show the secure icon when unlocked; lockScreen sets the not-secure
		// icon.
		btnLockUnlockSx.setVisibility(View.VISIBLE); // Lock/Unlock Sx
		btnLockUnlockSx.setImageResource(R.drawable.device_access_secure);
		btnLockUnlockDx.setVisibility(View.VISIBLE); // Lock/Unlock Dx
		btnLockUnlockDx.setImageResource(R.drawable.device_access_secure);

		// ##### Imposta icone sui bottoni #####
		manageFourButtonsIcons(false);
		// ##### Fine bottoni #####
		
		// Bacchetta Mappa fragment
		if (mapFragment != null) mapFragment.setScreenLocked(isScreenLocked);
	}
	
	/**
	 * Gestisce le icone sui bottoni GPS, Graph, Summary, TrainingList:
	 * Modifica interfaccia in base alla condizione dello schermo e alla visualizzazione di una data schermata
	 * 
	 * @param isLocked true se lo schermo è bloccato
	 */
	private void manageFourButtonsIcons(boolean isLocked) {
		// Icons show which buttons respond. The button of the open panel shows the tachimeter
		// image to return to the dials; graph is on only while recording and unlocked, or while
		// the chart is open; the training list only when idle and unlocked.
		if (isLocked) {
			// ##### Schermo bloccato #####
			if (isCountdown) {
				btnGPS.setImageResource(R.drawable.ic_gps_off);
				btnGraph.setImageResource(R.drawable.ic_graph_off);
				btnSummary.setImageResource(R.drawable.ic_summary_off);
				btnTrainingList.setImageResource(R.drawable.ic_change_training_off);
			} else if (isChartShow) {
				// Grafici On
				btnGPS.setImageResource(R.drawable.ic_gps_on);
				btnGraph.setImageResource(R.drawable.ic_tachimeter_on);
				btnSummary.setImageResource(R.drawable.ic_summary_on);
				btnTrainingList.setImageResource(R.drawable.ic_change_training_off);
			} else if (isSummaryShow) {
				// Riepilogo On
				btnGPS.setImageResource(R.drawable.ic_gps_on);
				btnGraph.setImageResource(R.drawable.ic_graph_off);
				btnSummary.setImageResource(R.drawable.ic_tachimeter_on);
				btnTrainingList.setImageResource(R.drawable.ic_change_training_off);
			} else if (tachimeterLayout.getVisibility() == View.INVISIBLE) {
				// Mappa On
				btnGPS.setImageResource(R.drawable.ic_tachimeter_on);
				btnGraph.setImageResource(R.drawable.ic_graph_off);
				btnSummary.setImageResource(R.drawable.ic_summary_on);
				btnTrainingList.setImageResource(R.drawable.ic_change_training_off);
			} else {
				// Tachimetro On
				btnGPS.setImageResource(R.drawable.ic_gps_on);
				btnGraph.setImageResource(R.drawable.ic_graph_off);
				btnSummary.setImageResource(R.drawable.ic_summary_on);
				btnTrainingList.setImageResource(R.drawable.ic_change_training_off);
			}
		} else {
			// ##### Schermo sbloccato #####
			if (isRecording) {
				// ##### Bottoni per Recording ARMATI #####
				if (isChartShow) {
					// Grafici On
					btnGPS.setImageResource(R.drawable.ic_gps_on);
					btnGraph.setImageResource(R.drawable.ic_tachimeter_on);
					btnSummary.setImageResource(R.drawable.ic_summary_on);
					btnTrainingList.setImageResource(R.drawable.ic_change_training_off);
				} else if (isSummaryShow) {
					// Riepilogo On
					btnGPS.setImageResource(R.drawable.ic_gps_on);
					btnGraph.setImageResource(R.drawable.ic_graph_on);
					btnSummary.setImageResource(R.drawable.ic_tachimeter_on);
					btnTrainingList.setImageResource(R.drawable.ic_change_training_off);
				} else if (tachimeterLayout.getVisibility() == View.INVISIBLE) {
					// Mappa On
					btnGPS.setImageResource(R.drawable.ic_tachimeter_on);
					btnGraph.setImageResource(R.drawable.ic_graph_on);
					btnSummary.setImageResource(R.drawable.ic_summary_on);
					btnTrainingList.setImageResource(R.drawable.ic_change_training_off);
				} else {
					// Tachimetro On
					btnGPS.setImageResource(R.drawable.ic_gps_on);
					btnGraph.setImageResource(R.drawable.ic_graph_on);
					btnSummary.setImageResource(R.drawable.ic_summary_on);
					btnTrainingList.setImageResource(R.drawable.ic_change_training_off);
				}
			} else {
				// ##### Bottoni per Recording DISARMATI #####
				if (isSummaryShow) {
					// Riepilogo On
					btnGPS.setImageResource(R.drawable.ic_gps_on);
					btnGraph.setImageResource(R.drawable.ic_graph_off);
					btnSummary.setImageResource(R.drawable.ic_tachimeter_on);
					btnTrainingList.setImageResource(R.drawable.ic_change_training_on);
				} else if (tachimeterLayout.getVisibility() == View.INVISIBLE) {
					// Mappa On
					btnGPS.setImageResource(R.drawable.ic_tachimeter_on);
					btnGraph.setImageResource(R.drawable.ic_graph_off);
					btnSummary.setImageResource(R.drawable.ic_summary_on);
					btnTrainingList.setImageResource(R.drawable.ic_change_training_on);
				} else {
					// Tachimetro On
					btnGPS.setImageResource(R.drawable.ic_gps_on);
					btnGraph.setImageResource(R.drawable.ic_graph_off);
					btnSummary.setImageResource(R.drawable.ic_summary_on);
					btnTrainingList.setImageResource(R.drawable.ic_change_training_on);
				}
			}
		}
	}
	
	/**
	 * GPS is shown whenever visible is true; cardio, power and cadence only when their status is
	 * not -1.
	 */
	private void manageQualitySignals(boolean visible) {
		if (visible) {
			// Rendere visibile GPS
			imgGpsQuality.setVisibility(View.VISIBLE);
			
			// Rendere visibile cardio, se presente
			if (PrefUtils.getInt(activity, R.string.recording_signal_cardio_key, -1) != -1) imgCardio.setVisibility(View.VISIBLE);
			
			// Rendere visibile potenza, se presente
			if (PrefUtils.getInt(activity, R.string.recording_signal_power_key, -1) != -1) imgPower.setVisibility(View.VISIBLE);
			
			// Rendere visibile cadenza, se presente
			if (PrefUtils.getInt(activity, R.string.recording_signal_cadence_key, -1) != -1) imgCadence.setVisibility(View.VISIBLE);
		} else {
			// Rendere invisibili tutti i segnali
			imgGpsQuality.setVisibility(View.GONE);
			imgCardio.setVisibility(View.GONE);
			imgPower.setVisibility(View.GONE);
			imgCadence.setVisibility(View.GONE);
		}
	}
	
	// Mostra un alert dialog che informa l'utente sul ripristino della sessione
	public void showSessionResetAlert() {
		// Informational only; the OK button just closes it.
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle(getString(R.string.activity_main_session_restored_title));
		alertDialog.setMessage(getString(R.string.activity_main_session_restored_text));
		alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Do nothing.
			}
		});
		alertDialog.show();
	}

	// Mostra un alert dialog che informa l'utente sui parametri mancanti e apre la creazione account
	public void showMissingParamsAlert() {
		// OK opens account creation and finishes this activity; onClick_btnRecStop shows this when
		// both weight and birth date are missing.
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle(getString(R.string.activity_main_missing_params_title));
		alertDialog.setMessage(getString(R.string.activity_main_missing_params_text));
		alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(activity, AccountCreateActivity.class);
				intent.putExtra("SourceActivity", "Main");
				activity.startActivity(intent);
				activity.finish();
			}
		});
		alertDialog.show();
	}

	
	/** 
	 * Force stop dialog: used to prompt the user to know whether
	 * to resume post-processing steps (such as path statistics update)
	 * before moving to the session report.
	 */
	public void showForcePathStatisticsUpdateDialog() {
		// Yes updates the path statistics and opens the plain report for any type; no opens the
		// report matching the session type. Either way the activity finishes.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle(getString(R.string.activity_main_force_path_stats_title));
		builder.setMessage(getString(R.string.activity_main_force_path_stats_text));

		// ON CONFIRMATION:
		// 	SESSION REPORT-ANIMATION			
		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				updatePathStatistics();
				moveToSessionReportActivity();
			}
		});
		// ELSE: GO IMMEDIATE TO SESSION REPORT ANIMATION
		builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// FECTH THE SESSION FROM DATABASE
				Session savingSession = tdtrainerProviderUtils.getSession(savingSessionId);
				// Free, distance, time, calories and circuit trainings exploit their reports
				if (savingSession.getSessionType() == 1 ||
						savingSession.getSessionType() == 2 ||
						savingSession.getSessionType() == 3 ||
						savingSession.getSessionType() == 4 ||
						savingSession.getSessionType() == 5)
					moveToSessionReportActivity();
				else
					moveToSessionReportActivity(savingSession.getSessionType(), savingSession.getGhostResult());
			}
		});
		builder.show();
	}

    /** A stop recording attempt has been triggered
     *  before waking the real session end stop: show a
     *  "GARMIN-LIKE" PAUSED Alert Dialog! */
    public void showPrematureScheduledSessionStopDialog() {
        // Cannot be dismissed, so one of three answers is required: save stops now, continue
        // restores the recording buttons and keeps recording, and reset clears the stored sample
        // count before stopping.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.activity_main_premature_stop_title));
        builder.setMessage(getString(R.string.activity_main_premature_stop_text));
        builder.setCancelable(false);

        // TAKE THE SESSION AS SHE IS NOW
        builder.setPositiveButton(R.string.various_save, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (isRecording) {
                    Log.i(TAG, "Stop recording dialog: SALVA DA DIALOG!");
                    stopRecording();
                }
            }
        });

        // TAKE THE SESSION AS SHE WILL BECOME
        builder.setNeutralButton(R.string.various_continue, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (isRecording) {
                    Log.i(TAG, "Stop recording dialog: ANNULLATO DA DIALOG!");
                    isStopFlashing = false;
                    isSecondStop = false;

                    // LAYOUTS AND PHONE SLEEP SETTINGS BACK-UP (MANUAL AND AUTOMATIC SESSIONS USE MODE 2)
                    unlockScreen((chosenSessionType == 10 ||
                            chosenSessionType == 11)?2:1);
                    btnLockUnlockSx.setVisibility(View.VISIBLE);
                    btnLockUnlockDx.setVisibility(View.VISIBLE);
                    manageFourButtonsIcons(false);
                }
            }
        });

        // DISCARD THE SESSION
        builder.setNegativeButton(R.string.various_reset, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (isRecording) {
                    Log.i(TAG, "Stop recording dialog: RESET DA DIALOG!");
                    if (mapFragment != null)
                        mapFragment.clearMap();
                    // SETTING TO 0 SAMPLES MAY BE HELPFUL
                    // IN AVOIDING ULTERIOR DIRTY AUTORESUME!
                    Session recordingSession = tdtrainerProviderUtils.getSession(recordingSessionId);
                    // With the count at 0, prepareRecordingEnv reads back at most one sample and
                    // resets the scheduled session instead of saving it, unless the count is
                    // rewritten in between.
                    if (recordingSession != null) {
                        recordingSession.setSamplesCount(0);
                        tdtrainerProviderUtils.updateSession(recordingSession);
                    }
                    stopRecording();
                }
            }
        });

        builder.show();
    }

	/* The app messaging */
    public void showToastOnScreen(final String content, final int duration) {
        // Posted to the UI thread so receivers and timer code on any thread can call it.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, content, duration).show();
            }
        });
    }

	/**
	 * Shown only when help pop-ups are enabled; the two toasts with the same text queue one after
	 * the other, keeping the text up longer.
	 */
	public void showHelpToastIfNeeded(Activity activity, int msgCode) {
		// SHOW HELP TOASTS ONLY IF USER HAS NOT DISABLED THEM!  	
		if (PrefUtils.getBoolean(activity, R.string.settings_popup_enabled_key, true)) {
			// LONG TIMEOUT FIRST
			Toast.makeText(activity, StringUtils.buildPopupHelpText(activity, msgCode), Toast.LENGTH_LONG).show();
			// THEN SHORTER ONE
			Toast.makeText(activity, StringUtils.buildPopupHelpText(activity, msgCode), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Reminder only on a start from the splash screen, with no recording active or stored, a
	 * username, account level 0 or above and pending local changes; the database check runs last.
	 */
	public void showSyncToastIfNeeded(Activity activity, boolean isFromSplash) {
		// CHECKS TO AVOID FALSE SYNC RECOVERY ALERTS!
		if (!isRecording && PrefUtils.getLong(activity, R.string.recording_session_id_key, -1L) == -1L
				&& isFromSplash
				&& !PrefUtils.getString(activity, R.string.settings_profile_account_username_key, "").isEmpty()
				&& accountLevel >= 0
				&& checkPendingLocalSynchronizations()) {
			Toast.makeText(activity, R.string.activity_main_sync_pending, Toast.LENGTH_LONG).show();
		}
	}

	/* SPEECH METHODS */
	@Override
	public void onInit(int status) {
		// Falls back to English when the device locale lacks voice data or is unsupported; speech
		// is set 20 percent faster than normal and the utterance listener is attached.
		if (status == TextToSpeech.SUCCESS) {
			Locale locale = getResources().getConfiguration().locale;
			int result = tts.isLanguageAvailable(locale);
			if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
				Log.e(TAG, "Unsupported speech language! Use English...");
				locale = Locale.ENGLISH;
			}
			tts.setLanguage(locale);
            tts.setSpeechRate((float) 1.2);
			tts.setOnUtteranceCompletedListener(utteranceListener);
			Log.d(TAG, "TTS initialization complete!");
		} else
			Log.e(TAG, "TTS initialization failed!");
	}

	public void speakAnnouncement(String announcement, boolean isPartOfFlow, boolean isHighPriority) {
		this.isPartOfFlow = isPartOfFlow;
		// High-priority messages ignore the voice frequency setting; others are spoken only when
		// it is not 0 (default 600). All are skipped during calls.
		if (isHighPriority || PrefUtils.getInt(activity, R.string.voice_frequency_key, 600) != 0) {
			if (!isSpeechAllowed)
				Log.i(TAG, "Speech is not allowed at this time.");
			else {
				// TURN DOWN OTHERS' SOUNDS/SPEECHES VOLUME (IF HEADSET IS CONNECTED)
				if (!isPartOfFlow) { // FREE REQUEST ON EVERY TTS CALL
	                // Transient focus with ducking lowers other audio while speaking; the
	                // utterance listener releases it afterwards.
	                int result = audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
	        		if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED)
	                    Log.w(TAG, "Failed to request audio focus.");
				}
				
				// SPEAK NOW (QUEUE ADD)
				HashMap<String, String> SPEECH_PARAMS = new HashMap<String, String>();
				// The utterance id is what makes the completion callback fire; QUEUE_ADD lines
				// messages up instead of cutting off the current one.
				SPEECH_PARAMS.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "not_used");
				tts.speak(announcement, TextToSpeech.QUEUE_ADD, SPEECH_PARAMS);
			}
		}
	}
	
	/* PHONE METHODS */
	/**
	 * Register an handler to listen to phone state events for the activity
	 *  
	 * @param listener
	 */
	protected void listenToPhoneState(PhoneStateListener listener, int events) {
		// Registration and removal share this helper; onDestroy passes LISTEN_NONE to remove the
		// listener.
		TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			tm.listen(listener, events);
		}
	}
	
	@Override
    public void onRequestFinished(Request request, Bundle resultData) {
        // A missing result counts as valid; only an explicit false shows the too-old message.
        boolean isAppValid = resultData.getBoolean("ch.bribedex.sphcycling.extra.checkVersionResult", true);
        if (!isAppValid) {
        	Toast.makeText(this, R.string.error_msg_app_too_old, Toast.LENGTH_LONG).show();
        }
         
        // ELIMINATE REQUEST FROM MANAGER
        SyncManager.from(this).removeRequestListener(this);
	}

	@Override
	public void onRequestConnectionError(Request request, int statusCode) {
	}

	@Override
	public void onRequestDataError(Request request) {
	}

	@Override
	public void onRequestCustomError(Request request, Bundle resultData) {
	}

	/** Autoresume procedure activation: it will be
	 *  a real session start but without any user action */
	private void startAutoresumeProcedure() {
		// BY RECORDINGSESSIONID KEY
		Session autoresumeCandidateSession = tdtrainerProviderUtils.getSession(recordingSessionId);
		
		// INTERRUPTED SESSION WAS NOT INITIALIZED BUT
		// ONLY DECLARED AS STARTING, DISCARD IT
		// AS IF NOTHING HAPPEN
		if (autoresumeCandidateSession == null) {
			// No stored row for the id: there is nothing to resume, so the dirty recording state
			// is reset and the action bar returns.
			Log.e(TAG, "FAIL - Not resuming session " + recordingSessionId + ". It is a dirty recording!");
			long logTms = SystemUtils.getCurrentTimeSecs();
			DevelopmentTools.writeLogToMicroSd(activity, "SPH_Autoresume.txt", logTms,
					StringUtils.formatDateLinedTms(logTms * 1000) + ";FAIL - Not resuming session " + recordingSessionId + ". It is a DIRTY recording!",
					false);
			// REMOVE DIRTY RECORDING STATE
			SystemUtils.resetDirtyRecordingState(activity);
			actionBar.show();
		} else { // OTHERWISE...
			// CHECK THAT SESSION IS NOT TOO OLD TO BE AUTORESUMED:
			// start/stop < 3 hours
			long now = SystemUtils.getCurrentTimeSecs();
			long startRealSecs = autoresumeCandidateSession.getStartReal();
			long stopRealSecs = autoresumeCandidateSession.getStopReal();
			// Age runs from the last stop, or from the start when the stop is 0. With a stop at
			// 10000 and now 21000, 10000 + 10800 = 20800 is earlier than now, so the session is
			// too old to resume.
			long baseline = (stopRealSecs == 0) ? startRealSecs : stopRealSecs;
			// 3 HOURS == 10.800 SECONDS
			if (baseline + 10800 < now) {
				Log.e(TAG, "FAIL - Not resuming session " + recordingSessionId + ". It is too old!");
				long logTms = SystemUtils.getCurrentTimeSecs();
				DevelopmentTools.writeLogToMicroSd(activity, "SPH_Autoresume.txt", logTms,
						StringUtils.formatDateLinedTms(logTms * 1000) + ";FAIL - Not resuming session " + recordingSessionId + ". It is an OLD recording!",
						false);
				// MANAGE SESSION CORRUPTED BY SUFFIXING ITS NAME WITH "CORRUPTED"
				String sessionName = autoresumeCandidateSession.getSessionName();
				// Rejected sessions keep their data but get an upper-case corrupted suffix; an
				// empty name becomes the start date and time plus the suffix.
				if (!sessionName.isEmpty())
					sessionName += " " + getString(R.string.various_corrupted).toUpperCase(getResources().getConfiguration().locale);
				else
					sessionName = StringUtils.formatTimestampAsDMYHMS(autoresumeCandidateSession.getStartReal() * 1000) +
							" " + getString(R.string.various_corrupted).toUpperCase(getResources().getConfiguration().locale);
				// UPDATE
				autoresumeCandidateSession.setSessionName(sessionName);
				tdtrainerProviderUtils.updateSession(autoresumeCandidateSession);
				// REMOVE DIRTY RECORDING STATE
				SystemUtils.resetDirtyRecordingState(activity);
				actionBar.show();
			} else { // IF ALL OK...
				// BATTERY >= 15%
				int batteryLevel = SystemUtils.getCurrentBatteryLevel(activity);
				// -1 means the level is unknown and does not block resuming.
				if (batteryLevel < 15 && batteryLevel != -1) {
					Log.e(TAG, "FAIL - Not resuming session " + recordingSessionId + ". Battery level low!");
					long logTms = SystemUtils.getCurrentTimeSecs();
					DevelopmentTools.writeLogToMicroSd(activity, "SPH_Autoresume.txt", logTms,
							StringUtils.formatDateLinedTms(logTms * 1000) + ";FAIL - Not resuming session " + recordingSessionId + ". It is a NO BATTERY recording!",
							false);
					// MANAGE SESSION CORRUPTED BY SUFFIXING ITS NAME WITH "CORRUPTED"
					String sessionName = autoresumeCandidateSession.getSessionName();
					if (!sessionName.isEmpty())
						sessionName += " " + getString(R.string.various_corrupted).toUpperCase(getResources().getConfiguration().locale);
					else
						sessionName = StringUtils.formatTimestampAsDMYHMS(autoresumeCandidateSession.getStartReal() * 1000) +
								" " + getString(R.string.various_corrupted).toUpperCase(getResources().getConfiguration().locale);
					// UPDATE
					autoresumeCandidateSession.setSessionName(sessionName);
					tdtrainerProviderUtils.updateSession(autoresumeCandidateSession);
					// REMOVE DIRTY RECORDING STATE
					SystemUtils.resetDirtyRecordingState(activity);
					actionBar.show();
				} else { // IF OK...
					// START RESUME PROCEDURE
					long logTms = SystemUtils.getCurrentTimeSecs();
					DevelopmentTools.writeLogToMicroSd(activity, "SPH_Autoresume.txt", logTms,
							StringUtils.formatDateLinedTms(logTms * 1000) + ";OK - Starting session autoresume in MainActivity...",
							false);
					// START AND BIND THE RECORDING SERVICE, OR SIGNAL THE ALREADY RUNNING ONE
		        	if (TrainingRecordingServiceConnectionUtils.isRecordingServiceRunning(activity)) {
		            	// Service already running: the completion signal is written directly, so
		            	// the preference listener runs both restore steps; otherwise the service
		            	// is started and bound.
		            	PrefUtils.setBoolean(activity, R.string.autoresume_completed_signal_key, true);
		            } else {
		            	trainingRecordingServiceConnection.startAndBind();
		            }
					// RE-ACTIVATE STUFF LIKE IF NOT YET STOPPED
					prepareRecordingEnv(true);
					// RELOAD THE INTERRUPTED SESSION IN TrackDataHub
					trackDataHub.loadSession(recordingSessionId);
				}
			}
		}
	}

    /** Autoresume recording state - STEP 1 */
    private void autoresumeRecordingStateStep1() {
        // RETRIEVE SESSION DATA RELATIVE TO THE CURRENT SESSION FROM THE DATABASE
        Session resumingSession = tdtrainerProviderUtils.getSession(recordingSessionId);

        // Free 	| 1
        // Distance | 2
        // Time 	| 3
        // Calories	| 4
        // Circuit	| 5
        // Challenge| 6
        // Manual	| 10
        // Automatic| 11
		chosenSessionType = resumingSession.getSessionType();
		// Restores the chosen set-up from the stored session, like handleIncomingBundle but with
		// targets, ghost and equipment read from the database and the secondary target from
		// recording_secondary_target_key. Only scheduled sessions keep their own id in
		// chosenSessionId.
		switch(chosenSessionType) {
			case 1:
				Log.i(TAG, "Free session resumed!");
				chosenSessionId = -1;
				chosenPathId = resumingSession.getPathId();
				chosenSessionTarget = resumingSession.getSessionTarget();
				chosenSessionSubTarget = PrefUtils.getFloat(this, R.string.recording_secondary_target_key, 0);
				chosenGhostId = resumingSession.getGhostId();
				chosenEquipmentId = (int)resumingSession.getEquipmentId();

                ivSessionType.setImageResource(R.drawable.free_training_white);

				isPathNeeded = false; // NO PATH IN FREE SESSION ;-)
				isSessionPathNeeded = false; // NO SESSION PATH IN FREE SESSION ;-)
				break;
			case 2:
				Log.i(TAG, "Distance session resumed!");
				chosenSessionId = -1;
				chosenPathId = resumingSession.getPathId();
				chosenSessionTarget = resumingSession.getSessionTarget();
				chosenSessionSubTarget = PrefUtils.getFloat(this, R.string.recording_secondary_target_key, 0);
				chosenGhostId = resumingSession.getGhostId();
				chosenEquipmentId = (int)resumingSession.getEquipmentId();

                ivSessionType.setImageResource(R.drawable.distance_training_white);
				isFieldEnable[6] = true;

				isSessionPathNeeded = false; // NO SESSION PATH IN DISTANCE SESSION
				if (chosenPathId != -1) { // PATH
					isPathNeeded = true;
					isFieldEnable[4] = true;
				} else { // NO PATH
					isPathNeeded = false;
					isFieldEnable[4] = false;
				}
				break;
			case 3:
				Log.i(TAG, "Time session resumed!");
				chosenSessionId = -1;
				chosenPathId = resumingSession.getPathId();
				chosenSessionTarget = resumingSession.getSessionTarget();
				chosenSessionSubTarget = PrefUtils.getFloat(this, R.string.recording_secondary_target_key, 0);
				chosenGhostId = resumingSession.getGhostId();
				chosenEquipmentId = (int)resumingSession.getEquipmentId();

                ivSessionType.setImageResource(R.drawable.time_training_white);
				isFieldEnable[6] = true;

				isSessionPathNeeded = false; // NO SESSION PATH IN TIME SESSION
				if (chosenPathId != -1) { // PATH
					isPathNeeded = true;
					isFieldEnable[4] = true;
				} else { // NO PATH
					isPathNeeded = false;
					isFieldEnable[4] = false;
				}
				break;
			case 4:
				Log.i(TAG, "Calories session resumed!");
				chosenSessionId = -1;
				chosenPathId = resumingSession.getPathId();
				chosenSessionTarget = resumingSession.getSessionTarget();
				chosenSessionSubTarget = PrefUtils.getFloat(this, R.string.recording_secondary_target_key, 0);
				chosenGhostId = resumingSession.getGhostId();
				chosenEquipmentId = (int)resumingSession.getEquipmentId();

                ivSessionType.setImageResource(R.drawable.ic_calories_white);
				isFieldEnable[6] = true;

				isPathNeeded = false; // NO PATH IN CALORIES SESSION
				isFieldEnable[4] = false;
				isSessionPathNeeded = false; // NO SESSION PATH IN CALORIES SESSION
				break;
			case 5:
				Log.i(TAG, "Circuit session resumed!");
				chosenSessionId = -1;
				chosenPathId = resumingSession.getPathId();
				chosenSessionTarget = resumingSession.getSessionTarget();
				chosenSessionSubTarget = PrefUtils.getFloat(this, R.string.recording_secondary_target_key, 0);
				chosenGhostId = resumingSession.getGhostId();
				chosenEquipmentId = (int)resumingSession.getEquipmentId();

                ivSessionType.setImageResource(R.drawable.ic_circuit_white);
				isFieldEnable[6] = true;

				isPathNeeded = true;
				isFieldEnable[4] = true;
				isSessionPathNeeded = false; // NO SESSION PATH IN CIRCUIT SESSION
				break;
			case 6:
				Log.i(TAG, "Challenge session resumed!");
				chosenSessionId = -1;
				chosenPathId = resumingSession.getPathId();
				chosenSessionTarget = resumingSession.getSessionTarget();
				chosenSessionSubTarget = PrefUtils.getFloat(this, R.string.recording_secondary_target_key, 0);
				chosenGhostId = resumingSession.getGhostId();
				chosenEquipmentId = (int)resumingSession.getEquipmentId();

                ivSessionType.setImageResource(R.drawable.ic_challenge_white);

				isPathNeeded = false; // NO PATH IN CHALLENGE SESSION, ONLY A SESSION PATH
				isSessionPathNeeded = true;
				break;
			case 10:
				Log.i(TAG, "Manual session resumed!");
				chosenSessionId = resumingSession.getId();
				chosenPathId = resumingSession.getPathId();
				subsessionCount = tdtrainerProviderUtils.getSubsessionsBySessionID(chosenSessionId).size();
				chosenSessionTarget = resumingSession.getSessionTarget();
				chosenSessionSubTarget = PrefUtils.getFloat(this, R.string.recording_secondary_target_key, 0);
				chosenGhostId = resumingSession.getGhostId();
				chosenEquipmentId = (int)resumingSession.getEquipmentId();

                ivSessionType.setImageResource(R.drawable.manual_training_white);

				isSessionPathNeeded = false; // NO SESSION PATH IN MANUAL SESSION
				isFieldEnable[5] = true;
				if (chosenPathId != -1) { // PATH
					isPathNeeded = true;
					isFieldEnable[4] = true;
				} else { // NO PATH
					isPathNeeded = false;
					isFieldEnable[4] = false;
				}
				break;
			case 11:
				Log.i(TAG, "Automatic session resumed!");
				chosenSessionId = resumingSession.getId();
				chosenPathId = resumingSession.getPathId();
				subsessionCount = tdtrainerProviderUtils.getSubsessionsBySessionID(chosenSessionId).size();
				chosenSessionTarget = resumingSession.getSessionTarget();
				chosenSessionSubTarget = PrefUtils.getFloat(this, R.string.recording_secondary_target_key, 0);
				chosenGhostId = resumingSession.getGhostId();
				chosenEquipmentId = (int)resumingSession.getEquipmentId();

                ivSessionType.setImageResource(R.drawable.automatic_training_white);

				isSessionPathNeeded = false; // NO SESSION PATH IN AUTOMATIC SESSION
				isFieldEnable[5] = true;
				if (chosenPathId != -1) { // PATH
					isPathNeeded = true;
					isFieldEnable[4] = true;
				} else { // NO PATH
					isPathNeeded = false;
					isFieldEnable[4] = false;
				}
				break;
			default:
				Log.e(TAG, "Problems resuming session! Skipping to default one...");
				// DEFAULT SETTINGS FOR FREE TRAINING SESSION
				chosenSessionId = -1;
				chosenPathId = resumingSession.getPathId();
				chosenSessionTarget = resumingSession.getSessionTarget();
				chosenSessionSubTarget = PrefUtils.getFloat(this, R.string.recording_secondary_target_key, 0);
				chosenGhostId = resumingSession.getGhostId();
				chosenEquipmentId = (int)resumingSession.getEquipmentId();

                ivSessionType.setImageResource(R.drawable.free_training_white);

				isPathNeeded = false; // NO PATH IN FREE SESSION ;-)
				isSessionPathNeeded = false; // NO SESSION PATH IN FREE SESSION ;-)
				break;
		}
        Log.e(TAG, "chosenSessionType: " + chosenSessionType + " | chosenSessionId: " + chosenSessionId +
                " | chosenPathId: " + chosenPathId + " | chosenSessionTarget: " + chosenSessionTarget + " | chosenSessionSubTarget: " + chosenSessionSubTarget +
                " | chosenGhostId: " + chosenGhostId + " | chosenEquipmentId: " + chosenEquipmentId);
	}

	/**
	 * Second restore step: marks the recording active, re-applies the saved paused state (which
	 * also locks the screen), clears weather and checkpoints, and restores the lap and subsession
	 * position so the dials match the interrupted ride.
	 */
	private void autoresumeRecordingStateStep2() {
		isRecording = true;
		setRecordingPaused(PrefUtils.getBoolean(activity, R.string.recording_paused_key, false));
		PrefUtils.setFloat(this, R.string.recording_temperature_key, 0);
		PrefUtils.setFloat(this, R.string.recording_wind_speed_key, 0);
		PrefUtils.setFloat(this, R.string.recording_wind_bearing_key, 0);
		for (int i = 0; i < 5; i++) {
			isTimeCheckpointNotified[i] = false;
		}
		// The lap counter continues from the propagated completed laps: 3 stored laps give lap 4.
		circuitLapsCounter = PrefUtils.getInt(activity, R.string.propagate_circuit_laps_key, 0) + 1;

		counterSecsToAutolockScreen = 0;

		counterThresholdArrows = 0;
		expirationUiCounter = 0;
		isAlreadyExpiredUi = false;

		//Per evitare oscurazioni del display mentre si utilizza il programma di allenamento
		enableScreenAlwaysOn(true);
		//Gestiamo l'appearance della schermata in base alla sottosessione iniziale (tipi di sessione con sottosessioni)
		if (chosenSessionType == 11 ||
				chosenSessionType == 10) {
			subsessionState = 1;
			PrefUtils.setInt(activity, R.string.recording_current_subsession_state_key, subsessionState);
			//Recuperiamo la posizione del sub tutta sessione
			List<Long> subsessionIds = tdtrainerProviderUtils.getSubsessionIDsBySessionID(recordingSessionId);
			long currentSubsessionId = PrefUtils.getLong(activity, R.string.recording_subsession_id_key, -1);
			// Position is the index of the stored current subsession id in the session's id list
			// plus one: ids 41, 42, 43 with current 43 give 3.
			subsessionsCounter = subsessionIds.indexOf(currentSubsessionId) + 1;
			Subsession currentSubsession = tdtrainerProviderUtils.getSubsession(currentSubsessionId);
			if (currentSubsession.getSubsessionType() == 1) {
				internalTachimeterShowHeartrate = true;
				tachimeterInternalTarget.updateInternalTargetTachimeter(
						currentSubsession.getSubsessionValueMin(),
						currentSubsession.getSubsessionValueMax(),
						1);
			} else if (currentSubsession.getSubsessionType() == 2) {
				internalTachimeterShowHeartrate = false;
				tachimeterInternalTarget.updateInternalTargetTachimeter(
						currentSubsession.getSubsessionValueMin(),
						currentSubsession.getSubsessionValueMax(),
						0);
			} else {
				//Dobbiamo prendere dalle opzioni di inizio registrazione il tipo di simulazione
				internalTachimeterShowHeartrate = PrefUtils.getBoolean(activity, R.string.settings_show_heart_in_tachimeter_key, true);
				tachimeterInternalTarget.updateInternalTargetTachimeter(
						0,
						0,
						internalTachimeterShowHeartrate ? 1 : 2);
			}
			//Refresh della grafica
			setTachimeterAppearance();
			tachimeterInternalTarget.setBackgroundColor(getResources().getColor(R.color.transparent));
			tachimeterInternalTarget.invalidate();
		}
		//Spegniamo l'actionbar standard iniziale
		actionBar.hide();
	}

	/* Buttons action (shared) */
	public void onClick_btnRecStop(View v) {
		// One button with three roles: start a countdown when idle and unlocked, confirm a
		// flashing stop, or resume a paused scheduled session.
		counterSecsToAutolockScreen = 0;
		/* Registrazione: START (parameters alert) */
		if ((isStoppingRec == false) && (isScreenLocked == false) && (isRecording == false)) {
			Log.i(TAG, "Bloccaschermo: registrazione iniziata!");
			boolean isWeightSet;
			boolean isBirthDateSet;
			// Either weight or birth date is enough; only both missing block the start.
			isWeightSet = PrefUtils.getFloat(activity, R.string.settings_profile_user_weight_kg_key, 0) != 0 ? true : false;
			isBirthDateSet = !"".equals(PrefUtils.getString(activity, R.string.settings_profile_user_birthdate_key, "")) ? true : false;
			//Verify parameters (if not set)
			if (!isWeightSet && !isBirthDateSet) {
				Log.e(TAG, "Required parameters missing. Recording aborted!");
				showMissingParamsAlert();
			} else {
				/* Registrazione: START (GPS OFF alert) */
				LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
				// Start checks in order: GPS provider enabled, at least 5 MB free in the data
				// directory, and battery at least 15 percent or unknown; the first failing check
				// aborts with its own message.
				boolean isGPSEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

				if (!isGPSEnabled) {
					Log.e(TAG, "GPS controller not active. Recording aborted!");
					DialogUtils.showGpsSettingsAlert(activity);
				} else {
					/* Registrazione: START (free storage alert) */
					StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
					// Free bytes are block size times available blocks, then whole MiB: 4096-byte
					// blocks × 1000 free = 4096000 bytes = 3 MB, below 5, so the start aborts.
					long bytesAvailable = (long) stat.getBlockSize() * stat.getAvailableBlocks();
					long megaAvailable = bytesAvailable / (1024 * 1024);
					if (megaAvailable < 5L) {
						Log.e(TAG, "Not enough space. Recording aborted!");
						Toast.makeText(activity, R.string.activity_main_not_enough_memory, Toast.LENGTH_LONG).show();
					} else {
						/* Registrazione: START (battery level alert) */
						int batteryLevel = SystemUtils.getCurrentBatteryLevel(activity);
						if (batteryLevel < 15 && batteryLevel != -1) {
							Log.e(TAG, "Not enough battery charge. Recording aborted!");
							DialogUtils.showLowBatteryAlert(activity);
						} else {
							PrefUtils.setBoolean(activity, R.string.recording_low_battery_key, false);
							Log.i(TAG, "Avvio il countdown.");
							// The countdown runs with the screen locked, while the service and hub
							// are already connected.
							isCountdown = true;
							lockScreen();
							prepareRecordingEnv(true);
							//Spegniamo dei widget non indispensabili
							tvTimer.setVisibility(View.INVISIBLE);
							imgNextVoice.setVisibility(View.INVISIBLE);
							imgPrevVoice.setVisibility(View.INVISIBLE);
							ivSessionType.setVisibility(View.INVISIBLE);
							layExtraData.setVisibility(View.INVISIBLE);
							//Servono per darci un default utile nel caso di una riapertura forzata
							counterCountdown = 10;
							colorArray = Constants.colorArray11; //Default
							if (PrefUtils.getBoolean(activity, R.string.settings_longer_countdown_enabled_key, false)) {
								counterCountdown = 60;
								colorArray = null;
							}
							counterSlice = 0;
							tvCountdown.setVisibility(View.VISIBLE);
							tachimeterCountdown.setVisibility(View.VISIBLE);
							//Richiediamo l'audio focus per gli annunci
							int result = audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
							if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
								Log.w(TAG, "Failed to request audio focus.");
							}
							//Lanciamo il countdown
							launchCountdownTask();
						}//livello bateria sotto 15%
					}//spazio libero sotto 5Mb
				}//controllo se GPS disattivato
			}//controllo se peso e data di nascita non sono settati
		} //Controllo e gestione per eventuale messaggio di stop della registrazione
		else if ((isScreenLocked == false) && (isRecording == true) && (isStopFlashing == true)) {
			Log.i(TAG, "Bloccaschermo: registrazione in stop (confirmed)!");
			isSecondStop = true;
		} else if ((isScreenLocked == false) && (isRecording == true) && isRecordingPaused &&
				(chosenSessionType == 10 || chosenSessionType == 11)) {
			// Paused scheduled session: the same button resumes it, announces the end of the pause
			// and asks for the subsession audio to be repeated, restarting the reminder counter.
			Log.i(TAG, "Bloccaschermo: registrazione della schedulata ripresa!");
			setRecordingPaused(false);
			propagateVoiceAnnouncement(24, 0, 0, 0);
			//Re-annunciare gli audio applicabili
			counterSubsPauseRepeatMsg = 0;
			Intent broadcastIntent = new Intent("repeat_subsession_audio1");
			sendBroadcast(broadcastIntent);
		}
	}

	public void onClick_btnLockUnlockDxSx(View v) {
		// Only locks; unlocking goes through the slide bar.
		counterSecsToAutolockScreen = 0;
		//RECORDING: we lock the screen
		if (!isScreenLocked) {
			lockScreen();
		}
	}

	public void onClick_btnPauseRight(View v) {
		// Pausing also locks the screen through setRecordingPaused; a help toast follows when
		// enabled.
		counterSecsToAutolockScreen = 0;
		//"Annuncio" metaforico dell'eventuale pause o resume della gestione degli annunci in caso di Scheduled Workout
		setRecordingPaused(true);
		//Invochiamo il messaggio d'aiuto per il Pause (se prima volta)
		showHelpToastIfNeeded(activity, 11);
	}

	public void onClick_btnRecRight(View v) {
		counterSecsToAutolockScreen = 0;
		setRecordingPaused(false);
	}

	public void onClick_btnStopLeft(View v) {
		counterSecsToAutolockScreen = 0;
		handleStopCommand();
	}

	/**
	 * Spec activity (targets sessions) -------------------------------------------------------------
	 */

	public void onClick_btnSpecStay(View v) {
		// Stay is accepted only while recording and unlocked, with no jump or stop flashing and
		// subsession state 1; the first tap arms it, the second confirms.
		counterSecsToAutolockScreen = 0;
		if ((isRecording == true) && (isScreenLocked == false) && (isJumpFlashing == false) && (isStopFlashing == false) &&
				(subsessionState == 1)) {
			if (!isStayFlashing) {
				handleStayCommand();
			} else if (isStayFlashing) {
				Log.i(TAG, "Bloccaschermo: rimango fisso sulla sottosessione corrente (confirmed)!");
				isSecondStay = true;
			}
		}
	}

	public void onClick_btnSpecStop(View v) {
		counterSecsToAutolockScreen = 0;
		handleStopCommand();
	}

	public void onClick_btnSpecJump(View v) {
		// Jump is also allowed in state 3, so a stayed subsession can still be left.
		counterSecsToAutolockScreen = 0;
		if ((isRecording == true) && (isScreenLocked == false) && (isStayFlashing == false) && (isStopFlashing == false) &&
				(subsessionState == 1 || subsessionState == 3)) {
			if (!isJumpFlashing) {
				handleJumpCommand();
			} else if (isJumpFlashing) {
				Log.i(TAG, "Bloccaschermo: salto di forza alla sottosessione successiva (confirmed)!");
				isSecondJump = true;
			}
		}
	}

	public void onClick_imgNextVoice (View v){
		counterSecsToAutolockScreen = 0;
		// Manual field switching only when idle; prevVoice checks recording and lock state itself.
		if (!isRecording) {
			nextVoice();
		}
	}

	public void onClick_imgPrevVoice(View v) {
		counterSecsToAutolockScreen = 0;
		prevVoice();
	}

	/**
	 * Livelli centrali dello schermo (centro del tachimetro di registrazione)
	 * in grado di ruotare i pannelli tachimetrici (in alto) di registrazione della sessione.
	 * ---------------------------------------------------------------------------------------------
	 */
	public void onClick_layHandleRotation(View v) {
		counterSecsToAutolockScreen = 0;
		if (!isScreenLocked) {
			// Toggles rolling of the central field and redraws the dial background that shows its
			// state; ignored while locked.
			if (PrefUtils.getBoolean(activity, R.string.tachymeter_central_field_rolling_key, true)) { //Default is true (ruota)
				PrefUtils.setBoolean(activity, R.string.tachymeter_central_field_rolling_key, false);
				setTachimeterAppearance();
			} else {
				PrefUtils.setBoolean(activity, R.string.tachymeter_central_field_rolling_key, true);
				setTachimeterAppearance();
			}
		}
	}

	/**
	 * Pulsante Training (activity che visualizza le singole simulazioni) ------------------------
	 */
	public void onClick_btnTrainingList(View v) {
		// Training selection opens only when idle and unlocked, and this activity finishes.
		counterSecsToAutolockScreen = 0;
		if ((!isScreenLocked) && (!isRecording)) {
			Intent intent = new Intent(activity, TrainingTypeSelectActivity.class);
			activity.startActivity(intent);
			activity.finish();
		}
	}

	/**
	 * --- Handle fragment hide and visualization -----------------------------------------------
	 */

	public void onClick_btnGPS(View v) {
		counterSecsToAutolockScreen = 0;
		// Toggles the fullscreen map, closing an open summary or chart first; ignored while a stop
		// flashes or a countdown runs. During recording the signal icons are shown again.
		if (!isStopFlashing && !isCountdown) {
			//Fix segnale e visibilità zone non utilizzate
			if (isRecording) {
				//Caso in cui è in registrazione, gestiamo le qualità di segnale e visibilità
				manageQualitySignals(true);
			}
			//Caso panel visibile (finisce e leva)
			if (tachimeterLayout.getVisibility() == View.VISIBLE) {
				tachimeterLayout.setVisibility(View.INVISIBLE);
				btnGPS.setImageResource(R.drawable.ic_tachimeter_on);
				mapFragment.inGps = true;
			}
			//Caso summary visibile (finisce e alza)
			else if (isSummaryShow) {
				hideFragment();
				btnSummary.setImageResource(R.drawable.ic_summary_on);
				tachimeterLayout.setVisibility(View.INVISIBLE);
				btnGPS.setImageResource(R.drawable.ic_tachimeter_on);
				mapFragment.inGps = true;
				mapFragment.centerMap(17);
			}
			//Caso grafico visibile (finisce e alza)
			else if (isChartShow) {
				hideFragment();
				if (isScreenLocked) {
					btnGraph.setImageResource(R.drawable.ic_graph_off);
				} else {
					btnGraph.setImageResource(R.drawable.ic_graph_on);
				}
				tachimeterLayout.setVisibility(View.INVISIBLE);
				btnGPS.setImageResource(R.drawable.ic_tachimeter_on);
				mapFragment.inGps = true;
				mapFragment.centerMap(17);
			}
			//Caso panel invisibile fine a quel momento (e alza)
			else {
				tachimeterLayout.setVisibility(View.VISIBLE);
				btnGPS.setImageResource(R.drawable.ic_gps_on);
				mapFragment.inGps = false;
			}
		}
	}

	public void onClick_btnGraph(View v) {
		counterSecsToAutolockScreen = 0;
		// The chart opens only while recording, unlocked and not stopping; while locked it can
		// only be closed. The chart fragment receives the bottom edge of the dial layout.
		if ((isScreenLocked == false) && (isStopFlashing == false) && (isRecording == true)) {
			if (isChartShow == false) {
				tachimeterLayout.setVisibility(View.INVISIBLE);
				isSummaryShow = false;
				isChartShow = true;
				btnGraph.setImageResource(R.drawable.ic_tachimeter_on);
				btnGPS.setImageResource(R.drawable.ic_gps_on);
				btnSummary.setImageResource(R.drawable.ic_summary_on);

				//Fix segnale e visibilità zone non utilizzate
				manageQualitySignals(false);

				//Prepare chart fragment
				fragmentBundle = new Bundle();
				fragmentBundle.putInt("Bottom", tachimeterLayout.getBottom());
				FragmentTransaction ft = fm.beginTransaction();
				fragmentChart = (RealTimeChartFragment) Fragment.instantiate(activity, RealTimeChartFragment.class.getName(), fragmentBundle);
				ft.replace(R.id.activity_main_pager, fragmentChart);
				ft.commit();
			} else {
				hideFragment();
				btnGraph.setImageResource(R.drawable.ic_graph_on);
				//Quality icon
				manageQualitySignals(true);
			}
		} else if ((isScreenLocked == true) && (isStopFlashing == false) && (isRecording == true) && (isChartShow == true)) {
			hideFragment();
			btnGraph.setImageResource(R.drawable.ic_graph_off);
			//Quality icon
			manageQualitySignals(true);
		}
	}

	public void onClick_btnSummary(View v) {
		// The summary can be toggled even when locked or idle, but not during a stop or a
		// countdown.
		counterSecsToAutolockScreen = 0;
		if ((isStopFlashing == false) && (isCountdown == false)) {
			if (isSummaryShow == false) {
				//Subito: mappa, etc invisibili
				tachimeterLayout.setVisibility(View.INVISIBLE);
				isSummaryShow = true;
				isChartShow = false;
				if ((isRecording == true) && (isScreenLocked == false))
					btnGraph.setImageResource(R.drawable.ic_graph_on);
				else
					btnGraph.setImageResource(R.drawable.ic_graph_off);
				btnGPS.setImageResource(R.drawable.ic_gps_on);
				btnSummary.setImageResource(R.drawable.ic_tachimeter_on);

				//Fix segnale e visibilità zone non utilizzate
				manageQualitySignals(false);

				//Prepare summary fragment calculating the remaining space
				fragmentBundle = new Bundle();
				Display display = getWindowManager().getDefaultDisplay();
				@SuppressWarnings("deprecation")
				int screenHeight = display.getHeight();
				// The fragment gets the screen height minus the lock bar and the bottom buttons:
				// 1280 pixels with a 200-pixel bar and 120-pixel buttons leave 960.
				screenHeight = screenHeight - layUnlockScreen.getHeight() - layButtonOption.getHeight();
				fragmentBundle.putInt("ScreenHeight", screenHeight);
				FragmentTransaction ft = fm.beginTransaction();
				fragmentSummary = (RealTimeSummaryFragment) Fragment.instantiate(activity, RealTimeSummaryFragment.class.getName(), fragmentBundle);
				ft.replace(R.id.activity_main_pager, fragmentSummary);
				ft.commit();
			} else {
				hideFragment();
				btnSummary.setImageResource(R.drawable.ic_summary_on);
				//Quality icon
				if (isRecording) {
					manageQualitySignals(true);
				}
			}
		}
	}

	/**
	 * Listener for data update: receives the recording updates broadcast by the rest of the app.
	 */
	private class DataUpdateReceiver extends BroadcastReceiver {
		/**
		 * Handles the seven actions registered in onCreate on the main thread: live values, heart
		 * rate, cadence, notices, automatic pause, subsession pause and headset clicks. Missing
		 * extras default to 0 or false.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("recording_current_values1")) {
				float currentSpeed = intent.getFloatExtra("speed", 0);
				float currentPower = intent.getFloatExtra("power", 0);
				float currentCalories = intent.getFloatExtra("calories", 0);
				// The partialDistance extra is stored as the total distance shown by the dials and
				// fields.
				float currentPartialDistance = intent.getFloatExtra("partialDistance", 0);
				int currentAltitude = intent.getIntExtra("altitude", 0);
				double currentLatitude = intent.getDoubleExtra("latitude", 0);
				double currentLongitude = intent.getDoubleExtra("longitude", 0);
				propagateRelatimeMeasuresWhileRecording(currentSpeed, currentPower, currentCalories,
						currentPartialDistance, currentAltitude, currentLatitude, currentLongitude);
			} else if (intent.getAction().equals("recording_show_toast_message1")) {
				int messageCode = intent.getIntExtra("message", 0);
				int param1 = intent.getIntExtra("param1", 0);
				int param2 = intent.getIntExtra("param2", 0);
				long param3 = intent.getLongExtra("param3", 0);
				propagateVoiceAnnouncement(messageCode, param1, param2, param3);
			} else if (intent.getAction().equals("recording_hr_values1")) {
				int currentHeartrate = intent.getIntExtra("heartrate", 0);
				propagateHeartrateWhileRecording(currentHeartrate);
			} else if (intent.getAction().equals("recording_cad_values1")) {
				int currentCadence = intent.getIntExtra("cadence", 0);
				propagateCadenceWhileRecording(currentCadence);
			} else if (intent.getAction().equals("automatic_pause_manager1")) {
				boolean state = intent.getBooleanExtra("state", false);
				setRecordingPaused(state);
				propagateVoiceAnnouncement(23, state ? 1 : 0, 0, 0);
			} else if (intent.getAction().equals("subsession_pause_manager1")) {
				boolean state = intent.getBooleanExtra("state", false);
				int slopeDescription = intent.getIntExtra("slopeDescription", 0);
				setRecordingPaused(state);
				propagateVoiceAnnouncement(24, state ? 1 : 0, 0, 0);
				// Subsession pauses also speak a hint formatted with slopeDescription.
				speakAnnouncement(getString(R.string.voicemsg_subsession_pause_find_slope, slopeDescription), false, true);
			} else if (intent.getAction().equals("headset_click_manager1")) {
				// A headset click resumes a paused scheduled session the same way the start button
				// does.
				if (isRecording && isRecordingPaused &&
						(chosenSessionType == 10 || chosenSessionType == 11)) {
					Log.i(TAG, "Cuffie: registrazione della schedulata ripresa!");
					setRecordingPaused(false);
					propagateVoiceAnnouncement(24, 0, 0, 0);
					//Re-annunciare gli audio applicabili
					counterSubsPauseRepeatMsg = 0;
					Intent broadcastIntent = new Intent("repeat_subsession_audio1");
					sendBroadcast(broadcastIntent);
				}
			}
		}
	}

}
