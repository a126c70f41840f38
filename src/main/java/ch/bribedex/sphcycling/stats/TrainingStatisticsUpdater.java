/*
 * Keeps running ride statistics for one recording session by pushing each measurement into a
 * buffer for its metric and writing the smoothed averages into a single TrainingStatistics
 * segment. GPS fixes drive the main path: addLocationToBuffers updates extremities, distance,
 * moving and total time, speed, altitude and slope, and finally power and calories, which read the
 * speed, slope, cadence and power-meter buffers filled earlier. Heart rate, cadence, power-meter,
 * pressure, wheel-speed and accelerometer readings arrive through their own methods and touch only
 * their own buffers and fields. Slope is measured against stored session samples more than 10 m
 * back when there are any, and is clamped to ±20%.
 */
package ch.bribedex.sphcycling.stats;

import android.content.Context;
import android.location.Location;

import ch.bribedex.sphcycling.Log;
import ch.bribedex.sphcycling.Model;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.content.Equipment;
import ch.bribedex.sphcycling.content.TDSensor;
import ch.bribedex.sphcycling.content.TDTrainerLocation;
import ch.bribedex.sphcycling.content.TDTrainerProviderUtils;
import ch.bribedex.sphcycling.util.NumericUtils;
import ch.bribedex.sphcycling.util.PrefUtils;
import ch.bribedex.sphcycling.util.SystemUtils;

import java.util.List;

public class TrainingStatisticsUpdater {

    private static final String TAG = "SPH." + TrainingStatisticsUpdater.class.getSimpleName();
    /**
     * Each metric has its own DoubleBuffer, filled by its update method and read back as an
     * average; the constructor argument differs per metric, so some metrics are smoothed
     * differently from others.
     */
    private final DoubleBuffer speedBuffer = new DoubleBuffer(7);
    private final DoubleBuffer altitudeBuffer = new DoubleBuffer(7);
    private final DoubleBuffer slopeBuffer = new DoubleBuffer(7);
    private final DoubleBuffer powerBuffer = new DoubleBuffer(7);
    private final DoubleBuffer caloriesBuffer = new DoubleBuffer(5);
    private final DoubleBuffer altitudeBarBuffer = new DoubleBuffer(20);
    private final DoubleBuffer heartrateBuffer = new DoubleBuffer(3);
    private final DoubleBuffer cadenceBuffer = new DoubleBuffer(3);
    private final DoubleBuffer speedCadBuffer = new DoubleBuffer(5);
    private final DoubleBuffer powerSramBuffer = new DoubleBuffer(5);
    private final DoubleBuffer xAccelBuffer = new DoubleBuffer(7);
    private final DoubleBuffer yAccelBuffer = new DoubleBuffer(7);
    private final DoubleBuffer zAccelBuffer = new DoubleBuffer(7);

    /**
     * The one mutable segment that every update method writes into; getTrainingStatistics hands
     * out a new object built from it rather than this reference.
     */
    private TrainingStatistics currentSegment;

    private TDTrainerProviderUtils tdtProviderUtils;
    private int accountLevel;
    private Context context;

    public TrainingStatisticsUpdater(long startTime, Context context) {
        this.currentSegment = init(startTime);
        this.tdtProviderUtils = TDTrainerProviderUtils.Factory.get(context);
        // Read once here with -1 as the default and passed to Model for power and calories, so a
        // later change to this preference does not reach an updater that already exists.
        this.accountLevel = PrefUtils.getInt(context, R.string.settings_profile_user_account_level_key, -1);
        this.context = context;
    }

    private TrainingStatistics init(long time) {
        TrainingStatistics stats = new TrainingStatistics();
        stats.setStartTime(time);
        stats.setStopTime(time);
        return stats;
    }

    /**
     * @return a copy of TrainingStatistics
     */
    public TrainingStatistics getTrainingStatistics() {
        TrainingStatistics stats = new TrainingStatistics(currentSegment);
        return stats;
    }

    public void addLocationToBuffers(Location location, Location prevLocation, Location firstLocation,
                                     long totalPauseTime, long preGpsPauseTime, long postGpsPauseTime,
                                     Equipment equipment, long recordingSessionId, Boolean isPowerMeterAvailable) {

        // All three timestamps go through the same conversion so that the differences below are
        // taken in one unit; a missing first or previous location leaves its time at 0.
        long locationTime = SystemUtils.convertTimestampIfNeeded(location.getTime());
        long firstLocationTime = 0;
        if (firstLocation != null) {
            firstLocationTime = SystemUtils.convertTimestampIfNeeded(firstLocation.getTime());
        }
        long prevLocationTime = 0;
        if (prevLocation != null) {
            prevLocationTime = SystemUtils.convertTimestampIfNeeded(prevLocation.getTime());
        }

        // With no previous fix there is no distance, moving time, slope, power or calories update;
        // only position, reported speed, raw altitude and total time are recorded.
        if (prevLocation == null) {
            //first location: there is no previous one, so the distance is zero
            Log.d(TAG, "First update to session's statistics...");
            updateLatitudeLongitude(location.getLatitude(), location.getLongitude());
            updateSpeed(location.getSpeed(), 0, 0);
            updateAltitude(location.getAltitude());
            updateTime(locationTime, totalPauseTime);
        } else {
            Log.d(TAG, "Using the new Location to update session's statistics...");
            //update all the statistics using the pure gps data
            updateLatitudeLongitude(location.getLatitude(), location.getLongitude());
            float distanceTo = location.distanceTo(prevLocation);
            updateDistance(distanceTo);
            updateMovingTime(locationTime, firstLocationTime, totalPauseTime, preGpsPauseTime + postGpsPauseTime);
            // Speed and altitude/slope must be updated before power, because the power model reads
            // the speed and slope buffers and should include this fix.
            updateSpeed(location.getSpeed(), distanceTo, (int) (locationTime - prevLocationTime));
            updateAltitudeSlope(location, distanceTo, recordingSessionId, SystemUtils.GetEpocDateTime(location.getTime()));
            updateTime(locationTime, totalPauseTime);
            long partialTime = locationTime - prevLocationTime;

            updatePowerEnergyAndCalories(partialTime, equipment, location.getBearing(), distanceTo, isPowerMeterAvailable);
        }
    }

    public void updateLatitudeLongitude(double latitude, double longitude) {
        currentSegment.updateLatitudeExtremities(latitude);
        currentSegment.updateLongitudeExtremities(longitude);
    }

    public void updateDistance(float lastMovingDistance) {
        currentSegment.addTotalDistance(lastMovingDistance);
        currentSegment.addPartialDistance(lastMovingDistance);    //consider just the last moving distance
    }

    public void updateTime(long time, long cumulatedPauseTime) {
        currentSegment.setStopTime(time);
        currentSegment.setTotalTime(currentSegment.getStopTime() - currentSegment.getStartTime() - cumulatedPauseTime);
    }

    /**
     * Pause time counted as ignorePauseTime is not subtracted, so it stays inside moving time.
     * Example: current 600000, first 0, total pause 120000, ignore 20000 gives 600000 - 0 - 100000
     * = 500000.
     */
    public void updateMovingTime(long currentTms, long firstTms, long totalPauseTime, long ignorePauseTime) {
        currentSegment.setMovingTime(currentTms - firstTms - (totalPauseTime - ignorePauseTime));
    }


    /**
     * Weight is the user's weight preference (0 if unset) plus the equipment's tool weight. A
     * power meter supplies power from the averaged powerSram buffer; otherwise power is modelled
     * from smoothed speed, smoothed slope, the wind component along the bearing and smoothed
     * cadence.
     */
    public void updatePowerEnergyAndCalories(long partialTime, Equipment equipment, double locationBearing, float distanceTo, Boolean isPowerMeterAvailable) {
        int power = 0;
        //computing power
        float weight = PrefUtils.getFloat(context, R.string.settings_profile_user_weight_kg_key, 0) + equipment.getToolWeight();

        if (isPowerMeterAvailable) {
            power = (int) powerSramBuffer.getAverage();
        } else {
            double speed = speedBuffer.getAdvancedAverage();
            double slope = slopeBuffer.getAdvancedAverage();
            double windSpeed = PrefUtils.getFloat(context, R.string.recording_wind_speed_key, 0);
            double windBearing = PrefUtils.getFloat(context, R.string.recording_wind_bearing_key, 0);
            double componentWindSpeed = computeWindComponentForSpeed(locationBearing, windBearing, windSpeed);
            power = Model.computePower(speed, componentWindSpeed, slope, weight, equipment.getKa(), equipment.getCr(), getSmoothedCadence(), accountLevel);
            Log.i(TAG, "POWER @" + speedBuffer.getAdvancedAverage() + "[m/s] at " + Math.round(100 * slope) + "% for " + partialTime + "[sec] => " + power);
        }
        powerBuffer.setNext(power);
        double newAveragePow = powerBuffer.getAdvancedAverage();

        // The segment receives the smoothed power together with partialTime, while the calorie
        // model below gets the unsmoothed power of this step.
        currentSegment.addPower(newAveragePow, partialTime);
        currentSegment.updatePowerExtremities(newAveragePow);

        //computing calories
        double calories = Model.computeCalories(power, partialTime, weight, distanceTo, accountLevel);
        Log.i(TAG, "CALORIES @" + powerBuffer.getAdvancedAverage() + "[W] for " + partialTime + "[sec] => " + calories);
        caloriesBuffer.setNext(calories);
        double newAverageCal = caloriesBuffer.getAverage();

        // The calorie buffer's average, not the raw calories of this step, is added to the total
        // on each call.
        currentSegment.addTotalCalories(newAverageCal);
        currentSegment.updateCaloriesExtremities(newAverageCal);
    }

    public void updateHRMSensor(TDSensor.SensorDataSet sensorDataSet) {

        // 255 marks an invalid heart rate value
        if (sensorDataSet.hasHeartRate() &&
                sensorDataSet.getHeartRate().hasValue() &&
                sensorDataSet.getHeartRate().getState() == TDSensor.SensorState.SENDING &&
                sensorDataSet.getHeartRate().getValue() != 255) {

            long heartrate = sensorDataSet.getHeartRate().getValue();
            Log.i(TAG, "Update heartrate statistics: " + heartrate);
            updateHeartrate(heartrate);
        } else {
            Log.d(TAG, "TDSensor data not valid");
        }
    }

    public void updateHRMSensorLE(String heart) {
        // A string that is not a whole number makes Long.valueOf throw NumberFormatException
        // before any statistic is touched.
        long heartrate = Long.valueOf(heart);
        Log.i(TAG, "Update heartrate LE statistics: " + heartrate);
        updateHeartrate(heartrate);
    }

    public void updateHRMSensorANTPLUS(int heart) {
        Log.i(TAG, "Update heartrate ANT PLUS statistics: " + heart);
        updateHeartrate(heart);
    }

    /**
     * The first reading flips the cardio signal preference to 1; later calls only read it, since
     * the write is skipped when it is already 1. The returned value is the buffer average rounded
     * to a whole number.
     */
    long updateHeartrate(long heartrate) {
        if(PrefUtils.getInt(context,R.string.recording_signal_cardio_key, -1) != 1) {
            PrefUtils.setInt(context,R.string.recording_signal_cardio_key, 1);
        }
        heartrateBuffer.setNext(heartrate);
        long newAverage = Math.round(heartrateBuffer.getAverage());

        currentSegment.updateHeartrateMeasures(newAverage);

        return newAverage;
    }

    /**
     * A reported speed of exactly 0 is replaced by distance over elapsed time when both are
     * positive, e.g. 30 over 6 gives 5; otherwise the reported value is buffered as is. The
     * smoothed value is rounded to one decimal before it updates speed and maximum speed.
     */
    void updateSpeed(double speed, float deltaSpace, int deltaTime) {
        if (speed == 0 && deltaSpace > 0 && deltaTime > 0) {
            speed = deltaSpace / deltaTime;
        }
        speedBuffer.setNext(speed);
        double newAverage = NumericUtils.round(speedBuffer.getAdvancedAverage(), 1);

        currentSegment.setSpeed(newAverage);

        if (newAverage > currentSegment.getMaxSpeed()) {
            currentSegment.setMaxSpeed(newAverage);
        }
    }

    void updateAltitude(double currentAltitude) {
        altitudeBuffer.setNext(currentAltitude);
        double newAverage = altitudeBuffer.getAdvancedAverage();

        currentSegment.setAltitude(newAverage);
        currentSegment.updateAltitudeExtremities(newAverage);
    }

    /**
     * The old altitude average is read before the new altitude is pushed, so elevation gain is the
     * rise between two smoothed averages and only rises are added. The slope average is rounded to
     * two decimals and then clamped to ±0.2.
     */
    void updateAltitudeSlope(Location location, double distanceTo, long recordingSessionId, long debugTms) {
        double fixedAltitude = 0;
        double oldAltitudeAverage = 0;

        if (distanceTo == 0) {
            // no movement: repeat the last altitude and use a flat slope
            altitudeBuffer.setNext(altitudeBuffer.getLast());
            double newAltitudeAverage = altitudeBuffer.getAdvancedAverage();

            currentSegment.setAltitude(newAltitudeAverage);
            currentSegment.updateAltitudeExtremities(newAltitudeAverage);

            slopeBuffer.setNext(0D);
            double newSlopeAverage = NumericUtils.round(slopeBuffer.getAdvancedAverage(), 2);
            newSlopeAverage = slopeCutter(newSlopeAverage);
            currentSegment.setSlope(newSlopeAverage);
            currentSegment.updateSlopeExtremities(newSlopeAverage);
        } else {
            // The previous value here is the last cleaned altitude pushed into the buffer, not the
            // last raw GPS altitude.
            fixedAltitude = computeAltitudeCleaned(location.getAltitude(), altitudeBuffer.getLast(), distanceTo, debugTms);
            oldAltitudeAverage = altitudeBuffer.getAdvancedAverage();
            altitudeBuffer.setNext(fixedAltitude);
            double newAltitudeAverage = altitudeBuffer.getAdvancedAverage(); //used later

            currentSegment.setAltitude(newAltitudeAverage);
            currentSegment.updateAltitudeExtremities(newAltitudeAverage);

            double fixedSlope = computeSlopeCleaned(location, newAltitudeAverage, oldAltitudeAverage, distanceTo, recordingSessionId);
            slopeBuffer.setNext(fixedSlope);
            double newSlopeAverage = NumericUtils.round(slopeBuffer.getAdvancedAverage(), 2);
            newSlopeAverage = slopeCutter(newSlopeAverage);
            currentSegment.setSlope(newSlopeAverage);
            currentSegment.updateSlopeExtremities(newSlopeAverage);

            double eleGain = (newAltitudeAverage - oldAltitudeAverage);
            if (eleGain > 0) {
                currentSegment.addTotalElevationGain(eleGain);
            }
        }
    }

    /**
     * Same pattern as heart rate: marks the cadence signal preference once, buffers the value and
     * records the rounded average.
     */
    public long updateCadence(long cadence) {
        if(PrefUtils.getInt(context,R.string.recording_signal_cadence_key, -1) != 1) {
            PrefUtils.setInt(context,R.string.recording_signal_cadence_key, 1);
        }
        cadenceBuffer.setNext(cadence);
        long newAverage = Math.round(cadenceBuffer.getAverage());

        currentSegment.updateCadenceMeasures(newAverage);

        return newAverage;
    }

    /**
     * Barometric readings are kept only as altitudeBar and do not feed the GPS altitude, slope or
     * elevation gain.
     */
    public void updatePressureSensorMeasures(float altitudeBar) {
        altitudeBarBuffer.setNext(altitudeBar);
        double newAverage = altitudeBarBuffer.getAverage();

        currentSegment.setAltitudeBar(newAverage);
    }

    public void updateSpeedCad(double speedCad) {
        speedCadBuffer.setNext(speedCad);
        double newAverage = speedCadBuffer.getAverage();

        currentSegment.setSpeedCad(newAverage);
    }

    /**
     * Readings buffered here are what updatePowerEnergyAndCalories averages when a power meter is
     * reported available.
     */
    public void updatePowerSram(double powerSram) {
        if(PrefUtils.getInt(context,R.string.recording_signal_power_key, -1) != 1) {
            PrefUtils.setInt(context,R.string.recording_signal_power_key, 1);
        }
        powerSramBuffer.setNext(powerSram);
        double newAverage = powerSramBuffer.getAverage();

        currentSegment.setPowerSram(newAverage);
    }

    /**
     * Only the buffers are filled; the values leave this class through getAccelerometerDevStds.
     */
    public void updateAccelerometerSensorMeasures(double x,double y, double z) {
        xAccelBuffer.setNext(x);
        yAccelBuffer.setNext(y);
        zAccelBuffer.setNext(z);
    }

    /**
     * Compute the speed component vector [m/s] in the same bearing of the runner
     *
     * @param locationBearing the bearing [deg]
     * @param windBearing     where the wind comes from [deg]
     * @param windSpeed       the speed of the wind [m/s]
     * @return the wind's speed vector component in the same direction of the runner. Negative means opposite
     */
    private double computeWindComponentForSpeed(double locationBearing, double windBearing, double windSpeed) {
        // The wind bearing is taken relative to the direction of travel and projected on it with a
        // minus sign. Heading 90 with wind from 90 gives cos(0) = 1, so a 5 m/s wind yields -5
        // (headwind); wind from 270 gives cos(180) = -1 and +5 (tailwind).
        double fixedWindBearing = windBearing - locationBearing;
        double componentWindSpeed = windSpeed * (-1D) * (Math.cos((Math.PI / 180) * fixedWindBearing));
        return componentWindSpeed;
    }

    /**
     * Climbs steeper than ±20% are capped, and changes under 1% are treated as flat. Example:
     * previous 100, new 106 over 20 gives 0.3, capped to 0.2 * 20 + 100 = 104; new 100.1 over 20
     * gives 0.005, so 100 is kept.
     */
    private double computeAltitudeCleaned(double altitude, double prevAltitude, double distanceTo, long debugTms) {
        double slope = (altitude - prevAltitude) / distanceTo;  //can be a quite high value because of the possible big error of the GPS data
        if (slope > 0.2D) {  //slope more than 20%
            altitude = (0.2D) * distanceTo + prevAltitude;
        } else if (slope < -0.2D) {  //less than -20%
            altitude = (-0.2D) * distanceTo + prevAltitude;
        }

        if (Math.abs(slope) < 0.01) {   // slope < 1% null == flat
            altitude = prevAltitude;
        }

        return altitude;
    }

    /**
     * Walks up to 10 stored samples of the session, starting with the straight-line distance from
     * the current fix to the first sample and then adding each sample's stored distance. The first
     * sample reached once the total passes 10 gives the altitude baseline. Example: 4 to sample 0,
     * then stored distances 5 and 3 give totals 4, 9 and 12, so sample 2 is used with 12. If 10 is
     * never passed, the last sample and the full total are used; with no samples, the previous
     * smoothed altitude and this step's distance are used.
     */
    double computeSlopeCleaned(Location location, double currentFixedAltitude, double prevFixedAltitude, double distanceTo, long recordingSessionId) {
        float totalPartialDistance = 0;
        TDTrainerLocation sample;
        List<Location> currentSamples = tdtProviderUtils.getSessionSamplesBySessionId(recordingSessionId, true, 10);
        if (currentSamples.size() > 0) {
            //cycling the samples
            for (int i = 0; i < currentSamples.size(); i++) {
                sample = (TDTrainerLocation) currentSamples.get(i);
                if (i == 0) {   //due to the fact that the current sample can be > 10m from the last save, force the distance
                    totalPartialDistance = location.distanceTo(sample);
                }
                if (totalPartialDistance > 10) {
                    //return the slope between the current and the first sample that is beyond the 10m
                    return slopeCalculator(currentFixedAltitude - sample.getAltitude(), totalPartialDistance);
                } else {
                    totalPartialDistance += sample.getDistance();
                }
            }
            //in this case, there are samples closer than 10m from the current, just take the last one and compute
            sample = (TDTrainerLocation) currentSamples.get(currentSamples.size() - 1);

            return slopeCalculator(currentFixedAltitude - sample.getAltitude(), totalPartialDistance);
        } else {
            //slope is about the current point with the previous
            return slopeCalculator(currentFixedAltitude - prevFixedAltitude, distanceTo);
        }
    }

    /**
     * Only the segment's distance is set to zero; totals, times, extremities and buffers keep
     * their values.
     */
    public void resetPartialValues() {
        currentSegment.setDistance(0D);
    }

    /**
     * Clamps before rounding, so 0.256 becomes 0.2 and 0.0537 becomes 0.05.
     */
    private double slopeCalculator(double delta_vert, double delta_horiz) {
        double slope = delta_vert / delta_horiz;
        return NumericUtils.round(slopeCutter(slope), 2);
    }

    private double slopeCutter (double slope){
        if (slope > 0.2D) {
            slope = 0.2D;
        } else if (slope < -0.2D) {
            slope = -0.2D;
        }
        return slope;
    }

    /**
     * Hands stored heart rate and cadence sums and sample counts back to the segment so its
     * measures carry on from a resumed session; the buffers are not refilled.
     */
    public void autoresumeStatistics(long totalHeartrate, int hrSamplesCount, long totalCadence, int cadenceSamplesCount) {
        currentSegment.restoreStatistics(totalHeartrate, hrSamplesCount, totalCadence, cadenceSamplesCount);
    }

    /**
     * These getters only read the buffers and push no value, so calling them changes no statistic.
     */
    public double getSmoothedAltitude() {
        return altitudeBuffer.getAdvancedAverage();
    }

    public double getSmoothedSpeed() {
        return speedBuffer.getAdvancedAverage();
    }

    public double getSmoothedSpeedCad() {
        return speedCadBuffer.getAdvancedAverage();
    }

    public double getSmoothedPower() {
        return powerBuffer.getAdvancedAverage();
    }

    public double getSmoothedPowerSram() {
        return powerSramBuffer.getAdvancedAverage();
    }

    public double getSmoothedCalories() {
        return caloriesBuffer.getAverage();
    }

    public double getSmoothedHeartrate() {
        return heartrateBuffer.getAverage();
    }

    public double getSmoothedAltitudeBarometer() {
        return altitudeBarBuffer.getAverage();
    }

    public double getSmoothedCadence() {
        return cadenceBuffer.getAverage();
    }

    /**
     * Returns x, y and z in that order, each the square root of element 1 of that axis's
     * average-and-variance result.
     */
    public double[] getAccelerometerDevStds() {
        double[] xStats = xAccelBuffer.getAverageAndVariance();
        double[] yStats = yAccelBuffer.getAverageAndVariance();
        double[] zStats = zAccelBuffer.getAverageAndVariance();
        double[] result = {Math.sqrt(xStats[1]), Math.sqrt(yStats[1]), Math.sqrt(zStats[1])};
        return result;
    }
}
