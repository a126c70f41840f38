/*
 * Keeps one ANT+ bike-power connection alive and exposes its latest calculated power to callers
 * that poll it. startPowerSensor closes any earlier access and asks the ANT+ plugin for the device
 * number saved in preferences. On SUCCESS the result callback stores the handle and subscribes to
 * calculated-power events. Those events write powerValue and raise isNewPowerValueAvailable, which
 * callers read with getPower and clear with setNewPowerValueAvailable. Each device-state change
 * updates sensorState and, unless stopPowerSensor has run, starts a timer task that calls
 * startPowerSensor every 30 seconds on the handler's thread until the state reads CONNECTED.
 */
package ch.bribedex.sphcycling.service.sensor;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import ch.bribedex.sphcycling.Log;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.content.TDSensor.SensorState;
import ch.bribedex.sphcycling.util.PrefUtils;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikePowerPcc;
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
 * Gestisce la comunicaizone con il Sensore di Potenza Ant+.
 */
public class AntPlusPowerManager {

    private static final String TAG = AntPlusPowerManager.class.getSimpleName();
    /**
     * Plugin handle granted on SUCCESS. It is null before access is granted, after a DEAD state
     * and while a restart is asking again.
     */
    AntPlusBikePowerPcc pwrPcc = null;
    /**
     * Handle returned by requestAccess. It is closed and nulled before each new request, and
     * closed by stopPowerSensor.
     */
    PccReleaseHandle<AntPlusBikePowerPcc> releaseHandle = null;
    /**
     * Last accepted power as a whole number; readings that truncate to 0 never overwrite it.
     */
    private int powerValue;
    /**
     * Kept so the callbacks can show toasts and the reconnect task can pass it back into
     * startPowerSensor.
     */
    private Context recordingContext;

    /**
     * A non-null value means a reconnect task is scheduled, which stops launchResearchDeviceTask
     * from scheduling a second one.
     */
    private TimerTask timeResearchDeviceTask;

    /**
     * Set to true only in stopPowerSensor, so state changes after stopping schedule no reconnect
     * task.
     */
    private boolean isStopping = false;

    /**
     * Raised by each accepted reading; only the caller lowers it, through
     * setNewPowerValueAvailable.
     */
    private boolean isNewPowerValueAvailable = false;

    /**
     * Stays NONE until the first access result or device-state change.
     */
    private SensorState sensorState = SensorState.NONE;

    /**
     * Every reconnect task shares this single timer thread.
     */
    private final Timer timer = new Timer();

    /**
     * The no-argument Handler binds to the looper of the thread that builds this manager;
     * reconnect runs are posted to it.
     */
    private Handler handlerTimer = new Handler();

    /**
     * 30 * 1000 = 30000 ms between reconnect attempts; the cast makes the product a long.
     */
    private static final long PLAYING_RECONNECT_PERIOD = (long) 30 * 1000;

    /**
     * Estimated timestamp of the first accepted reading; 0 means none has been seen yet.
     */
    private long lastValidTimestamp = 0l;

    /**
     * Attiva i servizi del sensore di Potenza Ant+.
     */
    public void startPowerSensor(Context context) {
        // Stored first because the callbacks created below and the reconnect task read this field.
        recordingContext = context;

        // Releases the old access and closes its handle so a restart never leaves two requests
        // open.
        if (pwrPcc != null) {
            pwrPcc.releaseAccess();
            pwrPcc = null;
        }
        if (releaseHandle != null) {
            releaseHandle.close();
            releaseHandle = null;
        }

        // Passes the device number saved in preferences (0 when none is saved). The result
        // callback handles the outcome of the request, and the state callback handles each later
        // device-state change.
        releaseHandle =
                AntPlusBikePowerPcc.requestAccess(
                        recordingContext,  //context
                        PrefUtils.getInt(recordingContext,
                                R.string.ant_plus_power_sensor_number_key, 0),
                        0,
                        new AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikePowerPcc>() { //IPluginAccessResultReceiver

                            // Handle the result, connecting to events on success or reporting failure to user.
                            @Override
                            public void onResultReceived(AntPlusBikePowerPcc result,
                                                         RequestAccessResult resultCode, DeviceState initialDeviceState) {
                                // Only SUCCESS keeps the handle and subscribes. Each failure just
                                // marks DISCONNECTED, so a reconnect task that is already
                                // scheduled restarts access on its next run.
                                switch (resultCode) {
                                    case SUCCESS:
                                        pwrPcc = result;
                                        sensorState = SensorState.CONNECTED;
                                        Log.d(TAG, "Connesso ad Ant+");
                                        Toast.makeText(recordingContext,
                                                recordingContext.getString(R.string.settings_sensor_connected,
                                                        recordingContext.getString(R.string.ant_plus_power_sensor_connected)),
                                                Toast.LENGTH_SHORT)
                                                .show();
                                        // Runs only after pwrPcc is set, because subscribeToEvents
                                        // calls through it.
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
                                        Log.d(TAG, "Error. The required service\n" + "\""
                                                        + AntPlusBikePowerPcc.getMissingDependencyName() + "\""
                                                        + "\n was not found. You need to install the ANT+ Plugins service");
                                        sensorState = SensorState.DISCONNECTED;
                                        break;
                                    case USER_CANCELLED:
                                        Log.d(TAG, "Cancelled.");
                                        sensorState = SensorState.DISCONNECTED;
                                        break;
                                    case UNRECOGNIZED:
                                        Log.d(TAG,
                                                "Error. Failed: UNRECOGNIZED. Upgrade Required?"
                                                );
                                        sensorState = SensorState.DISCONNECTED;
                                        break;
                                    default:
                                        Log.d(TAG, "Error. Unrecognized result: " + resultCode);
                                        sensorState = SensorState.DISCONNECTED;
                                        break;
                                }
                            }

                            private void subscribeToEvents() {
                                pwrPcc.subscribeCalculatedPowerEvent(
                                        new AntPlusBikePowerPcc.ICalculatedPowerReceiver() {
                                            @Override
                                            public void onNewCalculatedPower(final long estTimestamp,
                                                                             final EnumSet<EventFlag> eventFlags,
                                                                             final AntPlusBikePowerPcc.DataSource dataSource, final BigDecimal calculatedPower) {
                                                // intValue truncates the BigDecimal, so 245.7 is
                                                // stored as 245 and 0.6 becomes 0, which is
                                                // rejected. The first accepted reading fixes
                                                // lastValidTimestamp, and later ones are accepted
                                                // when their timestamp is after it.
                                                if (lastValidTimestamp == 0l && calculatedPower.intValue() != 0) {
                                                    lastValidTimestamp = estTimestamp;
                                                    powerValue = calculatedPower.intValue();
                                                    isNewPowerValueAvailable = true;
                                                } else if ((estTimestamp - lastValidTimestamp) > 0 && calculatedPower.intValue() != 0) {
                                                    powerValue = calculatedPower.intValue();
                                                    isNewPowerValueAvailable = true;
                                                    Log.d(TAG, "Nuovo valore potenza da Ant+: " + powerValue);
                                                }
                                            }
                                        });
                            }

                        },

                        new AntPluginPcc.IDeviceStateChangeReceiver() {
                            @Override
                            public void onDeviceStateChange(final DeviceState newDeviceState) {
                                // The device name is read only when a handle exists, because
                                // pwrPcc is null before SUCCESS and after DEAD.
                                Log.e(TAG, "STATO DISPOSITIVO CAMBIATO " + (pwrPcc != null ? pwrPcc.getDeviceName() : "") + ": " + newDeviceState.toString());

                                // Clearing the handle on DEAD makes the next startPowerSensor skip
                                // releaseAccess on it.
                                if (newDeviceState == DeviceState.DEAD) {
                                    pwrPcc = null;
                                }

                                // TRACKING marks the sensor CONNECTED, every other state
                                // DISCONNECTED, and each change starts a search.
                                if (newDeviceState == DeviceState.TRACKING)
                                    sensorState = SensorState.CONNECTED;
                                else
                                    sensorState = SensorState.DISCONNECTED;
                                // State changes that arrive after stopPowerSensor start no new
                                // search.
                                if (!isStopping) {
                                    launchResearchDeviceTask();
                                }
                            }
                        }
                );
    }

    /**
     * Interrompe i servizi del sensore di Potenza Ant+.
     */
    public void stopPowerSensor() {
        // Does nothing if startPowerSensor was never called. Stopping is flagged first so that
        // later state changes cannot schedule another task.
        if (releaseHandle != null) {
            isStopping = true;
            if (timeResearchDeviceTask != null) {
                // Cancelling the task on its own stops its future runs; clearing the field keeps
                // the runnable's null check consistent.
                timeResearchDeviceTask.cancel();
                timeResearchDeviceTask = null;
            }
            // Timer.cancel discards scheduled tasks, and afterwards this Timer accepts no new
            // schedules.
            timer.cancel();
            releaseHandle.close();
        }
    }

    /**
     * Ritorna il valore di potenza
     *
     * @return il valore di potenza (puo' non essere aggiornato, per vedere se lo e' usare 'isNewPowerValueAvailable')
     */
    public int getPower() {
        return powerValue;
    }

    /**
     * Se soddisfatta la condizione ritorna true: significa che l'informazione potra' essere elaborata all'interno della gui
     *
     * @return true: c'e' un valore di potenza da prendere in considerazione (vale zero se azzerato)
     */
    public boolean isNewPowerValueAvailable() {
        return isNewPowerValueAvailable;
    }

    /**
     * Callers clear the flag after they consume a reading; the next accepted reading sets it
     * again.
     */
    public void setNewPowerValueAvailable(boolean availability) {
        isNewPowerValueAvailable = availability;
    }

    /**
     * NONE before any result, CONNECTED after SUCCESS or TRACKING, DISCONNECTED after any failure
     * or other device state.
     */
    public SensorState getSensorState() {
        return sensorState;
    }

    /**
     * Attiva un nuovo TimerTask se il precedente e' null
     */
    private void launchResearchDeviceTask() {
        // Only one task exists at a time, so repeated state changes while a task is scheduled add
        // nothing.
        if (timeResearchDeviceTask == null) {
            timeResearchDeviceTask = new TimerTask() {
                @Override
                public void run() {
                    // TimerTask.run executes on the Timer thread; posting moves the work onto the
                    // handler's thread.
                    handlerTimer.post(new Runnable() {
                        public void run() {
                            Log.d(TAG, "Ricerco potenzimetro ant+");
                            // When connected, the task is cancelled and cleared so a later
                            // disconnection can schedule a fresh one. In any other case access is
                            // restarted, and the task keeps running every 30 s.
                            if (sensorState == SensorState.CONNECTED &&
                                    timeResearchDeviceTask != null) {
                                timeResearchDeviceTask.cancel();
                                timeResearchDeviceTask = null;
                            } else {
                                startPowerSensor(recordingContext);
                            }
                        }
                    });
                }
            };

            // A zero initial delay runs the first attempt at once, then once every 30000 ms while
            // the sensor stays disconnected.
            timer.schedule(timeResearchDeviceTask,
                    0,//initialDelay
                    PLAYING_RECONNECT_PERIOD);//timerPeriod
        }
    }
}
