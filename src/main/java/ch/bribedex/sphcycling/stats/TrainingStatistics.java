/*
 * Collects the figures of one training: the latest readings, running totals, sums and counts for
 * averages, and min/max ranges held in ExtremityMonitor objects. Callers feed readings through the
 * add/update methods while the training runs. Averages are worked out only when read, from the
 * totals and times. merge folds a second instance into this one. writeToParcel and Creator move
 * every field through an Android Parcel in one fixed order, and the two must stay in step.
 */
package ch.bribedex.sphcycling.stats;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Statistics collected during a Training
 */
public class TrainingStatistics implements Parcelable {

    /**
     * Span of the training. merge keeps the smaller start and the larger stop, so an unset start
     * of 0 stays 0 after any merge with a positive start.
     */
    private long	startTime				= 0;
    private long	stopTime				= 0;

    /**
     * Latest readings. Setters and update methods overwrite them, and merge replaces them with the
     * other instance's values instead of combining them.
     */
    private long	heartrate				= 0;
    private double	speed					= 0;
    private double  speedCad                = 0;
    private double	altitude				= 0;
    private double  altitudeBar             = 0;
    private double	power					= 0;
    private double  powerSram               = 0;
    /**
     * Grown by addPartialDistance, apart from totalDistance. merge replaces it with the other
     * instance's value, while totalDistance is summed.
     */
    private double	distance				= 0;
    private double	slope					= 0;

    /**
     * Running totals that merge sums. getAveragePower and getAverageMovingPower divide totalEnergy
     * by totalTime and movingTime.
     */
    private double	totalEnergy				= 0;
    private double	totalCalories			= 0;
    private double	totalDistance			= 0;
    private long	totalTime				= 0;
    private long	movingTime				= 0;
    /**
     * Changed only by setMaxSpeed or by merge, which keeps the larger value. No update method here
     * feeds it from speed.
     */
    private double	maxSpeed				= 0;

    private double  totalElevationGain      = 0;
    /**
     * Sum and count of heart-rate samples, grown together by updateHeartrateMeasures and divided
     * in getAverageHeartrate.
     */
    private long    totalHeartrate          = 0;
    private int     hrSamplesCount          = 0;

    private long    totalCadence            = 0;
    private int     cadenceSamplesCount     = 0;
    /**
     * Latest cadence only. Cadence has no extremity monitor, so no min or max cadence is kept.
     */
    private long	cadence					= 0;

    // Extremity monitors
    private final ExtremityMonitor latitudeExtremities = new ExtremityMonitor();
    /**
     * The guarded getters below treat a min of positive infinity or a max of negative infinity as
     * no data and report 0. The latitude and longitude getters return the raw values.
     */
    private final ExtremityMonitor longitudeExtremities = new ExtremityMonitor();
    private final ExtremityMonitor caloriesExtremities = new ExtremityMonitor();
    private final ExtremityMonitor altitudeExtremities = new ExtremityMonitor();
    private final ExtremityMonitor heartrateExtremities = new ExtremityMonitor();
    private final ExtremityMonitor powerExtremities = new ExtremityMonitor();
    private final ExtremityMonitor slopeExtremities = new ExtremityMonitor();

    /**
     * Starts with every scalar at 0 and every monitor freshly constructed.
     */
    public TrainingStatistics() {
    }

    /**
     * Copies each scalar and passes each monitor's min and max into this instance's own monitor
     * through set. The two instances therefore share no monitor objects.
     */
    public TrainingStatistics(TrainingStatistics copy) {
        this.startTime = copy.startTime;
        this.stopTime = copy.stopTime;
        this.heartrate = copy.heartrate;
        this.speed = copy.speed;
        this.speedCad = copy.speedCad;
        this.altitude = copy.altitude;
        this.altitudeBar = copy.altitudeBar;
        this.power = copy.power;
        this.powerSram = copy.powerSram;
        this.slope = copy.slope;

        this.distance = copy.distance;
        this.totalEnergy = copy.totalEnergy;
        this.totalCalories = copy.totalCalories;
        this.totalDistance = copy.totalDistance;
        this.totalTime = copy.totalTime;
        this.movingTime = copy.movingTime;
        this.maxSpeed = copy.maxSpeed;
        this.totalElevationGain = copy.totalElevationGain;
        this.hrSamplesCount = copy.hrSamplesCount;
        this.totalHeartrate = copy.totalHeartrate;

        this.cadence = copy.cadence;
        this.cadenceSamplesCount = copy.cadenceSamplesCount;
        this.totalCadence = copy.totalCadence;

        // Extremity monitors
        this.latitudeExtremities.set(copy.latitudeExtremities.getMin(), copy.latitudeExtremities.getMax());
        this.longitudeExtremities.set(copy.longitudeExtremities.getMin(), copy.longitudeExtremities.getMax());
        this.caloriesExtremities.set(copy.caloriesExtremities.getMin(), copy.caloriesExtremities.getMax());
        this.altitudeExtremities.set(copy.altitudeExtremities.getMin(), copy.altitudeExtremities.getMax());
        this.heartrateExtremities.set(copy.heartrateExtremities.getMin(), copy.heartrateExtremities.getMax());
        this.powerExtremities.set(copy.powerExtremities.getMin(), copy.powerExtremities.getMax());
        this.slopeExtremities.set(copy.slopeExtremities.getMin(), copy.slopeExtremities.getMax());
    }

    /**
     * The time span is widened and the latest readings are taken from copy. Totals are summed, and
     * sample sums and counts keep the larger of the two. Each range is widened with copy's min and
     * max. Example: an altitude range of 400–520 merged with 380–450 becomes 380–520.
     */
    public void merge(TrainingStatistics copy) {
        startTime = Math.min(startTime, copy.startTime);
        stopTime = Math.max(stopTime, copy.stopTime);
        heartrate = copy.heartrate;
        speed = copy.speed;
        speedCad = copy.speedCad;
        altitude = copy.altitude;
        altitudeBar = copy.altitudeBar;
        power = copy.power;
        powerSram = copy.powerSram;
        slope = copy.slope;

        // Replaced, not summed, unlike totalDistance below.
        distance = copy.distance;
        totalEnergy += copy.totalEnergy;
        totalCalories += copy.totalCalories;
        totalDistance += copy.totalDistance;
        totalTime += copy.totalTime;
        movingTime += copy.movingTime;

        // Each sum and each count keeps its own larger value; they are not added. Example: 10
        // samples totaling 1200 merged with 4 samples totaling 600 gives 10 and 1200, so the
        // average stays 120.
        hrSamplesCount = Math.max(hrSamplesCount, copy.hrSamplesCount);
        totalHeartrate = Math.max(totalHeartrate, copy.totalHeartrate);
        cadence = copy.cadence;
        cadenceSamplesCount = Math.max(cadenceSamplesCount, copy.cadenceSamplesCount);
        totalCadence = Math.max(totalCadence, copy.totalCadence);

        // The hasData check keeps an empty monitor from feeding its infinite placeholders into
        // this range through update. The same guard is used for each range below.
        if (copy.latitudeExtremities.hasData()) {
            latitudeExtremities.update(copy.latitudeExtremities.getMin());
            latitudeExtremities.update(copy.latitudeExtremities.getMax());
        }

        if (copy.longitudeExtremities.hasData()) {
            longitudeExtremities.update(copy.longitudeExtremities.getMin());
            longitudeExtremities.update(copy.longitudeExtremities.getMax());
        }

        // Max speed
        maxSpeed = Math.max(maxSpeed, copy.maxSpeed);

        if (copy.caloriesExtremities.hasData()) {
            caloriesExtremities.update(copy.caloriesExtremities.getMin());
            caloriesExtremities.update(copy.caloriesExtremities.getMax());
        }

        if (copy.altitudeExtremities.hasData()) {
            altitudeExtremities.update(copy.altitudeExtremities.getMin());
            altitudeExtremities.update(copy.altitudeExtremities.getMax());
        }

        if (copy.heartrateExtremities.hasData()) {
            heartrateExtremities.update(copy.heartrateExtremities.getMin());
            heartrateExtremities.update(copy.heartrateExtremities.getMax());
        }

        if (copy.powerExtremities.hasData()) {
            powerExtremities.update(copy.powerExtremities.getMin());
            powerExtremities.update(copy.powerExtremities.getMax());
        }

        // Summed like the other totals.
        totalElevationGain += copy.totalElevationGain;

        if (copy.slopeExtremities.hasData()) {
            slopeExtremities.update(copy.slopeExtremities.getMin());
            slopeExtremities.update(copy.slopeExtremities.getMax());
        }
    }

    /**
     * Returns 0 because only primitives are written, with no file descriptors to flag.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes fields in the exact order that createFromParcel reads them. A field added or moved
     * here must be added or moved at the same place there, or every later read gets the wrong
     * value. Each range is written as min then max, raw, so an empty monitor's infinities are
     * written as they are.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(startTime);
        dest.writeLong(stopTime);
        dest.writeLong(heartrate);
        dest.writeDouble(speed);
        dest.writeDouble(speedCad);
        dest.writeDouble(altitude);
        dest.writeDouble(altitudeBar);
        dest.writeDouble(power);
		// Written straight after power and before the totals; the reader expects it in this slot.
		dest.writeDouble(powerSram);
        dest.writeDouble(totalEnergy);
        dest.writeDouble(totalCalories);
        dest.writeDouble(totalDistance);
        dest.writeLong(totalTime);
        dest.writeLong(movingTime);
        dest.writeDouble(distance);
        dest.writeInt(hrSamplesCount);
        dest.writeLong(totalHeartrate);
        dest.writeLong(cadence);
        dest.writeInt(cadenceSamplesCount);
        dest.writeLong(totalCadence);
        dest.writeDouble(latitudeExtremities.getMin());
        dest.writeDouble(latitudeExtremities.getMax());
        dest.writeDouble(longitudeExtremities.getMin());
        dest.writeDouble(longitudeExtremities.getMax());
        // maxSpeed sits between the longitude and calories ranges, and the reader keeps that
        // place.
        dest.writeDouble(maxSpeed);
        dest.writeDouble(caloriesExtremities.getMin());
        dest.writeDouble(caloriesExtremities.getMax());
        dest.writeDouble(altitudeExtremities.getMin());
        dest.writeDouble(altitudeExtremities.getMax());
        dest.writeDouble(totalElevationGain);
        // The slope range comes before the heart-rate and power ranges, which is not the order
        // merge uses. The reader follows this order.
        dest.writeDouble(slopeExtremities.getMin());
        dest.writeDouble(slopeExtremities.getMax());
        dest.writeDouble(heartrateExtremities.getMin());
        dest.writeDouble(heartrateExtremities.getMax());
        dest.writeDouble(powerExtremities.getMin());
        dest.writeDouble(powerExtremities.getMax());
        // The current slope is written last and read last.
        dest.writeDouble(slope);
    }

    /**
     * Android finds this public static field by its name CREATOR to rebuild instances from a
     * Parcel.
     */
    public static final TrainingStatistics.Creator CREATOR = new TrainingStatistics.Creator();

    public static class Creator implements Parcelable.Creator<TrainingStatistics> {

        /**
         * Reads back in the same order writeToParcel wrote. It assigns private fields directly,
         * which works because Creator is nested in the class.
         */
        @Override
        public TrainingStatistics createFromParcel(Parcel source) {
            TrainingStatistics data = new TrainingStatistics();
            data.startTime = source.readLong();
            data.stopTime = source.readLong();
            data.heartrate = source.readLong();
            data.speed = source.readDouble();
            data.speedCad = source.readDouble();
            data.altitude = source.readDouble();
            data.altitudeBar = source.readDouble();
            data.power = source.readDouble();
			// Read in the slot after power, matching the writer.
			data.powerSram = source.readDouble();
            data.totalEnergy = source.readDouble();
            data.totalCalories = source.readDouble();
            data.totalDistance = source.readDouble();
            data.totalTime = source.readLong();
            data.movingTime = source.readLong();
            data.distance = source.readDouble();

            // The sample sums and counts are restored too, so getAverageHeartrate and
            // getAverageCadence give the same results after the round trip.
            data.hrSamplesCount = source.readInt();
            data.totalHeartrate = source.readLong();
            data.cadence = source.readLong();
            data.cadenceSamplesCount = source.readInt();
            data.totalCadence = source.readLong();

            // Latitude
            double minLat = source.readDouble();
            double maxLat = source.readDouble();
            // Each range is read as min then max, the order in which the writer emitted it.
            data.latitudeExtremities.set(minLat, maxLat);
            // Longitude
            double minLong = source.readDouble();
            double maxLong = source.readDouble();
            data.longitudeExtremities.set(minLong, maxLong);
            // Max Speed
            data.maxSpeed = source.readDouble();
            // Calories
            double minCal = source.readDouble();
            double maxCal = source.readDouble();
            data.caloriesExtremities.set(minCal, maxCal);
            // Altitude
            double minAlt = source.readDouble();
            double maxAlt = source.readDouble();
            data.altitudeExtremities.set(minAlt, maxAlt);
            // Elevation gain
            data.totalElevationGain = source.readDouble();
            // Slope
            double minSlope = source.readDouble();
            double maxSlope = source.readDouble();
            data.slopeExtremities.set(minSlope, maxSlope);
            //Heartrate
            double minHr = source.readDouble();
            double maxHr = source.readDouble();
            data.heartrateExtremities.set(minHr, maxHr);
            //Power
            double minPwr = source.readDouble();
            double maxPwe = source.readDouble();
            data.powerExtremities.set(minPwr, maxPwe);
            // Current slope
            data.slope = source.readDouble();

            return data;
        }

        /**
         * Returns an array of nulls of the given size, as Parcelable.Creator requires.
         */
        @Override
        public TrainingStatistics[] newArray(int size) {
            return new TrainingStatistics[size];
        }
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getStopTime() {
        return stopTime;
    }

    public void setStopTime(long stopTime) {
        this.stopTime = stopTime;
    }

    public long getHeartrate() {
        return heartrate;
    }

    public void setHeartrate(long heartrate) {
        this.heartrate = heartrate;
    }

    public double getSpeed() {
        return speed;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    public double getSpeedCad() {
        return speedCad;
    }

    public void setSpeedCad(double speedCad) {
        this.speedCad = speedCad;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public double getAltitudeBar() {
        return altitudeBar;
    }

    public void setAltitudeBar(double altitudeBar) {
        this.altitudeBar = altitudeBar;
    }

    public double getPower() {
        return power;
    }

    public void setPower(double power) {
        this.power = power;
    }

    public double getPowerSram() {
        return powerSram;
    }

    public void setPowerSram(double powerSram) {
        this.powerSram = powerSram;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public double getSlope() {
        return slope;
    }

    public void setSlope(double slope) {
        this.slope = slope;
    }

    public double getTotalEnergy() {
        return totalEnergy;
    }

    public void setTotalEnergy(double totalEnergy) {
        this.totalEnergy = totalEnergy;
    }

    public double getTotalCalories() {
        return totalCalories;
    }

    public void setTotalCalories(double totalCalories) {
        this.totalCalories = totalCalories;
    }

    public double getTotalDistance() {
        return totalDistance;
    }

    public void setTotalDistance(double totalDistance) {
        this.totalDistance = totalDistance;
    }

    public long getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(long totalTime) {
        this.totalTime = totalTime;
    }

    public long getMovingTime() {
        return movingTime;
    }

    public void setMovingTime(long movingTime) {
        this.movingTime = movingTime;
    }

    public double getMaxSpeed() {
        return maxSpeed;
    }

    public void setMaxSpeed(double maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public double getTotalElevationGain() {
        return totalElevationGain;
    }

    public void setTotalElevationGain(double totalElevationGain) {
        this.totalElevationGain = totalElevationGain;
    }

    public int getHrSamplesCount() {
        return hrSamplesCount;
    }

    public void setHrSamplesCount(int hrSamplesCount) {
        this.hrSamplesCount = hrSamplesCount;
    }

    public long getTotalHeartrate() {
        return totalHeartrate;
    }

    public void setTotalHeartrate(long totalHeartrate) {
        this.totalHeartrate = totalHeartrate;
    }

    public long getCadence() {
        return cadence;
    }

    public void setCadence(long cadence) {
        this.cadence = cadence;
    }

    public int getCadenceSamplesCount() {
        return cadenceSamplesCount;
    }

    public void setCadenceSamplesCount(int cadenceSamplesCount) {
        this.cadenceSamplesCount = cadenceSamplesCount;
    }

    public long getTotalCadence() {
        return totalCadence;
    }

    public void setTotalCadence(long totalCadence) {
        this.totalCadence = totalCadence;
    }

    /**
     * The top, bottom, left and right edges are the latitude max, latitude min, longitude min and
     * longitude max. They have no empty-data guard.
     */
    public double getTopDegrees() {
        return latitudeExtremities.getMax();
    }

    public double getBottomDegrees() {
        return latitudeExtremities.getMin();
    }

    public double getLeftDegrees() {
        return longitudeExtremities.getMin();
    }

    public double getRightDegrees() {
        return longitudeExtremities.getMax();
    }

    /**
     * Midpoint of the bounding box, not the mean of the samples. Example: latitudes 46.0 and 47.0
     * give 46.5, however many points lay near either edge.
     */
    public double getMeanLatitude() {
        return (getBottomDegrees() + getTopDegrees()) / 2.0;
    }

    public double getMeanLongitude() {
        return (getLeftDegrees() + getRightDegrees()) / 2.0;
    }

    /**
     * totalCalories divided by totalTime, times 60, or 0 when totalTime is 0. Example: 300
     * calories over a totalTime of 3600 gives 5.0.
     */
    public double getAverageCalories() {
        return totalTime == 0 ? 0 : ((double) totalCalories) / ((double) totalTime) * 60.0;
    }

    /**
     * Divides totalDistance by all elapsed time. getAverageMovingSpeed divides it by movingTime
     * instead. Example: a distance of 20000 with totalTime 4000 and movingTime 3200 gives 5.0 and
     * 6.25.
     */
    public double getAverageSpeed() {
        return totalTime == 0 ? 0 : ((double) totalDistance) / ((double) totalTime);
    }

    public double getAverageMovingSpeed() {
        return movingTime == 0 ? 0 : ((double) totalDistance) / ((double) movingTime);
    }

    /**
     * Returns 0 instead of negative infinity while no calorie value has been recorded. The other
     * guarded min and max getters work the same way.
     */
    public double getMaxCalories() {
        return caloriesExtremities.getMax() == Double.NEGATIVE_INFINITY ? 0 : caloriesExtremities.getMax();
    }

    public double getMinCalories() {
        return caloriesExtremities.getMin() == Double.POSITIVE_INFINITY ? 0 : caloriesExtremities.getMin();
    }

    public double getMinAltitude() {
        return altitudeExtremities.getMin() == Double.POSITIVE_INFINITY ? 0 : altitudeExtremities.getMin();
    }

    public double getMaxAltitude() {
        return altitudeExtremities.getMax() == Double.NEGATIVE_INFINITY ? 0 : altitudeExtremities.getMax();
    }

    public double getMinSlope() {
        return slopeExtremities.getMin() == Double.POSITIVE_INFINITY ? 0 : slopeExtremities.getMin();
    }

    public double getMaxSlope() {
        return slopeExtremities.getMax() == Double.NEGATIVE_INFINITY ? 0 : slopeExtremities.getMax();
    }

    public double getMaxHeartrate() {
        return heartrateExtremities.getMax() == Double.NEGATIVE_INFINITY ? 0 : heartrateExtremities.getMax();
    }

    public double getMinHeartrate() {
        return heartrateExtremities.getMin() == Double.POSITIVE_INFINITY ? 0 : heartrateExtremities.getMin();
    }

    /**
     * Divides in float, and returns 0 when no samples exist, which avoids dividing by zero.
     * Example: 1450 over 10 samples gives 145.0.
     */
    public float getAverageHeartrate() {
        float hrAvg = 0;
        if(hrSamplesCount > 0) {
            hrAvg = (float)totalHeartrate /(float)hrSamplesCount;
        }

        return hrAvg;
    }

    public float getAverageCadence() {
        float cadenceAvg = 0;
        if(cadenceSamplesCount > 0) {
            cadenceAvg = (float)totalCadence / (float)cadenceSamplesCount;
        }

        return cadenceAvg;
    }

    public double getMaxPower() {
        return powerExtremities.getMax() == Double.NEGATIVE_INFINITY ? 0 : powerExtremities.getMax();
    }

    public double getMinPower() {
        return powerExtremities.getMin() == Double.POSITIVE_INFINITY ? 0 : powerExtremities.getMin();
    }

    /**
     * totalEnergy grows by power times interval in addPower, so when the intervals and totalTime
     * share a unit this is the time-weighted mean. Example: 200 for 10 then 300 for 30 gives 11000
     * energy, which divided by a totalTime of 40 is 275.
     */
    public double getAveragePower() {
        return totalTime == 0 ? 0 : totalEnergy / ((double) totalTime);
    }

    public double getAverageMovingPower() {
        return movingTime == 0 ? 0 : totalEnergy / ((double) movingTime);
    }

    /**
     * Sets the current power and adds power times interval to totalEnergy. It does not touch the
     * power range; updatePowerExtremities does that.
     */
    public void addPower(double power_, long interval) {
        power = power_;
        addTotalEnergy(power_ * interval);
    }

    public void addTotalEnergy(double energy) {
        totalEnergy += energy;
    }

    public void addTotalCalories(double calories) {
        totalCalories += calories;
    }

    public void addTotalDistance(double dist) {
        totalDistance += dist;
    }

    /**
     * Grows only the partial distance and leaves totalDistance to addTotalDistance.
     */
    public void addPartialDistance(double dist) { this.distance += dist; }

    /**
     * Replaces both ranges instead of widening them. Left and right go to longitude and bottom and
     * top to latitude, so the argument order differs from the min/max order of set.
     */
    public void setBounds(double left, double top, double right, double bottom) {
        latitudeExtremities.set(bottom, top);
        longitudeExtremities.set(left, right);
    }

    public void updateLatitudeExtremities(double lat) {
        latitudeExtremities.update(lat);
    }

    public void updateLongitudeExtremities(double lng) {
        longitudeExtremities.update(lng);
    }

    /**
     * Takes a long that is widened to double. setMaxCalories works the same way.
     */
    public void setMinCalories(long calories) {
        caloriesExtremities.setMin(calories);
    }

    public void setMaxCalories(long calories) {
        caloriesExtremities.setMax(calories);
    }

    public void updateCaloriesExtremities(double calories) {
        caloriesExtremities.update(calories);
    }

    public void setMinAltitude(double altitude) {
        altitudeExtremities.setMin(altitude);
    }

    public void setMaxAltitude(double altitude) {
        altitudeExtremities.setMax(altitude);
    }

    public void updateAltitudeExtremities(double altitude) {
        altitudeExtremities.update(altitude);
    }

    public void addTotalElevationGain(double elevation) {
        totalElevationGain += elevation;
    }

    public void setMinSlope(double slope) {
        slopeExtremities.setMin(slope);
    }

    public void setMaxSlope(double slope) {
        slopeExtremities.setMax(slope);
    }

    /**
     * Records the value as the current slope and widens the slope range.
     */
    public void updateSlopeExtremities(double slope) {
        this.slope = slope;
        slopeExtremities.update(slope);
    }

    public void setMinHeartrate(double hr) {
        heartrateExtremities.setMin(hr);
    }

    public void setMaxHeartrate(long hr) {
        heartrateExtremities.setMax(hr);
    }

    /**
     * Updates the current heart rate and its range, and adds the value to the sum and the count
     * that getAverageHeartrate divides.
     */
    public void updateHeartrateMeasures(long hr) {
        this.setHeartrate(hr);
        heartrateExtremities.update(hr);
        totalHeartrate += hr;
        hrSamplesCount++;
    }

    /**
     * Grows the cadence sum and count for getAverageCadence. No range is kept.
     */
    public void updateCadenceMeasures(long rpm) {
        this.setCadence(rpm);
        totalCadence += rpm;
        cadenceSamplesCount++;
    }

    public void setMinPower(double power_) {
        powerExtremities.setMin(power_);
    }

    public void setMaxPower(double power_) {
        powerExtremities.setMax(power_);
    }

    /**
     * Sets the current power and widens the range, but adds no energy. Callers that also want
     * energy counted must call addPower as well.
     */
    public void updatePowerExtremities(double power_) {
        this.power = power_;
        powerExtremities.update(power_);
    }

    /**
     * Overwrites both sample sums and both counts. getAverageHeartrate and getAverageCadence then
     * continue from these values.
     */
    public void restoreStatistics(long totalHeartrate, int hrSamplesCount, long totalCadence, int cadenceSamplesCount) {
        this.totalHeartrate = totalHeartrate;
        this.hrSamplesCount = hrSamplesCount;
        this.totalCadence = totalCadence;
        this.cadenceSamplesCount = cadenceSamplesCount;
    }

    /**
     * Built through the getters, so empty guarded ranges print as 0. The latitude and longitude
     * edges print their raw values.
     */
    @Override
    public String toString() {
        return "TrainingStatistics { Start Time: " + getStartTime() + "; Stop Time: " + getStopTime() + "; " +
                "Heartrate: " + getHeartrate() + "; Power: " + getPower() + "; Energy: " + getTotalEnergy() +
                "; Slope: " + getSlope() + "; " + "Total Calories: " + getTotalCalories() + "; " +
                "Total Distance: " + getTotalDistance() + "; Total Time: " + getTotalTime() +
                "; Moving Time: " + getMovingTime() + "; Min Latitude: " + getBottomDegrees() + "; " +
                "Max Latitude: " + getTopDegrees() + "; Min Longitude: " + getLeftDegrees() +
                "; Max Longitude: " + getRightDegrees() + "; Min Heartrate: " + getMinHeartrate() +
                "; Max Heartrate: " + getMaxHeartrate() + "; " +
                "Min Power: " + getMinPower() + "; Max Power: " + getMaxPower() + "; Max Altitude: " + getMaxAltitude() +
                "; Min Altitude: " + getMinAltitude() + "; " +
                "Max Speed: " + getMaxSpeed() + "; Elevation Gain: " + getTotalElevationGain() +
                "; Min Slope: " + getMinSlope() + "; Max Slope: " + getMaxSlope() +
                "; HrSamplesCount: " + getHrSamplesCount() + "}";
    }

    /**
     * Keeps the times, the current readings, the totals and the sample count, but leaves out every
     * min/max range and maxSpeed.
     */
    public String toStringShort() {
        return "TrainingStatistics { Start Time: " + getStartTime() + "; Stop Time: " + getStopTime() + "; " +
                "Heartrate: " + getHeartrate() + "; Power: " + getPower() + "; Energy: " + getTotalEnergy() +
                "; Slope: " + getSlope() + "; " + "Total Calories: " + getTotalCalories() + "; " +
                "Total Distance: " + getTotalDistance() + "; Total Time: " + getTotalTime() +
                "; Moving Time: " + getMovingTime() + "; " +
                "Elevation Gain: " + getTotalElevationGain() + "; HrSamplesCount: " + getHrSamplesCount() + "; ... }";
    }
}
