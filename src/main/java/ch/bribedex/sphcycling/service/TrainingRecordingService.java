/*
 * Records a cycling training session as an Android background service. A session is either started
 * fresh through startNewTraining or rebuilt by autoresumeHangedRecording when the service is
 * recreated and preferences still name a recording session. GPS fixes arrive on the location
 * listener and are filtered on a single-thread executor. Accepted fixes are fed to
 * TrainingStatisticsUpdater and stored as samples when enough time has passed since the last
 * stored one, and each stored sample rewrites the session totals. Timer tasks post work to the
 * service Handler: one polls external sensors, checks thresholds and detects a still phone every 5
 * seconds, another advances subsessions every second. Much of the state is shared through
 * SharedPreferences: the change listener mirrors keys such as the recording session id, the pause
 * flag and the subsession state into fields, and this code raises stops and lap counts by writing
 * preference flags.
 */
package ch.bribedex.sphcycling.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import ch.bribedex.sphcycling.Log;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.activity.SplashActivity;
import ch.bribedex.sphcycling.content.Equipment;
import ch.bribedex.sphcycling.content.Path;
import ch.bribedex.sphcycling.content.PathPoint;
import ch.bribedex.sphcycling.content.Session;
import ch.bribedex.sphcycling.content.Subsession;
import ch.bribedex.sphcycling.content.TDSensor;
import ch.bribedex.sphcycling.content.TDTrainerLocation;
import ch.bribedex.sphcycling.content.TDTrainerProviderUtils;
import ch.bribedex.sphcycling.service.sensor.AntPlusCadenceManager;
import ch.bribedex.sphcycling.service.sensor.AntPlusHeartManager;
import ch.bribedex.sphcycling.service.sensor.AntPlusPowerManager;
import ch.bribedex.sphcycling.service.sensor.BluetoothLEControllerCadence;
import ch.bribedex.sphcycling.service.sensor.BluetoothLEControllerHRM;
import ch.bribedex.sphcycling.service.sensor.BluetoothLEControllerPWR;
import ch.bribedex.sphcycling.service.sensor.SensorManagerFactory;
import ch.bribedex.sphcycling.service.sensor.TDSensorManager;
import ch.bribedex.sphcycling.service.tasks.AnnouncementPeriodicTaskFactory;
import ch.bribedex.sphcycling.service.tasks.PeriodicTaskExecutor;
import ch.bribedex.sphcycling.stats.TrainingStatistics;
import ch.bribedex.sphcycling.stats.TrainingStatisticsUpdater;
import ch.bribedex.sphcycling.util.AudioUtils;
import ch.bribedex.sphcycling.util.DevelopmentTools;
import ch.bribedex.sphcycling.util.LocationUtils;
import ch.bribedex.sphcycling.util.PrefUtils;
import ch.bribedex.sphcycling.util.StringUtils;
import ch.bribedex.sphcycling.util.SystemUtils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Also receives accelerometer events, which are registered for the whole life of the service, and
 * pressure events, which are registered only when a barometer exists and the setting allows it.
 * Both are handled in onSensorChanged.
 */
public class TrainingRecordingService extends Service implements SensorEventListener {

    private static final String TAG = "SPH." + TrainingRecordingService.class.getSimpleName();
    /**
     * Period of the sensor task in seconds; it is multiplied by 1000 when scheduling. The abandon
     * repeat logic separately adds a literal 5000 ms per run, so the two values only agree while
     * this stays at 5.
     */
    private static final long SENSORS_UPDATE_PERIOD = 5L;

    /**
     * The 5-second task increments thresholdCheckCounter once per run, and the check fires when
     * counter * 5 reaches this value, i.e. on every 6th run (6 * 5 = 30).
     */
    private final int THRESHOLD_CHECK_PERIOD = 30;   //secondi
    private int thresholdCheckCounter = 0;

    /**
     * Epoch seconds at which the current subsession began. It is written through
     * updateSubsessionStartTime so that autoresume can read it back from preferences.
     */
    private long subsessionStartTime = 0;
    /**
     * Net running time of the current subsession, computed each second as now -
     * subsessionStartTime - subsessionTotalPauseTime.
     */
    private long subsessionCurrentDuration = 0;
    /**
     * Target length of the current subsession, taken from Subsession.getDurationExpected; when the
     * net duration reaches it, the 1-second task moves to the next subsession.
     */
    private long subsessionExpectedDuration = 0;
    /**
     * Seconds paused inside the current subsession. The preference listener adds each finished
     * pause to it, and it is persisted so that autoresume can restore it.
     */
    private int subsessionTotalPauseTime = 0;
    /**
     * Stays null except for session types 10 and 11. The 1-second task walks these ids in order,
     * and SignalsReceiver checks for null before using the list.
     */
    ArrayList<Long> subsIDsArrayList = null;  //raccoglitore di tutti gli id delle sottosessioni di una sessione
    private int subsessionsCounter = 0;  //contatore per sapere a che punto della lista indexOf sono con le subsessioni
    /**
     * Sample ids bounding the current subsession, with -1 meaning none stored yet.
     * insertNewLocation fills them, and they are written into the subsession when it ends.
     */
    private long firstSubsessionSampleId = -1;
    private long lastSubsessionSampleId = -1;
    //indica lo stato attuale di tempo della subsession, viene inizializzata nel start.
    private int subsessionState = 1;

    /**
     * Number of laps in a circuit (type 5) session, taken from the rounded session target; it
     * stays -1 for other types.
     */
    private int circuitLapsTotal = -1;
    /**
     * Lap number stored in every sample. For circuits it is the next lap to complete, starting at
     * 1; for subsession sessions it is -1.
     */
    private int circuitCurrentLap = 1;
    /**
     * One flag per lap, indexed by lap number - 1, so that the same lap number is never announced
     * twice.
     */
    private boolean[] circuitLapsDoneFlags;

    /**
     * Ghost totals cached by updateSessionStatistics; they are reloaded while the distance is 0 or
     * no ghost sample is known.
     */
    float ghostDistanceTot = 0;
    Location ghostLastLocation = null;
    // Gestione della pausa
    private boolean isRecordingPaused = false;
    /**
     * Epoch seconds when the current manual pause started, also persisted so that autoresume can
     * keep counting a pause that spans a restart.
     */
    private long pauseStartTimestamp = 0;
    /**
     * Total paused seconds for the whole session. It is stored in every sample so that autoresume
     * can take it from the last one.
     */
    private int cumulatedPastTimePauseAll = 0;
    /**
     * Pause time accumulated before the first valid GPS fix; it is frozen when that fix is
     * inserted.
     */
    private int cumulatedPastTimePausePreGps = 0;
    /**
     * Pause time since the last accepted fix. It is set back to 0 after every accepted location.
     */
    private int cumulatedPastTimePausePostGps = 0;

    /**
     * Sensors vars
     */
    private final int SENSOR_SAMPLING_RATE = 10;
    private SensorManager sensorManager = null;
    /**
     * Starting one below the sampling rate makes the very first accelerometer event pass the >= 10
     * test and be processed.
     */
    private int jumperAcc = SENSOR_SAMPLING_RATE - 1;
    /**
     * Low-pass filter state holding the gravity estimate per axis; it carries over between
     * processed events.
     */
    float[] gravity = new float[3];
    float[] linearAcceleration = new float[3];
    float altitudeFromPressure = 0;
    private boolean barometerExists = false;    // istanzio la flag del barometro
    private boolean barometerEnabled = false;    //istanzio la flag per la barometro abilitato

    /**
     * Logic vars:
     */

    private final int IGNORED_LOCATIONS_NUM = 5;
    private int ignoredLocationsCounter;
    /**
     * Distance in meters at which the next weather sync is requested, moved 15000 m ahead after
     * each sync.
     */
    private float nextWeatherUpdateDistance;
    /**
     * isSpeedFromCadenceEnabled is the user setting, while isSpeedFromCadenceAvailable latches
     * true once a cadence sensor has delivered a fresh speed value. Both, plus a connected cadence
     * sensor, are needed before GPS speed is replaced.
     */
    private boolean isSpeedFromCadenceEnabled = false;
    private boolean isSpeedFromCadenceAvailable = false;
    private Context context;
    /**
     * Used as the reference for the sampling interval: a new sample is stored only when enough
     * time separates the fix from this one.
     */
    private Location lastInsertedLocation; //ultima location salvata nel db, usata per l'intervallo di campionamento
    /**
     * Previous accepted fix. It is used for distance and time comparisons and as the source of
     * coordinates for stationary fixes.
     */
    private Location lastAcceptedLocation;
    /**
     * First accepted fix of the session, passed to the statistics updater as the reference for
     * elevation.
     */
    private Location firstAcceptedLocation;
    private TDTrainerProviderUtils tdtProviderUtils;
    private Equipment selectedEquipment;
    /**
     * A single Timer thread runs the location check, the 5-second task and the 1-second task. Each
     * task only posts its body to handler, so the real work runs on the Handler's thread.
     */
    private final Timer timer = new Timer();
    /**
     * Created during construction, so it is bound to the Looper of the thread that builds the
     * service; the timer tasks and the location check run their bodies there.
     */
    private final Handler handler = new Handler();
    private ServiceBinder binder = new ServiceBinder(this);
    /**
     * Index 0 to 4 stand for 25%, 50%, 75%, 95% and 100% of the distance target; index 4 is read
     * through length - 1.
     */
    private boolean[] isDistanceCheckpointNotified = new boolean[5];
    private boolean[] isCaloriesCheckpointNotified = new boolean[5];
    /**
     * Escalation flags for the still-phone alert at 1x, 2x and 3x ABANDON_CHECK_PERIOD. They are
     * cleared whenever the accelerometer shows motion.
     */
    private boolean isFirstMsgAppAbandonedNotified = false;
    private boolean isSecondMsgAppAbandonedNotified = false;
    private boolean isThirdMsgAppAbandonedNotified = false;
    /**
     * Time in milliseconds when the phone was first found still; 0 means it is currently moving.
     */
    private long timestampStartAppAbandoned = 0;
    private int ABANDON_CHECK_PERIOD = 300000;    //millisecondi (5 minuti)
    /**
     * Counts milliseconds after the third alert so that the alert repeats every
     * ABANDON_CHECK_PERIOD (300000 / 5000 = 60 task runs).
     */
    private int abandonPauseCounter = 0;   //millisecondi!!!!
    private boolean isOnAutomaticPause = false;   //stabilisce se segnalare la ripresa della sessione.
    /**
     * Consecutive stationary fixes. Automatic pause starts when this equals 4, and a moving fix
     * resets it.
     */
    private int automaticPauseLocationCounterOn = 0;  //quando si ferma per 4 punti consecutivi si facciamo diventare in pausa le registrazioni.
    /**
     * Consecutive moving fixes while automatically paused; the pause ends when this equals 5.
     */
    private int automaticPauseLocationCounterOff = 0;  //quando riparte per 5 punti consecutivi si facciamo ripartire la registrazione.
    private final int AUTOMATIC_PAUSE_LOCATION_NUM_ON = 4;
    private final int AUTOMATIC_PAUSE_LOCATION_NUM_OFF = 5;
    private boolean isOnSubsessionPause = false;   //stabilisce se segnalare la ripresa della sessione tra due sottosessioni.

    /**
     * Mirrors the recording_session_id preference, and -1 means not recording. It is refreshed by
     * the preference listener, so writing the preference is what changes it.
     */
    private long recordingSessionId;
    private long recordingSubsessionId;
    private Subsession recordingSubsession;

    /**
     * The account level
     */
    private int accountLevel;
    /**
     * The username
     */
    private String username;
    /**
     * Current session target
     */
    private float secondarySessionTarget;

    /**
     * Stats
     */
    private TrainingStatisticsUpdater trainingStatisticsUpdater;
    /**
     * Runs periodic voice announcements. It is restored in startRecording, updated after every
     * stored sample, and shut down at the end.
     */
    private PeriodicTaskExecutor voiceExecutor;

    /* Protocolli di comunicazione dei sensori */
    private int protocolHRMComunicationType;
    private int protocolCadenceComunicationType;
    private int protocolPowerComunicationType;

    /**
     * Sensor Manager for HRM
     */
    private TDSensorManager tdSensorManager;
    /**
     * Sensor Manager for BlueTooth Hrm
     */
    private BluetoothLEControllerHRM bltLEHRMController;
    /**
     * Sensor Manager for ANT Plus Hrm
     */
    private AntPlusHeartManager antPlusHeartRateManager;

    /**
     * Sensor Manager for BlueTooth Cadence
     */
    private BluetoothLEControllerCadence bltLECadenceController;
    /**
     * Sensor Manager for ANT Plus Cadence
     */
    private AntPlusCadenceManager antPlusCadenceManager;

    /**
     * Sensor Manager for ANT PowerMeter
     */
    private AntPlusPowerManager antPlusPowerManager;

    /**
     * Sensor Manager for BlueTooth PowerMeter
     */
    private BluetoothLEControllerPWR bltLEPowerController;

    private SignalsReceiver signalsReceiver;
    /**
     * Broadcast action that makes the service repeat the announcement for the current subsession.
     */
    public static final String REPEAT_SUBSESSION_AUDIO = "repeat_subsession_audio1";

    /**
     * Replays announcement 25 with the current subsession position, the number of subsessions and
     * the subsession id read from preferences. It does nothing unless a subsession list has been
     * loaded.
     */
    private class SignalsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(REPEAT_SUBSESSION_AUDIO) && subsIDsArrayList != null) {
                propagateVoiceAnnouncement(25, (subsessionsCounter), subsIDsArrayList.size(), PrefUtils.getLong(context, R.string.recording_subsession_id_key, 0));
            }
        }
    }

    /**
     * Utilizza l'interfaccia LocationListener per implementare i metodi della classe LocationListener
     * in modo da poter ricevere updates della localizzazione
     */
    private final LocationListener locationListener = new LocationListener() {
        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        // Runs on the thread the location manager delivers on and only hands off. Submitting to
        // the single-thread executor keeps fixes in order and keeps database work off that thread.
        // Fixes are dropped when the manager disallows them or the executor has been shut down.
        public void onLocationChanged(final Location location) {
            if (tdtLocationManager != null && executorService != null && tdtLocationManager.isAllowed()) {
                if (!executorService.isShutdown() && !executorService.isTerminated()) {
                    // The fix time is replaced with the device clock, so later comparisons use the
                    // same clock as the pause and subsession timestamps.
                    location.setTime(SystemUtils.getCurrentTimeMillis());
                    executorService.submit(new Runnable() {
                        public void run() {
                            onLocationChangedAsync(location);
                        }
                    });
                }
            }
        }
    };

    private TDTrainerLocationManager tdtLocationManager;
    private Location circuitFinishLineLocation;
    /**
     * True while the rider is within 15 m of the finish line. A lap is counted only on the change
     * from false to true.
     */
    private boolean alreadyInsideFinishLineZone;

    /**
     * The listener is registered on this named preference file, so it only sees changes written
     * there.
     */
    private SharedPreferences sharedPreferences;
    /**
     * A null key means refresh every mirrored field; onCreate calls it that way once. Real key
     * changes update only the matching field.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener sharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key == null || key.equals(PrefUtils.getKey(context, R.string.recording_session_id_key))) {
                recordingSessionId = PrefUtils.getLong(context, R.string.recording_session_id_key);
            }
            if (key == null || key.equals(PrefUtils.getKey(context, R.string.recording_subsession_id_key))) {
                recordingSubsessionId = PrefUtils.getLong(context, R.string.recording_subsession_id_key);
                // Each time the subsession id changes, the Subsession object is reloaded from the
                // database. This is how the 1-second task sees the next subsession after it writes
                // the new id.
                recordingSubsession = tdtProviderUtils.getSubsession(recordingSubsessionId);
            }
            if (key == null || key.equals(PrefUtils.getKey(context, R.string.recording_paused_key))) {
                isRecordingPaused = PrefUtils.getBoolean(context, R.string.recording_paused_key, false);
                // Pause start and pause end are handled only on an actual change of the key, so
                // the null-key refresh from onCreate reads the flag without opening or closing a
                // pause.
                if (key != null && key.equals(PrefUtils.getKey(context, R.string.recording_paused_key))) {
                    if (isRecordingPaused) {
                        pauseStartTimestamp = SystemUtils.getCurrentTimeSecs();
                        PrefUtils.setLong(context, R.string.pause_start_timestamp_key, pauseStartTimestamp);
                    } else {
                        // Pause length in seconds: pausing at 1000 and resuming at 1090 gives 90,
                        // which is added to the session total, the subsession total and the
                        // post-GPS total.
                        final int pauseLenght = (int) ((SystemUtils.getCurrentTimeSecs() - pauseStartTimestamp));
                        cumulatedPastTimePauseAll += pauseLenght;
                        Log.d(TAG, "Total pause time during session increased: " + cumulatedPastTimePauseAll);

                        subsessionTotalPauseTime += pauseLenght;
                        // The subsession pause total is persisted so that autoresume can recompute
                        // the net subsession duration.
                        PrefUtils.setInt(context, R.string.recording_current_subsession_total_pause_key, subsessionTotalPauseTime);
                        Log.d(TAG, "Total pause time during current subsession increased: " + subsessionTotalPauseTime);

                        cumulatedPastTimePausePostGps += pauseLenght;
                        Log.d(TAG, "Post-GPS pause time during session increased: " + cumulatedPastTimePausePostGps);
                    }
                }
            }
            if (key == null || key.equals(PrefUtils.getKey(context, R.string.recording_current_subsession_state_key))) {
                // Default 1 when the key is absent, which leaves the time-based subsession advance
                // active.
                subsessionState = PrefUtils.getInt(context, R.string.recording_current_subsession_state_key, 1);
            }
            if (key == null || key.equals(PrefUtils.getKey(context, R.string.settings_profile_user_measure_units_key))) {
                int measureUnits = PrefUtils.getInt(context, R.string.settings_profile_user_measure_units_key, 0);
                voiceExecutor.setMeasureUnits(measureUnits);
            }
            if (key == null || key.equals(PrefUtils.getKey(context, R.string.voice_frequency_key))) {
                // Default 600 is passed to the voice executor when no frequency has been saved.
                voiceExecutor.setTaskFrequency(PrefUtils.getInt(context, R.string.voice_frequency_key, 600));
            }

            if (key == null || key.equals(PrefUtils.getKey(context, R.string.min_required_accuracy_key))) {
                // Default 15: fixes with a reported accuracy radius above this are dropped.
                minRequiredAccuracy = PrefUtils.getInt(context, R.string.min_required_accuracy_key, 15);
            }

            // Checked only on a real change of the key, never on the null refresh. A low-battery
            // flag leads to announcement 20 and the stop flag being raised.
            if (key != null && key.equals(PrefUtils.getKey(context, R.string.recording_low_battery_key))) {
                boolean lowBattery = PrefUtils.getBoolean(context, R.string.recording_low_battery_key, false);
                if (lowBattery) {
                    Log.w(TAG, "Not enough battery charge. Stopping recording!");
                    propagateVoiceAnnouncement(20, 0, 0, 0);
                    propagateStopRecording();
                }
            }
        }
    };

    /**
     * Holds a direct reference to the service for bound clients. The liveness and death-recipient
     * methods are overridden locally: "alive" means the reference is still set, and only one
     * recipient is kept.
     */
    static class ServiceBinder extends Binder {

        private TrainingRecordingService trainingRecordingService;
        private DeathRecipient deathRecipient;

        public ServiceBinder(TrainingRecordingService trackRecordingService) {
            this.trainingRecordingService = trackRecordingService;
        }

        /**
         * It is used for setting the service in listening mode
         */
        @Override
        public boolean isBinderAlive() {
            // Becomes false once detachFromService has cleared the reference during onDestroy.
            return trainingRecordingService != null;
        }

        @Override
        public boolean pingBinder() {
            return isBinderAlive();
        }

        /**
         * Registra il ricevitore
         */
        @Override
        public void linkToDeath(DeathRecipient recipient, int flags) {
            // Replaces any previously stored recipient; flags are ignored.
            this.deathRecipient = recipient;
        }

        /**
         * Desgistra il ricevitore
         */
        @Override
        public boolean unlinkToDeath(DeathRecipient recipient, int flags) {
            // Returns false after the service detached, so a client cannot unlink from a dead
            // binder.
            if (!isBinderAlive()) {
                return false;
            }

            this.deathRecipient = null;
            return true;
        }

        /**
         * Pubblica alle interfacce del servizio la disattivazione del ricevitore
         */
        private void detachFromService() {
            // Called from onDestroy: the reference is cleared first so that isBinderAlive reports
            // false to the recipient when it is notified.
            trainingRecordingService = null;
            attachInterface(null, null);
            if (deathRecipient != null) {
                deathRecipient.binderDied();
            }
        }

        /**
         * Ottiene l'interfaccia del servizio ascoltato
         */
        TrainingRecordingService getService() {
            // Returns null once the service has been destroyed, so callers holding the binder must
            // check.
            return trainingRecordingService;
        }
    }

    /**
     * ExecutorSevice for saving trackpoints to the data base
     */
    private ExecutorService executorService;

    /**
     * False until the first fix of the session is inserted. On autoresume it is true when the
     * session already has a first sample id.
     */
    private boolean currentSessionHasLocation;

    private int minRequiredAccuracy;

    /**
     * Gestore dell'alimentazione
     */
    private PowerManager.WakeLock wakeLock;
    private TimerTask updateSensorsTask;
    private TimerTask updateSubsessionDurationTask;

    /**
     * Order matters here: tdtProviderUtils and voiceExecutor must exist before the preference
     * listener is primed, because its null-key path loads a Subsession and configures the voice
     * executor.
     */
    @Override
    public void onCreate() {
        Log.i(TAG, "SERVIZIO DI REGISTRAZIONE CREATO!");

        super.onCreate();
        context = this;

        tdtProviderUtils = TDTrainerProviderUtils.Factory.get(this);
        tdtLocationManager = new TDTrainerLocationManager(this);

        voiceExecutor = new PeriodicTaskExecutor(this, new AnnouncementPeriodicTaskFactory());
        executorService = Executors.newSingleThreadExecutor();

        sharedPreferences = getSharedPreferences("SettingsActivity", Context.MODE_PRIVATE);
        sharedPreferences.registerOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);
        // Primes every mirrored field, including recordingSessionId, which the autoresume lookup
        // below depends on.
        sharedPreferenceChangeListener.onSharedPreferenceChanged(sharedPreferences, null);

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // The accelerometer stays registered for the whole life of the service, feeding the
        // still-phone detection in the 5-second task.
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);

        // Istanzio la flag per il barometro al valore effettivo
        barometerExists = getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_BAROMETER);
        // Istanzio la flag per la voce barometro prima che comincino le registrazioni
        barometerEnabled = PrefUtils.getBoolean(context, R.string.settings_barometer_enabled_key, barometerExists);
        // Attivo il barometro
        if (barometerExists && barometerEnabled) {
            // Pressure readings are converted to altitude in onSensorChanged and replace GPS
            // altitude for accepted fixes.
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE), SensorManager.SENSOR_DELAY_FASTEST);
        }
        if (signalsReceiver == null) {
            signalsReceiver = new SignalsReceiver();
        }
        registerReceiver(signalsReceiver, new IntentFilter(REPEAT_SUBSESSION_AUDIO));

        // Setup the location listener which will be fired every minute in case it fails to setup the location listener
        timer.schedule(checkLocationListener, 0, (long) 60 * 1000);

        // Controllo se ci sono training in sospeso per autoresume
        Session lastSession = tdtProviderUtils.getSession(recordingSessionId);
        if (lastSession != null) {
            autoresumeHangedRecording(lastSession);
        } else {
            // No session is being recorded, so the stored pause, target, paused flag and
            // subsession start are cleared before a new start.
            PrefUtils.setLong(context, R.string.pause_start_timestamp_key, 0);
            PrefUtils.setFloat(context, R.string.recording_secondary_target_key, 0);
            PrefUtils.setBoolean(context, R.string.recording_paused_key, false);
            PrefUtils.setLong(context, R.string.recording_current_subsession_start_time_key, 0);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; onCreate then
        // resumes any session left in preferences.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Tears down in this order: foreground notification, preference listener, timer tasks and
     * timer, GPS, receiver, voice executor, every sensor controller whatever its protocol, the
     * binder, the wake lock, the executor, the accelerometer and barometer.
     */
    @Override
    public void onDestroy() {
        showNotification(false);

        sharedPreferences.unregisterOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);
        checkLocationListener.cancel();
        checkLocationListener = null;
        stopFiveSecondsPeriodicTask();

        if (recordingSubsessionId != -1) {
            stopOneSecondPeriodicTask();
        }

        // A cancelled Timer cannot schedule again, and the field is final, so this service
        // instance cannot restart recording after onDestroy.
        timer.cancel();
        timer.purge();

        unregisterLocationListener();

        if (signalsReceiver != null) {
            unregisterReceiver(signalsReceiver);
        }

        if (voiceExecutor != null) {
            try {
                voiceExecutor.shutdown();
            } finally {
                voiceExecutor = null;
            }
        }

        if (tdSensorManager != null) {
            SensorManagerFactory.releaseSystemSensorManager();
            tdSensorManager = null;
        }

        if (bltLEHRMController != null) {
            bltLEHRMController.stopSensor();
            bltLEHRMController = null;
        }
        if (antPlusHeartRateManager != null) {
            antPlusHeartRateManager.stopHeartSensor();
            antPlusHeartRateManager = null;
        }

        if (bltLECadenceController != null) {
            bltLECadenceController.stopSensor();
            bltLECadenceController = null;
        }
        if (antPlusCadenceManager != null) {
            antPlusCadenceManager.stopCadenceSensor();
            antPlusCadenceManager = null;
        }

        if (antPlusPowerManager != null) {
            antPlusPowerManager.stopPowerSensor();
            antPlusPowerManager = null;
        }
        if (bltLEPowerController != null) {
            bltLEPowerController.stopSensor();
            bltLEPowerController = null;
        }

        tdtProviderUtils = null;

        tdtLocationManager.close();
        tdtLocationManager = null;

        binder.detachFromService();
        binder = null;

        releaseWakeLock();

        executorService.shutdown();

        sensorManager.unregisterListener(this);

        Log.i(TAG, "SERVIZIO DI REGISTRAZIONE DISTRUTTO!");

        super.onDestroy();
    }

    protected void startForegroundService(Notification notification) {
        // Notification id 1 is the ongoing recording notification; stopForegroundService removes
        // it with stopForeground(true).
        startForeground(1, notification);
    }

    protected void stopForegroundService() {
        stopForeground(true);
    }

    /**
     * The argument must use the same unit as pauseStartTimestamp, which is stored in epoch
     * seconds. Example: 120 s accumulated and paused since 1000, called with 1030, gives 150.
     */
    public long getUpdatedTotalTimePause(long currentTms) {
        /** In pausa: restituisco il tempo passato in pausa finora */
        if (isRecordingPaused) {
            return cumulatedPastTimePauseAll + (currentTms - pauseStartTimestamp);
        }
        /** Non in pausa: restituisco lo stesso tempo della volta precedente */
        return cumulatedPastTimePauseAll;
    }

    /**
     * Starts a new session (Free, Distance, Time, Calories, Circuit, Automatic, Manual)
     *
     * @return the id of the started session, -1 if it was not started
     */
    public long startNewTraining(int selectedSessionType, long selectedSessionId, long selectedPathId, float selectedSessionTarget, float selectedSessionSubTarget, long selectedGhostId, int selectedEquipmentId) {
        Log.e(TAG, "selectedSessionType: " + selectedSessionType + " | selectedSessionId: " + selectedSessionId + " | selectedPathId: " + selectedPathId + " | selectedSessionTarget: " + selectedSessionTarget + " | selectedSessionSubTarget: " + selectedSessionSubTarget + " | selectedGhostId: " + selectedGhostId + " | selectedEquipmentId: " + selectedEquipmentId);
        if (isRecording()) {
            Log.e(TAG, "Ignore startNewTraining, already recording.");
            return -1;
        }
        // -1 is rejected here; -2 is passed on and resolved to the default or a temporary
        // equipment.
        if (selectedEquipmentId == -1) {
            Log.e(TAG, "Ignore startNewTraining, equipment undefined.");
            return -1;
        }
        //Dati di avvio relativi alla sessione di training da iniziare
        getSelectedEquipment(selectedEquipmentId);
        currentSessionHasLocation = false; // Nuova sessione di training, non ancora location.
        jumperAcc = SENSOR_SAMPLING_RATE - 1;
        firstAcceptedLocation = null; //Utilizzato per il calcolo puntuale dell'elevazione, rappresenta la prima acquisizione valida del gps
        lastAcceptedLocation = null; //Utilizzato per il calcolo della velocità istantanea con più precisione, rappresenta la penultima acquisizione valida del gps
        lastInsertedLocation = null; //Ultima location salvata nel db
        for (int i = 0; i < isDistanceCheckpointNotified.length; i++)
            isDistanceCheckpointNotified[i] = false;    //Checkpoint su distanze percorse
        for (int i = 0; i < isCaloriesCheckpointNotified.length; i++)
            isCaloriesCheckpointNotified[i] = false;    //Checkpoint su calorie bruciate
        isFirstMsgAppAbandonedNotified = false;
        isSecondMsgAppAbandonedNotified = false;
        isThirdMsgAppAbandonedNotified = false;
        timestampStartAppAbandoned = 0;
        abandonPauseCounter = 0;
        // The first weather refresh after the start-of-GPS one happens at 15000 m.
        nextWeatherUpdateDistance = 15000; //Dopo 15 km viene aggiornato il meteo
        isRecordingPaused = false;
        cumulatedPastTimePauseAll = 0;
        cumulatedPastTimePausePreGps = 0;
        cumulatedPastTimePausePostGps = 0;
        pauseStartTimestamp = 0;
        ignoredLocationsCounter = 0;
        isSpeedFromCadenceAvailable = false;
        // Starting true means a session that begins on the finish line does not count a lap until
        // the rider has left the 15 m zone and come back.
        alreadyInsideFinishLineZone = true;  //Utilizzata per determinare quando si sta entrando o uscendo dal traguardo, non blocca l'eventuale partenza da una zona arbitraria del circuito.
        thresholdCheckCounter = 0;

        //start pause management

        PrefUtils.setLong(context, R.string.pause_start_timestamp_key, pauseStartTimestamp);
        // Clears any stop request and lap count left over from an earlier session.
        PrefUtils.setBoolean(context, R.string.propagate_stop_recording_key, false);
        PrefUtils.setInt(context, R.string.propagate_circuit_laps_key, 0);
        //end pause management

        // Controllo se sono disponibili i valori di altitudine dal barometro.
        barometerExists = getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_BAROMETER);
        // Istanzio la flag per la voce barometro prima che comincino le registrazioni
        barometerEnabled = PrefUtils.getBoolean(context, R.string.settings_barometer_enabled_key, barometerExists);
        //Istanzio la flag per l'opzione Last position enabled
        isLastPositionEnabled = PrefUtils.getBoolean(context, R.string.settings_last_position_enabled_key, false);
        //Acquisisco le informazioni per l'invio della posizione sul server
        accountLevel = PrefUtils.getInt(context, R.string.settings_profile_user_account_level_key, -1);
        username = PrefUtils.getString(context, R.string.settings_profile_account_username_key, "");
        isSpeedFromCadenceEnabled = PrefUtils.getBoolean(context, R.string.speed_from_cadence_sensor_key, false);
        Session session = new Session();
        long id = selectedSessionId;
        // -1 means no planned session: a new row is inserted and its id is parsed from the last
        // path segment of the returned Uri.
        if (selectedSessionId == -1) {   //se la sessione è di tipo Free, Distance, Time o Calories, Circuit
            Log.d(TAG, "Creo ed avvio una nuova sessione (Free, Distance, Time, Calories, Circuit)");
            session.setStartScheduled(0);  //startScheduled when session is manual
            session.setSessionType(selectedSessionType);
            session.setTrainingId(-1);
            session.setPathId(selectedPathId);  //0 nel caso di free e automatic e manual
            session.setGhostId(selectedGhostId);  //0 nel caso di free, automatic e manual
            // Target must be a number (0 when unused), never null.
            session.setSessionTarget(selectedSessionTarget);   //0 EVITARE ASSOLUTAMENTE IL NULL
            session.setSessionModelId(-1);
            session.setEquipmentId(selectedEquipment.getId());
            session.setSamplesCount(0);
            session.setFirstIdSub(-1);
            session.setLastIdSub(-1);
            session.setAutomatic(0);  //0 se non è automatic
            session.setSessionName("");

            Uri result = tdtProviderUtils.insertSession(session);
            id = Long.parseLong(result.getLastPathSegment());
            session.setId(id);
        } else {
            Log.d(TAG, "Recupero ed avvio una nuova sessione (Manual, Automatic)");
            session = tdtProviderUtils.getSession(selectedSessionId);
            session.setEquipmentId(selectedEquipment.getId());
            tdtProviderUtils.updateSession(session);
        }
        Log.e(TAG, "ID della sessione in registrazione: " + id);
        secondarySessionTarget = selectedSessionSubTarget;
        // Persisted so that autoresume can restore the secondary target.
        PrefUtils.setFloat(context, R.string.recording_secondary_target_key, secondarySessionTarget);
        // Imposto lo stato iniziale della sessione di training...
        final long epocTimeNow = SystemUtils.getCurrentTimeSecs();

        // The updater is created here, before anything that reads statistics;
        // getTrainingStatistics returns null until this point.
        trainingStatisticsUpdater = new TrainingStatisticsUpdater(epocTimeNow, context);

        // ..in caso di sessioni non manuali
        if (selectedSessionType != 10 && selectedSessionType != 11) {
            // Writing these preferences makes the listener refresh recordingSessionId and
            // recordingSubsessionId. The code after this relies on those refreshed fields, for
            // example when loading subsessions by recordingSessionId.
            updateRecordingState(id, -1, selectedGhostId);
        } else {
            // ..in caso di sessioni manuali
            updateRecordingState(id, session.getFirstIdSub(), -1);
        }

        //Imposto lo stato iniziale della sessione
        session.setStartReal(epocTimeNow);
        session.setExecuted(1);
        session.setTrainingStatistics(trainingStatisticsUpdater.getTrainingStatistics());
        session.setSyncTime(-1);
        tdtProviderUtils.updateSession(session);

        if (session.getSessionType() == 10 || session.getSessionType() == 11) {
            Log.i(TAG, "Now recording the subsession: " + recordingSubsessionId + " of session: " + recordingSessionId);
            // -1 marks samples of subsession sessions as not belonging to any lap.
            circuitCurrentLap = -1;

            firstSubsessionSampleId = -1;
            lastSubsessionSampleId = -1;
            subsIDsArrayList = tdtProviderUtils.getSubsessionIDsBySessionID(recordingSessionId);    //recupero tutti gli id da quando la sessione è effettivamente in partenza
            recordingSubsession = tdtProviderUtils.getSubsession(recordingSubsessionId);

            // The first subsession starts at the session's real start time, and that time is
            // persisted for autoresume.
            updateSubsessionStartTime(session.getStartReal());
            subsessionExpectedDuration = recordingSubsession.getDurationExpected();
            subsessionCurrentDuration = 0;
            subsessionTotalPauseTime = 0;
            subsessionsCounter = 0;

        } else if (session.getSessionType() == 5) {
            //Definisco il numero di giri totali
            circuitLapsTotal = Math.round(selectedSessionTarget);
            circuitCurrentLap = 1;
            //Ricavo la prima posizione di gps come posizione del traguardo
            Path sessionPath = tdtProviderUtils.getPath(selectedPathId);
            // The finish line is the first point of the selected path.
            circuitFinishLineLocation = createFinishLineLocation(sessionPath);
            circuitLapsDoneFlags = new boolean[circuitLapsTotal];

            Log.i(TAG, "Now recording the lap: " + circuitCurrentLap + " of session: " + circuitLapsTotal);
        }
        startRecording(true);
        return id;
    }

    /**
     * Acquires the wake lock, starts the external sensors, registers GPS, goes foreground,
     * announces the start and starts the 5-second task. Subsession sessions also start the
     * 1-second task and may open a pause between subsessions.
     */
    private void startRecording(boolean newSession) {
        Log.i(TAG, "... parto con la registrazione del training!");
        acquireWakeLock();
        prepareSensorEnvironment(selectedEquipment.getWheelCirc());
        registerLocationListener();
        Log.d(TAG, "Location listener started...");

        showNotification(true);

        // emit the session start broadcast...
        sendTrainingBroadcast(newSession ? R.string.session_started_broadcast_action : R.string.session_resumed_broadcast_action, recordingSessionId);

        startFiveSecondsPeriodicTask();

        voiceExecutor.restore();

        if (recordingSubsessionId != -1) {
            // Announcement 19 carries the id of the subsession about to run.
            propagateVoiceAnnouncement(19, 0, 0, recordingSubsessionId);
            startOneSecondPeriodicTask(); //si può avviare per tutto il tempo della sessione, tanto il controllo è sulla subsessione.
            // With the subsession-pause setting on, the first subsession opens with a pause
            // broadcast that carries a slope value taken from the subsession description.
            boolean isSubsPauseEnabled = PrefUtils.getBoolean(context, R.string.settings_subs_pause_enabled_key, false);
            if (isSubsPauseEnabled) {
                Log.d(TAG, "Entrato in pausa tra sottosessioni!");
                isOnSubsessionPause = true;
                Subsession subsession = tdtProviderUtils.getSubsession(recordingSubsessionId);
                int slopeDescription = 0;
                String commento = subsession.getDescription();
                if (commento.contains("#slpcom")) {
                    //questa formula può andare in eccezione NumberFormatException se il valore
                    //dopo il simbolo #slpcom non è un numero.
                    slopeDescription = Integer.parseInt(commento.substring(commento.indexOf("#slpcom") + 8));
                }
                final Intent intent = new Intent("subsession_pause_manager1");
                intent.putExtra("state", true);
                intent.putExtra("slopeDescription", slopeDescription);
                sendBroadcast(intent);
            }
        }
    }

    /**
     * The recording ids are cleared before teardown so that isRecording turns false through the
     * preference listener and queued location work bails out. stopSelf then leads to onDestroy.
     */
    public void endCurrentSession() {
        if (!isRecording()) {
            Log.d(TAG, "Ignore endCurrentTrack. Not recording.");
            return;
        }

        long id = recordingSessionId;
        // The session id is captured first because clearing the state sets recordingSessionId to
        // -1 and the stop broadcast still needs the id.
        updateRecordingState(-1, -1, -1);
        endRecording(id);
        stopSelf();
    }

    /**
     * Stops only the sensor controllers of the configured protocols; onDestroy later stops any
     * that remain.
     */
    private void endRecording(long sessionId) {
        voiceExecutor.shutdown();
        stopFiveSecondsPeriodicTask();
        if (recordingSubsessionId != -1) {
            stopOneSecondPeriodicTask();
        }

        //metodo per disconnettere il sensore Heartrate Monitor
        if (protocolHRMComunicationType == 1) {
            if (tdSensorManager != null) {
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

        //metodo per disconnettere il sensore Cadence Monitor
        if (protocolCadenceComunicationType == 2) {
            if (bltLECadenceController != null) {
                bltLECadenceController.stopSensor();
                bltLECadenceController = null;
            }
        } else if (protocolCadenceComunicationType == 3) {
            if (antPlusCadenceManager != null) {
                antPlusCadenceManager.stopCadenceSensor();
                antPlusCadenceManager = null;
            }
        }

        //metodo per disconnettere il sensore Power Meter
        if (protocolPowerComunicationType == 2) {
            if (bltLEPowerController != null) {
                bltLEPowerController.stopSensor();
                bltLEPowerController = null;
            }
        } else if (protocolPowerComunicationType == 3) {
            if (antPlusPowerManager != null) {
                antPlusPowerManager.stopPowerSensor();
                antPlusPowerManager = null;
            }
        }
        // Clearing these makes the next session start with no previous fix for distance, time or
        // sampling checks.
        firstAcceptedLocation = null;
        lastInsertedLocation = null;
        lastAcceptedLocation = null;
        unregisterLocationListener();

        showNotification(false);

        // emit the session stop brodcast...
        sendTrainingBroadcast(R.string.session_stopped_broadcast_action, sessionId);

        releaseWakeLock();
    }

    /**
     * Clearing the session id always clears the subsession and ghost ids too, whatever values are
     * passed.
     */
    private void updateRecordingState(long sessionId, long subsessionId, long ghostId) {
        PrefUtils.setLong(context, R.string.recording_session_id_key, sessionId);
        if (sessionId == -1) {
            PrefUtils.setLong(context, R.string.recording_subsession_id_key, -1);
            PrefUtils.setLong(context, R.string.recording_ghost_id_key, -1);
        } else {
            PrefUtils.setLong(context, R.string.recording_subsession_id_key, subsessionId);
            PrefUtils.setLong(context, R.string.recording_ghost_id_key, ghostId);
        }
    }

    /**
     * @return true if currently recording a track; false otherwise.
     */
    public boolean isRecording() {
        // Depends on the preference-mirrored field, so it turns true or false only after the
        // preference write has reached the listener.
        return recordingSessionId != -1;
    }

    /**
     * @return current training statistics and sensors data
     */
    public TrainingStatistics getTrainingStatistics() {
        // Null until a session is started or resumed, because the updater is created then.
        if (trainingStatisticsUpdater == null) {
            return null;
        }
        return trainingStatisticsUpdater.getTrainingStatistics();
    }

    /**
     * -2 picks the default equipment or, when none exists, a temporary one; any other id is loaded
     * as is.
     */
    private void getSelectedEquipment(long equipmentId) {
        if (equipmentId == -2L) {
            selectedEquipment = tdtProviderUtils.getEquipmentDefaultChoice();
            if (selectedEquipment == null) {
                Log.d(TAG, "Start recording using a temporary equipment!");
                selectedEquipment = tdtProviderUtils.getTemporaryDefaultEquipment(context);
            }
        } else {
            Log.d(TAG, "Start recording with specific equipment!");
            selectedEquipment = tdtProviderUtils.getEquipment(equipmentId);
        }
    }

    /**
     * Start request by location listener...
     */
    private void onLocationChangedAsync(Location location) {
        Log.d(TAG, "Called the onLocationChangedAsync method!");
        try {
            if (location == null) {
                Log.w(TAG, "WARNING: Ignore onLocationChangedAsync. Location is null.");
                return;
            }

            // bypass the rest of conditions if you are stopped...
            if (!isRecording()) {
                Log.w(TAG, "WARNING: Ignore onLocationChangedAsync. Not recording.");
                return;
            }

            Session session = tdtProviderUtils.getSession(recordingSessionId);
            if (session == null) {
                Log.w(TAG, "WARNING: Ignore onLocationChangedAsync. No session.");
                return;
            }

            if (!LocationUtils.isValidLocation(location)) {
                Log.w(TAG, "WARNING: Ignore onLocationChangedAsync. Location is invalid.");
                return;
            }

            if (!LocationUtils.isCompleteLocation(location)) {
                Log.w(TAG, "WARNING: Ignore onLocationChangedAsync. Location is incomplete.");
                return;
            }

            // Example with the default limit of 15: a fix with an accuracy of 18 m is dropped, and
            // one with 12 m continues.
            if (location.getAccuracy() > minRequiredAccuracy) {
                Log.w(TAG, "WARNING: Ignore onLocationChangedAsync. Poor accuracy.");
                return;
            }

            // Reset the altitude if the barometer has effectively been found and its use is enabled.
            if (barometerExists && barometerEnabled) {
                Log.i(TAG, "INFO: For onLocationChangedAsync, recomputing altitude using barometer data.");
                location.setAltitude(trainingStatisticsUpdater.getSmoothedAltitudeBarometer()); // Aggiornamento per i barometri.
            }
            if (isSpeedFromCadenceAvailable && isSensorCadenceAvailable() && isSpeedFromCadenceEnabled) {
                Log.i(TAG, "INFO: For onLocationChangedAsync, recomputing speed using cadence sensor data.");
                location.setSpeed((float) trainingStatisticsUpdater.getSmoothedSpeedCad());   // Aggiornamento per il sensore di cadenza.
            }

            // Counter 0 to 4 drops the fix and counts it, so the sixth fix that passes the checks
            // is the first one used. Autoresume sets the counter to 5 when samples already exist.
            if (ignoredLocationsCounter < IGNORED_LOCATIONS_NUM) {
                Log.w(TAG, "WARNING: Ignore onLocationChangedAsync. Skipping first locations.");
                ignoredLocationsCounter++;
                return;
            }

            // A manual pause drops fixes here. While an automatic pause is active they pass on to
            // the movement checks below, which is where that pause is ended.
            if (isRecordingPaused && !isOnAutomaticPause) {
                Log.w(TAG, "WARNING: Ignore onLocationChangedAsync. Recording is paused.");
                // Anche se sono in pausa, ma l'opzione è impostata, invio i dati di posizione corrente al server ogni 3 secondi.
                if (isLastPositionEnabled) {
                    sendCurrentPositionToServer(location, isRecordingPaused);
                }
                return;
            }

            // First usable fix: it is stored unconditionally, the pause so far is frozen as
            // pre-GPS pause, the post-GPS counter restarts, announcement 16 is sent and, for level
            // 1 and above, the weather is synced.
            if (!currentSessionHasLocation) { // Ora ho ricevuto il primo punto valido della sessione di training.
                PrefUtils.setInt(this, R.string.recording_signal_gps_key, 1);
                Log.d(TAG, "First valid location! Accepting the new Location: " + location.getTime());
                Location insertedLocation = insertNewLocation(session, location);
                if (insertedLocation != null) {
                    lastInsertedLocation = insertedLocation;
                    currentSessionHasLocation = true;
                    // Aggiornamento per lo start.
                    cumulatedPastTimePausePreGps = (int) getUpdatedTotalTimePause(SystemUtils.GetEpocDateTime(insertedLocation.getTime()));
                    Log.d(TAG, "Pre-GPS pause time during session defined: " + cumulatedPastTimePausePreGps);
                    // Riallineo il tempo trascorso in pausa post-GPS
                    cumulatedPastTimePausePostGps = 0;
                    // Anche il primo punto valido della sessione di training viene inviato al server...
                    if (isLastPositionEnabled) {
                        sendCurrentPositionToServer(insertedLocation, isRecordingPaused);
                    }
                }
                // Set even when storing failed, so later fixes still have a reference for distance
                // and time.
                firstAcceptedLocation = location;
                lastAcceptedLocation = location;
                propagateVoiceAnnouncement(16, 0, 0, 0);
                if (accountLevel >= 1) {
                    //Il meteo deve essere aggiornato al primo punto valido
                    tdtProviderUtils.weatherForecastSync(context);
                }

            } else {
                // Only reachable after an autoresume that found no stored sample while
                // currentSessionHasLocation was true; such fixes are dropped.
                if (lastAcceptedLocation == null) {
                    Log.w(TAG, "WARNING: Ignore onLocationChangedAsync. Previous location not valid.");
                    // Non accetto la location che mi è stata passata.
                    return;
                }

                // Both times are normalized the same way before comparing, and only strictly newer
                // fixes pass.
                long locationTime = SystemUtils.convertTimestampIfNeeded(location.getTime());
                long lastAcceptedLocationTime = SystemUtils.convertTimestampIfNeeded(lastAcceptedLocation.getTime());
                if (locationTime <= lastAcceptedLocationTime) {
                    Log.w(TAG, "WARNING: Ignore onLocationChangedAsync. Location is older or equal to the previous one.");
                    return;
                }

                // Under 1 m of movement counts as standing still. With automatic pause on, the fix
                // is always dropped and the 4th consecutive one starts the pause. With it off, the
                // fix is replaced by the previous position so that jitter adds no distance.
                if (location.distanceTo(lastAcceptedLocation) < 1.0F) {
                    // Non in movimento: resetto il contatore dei messaggi consecutivi "in movimento".
                    automaticPauseLocationCounterOff = 0;
                    // Se la pausa automatica è abilitata.
                    if (PrefUtils.getBoolean(context, R.string.settings_auto_pause_enabled_key, false)) {
                        /** Incremento i messaggi di stop consecutivi, e verifico se sono sufficienti per la pausa. */
                        automaticPauseLocationCounterOn++;
                        // Equality means the pause broadcast fires once, on the 4th stationary
                        // fix; later stationary fixes keep counting without broadcasting again.
                        if (automaticPauseLocationCounterOn == AUTOMATIC_PAUSE_LOCATION_NUM_ON) {
                            /** Posso mettere in pausa... */
                            Log.d(TAG, "Entrato in pausa automatica!");
                            isOnAutomaticPause = true;
                            final Intent intent = new Intent("automatic_pause_manager1");
                            intent.putExtra("state", true);
                            sendBroadcast(intent);
                        }
                        // La location viene ignorata comunque.
                        return;
                    } else {
                        Log.w(TAG, "INFO: For onLocationChangedAsync, recomputing location not moving enough.");
                        // The fix keeps its own time but takes the previous coordinates with speed
                        // 0.
                        location = buildFakeLocation(location);
                    }
                } else {
                    // Se sono in movimento, allora resetto il contatore dei messaggi consecutivi che segnalano "non in movimento".
                    automaticPauseLocationCounterOn = 0;
                    /** Se era in pausa ed è posto ad una discreta velocità... */
                    if (isOnAutomaticPause && PrefUtils.getBoolean(context, R.string.settings_auto_pause_enabled_key, false)) {
                        /** Esco dalla pausa solo dopo abbastanza messaggi consecutivi di movimento. */
                        automaticPauseLocationCounterOff++;
                        if (automaticPauseLocationCounterOff == AUTOMATIC_PAUSE_LOCATION_NUM_OFF) {
                            Log.d(TAG, "Uscito dalla pausa automatica!");
                            isOnAutomaticPause = false;
                            final Intent intent = new Intent("automatic_pause_manager1");
                            intent.putExtra("state", false);
                            sendBroadcast(intent);
                        } else {
                            return;
                        }
                    }
                }
                Log.d(TAG, "All checks went well! Accepting the new Location: " + location.getTime());
                // Fixes are fed to the statistics on every call, but a row is written only when
                // the sampling interval has passed; otherwise null comes back and
                // lastInsertedLocation is kept.
                Location insertedLocation = insertNewLocation(session, location);
                if (insertedLocation != null) {
                    lastInsertedLocation = insertedLocation;
                    if (isLastPositionEnabled) {
                        sendCurrentPositionToServer(insertedLocation, isRecordingPaused);
                    }
                }
                // Updated even when no sample was written, so distance and speed are measured
                // between consecutive accepted fixes.
                lastAcceptedLocation = location;
                // Riallineo il tempo trascorso in pausa post-GPS
                cumulatedPastTimePausePostGps = 0;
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

    /**
     * Feeds the fix to the statistics buffers, then stores a sample row only on the first fix or
     * once the sampling interval has elapsed. Every call broadcasts realtime values and, for
     * circuits, checks the finish line. It returns the stored TDTrainerLocation or null.
     */
    private Location insertNewLocation(Session session, Location location) {
        long writeTms = SystemUtils.GetEpocDateTime(location.getTime());
        String logContent = "O;" + location.getLatitude() + ";" + location.getLongitude() + ";" + location.getAccuracy() + ";" + location.getSpeed() + ";" + location.getAltitude();
        // The raw fix is appended to a per-session debug file as an "O" line, before any
        // processing.
        DevelopmentTools.writeLogToMicroSd(context, String.format("SPH_Recording_%s.txt", String.valueOf(recordingSessionId)), writeTms, logContent, false);
        TrainingStatistics trainingStatistics;
        Location newLocationStored = null;
        try {
            //conservo localmente il valore di partialPause a cui viene scritto il punto della registrazione
            final int tmpPartialPauseTot = cumulatedPastTimePauseAll;
            final int tmpPartialPausePre = cumulatedPastTimePausePreGps;
            final int tmpPartialPausePost = cumulatedPastTimePausePostGps;

            //aggiornamento delle trainingStatistiche parziali (vitali per i dati corretti nel db)
            updateLocationBuffers(location, lastAcceptedLocation, tmpPartialPauseTot, tmpPartialPausePre, tmpPartialPausePost);
            //raccolta delle statistiche correnti
            trainingStatistics = trainingStatisticsUpdater.getTrainingStatistics();
            // The processed values go into an "F" line. The last field is 0 when there is no
            // previous fix; otherwise it is the distance to that fix followed by the power.
            logContent = "F;" + location.getLatitude() + ";" + location.getLongitude() + ";" + location.getAccuracy() + ";" + trainingStatistics.getSpeed() + ";" + trainingStatistics.getAltitude() + ";" + trainingStatistics.getSlope() + ";" + ((lastAcceptedLocation == null) ? 0 : (location.distanceTo(lastAcceptedLocation) + ";" + trainingStatistics.getPower()));
            DevelopmentTools.writeLogToMicroSd(context, String.format("SPH_Recording_%s.txt", String.valueOf(recordingSessionId)), writeTms, logContent, false);
            //aggiornamento campionatura
            if (!currentSessionHasLocation || SystemUtils.GetEpocDateTime(location.getTime() - lastInsertedLocation.getTime()) >= 3L) {
                long currentTimeMillis = SystemUtils.getFixedTime(location.getTime());
                long timePause = getUpdatedTotalTimePause(currentTimeMillis);
                // Moving time is the fix time minus the total paused time at that moment.
                long movingTime = currentTimeMillis - timePause;
                float calories = (float) trainingStatistics.getTotalCalories();
                int currentHeartrate = (int) trainingStatistics.getHeartrate();
                float currentSlope = (float) trainingStatistics.getSlope();
                float currentTemperature = PrefUtils.getFloat(context, R.string.recording_temperature_key, 0);
                long internalSessionId = recordingSessionId;
                // A connected power meter supplies getPowerSram; otherwise the power computed by
                // the statistics is stored.
                float powerToStore = ((isSensorPowerMeterAvailable()) ? (float) trainingStatistics.getPowerSram() : (float) trainingStatistics.getPower());
                float energy = (float) trainingStatistics.getTotalEnergy();
                float windSpeed = PrefUtils.getFloat(context, R.string.recording_wind_speed_key, 0);
                float windBearing = PrefUtils.getFloat(context, R.string.recording_wind_bearing_key, 0);
                int internalCircuitCurrentLap = circuitCurrentLap;
                long internalSubsessionId = recordingSubsessionId;
                float partialDistance = (float) trainingStatistics.getDistance();
                TDSensor.SensorDataSet sensorDataSet = getSensorDataSet();
                newLocationStored = new TDTrainerLocation(location, movingTime, calories, currentHeartrate, currentSlope, currentTemperature, internalSessionId, powerToStore, energy, windSpeed, windBearing, internalCircuitCurrentLap, internalSubsessionId, partialDistance, tmpPartialPauseTot, tmpPartialPausePre, tmpPartialPausePost, sensorDataSet);
                ((TDTrainerLocation) newLocationStored).setAltitude(trainingStatistics.getAltitude());
                ((TDTrainerLocation) newLocationStored).setSpeed((float) trainingStatistics.getSpeed());
                ((TDTrainerLocation) newLocationStored).setCadence((int) trainingStatistics.getCadence());
                // The id of the new row is parsed from the last segment of the returned Uri and
                // kept on the location.
                Uri uri = tdtProviderUtils.insertSessionSample(newLocationStored, session.getId());
                long sessionSampleId = Long.parseLong(uri.getLastPathSegment());
                ((TDTrainerLocation) newLocationStored).setId(sessionSampleId);

                updateRecordingSession(session, sessionSampleId);
                // The first stored id is kept and the last one moves forward, bounding the samples
                // of the running subsession.
                if (recordingSubsessionId != -1) {
                    if (firstSubsessionSampleId == -1) {
                        firstSubsessionSampleId = sessionSampleId;
                    }
                    lastSubsessionSampleId = sessionSampleId;
                }
                voiceExecutor.update();

                // Invio un messaggio broadcast relativo all'update della sessione...
                sendTrainingBroadcast(R.string.session_update_broadcast_action, session.getId());
                // ...e resetto i valori parziali di TrainingStatistics
                trainingStatisticsUpdater.resetPartialValues();
            }

            // Communicate to top widgets the updated statistics...
            propagateRelatimeMeasuresWhileRecording(
                    (float) trainingStatistics.getSpeed(),
                    ((isSensorPowerMeterAvailable()) ? (float) trainingStatistics.getPowerSram() : (float) trainingStatistics.getPower()),
                    (float) trainingStatistics.getTotalCalories(),
                    session.getDistanceTot(),
                    (int) (Math.round(trainingStatistics.getAltitude())),
                    location.getLatitude(),
                    location.getLongitude()
            );
        } catch (SQLiteException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // check if the current location crosses the circuit finish line...
        if (session.getSessionType() == 5) {
            checkFinishLine(session, location);
        }

        return newLocationStored;
    }

    /**
     * firstAcceptedLocation is passed as the elevation reference, and the power flag tells the
     * updater which power source is active.
     */
    private void updateLocationBuffers(Location location, Location prevLocation, int tmpPartialPauseTot, int tmpPartialPausePre, int tmpPartialPausePost) {
        Log.d(TAG, "Aggiorno le trainingStatistics...");
        trainingStatisticsUpdater.addLocationToBuffers(location, prevLocation, firstAcceptedLocation, tmpPartialPauseTot, tmpPartialPausePre, tmpPartialPausePost, selectedEquipment, recordingSessionId, isSensorPowerMeterAvailable());
    }

    /**
     * The first sample id is set only while negative; the last id and the count move on every
     * call.
     */
    private void updateRecordingSession(Session session, long sessionSampleId) {
        if (sessionSampleId >= 0) {
            if (session.getFirstIdSam() < 0) {
                session.setFirstIdSam(sessionSampleId);
            }
            session.setLastIdSam(sessionSampleId);
        }
        session.setSamplesCount(session.getSamplesCount() + 1);
        updateSessionStatistics(session);
    }

    /**
     * Synchronized on the service because it is called both from the executor thread (after each
     * stored sample) and from the Handler thread (by the 5-second sensor task).
     */
    private synchronized void updateSessionStatistics(Session session) {
        /** Aggiorno le statistiche temporali (totale, movimento, pause) */
        trainingStatisticsUpdater.updateTime(SystemUtils.getCurrentTimeSecs(), cumulatedPastTimePauseAll);
        final TrainingStatistics trainingStatistics = trainingStatisticsUpdater.getTrainingStatistics();
        session.setTrainingStatistics(trainingStatistics);
        session.setStopReal(trainingStatistics.getStopTime());
        session.setTimeMoving(trainingStatistics.getMovingTime());
        session.setTimeTot(trainingStatistics.getTotalTime());
        // La distanza totale viene arrotondata al metro
        session.setDistanceTot((int) (Math.round(trainingStatistics.getTotalDistance())));
        session.setLatitudeMin(trainingStatistics.getBottomDegrees());
        session.setLatitudeMax(trainingStatistics.getTopDegrees());
        session.setLongitudeMin(trainingStatistics.getLeftDegrees());
        session.setLongitudeMax(trainingStatistics.getRightDegrees());
        session.setSpeedAvg((float) trainingStatistics.getAverageMovingSpeed());
        session.setSpeedMax((float) trainingStatistics.getMaxSpeed());
        session.setCaloriesTot((float) trainingStatistics.getTotalCalories());
        session.setHeartrateMin((int) Math.round(trainingStatistics.getMinHeartrate()));
        session.setHeartrateMax((int) Math.round(trainingStatistics.getMaxHeartrate()));
        session.setHeartrateAvg(trainingStatistics.getAverageHeartrate());
        session.setCadenceAvg(trainingStatistics.getAverageCadence());
        session.setPowerMin((float) trainingStatistics.getMinPower());
        session.setPowerMax((float) trainingStatistics.getMaxPower());
        session.setPowerAvg((float) trainingStatistics.getAverageMovingPower());
        session.setEnergyTot((float) trainingStatistics.getTotalEnergy());
        session.setElevationMin((int) Math.round(trainingStatistics.getMinAltitude()));
        session.setElevationMax((int) Math.round(trainingStatistics.getMaxAltitude()));
        session.setElevationTot((int) Math.round(trainingStatistics.getTotalElevationGain()));
        session.setSlopeMin((float) trainingStatistics.getMinSlope());
        session.setSlopeMax((float) trainingStatistics.getMaxSlope());
        tdtProviderUtils.updateSession(session);

        /** Se Check sul target di Distanza... */
        if (session.getSessionType() == 2) {
            float sessionTargetInMeters = session.getSessionTarget();
            float currentDistance = session.getDistanceTot();
            if (!isDistanceCheckpointNotified[isDistanceCheckpointNotified.length - 1] && currentDistance >= sessionTargetInMeters) {
                isDistanceCheckpointNotified[0] = true;
                isDistanceCheckpointNotified[1] = true;
                isDistanceCheckpointNotified[2] = true;
                isDistanceCheckpointNotified[3] = true;
                isDistanceCheckpointNotified[4] = true;
                propagateVoiceAnnouncement(1, 4, 0, 0);
            } else if (!isDistanceCheckpointNotified[3] && currentDistance >= sessionTargetInMeters / 100.0F * 95.0F) {
                isDistanceCheckpointNotified[0] = true;
                isDistanceCheckpointNotified[1] = true;
                isDistanceCheckpointNotified[2] = true;
                isDistanceCheckpointNotified[3] = true;
                propagateVoiceAnnouncement(1, 3, 0, 0);
            } else if (!isDistanceCheckpointNotified[2] && currentDistance >= sessionTargetInMeters / 100.0F * 75.0F) {
                isDistanceCheckpointNotified[0] = true;
                isDistanceCheckpointNotified[1] = true;
                isDistanceCheckpointNotified[2] = true;
                propagateVoiceAnnouncement(1, 2, 0, 0);
            } else if (!isDistanceCheckpointNotified[1] && currentDistance >= sessionTargetInMeters / 100.0F * 50.0F) {
                isDistanceCheckpointNotified[0] = true;
                isDistanceCheckpointNotified[1] = true;
                propagateVoiceAnnouncement(1, 1, 0, 0);
            } else if (!isDistanceCheckpointNotified[0] && currentDistance >= sessionTargetInMeters / 100.0F * 25.0F) {
                isDistanceCheckpointNotified[0] = true;
                propagateVoiceAnnouncement(1, 0, 0, 0);
            }
        }

        /** Se Check sul target di Calories... */
        else if (session.getSessionType() == 4) {
            float sessionCaloriesTarget = session.getSessionTarget();
            float currentCalories = session.getCaloriesTot();
            if (!isCaloriesCheckpointNotified[isCaloriesCheckpointNotified.length - 1] && currentCalories >= sessionCaloriesTarget) {
                isCaloriesCheckpointNotified[0] = true;
                isCaloriesCheckpointNotified[1] = true;
                isCaloriesCheckpointNotified[2] = true;
                isCaloriesCheckpointNotified[isCaloriesCheckpointNotified.length - 2] = true;
                isCaloriesCheckpointNotified[isCaloriesCheckpointNotified.length - 1] = true;
                propagateVoiceAnnouncement(3, 4, 0, 0);
            } else if (!isCaloriesCheckpointNotified[3] && currentCalories >= sessionCaloriesTarget / 100.0F * 95.0F) {
                isCaloriesCheckpointNotified[0] = true;
                isCaloriesCheckpointNotified[1] = true;
                isCaloriesCheckpointNotified[2] = true;
                isCaloriesCheckpointNotified[3] = true;
                propagateVoiceAnnouncement(3, 3, 0, 0);
            } else if (!isCaloriesCheckpointNotified[2] && currentCalories >= sessionCaloriesTarget / 100.0F * 75.0F) {
                isCaloriesCheckpointNotified[0] = true;
                isCaloriesCheckpointNotified[1] = true;
                isCaloriesCheckpointNotified[2] = true;
                propagateVoiceAnnouncement(3, 2, 0, 0);
            } else if (!isCaloriesCheckpointNotified[1] && currentCalories >= sessionCaloriesTarget / 100.0F * 50.0F) {
                isCaloriesCheckpointNotified[0] = true;
                isCaloriesCheckpointNotified[1] = true;
                propagateVoiceAnnouncement(3, 1, 0, 0);
            } else if (!isCaloriesCheckpointNotified[0] && currentCalories >= sessionCaloriesTarget / 100.0F * 25.0F) {
                isCaloriesCheckpointNotified[0] = true;
                propagateVoiceAnnouncement(3, 0, 0, 0);
            }
        }
        /** Ghost... */
        else if (session.getSessionType() == 6) {
            // Ghost totals are loaded once and reused. They are reloaded only while the cached
            // distance is 0 or no ghost sample has been found. A ghost session that no longer
            // exists is not available: it has no samples, and no comparison is made.
            if (ghostDistanceTot == 0 || ghostLastLocation == null) {
                Session ghostSession = tdtProviderUtils.getSession(session.getGhostId());
                ghostDistanceTot = ghostSession != null ? ghostSession.getDistanceTot() : 0;
                ghostLastLocation = tdtProviderUtils.getLastValidSessionSample(session.getGhostId());
            }
            // The comparison uses the last valid sample of the current session and the cached last
            // sample of the ghost.
            Location lastLocation = tdtProviderUtils.getLastValidSessionSample(session.getId());
            float currentDistanceTot = session.getDistanceTot();
            //Condizione di fine confronto
            boolean gameOverFlag = ghostLastLocation != null && (Math.abs(currentDistanceTot - ghostDistanceTot) <= 50) && (lastLocation.distanceTo(ghostLastLocation) <= 15);
            Session ghostSession = gameOverFlag ? tdtProviderUtils.getSession(session.getGhostId()) : null;
            if (ghostSession != null) {
                int ghostDuration = (int) (ghostSession.getStopReal() - ghostSession.getStartReal());
                int currentDuration = (int) (session.getStopReal() - session.getStartReal());
                // Example: ghost 3600 s and current 3580 s give 20, above 15, so code 15/3 and
                // result 3; within ±15 s the result is 2.
                int distanceFromGhostInSeconds = ghostDuration - currentDuration;
                if (distanceFromGhostInSeconds > 15) {
                    propagateVoiceAnnouncement(15, 3, 0, 0);
                    session.setGhostResult(3);
                } else if (distanceFromGhostInSeconds < -15) {
                    propagateVoiceAnnouncement(15, 1, 0, 0);
                    session.setGhostResult(1);
                } else {
                    propagateVoiceAnnouncement(15, 2, 0, 0);
                    session.setGhostResult(2);   //pareggio
                }
                tdtProviderUtils.updateSession(session);
                propagateStopRecording();
                // Returning here skips the weather step, because a stop has already been
                // requested.
                return;
            }
        }

        /** Aggiornamento condizioni meteo */
        if (accountLevel >= 1 && session.getDistanceTot() >= nextWeatherUpdateDistance) {
            tdtProviderUtils.weatherForecastSync(context);
            nextWeatherUpdateDistance = session.getDistanceTot() + 15000;
        }
    }

    /**
     * Polls each configured sensor type in order: heart rate, cadence, power. When a sensor is
     * connected its new value is pushed, or 0 if nothing new arrived, and then the new-value flag
     * is cleared. A missing controller makes the method return early, which also skips the later
     * types and the broadcasts.
     */
    private void updateSensorsStatistics() {
        final TDSensor.SensorState heartrateSensorState;
        // call to identify heartrate monitor sensor...
        if (protocolHRMComunicationType == 1) {
            // Protocol 1 reads the state and data from the system TDSensorManager and pushes data
            // only when connected and valid.
            heartrateSensorState = TDSensor.SensorState.valueOf(getSensorState());
            TDSensor.SensorDataSet sensorDataSet = getSensorDataSet();
            if (sensorDataSet != null && heartrateSensorState == TDSensor.SensorState.CONNECTED) {
                trainingStatisticsUpdater.updateHRMSensor(sensorDataSet);
            }
        } else if (protocolHRMComunicationType == 2) {
            if (bltLEHRMController == null) {
                return;
            }
            heartrateSensorState = TDSensor.SensorState.valueOf(bltLEHRMController.getSensorState().getNumber());
            if (heartrateSensorState == TDSensor.SensorState.CONNECTED) {
                // 0 is pushed when the controller has no new reading since the last poll, so a
                // silent sensor lowers the value instead of holding the old one.
                String currentHR = String.valueOf(0);
                if (bltLEHRMController.isNewHeartValueAvailable()) {
                    currentHR = bltLEHRMController.getHeartrateValue();
                }
                trainingStatisticsUpdater.updateHRMSensorLE(currentHR);
            }
            // The flag is cleared on every poll, connected or not, so the next poll sees only
            // values that arrived in between.
            bltLEHRMController.setNewHeartValueAvailable(false);
        } else if (protocolHRMComunicationType == 3) {
            if (antPlusHeartRateManager == null) {
                return;
            }
            heartrateSensorState = TDSensor.SensorState.valueOf(antPlusHeartRateManager.getSensorState().getNumber());
            if (heartrateSensorState == TDSensor.SensorState.CONNECTED) {
                int currentHR = 0;
                if (antPlusHeartRateManager.isNewHeartValueAvailable()) {
                    currentHR = antPlusHeartRateManager.getHeart();
                }
                trainingStatisticsUpdater.updateHRMSensorANTPLUS(currentHR);
            }
            antPlusHeartRateManager.setNewHeartValueAvailable(false);
        } else {
            heartrateSensorState = TDSensor.SensorState.NONE;
        }

        /* Filtro per problema cadence... */
        final TDSensor.SensorState cadenceSensorState;
        if (protocolCadenceComunicationType == 2) {
            if (bltLECadenceController == null) {
                return;
            }
            cadenceSensorState = TDSensor.SensorState.valueOf(bltLECadenceController.getSensorState().getNumber());
            if (cadenceSensorState == TDSensor.SensorState.CONNECTED) {
                //avvisa solo se è stato raccolto qualcosa in piu/meno.
                Long currentCadence = new Long(0);
                if (bltLECadenceController.isNewCadenceValueAvailable()) {
                    currentCadence = Long.valueOf(bltLECadenceController.getCadenceValue());
                }
                // Cadence and wheel speed are pushed separately; only a fresh speed reading marks
                // speed-from-cadence as available.
                trainingStatisticsUpdater.updateCadence(currentCadence);
                Double currentSpeed = new Double(0);
                if (bltLECadenceController.isNewSpeedValueAvailable()) {
                    //avvisa solo se è stato raccolto qualcosa in piu/meno.
                    currentSpeed = Double.valueOf(bltLECadenceController.getSpeedValue());
                }
                trainingStatisticsUpdater.updateSpeedCad(currentSpeed);
                if (bltLECadenceController.isNewSpeedValueAvailable()) {
                    // This flag latches and is cleared only at start or autoresume, so a connected
                    // sensor that later stops sending speed keeps the GPS replacement active with
                    // zeros.
                    isSpeedFromCadenceAvailable = true;
                }
            }
            bltLECadenceController.setNewCadenceValueAvailable(false);
            bltLECadenceController.setNewSpeedValueAvailable(false);
        } else if (protocolCadenceComunicationType == 3) {
            if (antPlusCadenceManager == null) {
                return;
            }
            cadenceSensorState = TDSensor.SensorState.valueOf(antPlusCadenceManager.getSensorState().getNumber());
            if (cadenceSensorState == TDSensor.SensorState.CONNECTED) {
                //avvisa solo se è stato raccolto qualcosa in piu/meno.
                Long currentCadence = 0L;
                if (antPlusCadenceManager.isNewCadenceValueAvailable()) {
                    currentCadence = (long) antPlusCadenceManager.getCadence();
                }
                trainingStatisticsUpdater.updateCadence(currentCadence);
                Double currentSpeed = new Double(0);
                if (antPlusCadenceManager.isNewSpeedValueAvailable()) {
                    //avvisa solo se è stato raccolto qualcosa in piu/meno.
                    currentSpeed = (double) antPlusCadenceManager.getSpeed();
                }
                trainingStatisticsUpdater.updateSpeedCad(currentSpeed);
                if (antPlusCadenceManager.isNewSpeedValueAvailable()) {
                    isSpeedFromCadenceAvailable = true;
                }
            }
            antPlusCadenceManager.setNewCadenceValueAvailable(false);
            antPlusCadenceManager.setNewSpeedValueAvailable(false);
        } else {
            cadenceSensorState = TDSensor.SensorState.NONE;
        }

        /* Filtro per problema power... */
        if (protocolPowerComunicationType == 2) {
            if (bltLEPowerController == null) {
                return;
            }
            final TDSensor.SensorState powerSensorState = TDSensor.SensorState.valueOf(bltLEPowerController.getSensorState().getNumber());
            if (powerSensorState == TDSensor.SensorState.CONNECTED) {
                Double currentPower = new Double(0);
                if (bltLEPowerController.isNewPowerValueAvailable()) {
                    currentPower = Double.valueOf(bltLEPowerController.getPowerValue());
                }
                // Sensor power goes into the Sram value, which insertNewLocation stores while the
                // meter is connected.
                trainingStatisticsUpdater.updatePowerSram(currentPower);
            }
            bltLEPowerController.setNewPowerValueAvailable(false);
        } else if (protocolPowerComunicationType == 3) {
            if (antPlusPowerManager == null) {
                return;
            }
            final TDSensor.SensorState powerSensorState = TDSensor.SensorState.valueOf(antPlusPowerManager.getSensorState().getNumber());
            if (powerSensorState == TDSensor.SensorState.CONNECTED) {
                //avvisa solo se è stato raccolto qualcosa in piu/meno.
                Double currentPower = new Double(0);
                if (antPlusPowerManager.isNewPowerValueAvailable()) {
                    currentPower = (double) antPlusPowerManager.getPower();
                }
                trainingStatisticsUpdater.updatePowerSram(currentPower);
            }
            antPlusPowerManager.setNewPowerValueAvailable(false);
        } else {
            TDSensor.SensorState powerSensorState = TDSensor.SensorState.NONE;
        }
        // Send..
        if (heartrateSensorState == TDSensor.SensorState.CONNECTED || cadenceSensorState == TDSensor.SensorState.CONNECTED) {
            if (heartrateSensorState == TDSensor.SensorState.CONNECTED) {
                propagateHeartrateWhileRecording((int) trainingStatisticsUpdater.getTrainingStatistics().getHeartrate());
            }
            if (cadenceSensorState == TDSensor.SensorState.CONNECTED) {
                propagateCadenceWhileRecording((int) trainingStatisticsUpdater.getTrainingStatistics().getCadence());
            }
            //aggiornamento su eventuale connessione di un sensore dopo avvio di una sessione:
            //si effettua subito un aggiornamento per avere su db i dati corretti, senza aspettare il primo update
            Log.d(TAG, "Session statistics update...");
            Session currentSession = tdtProviderUtils.getSession(recordingSessionId);
            if (currentSession != null) {
                try {
                    updateSessionStatistics(currentSession);
                } catch (SQLiteException e) {
                    e.printStackTrace();
                    Log.w(TAG, "SQLiteException");
                }
            }
        }
    }

    /**
     * Returns data only from the protocol 1 manager when it exists, is enabled and holds a valid
     * set; otherwise null.
     */
    private TDSensor.SensorDataSet getSensorDataSet() {
        return tdSensorManager != null && tdSensorManager.isEnabled()
                && tdSensorManager.isSensorDataSetValid()
                ? tdSensorManager.getSensorDataSet() : null;

    }

    /**
     * Changes the given location in place: its own time is kept and the position, altitude,
     * accuracy, bearing, extras and provider are copied from lastAcceptedLocation, with speed set
     * to 0. The caller guarantees lastAcceptedLocation is not null.
     */
    private Location buildFakeLocation(Location location) {
        location.setAltitude(lastAcceptedLocation.getAltitude());
        location.setLatitude(lastAcceptedLocation.getLatitude());
        location.setLongitude(lastAcceptedLocation.getLongitude());
        location.setSpeed(0);
        location.setAccuracy(lastAcceptedLocation.getAccuracy());
        location.setBearing(lastAcceptedLocation.getBearing());
        location.setExtras(lastAcceptedLocation.getExtras());
        location.setProvider(lastAcceptedLocation.getProvider());
        return location;
    }

    /**
     * Creates the finish line as the first point of a Path object
     *
     * @param path that's used to build the entire circuit laps.
     */
    private Location createFinishLineLocation(Path path) {
        // retrieve the first point of the circuit...
        PathPoint pathPointObject = tdtProviderUtils.getPathPoint(path.getFirstId());
        // transform it into the finish line location...
        Location finishLineLocation = new Location("FinishLine");
        finishLineLocation.setLatitude(pathPointObject.getLatitude());
        finishLineLocation.setLongitude(pathPointObject.getLongitude());
        return finishLineLocation;
    }

    /**
     * Check if the user is stay on the actual finish line to swallow multiple accumulations
     *
     * @param session
     * @param currentLocation
     */
    private void checkFinishLine(Session session, Location currentLocation) {
        if (currentLocation.distanceTo(circuitFinishLineLocation) > 15.0F) {
            alreadyInsideFinishLineZone = false; // esco dalla zona del traguardo
        } else if (!alreadyInsideFinishLineZone) {
            alreadyInsideFinishLineZone = true;
            // incremento il numero di giri-traguardi attraversati...
            int currentSessionLapNumber = circuitCurrentLap++;
            //Filtro per evitare che ad un giro vengano riferiti due numeri progressivi di giro attraversato
            if (currentSessionLapNumber > circuitLapsTotal) { //Filtro per evitare di continuare a stampare le notifiche di fine circuito!!!
                Log.e(TAG, "ERROR: Number of laps exceeded the provided quantity!");
                propagateVoiceAnnouncement(9, 0, 0, 0);
                //Devo comunicare alla registrazione in corso la necessità di un suo arresto
                propagateStopRecording();
            } else if (currentSessionLapNumber > 0 && !circuitLapsDoneFlags[currentSessionLapNumber - 1]) {
                circuitLapsDoneFlags[currentSessionLapNumber - 1] = true;
                //...devo comunicare alla registrazione in corso la conclusione del giro
                if (currentSessionLapNumber < circuitLapsTotal) {
                    propagateVoiceAnnouncement(8, currentSessionLapNumber, circuitLapsTotal, 0);
                    propagateCircuitLapsWhileRecording(currentSessionLapNumber);
                } else {
                    //L'ultimo giro...
                    propagateVoiceAnnouncement(9, 0, 0, 0);
                    propagateStopRecording();
                }
            }
        }
    }

    /**
     * Re-registers the GPS listener every minute while recording so that a failed or lost
     * registration recovers. It is not final because onDestroy cancels and clears it.
     */
    private TimerTask checkLocationListener = new TimerTask() {
        /**
         * We need to make sure that we stay with registered location listeners
         */
        @Override
        public void run() {
            if (isRecording()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        registerLocationListener();
                    }
                });
            }
        }
    };

    /**
     * Removing first keeps repeated calls from stacking registrations. Zero time and zero distance
     * ask the GPS provider for every fix.
     */
    private void registerLocationListener() {
        unregisterLocationListener();
        if (tdtLocationManager == null) {
            Log.e(TAG, "locationManager is null.");
            return;
        }
        try {
            tdtLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
        } catch (final RuntimeException e) {
            // catches SecurityException if no ACCESS_FINE_LOCATION permission
            // catches IllegalArgumentException if no GPS provider found
            e.printStackTrace();
            Log.e(TAG, "Could not register location listener.");
        }
    }

    private void unregisterLocationListener() {
        if (tdtLocationManager == null) {
            Log.e(TAG, "locationManager is null.");
            return;
        }

        tdtLocationManager.removeUpdates(locationListener);
    }

    /**
     * Only protocols 2 and 3 count; cadence through protocol 1 is never started by
     * prepareSensorEnvironment.
     */
    private boolean isSensorCadenceAvailable() {
        /* Filtro per il problema cadence */
        if (protocolCadenceComunicationType == 2) {
            if (bltLECadenceController != null) {
                TDSensor.SensorState sensorState = TDSensor.SensorState.valueOf(bltLECadenceController.getSensorState().getNumber());
                if (TDSensor.SensorState.CONNECTED == sensorState) {
                    return true;
                }
            }
        } else if (protocolCadenceComunicationType == 3) {
            if (antPlusCadenceManager != null) {
                TDSensor.SensorState sensorState = TDSensor.SensorState.valueOf(antPlusCadenceManager.getSensorState().getNumber());
                if (TDSensor.SensorState.CONNECTED == sensorState) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Questa funzione va più che altro chiamata quando si deve sapere se il power è attivo oppure no
     */
    private boolean isSensorPowerMeterAvailable() {
        if (protocolPowerComunicationType == 2) {
            if (bltLEPowerController != null) {
                TDSensor.SensorState sensorState = TDSensor.SensorState.valueOf(bltLEPowerController.getSensorState().getNumber());
                if (TDSensor.SensorState.CONNECTED == sensorState) {
                    return true;
                }
            }
        } else if (protocolPowerComunicationType == 3) {
            if (antPlusPowerManager != null) {
                TDSensor.SensorState sensorState = TDSensor.SensorState.valueOf(antPlusPowerManager.getSensorState().getNumber());
                if (TDSensor.SensorState.CONNECTED == sensorState) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads the three protocol settings (default 1) and creates and starts the matching
     * controllers, reusing existing ones. Wheel circumference goes to the cadence controllers for
     * speed. With protocol 1, cadence and power start nothing.
     */
    private void prepareSensorEnvironment(float wheelCirc) {
        protocolHRMComunicationType = PrefUtils.getInt(context, R.string.protocol_hrm_connection_key, 1);
        //metodo per leggere la frequenza del battito cardiaco dal sensore Heartrate Monitor
        if (protocolHRMComunicationType == 1) {
            tdSensorManager = SensorManagerFactory.getSystemSensorManager(this);
        } else if (protocolHRMComunicationType == 2) {
            if (bltLEHRMController == null) {
                bltLEHRMController = new BluetoothLEControllerHRM();
            }
            bltLEHRMController.startSensor(context);
        } else if (protocolHRMComunicationType == 3) {
            if (antPlusHeartRateManager == null) {
                antPlusHeartRateManager = new AntPlusHeartManager();
            }
            antPlusHeartRateManager.startHeartSensor(context);
        }

        protocolCadenceComunicationType = PrefUtils.getInt(context, R.string.protocol_cadence_connection_key, 1);
        //metodo per leggere la cadence dal sensore Cadence Monitor
        if (protocolCadenceComunicationType == 2) {
            if (bltLECadenceController == null) {
                bltLECadenceController = new BluetoothLEControllerCadence(context, wheelCirc);
            }
            bltLECadenceController.startSensor();
        } else if (protocolCadenceComunicationType == 3) {
            if (antPlusCadenceManager == null) {
                antPlusCadenceManager = new AntPlusCadenceManager(context, wheelCirc, R.string.ant_plus_cadence_sensor_number_key);
            }
            antPlusCadenceManager.startCadenceSensor();
        }

        protocolPowerComunicationType = PrefUtils.getInt(context, R.string.protocol_power_connection_key, 1);
        //metodo per leggere la potenza dal Power Meter
        if (protocolPowerComunicationType == 3) {
            if (antPlusPowerManager == null) {
                antPlusPowerManager = new AntPlusPowerManager();
            }
            antPlusPowerManager.startPowerSensor(context);
        } else if (protocolPowerComunicationType == 2) {
            if (bltLEPowerController == null) {
                bltLEPowerController = new BluetoothLEControllerPWR(context);
            }
            bltLEPowerController.startSensor();
        }
    }

    private boolean isLastPositionEnabled = false;
    /**
     * Epoch milliseconds of the last upload, shared by the upload threads; 0 means nothing has
     * been sent yet.
     */
    private long lastPositionLastSendingTimestamp = 0;

    /**
     * Each call starts a new thread. Uploads need a non-empty username and level 1 or more, and
     * are spaced at least 3000 ms apart: with a send at 10000 ms, a call at 12500 is skipped and
     * one at 13000 goes out.
     */
    private void sendCurrentPositionToServer(final Location location, final boolean isRecPaused) {

        Thread threadSendLastPositionToServer = new Thread(new Runnable() {
            @Override
            public void run() {
                final long timeNowPosting = SystemUtils.getCurrentTimeMillis();
                if (!username.isEmpty() && accountLevel >= 1) {
                    TrainingStatistics tsParTemp = trainingStatisticsUpdater.getTrainingStatistics();
                    if (tsParTemp != null) {
                        if (lastPositionLastSendingTimestamp == 0 || timeNowPosting - lastPositionLastSendingTimestamp >= 3000L) {
                            /** Pubblico la posizione corrente (solo se è una TDTrainerLocation salvata) */
                            if (!isRecPaused) {
                                if (location instanceof TDTrainerLocation) {
                                    final TDTrainerLocation tdtLocation = (TDTrainerLocation) location;
                                    tdtProviderUtils.lastPositionSync(context, true, tdtLocation.getLatitude(), tdtLocation.getLongitude(), tdtLocation.getHeartrate(), tdtLocation.getSpeed(), tdtLocation.getPower(), tdtLocation.getCadence(), (float) tsParTemp.getTotalDistance(), (int) tsParTemp.getTotalTime(), (int) Math.round(tdtLocation.getAltitude()), (float) tsParTemp.getAverageMovingSpeed());
                                }
                            } else {
                                tdtProviderUtils.lastPositionSync(context, false, location.getLatitude(), location.getLongitude(), 0, 0, 0, 0, (float) tsParTemp.getTotalDistance(), (int) tsParTemp.getTotalTime(), 0, (float) tsParTemp.getAverageMovingSpeed());
                            }
                            lastPositionLastSendingTimestamp = timeNowPosting;
                        }
                    }
                }
            }
        });
        threadSendLastPositionToServer.start();
    }

    /**
     * The lock is created once, then acquired only if not already held, so repeated calls do not
     * nest acquisitions. Runtime failures are logged instead of stopping the recording.
     */
    private void acquireWakeLock() {
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm == null) {
                Log.e(TAG, "powerManager is null.");
                return;
            }

            if (wakeLock == null) {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
                if (wakeLock == null) {
                    Log.e(TAG, "wakeLock is null.");
                    return;
                }
            }

            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
                if (!wakeLock.isHeld()) {
                    Log.e(TAG, "Unable to hold wakeLock.");
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            Log.e(TAG, "Caught unexpected exception");
        }
    }

    private void releaseWakeLock() {
        // The lock is cleared only when it was held, so an unheld instance is reused by the next
        // acquire.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * With create true and a session recording, the service goes foreground with an ongoing
     * notification that opens the launcher activity. Otherwise foreground is stopped and the extra
     * grouped notification is cancelled.
     */
    private void showNotification(boolean create) {
        if (create && isRecording()) {
            Intent intent = new Intent(getApplicationContext(), SplashActivity.class).setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.ic_launcher_notification)
                            .setContentTitle(getString(R.string.application_name))
                            .setContentText(getString(R.string.track_record_notification))
                            .setContentIntent(pendingIntent)
                            .setOngoing(true);

            startForegroundService(builder.build());

            // On API 18 and 19 a second, grouped notification is posted as well, under a fixed id
            // that the else branch cancels.
            if (Build.VERSION.SDK_INT >= 18 && Build.VERSION.SDK_INT <= 19) {
                NotificationCompat.Builder wearableBuilder =
                        new NotificationCompat.Builder(this)
                                .setSmallIcon(R.drawable.ic_launcher_notification)
                                .setContentTitle(getString(R.string.application_name))
                                .setContentText(getString(R.string.track_record_notification))
                                .setContentIntent(pendingIntent)
                                .setGroup("GROUP")
                                .setGroupSummary(false);
                NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(this);
                mNotificationManager.notify(1241597842, wearableBuilder.build());
            }

        } else {
            stopForegroundService();
            NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(this);
            mNotificationManager.cancel(1241597842);
        }
    }

    private void sendTrainingBroadcast(int actionId, long sessionId) {
        // The action name comes from a string resource, and the session id travels as an extra.
        Intent intent = new Intent().setAction(getString(actionId)).putExtra(getString(R.string.session_id_broadcast_extra), sessionId);
        // Only receivers holding the permission named by this string receive the broadcast.
        sendBroadcast(intent, getString(R.string.permission_notification_value));
    }


    /**
     * Questo è in pratica il getReceiver di questa classe...
     *
     * @return SensorDataSet byte representation, for send message to the service.
     */
    public byte[] getSensorData() {
        // Serialized data of the protocol 1 sensor, or null when there is none.
        if (tdSensorManager != null && tdSensorManager.getSensorDataSet() != null) {
            return tdSensorManager.getSensorDataSet().toByteArray();
        }

        return null;
    }

    public int getSensorState() {
        if (tdSensorManager == null) {
            // NONE is reported when no protocol 1 manager is active, which updateSensorsStatistics
            // treats as not connected.
            return TDSensor.SensorState.NONE.getNumber();
        }

        return tdSensorManager.getSensorState().getNumber();
    }

    public void onSensorChanged(SensorEvent event) {
        final Sensor sensor = event.sensor;
        final float[] values = event.values;

        // Synchronized on the service, like updateSessionStatistics, so sensor updates to the
        // statistics do not interleave with a session update.
        synchronized (this) {
            if (sensor.getType() == Sensor.TYPE_PRESSURE) {
                float pressure = event.values[0];
                // Calculate altitude
                float altitude = SensorManager.getAltitude(SensorManager.PRESSURE_STANDARD_ATMOSPHERE, pressure);
                if (trainingStatisticsUpdater != null) {
                    trainingStatisticsUpdater.updatePressureSensorMeasures(altitude);
                }
            } else if (sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // Only every 10th accelerometer event is processed; processing resets the counter
                // to 0.
                jumperAcc++;
                // elaboro un campione ogni SENSOR_SAMPLING_RATE
                if (jumperAcc >= SENSOR_SAMPLING_RATE) {
                    // Isolate the force of gravity with the low-pass filter.
                    gravity[0] = 0.75F * gravity[0] + 0.25F * values[0];
                    gravity[1] = 0.75F * gravity[1] + 0.25F * values[1];
                    gravity[2] = 0.75F * gravity[2] + 0.25F * values[2];
                    // Remove the gravity contribution with the high-pass filter.
                    linearAcceleration[0] = values[0] - gravity[0];
                    linearAcceleration[1] = values[1] - gravity[1];
                    linearAcceleration[2] = values[2] - gravity[2];
                    jumperAcc = 0;
                    if (trainingStatisticsUpdater != null) {
                        trainingStatisticsUpdater.updateAccelerometerSensorMeasures(linearAcceleration[0], linearAcceleration[1], linearAcceleration[2]);
                    }
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }


    /**
     * Avvia il task periodico (ogni 5 secondi) di aggiornamento sensori, controllo soglie e controllo abbandono.
     */
    private void startFiveSecondsPeriodicTask() {
        if (updateSensorsTask == null) {
            updateSensorsTask = new TimerTask() {
                @Override
                public void run() {
                    if (isRecording()) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Non eseguire più l'update quando la registrazione è in pausa
                                if (!isRecordingPaused) {
                                    updateSensorsStatistics();
                                    /** In caso di controllo sulle soglie */
                                    thresholdCheckCounter++;
                                    // Every 6th run: the counter reaches 6, 6 * 5 >= 30, and it
                                    // restarts at 0.
                                    if (thresholdCheckCounter * 5 >= THRESHOLD_CHECK_PERIOD) {
                                        thresholdCheckCounter = 0;
                                        //eseguo il set di controlli solo se la subsession è attiva
                                        if (recordingSubsession != null) {
                                            float min;
                                            float max;
                                            float curr;
                                            // Subsession type 1 checks average heart rate against
                                            // the subsession range, and 0 gives announcement 10/3;
                                            // type 2 checks power. Values inside the range say
                                            // nothing.
                                            switch (recordingSubsession.getSubsessionType()) {
                                                case 1:
                                                    min = recordingSubsession.getSubsessionValueMin();
                                                    max = recordingSubsession.getSubsessionValueMax();
                                                    curr = trainingStatisticsUpdater.getTrainingStatistics().getAverageHeartrate();
                                                    if (curr == 0) {
                                                        propagateVoiceAnnouncement(10, 3, 0, 0);
                                                    } else if (curr > max) {
                                                        propagateVoiceAnnouncement(12, AudioUtils.computeThresholdError(curr, min, max), 0, 0);
                                                    } else if (curr < min) {
                                                        propagateVoiceAnnouncement(11, AudioUtils.computeThresholdError(curr, min, max), 0, 0);
                                                    }
                                                    break;
                                                case 2:
                                                    min = recordingSubsession.getSubsessionValueMin();
                                                    max = recordingSubsession.getSubsessionValueMax();
                                                    curr = (float) trainingStatisticsUpdater.getTrainingStatistics().getPower();
                                                    if (curr > max) {
                                                        propagateVoiceAnnouncement(14, AudioUtils.computeThresholdError(curr, min, max), 0, 0);
                                                    } else if (curr < min) {
                                                        propagateVoiceAnnouncement(13, AudioUtils.computeThresholdError(curr, min, max), 0, 0);
                                                    }
                                                    break;
                                            }
                                        } else if (currentSessionHasLocation) {
                                            if (secondarySessionTarget > 0) {
                                                float currSpeed = (float) trainingStatisticsUpdater.getSmoothedPower();
                                                float max = secondarySessionTarget + 10.0F;
                                                float min = secondarySessionTarget - 10.0F;
                                                if (currSpeed > max) {
                                                    propagateVoiceAnnouncement(18, AudioUtils.computeThresholdError(currSpeed, min, max), 0, 0);
                                                } else if (currSpeed < min) {
                                                    propagateVoiceAnnouncement(17, AudioUtils.computeThresholdError(currSpeed, min, max), 0, 0);
                                                }
                                            }
                                        }
                                    }

                                    //Controllo lo stato dell'accelerometro per vedere se l'applicazione è stata abbandonata per via di errori utente
                                    boolean cellphoneNotInMotion = false;
                                    final double[] deviationAcc = trainingStatisticsUpdater.getAccelerometerDevStds();
                                    //Acceleration released from gravity
                                    if (deviationAcc[0] < 0.5 && deviationAcc[1] < 0.5 && deviationAcc[2] < 0.5) {
                                        cellphoneNotInMotion = true;
                                        //se il telefono è fermo, faccio partire il tempo... e controllo
                                        if (timestampStartAppAbandoned == 0)
                                            timestampStartAppAbandoned = SystemUtils.getCurrentTimeMillis();
                                    } else {
                                        //mi resetto tutto, nel caso di una rotazione del telefono o di un momentaneo movimento
                                        cellphoneNotInMotion = false;
                                        timestampStartAppAbandoned = 0;
                                        isFirstMsgAppAbandonedNotified = false;
                                        isSecondMsgAppAbandonedNotified = false;
                                        isThirdMsgAppAbandonedNotified = false;
                                    }

                                    // When the phone is moving the timestamp is 0 and this value
                                    // is meaningless, but every branch below also requires
                                    // cellphoneNotInMotion.
                                    final int appAbandonedDeltaMs = (int) (SystemUtils.getCurrentTimeMillis() - timestampStartAppAbandoned);
                                    // Alerts come at 5, 10 and 15 minutes of stillness. At the
                                    // third, the auto-stop setting decides between announcement 22
                                    // with a stop request and another announcement 21.
                                    if (cellphoneNotInMotion && !isFirstMsgAppAbandonedNotified && appAbandonedDeltaMs >= ABANDON_CHECK_PERIOD) {
                                        Log.w(TAG, "VOICE: App is still recording... 1st alert!");
                                        isFirstMsgAppAbandonedNotified = true;
                                        propagateVoiceAnnouncement(21, 0, 0, 0);
                                    } else if (cellphoneNotInMotion && isFirstMsgAppAbandonedNotified && !isSecondMsgAppAbandonedNotified && appAbandonedDeltaMs >= ABANDON_CHECK_PERIOD * 2) {
                                        Log.w(TAG, "VOICE: App is still recording... 2nd alert!");
                                        isFirstMsgAppAbandonedNotified = true;
                                        isSecondMsgAppAbandonedNotified = true;
                                        propagateVoiceAnnouncement(21, 0, 0, 0);
                                    } else if (cellphoneNotInMotion && isSecondMsgAppAbandonedNotified && !isThirdMsgAppAbandonedNotified && appAbandonedDeltaMs >= ABANDON_CHECK_PERIOD * 3) {
                                        Log.w(TAG, "VOICE: App is still recording... 3rd alert: STOPPING or REPEATING FOREVER!");
                                        // Ora aggiorno a true, perchè non voglio ripetere ancora questo stesso messaggio.
                                        isFirstMsgAppAbandonedNotified = true;
                                        isSecondMsgAppAbandonedNotified = true;
                                        isThirdMsgAppAbandonedNotified = true;

                                        final boolean isAutoStopEnabled = PrefUtils.getBoolean(context, R.string.settings_auto_stop_enabled_key, false);
                                        if (isAutoStopEnabled) {
                                            propagateVoiceAnnouncement(22, 0, 0, 0);
                                            propagateStopRecording();
                                        } else {
                                            propagateVoiceAnnouncement(21, 0, 0, 0);
                                        }
                                    } else if (cellphoneNotInMotion && isThirdMsgAppAbandonedNotified) {  //se si è rimasti fermi e si è nel periodo in cui bisogna ritornare a ripetere il messaggio abbandono...
                                        abandonPauseCounter += 5000;   //5000 ms è il periodo di questo task
                                        if (abandonPauseCounter >= ABANDON_CHECK_PERIOD) {
                                            abandonPauseCounter = 0;
                                            Log.w(TAG, "VOICE: App is still recording... 4th alert: REPEATING FOREVER!");
                                            propagateVoiceAnnouncement(21, 0, 0, 0);
                                        }
                                    }
                                }
                            }
                        });
                    }
                }
            };
            timer.schedule(updateSensorsTask, 0L, SENSORS_UPDATE_PERIOD * 1000L);
        }
    }

    private void stopFiveSecondsPeriodicTask() {
        if (updateSensorsTask != null) {
            updateSensorsTask.cancel();
            updateSensorsTask = null;
        }
    }

    /**
     * Runs every second while recording for subsession sessions. It computes the net subsession
     * duration and, when time is up or state 2 forces it, saves the subsession and moves to the
     * next or requests a stop. Example: start 1000, now 1400, pause 100 give 300, which ends a 300
     * s subsession.
     */
    private void startOneSecondPeriodicTask() {
        if (updateSubsessionDurationTask == null) {
            updateSubsessionDurationTask = new TimerTask() {
                @Override
                public void run() {
                    if (isRecording()) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // il controllo non viene eseguito quando la registrazione è in pausa
                                if (!isRecordingPaused) {
                                    final long thisTime = SystemUtils.getCurrentTimeSecs();
                                    /** Calcolo la durata corrente della sottosessione, al netto delle pause. */
                                    subsessionCurrentDuration = thisTime - subsessionStartTime - subsessionTotalPauseTime;
                                    // Time-based ends are blocked while the state is 3; state 2
                                    // ends the subsession whatever the duration.
                                    if ((subsessionCurrentDuration >= subsessionExpectedDuration && subsessionState != 3) || subsessionState == 2) {
                                        // Writing 1 through preferences lets the listener reset
                                        // subsessionState before the next run.
                                        PrefUtils.setInt(context, R.string.recording_current_subsession_state_key, 1);
                                        //salvo i dati della sottosessione conclusa
                                        recordingSubsession.setFirstId(firstSubsessionSampleId);
                                        recordingSubsession.setLastId(lastSubsessionSampleId);
                                        recordingSubsession.setDurationReal((int) subsessionCurrentDuration);
                                        // The finished subsession gets its sample range and its
                                        // real net duration.
                                        tdtProviderUtils.updateSubsession(recordingSubsession);

                                        // Example: with 4 subsessions and counter 3, 4 > 4 fails
                                        // and the session finishes; with counter 2 it moves to
                                        // index 3.
                                        if (subsIDsArrayList.size() > subsessionsCounter + 1) { //se ci sono ancora sottosessioni passo alla successiva
                                            subsessionsCounter++;
                                            Subsession nextSubsession = tdtProviderUtils.getSubsession(subsIDsArrayList.get(subsessionsCounter));
                                            // Writing the new id makes the listener update
                                            // recordingSubsessionId and reload
                                            // recordingSubsession, which the next save and
                                            // threshold check use.
                                            PrefUtils.setLong(context, R.string.recording_subsession_id_key, nextSubsession.getId());

                                            updateSubsessionStartTime(thisTime);
                                            subsessionExpectedDuration = nextSubsession.getDurationExpected();
                                            subsessionCurrentDuration = 0; //il subsessionCurrentDuration si azzera
                                            subsessionTotalPauseTime = 0;  //azzerato anche il tempo di pausa totale fatto dalla subsession
                                            PrefUtils.setInt(context, R.string.recording_current_subsession_total_pause_key, subsessionTotalPauseTime);

                                            firstSubsessionSampleId = -1;
                                            lastSubsessionSampleId = -1;

                                            // Announcement 6 carries the position of the new
                                            // subsession, the number of subsessions and its id.
                                            propagateVoiceAnnouncement(6, (subsessionsCounter), subsIDsArrayList.size(), nextSubsession.getId());

                                            boolean isSubsPauseEnabled = PrefUtils.getBoolean(context, R.string.settings_subs_pause_enabled_key, false);
                                            if (isSubsPauseEnabled) {
                                                Log.d(TAG, "Entrato in pausa tra sottosessioni!");
                                                isOnSubsessionPause = true;
                                                String commento = nextSubsession.getDescription();
                                                int slopeDescription = 0;
                                                if (commento.contains("#slpcom")) {
                                                    //questa formula può andare in eccezione NumberFormatException se il valore
                                                    //dopo il simbolo #slpcom non è un numero.
                                                    slopeDescription = Integer.parseInt(commento.substring(commento.indexOf("#slpcom") + 8));
                                                }
                                                final Intent intent = new Intent("subsession_pause_manager1");
                                                intent.putExtra("state", true);
                                                intent.putExtra("slopeDescription", slopeDescription);
                                                sendBroadcast(intent);
                                            } else {
                                                Log.i(TAG, "Now recording the subsession: " + recordingSubsessionId + " of session: " + recordingSessionId);
                                            }
                                        } else {  //se ho esaurito tutte le sottosessioni
                                            Log.i(TAG, "Subsessions finished!");
                                            // Announcement 7 and a stop request through
                                            // preferences; the recording itself stops wherever
                                            // that flag is acted on.
                                            propagateVoiceAnnouncement(7, 0, 0, 0);
                                            propagateStopRecording();
                                        }
                                    }
                                }
                            }
                        });
                    }
                }
            };
            timer.schedule(updateSubsessionDurationTask, 0L, 1000); //1 secondo
        }

    }

    private void stopOneSecondPeriodicTask() {
        if (updateSubsessionDurationTask != null) {
            updateSubsessionDurationTask.cancel();
            updateSubsessionDurationTask = null;
        }
    }

    // Post-processing...
    private void propagateRelatimeMeasuresWhileRecording(float currentSpeed, float currentPower, float currentCalories, float currentPartialDistance, int currentAltitude, double latitude, double longitude) {
        // setPackage keeps this broadcast inside the application.
        Intent intent = new Intent("recording_current_values1");
        intent.setPackage(getPackageName());
        intent.putExtra("speed", currentSpeed);
        intent.putExtra("power", currentPower);
        intent.putExtra("calories", currentCalories);
        intent.putExtra("partialDistance", currentPartialDistance);
        intent.putExtra("altitude", currentAltitude);
        intent.putExtra("latitude", latitude);
        intent.putExtra("longitude", longitude);
        sendBroadcast(intent);
    }

    private void propagateHeartrateWhileRecording(int currentHeartrate) {
        Intent intent = new Intent("recording_hr_values1");
        intent.setPackage(getPackageName());
        intent.putExtra("heartrate", currentHeartrate);
        sendBroadcast(intent);
    }

    private void propagateCadenceWhileRecording(int currentCadence) {
        Intent intent = new Intent("recording_cad_values1");
        intent.putExtra("cadence", currentCadence);
        sendBroadcast(intent);
    }

    private void propagateCircuitLapsWhileRecording(int circuitLapsCounter) {
        // The lap count is published through preferences rather than a broadcast.
        PrefUtils.setInt(context, R.string.propagate_circuit_laps_key, circuitLapsCounter);
    }

    private void propagateVoiceAnnouncement(int messageCode, int param1, int param2, long param3) {
        // A generic message broadcast: the code selects the message and the three parameters fill
        // it; the receiver decides how each code is spoken or shown.
        Intent intent = new Intent("recording_show_toast_message1");
        intent.putExtra("message", messageCode);
        intent.putExtra("param1", param1);
        intent.putExtra("param2", param2);
        intent.putExtra("param3", param3);
        sendBroadcast(intent);
    }

    private void propagateStopRecording() {
        // The stop is requested through a preference flag, which is reset to false at each start
        // and autoresume.
        PrefUtils.setBoolean(context, R.string.propagate_stop_recording_key, true);
    }

    /**
     * Gestisce il controllo della registrazione delle informazioni istantanee
     *
     * @param session
     */
    private void autoresumeHangedRecording(final Session session) {
        Log.e(TAG, "AUTORESUMING THE HANGED SESSION: " + session.getId());
        Cursor cursor = null;
        try {
            long unixTime = SystemUtils.getCurrentTimeSecs();
            DevelopmentTools.writeLogToMicroSd(context, "SPH_Autoresume.txt", unixTime, StringUtils.formatDateLinedTms(unixTime * 1000L) + ";OK - Starting session autoresume in TrainingRecordingService...", false);
            recordingSessionId = PrefUtils.getLong(context, R.string.recording_session_id_key);
            recordingSubsessionId = PrefUtils.getLong(context, R.string.recording_subsession_id_key);

            getSelectedEquipment(session.getEquipmentId());
            // The session has had GPS when its first sample id is set, so the first-fix branch is
            // not run again.
            currentSessionHasLocation = (session.getFirstIdSam() != -1) ? true : false;
            jumperAcc = SENSOR_SAMPLING_RATE - 1;
            firstAcceptedLocation = tdtProviderUtils.getSessionSample(tdtProviderUtils.getFirstSessionSampleId(session.getId()));
            lastAcceptedLocation = tdtProviderUtils.getSessionSample(tdtProviderUtils.getLastSessionSampleId(session.getId()));
            // The last stored sample is the reference both for movement checks and for the
            // sampling interval.
            lastInsertedLocation = lastAcceptedLocation;
            for (int i = 0; i < isDistanceCheckpointNotified.length; i++)
                isDistanceCheckpointNotified[i] = false;    //Checkpoint su distanze percorse
            for (int i = 0; i < isCaloriesCheckpointNotified.length; i++)
                isCaloriesCheckpointNotified[i] = false;    //Checkpoint su calorie bruciate
            isFirstMsgAppAbandonedNotified = false;
            isSecondMsgAppAbandonedNotified = false;
            isThirdMsgAppAbandonedNotified = false;

            timestampStartAppAbandoned = 0;

            abandonPauseCounter = 0;
            // 0 makes the first session update after resuming sync the weather at once.
            nextWeatherUpdateDistance = 0; //il meteo viene aggiornato subito dopo l'autoresume
            isRecordingPaused = PrefUtils.getBoolean(context, R.string.recording_paused_key, false);
            cumulatedPastTimePauseAll = 0;
            cumulatedPastTimePausePreGps = 0;
            cumulatedPastTimePausePostGps = 0;
            // The pause flag and pause start come from preferences, so a pause that began before
            // the restart includes the time the service was down.
            pauseStartTimestamp = PrefUtils.getLong(context, R.string.pause_start_timestamp_key, 0);
            // With stored samples the warm-up skip is over; without them, five fixes are dropped
            // again.
            ignoredLocationsCounter = (firstAcceptedLocation == null) ? 0 : IGNORED_LOCATIONS_NUM; //Se ho una firstAcceptedLocation non salto altri punti
            isSpeedFromCadenceAvailable = false;
            thresholdCheckCounter = 0;

            // Controllo se è impostato l'utilizzo dei dati di cadenza.
            isSpeedFromCadenceEnabled = PrefUtils.getBoolean(context, R.string.speed_from_cadence_sensor_key, false);
            PrefUtils.setBoolean(context, R.string.propagate_stop_recording_key, false);
            // Clears a low-battery flag left from before the restart, so that it cannot stop the
            // resumed session through the listener.
            PrefUtils.setBoolean(context, R.string.recording_low_battery_key, false);

            // Controllo se sono disponibili i valori di altitudine dal barometro.
            barometerExists = getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_BAROMETER);
            // Istanzio la flag per la voce barometro prima che comincino le registrazioni
            barometerEnabled = PrefUtils.getBoolean(context, R.string.settings_barometer_enabled_key, barometerExists);
            //Istanzio la flag per l'opzione Last position enabled
            isLastPositionEnabled = PrefUtils.getBoolean(context, R.string.settings_last_position_enabled_key, false);
            //Acquisisco le informazioni per l'invio della posizione sul server
            accountLevel = PrefUtils.getInt(context, R.string.settings_profile_user_account_level_key, -1);
            username = PrefUtils.getString(context, R.string.settings_profile_account_username_key, "");

            secondarySessionTarget = PrefUtils.getFloat(this, R.string.recording_secondary_target_key, 0);
            /* Statistiche recuperate dal database */
            final TrainingStatistics trainingStatistics = session.getTrainingStatistics();
            // The updater keeps the original start time so that total time includes the interval
            // before the restart.
            trainingStatisticsUpdater = new TrainingStatisticsUpdater(trainingStatistics.getStartTime(), context);
            /*  Costruzione di statistiche logiche sulla base dei punti precedentemente registrati */
            int idxFirstLocation = -1;
            // Reads stored samples from the start of the session, up to 20000 rows.
            cursor = tdtProviderUtils.getSessionSampleCursor(recordingSessionId, idxFirstLocation, 20000, false);
            /* Ricerca del valore medio del battito cardiaco */
            long totalHeartrateSum = 0;
            int numberHeartrateSamples = 0;
            /* Ricerca del valore medio della cadenza */
            long totalCadenceSum = 0;
            int numberCadenceSamples = 0;

            if (cursor == null) {
                Log.e(TAG, "Cursor is null!");
            } else if (cursor.moveToFirst()) {
                Location currentLocation;
                Location lastRestoredLocation = null;
                do {
                    currentLocation = tdtProviderUtils.createSessionSample(cursor);
                    TDTrainerLocation tdtLocation = (TDTrainerLocation) currentLocation;
                    /* Aggiornamento dei valori parziali di posizione */
                    cumulatedPastTimePauseAll = tdtLocation.getPartialPauseTot();
                    cumulatedPastTimePausePreGps = tdtLocation.getPartialPausePre();
                    cumulatedPastTimePausePostGps = tdtLocation.getPartialPausePost();
                    /* Aggiornamento dei valori parziali di frequenza cardiaca */
                    totalHeartrateSum += tdtLocation.getHeartrate();
                    ++numberHeartrateSamples;
                    /* Aggiornamento dei valori parziali di cadenza */
                    totalCadenceSum += tdtLocation.getCadence();
                    ++numberCadenceSamples;
                    /* Aggiornamento delle statistiche parziali */
                    trainingStatisticsUpdater.addLocationToBuffers(currentLocation, lastRestoredLocation, firstAcceptedLocation, cumulatedPastTimePauseAll, cumulatedPastTimePausePreGps, cumulatedPastTimePausePostGps, selectedEquipment, recordingSessionId, isSensorPowerMeterAvailable());
                    lastRestoredLocation = currentLocation;
                } while (cursor.moveToNext());
            }

            // aggiornamento del battito cardiaco medio e della cadenza media
            trainingStatisticsUpdater.autoresumeStatistics(totalHeartrateSum, numberHeartrateSamples, totalCadenceSum, numberCadenceSamples);

            if (session.getSessionType() == 5) {
                final Path sessionPath = tdtProviderUtils.getPath(session.getPathId());
                // Re-build the finish line location...
                circuitFinishLineLocation = createFinishLineLocation(sessionPath);
                // set the current finish line location state: detect if the session has been stopped in the finish line zone or not
                final TDTrainerLocation lastLocation = (TDTrainerLocation) tdtProviderUtils.getLastValidSessionSample(session.getId());
                if (lastLocation != null) {
                    // Starting inside the 15 m zone means the next lap is counted only after the
                    // rider leaves and comes back.
                    alreadyInsideFinishLineZone = (lastLocation.distanceTo(circuitFinishLineLocation) <= 15.0F);
                } else {
                    alreadyInsideFinishLineZone = true;
                }
                circuitLapsTotal = Math.round(session.getSessionTarget());
                circuitLapsDoneFlags = new boolean[circuitLapsTotal];
                // The lap stored in the last sample is restored; with no sample it is 0, whose
                // first crossing is not announced.
                circuitCurrentLap = (lastLocation == null) ? 0 : lastLocation.getLap();

            } else if (session.getSessionType() == 10 || session.getSessionType() == 11) {
                subsessionState = PrefUtils.getInt(context, R.string.recording_current_subsession_state_key, 1);
                circuitCurrentLap = -1;
                recordingSubsession = tdtProviderUtils.getSubsession(recordingSubsessionId);
                firstSubsessionSampleId = recordingSubsession.getFirstId();
                lastSubsessionSampleId = recordingSubsession.getLastId();

                subsIDsArrayList = tdtProviderUtils.getSubsessionIDsBySessionID(recordingSessionId);
                subsessionExpectedDuration = recordingSubsession.getDurationExpected();
                // The subsession start and pause come from preferences, so the net duration
                // resumes where it stood, minus the recorded pauses.
                subsessionStartTime = PrefUtils.getLong(context, R.string.recording_current_subsession_start_time_key, 0);
                subsessionTotalPauseTime = PrefUtils.getInt(context, R.string.recording_current_subsession_total_pause_key, 0);
                subsessionCurrentDuration = SystemUtils.getCurrentTimeSecs() - subsessionStartTime - subsessionTotalPauseTime;
                // The long is boxed before lookup, so equals matches the stored Long ids; an id
                // not in the list gives -1.
                subsessionsCounter = subsIDsArrayList.indexOf(recordingSubsessionId);
            }
            // Sensors start only after the state is rebuilt, then recording restarts through the
            // same path as a new session.
            prepareSensorEnvironment(selectedEquipment.getWheelCirc());
            PrefUtils.setBoolean(context, R.string.autoresume_completed_signal_key, true);
            unixTime = SystemUtils.getCurrentTimeSecs();
            DevelopmentTools.writeLogToMicroSd(context, "SPH_Autoresume.txt", unixTime, StringUtils.formatDateLinedTms(unixTime * 1000L) + ";OK - Correctly autoresumed session " + recordingSessionId + " in TrainingRecordingService!", false);
            startRecording(true);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Errors while autoresuming the current session: ");
            // Resetto le informazioni vive circa le possibili sessioni in corso,
            // poichè impedirebbero l'avvio di altre sessioni...
            long unixTime = SystemUtils.getCurrentTimeSecs();
            DevelopmentTools.writeLogToMicroSd(context, "SPH_Autoresume.txt", unixTime, StringUtils.formatDateLinedTms(unixTime * 1000L) + ";FAIL - Autoresume failed for session " + recordingSessionId + "! Resetting state...", false);
            // Resetting the stored recording state keeps a broken session from blocking new
            // starts.
            SystemUtils.resetDirtyRecordingState(context);
            SystemUtils.killAppSecondaryProcesses(context);
        } finally {
            // The cursor is closed on success and on failure.
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * The start time is kept in the field for the 1-second task and persisted so that autoresume
     * can recompute the subsession duration.
     */
    private void updateSubsessionStartTime(long latestStartTime) {
        subsessionStartTime = latestStartTime;
        PrefUtils.setLong(context, R.string.recording_current_subsession_start_time_key, subsessionStartTime);
    }
}
