/*
 * Runs an ANT trainer simulation screen. It checks the stored trainer settings and the session's
 * recorded samples, then runs a spoken 10- or 60-second countdown. After that it starts and binds
 * a simulation service and shows the elapsed time, target speed, measured speed, cadence and
 * resistance that the service broadcasts back. One Timer runs two tasks whose work is posted to
 * the main thread through one Handler: the countdown animation and the five-second
 * stop-confirmation flash. A slide-to-unlock SeekBar guards the controls while locked. The session
 * id and pause flag are kept in preferences so that onCreate can restore the controls of a
 * simulation whose id is still stored.
 */
package ch.bribedex.sphcycling.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import ch.bribedex.sphcycling.Constants;
import ch.bribedex.sphcycling.Log;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.TachimeterManager;
import ch.bribedex.sphcycling.content.TDTrainerProviderUtils;
import ch.bribedex.sphcycling.dialog.HelperDialog;
import ch.bribedex.sphcycling.service.EliteSimulatorServiceConnection;
import ch.bribedex.sphcycling.util.PrefUtils;
import ch.bribedex.sphcycling.util.StringUtils;
import ch.bribedex.sphcycling.util.SystemUtils;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dsi.ant.AntSupportChecker;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as its own listener for the unlock slider and for the startup of the text-to-speech
 * engine.
 */
public class MainSimulatorEliteActivity extends SherlockFragmentActivity implements SeekBar.OnSeekBarChangeListener, TextToSpeech.OnInitListener {

	private static final String TAG = "SPH." + MainSimulatorEliteActivity.class.getSimpleName();	

	// Interfaccia del Servizio.
	public static final String CURRENT_VALUES_SAMPLES = "elite_current_values_samples1";
	/**
	 * These action strings are the contract with the simulation service. DataUpdateReceiver
	 * dispatches by exact string equality. Samples broadcasts carry time, speedSample and
	 * resistance extras, and cadence-sensor broadcasts carry speedCadsens and cadence.
	 */
	public static final String CURRENT_VALUES_CADSENS = "elite_current_values_cadsens1";
	public static final String SHOW_TOAST_MSG = "elite_show_toast_message1";
	public static final String SIMULATION_END_MSG = "elite_simulation_end_message1";
	public static final String SIMULATION_FAILED_MSG = "elite_simulation_failed_message1";

	// Interfaccia.
	private ActionBar actionBar;
	private TachimeterManager tachimeterCountdown;
	/**
	 * Its measured width and height size every gauge overlay, so those sizes only become
	 * meaningful once layout has run.
	 */
	private ImageView tachimeterSopra;
	private TachimeterManager tachimeterExternal;
	/**
	 * Target-speed needle, redrawn from each samples broadcast and zeroed by stopSimulation.
	 */
	private TachimeterManager tachimeterExternalTarget;
	private TachimeterManager tachimeterInternal;
	private ImageView imgThresholdUp;
	/**
	 * Null whenever the countdown is not scheduled; launchSimulationCountdownTask checks this so a
	 * second task is never scheduled.
	 */
	private TimerTask timeCountdownTask;
	/**
	 * Null whenever the stop flash is not scheduled; the same guard applies in
	 * launchRecordingStopTask.
	 */
	private TimerTask timeStoppingTask;
	private TextView tvTimer;
	private TextView tvCountdown;
	private RelativeLayout layStopPauseLeftRight;
	private ImageButton btnPauseRight;
	private ImageButton btnRecRight;
	private ImageButton btnStopLeft;
	private ImageButton btnRecStop;
	private ImageButton btnLockUnlockSx;
	private ImageButton btnLockUnlockDx;
	private SeekBar sbLocker;
	private RelativeLayout layCenterData;
	private RelativeLayout layExtraData;
	private TextView tvSpeedNow;
	private TextView tvSpeedNowMU;
	private TextView tvPowerHeartNow;
	private TextView tvPowerHeartNowMU;
	private TextView tvResistanceNow;

	// Dati.
	private long sessionId;
	/**
	 * Set when the countdown hands over, or in onCreate when a stored session id is found, and
	 * cleared by stopSimulation. It switches the main button's meaning to second stop and blocks
	 * the options menu.
	 */
	private boolean isReproducing = false;
	private Activity activity;
	/**
	 * Whole seconds left in the countdown. At 0 the screen shows "go", and the task starts the
	 * simulation once the value drops below 0.
	 */
	private int counterCountdown;
	/**
	 * Ticks within the current count, running from 0 to 36. At the 28 ms period, 37 ticks make
	 * about 1036 ms per counted second.
	 */
	private int counterSlice;
	/**
	 * Per-second colours for the 10-second countdown; it is null for the 60-second one, which
	 * falls back to one orange.
	 */
	private int[] colorArray;
	private int color;
	private Handler handlerTimer;
	/**
	 * Pixel inset of the speed needles inside the upper gauge image.
	 */
	private final int BORDER = 8;
	private boolean isReproducingPaused = false;
	/**
	 * True between the first stop tap and either a confirming second tap or the timeout; while
	 * set, the lock button is ignored.
	 */
	private boolean isStopFlashing = false;
	/**
	 * Set by a tap on the main button during a run and read by the stop task on its next tick.
	 */
	private boolean isSecondStop = false;
	/**
	 * Counts 250 ms ticks of the stop flash; reset to 0 at each first stop.
	 */
	private int counterStop = 0;
	/**
	 * Only while this is true can a slider release unlock; while false, a tap on a lock icon can
	 * lock.
	 */
	private boolean isScreenLocked = false;
	/**
	 * Progress of the unlock gesture. Each flag needs the one before it, and all are cleared only
	 * by a successful unlock.
	 */
	private boolean isFirstCheckpointDone = false;
	private boolean isSecondCheckpointDone = false;
	private boolean isAllCheckpointDone = false;
	/**
	 * 0 means km/h and any other value mph. It is read once in onCreate, and every speed
	 * conversion in this class uses it.
	 */
	private int measureUnits;
	/**
	 * True from the start of the countdown until its task hands over. It blocks unlocking and
	 * makes onUtteranceCompleted keep the audio focus.
	 */
	private boolean isCountdown = false;
	/**
	 * Shared by both tasks and cancelled in onDestroy; a cancelled Timer cannot schedule again.
	 */
	private final Timer timer = new Timer();
	/**
	 * Countdown text size in sp, swollen during each counted second.
	 */
	private int numberDim = 28;
	/**
	 * Centre of the unlock slider, whose maximum is set to twice this value, 100. The three
	 * 10-step bands on each side are measured from here.
	 */
	private static final int ZERO_PROGRESS = 50;
	/**
	 * Countdown tick in ms; 37 ticks make one counted second.
	 */
	private static final long PLAYING_UPDATE_PERIOD = 28;
	private static final long STOPPING_UPDATE_PERIOD = 250;  /* 4 volte/s */
	/**
	 * With 250 ms ticks, the flash expires after 5 * 1000 / 250 = 20 ticks.
	 */
	private static final int STOP_CONFIRMATION_TIME = 5;  /* sec. */

	// Voce
	private TextToSpeech tts;
	/**
	 * Cleared by phoneStateListener while a call is ringing or active, and checked by
	 * speakAnnouncement.
	 */
	private boolean isSpeechAllowed = true;
	private AudioManager audioManager;
	/**
	 * Last cadence-sensor speed in m/s. It stays at -1 until the first reading after a countdown,
	 * which keeps the threshold arrow hidden.
	 */
	private float lastSpeedCadsens = (float)-1;
	
	// Menu
	private FragmentManager fm;
	/**
	 * Modes for unlockScreen: the full-width start button, or the split stop plus pause/resume
	 * pair.
	 */
	private final int SHOW_REC_BUTTON = 0;
	private final int SHOW_HALFED_BUTTON = 1;

	// Broadcast Receiver.
	private DataUpdateReceiver dataUpdateReceiver;

	// Connessione al Servizio.
	private EliteSimulatorServiceConnection serviceConnection;

	/**
	 * Classe per ricevere i valori passati dal Servizio.
	 */
	private class DataUpdateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals(CURRENT_VALUES_SAMPLES)) {

				// Missing extras default to 0.
				long time = intent.getLongExtra("time", 0);
				float speedSample = intent.getFloatExtra("speedSample", 0);
				int resistance = intent.getIntExtra("resistance", 0);
	
				// Formatto il cronometro
				String[] cronoTimeParts = StringUtils.formatCronoTimeArray(time);
				tvTimer.setText(cronoTimeParts[0] + ":" + cronoTimeParts[1] + ":" + cronoTimeParts[2]);
				tvResistanceNow.setText(String.valueOf(resistance));			
				
				// Aggiorno la lancetta esterna target.
				tachimeterExternalTarget.setDimension(BORDER, BORDER, tachimeterSopra.getWidth() - BORDER, tachimeterSopra.getHeight() + 2 * BORDER);
				// The target arrives in m/s. It is multiplied by 2.23693629 for mph when
				// measureUnits is 1, and by 3.6 for km/h otherwise. For example, 5 m/s becomes 18
				// km/h or about 11.2 mph. Unlike the measured needle, this value is not rounded.
				tachimeterExternalTarget.updateExternalTachimeter(measureUnits == 1 ? (float)(speedSample * 2.23693629) : (float)(speedSample * 3.6), measureUnits, true);
				tachimeterExternalTarget.setBackgroundColor(getResources().getColor(R.color.transparent));				
				tachimeterExternalTarget.invalidate();
				
				// E ora mostro le frecce di soglia
				if (lastSpeedCadsens > 0) {
					
					// 1.3888... m/s is 5 / 3.6, that is 5 km/h, so the band is the target plus or
					// minus 5 km/h whatever unit is displayed. For a 5 m/s target the band is 3.61
					// to 6.39 m/s: a rider at 7 m/s gets the decrease arrow, and one at 3 m/s gets
					// the increase arrow.
					float maxSpeedTh = (float)(speedSample + 1.3888888888888888);
					float minSpeedTh = (float)(speedSample - 1.3888888888888888);
				
					// Being faster than the band shows the decrease image (isToIncrease false),
					// and being slower shows the increase image.
					if (lastSpeedCadsens > maxSpeedTh)
						showThresholdArrowsInTachymeter(true, false);
					else
						if (lastSpeedCadsens < minSpeedTh)
							showThresholdArrowsInTachymeter(true, true);
						else
							showThresholdArrowsInTachymeter(false, false);
					
				} else
					showThresholdArrowsInTachymeter(false, false);
				
			} else if (intent.getAction().equals(CURRENT_VALUES_CADSENS)) {
				
				float speedCadsens = intent.getFloatExtra("speedCadsens", 0);
				int cadence = intent.getIntExtra("cadence", 0);
				
				// The measured speed is converted, then rounded to whole units. For example, 8.3
				// m/s gives 29.88, which shows as 30 km/h.
				int speedPrintable = (int) Math.round(measureUnits == 0 ? (speedCadsens * 3.6) : (speedCadsens * 2.23693629));

				// Aggiorno la lancetta esterna.
				tachimeterExternal.updateExternalTachimeter(speedPrintable, measureUnits, false);
				tachimeterExternal.setBackgroundColor(getResources().getColor(R.color.transparent));				
				tachimeterExternal.invalidate();
				
				// Aggiorno la lancetta interna.
				int cadencePrintable = (int)Math.round(cadence);
				// The same second argument, 5, is used here and in resetInterfaceValues, while
				// onWindowFocusChanged passes 0.
				tachimeterInternal.updateInternalTachimeter(cadencePrintable, 5);
				tachimeterInternal.setBackgroundColor(getResources().getColor(R.color.transparent));				
				tachimeterInternal.invalidate();				
				
				// Aggiorno le velocità precise.
				tvSpeedNow.setText(String.valueOf(speedPrintable));
				
				// Aggiorno la cadenza.
				tvPowerHeartNow.setText(String.valueOf(cadencePrintable));
					
				// Memorizzo l'ultima velocità.
				lastSpeedCadsens = speedCadsens;
				
			} else if (intent.getAction().equals(SHOW_TOAST_MSG)) {

				// 0 means no string resource was sent, so no toast is shown.
				final int stringId = intent.getIntExtra("stringId", 0);
				if (stringId != 0)
					Toast.makeText(activity, stringId, Toast.LENGTH_SHORT).show();
				
			} else if (intent.getAction().equals(SIMULATION_END_MSG)) {
				
				// Tutto ok. La simulazione si è conclusa correttamente.
				stopSimulation();
				// The outcome is both shown and spoken. Because this announcement is not part of
				// the countdown flow, speakAnnouncement requests its own audio focus, and high
				// priority makes it speak even when the voice frequency preference is 0.
				Toast.makeText(activity, R.string.elite_simulator_end_notification, Toast.LENGTH_SHORT).show();				
				speakAnnouncement(getString(R.string.elite_simulator_end_notification), false, true);
				
			} else if (intent.getAction().equals(SIMULATION_FAILED_MSG)) {
				
				// Non siamo riusciti a seguire il profilo. Fallimento.
				stopSimulation();
				Toast.makeText(activity, R.string.elite_simulator_failed_notification, Toast.LENGTH_SHORT).show();				
				speakAnnouncement(getString(R.string.elite_simulator_failed_notification), false, true);
			}
		}
	}

	/**
	 * Finds the views, starts the TTS engine and the call-state listener, sizes padding by screen
	 * class, and chooses the initial controls from the persisted simulation state.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_simulator_elite);

		// Recupero inizializzazioni.
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		activity = this;
		measureUnits = PrefUtils.getInt(activity, R.string.settings_profile_user_measure_units_key, 0);
		fm = getSupportFragmentManager();
		
		// Gestore audio per il focus degli annunci vocali.
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Inizializzo il motore TTS.
		tts = new TextToSpeech(this, this);
		
		// Abilito temporaneamente le notifiche vocali.
		isSpeechAllowed = true;
		// Speech is muted while a call is not idle; onDestroy stops listening with LISTEN_NONE.
		listenToPhoneState(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

		// Handler del timer.
		handlerTimer = new Handler();

		// Tachimetro a barra per il conto alla rovescia. Dipendono dalla dimensione schermo.
		tachimeterCountdown = (TachimeterManager)activity.findViewById(R.id.aEliteSim_tachimeterCountdown);
		// The view sizes are still 0 at this point; the gauges are sized in onWindowFocusChanged.
		tachimeterSopra = (ImageView)activity.findViewById(R.id.aEliteSim_tachimeterUpper);

		// Tachimetro a barra per la potenza istantanea.
		tachimeterInternal = (TachimeterManager)activity.findViewById(R.id.aEliteSim_tachimeterPower);

		// Tachimetro a barra per la velocità istantanea.
		tachimeterExternal = (TachimeterManager)activity.findViewById(R.id.aEliteSim_tachimeterSpeed);
		tachimeterExternalTarget = (TachimeterManager)activity.findViewById(R.id.aEliteSim_tachimeterSpeedTarget);

		// Cronometro.
		tvTimer = (TextView)activity.findViewById(R.id.aEliteSim_lblTimer);
		tvCountdown = (TextView)activity.findViewById(R.id.aEliteSim_lblCountdown);
		// Hidden until a countdown starts.
		tvCountdown.setVisibility(View.INVISIBLE);
		
		// Freccia di soglia.
		imgThresholdUp = (ImageView)activity.findViewById(R.id.aEliteSim_imgThresholdUp); 
		
		//*******************************************************************************
		// PULSANTI di START - STOP - PAUSA + BLOCCA SCHERMO.
		//*******************************************************************************

		// Bottoni di stop, pausa e ripresa.
		layStopPauseLeftRight = (RelativeLayout)activity.findViewById(R.id.aEliteSim_LayoutHalfButtons);
		btnPauseRight = (ImageButton)findViewById(R.id.aEliteSim_btnPauseRight);
		btnRecRight = (ImageButton)findViewById(R.id.aEliteSim_btnRecRight);
		btnStopLeft = (ImageButton)findViewById(R.id.aEliteSim_btnStopLeft);
		
		// Bottone intero di avvio/stop.
		btnRecStop = (ImageButton)findViewById(R.id.aEliteSim_btnRecStop);

		// Blocca schermo.
		btnLockUnlockSx = (ImageButton)findViewById(R.id.aEliteSim_lockScreenSx);
		btnLockUnlockDx = (ImageButton)findViewById(R.id.aEliteSim_lockScreenDx);
		sbLocker = (SeekBar)findViewById(R.id.aEliteSim_sbUnlock);
		sbLocker.setOnSeekBarChangeListener(this);

		//*******************************************************************************
		// Blocco con i dati della simulazione.
		//*******************************************************************************

		// Layout principali.
		layCenterData = (RelativeLayout)activity.findViewById(R.id.aEliteSim_layCenterData);
		layExtraData = (RelativeLayout)activity.findViewById(R.id.aEliteSim_layExtraData);

		// Dati della simulazione.
		tvSpeedNow = (TextView)activity.findViewById(R.id.aEliteSim_lblSpeedNow);
		tvSpeedNowMU = (TextView)activity.findViewById(R.id.aEliteSim_lblSpeedNowMU);
		tvPowerHeartNow = (TextView)activity.findViewById(R.id.aEliteSim_lblPowerHeartNow);
		tvPowerHeartNowMU = (TextView)activity.findViewById(R.id.aEliteSim_lblPowerHeartNowMU);
		tvResistanceNow = (TextView)activity.findViewById(R.id.aEliteSim_lblResistance);

		// Gestione dinamica del layout in base alla grandezza dello schermo.
		switch (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {

		// Small screens and unrecognised sizes get no vertical padding. Normal screens get 10
		// units top and bottom, and large and xlarge screens get 15, all converted through
		// SystemUtils.getDpFromPixels.
		case Configuration.SCREENLAYOUT_SIZE_SMALL:
			layCenterData.setPadding(0, 0, 0, 0);
			layExtraData.setPadding(SystemUtils.getDpFromPixels(activity, 10), 0, 0, 0);
			break;
			
		case Configuration.SCREENLAYOUT_SIZE_NORMAL: 
			layCenterData.setPadding(0, SystemUtils.getDpFromPixels(activity, 10), 0,
					SystemUtils.getDpFromPixels(activity, 10));
			layExtraData.setPadding(SystemUtils.getDpFromPixels(activity, 30), 0, 0, 0);
			break;

		case Configuration.SCREENLAYOUT_SIZE_LARGE: 
			layCenterData.setPadding(0, SystemUtils.getDpFromPixels(activity, 15), 0,
					SystemUtils.getDpFromPixels(activity, 15));
			layExtraData.setPadding(SystemUtils.getDpFromPixels(activity, 30), 0, 0, 0);
			break;
			
		case Configuration.SCREENLAYOUT_SIZE_XLARGE:
			layCenterData.setPadding(0, SystemUtils.getDpFromPixels(activity, 15), 0,
					SystemUtils.getDpFromPixels(activity, 15));
			layExtraData.setPadding(SystemUtils.getDpFromPixels(activity, 30), 0, 0, 0);
			break;
			
		default: 
			layCenterData.setPadding(0, 0, 0, 0);
			layExtraData.setPadding(SystemUtils.getDpFromPixels(activity, 10), 0, 0, 0);
			break;
		}

		//*******************************************************************************

		resetInterfaceValues();
		// The launching intent must carry extras with a long "ID"; a null extras bundle would
		// throw here.
		sessionId = getIntent().getExtras().getLong("ID");

		// Simulazione appesa.
		if (PrefUtils.getLong(activity, R.string.simulating_elite_session_id_key, -1) == -1) {
			// A stored id of -1 means no simulation is marked as running: stopSimulation writes
			// -1, and startSimulation writes the session id.
			unlockScreen(SHOW_REC_BUTTON);
		} else {
			// Otherwise the split controls and the saved pause state are restored, with the screen
			// left unlocked.
			Log.w(TAG, "Devo riesumare la simulazione rimasta appesa...");
			isReproducing = true;
			isReproducingPaused = PrefUtils.getBoolean(activity, R.string.simulation_paused_key, false);
			unlockScreen(SHOW_HALFED_BUTTON);
		}
	}

	/**
	 * Views have their measured sizes by the time the window gains focus, whereas getWidth still
	 * returns 0 in onCreate, so every gauge is sized here. Because this runs on each focus change,
	 * it also resets the measured needles to 0. The countdown dial takes the middle third, so a
	 * 600 px wide image gives x from 200 to 400.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Dimensioni lancetta esterna.
		tachimeterExternal.setDimension(BORDER, BORDER, tachimeterSopra.getWidth() - BORDER, tachimeterSopra.getHeight());
		tachimeterExternal.updateExternalTachimeter(0, measureUnits, false);
		tachimeterExternal.setBackgroundColor(getResources().getColor(R.color.transparent));		
		tachimeterExternal.invalidate();
		
		// Dimensioni lancetta Target esterna.
		tachimeterExternalTarget.setDimension(BORDER, BORDER, tachimeterSopra.getWidth() - BORDER, tachimeterSopra.getHeight() + 2 * BORDER);
		
		// Dimensioni lancetta di potenza istantanea.
		tachimeterInternal.setDimension(Math.round((tachimeterSopra.getWidth() / 7.0f) - 5), Math.round((tachimeterSopra.getHeight() / 7.0f) - 5), Math.round(((tachimeterSopra.getWidth() * 6) / 7.0f)), Math.round((tachimeterSopra.getHeight() * 6) / 7.0f));
		tachimeterInternal.updateInternalTachimeter(0, 0);
		tachimeterInternal.setBackgroundColor(getResources().getColor(R.color.transparent));		
		tachimeterInternal.invalidate();
		
		// Dimensioni tachimetro per il timer.
		tachimeterCountdown.setDimension(Math.round(tachimeterSopra.getWidth() / 3.0f), Math.round(tachimeterSopra.getHeight() / 3.0f), Math.round((tachimeterSopra.getWidth() * 2) / 3.0f), Math.round((tachimeterSopra.getHeight() * 2) / 3.0f));
		tachimeterCountdown.setBackgroundColor(getResources().getColor(R.color.transparent));
		tachimeterCountdown.invalidate();
		
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Abilito/Disabilito lo schermo sempre illuminato.
		if (isReproducing) {
			enableScreenAlwaysOn(true);
		}

		// Setto le unità di misura della velocità.
		tvSpeedNowMU.setText(measureUnits == 0 ? R.string.unit_kilometer_per_hour
				: R.string.unit_mile_per_hour);

		// Setto le unità di misura della cadenza.
		tvPowerHeartNowMU.setText(R.string.unit_cadence);

		// Registro il ricevitore SPECIFICO per questa Activity, passando SOLO
		// gli Extra di nostro interesse.
		if (dataUpdateReceiver == null)
			dataUpdateReceiver = new DataUpdateReceiver();
		// All five filters share one receiver, and the single unregisterReceiver in onPause
		// removes them all. Broadcasts are therefore handled only while the activity is resumed,
		// and those sent while it is paused are not received.
		registerReceiver(dataUpdateReceiver, new IntentFilter(CURRENT_VALUES_SAMPLES));		
		registerReceiver(dataUpdateReceiver, new IntentFilter(CURRENT_VALUES_CADSENS));		
		registerReceiver(dataUpdateReceiver, new IntentFilter(SHOW_TOAST_MSG));		
		registerReceiver(dataUpdateReceiver, new IntentFilter(SIMULATION_END_MSG));		
		registerReceiver(dataUpdateReceiver, new IntentFilter(SIMULATION_FAILED_MSG));		
	}

	@Override
	protected void onPause() {
		// Annullo il ricevitore.
		if (dataUpdateReceiver != null)
			unregisterReceiver(dataUpdateReceiver);
		super.onPause();
	}

	@Override
	protected void onDestroy() {

		// Fermo i task del timer e le notifiche telefoniche.
		timer.cancel();
		// Drops runnables the tasks have already posted, so none of them touch views after
		// destruction.
		handlerTimer.removeCallbacksAndMessages(null);
		listenToPhoneState(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		// Releases focus still held by the countdown or an announcement. The service below is
		// stopped without clearing the stored session id, which only stopSimulation resets, so the
		// next onCreate treats the simulation as still running.
		audioManager.abandonAudioFocus(null);

		// Mi disconnetto dal Remote Service.
		if (serviceConnection != null)
			serviceConnection.doUnbindAndStopService();
	
		// Rilascio le risorse del TTS Engine.
		if (tts != null) {
			tts.stop();            
			tts.shutdown();   
		}
				
		super.onDestroy();
	}

   
	//*******************************************************************************
	// METODI PRIVATI
	//*******************************************************************************

	private void startSimulation() {
		// Called only by the countdown task once the count passes zero.
		isReproducing = true;
		actionBar.hide();
		tvCountdown.setVisibility(View.INVISIBLE);
		tachimeterCountdown.setVisibility(View.INVISIBLE);
		tvTimer.setVisibility(View.VISIBLE);
		layExtraData.setVisibility(View.VISIBLE);
		tvResistanceNow.setVisibility(View.VISIBLE);
		enableScreenAlwaysOn(true);
		// Storing the id marks the simulation as running for onCreate; stopSimulation sets it back
		// to -1.
		PrefUtils.setLong(activity, R.string.simulating_elite_session_id_key, sessionId);

		// Mi connetto al Servizio remoto.
		serviceConnection = new EliteSimulatorServiceConnection(activity);
		if (serviceConnection != null)
			serviceConnection.doStartAndBindService();		
	}

	private void stopSimulation() {
		// Reached from a confirmed second stop or from the end and failed broadcasts. It resets
		// every stop flag and cancels the flash task, so a later stop starts fresh.
		isReproducing = false;
		unlockScreen(SHOW_REC_BUTTON);
		showThresholdArrowsInTachymeter(false, false);
		// The target needle is zeroed here because resetInterfaceValues does not touch it.
		tachimeterExternalTarget.setDimension(BORDER, BORDER, tachimeterSopra.getWidth() - BORDER, tachimeterSopra.getHeight() + 2 * BORDER);
		tachimeterExternalTarget.updateExternalTachimeter(0, measureUnits, true);
		tachimeterExternalTarget.setBackgroundColor(getResources().getColor(R.color.transparent));				
		tachimeterExternalTarget.invalidate();
		actionBar.show();
		enableScreenAlwaysOn(false);
		isStopFlashing = false;
		isSecondStop = false;
		counterStop = 0;
		if (timeStoppingTask != null) {
			timeStoppingTask.cancel();
			timeStoppingTask = null;
		}
		resetInterfaceValues();

		// Mi disconnetto dal Remote Service.
		if (serviceConnection != null)
			serviceConnection.doUnbindAndStopService();
		// Clears the running marker last, after the service has been unbound and stopped.
		PrefUtils.setLong(activity, R.string.simulating_elite_session_id_key, -1);
	}

	private void enableScreenAlwaysOn(boolean isStart) {
		if (isStart) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	/**
	 * Zeroes the measured speed and cadence needles and the four text fields, but leaves the
	 * target needle alone.
	 */
	private void resetInterfaceValues() {
		tachimeterExternal.updateExternalTachimeter(0, measureUnits, false);
		tachimeterExternal.setBackgroundColor(getResources().getColor(R.color.transparent));		
		tachimeterExternal.invalidate();
		tachimeterInternal.updateInternalTachimeter(0f, 5);
		tachimeterInternal.setBackgroundColor(getResources().getColor(R.color.transparent));		
		tachimeterInternal.invalidate();
		tvTimer.setText("00:00:00");
		tvSpeedNow.setText("0");
		tvPowerHeartNow.setText("0");
		tvResistanceNow.setText("0");
	}

	private boolean isAntSupported() {
		// ANT counts as available when it is built into the device or provided by the add-on; this
		// is checked only when start is tapped.
		return AntSupportChecker.hasAntFeature(activity) || AntSupportChecker.hasAntAddOn(activity);
	}

	//***************************************************************************************
	// GESTIONE LOCKER
	//***************************************************************************************

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

		// Only user drags count, and progress exactly 50 matches no band. A left sweep must pass
		// 40-49, then 30-39, then 20-29; a right sweep must pass 51-60, then 61-70, then 71-80.
		// Each later band counts only once the earlier flag is set. Dragging from 50 to 15 sets
		// the flags at 45, 35 and 25, and releasing at 15 unlocks. Values skipped by a fast drag
		// set nothing.
		if (fromUser && progress >= ZERO_PROGRESS - 10 && progress < ZERO_PROGRESS) {

			// Passaggio del range 1.
			isFirstCheckpointDone = true;

		} else if (fromUser && isFirstCheckpointDone && progress >= ZERO_PROGRESS - 20 && progress < ZERO_PROGRESS - 10) {

			// Passaggio del range 2
			isSecondCheckpointDone = true;

		} else if (fromUser && isSecondCheckpointDone && progress >= ZERO_PROGRESS - 30 && progress < ZERO_PROGRESS - 20) {

			// Passaggio del range 3.
			isAllCheckpointDone = true;

		} else if (fromUser && progress > ZERO_PROGRESS
				&& progress <= ZERO_PROGRESS + 10) {

			// Passaggio del range 4.
			isFirstCheckpointDone = true;

		} else if (fromUser && isFirstCheckpointDone && progress > ZERO_PROGRESS + 10
				&& progress <= ZERO_PROGRESS + 20) {

			// Passaggio del range 5.
			isSecondCheckpointDone = true;

		} else if (fromUser && isSecondCheckpointDone && progress > ZERO_PROGRESS + 20
				&& progress <= ZERO_PROGRESS + 30) {

			// Passaggio del range 6.
			isAllCheckpointDone = true;
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

		// Unlocking needs a locked screen, all three bands passed, no countdown running, and a
		// release more than 30 steps from the centre, that is above 80 or below 20.
		sbLocker = seekBar; 

		// Viene forzato lo sblocco solamente se la MANOPOLA ha fatto un
		// percorso completo.
		if (isScreenLocked && isAllCheckpointDone && !isCountdown
				&& (seekBar.getProgress() > ZERO_PROGRESS + 30
				|| seekBar.getProgress() < ZERO_PROGRESS - 30)) {

			Log.i(TAG, "Schermo sbloccato!");
			
			// The thumb goes back to the centre after every release, whether or not it unlocks.
			seekBar.setProgress(ZERO_PROGRESS);

			// Bisogna resettare sempre la progression della SeekBar per
			// ricominciare un nuovo percorso.
			isFirstCheckpointDone = false;
			// On a failed release the flags are kept, so the next drag continues from the bands
			// already passed.
			isSecondCheckpointDone = false;
			isAllCheckpointDone = false;

			// Restores the controls that match the current state: the split pair during a run, the
			// start button otherwise.
			if (isReproducing)
				unlockScreen(SHOW_HALFED_BUTTON);
			else
				unlockScreen(SHOW_REC_BUTTON);
		} else
			seekBar.setProgress(ZERO_PROGRESS);
	}

	//***************************************************************************************
	// PLAYER METHODS
	//***************************************************************************************

	private void lockScreen() {
		// Hides both start and split controls so that only the slider and the lock icons remain.
		isScreenLocked = true;
		btnRecStop.setVisibility(View.INVISIBLE);
		layStopPauseLeftRight.setVisibility(View.INVISIBLE);
		sbLocker.setVisibility(View.VISIBLE);

		// Setto l'icona STANDARD + Rect della manopola
		Drawable myDrawable = getResources().getDrawable(R.drawable.btn_locker_standard);
		myDrawable.setBounds(new Rect(0, 0, myDrawable.getIntrinsicWidth(), myDrawable.getIntrinsicHeight()));
		sbLocker.setThumb(myDrawable);

		// Sistemo le icone laterali.
		btnLockUnlockSx.setVisibility(View.VISIBLE);
		btnLockUnlockSx.setImageResource(R.drawable.device_access_not_secure);
		btnLockUnlockDx.setVisibility(View.VISIBLE);
		btnLockUnlockDx.setImageResource(R.drawable.device_access_not_secure);

		// Setting the maximum to 0 and then 100, and the progress to 0 and then 50, makes every
		// call a real change, so the thumb is placed again at the centre.
		sbLocker.setMax(0);
		sbLocker.setMax(ZERO_PROGRESS * 2);

		// Forzo il riposizionamento della manopola al centro.
		sbLocker.setProgress(0);

		sbLocker.setProgress(ZERO_PROGRESS);

		btnLockUnlockSx.setVisibility(View.VISIBLE);
		btnLockUnlockSx.setImageResource(R.drawable.device_access_not_secure);
		btnLockUnlockDx.setVisibility(View.VISIBLE);
		btnLockUnlockDx.setImageResource(R.drawable.device_access_not_secure);
	}

	private void unlockScreen(int type) {
		// Cleared before the switch, so even an unknown type leaves the screen flagged as unlocked
		// with btnRecStop visible.
		isScreenLocked = false;
		btnRecStop.setVisibility(View.VISIBLE);

		switch (type) {
		case SHOW_REC_BUTTON:

			// Selezione layout.
			layStopPauseLeftRight.setVisibility(View.GONE);
			// Full-width start button for an idle simulator.
			btnRecStop.setVisibility(View.VISIBLE);
			btnRecStop.setImageResource(R.drawable.btn_rec_full);
			break;

		case SHOW_HALFED_BUTTON:

			// Selezione layout.
			btnRecStop.setVisibility(View.GONE);
			layStopPauseLeftRight.setVisibility(View.VISIBLE);

			// Gestisco la pausa.
			if (isReproducingPaused) {

				// Bottone centrale DX di PLAY.
				btnStopLeft.setVisibility(View.VISIBLE);
				// While paused, stop and resume are shown and pause is hidden; while running, stop
				// and pause are shown.
				btnRecRight.setVisibility(View.VISIBLE);

				// Nascondo il bottone DX di PAUSA.
				btnPauseRight.setVisibility(View.INVISIBLE);
			} else {

				btnStopLeft.setVisibility(View.VISIBLE);	
				btnRecRight.setVisibility(View.INVISIBLE);
				btnPauseRight.setVisibility(View.VISIBLE);
			}
			break;

		default:
			// An unknown type returns before the slider is hidden and the lock icons are updated.
			return;
		}

		// Scompare la SeekBar dopo lo sblocco e appaiono le altre due icone
		// laterali.
		sbLocker.setVisibility(View.INVISIBLE);
		// The lock icons show the secure image whenever the slider is hidden.
		btnLockUnlockSx.setVisibility(View.VISIBLE);
		btnLockUnlockSx.setImageResource(R.drawable.device_access_secure);
		btnLockUnlockDx.setVisibility(View.VISIBLE);
		btnLockUnlockDx.setImageResource(R.drawable.device_access_secure);
	}

	//*******************************************************************************
	// MENU METHODS
	//*******************************************************************************
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.activity_main_simulator_elite, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Menu items do nothing while locked or while a simulation runs, and the method returns
		// false in every case.
		if (!isScreenLocked && !isReproducing) {
			FragmentTransaction ft = fm.beginTransaction();
			// A fragment already tagged "dialog" stops a second help dialog from opening.
			Fragment prev = fm.findFragmentByTag("dialog");
	
			switch (item.getItemId()) {
	
			case android.R.id.home:
				backActivity();
				break;
	
			case R.id.elite_menu_settings:
				// Opens settings with the session id and a source tag, then finishes this
				// activity.
				Intent intent = new Intent(activity, SimulatorEliteSettingsActivity.class);
				intent.putExtra("ID", sessionId);
				intent.putExtra("From", "EliteSimulator");
				activity.startActivity(intent);
				activity.finish();
				break;		
	
			case R.id.elite_menu_help:
	
				// Salvo la transaction.
				if (prev == null) {
					ft.addToBackStack(null);
	
					// Apro il dialog dell'help.
					HelperDialog myHelperDialog = new HelperDialog();
					myHelperDialog.show(ft, "dialog");
					myHelperDialog.passData(activity, 38);
				}
				break;
			}
		}
	
		return false;
	}

	@Override
	public void onBackPressed() {
		// In modo speciale sostituisce il pulsante android Back nella barra in
		// basso.
		backActivity();
	}

	private void backActivity() {
		// Opens the history screen for the same session, then finishes this activity.
		Intent intent = new Intent(activity, MainHistoryActivity.class);
		intent.putExtra("ID", sessionId);
		intent.putExtra("FROM", "List");
		activity.startActivity(intent);
		activity.finish();	
	}

	//*******************************************************************************
	// INDICATORI E TIMER
	//*******************************************************************************

	private void showThresholdArrowsInTachymeter(boolean isToShow, boolean isToIncrease) {
		// One ImageView serves both arrows; isToIncrease chooses which image it shows.
		if (!isToShow) imgThresholdUp.setVisibility(View.GONE);
		else {
			if (isToIncrease) {
				imgThresholdUp.setVisibility(View.VISIBLE);
				imgThresholdUp.setImageResource(R.drawable.ic_threshold_increase);
			} else {
				imgThresholdUp.setVisibility(View.VISIBLE);
				imgThresholdUp.setImageResource(R.drawable.ic_threshold_decrease);
			}
		}
	}
	
	private void launchSimulationCountdownTask() {		
		// The null check prevents a second countdown task from being scheduled.
		if (timeCountdownTask == null) {
			timeCountdownTask = new TimerTask() {
	
				@Override
				public void run() {
	
					// TimerTask.run executes on the Timer's background thread. All UI work is
					// posted to handlerTimer, which was created on the main thread in onCreate.
					handlerTimer.post(new Runnable() {
						public void run() {
	
							// Refresh della scritta del countdown ad ogni secondo.
							if (counterSlice == 0 && counterCountdown >= 0) {
								
								// The index rises from length - 11 at count 10 to length - 1 at
								// count 0, so colorArray needs at least 11 entries.
								if (colorArray != null) color = getResources().getColor(colorArray[colorArray.length - counterCountdown - 1]);
								else color = getResources().getColor(R.color.orangeBkg);
								
								// The text size restarts at 28 at each new count and grows by 2
								// per tick below.
								numberDim = 28;
								
								// Se mi trovo negli ultimi 10 secondi, oppure ogni multiplo di 10, avviso anche vocalmente.
								if (counterCountdown <= 10 || counterCountdown % 10 == 0) {
									
									// Speaks every multiple of 10 and each of the last ten
									// seconds, so a 60-second countdown says 60, 50, 40, 30, 20,
									// 10, 9 ... 1, then "go". isPartOfFlow is true, so no new
									// focus request is made.
									if (counterCountdown != 0) speakAnnouncement(Integer.toString(counterCountdown), true, true);
									else speakAnnouncement(getString(R.string.various_go), true, true);
								}
							}
							
							// Refresh del tachimetro del timer.
							if (counterSlice == 36) {
								// The slices run 0..36, giving 37 ticks of 28 ms, about 1.04 s per
								// count.
								counterSlice = 0;
								counterCountdown--;
							} else
								counterSlice++;
	
							// Controllo se rientro nell'if di partenza della simulation.
							if (counterCountdown < 0 && !isReproducing && isCountdown) {
								
								// Pulisco e ritorno nella simulation.
								if (timeCountdownTask != null) {
									// The task is cancelled and cleared and isCountdown is reset
									// before startSimulation. Starting from 10, the handover comes
									// after 11 counts, about 11.4 s.
									timeCountdownTask.cancel();
									timeCountdownTask = null;
									isCountdown = false;
								}
								
								startSimulation();						
							} else {

								// Each number swells by 2 sp per tick during its second.
								numberDim += 2;
								tvCountdown.setTextSize(numberDim);
								if (counterCountdown != 0) tvCountdown.setText(String.valueOf(counterCountdown));
								else tvCountdown.setText(getString(R.string.various_go));
								// The dial fill follows counterSlice within the current second.
								tachimeterCountdown.updateTimer(counterSlice, color);			
								tachimeterCountdown.setBackgroundColor(getResources().getColor(R.color.transparent));
								tachimeterCountdown.invalidate();
							}
						}
					});
				}
			};
			// The first run has no delay, so the first number appears at once.
			timer.schedule(timeCountdownTask, 0, PLAYING_UPDATE_PERIOD);
		}
	}

	private void launchRecordingStopTask() {
		// The null check prevents a second flash task from being scheduled.
		if (timeStoppingTask == null) {
			timeStoppingTask = new TimerTask() {
	
				@Override
				public void run() {
					handlerTimer.post(new Runnable() {
						public void run() {

							// Lo stop avviene con un secondo click entro il tempo di conferma, altrimenti si torna ai pulsanti precedenti.
							if (isSecondStop && isReproducing && isStopFlashing) {

								// A second tap is acted on at the next 250 ms tick.
								Log.d(TAG, "Reagisco al secondo stop...");

								// Arresto il task.
								if (timeStoppingTask != null) {
									timeStoppingTask.cancel();
									timeStoppingTask = null;
								}

								// Fermo la simulazione.
								stopSimulation();                          

							} else if (counterStop * STOPPING_UPDATE_PERIOD / 1000 >= STOP_CONFIRMATION_TIME) {

								// Integer arithmetic reaches 5 when counterStop is 20, because 20
								// * 250 / 1000 = 5; at 19 it is still 4.
								Log.d(TAG, "Reagisco alla scadenza dello stop lampeggiante...");

								// Tempo scaduto: ripristino i pulsanti di stop/pausa.
								isStopFlashing = false;
								isSecondStop = false;
								// Brings back the split stop and pause/resume controls that the
								// first stop hid.
								unlockScreen(SHOW_HALFED_BUTTON);

								// The lock icons were hidden by the first stop tap and are shown
								// again here.
								btnLockUnlockSx.setVisibility(View.VISIBLE);
								btnLockUnlockDx.setVisibility(View.VISIBLE);

								// Arresto il task.
								if (timeStoppingTask != null) {
									timeStoppingTask.cancel();
									timeStoppingTask = null;
								}
							} else {

								// Il lampeggiante è attivo ed io aspetto un secondo stop (se non arriva entro 5 sec. reimposto lo stato di riposo).
								if (counterStop % 2 == 0)
									btnRecStop.setImageResource(R.drawable.btn_stop_flash_off);
								else
									btnRecStop.setImageResource(R.drawable.btn_stop_flash_on);

								// Even ticks show the off image and odd ticks the on image, so
								// each state lasts 250 ms.
								counterStop++;
							}
						}
					});
				}
			};
			timer.schedule(timeStoppingTask, 0, STOPPING_UPDATE_PERIOD);
		}
	}

	//*******************************************************************************
	// Gestione voce.
	//*******************************************************************************

	public void onInit(int status) {
		// Impostazioni del TTS.
		if (status == TextToSpeech.SUCCESS) {
			// Prendo la lingua per la funzione VOCE.
			Locale locale = getResources().getConfiguration().locale; // Prende la lingua dell'applicazione.
			// Uses the app's configured locale and falls back to English when its data is missing
			// or unsupported.
			int result = tts.isLanguageAvailable(locale);
			// Se la lingua non è disponibile metto l'INGLESE come lingua.
			if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
				Log.e(TAG, "Unsupported speech language! Use English...");
				locale = Locale.ENGLISH;				
			}
			tts.setLanguage(locale);
			tts.setSpeechRate(1.2f);
			// The engine calls this only for utterances that carry an utterance id, which
			// speakAnnouncement always sets.
			tts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
				public void onUtteranceCompleted(String utteranceId) {
					// Focus is kept while the countdown still counts above 0, so the numbers share
					// the focus taken at start. It is released after "go" or after any other
					// announcement.
					if (!isCountdown || counterCountdown <= 0)
						audioManager.abandonAudioFocus(null);
				}
			});
		} else {
			Log.e(TAG, "TTS initialization failed!");
		}
	}

	private void speakAnnouncement(String announcement, boolean isPartOfFlow, boolean isHighPriority) {
		// Holds only the utterance id that the completion listener needs.
		final HashMap<String, String> SPEECH_PARAMS = new HashMap<String, String>();

		// Gli annunci ad alta priorità vengono sempre pronunciati, gli altri solo se la frequenza vocale non è disattivata.
		if (isHighPriority || PrefUtils.getInt(activity, R.string.voice_frequency_key, 600) != 0) {

			// Ci assicuriamo di poter parlare (es. nessuna chiamata in corso).
			if (!isSpeechAllowed) {
				Log.i(TAG, "Speech is not allowed at this time.");
			} else {
				// Announcements outside the countdown flow request their own transient focus,
				// which lets other audio duck.
				if (!isPartOfFlow) {
					int result = audioManager.requestAudioFocus(null,
							AudioManager.STREAM_MUSIC,
							AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);

					if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
						Log.w(TAG, "Failed to request audio focus.");
					}
				}
				// Attivo il servizio di notifica TTS.
				SPEECH_PARAMS.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "not_used");
				// QUEUE_ADD lets countdown numbers queue rather than cut each other off.
				tts.speak(announcement, TextToSpeech.QUEUE_ADD, SPEECH_PARAMS);				
			}
		}
	}
	
	private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
	      
		@Override
	    public void onCallStateChanged(int state, String incomingNumber) {
			// State 0 is TelephonyManager.CALL_STATE_IDLE. Ringing or an active call blocks speech
			// and stops any utterance in progress.
			isSpeechAllowed = state == 0;
			if (!isSpeechAllowed && tts != null && tts.isSpeaking()) {
				tts.stop();
			}
		}
	};
	
	protected void listenToPhoneState(PhoneStateListener listener, int events) {
		// If the telephony service is absent, no listener is registered.
		TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephony != null) {
			telephony.listen(listener, events);
		}
	}
	
	//**********************************
	// GESTIONE ONCLICKS
	//**********************************

	public void onClick_btnRecStopElite(View v) {

		// Siamo in PLAY?
		if (isReproducing) {

			// During a run this button appears only after the first stop tap; this flag is what
			// the stop task picks up.
			Log.d(TAG, "Sentito il secondo stop... Fermo la registrazione!");
			isSecondStop = true;

		} else {

			// Controllo le configurazioni.
			int posTrainerModel = PrefUtils.getInt(activity, R.string.simulating_elite_trainer_model_key, 0);
			// The device number defaults to 1, so only an explicitly stored non-positive value
			// fails. A trainer model of 0, the default, means none was selected.
			int devNumber = PrefUtils.getInt(activity, R.string.simulating_elite_device_number_key, 1);

			// Nessun modello di rullo selezionato. Oppure manca il dispositivo Ant.
			if (posTrainerModel == 0 || posTrainerModel < 0 || devNumber <= 0) {
				Toast.makeText(activity, R.string.aMainSimulatorElite_toast_wrong_config, Toast.LENGTH_SHORT).show();
			} else {

				// Prelevo i campioni della sessione.
				TDTrainerProviderUtils tdtProviderUtils = TDTrainerProviderUtils.Factory.get(activity);
				// The samples are loaded here only to check that the session is usable.
				List<Location> samples = tdtProviderUtils.getSessionSamplesBySessionId(sessionId, false, 0);

				// Se i campioni sono null o la sessione non è valida annullo tutto.
				if (sessionId == -1 || samples == null || samples.size() <= 0) {
					// A session id of -1, no samples, or an empty list cancels the start.
					Toast.makeText(activity, R.string.aMainSimulatorElite_toast_corrupted_session, Toast.LENGTH_SHORT).show();
				} else {
					
					// Controllo se ANT è supportato prima di partire!
					if (!isAntSupported()) {

						Toast.makeText(activity, R.string.aMainSimulatorElite_toast_ant_not_supported, Toast.LENGTH_SHORT).show();	
					
					} else {

						// Blocco lo schermo durante il countdown.
						lockScreen();
	
						// The timer and data stay hidden during the countdown; startSimulation
						// shows them again.
						tvTimer.setVisibility(View.INVISIBLE);
						layExtraData.setVisibility(View.INVISIBLE);
						tvResistanceNow.setVisibility(View.INVISIBLE);
	
						// Memorizzo il contatore del countdown.
						if (PrefUtils.getBoolean(activity, R.string.settings_longer_countdown_enabled_key, false)) {
							// A longer countdown of 60 seconds uses a single colour; the default
							// 10 seconds uses the per-second colour array.
							counterCountdown = 60;
							colorArray = null;
						} else {
							counterCountdown = 10;
							colorArray = Constants.colorArray11;
						}
						counterSlice = 0;
						tvCountdown.setVisibility(View.VISIBLE);
						tachimeterCountdown.setVisibility(View.VISIBLE);

						// Aquisisco il focus per l'audio.
						int result = audioManager.requestAudioFocus(null,
								AudioManager.STREAM_MUSIC,
								AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
						// Focus is requested once for the whole countdown, and
						// onUtteranceCompleted keeps it until the count reaches 0.
						if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED)
								Log.w(TAG, "Failed to request audio focus.");				

						// Resetto lo stato di pausa e di stop.
						isStopFlashing = false;
						// Clears stop and pause state left from a previous run, including the
						// persisted pause flag.
						isSecondStop = false;
						counterStop = 0;
						isReproducingPaused = false;
						PrefUtils.setBoolean(activity, R.string.simulation_paused_key, false);
						lastSpeedCadsens = -1.0f; // Non permetto l'utilizzo delle frecce di controllo fino all'effettivo avvio della simulation.
	
						// Avvio il task del countdown.
						isCountdown = true;
						// isCountdown must be set before the task starts, since the task hands
						// over only while it is true.
						launchSimulationCountdownTask();
						Log.d(TAG, "Avvio la simulazione...");
					}
				}
			}
		}
	}

	public void onClick_btnLockUnlockDxSxElite(View v) {

		// Blocco lo schermo solamente se non ho altri processi che richiedono i
		// miei servigi.
		if (!isScreenLocked && !isStopFlashing) {

			// Locking is refused while already locked or while a stop is awaiting confirmation.
			lockScreen();
		}
	}
	
	public void onClick_btnStopLeftElite(View v) {

		Log.d(TAG, "Sentito il primo stop... Lancio il lampeggio!");

		// Sistemo le giuste visibilità eliminando la parte di Pausa/Play/Stop e
		// facendo comparire il classico bottone di stop.
		layStopPauseLeftRight.setVisibility(View.GONE);
		// The full-width button now serves as the confirming stop during the flash.
		btnRecStop.setVisibility(View.VISIBLE);

		// The flash starts from a zero count, giving the full five seconds to confirm.
		counterStop = 0;
		isStopFlashing = true;

		// The lock icons are hidden so the screen cannot be locked during confirmation.
		btnLockUnlockSx.setVisibility(View.INVISIBLE);
		btnLockUnlockDx.setVisibility(View.INVISIBLE);

		launchRecordingStopTask();
	}

	public void onClick_btnPauseRightElite(View v) {

		Log.d(TAG, "Entro in pausa...");
		// unlockScreen reads this flag to show resume instead of pause; it is persisted so
		// onCreate can restore it.
		isReproducingPaused = true;
		lockScreen();
		PrefUtils.setBoolean(activity, R.string.simulation_paused_key, true);
	}

	public void onClick_btnRecRightElite(View v) {

		Log.d(TAG, "Esco dalla pausa...");
		// Clearing the flag makes the next unlock show pause again; the persisted copy is cleared
		// as well.
		isReproducingPaused = false;
		lockScreen();
		PrefUtils.setBoolean(activity, R.string.simulation_paused_key, false);
	}
	
}
