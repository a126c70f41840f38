// Stand-in for the ANT+ plug-in library (com.dsi.ant), which no registry serves: not the real library.
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.util.EnumSet;

public class AntPlusFitnessEquipmentPcc extends AntPluginPcc {

    public enum EquipmentType { GENERAL, TREADMILL, ELLIPTICAL, BIKE, ROWER, CLIMBER, NORDICSKIER, TRAINER, UNKNOWN, UNRECOGNIZED }
    public enum EquipmentState { ASLEEP_OFF, READY, IN_USE, FINISHED_PAUSED, UNRECOGNIZED }
    public enum HeartRateDataSource { ANTPLUS_HRM, EM_5KHz, HAND_CONTACT_SENSOR, UNKNOWN, UNRECOGNIZED }
    public enum TrainerDataSource { INITIAL_VALUE, TRAINER_DATA, COAST_OR_STOP_DETECTED, UNRECOGNIZED }
    public enum TrainerStatusFlag { BICYCLE_POWER_CALIBRATION_REQUIRED, RESISTANCE_CALIBRATION_REQUIRED, USER_CONFIGURATION_REQUIRED, UNRECOGNIZED_FLAG_PRESENT }

    public static class Capabilities {
        public int maximumResistance;
        public boolean basicResistanceModeSupport;
        public boolean targetPowerModeSupport;
    }

    public static class CalibrationInProgress {
        public int temperatureCondition;
        public BigDecimal currentTemperature;
        public int speedCondition;
        public BigDecimal targetSpinDownTime;
    }

    public static class CalibrationResponse {
        public boolean zeroOffsetCalibrationSuccess;
        public boolean spinDownCalibrationSuccess;
    }

    public static class UserConfiguration {
        public BigDecimal userWeight;
        public BigDecimal bicycleWeight;
        public BigDecimal bicycleWheelDiameter;
        public BigDecimal gearRatio;
    }

    /**
     * CommandStatus carries no fields in this stub, while the real plug-in's reports the last
     * command sent and its outcome.
     */
    public static class CommandStatus {
    }

    public interface IFitnessEquipmentStateReceiver {
        void onNewFitnessEquipmentState(long estTimestamp, EnumSet<EventFlag> eventFlags, EquipmentType equipmentType, EquipmentState equipmentState);
    }
    public interface IGeneralFitnessEquipmentDataReceiver {
        void onNewGeneralFitnessEquipmentData(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal elapsedTime, long cumulativeDistance,
                BigDecimal instantaneousSpeed, boolean virtualInstantaneousSpeed, int instantaneousHeartRate, HeartRateDataSource heartRateDataSource);
    }
    public interface IGeneralSettingsReceiver {
        void onNewGeneralSettings(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal cycleLength, BigDecimal inclinePercentage, int resistanceLevel);
    }
    public interface ICapabilitiesReceiver {
        void onNewCapabilities(long estTimestamp, EnumSet<EventFlag> eventFlags, Capabilities capabilities);
    }
    public interface ICalibrationInProgressReceiver {
        void onNewCalibrationInProgress(long estTimestamp, EnumSet<EventFlag> eventFlags, CalibrationInProgress calibrationInProgress);
    }
    public interface ICalibrationResponseReceiver {
        void onNewCalibrationResponse(long estTimestamp, EnumSet<EventFlag> eventFlags, CalibrationResponse calibrationResponse);
    }
    public interface IUserConfigurationReceiver {
        void onNewUserConfiguration(long estTimestamp, EnumSet<EventFlag> eventFlags, UserConfiguration userConfiguration);
    }
    public interface ICalculatedTrainerPowerReceiver {
        void onNewCalculatedTrainerPower(long estTimestamp, EnumSet<EventFlag> eventFlags, TrainerDataSource dataSource, BigDecimal calculatedPower);
    }
    public interface IRawTrainerDataReceiver {
        void onNewRawTrainerData(long estTimestamp, EnumSet<EventFlag> eventFlags, long updateEventCount, int instantaneousCadence, int instantaneousPower, long accumulatedPower);
    }
    public interface IRawTrainerTorqueDataReceiver {
        void onNewRawTrainerTorqueData(long estTimestamp, EnumSet<EventFlag> eventFlags, long updateEventCount, long accumulatedWheelTicks,
                BigDecimal accumulatedWheelPeriod, BigDecimal accumulatedTorque);
    }
    public interface ITrainerStatusReceiver {
        void onNewTrainerStatus(long estTimestamp, EnumSet<EventFlag> eventFlags, EnumSet<TrainerStatusFlag> trainerStatusFlags);
    }
    public interface ICommandStatusReceiver {
        void onNewCommandStatus(long estTimestamp, EnumSet<EventFlag> eventFlags, CommandStatus commandStatus);
    }
    public interface IBasicResistanceReceiver {
        void onNewBasicResistance(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal totalResistance);
    }
    public interface ITargetPowerReceiver {
        void onNewTargetPower(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal targetPower);
    }
    public interface ITrackResistanceReceiver {
        void onNewTrackResistance(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal grade, BigDecimal rollingResistanceCoefficient);
    }
    public interface IWindResistanceReceiver {
        void onNewWindResistance(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal windResistanceCoefficient, int windSpeed, BigDecimal draftingFactor);
    }

    public abstract static class CalculatedTrainerSpeedReceiver {
        /**
         * The wheel circumference is ignored in this stub; the real plug-in uses it to turn
         * trainer wheel data into speed.
         */
        public CalculatedTrainerSpeedReceiver(BigDecimal wheelCircumference) {
        }

        public abstract void onNewCalculatedTrainerSpeed(long estTimestamp, EnumSet<EventFlag> eventFlags, TrainerDataSource dataSource, BigDecimal calculatedSpeed);
    }

    public abstract static class CalculatedTrainerDistanceReceiver {
        /**
         * The wheel circumference is ignored in this stub; the real plug-in uses it to turn
         * trainer wheel data into distance.
         */
        public CalculatedTrainerDistanceReceiver(BigDecimal wheelCircumference) {
        }

        public abstract void onNewCalculatedTrainerDistance(long estTimestamp, EnumSet<EventFlag> eventFlags, TrainerDataSource dataSource, BigDecimal calculatedDistance);
    }

    /** The trainer-only events. */
    public class TrainerMethods {
        /**
         * Of the trainer receivers stored here, this class only ever calls the power receiver,
         * through deliverTrainerPower; the real plug-in calls each of them as the trainer sends
         * the matching data.
         */
        public void subscribeCalculatedTrainerPowerEvent(ICalculatedTrainerPowerReceiver r) { subscribe(ICalculatedTrainerPowerReceiver.class, r); }
        public void subscribeCalculatedTrainerSpeedEvent(CalculatedTrainerSpeedReceiver r) { subscribe(CalculatedTrainerSpeedReceiver.class, r); }
        public void subscribeCalculatedTrainerDistanceEvent(CalculatedTrainerDistanceReceiver r) { subscribe(CalculatedTrainerDistanceReceiver.class, r); }
        public void subscribeRawTrainerDataEvent(IRawTrainerDataReceiver r) { subscribe(IRawTrainerDataReceiver.class, r); }
        public void subscribeRawTrainerTorqueDataEvent(IRawTrainerTorqueDataReceiver r) { subscribe(IRawTrainerTorqueDataReceiver.class, r); }
        public void subscribeTrainerStatusEvent(ITrainerStatusReceiver r) { subscribe(ITrainerStatusReceiver.class, r); }
        public void subscribeCommandStatusEvent(ICommandStatusReceiver r) { subscribe(ICommandStatusReceiver.class, r); }
        public void subscribeBasicResistanceEvent(IBasicResistanceReceiver r) { subscribe(IBasicResistanceReceiver.class, r); }
        public void subscribeTargetPowerEvent(ITargetPowerReceiver r) { subscribe(ITargetPowerReceiver.class, r); }
        public void subscribeTrackResistanceEvent(ITrackResistanceReceiver r) { subscribe(ITrackResistanceReceiver.class, r); }
        public void subscribeWindResistanceEvent(IWindResistanceReceiver r) { subscribe(IWindResistanceReceiver.class, r); }
    }

    private final TrainerMethods trainerMethods = new TrainerMethods();
    private IFitnessEquipmentStateReceiver stateReceiver;

    public static PccReleaseHandle<AntPlusFitnessEquipmentPcc> requestNewPersonalSessionAccess(Context context,
            IPluginAccessResultReceiver<AntPlusFitnessEquipmentPcc> resultReceiver, IDeviceStateChangeReceiver stateReceiver,
            IFitnessEquipmentStateReceiver feStateReceiver, int channelDeviceId) {
        AntPlusFitnessEquipmentPcc pcc = new AntPlusFitnessEquipmentPcc();
        pcc.stateReceiver = feStateReceiver;
        return request(pcc, channelDeviceId, resultReceiver, stateReceiver);
    }

    public TrainerMethods getTrainerMethods() {
        return trainerMethods;
    }

    /**
     * No deliver method in this class feeds these general receivers, unlike the real plug-in,
     * which calls them whenever the equipment reports such data.
     */
    public void subscribeGeneralFitnessEquipmentDataEvent(IGeneralFitnessEquipmentDataReceiver r) { subscribe(IGeneralFitnessEquipmentDataReceiver.class, r); }
    public void subscribeGeneralSettingsEvent(IGeneralSettingsReceiver r) { subscribe(IGeneralSettingsReceiver.class, r); }
    public void subscribeCapabilitiesEvent(ICapabilitiesReceiver r) { subscribe(ICapabilitiesReceiver.class, r); }
    public void subscribeCalibrationInProgressEvent(ICalibrationInProgressReceiver r) { subscribe(ICalibrationInProgressReceiver.class, r); }
    public void subscribeCalibrationResponseEvent(ICalibrationResponseReceiver r) { subscribe(ICalibrationResponseReceiver.class, r); }
    public void subscribeUserConfigurationEvent(IUserConfigurationReceiver r) { subscribe(IUserConfigurationReceiver.class, r); }

    /** Reports the equipment's type and state to every live fitness equipment. */
    public static void deliverEquipmentState(EquipmentType type, EquipmentState state) {
        for (AntPlusFitnessEquipmentPcc pcc : live(AntPlusFitnessEquipmentPcc.class)) {
            if (pcc.stateReceiver != null) {
                pcc.stateReceiver.onNewFitnessEquipmentState(nextTimestamp(), noFlags(), type, state);
            }
        }
    }

    /** Hands a trainer power (W) to every live trainer's receiver. */
    public static void deliverTrainerPower(BigDecimal calculatedPower) {
        for (AntPlusFitnessEquipmentPcc pcc : live(AntPlusFitnessEquipmentPcc.class)) {
            ICalculatedTrainerPowerReceiver receiver = pcc.receiver(ICalculatedTrainerPowerReceiver.class);
            if (receiver != null) {
                // The source is always TRAINER_DATA here, so a coast or stop is never flagged, as
                // the real plug-in can do with COAST_OR_STOP_DETECTED.
                receiver.onNewCalculatedTrainerPower(nextTimestamp(), noFlags(), TrainerDataSource.TRAINER_DATA, calculatedPower);
            }
        }
    }
}
