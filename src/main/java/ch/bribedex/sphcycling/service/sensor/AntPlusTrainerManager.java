/*
 * Connects to an ANT+ fitness equipment device through the ANT+ plugin, tracks whether it is
 * connected, and logs the data it reports. startTrainerSensor first releases any earlier access.
 * It then requests a new personal session with three callbacks: the access result, device state
 * changes and equipment state. A SUCCESS result stores the pcc in fePcc and subscribes to general
 * data and settings. When the equipment state reports a TRAINER, the trainer-specific events are
 * subscribed through that same fePcc, so a SUCCESS result has to arrive first. The callbacks share
 * fePcc and sensorState, and stopTrainerSensor ends the session by closing the release handle.
 */
package ch.bribedex.sphcycling.service.sensor;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import ch.bribedex.sphcycling.Log;
import ch.bribedex.sphcycling.content.TDSensor.SensorState;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikePowerPcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.CalculatedTrainerDistanceReceiver;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.CalculatedTrainerSpeedReceiver;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.CalibrationInProgress;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.CalibrationResponse;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.Capabilities;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.CommandStatus;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.EquipmentState;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.EquipmentType;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.HeartRateDataSource;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.IBasicResistanceReceiver;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.ICalculatedTrainerPowerReceiver;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.ICalibrationInProgressReceiver;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.ICalibrationResponseReceiver;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.ICapabilitiesReceiver;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.ICommandStatusReceiver;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.IFitnessEquipmentStateReceiver;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.IGeneralFitnessEquipmentDataReceiver;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.IGeneralSettingsReceiver;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.IRawTrainerDataReceiver;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.IRawTrainerTorqueDataReceiver;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.ITargetPowerReceiver;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.ITrackResistanceReceiver;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.ITrainerStatusReceiver;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.IUserConfigurationReceiver;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.IWindResistanceReceiver;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.TrainerDataSource;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.TrainerStatusFlag;
import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc.UserConfiguration;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc.IDeviceStateChangeReceiver;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.util.EnumSet;
import java.util.Timer;
import java.util.TimerTask;

public class AntPlusTrainerManager {

    private static final String TAG = AntPlusTrainerManager.class.getSimpleName();

    private static final long PLAYING_RECONNECT_PERIOD = 30000L;

    private int cadenceValue;
    private boolean isNewCadenceValueAvailable = false;
    private long lastValidCadenceTimestamp = 0;

    private float speedValue;
    private boolean isNewSpeedValueAvailable = false;

    private boolean isStopping = false;
    private long lastValidSpeedTimestamp = 0;

    private int sharedPrefKey;
    private float wheelCircumference;

    /**
     * Holds the device connection. It is set only by a SUCCESS access result, and cleared when a
     * new start begins or when the device reports DEAD. All event subscriptions go through it.
     */
    AntPlusFitnessEquipmentPcc fePcc = null;
    /**
     * Handle returned by the access request. Closing it ends the session, which is how both
     * startTrainerSensor (before a new request) and stopTrainerSensor release the device.
     */
    PccReleaseHandle<AntPlusFitnessEquipmentPcc> feReleaseHandle = null;

    /**
     * Starts as NONE. It becomes CONNECTED on a successful access result or a change to TRACKING,
     * and DISCONNECTED on any failure code or other device state change.
     */
    private SensorState sensorState = SensorState.NONE;

    /**
     * Never scheduled. It is only cancelled in stopTrainerSensor, and because the field is final,
     * the timer stays cancelled for the rest of this manager's life.
     */
    private final Timer timer = new Timer();
    private Handler handlerTimer = new Handler();

    private TimerTask timeResearchDeviceTask;

    /**
     * Context used both for the plugin access request and for the connection toast.
     */
    private Context recordingContext;

    /**
     * Only the context is kept. The activity argument is not stored.
     */
    public AntPlusTrainerManager(Context recordingContext,  Activity recordingActivity) {
        this.recordingContext = recordingContext;
    }



    /**
     * Requests a fresh session and wires up every callback. Calling it again tears down the
     * previous connection first, so at most one session is held by this manager at a time.
     */
    public void startTrainerSensor() {

        // Releases an existing connection before asking for a new one. Nulling it also means a
        // failed new request leaves fePcc null rather than pointing at the old device.
        if (fePcc != null) {
            fePcc.releaseAccess();
            fePcc = null;
        }
        // Closes the previous request handle before the field is overwritten below. Without this,
        // the earlier session would never be closed.
        if (feReleaseHandle != null) {
            feReleaseHandle.close();
        }


        // The returned handle is stored so the session can be closed later. The plugin reports the
        // outcome asynchronously through the receivers passed here, not through the return value.
        feReleaseHandle = AntPlusFitnessEquipmentPcc
                .requestNewPersonalSessionAccess(recordingContext,
                new AntPluginPcc.IPluginAccessResultReceiver<AntPlusFitnessEquipmentPcc>() {

                    // Called once with the outcome of the access request. Only SUCCESS yields a
                    // usable pcc. Every other code leaves fePcc as it was and marks the sensor
                    // DISCONNECTED.
                    @Override
                    public void onResultReceived(AntPlusFitnessEquipmentPcc result,
                                                 RequestAccessResult resultCode, DeviceState initialDeviceState) {
                        switch (resultCode) {
                            case SUCCESS:
                                // Must be stored before subscribeToEvents runs, because that
                                // method and the TRAINER branch of the equipment-state receiver
                                // both call through fePcc.
                                fePcc = result;
                                sensorState = SensorState.CONNECTED;
                                Log.d(TAG, "Connesso ad Ant+");
                                Toast.makeText(recordingContext, "Connesso a Trainer", Toast.LENGTH_SHORT).show();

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
                            // The missing service name comes from the static
                            // getMissingDependencyName on the bike power pcc class and is only
                            // logged. The state still ends up DISCONNECTED.
                            Log.d(TAG, "Error. The required service\n\""
                                        + AntPlusBikePowerPcc.getMissingDependencyName()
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
                            // Any result code not listed above lands here and counts as
                            // DISCONNECTED as well, so every non-SUCCESS outcome gives the same
                            // state.
                            default:
                                Log.d(TAG, "Error. Unrecognized result: " + resultCode);
                                sensorState = SensorState.DISCONNECTED;
                                break;


                        }
                    }

                    // Subscribes the events that any fitness equipment type can send. It runs only
                    // from the SUCCESS branch, right after fePcc is set, so fePcc is not null
                    // here.
                    private void subscribeToEvents() {


                        // Each general data page logs cumulative distance, instantaneous speed,
                        // the virtual-speed flag and heart rate. Nothing is stored in the
                        // manager's fields.
                        fePcc.subscribeGeneralFitnessEquipmentDataEvent(new IGeneralFitnessEquipmentDataReceiver() {
                            @Override
                            public void onNewGeneralFitnessEquipmentData(long estTimestamp, EnumSet<EventFlag> eventFlags,
                                                                         BigDecimal elapsedTime, long cumulativeDistance, BigDecimal instantaneousSpeed,
                                                                         boolean virtualInstantaneousSpeed, int instantaneousHeartRate, HeartRateDataSource heartRateDataSource) {

                                Log.e("AAAAAAAA", " DISTANCE " + cumulativeDistance);
                                Log.e("AAAAAAAA", " SPEED " + instantaneousSpeed);
                                Log.e("AAAAAAAA", " VIRTUAL SPEED " + virtualInstantaneousSpeed);
                                Log.e("AAAAAAAA", " HEART " + instantaneousHeartRate);

                                // The four listed sources share one body that logs the source
                                // name. Any other value matches no case, so only the heart rate
                                // line above is logged.
                                switch (heartRateDataSource) {

                                    case ANTPLUS_HRM:
                                    case EM_5KHz:
                                    case HAND_CONTACT_SENSOR:
                                    case UNKNOWN:
                                        Log.e("AAAAAAAA", " HEART " + heartRateDataSource.toString());
                                        break;
                                }

                            }
                        });

                        // Only records that a settings page arrived. Cycle length, incline and
                        // resistance level are not used.
                        fePcc.subscribeGeneralSettingsEvent(new IGeneralSettingsReceiver() {
                            @Override
                            public void onNewGeneralSettings(long estTimestamp, EnumSet<EventFlag> eventFlags,
                                                             BigDecimal cycleLength, BigDecimal inclinePercentage, int resistanceLevel) {

                                Log.e("AAAAAAAAA", "new general settings");

                            }

                        });

                    }
                }

                , new IDeviceStateChangeReceiver() {

                    // Maps every device state onto the two-value sensor state. For example,
                    // SEARCHING gives DISCONNECTED and TRACKING gives CONNECTED.
                    @Override
                    public void onDeviceStateChange(final DeviceState newDeviceState) {
                        Log.d(TAG, "STATO DISPOSITIVO CAMBIATO: " + newDeviceState.toString());
                        // A DEAD device drops the pcc so nothing keeps calling a dead connection.
                        // A later startTrainerSensor then skips releaseAccess and only closes the
                        // handle.
                        if (newDeviceState == DeviceState.DEAD)
                            fePcc = null;

                        // Only TRACKING counts as connected. Every other state, including DEAD,
                        // sets DISCONNECTED.
                        if (newDeviceState == DeviceState.TRACKING)
                            sensorState = SensorState.CONNECTED;
                        else
                            sensorState = SensorState.DISCONNECTED;
                    }
                } //DEVICE STATE CHANGE RECEIVER


                ,
                // Logs the equipment type; for trainers, subscribes to the trainer events
                new IFitnessEquipmentStateReceiver() {
                    // May fire more than once. Each call with TRAINER runs the whole block of
                    // subscriptions below again through fePcc.
                    @Override
                    public void onNewFitnessEquipmentState(long estTimestamp,
                                                           EnumSet<EventFlag> eventFlags,
                                                           final EquipmentType equipmentType, final EquipmentState equipmentState) {


                        // Only the TRAINER type triggers subscriptions. Every other type,
                        // including UNKNOWN and UNRECOGNIZED, just logs its name and breaks.
                        switch (equipmentType) {

                            case BIKE:
                                Log.e("AAAAAAA", "BIKE");
                                break;
                            case CLIMBER:
                                Log.e("AAAAAAA", "CLIMBER");
                                break;
                            case GENERAL:
                                Log.e("AAAAAAA", "GENERAL");
                                break;
                            case NORDICSKIER:
                                Log.e("AAAAAAA", "NORDICSKIER");
                                break;
                            case TRAINER:
                                Log.e("AAAAAAA", "TRAINER");

                                // Trainer-specific subscriptions go through getTrainerMethods().
                                // Calculated power is logged together with the source it was
                                // derived from.
                                fePcc.getTrainerMethods().subscribeCalculatedTrainerPowerEvent(new ICalculatedTrainerPowerReceiver() {

                                    @Override
                                    public void onNewCalculatedTrainerPower(long estTimestamp, EnumSet<EventFlag> eventFlags, TrainerDataSource dataSource, BigDecimal calculatedPower) {
                                        Log.e("AAAAAAA", "POWER " + calculatedPower + "  TORQUE " + dataSource.toString());
                                    }
                                });


                                // The plugin turns wheel revolutions into speed with the wheel
                                // circumference in metres: π × 0.70 m, the wheel's diameter, about
                                // 2.20 m. At 10 revolutions per second this gives about 22 m/s. It
                                // has to stay equal to the value given to the distance receiver
                                // below, or speed and distance will not agree.
                                fePcc.getTrainerMethods().subscribeCalculatedTrainerSpeedEvent(new CalculatedTrainerSpeedReceiver(BigDecimal.valueOf(Math.PI * 0.70)) {
                                    // Receives speed already computed by the plugin from wheel
                                    // data and the circumference passed above. It is only logged
                                    // with its data source.
                                    @Override
                                    public void onNewCalculatedTrainerSpeed(long estTimestamp, EnumSet<EventFlag> eventFlags, TrainerDataSource dataSource, BigDecimal calculatedSpeed) {
                                        Log.e("AAAAAAA", "SPEED " + calculatedSpeed + "  TORQUE " + dataSource.toString());

                                    }
                                });


                                // Distance uses the same circumference of a 0.70 m wheel, so 1000
                                // revolutions give about 2200 m. Keep this value in step with the
                                // one used for speed.
                                fePcc.getTrainerMethods().subscribeCalculatedTrainerDistanceEvent(new CalculatedTrainerDistanceReceiver(BigDecimal.valueOf(Math.PI * 0.70)) {
                                    // Receives the running distance computed with the same
                                    // circumference. Like speed, it is only logged.
                                    @Override
                                    public void onNewCalculatedTrainerDistance(long estTimestamp, EnumSet<EventFlag> eventFlags, TrainerDataSource dataSource, BigDecimal calculatedDistance) {
                                        Log.e("AAAAAAA", "DISTANCE " + calculatedDistance + "  TORQUE " + dataSource.toString());

                                    }
                                });


                                // Raw trainer pages carry instantaneous cadence and power plus an
                                // accumulated power total with an event count. Only the cadence
                                // and the two power values are logged.
                                fePcc.getTrainerMethods().subscribeRawTrainerDataEvent(new IRawTrainerDataReceiver() {
                                    @Override
                                    public void onNewRawTrainerData(long estTimestamp, EnumSet<EventFlag> eventFlags, long updateEventCount, int instantaneousCadence, int instantaneousPower, long accumulatedPower) {
                                        Log.e("AAAAAAA", "INSTANTANEOUS: POWER " + instantaneousPower + "  CADENCE " + instantaneousCadence);
                                        Log.e("AAAAAAA", "ACCUMULUTATED: POWER " + accumulatedPower);
                                    }

                                });


                                // Raw torque pages give cumulative wheel ticks, cumulative wheel
                                // period in seconds and cumulative torque. These are the inputs
                                // the calculated speed and distance receivers work from, and here
                                // they are logged unchanged.
                                fePcc.getTrainerMethods().subscribeRawTrainerTorqueDataEvent(new IRawTrainerTorqueDataReceiver() {
                                    @Override
                                    public void onNewRawTrainerTorqueData(long estTimestamp, EnumSet<EventFlag> eventFlags, long updateEventCount, long accumulatedWheelTicks, BigDecimal accumulatedWheelPeriod, BigDecimal accumulatedTorque) {
                                        Log.e("AAAAAAA", "ROTATIONS " + accumulatedWheelTicks + "  SECONDS " + accumulatedWheelPeriod + "  TORQUE " + accumulatedTorque);
                                    }

                                });


                                // Capabilities are subscribed on the pcc itself, not through
                                // getTrainerMethods(). The log shows the maximum resistance and
                                // whether basic resistance and target power modes are supported.
                                fePcc.subscribeCapabilitiesEvent(new ICapabilitiesReceiver() {
                                    @Override
                                    public void onNewCapabilities(long estTimestamp, EnumSet<EventFlag> eventFlags, Capabilities capabilities) {
                                        Log.e("AAAAAAA", "RESISTANCE " + capabilities.maximumResistance);

                                        if (capabilities.basicResistanceModeSupport)
                                            Log.e("AAAAAAA", "RESISTANCE SUPPORTED");
                                        else
                                            Log.e("AAAAAAA", "RESISTANCE NA");

                                        if (capabilities.targetPowerModeSupport)
                                            Log.e("AAAAAAA", "POWER SUPPORTED");
                                        else
                                            Log.e("AAAAAAA", "POWER NA");

                                    }
                                });


                                fePcc.getTrainerMethods().subscribeTrainerStatusEvent(new ITrainerStatusReceiver() {
                                    @Override
                                    public void onNewTrainerStatus(long estTimestamp, EnumSet<EventFlag> eventFlags, EnumSet<TrainerStatusFlag> trainerStatusFlags) {
                                        }

                                });

                                // Logs the temperature and speed conditions reported while
                                // calibration runs, with the current temperature and the target
                                // spin-down time.
                                fePcc.subscribeCalibrationInProgressEvent(new ICalibrationInProgressReceiver() {
                                    @Override
                                    public void onNewCalibrationInProgress(long estTimestamp, EnumSet<EventFlag> eventFlags, CalibrationInProgress calibrationInProgress) {
                                        Log.e("AAAAAAA","CALIBRATION TEMPERATURE " + calibrationInProgress.temperatureCondition + "  DEGREES " + calibrationInProgress.currentTemperature );
                                        Log.e("AAAAAAA","CALIBRATION SPEED " + calibrationInProgress.speedCondition + "  SPIN DOWN " + calibrationInProgress.targetSpinDownTime);

                                    }
                                });


                                // The response carries two independent flags, one for zero-offset
                                // calibration and one for spin-down calibration. Each is logged
                                // separately.
                                fePcc.subscribeCalibrationResponseEvent(new ICalibrationResponseReceiver() {
                                    @Override
                                    public void onNewCalibrationResponse(long estTimestamp, EnumSet<EventFlag> eventFlags, CalibrationResponse calibrationResponse) {

                                        if (calibrationResponse.zeroOffsetCalibrationSuccess)
                                            Log.e("AAAAAAA", "CALIBRATION SUCCESS");
                                        else
                                            Log.e("AAAAAAA", "CALIBRATION FAIL");

                                        if (calibrationResponse.spinDownCalibrationSuccess)
                                            Log.e("AAAAAAA", "SPIN DOWN SUPPORTED");
                                        else
                                            Log.e("AAAAAAA", "SPIN DOWN NA");
                                    }
                                });


                                // Only notes that a command status arrived. The CommandStatus
                                // contents are not read.
                                fePcc.getTrainerMethods().subscribeCommandStatusEvent(new ICommandStatusReceiver() {
                                    @Override
                                    public void onNewCommandStatus(long estTimestamp, EnumSet<EventFlag> eventFlags, CommandStatus commandStatus) {
                                        Log.e("AAAAAAA", "COMMAND STATUS EVENT");
                                    }
                                });


                                // Logs the user and bicycle weights, wheel diameter and gear ratio
                                // that the equipment reports. These values are not fed back into
                                // the circumference used for speed and distance.
                                fePcc.subscribeUserConfigurationEvent(new IUserConfigurationReceiver() {
                                    @Override
                                    public void onNewUserConfiguration(long estTimestamp, EnumSet<EventFlag> eventFlags, UserConfiguration userConfiguration) {
                                        Log.e("AAAAAAA", "NEW USER CONFIGURATION  WEIGHT " + userConfiguration.userWeight + "  BIKE WEIGHT " + userConfiguration.bicycleWeight + "  DIAMETER " + userConfiguration.bicycleWheelDiameter + "  GEAR " + userConfiguration.gearRatio);
                                    }


                                });


                               // Logs the total resistance reported for basic resistance mode.
                               fePcc.getTrainerMethods().subscribeBasicResistanceEvent(new IBasicResistanceReceiver() {
                                    @Override
                                    public void onNewBasicResistance(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal totalResistance) {
                                        Log.e("AAAAAAA", "NEW RESISTANCE " + totalResistance);
                                    }
                                });


                                // Logs the target power reported for target power mode.
                                fePcc.getTrainerMethods().subscribeTargetPowerEvent(new ITargetPowerReceiver() {
                                    @Override
                                    public void onNewTargetPower(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal targetPower) {
                                        Log.e("AAAAAAA", "TARGET POWER " + targetPower);
                                    }
                                });


                                // Logs the grade and rolling resistance coefficient of track
                                // resistance mode.
                                fePcc.getTrainerMethods().subscribeTrackResistanceEvent(new ITrackResistanceReceiver() {
                                    @Override
                                    public void onNewTrackResistance(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal grade, BigDecimal rollingResistanceCoefficient) {
                                        Log.e("AAAAAAA", "GRADE " + grade + "  ROLLING RESISTANCE " + rollingResistanceCoefficient);
                                    }

                                });


                                // Logs the wind resistance coefficient, wind speed and drafting
                                // factor of wind resistance mode.
                                fePcc.getTrainerMethods().subscribeWindResistanceEvent(new IWindResistanceReceiver() {
                                    @Override
                                    public void onNewWindResistance(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal windResistanceCoefficient, int windSpeed, BigDecimal draftingFactor) {
                                        Log.e("AAAAAAA", "WIND RESISTANCE " + windResistanceCoefficient + "  WIND SPEED " + windSpeed + " DRAFTING " + draftingFactor);
                                    }
                                });

                                // Ends the TRAINER case, so none of the types below subscribe
                                // anything.
                                break;
                            case TREADMILL:
                                Log.e("AAAAAAA", "TREADMILL");
                                break;
                            case UNKNOWN:
                                Log.e("AAAAAAA", "UNKNOWN");
                                break;
                            case ELLIPTICAL:
                                Log.e("AAAAAAA", "ELLIPTICAL");
                                break;
                            case ROWER:
                                Log.e("AAAAAAA", "ROWER");
                                break;
                            case UNRECOGNIZED:
                                Log.e("AAAAAAA", "UNRECOGNIZED");
                                break;
                        }

                    }
                },


                0
        );
    }




    /**
     * Ends the access by closing the release handle kept from startTrainerSensor, if start was
     * called, and cancels the timer. isStopping is set before the handle is closed.
     */
    public void stopTrainerSensor() {
        // If startTrainerSensor was never called, the handle is null and isStopping stays false.
        // Only the timer is cancelled then.
        if (feReleaseHandle != null) {
            isStopping = true;
            feReleaseHandle.close();
        }
        timer.cancel();
    }


}
