/*
 * Runs a foreground Android service that carries out a stepped power test on a trainer. It binds
 * the ANT radio service and acquires an ANT channel. A background thread then raises the target
 * power one sample at a time, turns each target into a resistance value and sends it over the
 * channel. A timer polls cadence and speed over ANT+ every 3 s, and power over ANT+ or Bluetooth
 * LE depending on a preference, into buffers that the test thread reads and broadcasts once a
 * second. The threads share state through fields: the "channel_opened_msg1" broadcast sets
 * isCommunicationStarted, which the test thread waits up to 60 s for, and a preference listener
 * toggles isReproducingPaused. Binding completes asynchronously: the connection callback or a
 * provider-state broadcast creates the channel, which starts the test thread, and the thread's
 * finally block always closes the channel and broadcasts the end or a failure.
 */
package ch.bribedex.sphcycling.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import ch.bribedex.sphcycling.Log;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.activity.SplashActivity;
import ch.bribedex.sphcycling.ant.EliteChannelController;
import ch.bribedex.sphcycling.ant.EliteChannelInfo;
import ch.bribedex.sphcycling.ant.util.EliteRealAxiomUtilsImpl;
import ch.bribedex.sphcycling.ant.util.EliteRealEmotionUtilsImpl;
import ch.bribedex.sphcycling.ant.util.EliteRealPowerUtilsImpl;
import ch.bribedex.sphcycling.ant.util.EliteRealTourUtilsImpl;
import ch.bribedex.sphcycling.ant.util.EliteRealTurboMuinUtilsImpl;
import ch.bribedex.sphcycling.ant.util.EliteRealUtils;
import ch.bribedex.sphcycling.content.TDSensor;
import ch.bribedex.sphcycling.content.TDTrainerProviderUtils;
import ch.bribedex.sphcycling.content.Test;
import ch.bribedex.sphcycling.service.sensor.AntPlusCadenceManager;
import ch.bribedex.sphcycling.service.sensor.AntPlusPowerManager;
import ch.bribedex.sphcycling.service.sensor.BluetoothLEControllerPWR;
import ch.bribedex.sphcycling.stats.DoubleBuffer;
import ch.bribedex.sphcycling.util.PrefUtils;
import ch.bribedex.sphcycling.util.SystemUtils;

import com.dsi.ant.AntService;
import com.dsi.ant.channel.AntChannel;
import com.dsi.ant.channel.AntChannelProvider;
import com.dsi.ant.channel.ChannelNotAvailableException;
import com.dsi.ant.channel.PredefinedNetwork;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Simulation service.
 */
public class EliteTestService extends Service {
    private static final String TAG = "SPH." + EliteTestService.class.getSimpleName();
    private Context context;

    /**
     * Chosen in onCreate from the trainer model preference. compute(speed, power) turns a
     * reference speed and a target power into the resistance sent to the trainer, and
     * getRollersCircum feeds the cadence manager.
     */
    private EliteRealUtils eliteResistanceTool;

    /**
     * True from startSimulation until stopSimulation. The test loop checks it on every pass and
     * leaves as soon as it is false.
     */
    private boolean isReproducing = false;
    /**
     * Written by the preference listener and read on every pass of the test thread's loop;
     * volatile makes each read see the latest write from the other thread.
     */
    private volatile boolean isReproducingPaused = false;
    /**
     * Paused seconds since the test started, subtracted from the test's elapsed time. Only the
     * test thread changes it, and it is never reset.
     */
    private int pauseCounter = 0;
    /**
     * Paused seconds within the current sample. It is subtracted from the sample's elapsed time
     * and set back to 0 when the next sample begins.
     */
    private int pauseSample = 0;

    private AntPlusCadenceManager antPlusCadenceManager;
    private AntPlusPowerManager antPlusPowerManager;
    private BluetoothLEControllerPWR bltLEPowerController;

    /**
     * Fires on its own background thread. The scheduled task only posts work to
     * updateSensorsHandler, so the sensor managers are read on the handler's thread.
     */
    private final Timer updateSensorsTimer = new Timer();
    private TimerTask updateSensorsTask;
    /**
     * Created without a Looper argument, so it posts to the looper of the thread that constructs
     * the service.
     */
    private final Handler updateSensorsHandler = new Handler();

    /**
     * Period in milliseconds passed to Timer.schedule, so sensors are sampled every 3000 ms while
     * the task runs.
     */
    private final int UPDATE_RATE = 3000; //3 secondi

    private SharedPreferences sharedPreferences;
    /**
     * 2 selects the Bluetooth LE power sensor and 3 the ANT+ one. Any other value, including the
     * default 1, starts no power sensor, and the power buffer then gets no values.
     */
    private int protocolPowerComunicationType;

    public EliteTestService()
    {
    }

    //Servizio di binding
    private ServiceBinder binder = new ServiceBinder(this);

    /**
     * Set when the planned test duration has elapsed. It ends the loop the same way a cleared
     * isReproducing does.
     */
    boolean isForcedStop = false;

    /**
     * Filled through setNext by the periodic sensor task and read through getLast by the test
     * thread. These three buffers are the only path for readings between the two.
     */
    private final DoubleBuffer cadenceTrainerBuffer = new DoubleBuffer(3);
    private final DoubleBuffer speedTrainerBuffer = new DoubleBuffer(3);
    private final DoubleBuffer powerTrainerBuffer = new DoubleBuffer(3);

    /**
     * Holds the result of AntService.bindService, so unbindService is called only when binding
     * succeeded, and at most once.
     */
    private boolean mAntRadioServiceBound = false;
    private AntService mAntRadioService = null;
    private AntChannelProvider mAntChannelProvider = null;
    /**
     * Set both by the service connection and by the provider-state broadcast: true when at least
     * one channel is free or the legacy interface is in use.
     */
    private boolean isAntChannelAvailable = false;
    /**
     * Non-null only while a channel is held. prepareAntChannelIfPossibleAndNeeded relies on this
     * to acquire a channel at most once, and closeChannel sets it back to null.
     */
    private EliteChannelController channelController = null;

    private DataUpdateReceiver dataUpdateReceiver;
    /**
     * Set only by DataUpdateReceiver. The test thread polls it before starting, and propagateStop
     * uses it to choose between the end and failure broadcasts.
     */
    private boolean isCommunicationStarted = false;

    /**
     * Sets up in a fixed order: preferences and pause listener, resistance model, simulation start
     * (notification and ANT binding), cadence sensor, optional power sensor, then the receiver
     * that detects the opened channel.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "Servizio di simulazione Elite creato!");
        this.context = this;
        // The listener registered here only reacts to the pause key. It is how the UI pauses and
        // resumes the running test.
        sharedPreferences = context.getSharedPreferences("SettingsActivity", Context.MODE_PRIVATE);
        sharedPreferences.registerOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);

        //modello di rullo Elite selezionato
        switch (PrefUtils.getInt(context, R.string.simulating_elite_trainer_model_key, 0)) {
            // Values 1 to 5 of the model preference each select one resistance implementation;
            // only case 1 is built with the context.
            case 1:
                eliteResistanceTool = new EliteRealTurboMuinUtilsImpl(context);
                break;
            case 2:
                eliteResistanceTool = new EliteRealPowerUtilsImpl();
                break;
            case 3:
                eliteResistanceTool = new EliteRealAxiomUtilsImpl();
                break;
            case 4:
                eliteResistanceTool = new EliteRealTourUtilsImpl();
                break;
            case 5:
                eliteResistanceTool = new EliteRealEmotionUtilsImpl();
                break;
        } //switch

        // Binding to the ANT service finishes later, in onServiceConnected, so the sensors below
        // are started before any channel exists.
        startSimulation();

        if (antPlusCadenceManager == null) {
            // The cadence manager gets the resource id of the device number key, not the stored
            // number, together with the rollers' circumference from the resistance model.
            antPlusCadenceManager = new AntPlusCadenceManager(context, eliteResistanceTool.getRollersCircum(), R.string.simulating_elite_device_number_key);
        }
        antPlusCadenceManager.startCadenceSensor();

        // Read once here and used again in stopSimulation and in the sensor task, so the power
        // sensor that is stopped is the same kind as the one started.
        this.protocolPowerComunicationType = PrefUtils.getInt(context, R.string.protocol_power_connection_key, 1);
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

        if (dataUpdateReceiver == null)
            dataUpdateReceiver = new DataUpdateReceiver();
        // The ANT channel side sends this action once the channel is open, and that releases the
        // test thread's wait loop.
        IntentFilter intentFilter = new IntentFilter("channel_opened_msg1");
        registerReceiver(dataUpdateReceiver, intentFilter);

    } //onCreate()

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
    /**
     * stopSimulation runs first, so the test loop sees isReproducing false and the bound clients
     * are detached before the ANT resources are released.
     */
    @Override
    public void onDestroy() {
        stopSimulation();
        showNotification(false);

        if (dataUpdateReceiver != null)
            unregisterReceiver(dataUpdateReceiver);

        // Closing is skipped when no controller exists, for example after the test thread has
        // closed the channel itself.
        if (channelController != null) {
            closeChannel();
        }
        // Also run by the test thread's finally block. A second call is harmless, because the
        // receiver removal is guarded and the bound flag is cleared.
        doUnbindAntRadioService();

        //ferma l'aggiornamento periodico dei sensori
        stopSensorsPeriodicTask();
        // Cancels the Timer itself, not just the task. No more tasks can be scheduled on it, so
        // this instance cannot start polling again.
        updateSensorsTimer.cancel();

        // stopSimulation usually nulls this already; the check keeps a second stop from acting.
        if (antPlusCadenceManager != null) {
            antPlusCadenceManager.stopCadenceSensor();
            antPlusCadenceManager = null;
        }//if

        Log.i(TAG, "Servizio di simulazione Elite distrutto!");
        super.onDestroy();
    }//onDestroy

    //avvia il servizio di simulazione
    private void startSimulation() {
        // Set before binding, so the loop condition already holds when the test thread starts.
        isReproducing = true;
        showNotification(true);
        doBindAntRadioService();
    }

    //termina il servizio di simulazione
    private void stopSimulation() {
        isReproducing = false;

        //ferma l'aggiornamento periodico dei sensori
        stopSensorsPeriodicTask();
        if (antPlusCadenceManager != null) {
            antPlusCadenceManager.stopCadenceSensor();
            antPlusCadenceManager = null;
        }

        // Only the power sensor matching the protocol type read in onCreate is stopped and
        // released.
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

        showNotification(false);
        // Clears the binder's reference to the service and fires a registered death recipient, so
        // bound clients see the binder as dead.
        binder.detachFromService();
    }//stopSimulation


    /**AntRadioService: Implementazione**/
    private void doBindAntRadioService() {
        // Registered before binding so that provider-state changes arriving at any time can
        // trigger channel creation.
        IntentFilter providerFilter = new IntentFilter(
                "com.dsi.ant.intent.action.CHANNEL_PROVIDER_STATE_CHANGED");
        registerReceiver(mChannelProviderStateChangedReceiver, providerFilter);

        mAntRadioServiceBound = AntService.bindService(this,
                mAntRadioServiceConnection);
    }

    /**
     * Reached from both the connection callback and the provider-state receiver. The null check
     * makes repeated triggers acquire only one channel, and openChannel runs only when creation
     * succeeded.
     */
    private void prepareAntChannelIfPossibleAndNeeded() {
        if (isAntChannelAvailable && channelController == null) {
            createAntChannel();
            if (channelController != null) {//se non è null
                channelController.openChannel();
            }
        }
    } //prepareAntChannelIfPossibleAndNeeded

    //Funzione di creazione del canale
    public void createAntChannel()
    {
        // Without a provider, from before connection or after disconnection, nothing happens and
        // the simulation keeps waiting for another trigger.
        if(mAntChannelProvider != null)
        {
            try
            {
                // Acquire an available ANT channel for the Elite trainer
                AntChannel antChannel = mAntChannelProvider
                        .acquireChannel(context, PredefinedNetwork.PUBLIC);

                // A null channel, like either exception below, is reported by a toast broadcast
                // and ends the simulation.
                if (antChannel != null)
                {
                    // The device number comes from the same preference key as the cadence
                    // manager's, defaulting to 1. The broadcast listener ignores updates.
                    channelController = new EliteChannelController(context, antChannel, false, PrefUtils.getInt(context, R.string.simulating_elite_device_number_key, 1), new EliteChannelController.ChannelBroadcastListener() {
                        @Override
                        public void onBroadcastChanged(EliteChannelInfo info) {

                        }
                    });
                    // The thread starts before prepareAntChannelIfPossibleAndNeeded calls
                    // openChannel; it copes with this by waiting for the channel-opened broadcast.
                    Thread testExecutionThread =  new Thread(new TestExecutionThread());
                    testExecutionThread.start();
                } else {
                    propagateTextToActivityToast(R.string.aMainSimulatorElite_toast_simulation_error);
                    stopSimulation();
                }
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
                propagateTextToActivityToast(R.string.aMainSimulatorElite_toast_simulation_error);
                stopSimulation();
            }
            catch (ChannelNotAvailableException e)
            {
                e.printStackTrace();
                propagateTextToActivityToast(R.string.aMainSimulatorElite_toast_simulation_error);
                stopSimulation();
            }  //try/catch
        } //if
    } //createAntChannel()


    /**
     * Called from both the test thread's finally block and onDestroy. The null check and reset
     * make the second call do nothing.
     */
    private void closeChannel()
    {
        if(channelController != null)
        {
            channelController.close();
            channelController = null;
        } //if
    } //closeChannel()

    //Implementazione per AntRadioService
    private void doUnbindAntRadioService() {
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered.
        // Because this method runs twice on a normal shutdown, any throwable is swallowed.
        try {
            unregisterReceiver(mChannelProviderStateChangedReceiver);
        } catch (Throwable t) {

        }

        if (mAntRadioServiceBound) {
            unbindService(mAntRadioServiceConnection);
            mAntRadioServiceBound = false;
        } //if
    } //doUnbindAntRadioService

    //Servizio di connessione per AntRadioService (Implementazione)
    private ServiceConnection mAntRadioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Wraps the raw binder; every later provider call can throw RemoteException if the
            // remote side goes away.
            mAntRadioService = new AntService(service);

            try {
                mAntChannelProvider = mAntRadioService.getChannelProvider();

                boolean hasAntChannelProvidedFeature = mAntChannelProvider
                        .getNumChannelsAvailable() > 0;
                boolean isLegacyInterfaceInUse = mAntChannelProvider
                        .isLegacyInterfaceInUse();

                // Example: no free channels but the legacy interface in use still counts as
                // available, so channel creation is tried.
                isAntChannelAvailable = hasAntChannelProvidedFeature || isLegacyInterfaceInUse;
                prepareAntChannelIfPossibleAndNeeded();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        // Clearing availability makes prepareAntChannelIfPossibleAndNeeded do nothing until the
        // service connects again or a new state broadcast arrives.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mAntChannelProvider = null;
            mAntRadioService = null;
            isAntChannelAvailable = false;
        }
    };


    private final BroadcastReceiver mChannelProviderStateChangedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dsi.ant.intent.action.CHANNEL_PROVIDER_STATE_CHANGED"
                    .equals(action)) {
                // Missing extras default to 0 channels and no legacy use, which marks ANT as
                // unavailable.
                int numChannels = intent.getIntExtra(
                        "com.dsi.ant.intent.extra.CHANNEL_PROVIDER_NUM_CHANNELS_AVAILABLE", 0);
                boolean isLegacyInterfaceInUse = intent.getBooleanExtra(
                        "com.dsi.ant.intent.extra.CHANNEL_PROVIDER_LEGACY_INTERFACE_IN_USE", false);

                isAntChannelAvailable = numChannels > 0 || isLegacyInterfaceInUse;

                prepareAntChannelIfPossibleAndNeeded();
            } //if matches
        } //onReceive
    };//BroadcastReceiver


    /**
     * Runs the whole test on its own thread. Every exit path, whether complete, stopped, timed out
     * or an exception, ends in the finally block, which releases ANT and broadcasts the result.
     */
    private class TestExecutionThread implements Runnable
    {
        public void run()
        {
            try {
                TDTrainerProviderUtils tdtProviderUtils = TDTrainerProviderUtils.Factory.get(context);

                // The test to run is looked up by the session id stored in preferences, -1 when
                // none is stored.
                long testId = PrefUtils.getLong(context, R.string.simulating_elite_session_id_key, -1L);
                final Test test = tdtProviderUtils.getTest(testId);

                //attende al massimo 60 secondi l'apertura della comunicazione
                long start = SystemUtils.getCurrentTimeSecs();
                // Checks every 2 s until the channel opens or 60 s have passed. If the channel
                // never opens, the loop gives up after about 30 checks, the test body is skipped
                // and the failure broadcast is sent.
                while(!isCommunicationStarted) {
                    if ((SystemUtils.getCurrentTimeSecs() - start) < 60L) {
                        Log.w(TAG, "Waiting for trainer to start communication...");
                        Thread.sleep(2000);
                    } else {
                        break;
                    } //if
                }//while

                if(isCommunicationStarted) {
                    propagateTextToActivityToast(R.string.aMainSimulatorElite_toast_simulation_started);

                    //INIZIO DATI DAI SENSORI
                    startSensorsPeriodicTask();

                    // Example: offset 100 W, increment 25 W, 8 samples of 60 s give a 480 s test
                    // with targets 100, 125 … 275 W, since completion is checked before the last
                    // step could add 300 W.
                    float SAMPLE_POWER_STEP = test.getSamplesIncrement(); //step watt
                    float SAMPLE_SPEED = PrefUtils.getFloat(context, R.string.elite_test_speed_ref_key, 0f); // velocità di riferimento
                    int SAMPLE_COUNT_EXPECTED = test.getSamplesCount();//numero totale di samples
                    int SAMPLE_DURATION_EXPECTED = test.getSamplesDuration();//durata di ogni campione in secondi

                    float samplePowerCurrent = test.getSamplesOffset();//partenza con watt iniziali

                    long testStart = SystemUtils.getCurrentTimeSecs();//durata test
                    long sampleStart = testStart;//durata campione
                    long testDurationCurrent;
                    long sampleDurationCurrent;
                    long now;

                    int resistance = 0;

                    boolean firstTime = true;

                    double cadenceCadsens;
                    double speedCadsens;
                    int powerW;

                    // Each pass, in order: stop checks, pause handling, completion, the first
                    // resistance command, sample step, reading broadcast, then a 1 s sleep.
                    while (true) {
                        if (isForcedStop || !isReproducing) break;
                        //Pausa in riproduzione
                        if (isReproducingPaused) {
                            // Sent once per paused second, so the UI keeps hearing about the pause
                            // for as long as it lasts.
                            Intent intent = new Intent("elite_current_test_pause1");
                            sendBroadcast(intent);
                            // Each paused pass sleeps 1 s, so pauseSample and pauseCounter count
                            // paused seconds.
                            pauseSample++;
                            pauseCounter++;
                            Thread.sleep(1000);
                            continue;
                        } //if

                        // Durations use wall-clock seconds rather than counted passes, so the time
                        // spent in each pass and in the sleeps does not add drift.
                        now = SystemUtils.getCurrentTimeSecs();
                        // Elapsed test time in seconds, without the pauses already ended.
                        // pauseCounter grows by one for each paused second. Example: 200 s since
                        // start with one 15 s pause gives 185 s.
                        testDurationCurrent = now - testStart - pauseCounter;
                        //se termina i tempi del test
                        if (testDurationCurrent >= SAMPLE_COUNT_EXPECTED * SAMPLE_DURATION_EXPECTED) {
                            // Setting isForcedStop and breaking leads to the finally block.
                            // Because communication had started, the end broadcast follows the
                            // completion broadcast.
                            Intent intent = new Intent("elite_current_test_complete1");
                            sendBroadcast(intent);
                            isForcedStop = true;
                            break;
                        } //if

                        // Sends the starting power's resistance on the first unpaused pass, before
                        // the first sample has elapsed.
                        if (firstTime) {
                            //inizia il comando wattage
                            Log.w(TAG, "Compute resistence " + SAMPLE_SPEED + "  " + samplePowerCurrent);
                            resistance = eliteResistanceTool.compute(SAMPLE_SPEED, samplePowerCurrent);
                            if (channelController != null) {
                                channelController.setResistanceValue(resistance);
                            } else {
                                Log.w(TAG, "Impossible to broadcast resistance data to Elite trainer!");
                            } //if
                            firstTime = false;
                        } //if

                        // Example: sample started at 1000 s, now 1075 s, with 15 paused seconds:
                        // 60 s, which is enough for a 60 s sample to step.
                        sampleDurationCurrent = now - sampleStart - pauseSample;
                        //se dura più del tempo segnato
                        if (sampleDurationCurrent >= SAMPLE_DURATION_EXPECTED) {
                            // The new sample starts from the current time with no paused seconds,
                            // so pauses are never counted twice across samples.
                            pauseSample = 0;
                            //ribadisce in controller i nuovi valori
                            sampleStart = SystemUtils.getCurrentTimeSecs();
                            // Each finished sample raises the target by the test's increment; the
                            // resistance is recomputed at the same reference speed.
                            samplePowerCurrent += SAMPLE_POWER_STEP;

                            Log.w(TAG, "Compute resistence " + SAMPLE_SPEED + "  " + samplePowerCurrent);
                            resistance = eliteResistanceTool.compute(SAMPLE_SPEED, samplePowerCurrent);
                            if (channelController != null) {
                                channelController.setResistanceValue(resistance);
                            } else {
                                Log.w(TAG, "Impossible to broadcast resistance data to Elite trainer!");
                            } //if

                            // Reports the new target each time a sample steps, along with the
                            // resistance and speed used to reach it.
                            Intent intent = new Intent("elite_current_values_samples1");
                            intent.putExtra("resistance", resistance);
                            intent.putExtra("speedSample", SAMPLE_SPEED);
                            intent.putExtra("powerExpected", samplePowerCurrent);
                            sendBroadcast(intent);
                        }//if

                        // Update cadenza, velocità e potenza da sensore
                        cadenceCadsens = cadenceTrainerBuffer.getLast();
                        // These are the latest buffered values, refreshed every 3 s, so the same
                        // reading can appear in up to three once-a-second broadcasts.
                        speedCadsens = (double) speedTrainerBuffer.getLast();
                        // Power is rounded to whole watts, while cadence and speed are sent as
                        // floats.
                        powerW = (int) Math.round(powerTrainerBuffer.getLast());

                        Intent intent = new Intent("elite_current_values_cadsens1");
                        //long
                        intent.putExtra("time", testDurationCurrent);
                        //float args
                        intent.putExtra("cadenceCadsens", (float)cadenceCadsens);
                        intent.putExtra("speedCadsens", (float)speedCadsens);

                        //int
                        intent.putExtra("power", powerW);
                        sendBroadcast(intent);

                        // Paces the loop at about one broadcast per second; elapsed time always
                        // comes from the clock, not from this sleep.
                        Thread.sleep(1000);
                    } //while true
                } //if
            }
            catch (Exception e)
            {
                // Any failure, including an interrupted sleep, is only logged. The finally block
                // still releases the channel and reports the outcome.
                e.printStackTrace();
            }
            finally
            {
                //Fine del test o comunicazione non avviata
                closeChannel();
                doUnbindAntRadioService();

                propagateStop();
            }
        }
    } //TestExecutionThread


    /**
     * The null check keeps a second call from scheduling a second task. The timer thread only
     * posts, so all manager reads and buffer writes happen on the handler's thread.
     */
    private void startSensorsPeriodicTask() {
        if (updateSensorsTask == null) {
            updateSensorsTask = new TimerTask() {
                public void run() {
                    updateSensorsHandler.post(new Runnable() {
                        public void run() {
                            if (antPlusCadenceManager != null) {
                                // The manager's state is mapped to the app's own enum through its
                                // numeric value before comparing.
                                TDSensor.SensorState sensorStateCadence = TDSensor.SensorState.valueOf(antPlusCadenceManager.getSensorState().getNumber());
                                if (sensorStateCadence == TDSensor.SensorState.CONNECTED) {
                                    //cadence
                                    long cadenceFromSensor = 0;
                                    if (antPlusCadenceManager.isNewCadenceValueAvailable()) {
                                        cadenceFromSensor = antPlusCadenceManager.getCadence();
                                    } //if
                                    // While connected, a tick with no fresh value pushes 0, so a
                                    // stalled sensor shows up as zero cadence rather than a
                                    // repeated old reading.
                                    cadenceTrainerBuffer.setNext((double) cadenceFromSensor);

                                    //speed
                                    double speedFromSensor = 0;
                                    if (antPlusCadenceManager.isNewSpeedValueAvailable()) {
                                        speedFromSensor = antPlusCadenceManager.getSpeed();
                                    } //if
                                    speedTrainerBuffer.setNext((double) speedFromSensor);

                                } //
                                // Both flags are cleared on every tick, connected or not, so the
                                // next tick only reports values that arrive after this one.
                                antPlusCadenceManager.setNewCadenceValueAvailable(false);
                                antPlusCadenceManager.setNewSpeedValueAvailable(false);

                                // The power path follows the protocol read in onCreate; only the
                                // branch whose sensor was started has a non-null manager.
                                if (protocolPowerComunicationType == 2) {
                                    //BLT
                                    if (bltLEPowerController != null) {
                                        TDSensor.SensorState sensorStatePower = TDSensor.SensorState.valueOf(bltLEPowerController.getSensorState().getNumber());
                                        if (sensorStatePower == TDSensor.SensorState.CONNECTED) {
                                            double powerFromSensor = 0;
                                            if (bltLEPowerController.isNewPowerValueAvailable()) {
                                                powerFromSensor = bltLEPowerController.getPowerValue();
                                            } //if
                                            powerTrainerBuffer.setNext((double) powerFromSensor);

                                        } //if
                                        bltLEPowerController.setNewPowerValueAvailable(false);
                                    } //if

                                } else if (protocolPowerComunicationType == 3) {
                                    //ANT+
                                    if (antPlusPowerManager != null) {
                                        // On the ANT+ path, a value is pushed on every tick
                                        // whatever the sensor's state: the fresh power, or 0 if
                                        // none arrived.
                                        TDSensor.SensorState sensorStatePower = TDSensor.SensorState.valueOf(antPlusPowerManager.getSensorState().getNumber());
                                        double powerFromSensor = 0;
                                        if (antPlusPowerManager.isNewPowerValueAvailable()) {
                                            powerFromSensor = antPlusPowerManager.getPower();
                                        } //if
                                        powerTrainerBuffer.setNext(powerFromSensor);
                                        antPlusPowerManager.setNewPowerValueAvailable(false);
                                    } //if
                                } //if
                            }
                        }
                    });
                }
            };
            // First run with no delay, then every UPDATE_RATE ms until the task is cancelled.
            updateSensorsTimer.schedule(updateSensorsTask, 0, UPDATE_RATE);
        }
    } //startSensorsPeriodicTask

    /**
     * Cancels only the task and nulls it, so a later start can schedule a fresh task as long as
     * the Timer itself has not been cancelled.
     */
    private void stopSensorsPeriodicTask() {
        if (updateSensorsTask != null) {
            updateSensorsTask.cancel();
            updateSensorsTask = null;
        }
    } //stopSensorsPeriodicTask

    /**
     * Sends a string resource id rather than text, so the receiving side resolves and shows the
     * message.
     */
    private void propagateTextToActivityToast(int stringId) {
        Intent intent = new Intent("elite_show_toast_message1");
        intent.putExtra("stringId", stringId);
        sendBroadcast(intent);
    }

    /**
     * The end message is sent only if the channel had opened; otherwise, as after the 60 s wait
     * runs out, the failure message is sent.
     */
    private void propagateStop() {
        Intent intent;
        if (isCommunicationStarted)
            intent = new Intent("elite_simulation_end_message1");
        else
            intent = new Intent("elite_simulation_failed_message1");

        sendBroadcast(intent);
    } //propagateStop

    private class DataUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only this action is registered for this receiver, so the check does not filter
            // anything else.
            if (intent.getAction().equals("channel_opened_msg1")) {
                isCommunicationStarted = true;
            } //if matches
        } //onReceive
    } //

    /**
     * true puts the service in the foreground with an ongoing notification that opens the launcher
     * activity. false leaves the foreground and cancels the extra notification posted on API 18 to
     * 19.
     */
    private void showNotification( boolean isStarting )
    {

        if( isStarting )
        {

            Intent notificationIntent = new Intent(getApplicationContext(), SplashActivity.class);
            notificationIntent.setAction(Intent.ACTION_MAIN);
            notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // FLAG_UPDATE_CURRENT with request code 0 reuses a single PendingIntent and replaces
            // its extras on each start.
            PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder phoneBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_launcher_notification)
                    .setContentTitle(getString(R.string.application_name))
                    .setContentText(getString(R.string.elite_simulator_notification))
                    .setContentIntent(contentIntent)
                    .setOngoing(true);

            // startForeground needs a notification, and it keeps the service alive while the test
            // runs in the background.
            startForegroundService(phoneBuilder.build());

            // Only on API levels 18 to 19 is a second, grouped notification posted beside the
            // foreground one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                    && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {

                NotificationCompat.Builder wearBuilder = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_launcher_notification)
                        .setContentTitle(getString(R.string.application_name))
                        .setContentText(getString(R.string.elite_simulator_notification))
                        .setContentIntent(contentIntent)
                        .setGroup("GROUP")
                        .setGroupSummary(false);

                NotificationManagerCompat mNotificationManager =
                        NotificationManagerCompat.from(this);

                // The same fixed id is used for the cancel call when stopping, so this exact
                // notification is removed.
                mNotificationManager.notify(1241597842, wearBuilder.build());
            } //if

        } else {

            stopForegroundService();

            NotificationManagerCompat mNotificationManager =
                    NotificationManagerCompat.from(this);
            mNotificationManager.cancel(1241597842);
        }
    }

    /**
     * Uses foreground notification id 1, which stopForegroundService removes along with the
     * foreground state.
     */
    protected void startForegroundService(Notification notification )
    {
        startForeground(1, notification );
    }

    protected void stopForegroundService()
    {
        stopForeground(true);
    }

    /**
     * Returned by onBind. Clients reach the service through getService, and here liveness means
     * holding a service reference, not whether the process is alive.
     */
    static class ServiceBinder extends Binder {

        private EliteTestService service;
        private DeathRecipient deathRecipient;

        public ServiceBinder(EliteTestService service) {
            this.service = service;
        }

        @Override
        public boolean pingBinder() {
            // Delegates to isBinderAlive, so a ping fails once detachFromService has run.
            return isBinderAlive();
        }

        //Getter
        EliteTestService getService() {
            return service;
        }

        @Override
        public boolean isBinderAlive() {
            return service != null;
        }

        @Override
        public void linkToDeath(DeathRecipient recipient, int flags) {
            // Only one recipient is kept; a later call replaces the earlier one, and flags are
            // ignored.
            deathRecipient = recipient;
        }

        @Override
        public boolean unlinkToDeath(DeathRecipient recipient, int flags) {
            // Returns false after detachment; otherwise it drops the stored recipient whatever
            // recipient is passed in.
            if (!isBinderAlive())
                return false;
            else {
                deathRecipient = null;
                return true;
            }//if
        }

        /**
         * Runs from stopSimulation. After this, getService returns null and any linked recipient
         * is told the binder died.
         */
        private void detachFromService() {
            service = null;
            attachInterface(null, null);

            if (deathRecipient != null) {
                deathRecipient.binderDied();
            } //if
        } //detachFromService
    } //ServiceBinder

    /**
     * A null key, as passed when the preferences are cleared, is handled like a change of the
     * pause key, so the pause flag is read again.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener sharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key == null || key.equals(PrefUtils.getKey(context, R.string.simulation_paused_key))) {
                // The flag only changes what the test thread does on its next pass; pausing never
                // stops the sensor task or closes the channel.
                if (PrefUtils.getBoolean(context, R.string.simulation_paused_key, false)) {
                    isReproducingPaused = true;
                } else {
                    isReproducingPaused = false;
                    // The test thread has already added the paused seconds to the test-wide total.
                    // pauseSample is left as is here; it is cleared only when a new sample starts.
                } //if - else
            } //if
        } //onSharedPreferenceChanged
    }; //OnSharedPreferenceChangeListener
} //class
