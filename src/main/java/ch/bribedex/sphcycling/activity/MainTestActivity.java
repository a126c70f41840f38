/*
 * Runs one cycling test end to end: a spoken countdown, a recording clock that splits the elapsed
 * time into fixed-length samples, optional pauses with a dialog for heart rate or lactic acid, and
 * a stop that needs two presses. A single java.util.Timer drives every periodic task. Most tasks
 * post their work to Handlers created on the main thread, while the heart-rate poll and the
 * speed-band check run on the timer thread itself. GPS fixes go to a single-thread executor that
 * feeds a smoothed speed buffer, and heart rate is polled from one of three sensor sources chosen
 * by preference. The normal call order is: REC press, countdown task, startRecordingTest, the
 * one-second clock, stopRecordingTestStep1, then either a reset or the final-dialog wait, which
 * calls stopRecordingTestStep2 to store the test and open the samples list.
 */
package ch.bribedex.sphcycling.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import ch.bribedex.sphcycling.Constants;
import ch.bribedex.sphcycling.Log;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.SoundManager;
import ch.bribedex.sphcycling.TachimeterManager;
import ch.bribedex.sphcycling.content.Equipment;
import ch.bribedex.sphcycling.content.TDSensor;
import ch.bribedex.sphcycling.content.TDTrainerProviderUtils;
import ch.bribedex.sphcycling.content.Test;
import ch.bribedex.sphcycling.content.TestSample;
import ch.bribedex.sphcycling.service.TDTrainerLocationManager;
import ch.bribedex.sphcycling.service.sensor.AntPlusHeartManager;
import ch.bribedex.sphcycling.service.sensor.BluetoothLEControllerHRM;
import ch.bribedex.sphcycling.service.sensor.SensorManagerFactory;
import ch.bribedex.sphcycling.service.sensor.TDSensorManager;
import ch.bribedex.sphcycling.stats.DoubleBuffer;
import ch.bribedex.sphcycling.util.AudioUtils;
import ch.bribedex.sphcycling.util.DialogUtils;
import ch.bribedex.sphcycling.util.LocationUtils;
import ch.bribedex.sphcycling.util.PrefUtils;
import ch.bribedex.sphcycling.util.StringUtils;
import ch.bribedex.sphcycling.util.SystemUtils;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Besides the activity lifecycle, the class receives the slide-to-unlock seek bar events and the
 * TextToSpeech engine's ready callback (onInit).
 */
public class MainTestActivity extends SherlockFragmentActivity implements SeekBar.OnSeekBarChangeListener,
TextToSpeech.OnInitListener {
	private static final String TAG = "SPH." + MainTestActivity.class.getSimpleName();

	/**
	 * Holds this same instance, so that anonymous runnables, listeners and dialogs can reach the
	 * activity without qualified this.
	 */
	private Activity activity;
	private PowerManager powerManager;

	private TDTrainerProviderUtils tdtrainerProviderUtils;

	/**
	 * The external dial draws the live smoothed GPS speed and the internal dial draws the live
	 * heart rate. The target variants draw the current sample's target value instead of a live
	 * reading.
	 */
	private TachimeterManager tachimeterInternal, tachimeterExternal;
	/**
	 * The internal target is drawn from samplesValue when testType is 2, which is labelled in
	 * watts. Otherwise the external target is drawn from samplesValue converted from m/s to km/h
	 * or mph.
	 */
	private TachimeterManager tachimeterInternalTarget, tachimeterExternalTarget;
	private TachimeterManager tachimeterCountdown;
	/**
	 * Image whose measured width and height set the size of every dial in onWindowFocusChanged and
	 * updateTargetTachimeter.
	 */
	private ImageView tachimeterSopra;

	private RelativeLayout layCenterData, layExtraData;
	private TextView tvTimer, tvTestType, tvTestSamplesCount, tvSpeedNow, tvSpeedNowMU, 
	tvPowerHeartNow, tvPowerHeartNowMU, tvCountdown;
	private ImageButton btnRecStop, btnLockUnlockSx, btnLockUnlockDx;
	private SeekBar sbLocker;

	private ActionBar actionBar;

	/**
	 * 0 selects km/h and the 3.6 factor; any other value selects mph. Where the factor is chosen
	 * by comparing to 1, 2.23693629 is used.
	 */
	private int measureUnits = 0;

	/***********
	 * COUNTDOWN
	***********/
	private int counterSlice;
	/**
	 * Seconds still shown in the countdown, starting at 10 or 60. When it drops below 0, the
	 * countdown task starts recording.
	 */
	private int counterCountdown;
	/**
	 * Countdown text size. It is reset to 28 at slice 0 and grows by 2 on every tick, so each
	 * number swells from 30 up to about 102.
	 */
	private int numberDim = 28;
	private int color;
	/**
	 * Indexed with length minus counterCountdown minus 1, so counts 10..0 read the last 11
	 * entries. When it is null (60 s countdown), a fixed orange is used.
	 */
	private int[] colorArray;

	/***********
	 * REC/STOP
	***********/
	private long testId = -1;
	private boolean isRecording = false;
	private boolean isRecordingPaused = false;
	/**
	 * True between the first and second STOP press, while the stop button flashes.
	 */
	private boolean isStopFlashing = false;
	/**
	 * Set by the second STOP press. The stop task confirms it on its next 250 ms tick.
	 */
	private boolean isSecondStop = false;
	/**
	 * Becomes true once 5 samples are done or the last sample ends. On stop it decides between
	 * keeping the data with a final dialog and resetting the test.
	 */
	private boolean isTestComplete = false;

	/**************
	 * LOCKER
	**************/
	private boolean isScreenLocked = false;
	/**
	 * Slider checkpoints, set in order by onProgressChanged and cleared only on a successful
	 * unlock.
	 */
	private boolean isFirstCheckpointDone = false;
	private boolean isSecondCheckpointDone = false;
	private boolean isAllCheckpointDone = false;
	/**
	 * True from the REC press until the countdown hands over to recording. The slider cannot
	 * unlock the screen during the countdown.
	 */
	private boolean isCountdown = false;

	/**
	 * One background thread runs every task below, so a slow task delays the others. After cancel
	 * in onDestroy, the timer cannot schedule anything again.
	 */
	private final Timer timer = new Timer();
	private TimerTask timeStartingTask, timeStoppingTask, timeRecordingTask;
	private TimerTask timeWaitingLastDialogTask;
	/**
	 * Created on the main thread in onCreate, so posted runnables touch views on the UI thread.
	 * handlerTimer2 serves only the recording clock.
	 */
	private Handler handlerTimer, handlerTimer2;

	private static final long STOPPING_UPDATE_PERIOD = 250L;
	/**
	 * Seconds allowed for the second STOP press. At 250 ms per tick this is 20 ticks, since (20 ×
	 * 250) / 1000 = 5.
	 */
	private static final int STOP_CONFIRMATION_TIME = 5;
	private int counterStop;
	/**
	 * Seconds already waited for the final sample's dialog before stopRecordingTestStep2 runs
	 * anyway.
	 */
	private int counterDialogExpiration = 0;
	/**
	 * Heart readings are drawn on the internal dial only while this is true.
	 * setTachimeterAppearance sets it in onResume.
	 */
	private boolean isHeartrateTachimeterShown = false;

	/**************
	 * RIEPILOGO DATI
	**************/
	private boolean isAppForeground = true;

	//BACKUP TEST DATA
	private int counterPausedTime = 0;
	/**
	 * Row ids of the first and last inserted samples, stored on the test at the end. -1 means none
	 * has been inserted yet.
	 */
	private long firstSampleId = -1;
	private long lastSampleId = -1;
	/**
	 * Row of the most recently inserted sample. It receives the dialog values typed during the
	 * pause that followed it.
	 */
	private long prevTestSampleId = -1;
	/**
	 * Both are in seconds. totalTime is the clock shown on screen: now − startTime −
	 * totalPausedTime.
	 */
	private long totalTime, totalPausedTime;
	/**
	 * Number of samples finished so far. The display shows this plus 1 as the sample in progress.
	 */
	private int executedSamplesCounter;
	private long startTime, stopTime;

	//BACKUP CURRENT RECORDING TEST DATA
	private Test recordingTest;
	private int samplesDuration;
	private int samplesNumber;
	/**
	 * Target of the current sample. It starts at the test's offset and grows by the test's
	 * increment after each sample.
	 */
	private float samplesValue = (float) 0;
	/**
	 * 0 means no pause, -1 means an open pause that ends only after the dialog is confirmed and
	 * REC is pressed, and a positive value is the pause length in seconds.
	 */
	private int samplesPause = 0;
	private byte testMode = 0;
	private byte testType = 0;
	private byte testLocation = 0;

	/**
	 * Set when a values dialog is confirmed. It ends an open pause and the final-dialog wait.
	 */
	private boolean isDialogPressed = false;
	/**
	 * Set once an open pause has been confirmed, which makes the next REC press resume recording.
	 */
	private boolean isReadyToContinue = false;
	TestSampleValuesMaderDialog maderValuesDialog = null;
	TestSampleValuesConconiDialog conconiValuesDialog = null;

	//BACKUP DATA FROM DIALOG
	private float insertedLacticAcid = 0;
	private int insertedHeartrate = 0;

	/**
	 * 1 uses the system sensor manager from SensorManagerFactory, 2 a BluetoothLEControllerHRM,
	 * and 3 an AntPlusHeartManager. Any other value reports no sensor.
	 */
	private int protocolHRMComunicationType;
	private BluetoothLEControllerHRM bltLEHRMController;
	private AntPlusHeartManager antPlusHeartRateManager;

	private TDSensorManager tdSensorManager;

	/**
	 * Speeds in m/s from GPS fixes. The executor thread writes them, and the UI and timer threads
	 * read them.
	 */
	private DoubleBuffer speedBuffer = new DoubleBuffer(5);
	private DoubleBuffer heartrateBuffer = new DoubleBuffer(3);

	/**************
	 * LOCATION
	**************/
	private ExecutorService executorService;

	/**
	 * Codes switched on in executeVoiceAnnouncement. The first two also play a tone instead of
	 * speech.
	 */
	public final int MSG_SUBSESSION_MIN_SPEED_EXCEEDED = 0;
	public final int MSG_SUBSESSION_MAX_SPEED_EXCEEDED = 1;
	public final int MSG_GPS_COUPLED = 2;
	public final int MSG_SAMPLE_INFO = 3;
	public final int MSG_SAMPLE_COMPLETED = 4;
	public final int MSG_TEST_COMPLETED = 5;

	/**
	 * Half-width of the accepted band around samplesValue, compared against the smoothed GPS speed
	 * in m/s. For example, a target of 8 accepts 3 to 13.
	 */
	public final float THRESHOLD_HALF_WIDTH = 5;
	/**
	 * Makes the "GPS coupled" announcement play only for the first accepted fix after each REC
	 * press.
	 */
	private boolean isFirstGpsLocation = true;
	/**
	 * Largest accepted Location.getAccuracy in metres. It defaults to 15 and is read only for
	 * outdoor tests (location 2).
	 */
	private int minRequiredAccuracy;
	/**
	 * Last accepted fix. A new fix must have a later time than this one to be accepted.
	 */
	private Location lastLocation;
	private TimerTask fifteenSecondsTask;

	//Tachimeter background parameters
	private final int BORDER = 8;

	/**************
	 * REC/STOP BTN TYPE
	**************/
	private final int SHOW_REC_BUTTON = 0;
	private final int SHOW_STOP_BUTTON = 1;

	private TDTrainerLocationManager tdtLocationManager;

	/**************
	 * TEXT TO SPEECH
	**************/
	private static final long PLAYING_UPDATE_PERIOD = 28L;
	private TextToSpeech tts;
	private AudioManager audioManager;
	/**
	 * False while a phone call is ringing or active. speakAnnouncement checks it before speaking.
	 */
	private boolean isSpeechAllowed;
	/**
	 * Copied from the latest speakAnnouncement call. True means the utterance belongs to the
	 * countdown, whose audio focus is held until recording starts.
	 */
	private boolean isPartOfFlow;
	/**
	 * Only location changes are handled; provider and status events are ignored.
	 */
	private final LocationListener locationListener = new LocationListener() {
		@Override
		public void onProviderDisabled(String provider) {
			//NOOP
		}

		@Override
		public void onProviderEnabled(String provider) {
			//NOOP
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			//NOOP
		}

		@Override
		public void onLocationChanged(final Location location) {
			// Each guard drops the fix without work. The executor exists only after recording
			// starts, so fixes that arrive during the countdown are lost. A shut-down executor
			// would reject the submit by throwing.
			if(tdtLocationManager == null) {
				return;
			}
			if(executorService == null) {
				return;
			}
			if(!tdtLocationManager.isAllowed()) {
				return;
			}
			if(executorService.isShutdown()) {
				return;
			}
			if(executorService.isTerminated()) {
				return;
			}
			// The fix is stamped with the arrival time, so the freshness check in
			// onTestLocationChangedAsync compares arrival order rather than GPS clock time.
			location.setTime(SystemUtils.getCurrentTimeMillis());
			// The single worker thread handles fixes one at a time, in the order they arrive, off
			// the main thread.
			executorService.submit(new Runnable() {
				@Override
				public void run() {
					onTestLocationChangedAsync(location);
				}
			});
		}
	};

	/**
	 * Callback invoked after the TTS utterance is finished.
	 */
	private final TextToSpeech.OnUtteranceCompletedListener utteranceListener = new TextToSpeech.OnUtteranceCompletedListener() {
		@Override
		public void onUtteranceCompleted(String utteranceId) {
			// Audio focus is released only after standalone announcements. Countdown numbers keep
			// the focus taken at the REC press until startRecordingTest releases it.
			if(!isPartOfFlow) {
				if(audioManager.abandonAudioFocus(null) == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
					Log.w(TAG, "Failed to relinquish audio focus.");
				}
			}
		}
	};

	private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			// Any state other than idle (ringing or off-hook) blocks speech, and any speech in
			// progress is cut off at once.
			isSpeechAllowed = (state == TelephonyManager.CALL_STATE_IDLE);
			if(!isSpeechAllowed
					&& tts != null
					&& tts.isSpeaking()) {
				tts.stop();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_test);
		// Requests a garbage collection before the heavy dial views are looked up.
		System.gc();

		this.activity = this;
		measureUnits = PrefUtils.getInt(activity, R.string.settings_profile_user_measure_units_key, 0);
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		/*********************
		 * TEXT TO SPEECH
		**********************/
		tts = new TextToSpeech(this, this);
		// Defaults to 1, the system sensor manager.
		protocolHRMComunicationType = PrefUtils.getInt(activity, R.string.protocol_hrm_connection_key, 1);

		//CONTROLLER E MODULO AGGIUNTIVO
		if (protocolHRMComunicationType == 2) {
			bltLEHRMController = new BluetoothLEControllerHRM();
			bltLEHRMController.startSensor(activity);
		} else if(protocolHRMComunicationType == 3) {
			antPlusHeartRateManager = new AntPlusHeartManager();
			antPlusHeartRateManager.startHeartSensor(activity);
		}

		tdtrainerProviderUtils = TDTrainerProviderUtils.Factory.get(this);

		powerManager = (PowerManager) getSystemService(POWER_SERVICE);

		/*********************
		 * COUNTDOWN WIDGET
		**********************/
		tachimeterCountdown = (TachimeterManager) activity.findViewById(R.id.aMainTest_tachimeterCountdown);
		tachimeterSopra = (ImageView) activity.findViewById(R.id.aMainTest_tachimeterUpper);
		tachimeterInternal = (TachimeterManager) activity.findViewById(R.id.aMainTest_tachimeterPower);
		tachimeterExternal = (TachimeterManager) activity.findViewById(R.id.aMainTest_tachimeterSpeed);
		tachimeterInternalTarget = (TachimeterManager) activity.findViewById(R.id.aMainTest_tachimeterPowerTarget);
		tachimeterExternalTarget = (TachimeterManager) activity.findViewById(R.id.aMainTest_tachimeterSpeedTarget);

		tvTimer = (TextView) activity.findViewById(R.id.aMainTest_lblTimer);
		tvCountdown = (TextView) activity.findViewById(R.id.aMainTest_lblCountdown);
		tvCountdown.setVisibility(View.INVISIBLE);
		tvTestType = (TextView) activity.findViewById(R.id.aMainTest_lblTestType);
		tvTestSamplesCount = (TextView) activity.findViewById(R.id.aMainTest_lblTestSample);
		sbLocker = (SeekBar) findViewById(R.id.aMainTest_sbUnlock);
		sbLocker.setOnSeekBarChangeListener(this);
		btnRecStop = (ImageButton) findViewById(R.id.aMainTest_btnRecStop);
		btnLockUnlockSx = (ImageButton) findViewById(R.id.aMainTest_lockScreenSx);
		btnLockUnlockDx = (ImageButton) findViewById(R.id.aMainTest_lockScreenDx);
		layCenterData = (RelativeLayout) activity.findViewById(R.id.aMainTest_layCenterData);
		layExtraData = (RelativeLayout) activity.findViewById(R.id.aMainTest_layExtraData);

		tvSpeedNow = (TextView) activity.findViewById(R.id.aMainTest_lblSpeedNow);
		tvSpeedNowMU = (TextView) activity.findViewById(R.id.aMainTest_lblSpeedNowMU);
		tvPowerHeartNow = (TextView) activity.findViewById(R.id.aMainTest_lblPowerHeartNow);
		tvPowerHeartNowMU = (TextView) activity.findViewById(R.id.aMainTest_lblPowerHeartNowMU);

		//Get screen size
		int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		switch(screenSize) {
		case Configuration.SCREENLAYOUT_SIZE_LARGE: //large screens like tablets
			layCenterData.setPadding(0, SystemUtils.getDpFromPixels(activity, 15), 0, SystemUtils.getDpFromPixels(activity, 15));
			layExtraData.setPadding(SystemUtils.getDpFromPixels(activity, 30), 0, 0, 0);			
			break;
		case Configuration.SCREENLAYOUT_SIZE_XLARGE: //extra large screens like tablets
			layCenterData.setPadding(0, SystemUtils.getDpFromPixels(activity, 15), 0, SystemUtils.getDpFromPixels(activity, 15));
			layExtraData.setPadding(SystemUtils.getDpFromPixels(activity, 30), 0, 0, 0);			
			break;
		case Configuration.SCREENLAYOUT_SIZE_NORMAL: //smartphones
			layCenterData.setPadding(0, SystemUtils.getDpFromPixels(activity, 10), 0, SystemUtils.getDpFromPixels(activity, 10));
			layExtraData.setPadding(SystemUtils.getDpFromPixels(activity, 30), 0, 0, 0);
			break;
		case Configuration.SCREENLAYOUT_SIZE_SMALL:
			// layout for comparatively small screens
			layCenterData.setPadding(0, 0, 0, 0);
			layExtraData.setPadding(SystemUtils.getDpFromPixels(activity, 10), 0, 0, 0);
			break;
		default: 
			layCenterData.setPadding(0, 0, 0, 0);
			layExtraData.setPadding(SystemUtils.getDpFromPixels(activity, 10), 0, 0, 0);
			break;
		}

		// The screen starts unlocked with the REC image.
		unlockScreen(SHOW_REC_BUTTON);
		handlerTimer = new Handler();
		handlerTimer2 = new Handler();

		// Without extras there is no test to run, so the user is sent to the test history and this
		// activity finishes.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			testId = bundle.getLong("ch.bribedex.sphcycling.extra.testId");
			// Test mode 1 is labelled Conconi and anything else Mader. The dialog choice elsewhere
			// instead checks for mode 2 to mean Mader.
			if (tdtrainerProviderUtils.getTest(testId).getTestMode() == 1) {
				tvTestType.setText(R.string.test_list_method_conconi);
			} else {
				tvTestType.setText(R.string.test_list_method_mader);
			}
			// Shows "1 <label> N", the first sample out of the test's planned sample count.
			tvTestSamplesCount.setText(("1" + " " + getString(R.string.test_sample_number) 
					+ " " + tdtrainerProviderUtils.getTest(testId).getSamplesCount()));
			// Only outdoor tests (location 2) create the location manager and read the accuracy
			// limit. Indoor tests leave tdtLocationManager null.
			if(tdtrainerProviderUtils.getTest(testId).getTestLocation() == 2) {
				tdtLocationManager = new TDTrainerLocationManager(this);
				minRequiredAccuracy = PrefUtils.getInt(this, R.string.min_required_accuracy_key, 15);
			}
		} else {
			Intent i = new Intent(activity, MultiListActivity.class);
			i.putExtra("DestinationActivity", "TestHistory");
			activity.startActivity(i);
			activity.finish();
		}

		//Serve per la gestione delle annunci vocali
		isSpeechAllowed = true;
		// Call-state events drive isSpeechAllowed. The listener is removed in onDestroy.
		listenToPhoneState(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		tachimeterExternal.setDimension(BORDER, BORDER, tachimeterSopra.getWidth() - BORDER, tachimeterSopra.getHeight() + (BORDER + BORDER));
		// Resets the speed dial to 0, which drops any speed shown before the focus change.
		tachimeterExternal.updateExternalTachimeter(0, measureUnits, false);
		tachimeterExternal.setBackgroundColor(getResources().getColor(R.color.transparent));
		tachimeterExternal.invalidate();

		// Only sized here. The target dials are drawn when recording starts or after a dialog
		// confirmation.
		tachimeterExternalTarget.setDimension(BORDER, BORDER, tachimeterSopra.getWidth() - BORDER, tachimeterSopra.getHeight() + (BORDER + BORDER));

		tachimeterInternal.setDimension(Math.round(((tachimeterSopra.getWidth()/7.0F)-5.0F)), Math.round(((tachimeterSopra.getHeight()/7.0F)-5.0F)), 
				Math.round(tachimeterSopra.getWidth()*6/7.0F), Math.round(tachimeterSopra.getHeight()*6/7.0F));
		tachimeterInternal.updateInternalTachimeter(0, 0);
		tachimeterInternal.setBackgroundColor(getResources().getColor(R.color.transparent));
		tachimeterInternal.invalidate();

		tachimeterInternalTarget.setDimension(Math.round(((tachimeterSopra.getWidth()/7.0F)-5.0F)), Math.round(((tachimeterSopra.getHeight()/7.0F)-5.0F)), 
				Math.round(tachimeterSopra.getWidth()*6/7.0F), Math.round(tachimeterSopra.getHeight()*6/7.0F));

		tachimeterCountdown.setDimension(Math.round(tachimeterSopra.getWidth()/3.0F), Math.round(tachimeterSopra.getHeight()/3.0F), 
				Math.round(tachimeterSopra.getWidth()*2/3.0F), Math.round(tachimeterSopra.getHeight()*2/3.0F));
		tachimeterCountdown.setBackgroundColor(getResources().getColor(R.color.transparent));
		tachimeterCountdown.invalidate();
	}

	@Override
	public void onBackPressed() {
		// Back does nothing while recording. Otherwise it deletes the unstarted test through
		// backActivity.
		if(!isRecording) {
			backActivity();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		isAppForeground = true;
		enableScreenAlwaysOn(true);
		// Reloads the test on every resume. Type 2 shows watts on the internal dial, and any other
		// type shows heart rate and turns on heart drawing.
		if(tdtrainerProviderUtils.getTest(testId).getTestType() == 2) {
			setTachimeterAppearance(0);
			tvSpeedNowMU.setText(measureUnits==0? 
					R.string.unit_kilometer_per_hour : R.string.unit_mile_per_hour);
			tvPowerHeartNowMU.setText(R.string.unit_watt_ext);
		} else {
			setTachimeterAppearance(1);
			tvSpeedNowMU.setText(measureUnits==0? 
					R.string.unit_kilometer_per_hour : R.string.unit_mile_per_hour);
			tvPowerHeartNowMU.setText(R.string.unit_heartrate);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Keeps later dialogs from being shown while the activity is in the background.
		isAppForeground = false;
	}

	@Override
	public void onDestroy() {
		// Teardown order: stop the timer and any posted runnables first, so no task touches
		// released sensors, TTS or the location manager.
		enableScreenAlwaysOn(false);
		timer.cancel();
		handlerTimer.removeCallbacksAndMessages(null);
		handlerTimer2.removeCallbacksAndMessages(null);
		showRecordingNotification(false);
		listenToPhoneState(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		if(tdtLocationManager != null) {
			tdtLocationManager.close();
			tdtLocationManager = null;
		}
		if(executorService != null) {
			executorService.shutdown();
		}

		if(tts != null) {
			tts.stop();
			tts.shutdown();
		}

		// Releases only the sensor of the configured protocol. stopRecordingTestStep2 does the
		// same when a test finishes normally.
		if(protocolHRMComunicationType == 1) {
			if(tdSensorManager != null) {
				SensorManagerFactory.releaseSystemSensorManager();
				tdSensorManager = null;
			}
		} else if (protocolHRMComunicationType == 2) {
			if (bltLEHRMController != null) {
				bltLEHRMController.stopSensor();
				bltLEHRMController = null;
			}
		} else if (protocolHRMComunicationType == 3) {
			if (antPlusHeartRateManager != null) {
				antPlusHeartRateManager.stopHeartSensor();
				antPlusHeartRateManager = null;
			}
		}
		super.onDestroy();
	}

	private void backActivity() {
		//Cancello il corrente Test
		Test deletingTest = tdtrainerProviderUtils.getTest(testId);
		if(deletingTest.getTestLocation() == 2) {
			Equipment equipment = tdtrainerProviderUtils.getEquipment(deletingTest.getEquipmentId());
			equipment.setTestOutdoorId(-1L);
			tdtrainerProviderUtils.updateEquipment(equipment);
		}
		Log.d(TAG, "Deleting test: " + testId);
		// Deletion is done in two steps: the row is marked first, then actually deleted.
		tdtrainerProviderUtils.markForDeleteTest(testId);
		tdtrainerProviderUtils.executeDeleteTest(testId);

		Intent i = new Intent(activity, MultiListActivity.class);
		i.putExtra("DestinationActivity", "TestHistory");
		activity.startActivity(i);
		activity.finish();
	}

	private void enableScreenAlwaysOn(boolean isStart) {
		if(isStart) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	/**
	 * Called from the countdown task once the count passes 0. It resets the counters, loads the
	 * sample plan, draws the target, starts the outdoor tasks and the one-second clock, then
	 * announces the first target.
	 */
	private void startRecordingTest() {
		Log.i(TAG, "Avvio la registrazione del test...");

		lastLocation = null;
		isRecording = true;

		if(protocolHRMComunicationType == 1) {
			// The system sensor manager is obtained only now. The Bluetooth and ANT+ sensors are
			// recreated only if a previous stop released them.
			tdSensorManager = SensorManagerFactory.getSystemSensorManager(this);
		} else if (protocolHRMComunicationType == 2) {
			if(bltLEHRMController == null) {
				bltLEHRMController = new BluetoothLEControllerHRM();
				bltLEHRMController.startSensor(activity);
			}
		} else if (protocolHRMComunicationType == 3) {
			if(antPlusHeartRateManager == null) {
				antPlusHeartRateManager = new AntPlusHeartManager();
				antPlusHeartRateManager.startHeartSensor(activity);
			}
		}

		//RELEASE AUDIO FOCUS
		int result = audioManager.abandonAudioFocus(null);
		if(result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
			Log.w(TAG, "Failed to relinquish audio focus.");
		}

		showRecordingNotification(true);
		tvCountdown.setVisibility(View.INVISIBLE);
		tachimeterCountdown.setVisibility(View.INVISIBLE);
		tvTimer.setVisibility(View.VISIBLE);
		tvTestSamplesCount.setVisibility(View.VISIBLE);
		tvTestType.setVisibility(View.VISIBLE);
		tvTimer.setTextColor(getResources().getColor(R.color.white1));
		layExtraData.setVisibility(View.VISIBLE);
		actionBar.hide();
		startTime = 0;
		stopTime = 0;
		totalTime = 0;
		totalPausedTime = 0;
		//BACKUP TEST DATA
		firstSampleId = -1;
		lastSampleId = -1;
		prevTestSampleId = -1;
		executedSamplesCounter = 0;

		isReadyToContinue = false;
		isRecordingPaused = false;

		//Load single test session values
		recordingTest = tdtrainerProviderUtils.getTest(testId);
		samplesDuration = recordingTest.getSamplesDuration();
		samplesNumber = recordingTest.getSamplesCount();
		samplesValue = recordingTest.getSamplesOffset();
		samplesPause = recordingTest.getPauseDuration();
		testMode = recordingTest.getTestMode();
		testType = recordingTest.getTestType();
		testLocation = recordingTest.getTestLocation();
		startTime = SystemUtils.getCurrentTimeSecs();

		tvTestSamplesCount.setText((executedSamplesCounter + 1) + " " + getString(R.string.test_sample_number) + " " + samplesNumber);

		if(testType == 2) {
			tachimeterInternalTarget.updateInternalTargetTachimeter(samplesValue, 0);
			tachimeterInternalTarget.setBackgroundColor(getResources().getColor(R.color.transparent));
			tachimeterInternalTarget.invalidate();
		} else {
			// samplesValue is in m/s and is converted for display. For example, 10 m/s becomes 36
			// km/h, or 22.37 mph when measureUnits is 1.
			tachimeterExternalTarget.updateExternalTachimeter(measureUnits==1 ? (float)(samplesValue*2.23693629) : (float)(samplesValue*3.6), 
					measureUnits, true);
			tachimeterExternalTarget.setBackgroundColor(getResources().getColor(R.color.transparent));
			tachimeterExternalTarget.invalidate();
		}	
		
		/*************************
		 *LOCATION PREPARATION
		 **************************/
		if(testLocation == 2) {
			startOneSecondPeriodicTask();
			startFifteenSecondsPeriodicTask();
			//LOCATION THREAD: A single worker thread to process all location callbacks one-by-one
			if(executorService != null) {
				executorService.shutdown();
			}
			executorService = Executors.newSingleThreadExecutor();
		}
		launchRecordingTimeTask();

		//Annuncio la partenza
		executeVoiceAnnouncement(MSG_SAMPLE_INFO, 0);
	}

	/**
	 * First stage of stopping, called after a confirmed STOP or when the last sample ends. With
	 * enough samples it asks for the last values and waits. Otherwise it resets the stored test
	 * and the screen so the test can be started again.
	 */
	private void stopRecordingTestStep1() {
		Log.i(TAG, "Stoppo la registrazione del test...");

		isRecording = false;
		showRecordingNotification(false);

		// Stops the speed checks and records the stop time. For outdoor tests it also stops GPS
		// and heart-rate polling, while the clock cancels itself on its next tick because
		// isRecording is false.
		stopFifteenSecondsPeriodicTask();
		stopTime = SystemUtils.getCurrentTimeSecs();
		if(testLocation == 2) {
			lastLocation = null;
			unregisterLocationListener();
			Log.i(TAG, "Location listener stopped...");
			stopOneSecondPeriodicTask();
		}

		if(isTestComplete) {
			// Any dialog still tagged "dialog" is removed in the same transaction, so only one
			// values dialog is shown.
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			Fragment prev = fm.findFragmentByTag("dialog");
			if (prev != null) {
				ft.remove(prev);
			}
			ft.addToBackStack(null);
			// Create and show the dialog.
			if(isAppForeground 
					&& powerManager.isScreenOn()) {
				if(testMode == 2) {
					maderValuesDialog = new TestSampleValuesMaderDialog();
					maderValuesDialog.passData((MainTestActivity) activity);
					maderValuesDialog.show(ft, "dialog");
				} else {
					conconiValuesDialog = new TestSampleValuesConconiDialog();
					conconiValuesDialog.passData((MainTestActivity) activity);
					conconiValuesDialog.show(ft, "dialog");
				}
			}
			// Starts a fresh wait for the final dialog, which ends in stopRecordingTestStep2.
			counterDialogExpiration = 0;
			isDialogPressed = false;
			launchWaitingLastDialogTask();
		} else {
			Log.i(TAG, "Resetting the test: " + recordingTest.getId());
			//Ripristino ai valori iniziali tutti i  campi relativi al test
			showTestResetAlert();
			// Fewer than 5 samples: the stored test is reset and the dials and counters return to
			// zero, with the action bar back for navigation.
			tdtrainerProviderUtils.resetTest(recordingTest.getId());
			tvTimer.setText("00:00:00");
			tachimeterExternal.updateExternalTachimeter(0, measureUnits, false);
			tachimeterExternal.setBackgroundColor(getResources().getColor(R.color.transparent));
			tachimeterExternal.invalidate();
			executedSamplesCounter = 0; 
			tvTestSamplesCount.setText((executedSamplesCounter + 1) + " " + getString(R.string.test_sample_number) + " " + samplesNumber);
			tvPowerHeartNow.setText("0");
			tvSpeedNow.setText("0");
			tachimeterInternal.updateInternalTachimeter(0, 0);
			tachimeterInternal.setBackgroundColor(getResources().getColor(R.color.transparent));
			tachimeterInternal.invalidate();
			//Ripristino layout
			btnLockUnlockSx.setVisibility(View.VISIBLE);
			btnLockUnlockDx.setVisibility(View.VISIBLE);
			actionBar.show();
		}
	}


	/**
	 * Second stage, run by the final-dialog wait. It stores the last dialog values, saves the real
	 * sample count, the timestamps and the id range, releases the sensor and opens the samples
	 * list.
	 */
	private void stopRecordingTestStep2() {
		completeLastTestSample();
		//Provo a fissare tutti i dati del test
		recordingTest.setSamplesCount(executedSamplesCounter);
		recordingTest.setStartTimestamp(startTime);
		recordingTest.setStopTimestamp(stopTime);
		recordingTest.setFirstId(firstSampleId);
		recordingTest.setLastId(lastSampleId);
		tdtrainerProviderUtils.updateTest(recordingTest);

		//Stop Sensor
		if(protocolHRMComunicationType == 1) { 
			if(tdSensorManager != null) {
				SensorManagerFactory.releaseSystemSensorManager();
				tdSensorManager = null;
			}
		} else if (protocolHRMComunicationType == 2) {
			if (bltLEHRMController != null) {
				bltLEHRMController.stopSensor();
				bltLEHRMController = null;
			}
		} else if (protocolHRMComunicationType == 3) {
			if (antPlusHeartRateManager != null) {
				antPlusHeartRateManager.stopHeartSensor();
				antPlusHeartRateManager = null;
			}
		}

		//NOTA: Lanciare l'activity solo alla fine di tutto cio' che deve fare
		Intent i = new Intent(activity, TestSamplesListActivity.class);
		i.putExtra("SourceActivity", "MainTest");
		i.putExtra("TestId", testId);
		activity.startActivity(i);
		activity.finish();
	}

	/**
	 * Only toggles whether heart readings are drawn. The dial background image is the same for
	 * both types.
	 */
	private void setTachimeterAppearance(int tachimeterType) {
		if(tachimeterType == 1) {
			isHeartrateTachimeterShown = true;
		} else {
			isHeartrateTachimeterShown = false;
		}
		tachimeterSopra.setBackgroundResource(R.drawable.tachimeter_empty_on);
	}

	/**
	 * Inserts the row for the sample that just ended. It is called after the counter is
	 * incremented, so the first row gets index 1. It also writes the dialog values from the
	 * previous pause onto the previous row.
	 */
	private void insertCompletedTestSample() {
		TestSample testSample = new TestSample();
		testSample.setSampleIndex(executedSamplesCounter);
		testSample.setSampleInterval(recordingTest.getSamplesDuration());
		testSample.setSampleValue(samplesValue);
		testSample.setSampleStep(recordingTest.getSamplesIncrement());
		testSample.setTestId(testId);
		Uri uri = tdtrainerProviderUtils.insertTestSample(testSample);
		// The new row id is the last path segment of the URI returned by the insert.
		long testSampleId = Long.valueOf(uri.getLastPathSegment());
		//Complete previous TestSample if necessary
		if(prevTestSampleId != -1 
				&& (insertedHeartrate != 0 
				|| insertedLacticAcid != 0)) {
			TestSample prevTestSample = tdtrainerProviderUtils.getTestSample(prevTestSampleId);
			prevTestSample.setHeartrate(insertedHeartrate);
			prevTestSample.setLacticAcid(insertedLacticAcid);
			tdtrainerProviderUtils.updateTestSample(prevTestSample);
		}
		prevTestSampleId = testSampleId;
		//FirstId
		if(firstSampleId ==-1) {
			firstSampleId = testSampleId;
		}
		//LastId
		lastSampleId = testSampleId;
	}

	/**
	 * Writes the final pause's dialog values onto the last row, because no later insert will do
	 * it.
	 */
	private void completeLastTestSample() {
		if(prevTestSampleId != -1 
				&& (insertedHeartrate != 0
				|| insertedLacticAcid != 0)) {
			TestSample prevTestSample = tdtrainerProviderUtils.getTestSample(prevTestSampleId);
			prevTestSample.setHeartrate(insertedHeartrate);
			prevTestSample.setLacticAcid(insertedLacticAcid);
			tdtrainerProviderUtils.updateTestSample(prevTestSample);
		}
	}

	/**
	 * Receives the dialog values on the UI thread. The clock also calls it with empty strings when
	 * an open pause has no visible dialog. Empty strings become 0, and the target dial is redrawn
	 * for the already incremented samplesValue.
	 */
	private synchronized void communicationDialogToActivity(String laconinData, String heartrateData) {
		isDialogPressed = true;
		insertedLacticAcid = !laconinData.isEmpty()? Float.parseFloat(laconinData) : 0 ;
		insertedHeartrate = !heartrateData.isEmpty()? Integer.parseInt(heartrateData) :  0 ;
		updateTargetTachimeter();	
	}

	/**
	 * Redraws the target dial for the current samplesValue. The inner target is inset exactly 1/7
	 * here, without the 5-pixel shift used in onWindowFocusChanged.
	 */
	private synchronized void updateTargetTachimeter() {
		if(testType == 2) {
			tachimeterInternalTarget.setDimension(Math.round((tachimeterSopra.getWidth()/7.0F)), Math.round((tachimeterSopra.getHeight()/7.0F)), 
					Math.round(tachimeterSopra.getWidth()*6/7.0F), Math.round(tachimeterSopra.getHeight()*6/7.0F));
			tachimeterInternalTarget.updateInternalTargetTachimeter(samplesValue, 0);
			tachimeterInternalTarget.setBackgroundColor(getResources().getColor(R.color.transparent));
			tachimeterInternalTarget.invalidate();
		} else {
			tachimeterExternalTarget.setDimension(BORDER, BORDER, tachimeterSopra.getWidth() - BORDER, tachimeterSopra.getHeight() + (BORDER + BORDER));
			tachimeterExternalTarget.updateExternalTachimeter(measureUnits==1 ? (float)(samplesValue*2.23693629) : (float)(samplesValue*3.6), 
					measureUnits, true);
			tachimeterExternalTarget.setBackgroundColor(getResources().getColor(R.color.transparent));
			tachimeterExternalTarget.invalidate();
		}		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates an empty menu, so the action bar holds only the Up button.
		getSupportMenuInflater().inflate(R.menu.empty, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Up deletes the test like Back does. The action bar is hidden while recording, so this
		// happens only outside a recording.
		case android.R.id.home:
			//This ID represents the Home or Up button. In the case of this activity, the Up button is shown. 
			backActivity();
			break;
		default: 
			break;
		}
		return false;
	}

	/**
	 * Checkpoints are symmetric around the centre 50 and must be reached in order, in either
	 * direction. For example, dragging right passes 55, then 65, then 75, and releasing above 80
	 * unlocks. Programmatic changes are ignored.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if(fromUser && ((progress >= 40 && progress < 50) || (progress > 50 && progress <= 60))) {
			isFirstCheckpointDone = true;
		} else if(fromUser && isFirstCheckpointDone && ((progress >= 30 && progress < 40) || (progress > 60 && progress <= 70))) {
			isSecondCheckpointDone = true;
		} else if(fromUser && isSecondCheckpointDone && ((progress >= 20 && progress < 30) || (progress > 70 && progress <= 80))) {
			isAllCheckpointDone = true;
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		sbLocker = seekBar;
		if(isScreenLocked 
				&& isAllCheckpointDone 
				&& !isCountdown
				&& (seekBar.getProgress()>80 
				|| seekBar.getProgress()<20)) {
			Log.i(TAG, "Schermo sbloccato!");
			seekBar.setProgress(50);
			isFirstCheckpointDone = false;
			isSecondCheckpointDone = false;
			isAllCheckpointDone = false;
			if(isRecording) {
				// Shows the STOP image while recording and REC otherwise.
				unlockScreen(SHOW_STOP_BUTTON);
			} else {
				unlockScreen(SHOW_REC_BUTTON);
			}
		} else {
			seekBar.setProgress(50);
		}
	}

	/**
	 * Hides REC/STOP and shows the slider. The max goes 0 then 100 and the progress 0 then 50,
	 * leaving a 0–100 bar centred where the checkpoint ranges expect it.
	 */
	private void lockScreen() {
		isScreenLocked = true;
		btnRecStop.setVisibility(View.INVISIBLE);
		sbLocker.setVisibility(View.VISIBLE);

		//Setto il thumb iniziale in modo da conferire una giusta grandezza
		Drawable thumb = getResources().getDrawable(R.drawable.btn_locker_standard);
		// The thumb gets explicit bounds at its intrinsic size before it is set on the bar.
		thumb.setBounds(new Rect(0, 0, thumb.getIntrinsicWidth(), thumb.getIntrinsicHeight()));
		sbLocker.setThumb(thumb);
		sbLocker.setMax(0);
		sbLocker.setMax(100);
		sbLocker.setProgress(0);
		//Impongo il centratura
		sbLocker.setProgress(50);

		//Entrambi i lock sono visibili
		btnLockUnlockSx.setVisibility(View.VISIBLE);
		btnLockUnlockSx.setImageResource(R.drawable.device_access_not_secure);
		btnLockUnlockDx.setVisibility(View.VISIBLE);
		btnLockUnlockDx.setImageResource(R.drawable.device_access_not_secure);
	}

	/**
	 * Shows REC/STOP and hides the slider. The lock icons stay hidden during a pause, so locking
	 * is blocked until recording resumes.
	 */
	private void unlockScreen(int btnImageType) {
		isScreenLocked = false;

		//The rec button is always visibile
		btnRecStop.setVisibility(View.VISIBLE);
		if(btnImageType == SHOW_REC_BUTTON) {
			btnRecStop.setImageResource(R.drawable.btn_rec_full);
		} else {
			btnRecStop.setImageResource(R.drawable.btn_stop_flash_on);
		}
		sbLocker.setVisibility(View.INVISIBLE);
		if(!isRecordingPaused) {
			btnLockUnlockSx.setVisibility(View.VISIBLE);
			btnLockUnlockSx.setImageResource(R.drawable.device_access_secure);
			btnLockUnlockDx.setVisibility(View.VISIBLE);
			btnLockUnlockDx.setImageResource(R.drawable.device_access_secure);
		} else {
			btnLockUnlockSx.setVisibility(View.INVISIBLE);
			btnLockUnlockDx.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Countdown ticks every 28 ms on the UI thread. At slice 0 of each number it picks the colour
	 * and speaks the number if it is at most 10 or a multiple of 10, saying "go" at 0. A 10-second
	 * countdown ends after 11 × 37 = 407 ticks, about 11.4 s.
	 */
	private void launchTestingCountdownTask() {
		if(timeStartingTask == null) {
			timeStartingTask = new TimerTask() {
				@Override
				public void run() {
					handlerTimer.post(new Runnable() {
						@Override
						public void run() {                	
							if(counterSlice == 0 
									&& counterCountdown >= 0
									&& colorArray != null) {
								// For counts 10 down to 0, the colour index runs from length − 11
								// up to length − 1.
								color = getResources().getColor(colorArray[(colorArray.length-counterCountdown) - 1]);
								numberDim = 28;
								if(counterCountdown <= 10 
										|| counterCountdown%10 == 0) {
									if(counterCountdown != 0) {
										speakAnnouncement(Integer.toString(counterCountdown), true, true);
									}  else {
										speakAnnouncement(getString(R.string.various_go), true, true);
									}
								}
							} else if(counterSlice == 0 
									&& counterCountdown >= 0) {
								color = getResources().getColor(R.color.orangeBkg);								
								numberDim = 28;
								if(counterCountdown <= 10 
										|| counterCountdown%10 == 0) {
									if(counterCountdown != 0) {
										speakAnnouncement(Integer.toString(counterCountdown), true, true);
									}  else {
										speakAnnouncement(getString(R.string.various_go), true, true);
									}
								}
							}

							// After slice 36 the count drops by one and the slices restart at 0.
							if(counterSlice == 36) {
								counterSlice = 0;
								counterCountdown--;
							} else {
								counterSlice++;
							}

							// Past 0, the task cancels itself before starting recording, so
							// startRecordingTest runs once per countdown.
							if(counterCountdown < 0 
									&& !isRecording) {
								//Se si supera il tempo stabilito avvio automaticamente il test
								//Interrompo il TimerTask passato e devo avviare il test registrando
								if(timeStartingTask != null) {
									timeStartingTask.cancel();
									timeStartingTask = null;
									isCountdown = false;
								}
								startRecordingTest();
							} else {
								numberDim = numberDim + 2;
								tvCountdown.setTextSize(numberDim);
								if(counterCountdown != 0) {
									tvCountdown.setText((String.valueOf(counterCountdown)));
								} else {
									tvCountdown.setText(getString(R.string.various_go));
								}

								// Draws the countdown dial filled to the current slice in this
								// second's colour.
								tachimeterCountdown.updateTimer(counterSlice, color);	
								tachimeterCountdown.setBackgroundColor(getResources().getColor(R.color.transparent));
								tachimeterCountdown.invalidate();
							}
						}
					});
				};
			};
			//loop interval in milliseconds
			timer.schedule(timeStartingTask, 0, PLAYING_UPDATE_PERIOD);
		}
	}

	/**
	 * Stop confirmation every 250 ms. It alternates the STOP image until a second press sets
	 * isSecondStop, which confirms the stop. Without that press, after 20 ticks (5 s) the stop is
	 * cancelled and the lock icons return. A timed pause in the clock also cancels it.
	 */
	private void launchTestingStopTask() {
		if(timeStoppingTask == null) {
			timeStoppingTask = new TimerTask() {
				@Override
				public void run() {
					handlerTimer.post(new Runnable() {
						@Override
						public void run() {
							if(isSecondStop
									&& isRecording) {
								Log.i(TAG, "Stop recording: CONFERMATO!");
								isStopFlashing = false;
								isSecondStop = false;
								//Set default background on rec button
								btnRecStop.setImageResource(R.drawable.btn_rec_full);
								if(timeStoppingTask != null) {
									timeStoppingTask.cancel();
									timeStoppingTask = null;
								}	
								stopRecordingTestStep1();
							} else if((counterStop*STOPPING_UPDATE_PERIOD)/1000 >= STOP_CONFIRMATION_TIME) {
								Log.i(TAG, "Stop recording: ANNULLATO!");
								isStopFlashing = false;
								isSecondStop = false;
								//Set default background on rec button
								btnRecStop.setImageResource(R.drawable.btn_stop_flash_on);
							btnLockUnlockSx.setVisibility(View.VISIBLE);
							btnLockUnlockDx.setVisibility(View.VISIBLE);
								if(timeStoppingTask != null) {
									timeStoppingTask.cancel();
									timeStoppingTask = null;
								}
							} else {
								//Set toggle background on rec button
								if(counterStop%2 == 0) {
									btnRecStop.setImageResource(R.drawable.btn_stop_flash_off);
								} else { 
									btnRecStop.setImageResource(R.drawable.btn_stop_flash_on);
								}
								counterStop++;
							}
						}
					});
				};
			};
			//loop interval in milliseconds
			timer.schedule(timeStoppingTask, 0, STOPPING_UPDATE_PERIOD);
		}
	}

	/**
	 * Recording clock, once per second on the UI thread. While running, it updates the time and
	 * detects sample ends. While paused, it counts pause seconds, or waits for the dialog in an
	 * open pause. When recording ends, it cancels itself.
	 */
	private void launchRecordingTimeTask() {
		if(timeRecordingTask == null) {
			timeRecordingTask = new TimerTask() {
				@Override
				public void run() {
					handlerTimer2.post(new Runnable() {
						@Override
						public void run() {
							if(isRecording
								&& testId != -1) {
								if(!isRecordingPaused) {
								//Chiudo il dialog dei valori
								if(samplesPause != 0 
										&& conconiValuesDialog != null
										&& conconiValuesDialog.isAdded()) {
									conconiValuesDialog.dismiss();
								} else if(samplesPause != 0 
										&& maderValuesDialog != null
										&& maderValuesDialog.isAdded()) {
									maderValuesDialog.dismiss();
								}
								// For example, now = 1000, startTime = 700 and totalPausedTime =
								// 40 give a shown time of 260 s.
								totalTime = SystemUtils.getCurrentTimeSecs() - startTime - totalPausedTime;
								String cronoTime = StringUtils.formatCronoTime(totalTime);							
								tvTimer.setText(cronoTime);
								// A sample ends each time the elapsed time, with pauses excluded,
								// reaches a multiple of samplesDuration. For example, 60 s samples
								// end at 60, 120 and 180. samplesDuration must be nonzero or the
								// division throws. A totalTime of 0 is excluded so the first tick is
								// never a boundary.
								if((totalTime != 0) 
										&& totalTime/samplesDuration > executedSamplesCounter) {
									//SAMPLE COMPLETATO
									//incremento indice sample
									executedSamplesCounter++;
									Log.d(TAG, "Completato il test sample: " + executedSamplesCounter);
									//setto il flag di pausa
									if(samplesPause != 0) {
										isRecordingPaused = true;										
										if(isStopFlashing) {
											isStopFlashing = false;
											isSecondStop = false;
											if(timeStoppingTask != null) {
												timeStoppingTask.cancel();
												timeStoppingTask = null;
											}
										}
										tvTimer.setTextColor(getResources().getColor(R.color.orange));
									}
									//Salvo i dati del precedente TestSample
									insertCompletedTestSample();
									// Values are cleared after being written to the previous row,
									// so each pause starts empty.
									insertedLacticAcid = 0;
									insertedHeartrate = 0;
									//setto il nuovo valore
									samplesValue += recordingTest.getSamplesIncrement();
									// The last planned sample ends the test with isTestComplete
									// set, so stopping leads to the final dialog instead of a
									// reset.
									if(executedSamplesCounter == samplesNumber) {
										//E' ora di concludere
										Log.d(TAG, "Test concluso per raggiungimento del limite massimo di samples!");
										executeVoiceAnnouncement(MSG_TEST_COMPLETED, 0);
										isTestComplete = true;
										stopRecordingTestStep1();
									} else {
										//Siamo ancora in test perche' non si ha ancora raggiunto il numero massimo di samples
										//se ho raggiunto un numero accettabile di test samples posso segnalare tutto
										if(executedSamplesCounter >= 5
												&& !isTestComplete) {
											Log.d(TAG, "Test ha raggiunto un numero sufficiente di samples!");
											isTestComplete = true;
										}
										
										//Visualizzo i dati riguardanti il prossimo Test sample anche se poi tocchera' alla pausa
										executeVoiceAnnouncement(MSG_SAMPLE_COMPLETED, 0);
										executeVoiceAnnouncement(MSG_SAMPLE_INFO, 0);
										tvTestSamplesCount.setText((executedSamplesCounter + 1) + " " + getString(R.string.test_sample_number) + " " + samplesNumber);									
										//Apro il dialog dei valori
										if(isAppForeground 
												&& powerManager.isScreenOn()) {
											FragmentManager fm = getSupportFragmentManager();
											FragmentTransaction ft = fm.beginTransaction();
											Fragment prev = fm.findFragmentByTag("dialog");
											if (prev != null) {
												ft.remove(prev);
											}
											ft.addToBackStack(null);
											// Create and show the dialog.
											if(testMode == 2) {
												maderValuesDialog = new TestSampleValuesMaderDialog();
												maderValuesDialog.passData((MainTestActivity) activity);
												maderValuesDialog.show(ft, "dialog");
											} else {
												conconiValuesDialog = new TestSampleValuesConconiDialog();
												conconiValuesDialog.passData((MainTestActivity) activity);
												conconiValuesDialog.show(ft, "dialog");
											} 
										}  else {
											if(samplesPause == -1) {
												//Con dialog in secondo piano e Pausa sample a -1, faccio questo
												communicationDialogToActivity("", "");
											}
										}
									}
								}
								} else {
									//Pause without time limit: ready to continue once the dialog has been confirmed
									if(samplesPause == -1
											&& isDialogPressed
											&& !isReadyToContinue) {
										isReadyToContinue = true;
										unlockScreen(SHOW_REC_BUTTON);
									} else {
										//Count the paused time until the pause is over
										counterPausedTime++;
										// For a 30 s pause, the 30th paused tick clears the pause
										// and restores the white clock colour. That tick also
										// counts as paused time.
										if(counterPausedTime == samplesPause) {
											isRecordingPaused = false;										
											tvTimer.setTextColor(getResources().getColor(R.color.white1));
											counterPausedTime = 0;
											totalPausedTime++;
										} else {
											totalPausedTime++;
										}
									}
								}
							} else {
								//Not recording: stop the timer
								if(timeRecordingTask != null) {
									timeRecordingTask.cancel();
									timeRecordingTask = null;
								}
							}
						}
					});
				};
			};
			//loop interval of 1 second
			timer.schedule(timeRecordingTask, 0, 1000);
		}
	}

	/**
	 * Waits for the final dialog once per second. It waits about 10 s when the pause is -1 or 0,
	 * samplesPause seconds when positive, and ends early once the dialog is confirmed.
	 * stopRecordingTestStep2 runs before the cancel and finishes the activity.
	 */
	private void launchWaitingLastDialogTask() {
		if(timeWaitingLastDialogTask == null) {
			timeWaitingLastDialogTask = new TimerTask() {
				@Override
				public void run() {
					handlerTimer.post(new Runnable() {
						@Override
						public void run() {
							if((samplesPause == -1
									&& counterDialogExpiration >= 10)
									|| (samplesPause == 0
											&& counterDialogExpiration >= 10)
									|| isDialogPressed) {
								//E' l'ultimo Test sample
								if(timeWaitingLastDialogTask != null) {
									stopRecordingTestStep2();
									timeWaitingLastDialogTask.cancel();
									timeWaitingLastDialogTask = null;
								}
							} else if((samplesPause != -1
									&& samplesPause != 0
									&& counterDialogExpiration >= samplesPause)
									|| isDialogPressed) {
								//E' l'ultimo Test sample
								if(timeWaitingLastDialogTask != null) {
									stopRecordingTestStep2();
									timeWaitingLastDialogTask.cancel();
									timeWaitingLastDialogTask = null;
								}
							} else {
								counterDialogExpiration++;
							}
						}
					});
				};
			};
			//loop interval of 1 second
			timer.schedule(timeWaitingLastDialogTask, 0, 1000);
		}
	}

	/**********************
	 * TIMERTASK PER AVVERTIMENTO CAMBIO SOTTOSESSIONE ALLENAMENTO
	***********************/
	private void startFifteenSecondsPeriodicTask() {
		if(fifteenSecondsTask==null) {
			fifteenSecondsTask = new TimerTask() {
				@Override
				public void run() {
					if(!isRecordingPaused) {
						float currentSpeed = (float)speedBuffer.getAdvancedAverage();
						float minSpeed = samplesValue - THRESHOLD_HALF_WIDTH;
						float maxSpeed = samplesValue + THRESHOLD_HALF_WIDTH;
						if(currentSpeed < minSpeed) {
							// The offset from AudioUtils.computeThresholdError is passed on to the
							// tone as changeSign. The low tone is 600 and the high tone 1100.
							executeVoiceAnnouncement(MSG_SUBSESSION_MIN_SPEED_EXCEEDED, AudioUtils.computeThresholdError(currentSpeed, minSpeed, maxSpeed));
						} else if(currentSpeed > maxSpeed) {
							executeVoiceAnnouncement(MSG_SUBSESSION_MAX_SPEED_EXCEEDED, AudioUtils.computeThresholdError(currentSpeed, minSpeed, maxSpeed));
						}
					}
				}
			};
			timer.schedule(fifteenSecondsTask, 0, 15000);
		}
	}

	private void stopFifteenSecondsPeriodicTask() {
		if(fifteenSecondsTask!=null) {
			fifteenSecondsTask.cancel();
			fifteenSecondsTask = null;
		}
	}

	/**********************
	 * LOCATION
	***********************/
	private void registerLocationListener() {
		unregisterLocationListener();
		if(tdtLocationManager == null) {
			Log.e(TAG, "locationManager is null.");
			return;
		}
		try {
			tdtLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
		} catch (RuntimeException e) {
			e.printStackTrace();
			Log.e(TAG, "Could not register location listener.");
		}
	}

	private void unregisterLocationListener() {
		if(tdtLocationManager == null) {
			Log.e(TAG, "locationManager is null.");
			return;
		}
		tdtLocationManager.removeUpdates(locationListener);
	}

	/**
	 * Runs on the executor thread. A fix is dropped if it is null, arrives when not recording, is
	 * invalid or incomplete, is less accurate than minRequiredAccuracy (for example 20 m against
	 * 15 m), or is not newer than the last accepted fix.
	 */
	private void onTestLocationChangedAsync(Location location) {
		Log.d(TAG, "Called the onTestLocationChangedAsync method!");
		try {
			if (location == null) {
				Log.w(TAG, "WARNING: Ignore onTestLocationChangedAsync. Location is null.");
				return;
			}

			if(!isRecording) {
				Log.w(TAG, "WARNING: Ignore onTestLocationChangedAsync. Not recording.");
				return;
			}

			if(!LocationUtils.isValidLocation(location)) {
				Log.w(TAG, "WARNING: Ignore onTestLocationChangedAsync. Location is invalid.");
				return;
			}

			if(!LocationUtils.isCompleteLocation(location)) {
				Log.w(TAG, "WARNING: Ignore onTestLocationChangedAsync. Location is incomplete.");
				return;
			}

			if(location.getAccuracy() > minRequiredAccuracy) {
				Log.w(TAG, "WARNING: Ignore onTestLocationChangedAsync. Poor accuracy.");
				return;
			}

			// lastLocation changes only when a fix is accepted, so rejected fixes never move the
			// freshness limit.
			if((lastLocation == null) 
					|| (lastLocation != null 
					&& location.getTime() > lastLocation.getTime())) {
				Log.d(TAG, "All checks went well! Inserting the new Location into buffer...");
				if(isFirstGpsLocation) {
					isFirstGpsLocation = false;
					executeVoiceAnnouncement(MSG_GPS_COUPLED, 0);
				}
				// The raw m/s speed goes into the buffer. The UI shows the buffer's advanced
				// average.
				speedBuffer.setNext(location.getSpeed());
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						double speedAverage = speedBuffer.getAdvancedAverage();
						// For example, a 5 m/s average becomes 18 km/h, or about 11.2 mph.
						float advSpeed = (float) (speedAverage * (measureUnits==0 ? 3.6 : 2.23693629));
						tachimeterExternal.updateExternalTachimeter(advSpeed, measureUnits, false);
						tachimeterExternal.setBackgroundColor(getResources().getColor(R.color.transparent));
						tachimeterExternal.invalidate();
						tvSpeedNow.setText(String.valueOf(Math.round(advSpeed))); 
					}
				});
				lastLocation = location;
			} else {
				Log.w(TAG, "WARNING: Ignore onTestLocationChangedAsync. Location is older or equal to the previous one.");
				return;
			}
		} catch (Error e) {
			e.printStackTrace();
			Log.e(TAG, "Error in onLocationChangedAsync");
			throw e;
		} catch (RuntimeException e) {
			e.printStackTrace();
			Log.e(TAG, "RuntimeException in onLocationChangedAsync");
			throw e;
		}
	}

	/**********************
	 * TEXT TO SPEECH
	***********************/
	@Override
	public void onInit(int status) {
		// Uses the device locale if the engine supports it and falls back to English otherwise.
		// The speech rate is 1.2.
		if (status == TextToSpeech.SUCCESS) {
			Locale locale = getResources().getConfiguration().locale;
			// Check if the locale is supported
			int result = tts.isLanguageAvailable(locale);
			if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
				// Language data is missing or the language is not supported.
				Log.e(TAG, "Unsupported speech language! Use English...");
				locale = Locale.ENGLISH;
			}
			tts.setLanguage(locale);
			// Set the speech rate. Returns ERROR or SUCCESS
			tts.setSpeechRate(1.2f);
			// Set listener to manage completed utterances
			tts.setOnUtteranceCompletedListener(utteranceListener);
		} else {
			Log.e(TAG, "TTS initialization failed!");
		}
	}

	/**
	 * Announcements are queued behind any speech in progress and skipped while a call is active.
	 * Standalone ones request transient, duck-allowed audio focus, which the completion listener
	 * gives back.
	 */
	private void speakAnnouncement(String announcement, boolean isPartOfFlow, boolean isHighPriority) {
		this.isPartOfFlow = isPartOfFlow;
		// Check if user wants to receive announcements 
		if(!isHighPriority) {
			// The voice-frequency preference defaults to 600. A value of 0 turns off low-priority
			// announcements.
			int voiceFrequency = PrefUtils.getInt(activity, R.string.voice_frequency_key, 600);
			if(voiceFrequency == 0 /*never*/) {
				return;
			}
		}

		if(!isSpeechAllowed) {
			Log.i(TAG, "Speech is not allowed at this time.");
			return;
		} else {
			if(!isPartOfFlow) {
				// Request audio focus for utterances that are not part of a flow
				int result = audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
				if(result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
					Log.w(TAG, "Failed to request audio focus.");
				}
			}
			// Setting the utterance id parameter is needed to make Android trigger the utterance completed listener
			HashMap<String, String> SPEECH_PARAMS = new HashMap<String, String>();
			SPEECH_PARAMS.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "not_used");
			tts.speak(announcement, TextToSpeech.QUEUE_ADD, SPEECH_PARAMS);
		}
	}

	/**
	 * Registers or, with LISTEN_NONE, removes the call-state listener. Nothing happens if no
	 * telephony service exists.
	 */
	protected void listenToPhoneState(PhoneStateListener listener, int events) {
		TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephony != null) {
			telephony.listen(listener, events);
		}
	}

	/**
	 * <p>Shows/Hides a notification showing that we are recording.</p>
	 * @param isShowing True if we are recording. False if not recording. 
	 */
	private void showRecordingNotification(boolean isShowing) {
		// Posts an ongoing group-summary notification that opens the launcher activity. On API 18
		// and 19 a second, non-summary notification in the same group is also posted. Hiding
		// cancels both ids.
		if(isShowing) {
			Intent notificationIntent = new Intent(getApplicationContext(), SplashActivity.class);
			notificationIntent.setAction(Intent.ACTION_MAIN);
			notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, 
					notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(this);

			// Notification
			NotificationCompat.Builder phoneBuilder = new NotificationCompat.Builder(this)
			.setSmallIcon(R.drawable.ic_launcher_notification)
			.setContentTitle(getString(R.string.application_name))
			.setContentText(getString(R.string.test_record_notification))
			.setContentIntent(contentIntent)
			.setGroup("GROUP")
			.setGroupSummary(true)
			.setOngoing(true);
			mNotificationManager.notify(1569874563, phoneBuilder.build());

			// WearNotification
			int sdk = Build.VERSION.SDK_INT;
			if(sdk >= Build.VERSION_CODES.JELLY_BEAN_MR2 
					&& sdk <= Build.VERSION_CODES.KITKAT) {
				NotificationCompat.Builder wearBuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_launcher_notification)
				.setContentTitle(getString(R.string.application_name))
				.setContentText(getString(R.string.test_record_notification))
				.setContentIntent(contentIntent)
				.setGroup("GROUP")
				.setGroupSummary(false);
				mNotificationManager.notify(1563467984, wearBuilder.build());
			}
		} else {
			NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(this);
			mNotificationManager.cancel(1569874563);
			mNotificationManager.cancel(1563467984);
		}
	}

	/**
	 * Toasts are posted to the UI thread, so the timer and executor threads can use this.
	 */
	public void showToastOnScreen(final String content, final int duration) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, content, duration).show();
			}
		});
	}

	/**
	 * Called from the UI thread, the timer thread and the executor thread. Speed tones are skipped
	 * while TTS is speaking. The test-completed message reuses the sample-completed strings.
	 */
	public void executeVoiceAnnouncement(int messageCode, int changeSign) {
		// A new SoundManager is created on every call.
		SoundManager soundManager = new SoundManager();	
		switch (messageCode) {
		case MSG_SUBSESSION_MIN_SPEED_EXCEEDED:
			showToastOnScreen(getString(R.string.screenmsg_subsess_min_speed_exceeded), Toast.LENGTH_LONG);
			if(!tts.isSpeaking()) {
				soundManager.playTone(600, changeSign);
			}
			break;
		case MSG_SUBSESSION_MAX_SPEED_EXCEEDED:	
			showToastOnScreen(getString(R.string.screenmsg_subsess_max_speed_exceeded), Toast.LENGTH_LONG);
			if(!tts.isSpeaking()) {
				soundManager.playTone(1100, changeSign);
			}
			break;
		case MSG_GPS_COUPLED:
			showToastOnScreen(getString(R.string.screenmsg_gps_coupled), Toast.LENGTH_LONG);
			speakAnnouncement(getString(R.string.voicemsg_gps_coupled), false, true);
			break;
		case MSG_SAMPLE_INFO:
			speakAnnouncement(createSampleInfoAnnouncement(), false, true);
			break;
		case MSG_SAMPLE_COMPLETED:
			showToastOnScreen(getString(R.string.screenmsg_test_sample_completed), Toast.LENGTH_LONG);
			speakAnnouncement(getString(R.string.voicemsg_test_sample_completed), false, true);
			break;
		case MSG_TEST_COMPLETED:
			showToastOnScreen(getString(R.string.screenmsg_test_sample_completed), Toast.LENGTH_LONG);
			speakAnnouncement(getString(R.string.voicemsg_test_sample_completed), false, true);
			break;
		default:
			break;
		}
	}

	/**
	 * Builds the spoken target. For type 2 it is the rounded watt value. Otherwise the m/s value
	 * is converted, for example 8.33 m/s gives round(29.99) = 30 km/h.
	 */
	private String createSampleInfoAnnouncement() {
		String message = "";
		if(recordingTest.getTestType() == 2) {
			message = getString(R.string.voicemsg_test_sample_info, Math.round(samplesValue)) + " " + getString(R.string.unit_watt_ext);
		} else {
			long voiceValue = (measureUnits==0 
					? (long) Math.round(samplesValue*3.6) 
							: (long) Math.round(samplesValue*2.23693629));
			message = getString(R.string.voicemsg_test_sample_info, voiceValue) + " " 
					+ (measureUnits == 0 ? getString(R.string.unit_kilometer_per_hour_ext) : getString(R.string.unit_mile_per_hour_ext));
		}
		return message;
	}

	/**
	 * Tells the user the unfinished test was restored to its start. The OK button only closes the
	 * alert.
	 */
	public void showTestResetAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.test_restored_title));
		builder.setMessage(getString(R.string.test_restored_text));
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				//NOOP
			}
		});
		builder.show();
	}

	/*****************************************
	 * ONE SECOND PERIODIC TASKS DEFINITION
	 *****************************************/
	private TimerTask heartrateReadingTask;

	/**
	 * Every second on the timer thread, it reads one heart value from the configured source, with
	 * -1 meaning no new value. A new value goes into the 3-value buffer, and the rounded average
	 * is drawn when the heart dial is active.
	 */
	private void startOneSecondPeriodicTask() {
		if(heartrateReadingTask == null) {
			heartrateReadingTask = new TimerTask() {
				@Override
				public void run() {
					//Marker value meaning no new reading is available
					long heartValue = -1;
					TDSensor.SensorState sensorState;	
					if(protocolHRMComunicationType == 1) {
						sensorState = TDSensor.SensorState.valueOf(getSensorState());	
						TDSensor.SensorDataSet sensorDataSet = getSensorDataSet();
						// For type 1, a value counts only if the data set is present, the sensor
						// state is not NONE, the heart rate is in the SENDING state, and the value
						// is not 255. Otherwise the tick is dropped.
						if(sensorDataSet != null
								&& sensorState != TDSensor.SensorState.NONE) {
							if(sensorDataSet.hasHeartRate() 
									&& sensorDataSet.getHeartRate().hasValue()
									&& sensorDataSet.getHeartRate().getState() == TDSensor.SensorState.SENDING
									&& sensorDataSet.getHeartRate().getValue() != 255) {
								heartValue = sensorDataSet.getHeartRate().getValue();
							} else {
								Log.d(TAG, "TDSensor data not valid");
								return;
							}
						}
					} else if (protocolHRMComunicationType == 2) {
						if(bltLEHRMController == null) {
							return;
						} else {
							sensorState = TDSensor.SensorState.valueOf(bltLEHRMController.getSensorState().getNumber());
							if(sensorState != TDSensor.SensorState.NONE
									&& bltLEHRMController.isNewHeartValueAvailable()) {
								heartValue = Long.valueOf(bltLEHRMController.getHeartrateValue());
								bltLEHRMController.setNewHeartValueAvailable(false);
							}
						}
					} else if (protocolHRMComunicationType == 3) {
						if(antPlusHeartRateManager == null) {
							return;
						} else {
							sensorState = TDSensor.SensorState.valueOf(antPlusHeartRateManager.getSensorState().getNumber());
							if(sensorState != TDSensor.SensorState.NONE
									&& antPlusHeartRateManager.isNewHeartValueAvailable()) {
								heartValue = antPlusHeartRateManager.getHeart();
								antPlusHeartRateManager.setNewHeartValueAvailable(false);
							}
						}
					} else {
						sensorState = TDSensor.SensorState.NONE;
					}

					if(sensorState != TDSensor.SensorState.NONE
							&& heartValue != -1) {
						heartrateBuffer.setNext(heartValue);
						Log.i(TAG, "Update heartrate measurement: " + heartrateBuffer.getAverage());
						if(isHeartrateTachimeterShown) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									int roundedValue = (int) Math.round(heartrateBuffer.getAverage());
									tachimeterInternal.updateInternalTachimeter(roundedValue, 1);
									tachimeterInternal.setBackgroundColor(getResources().getColor(R.color.transparent));
									tachimeterInternal.invalidate();
									tvPowerHeartNow.setText(String.valueOf(roundedValue));
								}
							});
						}
					}
				}
			};
			timer.schedule(heartrateReadingTask, 0, 1000);
		}
	}

	private void stopOneSecondPeriodicTask() {
		if(heartrateReadingTask != null) {
			heartrateReadingTask.cancel();
			heartrateReadingTask = null;
		}
	}

	/**
	 * Returns null when the type-1 manager is missing, disabled or holds no valid data set.
	 */
	private TDSensor.SensorDataSet getSensorDataSet() {
		return (tdSensorManager == null || !tdSensorManager.isEnabled() || !tdSensorManager.isSensorDataSetValid()
				? null
						: tdSensorManager.getSensorDataSet());		
	}

	/**
	 * Reports NONE's number when the type-1 manager has not been obtained.
	 */
	public int getSensorState() {
		return (tdSensorManager == null
				? TDSensor.SensorState.NONE.getNumber()
						: tdSensorManager.getSensorState().getNumber());
	}

	//Click Implementations
	public void onClick_btnRecStopTest(View v) {
		if(!isScreenLocked 
				&& isDialogPressed 
				&& isRecordingPaused
				&& isReadyToContinue) {
			// Resuming shows STOP, locks the screen and ends the open pause. The current second is
			// added to the paused total.
			btnRecStop.setImageResource(R.drawable.btn_stop_flash_on);
			lockScreen();

			isReadyToContinue = false;
			isDialogPressed = false;
			isRecordingPaused = false;										
			tvTimer.setTextColor(getResources().getColor(R.color.white1));
			counterPausedTime = 0;
			totalPausedTime++;
		} else if(!isScreenLocked 
				&& !isRecording) {
			Log.i(TAG, "Avvio il countdown.");
			//START BUTTON PRESSED
			if(testId == -1) {
				Toast.makeText(activity, R.string.test_no_defined, Toast.LENGTH_SHORT).show();
			} else {
				Test startingTest = tdtrainerProviderUtils.getTest(testId);
				if(startingTest.getTestLocation() == 2) {
					LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE); 
					// Outdoor tests need the GPS provider enabled. Otherwise a settings alert is
					// shown and nothing starts.
					boolean isGPSEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
					if(!isGPSEnabled) {
						Log.e(TAG, "GPS controller not active. Recording aborted!");
						DialogUtils.showGpsSettingsAlert(activity);
						return;
					}
				}
				//Check battery charge
				int batteryLevel = SystemUtils.getCurrentBatteryLevel(activity);
				// A level of -1 is let through. For example, 14 blocks the start and 15 allows it.
				if(batteryLevel < 15 && batteryLevel != -1) {
					Log.e(TAG, "Not enough battery charge. Recording aborted!");
					DialogUtils.showLowBatteryAlert(activity);
				} else {
					//Start countdown
					isCountdown = true;
					lockScreen();
					tvTimer.setVisibility(View.INVISIBLE);
					tvTestSamplesCount.setVisibility(View.INVISIBLE);
					tvTestType.setVisibility(View.INVISIBLE);

					layExtraData.setVisibility(View.INVISIBLE);
					// The longer-countdown preference gives 60 s in orange. The default is 10 s
					// coloured from the colour array.
					if(PrefUtils.getBoolean(activity, R.string.settings_longer_countdown_enabled_key, false)) {
						counterCountdown = 60;
						colorArray = null;
					} else {
						counterCountdown = 10;
						colorArray = Constants.colorArray11;
					}
					counterSlice = 0;

					//show countdown texts
					tvCountdown.setVisibility(View.VISIBLE);
					//Fill tachimeter countdown
					tachimeterCountdown.setVisibility(View.VISIBLE);
					//START COUNTDOWN
					//Faccio partire GPS si controllo SPEED
					if(startingTest.getTestLocation() == 2) {
						// GPS starts with the countdown, but fixes are used only once
						// startRecordingTest has created the executor.
						registerLocationListener();
						Log.d(TAG, "Location listener started...");
					}

					//REQUEST AUDIO FOCUS
					int result = audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
					if(result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
						Log.w(TAG, "Failed to request audio focus.");
					}

					isFirstGpsLocation = true;

					launchTestingCountdownTask();
				}
			}
		} else if(!isScreenLocked
				&& isRecording
				&& !isStopFlashing) {
			//Start flashing del testo STOP
			Log.i(TAG, "Stop recording: flashing!");
			counterStop = 0;
			// The first STOP press starts a 5-second window and hides the lock icons.
			isStopFlashing = true;
			btnLockUnlockSx.setVisibility(View.INVISIBLE);
			btnLockUnlockDx.setVisibility(View.INVISIBLE);
			launchTestingStopTask();
		} else if(!isScreenLocked
				&& isRecording 
				&& isStopFlashing) {
			//STOP FINALE
			Log.i(TAG, "Stop recording: received second stop...");
			//Set default background on rec button
			btnRecStop.setImageResource(R.drawable.btn_rec_full);
			// The stop task sees this flag on its next tick and calls stopRecordingTestStep1.
			isSecondStop = true;
		}	
	}

	/**
	 * Both lock icons share this handler, which only locks an unlocked screen.
	 */
	public void onClick_btnLockUnlockDxSxTest(View v) {
		if(!isScreenLocked) {
			lockScreen();
		}
	}

	/**
	 * Non-cancellable dialog for a Conconi test, asking only for heart rate. Values above 220 or
	 * below 30 are replaced by the limit and a toast is shown. An empty field is passed on and
	 * becomes 0.
	 */
	public static class TestSampleValuesConconiDialog extends DialogFragment {
		/**
		 * Set through passData and used only for the toast. The values go to the activity through
		 * getActivity.
		 */
		private MainTestActivity activity;
		private EditText txtHeartrate;

		public TestSampleValuesConconiDialog() {
			setCancelable(false);
		}

		@SuppressLint("InflateParams")
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Recreated by the system, passData was not called: the activity is taken again.
			if (savedInstanceState != null) {
				passData((MainTestActivity) getActivity());
			}
			final LayoutInflater layoutInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View layout = layoutInflater.inflate(R.layout.dialog_test_sample_values_conconi, null);
			//Inizializzo le EditText dell'interfaccia utente
			txtHeartrate = (EditText) layout.findViewById(R.id.dialogTestSampleValuesConconi_txtHeartrate);
			//Costruisco il dialog utente
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.set_test_sample_values);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					//Procedo a fare i controlli necessari prima di chiudere il dialog
					String heartrateData = txtHeartrate.getText().toString();
					if(!heartrateData.isEmpty()) {
						float value1 = Float.parseFloat(heartrateData);
						// For example, 250 becomes "220" and 25 becomes "30". A decimal inside the
						// range is passed on unchanged.
						if(value1 > 220) {
							heartrateData = String.valueOf(220);
							Toast.makeText(activity, R.string.various_wrong_entry, Toast.LENGTH_LONG).show();								
						} else if (value1 < 30) {
							heartrateData = String.valueOf(30);
							Toast.makeText(activity, R.string.various_wrong_entry, Toast.LENGTH_LONG).show();								
						}
					}
					((MainTestActivity) getActivity()).
					communicationDialogToActivity("", heartrateData);
					dialog.dismiss();
				}
			});
			builder.setView(layout);
			return builder.create();
		}	

		public void passData(MainTestActivity activity) {
			this.activity = activity;
		}
	}

	/**
	 * Non-cancellable dialog for a Mader test, asking for lactic acid and heart rate. Lactic acid
	 * is clamped to 1.0–25.0 and heart rate to 30–220, with one toast if anything was clamped.
	 */
	public static class TestSampleValuesMaderDialog extends DialogFragment {
		private MainTestActivity activity;
		private EditText txtHeartrate;
		private EditText txtLacticAcid;

		public TestSampleValuesMaderDialog() {
			setCancelable(false);
		}

		@SuppressLint("InflateParams")
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Recreated by the system, passData was not called: the activity is taken again.
			if (savedInstanceState != null) {
				passData((MainTestActivity) getActivity());
			}
			final LayoutInflater layoutInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View layout = layoutInflater.inflate(R.layout.dialog_test_sample_values_mader, null);
			//Inizializzo le EditText dell'interfaccia utente
			txtLacticAcid = (EditText) layout.findViewById(R.id.dialogTestSampleValuesMader_txtLacticAcid);
			txtHeartrate = (EditText) layout.findViewById(R.id.dialogTestSampleValuesMader_txtHeartrate);
			//Costruisco il dialog utente
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.set_test_sample_values);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					//Procedo a fare i controlli necessari prima di chiudere il dialog
					String lacticAcidData = txtLacticAcid.getText().toString();
					String heartrateData = txtHeartrate.getText().toString();
					boolean isDialogWrong = false; 
					if(!lacticAcidData.isEmpty()) {
						float value1 = Float.parseFloat(lacticAcidData);
						// For example, 0.5 becomes "1.0" and 30 becomes "25.0".
						if(value1 > 25.0F) {
							lacticAcidData = String.valueOf(25.0F);
							isDialogWrong = true;
						} else if (value1 < 1.0F) {
							lacticAcidData = String.valueOf(1.0F);
							isDialogWrong = true;
						}
					}

					if(!heartrateData.isEmpty()) {
						float value1 = Float.parseFloat(heartrateData);
						if(value1 > 220) {
							heartrateData = String.valueOf(220);
							isDialogWrong = true;
						} else if (value1 < 30) {
							heartrateData = String.valueOf(30);
							isDialogWrong = true;
						}
					}

					if(isDialogWrong) {
						Toast.makeText(activity, R.string.various_wrong_entry, Toast.LENGTH_LONG).show();								
					}
					
					((MainTestActivity) getActivity()).
					communicationDialogToActivity(lacticAcidData, heartrateData);
					dialog.dismiss();
				}
			});
			builder.setView(layout);
			return builder.create();
		}	

		public void passData(MainTestActivity activity) {
			this.activity = activity;
		}
	}
}
