package ch.bribedex.sphcycling.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.media.AudioManager;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Toast;
import ch.bribedex.sphcycling.Log;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.content.TDTrainerLocation;
import ch.bribedex.sphcycling.content.TDTrainerProviderUtils;
import ch.bribedex.sphcycling.content.TrackDataHub;
import ch.bribedex.sphcycling.content.TrackDataListener;
import ch.bribedex.sphcycling.fragment.RealTimeChartFragment;
import ch.bribedex.sphcycling.fragment.RealTimeMapFragment;
import ch.bribedex.sphcycling.fragment.RealTimeSummaryFragment;
import ch.bribedex.sphcycling.service.TrainingRecordingService;
import ch.bribedex.sphcycling.service.TrainingRecordingServiceConnection;
import ch.bribedex.sphcycling.service.sensor.TDSensorManager;
import ch.bribedex.sphcycling.stats.TrainingStatistics;
import ch.bribedex.sphcycling.util.DevelopmentTools;
import ch.bribedex.sphcycling.util.PrefUtils;
import ch.bribedex.sphcycling.util.StatsUtils;
import ch.bribedex.sphcycling.util.StringUtils;
import ch.bribedex.sphcycling.util.SystemUtils;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.foxykeep.datadroid.requestmanager.RequestManager;
import java.util.List;
import java.util.Timer;

/**
 * Main recording screen. It follows recording, sync and sensor state through preference changes,
 * and drives a one-second tick that updates the tachimeter, summary, chart and map.
 */
public class MainActivity extends SherlockFragmentActivity implements TrackDataListener, SeekBar.OnSeekBarChangeListener, TextToSpeech.OnInitListener, RequestManager.RequestListener {
	
	private static final String TAG = "SPH." + MainActivity.class.getSimpleName();

	private ActionBar actionBar;
	private Activity activity;
	private ImageButton btnSpecJump;
	private ImageButton btnSpecStay;
	private RealTimeChartFragment fragmentChart;
	private RealTimeSummaryFragment fragmentSummary;
	private Handler handler;
	private RealTimeMapFragment mapFragment;
	private int measureUnits;
	private int subsessionState;
	private TDTrainerProviderUtils tdtrainerProviderUtils;
	private TrackDataHub trackDataHub;
	private ProgressDialog waitSpinner;

	private boolean isThresholdArrowsShown = false;
	
	private boolean isEnteringPauseWithMapFullscreen=false;
	private boolean isJustFinishPause=false;
	private boolean isScreenLocked = false;
	
	private boolean isFirstCheckpointDone = false;
	private boolean isSecondCheckpointDone = false;
	private boolean isAllCheckpointDone = false;
	private boolean isCountdown = false;	
	private int numberDim = 28;
	
	// sub buttons management
	private boolean isStopFlashing = false;
	private boolean isSecondStop = false;
	
	private boolean isStayFlashing = false;
	private boolean isJumpFlashing = false;
	private boolean isSecondStay = false;
	private boolean isSecondJump = false;

	private boolean isSummaryShow = false;
	private boolean isChartShow = false;
	
	private boolean isChartUpdate = false;
	
	private final java.util.Timer timer = new java.util.Timer();
	boolean isTimerRunning = false;
	
	// Recording state
	private long recordingSessionId = -1L;
	private long savingSessionId = -1L;
	private int subsessionsCounter = 1;
	public boolean isRecording = false;
	public boolean isRecordingPaused = false;
	private boolean isStoppingRec = false;
	
	public boolean isPathNeeded = false;
	public boolean isSessionPathNeeded = false;
	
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
	private boolean[] isFieldEnable = new boolean[]{true,true,true,true,false,false,false,true,true};
	private int updateCenterTachimeterCounter=1;
	private boolean isFiveSeconds=false;
	
	private final int EXPIRATION_UI_LIMIT = 3;	// tick every seconds, correspond to 3 secs.
	
	// Session data
	private TrainingStatistics fromDbTrainingStatistics = null;
	
	private TDSensorManager tempSensorManager = null;
	
	private float currentSpeed = 0;
	private float currentPower = 0;
	private float currentCalories = 0;
	private float currentTotDistance = 0;
	private int currentAltitude = 0;
	private int currentHeartrate = 0;
	private int currentCadence = 0;

	private double currentLatitude = 0;
	private double currentLongitude = 0;
	
	
	private int circuitLapsCounter = 1;
	/**
	 * One slot per time checkpoint: 25, 50, 75, 95 and 100 % of the target.
	 */
	private boolean[] isTimeCheckpointNotified = new boolean[5];

	private boolean isFromSessionEnd = false;
	
	private boolean isEnergySaverEnabled = false;
	
	// autolock states
	private final int SECS_TO_AUTOLOCK_SCREEN = 15;
	private int counterSecsToAutolockScreen = 0;
	
	// subsession management
	private int counterSubsPauseRepeatMsg = 0;
	
    private final SharedPreferences.OnSharedPreferenceChangeListener sharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

        @Override
        public void onSharedPreferenceChanged(final SharedPreferences prefs, final String key) {

        	// Recording session started or stopped
        	
            if (key == null || key.equals(PrefUtils.getKey(activity, R.string.recording_session_id_key))) {
                recordingSessionId = PrefUtils.getLong(activity, R.string.recording_session_id_key, -1);
                
            	if (recordingSessionId != -1) {
            		actionBar.hide();
                    // A null key means nothing actually changed but a session id is already
                    // stored, so recording is resumed through autoresume instead of starting and
                    // binding the service.
                    if (key == null) {
                    	startAutoresumeProcedure();
                    }
                    else {
                    	trainingRecordingServiceConnection.startAndBind();
                    	trackDataHub.loadSession(recordingSessionId);
                    }
                }
                else {
                	unlockScreen(0);
                	actionBar.show();
                }
            }

            // Only a real change of the session id switches the data hub and timer, never the
            // null-key reload. The switch runs on the UI thread.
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
                if (PrefUtils.getBoolean(activity, R.string.autoresume_completed_signal_key, false)) {
                    // First step
                    autoresumeRecordingStateStep1();

                    // Second step
                    autoresumeRecordingStateStep2();
                    
                    // Resets the signal to false so the next completion writes a new value and
                    // fires this listener again.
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
            	// Defaults to 1 when unset. State 1 puts both subsession buttons back to their
            	// "on" images.
            	subsessionState = PrefUtils.getInt(activity, R.string.recording_current_subsession_state_key, 1);
                if (subsessionState == 1) {
                	btnSpecStay.setImageResource(R.drawable.btn_subsession_stay_on);
        			btnSpecJump.setImageResource(R.drawable.btn_subsession_jump_on);
                }
            }
            
            // on gps condition
            
            if (key != null && key.equals(PrefUtils.getKey(activity, R.string.recording_signal_gps_key))) {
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
            	if (PrefUtils.getBoolean(activity, R.string.flag_app_is_synchronizing_dwl_key, false)) {
            		// Each new download start opens a new dialog and keeps only the newest one in
            		// waitSpinner.
            		waitSpinner = SystemUtils.showSyncProgressBarDialog(activity);
            	}
            	else {
            		if (!PrefUtils.getBoolean(activity, R.string.flag_app_is_synchronizing_upl_key, false)) {
            			if (waitSpinner != null) {
                			waitSpinner.setProgress(25);
                			waitSpinner.dismiss();
                			setTachimeterAppearance();
                			SystemUtils.showSyncResultToast(activity);
                			
                			SystemUtils.moveToAccountLevelChangedIfNeeded(activity);
                		}
            			
            			// Returns early, so none of the later key checks run for this change.
            			return;
            		}
            	}
            }
            else if (key != null && key.equals(PrefUtils.getKey(activity, R.string.flag_app_is_synchronizing_upl_key))) {
            	// The spinner is dismissed only once both the upload and the download flags are
            	// cleared, whichever finishes last.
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
            	int progressUpl = PrefUtils.getInt(activity, R.string.counter_synchro_upl_progress_key, 0);
            	int progressDwl = PrefUtils.getInt(activity, R.string.counter_synchro_dwl_progress_key, 0);
            	
            	int progress = progressUpl + progressDwl;
            	if (progress > 25) progress = 25;
            	
            	if (waitSpinner != null) {
            		waitSpinner.setProgress(progress);
            	}
            	
            	// Reaching the last step clears the synchronizing flag here. That change fires
            	// this listener again and reaches the branches that dismiss the spinner.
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
            		int lapsNumber = PrefUtils.getInt(activity, R.string.propagate_circuit_laps_key, 0);
                	// Zero laps means nothing to propagate.
                	if (lapsNumber != 0) {
                		propagateCircuitLapsWhileRecording(lapsNumber);
                	}
                }
            	
            	// on stop signal
            	
            	if (key != null && key.equals(PrefUtils.getKey(activity, R.string.propagate_stop_recording_key))) {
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
            		measureUnits = PrefUtils.getInt(activity, R.string.settings_profile_user_measure_units_key, 0);
            	}
            	
            	// Show/Hide Heartrate inside the measure tachimeter!
  	            if (key == null || 
            			key.equals(PrefUtils.getKey(activity, R.string.settings_show_heart_in_tachimeter_key))) {
  		            	internalTachimeterShowHeartrate = PrefUtils.getBoolean(activity, R.string.settings_show_heart_in_tachimeter_key, true);
            	}
            }
        }
    };

    private boolean internalTachimeterShowHeartrate = true;
    
    /**
     * Sets isRecording on the UI thread from the current session id, then starts a training only
     * if one was requested.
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
        	
        	if (!startNewRecording)
        		return;

        	TrainingRecordingService service = trainingRecordingServiceConnection.getServiceIfBound();
            if (service == null) {
                Log.d(TAG, "Service not available to start a new recording!");
                return;
            }
            try {
                long sessionId = service.startNewTraining(chosenSessionType, chosenSessionId, chosenPathId, chosenSessionTarget, chosenSessionSubTarget, chosenGhostId, chosenEquipmentId);
                Log.i(TAG, "Registering the session: " + sessionId);
                
                // The request is cleared only on success. After an exception it stays set, so the
                // next bind callback tries again.
                startNewRecording = false;
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "Unable to start a new recording.");
                Toast.makeText(activity, R.string.track_list_record_error, Toast.LENGTH_LONG).show();
            }
        }
    };

    private TrainingRecordingServiceConnection trainingRecordingServiceConnection;
	
	
    private final Runnable updateTotalTime = new Runnable() 
    {
        @Override
        public void run() 
        {
        	// Auto lock screen
    		counterSecsToAutolockScreen++;
    		if (!isScreenLocked) {
    			if (counterSecsToAutolockScreen >= SECS_TO_AUTOLOCK_SCREEN) {
    				lockScreen();	
    			}
    		}
    		
    		// Subsession repeat messages
    		if (isRecording && isRecordingPaused) {
    			// Only session types 10 and 11 repeat the subsession audio, every 120 ticks (about
    			// two minutes) while recording is paused.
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
    			// Threshold arrows are hidden after 10 ticks. This runnable does not reset the
    			// counter.
    			counterThresholdArrows++;
    			if(counterThresholdArrows>=THRESHOLD_ARROWS_COUNTER_LIMIT){
    				showSubsessionArrowsInTachymeter(false, false);
    			}
    		}

    		// Check for expired UI
            final TrainingRecordingService service = trainingRecordingServiceConnection.getServiceIfBound();
			
        	// Statistics, checkpoints and fragments update only while the selected session is
        	// recording, its stored statistics are loaded and the service is bound.
        	if (isSelectedSessionRecording() && fromDbTrainingStatistics != null && service != null) {
        		
        		// Expire the UI
        		
        		if (!isAlreadyExpiredUi) {
        			expirationUiCounter++;
        			if (expirationUiCounter > EXPIRATION_UI_LIMIT) {
        				isAlreadyExpiredUi = true;
            			resetUi(activity);
        			}
        		}
        		
        		// Go on with statistics

            	long thisTime = SystemUtils.getCurrentTimeSecs();
            	
				// Elapsed recording time in seconds is the wall clock minus the session start,
				// minus the pause time up to now. For example, start 1000, now 1700 and 100 s
				// paused gives 600.
				final long totalTime = (thisTime - fromDbTrainingStatistics.getStartTime() - service.getUpdatedTotalTimePause(thisTime));
            	
            	// Check if arrived to the session limit for time based sessions
				if (chosenSessionType == 3) {
					// Time sessions get five announcements, at 25, 50, 75, 95 and 100 % of the
					// target. For a 3600 s target these fall at 900, 1800, 2700, 3420 and 3600 s.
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
					StatsUtils.setTotalTimeValue(activity, totalTime);
				}
				else {
					Log.e(TAG, "Not valid total time!");
				}
            	
    	    	String[] strTime = StringUtils.formatCronoTimeArray(totalTime);

    	    	final String timeStrToShow = strTime[0] + ":" + strTime[1] + ":" + strTime[2];
    	    	
    	    	// With rolling enabled, the central field switches every fifth tick. The counter
    	    	// starts at 1 and is reset to 0 just before the increment, so each cycle is five
    	    	// ticks long.
    	    	if (PrefUtils.getBoolean(activity, R.string.tachymeter_central_field_rolling_key, true) &&
    	    			updateCenterTachimeterCounter >= 5) {
    	    		updateCenterTachimeterCounter = 0;
    	    		isFiveSeconds = true;
    	    		nextVoice();
    	    	}
    	    	else {
    	    		showFieldInTachimeter(fieldToShow);
    	    	}
    	    	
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
			    	if(isChartUpdate){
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
	    				// Counts samples as the difference of the last and first sample ids, so
	    				// the ids are taken as consecutive. For example, ids 100 to 160 give 60;
	    				// with 45 points drawn, 15 more are loaded.
	    				long lastSess = tdtrainerProviderUtils.getLastSessionSampleId(recordingSessionId);
	    				long firstSess = tdtrainerProviderUtils.getFirstSessionSampleId(recordingSessionId);
	    				final long samplesCount = (lastSess - firstSess);
	    				
	    				if(samplesCount>0 && (samplesCount>fragmentChart.pointsDrawnOnChart())){
							// The cast to int is only reached when samplesCount exceeds what is
							// drawn, so the result is positive.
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
			    	isChartUpdate = false;
			    	
			    	// Load other points if any
			    	long lastSess = tdtrainerProviderUtils.getLastSessionSampleId(recordingSessionId);
					long firstSess = tdtrainerProviderUtils.getFirstSessionSampleId(recordingSessionId);
					long samplesCount = (lastSess - firstSess);
					
					if(samplesCount>0){
						// If the map already shows every stored sample, only the current
						// coordinates are passed, keeping the position marker moving between
						// samples.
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
	    	
            // Reschedules itself every 1000 ms on every path, so each counter here counts roughly
            // seconds.
            handler.postDelayed(this, 1000);
        }
    };
    
    
	private int counterThresholdArrows = 0;
	private final int THRESHOLD_ARROWS_COUNTER_LIMIT = 10;
	
	
	private boolean isAlreadyExpiredUi;
	private int expirationUiCounter;

	private final int SHOW_REC_BUTTON = 0;
	private final int SHOW_HALFED_BUTTON = 1;
	private final int SHOW_SUBSESSION_SPEC = 2;
	
    // Audio manager info
    private boolean isPartOfFlow;
    private boolean isSpeechAllowed;
    private AudioManager audioManager;
    private TextToSpeech tts;
    /**
     * Audio focus is released after an utterance only when it is not part of a flow of several
     * messages.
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
    
    private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
    	@Override
    	public void onCallStateChanged(final int state, final String incomingNumber) {
    		// Speech is allowed only while no call is ringing or active. Entering a call stops any
    		// utterance in progress.
    		isSpeechAllowed = (state == TelephonyManager.CALL_STATE_IDLE);
    		
			if (!isSpeechAllowed) {
				if (tts!= null && tts.isSpeaking()) {
					tts.stop();
				}
			}
    	}
    };

}
