package ch.bribedex.sphcycling.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;
import ch.bribedex.sphcycling.Log;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.content.Session;
import ch.bribedex.sphcycling.content.TDTrainerProviderUtils;
import ch.bribedex.sphcycling.content.TrackDataHub;
import ch.bribedex.sphcycling.content.TrackDataListener;
import ch.bribedex.sphcycling.fragment.RealTimeMapFragment;
import ch.bribedex.sphcycling.service.TrainingRecordingServiceConnection;
import ch.bribedex.sphcycling.service.data.SyncManager;
import ch.bribedex.sphcycling.util.DevelopmentTools;
import ch.bribedex.sphcycling.util.PrefUtils;
import ch.bribedex.sphcycling.util.StringUtils;
import ch.bribedex.sphcycling.util.SystemUtils;
import ch.bribedex.sphcycling.util.TrainingRecordingServiceConnectionUtils;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;
import java.util.HashMap;
import java.util.Locale;

public class MainActivity extends SherlockFragmentActivity implements TrackDataListener, SeekBar.OnSeekBarChangeListener,
		TextToSpeech.OnInitListener, RequestManager.RequestListener {

    private static final String TAG = "SPH." + MainActivity.class.getSimpleName();

	// The App context
	private Activity activity;
	
	/**
	 * Sync toasts are only considered when this is 0 or above.
	 */
	private int accountLevel;

	/* The app usage state */
    private int subsessionCount;

	/* The app action bar */
	private ActionBar actionBar;

	// TrackDataHub
	private TrackDataHub trackDataHub;

	// TDTrainerProviderUtils
	private TDTrainerProviderUtils tdtrainerProviderUtils;
	
	// Connection to the Training recording service
    private TrainingRecordingServiceConnection trainingRecordingServiceConnection;
	
	/* Views */
	private ImageView ivSessionType;

	/* Fragments */
	// RealTimeMapFragment
	private RealTimeMapFragment mapFragment; 
	
	// TTS for Human Voice announcements
	private TextToSpeech tts;
	private AudioManager audioManager;
	private boolean isSpeechAllowed;
	// STOP RECORDING ANIMATION
	private boolean isStopFlashing;
	private boolean isSecondStop;
	/**
	 * Id of the session being saved when the force dialog is shown. The dialog's negative button
	 * reads it back from the database.
	 */
	private long savingSessionId;
	// SOMETIMES NEEDED TO SPEAK
	private boolean isPartOfFlow;
	
	// REAL TIME READING MANAGEMENT
	private boolean[] isFieldEnable;

	// ACTIVITY-INDEPENDENT VARIABLES
    private long recordingSessionId;

    /**
     * Session type codes: 1 free, 2 distance, 3 time, 4 calories, 5 circuit, 6 challenge, 10
     * manual and 11 automatic.
     */
    private int chosenSessionType;
    /**
     * The value -1 means no path.
     */
    private long chosenPathId;

	
	/** 
	 * Force stop dialog: used to prompt the user to know whether
	 * to resume post-processing steps (such as path statistics update)
	 * before moving to the session report.
	 */
	public void showForcePathStatisticsUpdateDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle(getString(R.string.activity_main_force_path_stats_title));
		builder.setMessage(getString(R.string.activity_main_force_path_stats_text));

		// ON CONFIRMATION:
		// 	SESSION REPORT-ANIMATION			
		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Path statistics are updated before the report opens, so the report reads the
				// updated values.
				updatePathStatistics();
				moveToSessionReportActivity();
			}
		});
		// ELSE: GO IMMEDIATE TO SESSION REPORT ANIMATION
		builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			// Types 1 to 5 open the plain report. Every other type passes its type and ghost
			// result so that the report can show the comparison.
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
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.activity_main_premature_stop_title));
        builder.setMessage(getString(R.string.activity_main_premature_stop_text));
        // The dialog cannot be dismissed, so one of the three buttons must be chosen.
        builder.setCancelable(false);

        // TAKE THE SESSION AS SHE IS NOW
        builder.setPositiveButton(R.string.various_save, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Each button does nothing if recording already ended while the dialog was open.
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
                    // Continuing clears both stop flags, so the next stop attempt counts as a
                    // first stop again. Types 10 and 11 unlock with mode 2 and all others with
                    // mode 1.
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
                    if (recordingSession != null) {
                        // The zero sample count is stored before stopRecording runs.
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
        // Posting to the UI thread lets this be called from worker threads.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, content, duration).show();
            }
        });
    }

	/**
	 * Two toasts with the same text are queued one after the other, long first and then short.
	 * Nothing is shown when the popup preference is off; it defaults to on.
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
	 * A toast appears only if all of these hold: not recording, no stored recording session id,
	 * called from splash, a username is set, and account level is 0 or above. The pending-sync
	 * check runs last, and only when every other condition passes.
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
		if (status == TextToSpeech.SUCCESS) {
			Locale locale = getResources().getConfiguration().locale;
			// A locale lacking data or support falls back to English, so speech still works.
			int result = tts.isLanguageAvailable(locale);
			if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
				Log.e(TAG, "Unsupported speech language! Use English...");
				locale = Locale.ENGLISH;
			}
			tts.setLanguage(locale);
            // A rate of 1.2 is 20% faster than the normal rate of 1.0.
            tts.setSpeechRate((float) 1.2);
			tts.setOnUtteranceCompletedListener(utteranceListener);
			Log.d(TAG, "TTS initialization complete!");
		} else
			Log.e(TAG, "TTS initialization failed!");
	}

	private final TextToSpeech.OnUtteranceCompletedListener utteranceListener;

	public void speakAnnouncement(String announcement, boolean isPartOfFlow, boolean isHighPriority) {
		// The flow flag is stored even when nothing ends up being spoken.
		this.isPartOfFlow = isPartOfFlow;
		// High-priority messages ignore the voice frequency preference. Otherwise a frequency of
		// 0, where the default is 600, disables announcements.
		if (isHighPriority || PrefUtils.getInt(activity, R.string.voice_frequency_key, 600) != 0) {
			if (!isSpeechAllowed)
				Log.i(TAG, "Speech is not allowed at this time.");
			else {
				// TURN DOWN OTHERS' SOUNDS/SPEECHES VOLUME (IF HEADSET IS CONNECTED)
				if (!isPartOfFlow) { // FREE REQUEST ON EVERY TTS CALL
	                // Focus is requested with a null listener and a transient may-duck gain, so
	                // other audio is lowered rather than stopped. A failure is only logged, and
	                // the speech still goes ahead.
	                int result = audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
	        		if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED)
	                    Log.w(TAG, "Failed to request audio focus.");
				}
				
				// SPEAK NOW (QUEUE ADD)
				HashMap<String, String> SPEECH_PARAMS = new HashMap<String, String>();
				// Completion callbacks only fire for utterances that carry an id, so the
				// completion listener depends on this entry.
				SPEECH_PARAMS.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "not_used");
				// QUEUE_ADD appends to anything already being spoken instead of cutting it off.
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
		// Without a telephony service, for example on devices with no phone, no listener is
		// registered.
		TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			tm.listen(listener, events);
		}
	}
	
	@Override
    public void onRequestFinished(Request request, Bundle resultData) {
        // A result without the version flag counts as valid, so only an explicit false shows the
        // warning.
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
			// A null session means the id was stored but no row was ever written. Only the dirty
			// state is cleared and nothing is renamed.
			Log.e(TAG, "FAIL - Not resuming session " + recordingSessionId + ". It is a dirty recording!");
			long logTms = SystemUtils.getCurrentTimeSecs();
			DevelopmentTools.writeLogToMicroSd(activity, "SPH_Autoresume.txt", logTms,
					StringUtils.formatDateLinedTms(logTms * 1000) + ";FAIL - Not resuming session " + recordingSessionId + ". It is a DIRTY recording!",
					false);
			// REMOVE DIRTY RECORDING STATE
			SystemUtils.resetDirtyRecordingState(activity);
			// Every failed autoresume path ends by showing the action bar again, and so does every
			// other early exit here.
			actionBar.show();
		} else { // OTHERWISE...
			// CHECK THAT SESSION IS NOT TOO OLD TO BE AUTORESUMED:
			// start/stop < 3 hours
			long now = SystemUtils.getCurrentTimeSecs();
			long startRealSecs = autoresumeCandidateSession.getStartReal();
			long stopRealSecs = autoresumeCandidateSession.getStopReal();
			// The age check measures from the real stop time when one is stored, otherwise from
			// the real start time. For example, start 1000 with stop 0 gives a baseline of 1000,
			// so the session is resumed only while now is at most 11800; with stop 5000 the limit
			// becomes 15800.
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
				// An empty name is replaced by the start time plus the corrupted tag. Start real
				// is in seconds, so it is multiplied by 1000 for the formatter.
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
				// A battery level of -1 is treated as unknown and does not block the resume. Only
				// a known level from 0 to 14 takes this branch.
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
		            	// A recording service that is already running is not started again. It
		            	// only gets the completion flag through preferences, so the service is
		            	// never bound twice.
		            	PrefUtils.setBoolean(activity, R.string.autoresume_completed_signal_key, true);
		            } else {
		            	// With no running service, one is started and bound here. The resume then
		            	// goes on as if the user had pressed start.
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
		// A stored row for recordingSessionId is expected. Types 10 and 11 keep the session's own
		// id and count its subsessions; all other types set chosenSessionId to -1.
		switch(chosenSessionType) {
			case 1:
				Log.i(TAG, "Free session resumed!");
				chosenSessionId = -1;
				chosenPathId = resumingSession.getPathId();
				chosenSessionTarget = resumingSession.getSessionTarget();
				// The secondary target comes from preferences, not from the session row, and
				// defaults to 0 when unset.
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
				// Types 2 to 5 turn on field 6, while types 10 and 11 turn on field 5 instead.
				// Field 4 follows whether a path is in use, except that type 4 always clears it
				// and type 5 always sets it.
				isFieldEnable[6] = true;

				isSessionPathNeeded = false; // NO SESSION PATH IN DISTANCE SESSION
				// A path id of -1 means no path was chosen for this session.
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

				// A circuit always needs a path, whatever path id the session holds.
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

				// Challenge is the only type that needs a session path instead of a path.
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
				// Unknown types get free-session settings, but chosenSessionType keeps the unknown
				// value.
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

    // GLOBAL VARIABLES
    private long chosenSessionId;
    private float chosenSessionTarget;
    private float chosenSessionSubTarget;
    private long chosenGhostId;
    /**
     * This holds the session's equipment id narrowed from long to int.
     */
    private int chosenEquipmentId;
    public boolean isRecording;
    public boolean isPathNeeded;
    public boolean isSessionPathNeeded;

    private ImageButton btnLockUnlockSx;
    private ImageButton btnLockUnlockDx;
}
