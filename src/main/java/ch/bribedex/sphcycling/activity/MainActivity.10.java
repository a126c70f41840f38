package ch.bribedex.sphcycling.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Display;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import ch.bribedex.sphcycling.Constants;
import ch.bribedex.sphcycling.Log;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.TachimeterManager;
import ch.bribedex.sphcycling.content.Subsession;
import ch.bribedex.sphcycling.content.TDTrainerProviderUtils;
import ch.bribedex.sphcycling.content.TrackDataListener;
import ch.bribedex.sphcycling.fragment.RealTimeChartFragment;
import ch.bribedex.sphcycling.fragment.RealTimeMapFragment;
import ch.bribedex.sphcycling.fragment.RealTimeSummaryFragment;
import ch.bribedex.sphcycling.util.DialogUtils;
import ch.bribedex.sphcycling.util.PrefUtils;
import ch.bribedex.sphcycling.util.SystemUtils;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.foxykeep.datadroid.requestmanager.RequestManager;
import java.util.List;

/**
 * Main recording screen: recording start and stop handling, the click handlers
 * for the control buttons, and the receiver that forwards broadcast sensor updates.
 */
public class MainActivity extends SherlockFragmentActivity implements TrackDataListener, SeekBar.OnSeekBarChangeListener, TextToSpeech.OnInitListener, RequestManager.RequestListener {

	private final static String TAG = "SPH." + MainActivity.class.getSimpleName();
	private Activity activity;
	private TDTrainerProviderUtils tdtrainerProviderUtils;

	//Immagini e TextView dell'activity
	private ImageView ivSessionType;
	private TextView tvTimer;
	private TextView tvCountdown;

	//Linear layout
	private LinearLayout layButtonOption;
	private LinearLayout tachimeterLayout;
	//Realtive layout
	private RelativeLayout layExtraData;
	private RelativeLayout layUnlockScreen;

	//Extra data fragments
	private RealTimeMapFragment mapFragment;
	private Bundle fragmentBundle;
	private RealTimeChartFragment fragmentChart;
	private RealTimeSummaryFragment fragmentSummary;
	private boolean isChartShow;
	private boolean isSummaryShow;

	//Image/Linear layouts button
	private ImageButton btnGPS;
	private ImageButton btnGraph;
	private ImageButton btnSummary;

	private ActionBar actionBar;

	//Custom tachimeters and their bindings
	private TachimeterManager tachimeterInternalTarget;
	private TachimeterManager tachimeterCountdown;

	private ImageView imgNextVoice;
	private ImageView imgPrevVoice;

	private boolean internalTachimeterShowHeartrate = true;

	private int counterThresholdArrows = 0;

	//Flag per il locking dello screen
	private boolean isScreenLocked;
	//Flag e array di colori per il countdown
	private boolean isCountdown;
	private int counterCountdown;
	private int[] colorArray;
	private int counterSlice;
	//Flag per l'annuncio di stop della registrazione (lampeggio grafico)
	private boolean isStopFlashing;
	private boolean isSecondStop;
	//Flag per la gestione dei tre tempi della sottosessione
	private boolean isStayFlashing;
	private boolean isJumpFlashing;
	private boolean isSecondStay;
	private boolean isSecondJump;
	//Valore di expire per gli annunci UI (phase time)
	private int expirationUiCounter;
	private boolean isAlreadyExpiredUi;

	//Variabili per il controllo di connessione e la registrazione
	private long recordingSessionId;
	private int subsessionsCounter;
	private int subsessionState;

	public boolean isRecording;
	public boolean isRecordingPaused;
	private boolean isStoppingRec;
	private int chosenSessionType;

	private FragmentManager fm;
	private AudioManager audioManager;

	//Current values and variables
	private float currentSpeed;
	private float currentPower;
	private float currentCalories;
	private int currentAltitude;
	private double currentLatitude;
	private double currentLongitude;
	private int circuitLapsCounter;

	private boolean[] isTimeCheckpointNotified;

	private int counterSecsToAutolockScreen;

	private int counterSubsPauseRepeatMsg;

	/**
	 * Restores the in-memory state of a recording that is already running. The paused flag comes
	 * from preferences, while the weather values, checkpoint flags, arrow and UI-expiry counters
	 * and the autolock counter start again from zero.
	 */
	private void autoresumeRecordingStateStep2() {
		isRecording = true;
		setRecordingPaused(PrefUtils.getBoolean(activity, R.string.recording_paused_key, false));
		PrefUtils.setFloat(this, R.string.recording_temperature_key, 0);
		PrefUtils.setFloat(this, R.string.recording_wind_speed_key, 0);
		PrefUtils.setFloat(this, R.string.recording_wind_bearing_key, 0);
		// Only the first five checkpoint flags are cleared, so isTimeCheckpointNotified must hold
		// at least five entries before this runs.
		for (int i = 0; i < 5; i++) {
			isTimeCheckpointNotified[i] = false;
		}
		// The stored lap count plus one. A stored 3 makes this lap 4, and with nothing stored the
		// count starts at 1.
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
			// One-based position of the current subsession in the session's list. If the stored id
			// is not found, or is the -1 default, indexOf gives -1 and the counter becomes 0.
			subsessionsCounter = subsessionIds.indexOf(currentSubsessionId) + 1;
			Subsession currentSubsession = tdtrainerProviderUtils.getSubsession(currentSubsessionId);
			// The third argument follows the subsession type: 1 for type 1, 0 for type 2, and 1 or
			// 2 from the heart-rate preference for any other type, which also gets 0/0 bounds.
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
			// The background is reset to transparent before invalidate, so the redraw shows the
			// new appearance.
			tachimeterInternalTarget.setBackgroundColor(getResources().getColor(R.color.transparent));
			tachimeterInternalTarget.invalidate();
		}
		//Spegniamo l'actionbar standard iniziale
		actionBar.hide();
	}

	/* Buttons action (shared) */
	public void onClick_btnRecStop(View v) {
		// Every button handler zeroes this counter, so any tap restarts the wait before the screen
		// locks itself.
		counterSecsToAutolockScreen = 0;
		/* Registrazione: START (parameters alert) */
		if ((isStoppingRec == false) && (isScreenLocked == false) && (isRecording == false)) {
			Log.i(TAG, "Bloccaschermo: registrazione iniziata!");
			boolean isWeightSet;
			boolean isBirthDateSet;
			isWeightSet = PrefUtils.getFloat(activity, R.string.settings_profile_user_weight_kg_key, 0) != 0 ? true : false;
			isBirthDateSet = !"".equals(PrefUtils.getString(activity, R.string.settings_profile_user_birthdate_key, "")) ? true : false;
			//Verify parameters (if not set)
			if (!isWeightSet && !isBirthDateSet) {
				Log.e(TAG, "Required parameters missing. Recording aborted!");
				showMissingParamsAlert();
			} else {
				/* Registrazione: START (GPS OFF alert) */
				LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
				boolean isGPSEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

				if (!isGPSEnabled) {
					Log.e(TAG, "GPS controller not active. Recording aborted!");
					DialogUtils.showGpsSettingsAlert(activity);
				} else {
					/* Registrazione: START (free storage alert) */
					StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
					// The cast to long comes before the multiply so the product cannot overflow
					// int. For example, 4096-byte blocks × 2,621,440 blocks = 10,737,418,240 bytes
					// = 10240 MB.
					long bytesAvailable = (long) stat.getBlockSize() * stat.getBlockCount();
					long megaAvailable = bytesAvailable / (1024 * 1024);
					if (megaAvailable < 5L) {
						Log.e(TAG, "Not enough space. Recording aborted!");
						Toast.makeText(activity, R.string.activity_main_not_enough_memory, Toast.LENGTH_LONG).show();
					} else {
						/* Registrazione: START (battery level alert) */
						int batteryLevel = SystemUtils.getCurrentBatteryLevel(activity);
						// -1 stands for an unknown level and does not block recording. Only a
						// known level below 15 stops it.
						if (batteryLevel < 15 && batteryLevel != -1) {
							Log.e(TAG, "Not enough battery charge. Recording aborted!");
							DialogUtils.showLowBatteryAlert(activity);
						} else {
							PrefUtils.setBoolean(activity, R.string.recording_low_battery_key, false);
							Log.i(TAG, "Avvio il countdown.");
							// isCountdown is set before the screen is locked and the environment
							// prepared. While it is true, the GPS and summary buttons ignore taps.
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
		counterSecsToAutolockScreen = 0;
		//RECORDING: we lock the screen
		if (!isScreenLocked) {
			lockScreen();
		}
	}

	public void onClick_btnPauseRight(View v) {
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
		counterSecsToAutolockScreen = 0;
		if ((isRecording == true) && (isScreenLocked == false) && (isJumpFlashing == false) && (isStopFlashing == false) &&
				(subsessionState == 1)) {
			// The first tap starts the flashing through handleStayCommand, and a tap while it
			// flashes confirms. Stay is accepted only in subsession state 1 and never while jump
			// or stop is flashing.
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
		counterSecsToAutolockScreen = 0;
		if ((isRecording == true) && (isScreenLocked == false) && (isStayFlashing == false) && (isStopFlashing == false) &&
				(subsessionState == 1 || subsessionState == 3)) {
			// Same two-tap pattern as stay, but accepted in subsession states 1 or 3 and never
			// while stay or stop is flashing.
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
			// The default is true, so with no stored value the first tap turns rolling off.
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
		counterSecsToAutolockScreen = 0;
		if ((!isScreenLocked) && (!isRecording)) {
			Intent intent = new Intent(activity, TrainingTypeSelectActivity.class);
			activity.startActivity(intent);
			// The activity finishes after starting the selection screen, so going back does not
			// return here.
			activity.finish();
		}
	}

	/**
	 * --- Handle fragment hide and visualization -----------------------------------------------
	 */

	public void onClick_btnGPS(View v) {
		counterSecsToAutolockScreen = 0;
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
				// The map is re-centred only when leaving a fragment, not when coming straight
				// from the tachimeter.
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
		// Opening or closing the chart needs an unlocked screen, a running recording and no stop
		// flashing. With the screen locked the button can only close a chart that is already open.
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
				// The chart fragment receives the bottom edge of the tachimeter layout in its
				// arguments.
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
		counterSecsToAutolockScreen = 0;
		if ((isStopFlashing == false) && (isCountdown == false)) {
			if (isSummaryShow == false) {
				//Subito: mappa, etc invisibili
				tachimeterLayout.setVisibility(View.INVISIBLE);
				isSummaryShow = true;
				isChartShow = false;
				// Whenever the graph is unavailable (not recording, or locked), its icon is drawn
				// in the off state.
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
				// Summary height is the display height minus the unlock bar and the option bar,
				// for example 1280 − 100 − 120 = 1060.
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
		 * Each action string is matched in turn. Missing extras are read as 0 or false.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("recording_current_values1")) {
				// These locals shadow the fields of the same name, so the fields are not updated
				// here. The values go only to propagateRelatimeMeasuresWhileRecording.
				float currentSpeed = intent.getFloatExtra("speed", 0);
				float currentPower = intent.getFloatExtra("power", 0);
				float currentCalories = intent.getFloatExtra("calories", 0);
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
				// Announcement code 23 carries 1 when pausing and 0 when resuming.
				propagateVoiceAnnouncement(23, state ? 1 : 0, 0, 0);
			} else if (intent.getAction().equals("subsession_pause_manager1")) {
				boolean state = intent.getBooleanExtra("state", false);
				int slopeDescription = intent.getIntExtra("slopeDescription", 0);
				setRecordingPaused(state);
				// Code 24 follows the same 1/0 convention. The slope description is then spoken
				// whatever the state.
				propagateVoiceAnnouncement(24, state ? 1 : 0, 0, 0);
				speakAnnouncement(getString(R.string.voicemsg_subsession_pause_find_slope, slopeDescription), false, true);
			} else if (intent.getAction().equals("headset_click_manager1")) {
				// A headset click acts only as resume, and only for a paused scheduled session
				// (types 10 and 11).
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
