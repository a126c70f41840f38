/*
 * Connects to an ANT+ bike cadence sensor through the ANT+ plugin and, when that sensor is a
 * combined speed-and-cadence unit, also opens its speed channel on the same device number, caching
 * the latest readings for callers to poll. startCadenceSensor releases any earlier access and asks
 * for cadence access; its success callback subscribes to cadence events and may open the speed
 * channel. Plugin callbacks write the shared fields (readings, "new value" flags, sensorState)
 * that the getters read, and callers clear the flags through the setters after consuming a value.
 * Any device state change starts a periodic retry that re-runs startCadenceSensor until a tick
 * finds the state CONNECTED, and stopCadenceSensor cancels the timer and closes both handles.
 */
package ch.bribedex.sphcycling.service.sensor;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import ch.bribedex.sphcycling.Log;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.content.TDSensor;
import ch.bribedex.sphcycling.content.TDSensor.SensorState;
import ch.bribedex.sphcycling.util.PrefUtils;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeCadencePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeSpeedDistancePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.util.EnumSet;
import java.util.Timer;
import java.util.TimerTask;

/**
 * AntPlus device communication management class.
 * 
 * <p>
 * This class opens the communication service with ANT+ devices.
 * </p>
 * 
 */

public class AntPlusCadenceManager {

    /* ***************************************************** */
    /* ************* Static Fields Definition ************** */
    /* ***************************************************** */

    private static final String TAG = AntPlusCadenceManager.class.getSimpleName();

    /**
     * Period in milliseconds between reconnection attempts; the first attempt is scheduled with no
     * delay.
     */
    private static final long PLAYING_RECONNECT_PERIOD = 30000; // 30 sec


    /* ***************************************************** */
    /* ************** Private Fields Definition ************* */
    /* ***************************************************** */

    private Context recordingContext;

    /**
     * Divided by 1000 before it reaches the speed receiver, so a stored 2096 is passed on as about
     * 2.096.
     */
    private float wheelCircumference;

    /**
     * Preference resource id whose int value is the ANT device number to request (0 when unset);
     * it also decides whether the connect toast is shown.
     */
    private int sharedPrefKey;

    /**
     * Set only in the cadence access callback and cleared when the device reports DEAD or when
     * access is restarted.
     */
    AntPlusBikeCadencePcc bcPcc = null;

    AntPlusBikeSpeedDistancePcc bsPcc = null;

    /**
     * Handles returned by requestAccess; closing them ends the plugin access, which is how stop
     * and restart release the channels.
     */
    PccReleaseHandle<AntPlusBikeCadencePcc> bcReleaseHandle = null;

    PccReleaseHandle<AntPlusBikeSpeedDistancePcc> bsReleaseHandle = null;

    /**
     * Raised by the cadence callback and lowered only through setNewCadenceValueAvailable, so it
     * stays true until a caller acknowledges the value.
     */
    private boolean isNewCadenceValueAvailable = false;

    /**
     * Holds the timestamp of the first nonzero cadence event and is never updated again, so later
     * events are compared against that first one.
     */
    private long lastValidCadenceTimestamp = 0;

    private int cadenceValue;

    private boolean isNewSpeedValueAvailable = false;

    /**
     * Set by stopCadenceSensor so that the state changes caused by closing the handles do not
     * start a new reconnection search.
     */
    private boolean isStopping = false;

    private long lastValidSpeedTimestamp = 0;

    private float speedValue;

    /**
     * Starts as NONE and is written by the access callback and by both state receivers, so the
     * latest callback from either channel wins.
     */
    private TDSensor.SensorState sensorState = TDSensor.SensorState.NONE;
    /**
     * The Timer fires on its own background thread; the Handler, created with no Looper argument,
     * posts to the thread that constructed this manager, which therefore needs a Looper.
     */
    private final Timer timer = new Timer();
    private TimerTask timeResearchDeviceTask;
    private Handler handlerTimer = new Handler();


    /* ***************************************************** */
    /* ************** Constructors Definition ************** */
    /* ***************************************************** */

    /**
     * Constructor.
     * 
     * @param context
     */
    public AntPlusCadenceManager(Context context, float wheelCirc, int sharedPrefKey) {
        // Only stores the arguments; nothing connects until startCadenceSensor is called.
        this.recordingContext = context;
        this.wheelCircumference = wheelCirc;
        this.sharedPrefKey = sharedPrefKey;
    }


    /* ***************************************************** */
    /* ***************** Public Interface ****************** */
    /* ***************************************************** */

    /**
     * Start ANT+ cadence sensor.
     */
    public void startCadenceSensor() {
        // Earlier accesses are released first so that repeated calls from the retry task do not
        // stack up several plugin connections.
        if (bcPcc != null) {
            bcPcc.releaseAccess();
            bcPcc = null;
        }
        if (bsPcc != null) {
            bsPcc.releaseAccess();
            bsPcc = null;
        }
        if (bcReleaseHandle != null) {
            bcReleaseHandle.close();
        }
        if (bsReleaseHandle != null) {
            bsReleaseHandle.close();
            bsReleaseHandle = null;
        }

        // The device number comes from the preference named by sharedPrefKey; the second receiver
        // below handles state changes of the cadence channel.
        bcReleaseHandle = AntPlusBikeCadencePcc.requestAccess(
                recordingContext,
                PrefUtils.getInt(recordingContext, sharedPrefKey, 0),
                0,
                true,
                new AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeCadencePcc>() {

                    // Handle the result, connecting to events on success or reporting failure
                    // to user.
                    @Override
                    public void onResultReceived(AntPlusBikeCadencePcc result,
                            RequestAccessResult resultCode, DeviceState initialDeviceState) {
                        // Failure codes only mark DISCONNECTED and log; no retry starts from here,
                        // only from the state-change receivers.
                        switch (resultCode) {
                            case SUCCESS:
                                bcPcc = result;
                                sensorState = SensorState.CONNECTED;
                                Log.d(TAG, "Connesso ad Ant+");
                                // Only the cadence sensor key shows a toast; any other key
                                // connects silently.
                                if (sharedPrefKey == R.string.ant_plus_cadence_sensor_number_key) {
                                    Toast.makeText(recordingContext,
                                            recordingContext.getString(R.string.settings_sensor_connected,
                                                    recordingContext.getString(R.string.ant_plus_cadence_sensor_connected)),
                                            Toast.LENGTH_SHORT).show();
                                }
                                // Called after bcPcc is assigned, because subscribeToEvents reads
                                // that field.
                                subscribeToEvents();
                                break;
                            case CHANNEL_NOT_AVAILABLE:
                                Log.d(TAG, "Error Channel Not Available");
                                sensorState = SensorState.DISCONNECTED;
                                break;
                            case OTHER_FAILURE:
                                Log.d(TAG, "Error. RequestAccess failed. See logcat for details");
                                sensorState = SensorState.DISCONNECTED;
                                break;
                            case DEPENDENCY_NOT_INSTALLED:
                                Log.d(TAG,
                                        "Error. The required service\n\""
                                                + AntPlusBikeCadencePcc.getMissingDependencyName()
                                                + "\"\n was not found. You need to install the ANT+ Plugins service");
                                sensorState = SensorState.DISCONNECTED;
                                break;
                            case USER_CANCELLED:
                                Log.d(TAG, "Cancelled.");
                                sensorState = SensorState.DISCONNECTED;
                                break;
                            case UNRECOGNIZED:
                                Log.d(TAG, "Error. Failed: UNRECOGNIZED. Upgrade Required?");
                                sensorState = SensorState.DISCONNECTED;
                                break;
                            default:
                                Log.d(TAG, "Error. Unrecognized result: " + resultCode);
                                sensorState = SensorState.DISCONNECTED;
                                break;
                        }
                    }

                    private void subscribeToEvents() {
                        bcPcc.subscribeCalculatedCadenceEvent(new AntPlusBikeCadencePcc.ICalculatedCadenceReceiver() {

                            @Override
                            public void onNewCalculatedCadence(final long estTimestamp,
                                    EnumSet<EventFlag> eventFlags, final BigDecimal calculatedCadence) {
                                // The first nonzero reading records its timestamp; later ones are
                                // accepted when their timestamp is strictly after that first one
                                // and they are nonzero. Example: t=1000 cadence 85 is stored,
                                // t=1000 cadence 90 is skipped as the difference is 0, and t=1500
                                // cadence 0 is ignored, leaving 85. intValue truncates, so 0.7
                                // counts as zero.
                                if ((lastValidCadenceTimestamp == 0)
                                        && (calculatedCadence.intValue() != 0)) {
                                    lastValidCadenceTimestamp = estTimestamp;
                                    cadenceValue = calculatedCadence.intValue();
                                    isNewCadenceValueAvailable = true;
                                }
                                else {
                                    if (((estTimestamp - lastValidCadenceTimestamp) > 0) &&
                                            (calculatedCadence.intValue() != 0)) {
                                        cadenceValue = calculatedCadence.intValue();
                                        isNewCadenceValueAvailable = true;
                                    }
                                }
                            }
                        });
                        // A combined sensor carries speed too, so a speed channel is opened on the
                        // same device number and its handle is kept for stop and restart.
                        if (bcPcc.isSpeedAndCadenceCombinedSensor()) {
                            bsReleaseHandle = AntPlusBikeSpeedDistancePcc.requestAccess(recordingContext, bcPcc.getAntDeviceNumber(), 0,
                                    true,
                                    new AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeSpeedDistancePcc>() {

                                        @Override
                                        public void onResultReceived(AntPlusBikeSpeedDistancePcc result,
                                                RequestAccessResult resultCode,
                                                DeviceState initialDeviceStateCode) {
                                            switch (resultCode) {
                                                case SUCCESS:
                                                    bsPcc = result;
                                                    // The speed receiver converts wheel revolutions into
                                                    // speed using the circumference computed from
                                                    // wheelCircumference.
                                                    bsPcc.subscribeCalculatedSpeedEvent(new AntPlusBikeSpeedDistancePcc.CalculatedSpeedReceiver(new BigDecimal(
                                                            wheelCircumference / 1000)) {

                                                        @Override
                                                        public void onNewCalculatedSpeed(final long estTimestamp,
                                                                EnumSet<EventFlag> eventFlags, final BigDecimal calculatedSpeed) {
                                                            // Same acceptance rule as cadence: the zero test
                                                            // uses intValue while the stored value is
                                                            // floatValue, so a reading of 0.8 is dropped but 1.4
                                                            // is stored as 1.4.
                                                            if ((lastValidSpeedTimestamp == 0)
                                                                    && (calculatedSpeed.intValue() != 0)) {
                                                                lastValidSpeedTimestamp = estTimestamp;
                                                                speedValue = calculatedSpeed.floatValue();
                                                                isNewSpeedValueAvailable = true;
                                                            }
                                                            else {
                                                                if (((estTimestamp - lastValidSpeedTimestamp) > 0) &&
                                                                        (calculatedSpeed.intValue() != 0)) {
                                                                    speedValue = calculatedSpeed.floatValue();
                                                                    isNewSpeedValueAvailable = true;
                                                                    Log.d(TAG, "Nuovo valore velocita da Ant+: " + speedValue);
                                                                }
                                                            }
                                                        }
                                            });
                                                    break;
                                            // Speed access failures are only logged and leave
                                            // sensorState as the cadence callback set it.
                                            case CHANNEL_NOT_AVAILABLE:
                                                Log.d(TAG, "Error Channel Not Available");
                                                break;
                                            case OTHER_FAILURE:
                                                Log.d(TAG, "Error. RequestAccess failed. See logcat for details");
                                                break;
                                            case DEPENDENCY_NOT_INSTALLED:
                                                Log.d(TAG,
                                                        "Error. The required service\n\""
                                                                + AntPlusBikeCadencePcc.getMissingDependencyName()
                                                                + "\"\n was not found. You need to install the ANT+ Plugins service");
                                                break;
                                            case USER_CANCELLED:
                                                Log.d(TAG, "Cancelled.");
                                                break;
                                            case UNRECOGNIZED:
                                                Log.d(TAG, "Error. Failed: UNRECOGNIZED. Upgrade Required?");
                                                break;
                                            default:
                                                Log.d(TAG, "Error. Unrecognized result: " + resultCode);
                                                break;
                                            }
                                        }
                                    }, new AntPluginPcc.IDeviceStateChangeReceiver() {

                                        // Receives state changed events
                                        @Override
                                        public void onDeviceStateChange(final DeviceState newDeviceState) {
                                            Log.d(TAG, "STATO DISPOSITIVO CAMBIATO: " + newDeviceState.toString());
                                            // TRACKING counts as connected, every other state
                                            // change as a disconnection. Each one can start the
                                            // reconnection search.
                                            if (newDeviceState == DeviceState.DEAD) {
                                                // A DEAD device can no longer be used, so its handle
                                                // is dropped; a later startCadenceSensor call
                                                // requests new access.
                                                bsPcc = null;
                                            }
                                            // Speed and cadence receivers write the same
                                            // sensorState, so a speed channel change overrides the
                                            // cadence channel's state.
                                            if (newDeviceState == DeviceState.TRACKING)
                                                sensorState = SensorState.CONNECTED;
                                            else
                                                sensorState = SensorState.DISCONNECTED;
                                            // Every state change, including TRACKING, calls
                                            // launchResearchDeviceTask; that method ignores the
                                            // call while a task is already scheduled.
                                            if (!isStopping) {
                                                // avio la ricerca periodica se serve
                                                launchResearchDeviceTask();
                                            }
                                        }
                                    });
                        }
                    }

                }, new AntPluginPcc.IDeviceStateChangeReceiver() {

                    // Receives state changed events
                    @Override
                    public void onDeviceStateChange(final DeviceState newDeviceState) {
                        // TRACKING counts as connected, every other state change as a
                        // disconnection. Each one can start the reconnection search.
                        if (newDeviceState == DeviceState.DEAD) {
                            // Same handling as the speed channel: DEAD drops the cadence handle
                            // before the state is updated.
                            bcPcc = null;
                        }
                        if (newDeviceState == DeviceState.TRACKING)
                            sensorState = SensorState.CONNECTED;
                        else
                            sensorState = SensorState.DISCONNECTED;
                        if (!isStopping) {
                            // avio la ricerca periodica se serve
                            launchResearchDeviceTask();
                        }
                    }
                });
    }


    /**
     * Stop ANT+ cadence sensor.
     */
    public void stopCadenceSensor() {
        // The pending task is cancelled before the Timer itself, so no queued tick can restart
        // access during shutdown.
        if (timeResearchDeviceTask != null) {
            timeResearchDeviceTask.cancel();
            timeResearchDeviceTask = null;
        }
        // A cancelled java.util.Timer accepts no new tasks, so after this call
        // launchResearchDeviceTask cannot schedule on this instance.
        timer.cancel();
        if (bsReleaseHandle != null) {
            // isStopping is set before each close so the state callbacks triggered by closing see
            // it and skip the retry.
            isStopping = true;
            bsReleaseHandle.close();
        }
        if (bcReleaseHandle != null) {
            isStopping = true;
            bcReleaseHandle.close();
        }
    }


    /**
     * Get current cadence value.
     * 
     * @return
     */
    public int getCadence() {
        // Returns the last accepted nonzero cadence, or 0 before any, whether or not it is new.
        return cadenceValue;
    }


    /**
     * Check if new cadence value is available.
     * 
     * @return True if value is available, false otherwise
     */
    public boolean isNewCadenceValueAvailable() {
        return isNewCadenceValueAvailable;
    }


    /**
     * Callers pass false after reading getCadence so the next true means a fresh reading.
     */
    public void setNewCadenceValueAvailable(boolean availability) {
        this.isNewCadenceValueAvailable = availability;
    }


    /**
     * Get current speed value.
     * 
     * @return
     */
    public float getSpeed() {
        // Returns the last accepted speed, or 0 before any; only a combined sensor ever sets it.
        return speedValue;
    }


    /**
     * Check if new speed value is available.
     * 
     * @return True if value is available, false otherwise
     */
    public boolean isNewSpeedValueAvailable() {
        return isNewSpeedValueAvailable;
    }


    /**
     * Callers pass false after reading getSpeed, mirroring the cadence flag.
     */
    public void setNewSpeedValueAvailable(boolean availability) {
        this.isNewSpeedValueAvailable = availability;
    }


    /**
     * NONE until a first access result or state change arrives.
     */
    public SensorState getSensorState() {
        return sensorState;
    }

    /* ***************************************************** */
    /* ************** Private Methods Definition *********** */
    /* ***************************************************** */

    private void launchResearchDeviceTask() {
        // The null check keeps a single reconnection task scheduled at a time.
        if (timeResearchDeviceTask == null) {
            timeResearchDeviceTask = new TimerTask() {

                @Override
                public void run() {
                    // The tick is posted to the Handler so that startCadenceSensor and the field
                    // updates run on the manager's thread instead of the Timer thread.
                    handlerTimer.post(new Runnable() {

                        @Override
                        public void run() {
                            Log.d(TAG, "Ricerco cadenzimetro ant+");
                            // sensorState reflects the callback of an earlier attempt, because
                            // startCadenceSensor does not change it synchronously. A tick that
                            // finds it CONNECTED cancels the task instead of restarting access.
                            if (sensorState == SensorState.CONNECTED) {
                                // Cancelling the task and nulling the field lets a later
                                // disconnection schedule a new search.
                                if (timeResearchDeviceTask != null) {
                                    timeResearchDeviceTask.cancel();
                                    timeResearchDeviceTask = null;
                                }
                                return;
                            }
                            startCadenceSensor();
                        }
                    });
                }
            };
            // Delay 0 makes the first attempt immediate; later attempts follow every
            // PLAYING_RECONNECT_PERIOD, i.e. every 30 seconds.
            timer.schedule(timeResearchDeviceTask, 0, PLAYING_RECONNECT_PERIOD);
        }
    }
}
