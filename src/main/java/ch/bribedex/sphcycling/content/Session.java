/*
 * Holds the aggregated figures of one workout as plain mutable fields: timing, training links,
 * totals and extremes for distance, speed, heart rate, power, elevation and weather, plus sync
 * bookkeeping and a nested TrainingStatistics. Nothing in the class computes these values from
 * samples; callers set them through the setters, and every setter stores its argument without
 * checking it. To pass between Android components the object is flattened by writeToParcel and
 * rebuilt by the private Parcel constructor through CREATOR, and those two methods must read and
 * write exactly the same fields in exactly the same order. isInSync is the only derived value,
 * built from rid and syncTime. The int constants are the codes meant for sessionType, groundType
 * and weatherType.
 */
package ch.bribedex.sphcycling.content;

import android.os.Parcel;
import android.os.Parcelable;

import ch.bribedex.sphcycling.Constants;
import ch.bribedex.sphcycling.stats.TrainingStatistics;

/**
 * This class models a workout performed by an athlete. It represents aggregated data about all samples belonging to the session
 *
 */
public final class Session implements Parcelable {
    
    /**
     * Codes for sessionType; 7 to 9 have no constant, and MANUAL and AUTOMATIC start at 10.
     */
    public static final int     SCHEDULED_SESSION_SERVERSIDE_TYPE       = 0;
    public static final int     FREE_SESSION_TYPE                       = 1;
    public static final int     DISTANCE_SESSION_TYPE                   = 2;
    public static final int     TIME_SESSION_TYPE                       = 3;
    public static final int     CALORIES_SESSION_TYPE                   = 4;
    public static final int     CIRCUIT_SESSION_TYPE                    = 5;
    public static final int     CHALLENGE_SESSION_TYPE                  = 6;
	public static final int     MANUAL_SESSION_TYPE                     = 10;
	public static final int     AUTOMATIC_SESSION_TYPE                  = 11;

    /**
     * Codes for groundType; the field's default of 0 matches none of these three.
     */
    public static final int     MIXED_GROUND            = 1;
    public static final int     ROAD_GROUND             = 2;
    public static final int     GRAVEL_GROUND           = 3;

    /**
     * Codes for weatherType; the field defaults to 0, which matches none of these seven, so an
     * unset weather is distinguishable from any real one.
     */
    public static final int     SUNNY_WEATHER           = 1;
    public static final int     VARIABLE_WEATHER        = 2;
    public static final int     CLOUDY_WEATHER          = 3;
    public static final int     RAINY_WEATHER           = 4;
    public static final int     STORMY_WEATHER          = 5;
    public static final int     FOGGY_WEATHER           = 6;
    public static final int     SNOWY_WEATHER           = 7;

    /**
     * Android looks up this static field by the name CREATOR to rebuild a Session from a Parcel;
     * createFromParcel delegates to the private constructor, and newArray returns an array whose
     * slots are all null.
     */
    public static final Parcelable.Creator<Session> CREATOR = new Parcelable.Creator<Session>() {
        public Session createFromParcel(Parcel in) {
            return new Session(in);
        }

        public Session[] newArray(int size) {
            return new Session[size];
        }
    };
    
    /**
     * Defaults that a no-argument Session carries: the id and reference fields start at -1, rid at
     * 0 and the measures at 0, so a fresh instance is never in sync (see isInSync).
     */
    private long id = -1;
    private long rid = 0;
    /**
     * isInSync treats -1 as "never synced", so this default and rid's 0 both have to change before
     * a session reports itself in sync.
     */
    private long syncTime = -1;
    private long startReal = 0;
    private long startScheduled = 0;
    private long stopReal = 0;
    private int executed = 0; 				// executed / missed(-1)
    private float weightAfter = 0;
    private float weightBefore = 0;
    private int effortEstimation = 0;
    private int effortReal = 0; 				// Empty(0)/Easy(1)/Medium(2)/Hard(3)/Pushed(4)
    private float trainingLoad = 0; 			// see TSS (Coggan)
    private long trainingId = -1;
    private long trainingCloneTime = 0; 		// it is the idx of the same-training for each day
    private int trainingRelativeDist = 0; 	// how far from the trainingCloneTime
    private String sessionName = ""; 			// User defined name
    private int sessionType = 0; 			// Resting (0), Freeride (1), Distance-based (2), Time-based (3), Calories-based (4), Circuit-based (5), Challenge (6), Manual (10), Automatic (11)
    private float sessionTarget = 0; 		// target for distance/calories/time(sec) base
    private long sessionModelId = -1; 		// id of session it has been copied from
    private int automatic = 0; 				// 0 false...1 true
    private long equipmentId = -1;
    private long timeMoving = 0; 			// seconds
    private long timeTot = 0; 			// seconds
    private float distanceTot = 0;
    private double latitudeMin = 0;
    private double latitudeMax = 0;
    private double longitudeMin = 0;
    private double longitudeMax = 0;
    private float speedAvg = 0; 			// KM/H
    private float speedMax = 0; 			// KM/H
    private float cadenceAvg = 0; 			// rpm (double pedal turns)
    private float caloriesTot = 0;
    private int heartrateMin = 0; 			// bpm
    private int heartrateMax = 0; 			// bpm
    private float heartrateAvg = 0; 		// bpm
    private float powerMin = 0; 				// Watt
    private float powerMax = 0; 				// Watt
    private float powerAvg = 0; 				// Watt
    private float energyTot = 0;
    private int elevationMin = 0;
    private int elevationMax = 0;
    private int elevationTot = 0;
    private float slopeMin = 0;
    private float slopeMax = 0;
    private float temperatureAvg = 0;
    private float windPowerAvg = 0;
    private float windDirectionAvg= 0;
    private int samplesCount = 0; 			// how many samples we have in this workout
    private long pathId = -1; 				// ID of a path the workout has been executed on
    private long ghostId = -1; 				// ID of a ghost the workout has been executed against. Can be a workout(-1), a recorded ghost (id>0), an online contest (id>0 retrieved by stats)
    private int ghostResult = 0;
    private int groundType = 0; 				// Gravel (3), Road (2), Both (1), Big Wheels (4), Other (0)
    private int weatherType = 0;
    private int toBeDeleted = 0; 			// 0 false...1 true
    private int syncPostExec = 0; 			// 0 not synced post execution...1 synced post execution
    /**
     * Starts from the public privacy code in Constants rather than 0, so a new session is public
     * until setPrivacy changes it.
     */
    private int privacy = Constants.PRIVACY_PUBLIC;
    private long imported = 0;
    private long firstIdSam = -1; 			// Reference to the first SYNCED sample (the most ancient) for the SESSION
    private long lastIdSam = -1; 				// Reference to the last SYNCED sample (the most recent) for the SESSION
    private long firstIdSub = -1;			// Reference to the first SYNCED submission (the most ancient) for the SESSION
    private long lastIdSub = -1;				// Reference to the last SYNCED submission (the most recent) for the SESSION
    /**
     * Created eagerly so getTrainingStatistics returns an object for a new Session; it can still
     * become null through setTrainingStatistics(null) or a parcel that carried null.
     */
    private TrainingStatistics trainingStatistics = new TrainingStatistics();
    
    public Session() {
    	// Empty constructor
    }
    
    /**
     * Sets only the training link and the scheduled start; every other field keeps its default,
     * including stopReal and startReal at 0.
     */
    public Session(final long aTrainingId, final long aStartScheduled) {
        trainingId = aTrainingId;
        startScheduled = aStartScheduled;
	}
    
    /**
     * The weights arrive as int and are widened into the float fields, so a caller with fractional
     * weights must use setWeightBefore and setWeightAfter instead; note the before weight is the
     * fourth parameter and the after weight the fifth.
     */
    public Session(final long aTrainingId, final long aStartScheduled, final long aStartReal, final int aWeightBefore, final int aWeightAfter) {
        trainingId = aTrainingId;
        startScheduled = aStartScheduled;
        startReal = aStartReal;
        weightBefore = aWeightBefore;
        weightAfter = aWeightAfter;
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them; a Parcel has no field names,
     * so a missing, extra or swapped read shifts every later value, e.g. reading an int where a
     * long was written misaligns all following fields.
     */
    private Session(final Parcel in) {
        id = in.readLong();
        rid = in.readLong();
        syncTime = in.readLong();
        startReal = in.readLong();
        startScheduled = in.readLong();
        stopReal = in.readLong();
        executed = in.readInt();
        weightAfter = in.readFloat();
        weightBefore = in.readFloat();
        effortEstimation = in.readInt();
        effortReal = in.readInt();
        trainingLoad = in.readFloat();
        trainingId = in.readLong();
        trainingCloneTime = in.readLong();
        trainingRelativeDist = in.readInt();
        // readString returns null when a null sessionName was written, so the "" default is not
        // guaranteed after unparcelling.
        sessionName = in.readString();
        sessionType = in.readInt();
        sessionTarget = in.readFloat();
        sessionModelId = in.readLong();
        automatic = in.readInt();
        equipmentId = in.readLong();
        timeMoving = in.readLong();
        timeTot = in.readLong();
        distanceTot = in.readFloat();
        latitudeMin = in.readDouble();
        latitudeMax = in.readDouble();
        longitudeMin = in.readDouble();
        longitudeMax = in.readDouble();
        speedAvg = in.readFloat();
        speedMax = in.readFloat();
        cadenceAvg = in.readFloat();
        caloriesTot = in.readFloat();
        heartrateMin = in.readInt();
        heartrateMax = in.readInt();
        heartrateAvg = in.readFloat();
        powerMin = in.readFloat();
        powerMax = in.readFloat();
        powerAvg = in.readFloat();
        energyTot = in.readFloat();
        elevationMin = in.readInt();
        elevationMax = in.readInt();
        elevationTot = in.readInt();
        slopeMin = in.readFloat();
        slopeMax = in.readFloat();
        temperatureAvg = in.readFloat();
        windPowerAvg = in.readFloat();
        windDirectionAvg = in.readFloat();
        samplesCount = in.readInt();
        pathId = in.readLong();
        ghostId = in.readLong();
        ghostResult = in.readInt();
        groundType = in.readInt();
        weatherType = in.readInt(); 
        toBeDeleted = in.readInt(); 
        syncPostExec = in.readInt(); 
        privacy = in.readInt(); 
        imported = in.readLong();
        firstIdSam = in.readLong();
        lastIdSam = in.readLong();
        firstIdSub = in.readLong();
        lastIdSub = in.readLong();
        // readParcelable needs a class loader to resolve the class name stored for the nested
        // object; Session's own loader is used so TrainingStatistics can be found in the app's
        // classes.
        ClassLoader loader = getClass().getClassLoader();
        // Read last because it is written last; it must stay the final read, after every primitive
        // field.
        trainingStatistics = in.readParcelable(loader);
    }
    
    /**
     * Returning 0 reports that the flattened object holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes every field, one Parcel call per field in declaration order, ending with the nested
     * TrainingStatistics; the private Parcel constructor mirrors this order, so any field added
     * here needs a matching read at the same position there.
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
    	dest.writeLong(id);
    	dest.writeLong(rid);
    	dest.writeLong(syncTime);
    	dest.writeLong(startReal);
    	dest.writeLong(startScheduled);
    	dest.writeLong(stopReal);
    	dest.writeInt(executed);
    	dest.writeFloat(weightAfter);
    	dest.writeFloat(weightBefore);
    	dest.writeInt(effortEstimation);
    	dest.writeInt(effortReal);
    	dest.writeFloat(trainingLoad);
    	dest.writeLong(trainingId);
    	dest.writeLong(trainingCloneTime);
    	dest.writeInt(trainingRelativeDist);
    	// writeString accepts null, so a null sessionName set through setSessionName does not fail
    	// here and comes back as null.
    	dest.writeString(sessionName);
    	dest.writeInt(sessionType);
    	dest.writeFloat(sessionTarget);
    	dest.writeLong(sessionModelId);
    	dest.writeInt(automatic);
    	dest.writeLong(equipmentId);
    	dest.writeLong(timeMoving);
    	dest.writeLong(timeTot);
    	dest.writeFloat(distanceTot);
    	dest.writeDouble(latitudeMin);
    	dest.writeDouble(latitudeMax);
    	dest.writeDouble(longitudeMin);
    	dest.writeDouble(longitudeMax);
    	dest.writeFloat(speedAvg);
    	dest.writeFloat(speedMax);
    	dest.writeFloat(cadenceAvg); 
    	dest.writeFloat(caloriesTot);
    	dest.writeInt(heartrateMin);
    	dest.writeInt(heartrateMax);
    	dest.writeFloat(heartrateAvg);
    	dest.writeFloat(powerMin);
    	dest.writeFloat(powerMax);
    	dest.writeFloat(powerAvg);
    	dest.writeFloat(energyTot);
    	dest.writeInt(elevationMin);
    	dest.writeInt(elevationMax);
    	dest.writeInt(elevationTot);
    	dest.writeFloat(slopeMin);
    	dest.writeFloat(slopeMax);
    	dest.writeFloat(temperatureAvg);
    	dest.writeFloat(windPowerAvg);
    	dest.writeFloat(windDirectionAvg);
    	dest.writeInt(samplesCount);
    	dest.writeLong(pathId);
    	dest.writeLong(ghostId);
    	dest.writeInt(ghostResult);
    	dest.writeInt(groundType);
    	dest.writeInt(weatherType);
    	dest.writeInt(toBeDeleted);
    	dest.writeInt(syncPostExec);
    	dest.writeInt(privacy);
    	dest.writeLong(imported);
    	dest.writeLong(firstIdSam);
    	dest.writeLong(lastIdSam);
    	dest.writeLong(firstIdSub);
    	dest.writeLong(lastIdSub);
    	// The nested object is written with flags 0 regardless of the flags this method received;
    	// writeParcelable stores its class name first, then lets TrainingStatistics write its own
    	// fields.
    	dest.writeParcelable(trainingStatistics, 0);
    }
    
    /**
     * True only when both the remote id is positive and a sync time was recorded: rid 12 with
     * syncTime -1 gives false, rid 12 with syncTime 0 gives true, and rid 0 gives false whatever
     * syncTime is.
     */
    public boolean isInSync() {
		return (rid > 0 && syncTime != -1);
	}
    
    public long getId() {
		return id;
	}

	public void setId(final long id) {
		this.id = id;
	}

	public long getRid() {
		return rid;
	}

	public void setRid(final long rid) {
		this.rid = rid;
	}

	public long getSyncTime() {
		return syncTime;
	}

	public void setSyncTime(final long syncTime) {
		this.syncTime = syncTime;
	}

	public long getStartReal() {
		return startReal;
	}

	public void setStartReal(final long startReal) {
		this.startReal = startReal;
	}

	public long getStartScheduled() {
		return startScheduled;
	}

	public void setStartScheduled(final long startScheduled) {
		this.startScheduled = startScheduled;
	}

	public long getStopReal() {
		return stopReal;
	}

	public void setStopReal(final long stopReal) {
		this.stopReal = stopReal;
	}

	public int getExecuted() {
		return executed;
	}

	/**
	 * Any int is stored; the field's comment gives -1 for a missed session.
	 */
	public void setExecuted(final int executed) {
		this.executed = executed;
	}

	public float getWeightAfter() {
		return weightAfter;
	}

	public void setWeightAfter(final float weightAfter) {
		this.weightAfter = weightAfter;
	}

	public float getWeightBefore() {
		return weightBefore;
	}

	public void setWeightBefore(final float weightBefore) {
		this.weightBefore = weightBefore;
	}

	public int getEffortEstimation() {
		return effortEstimation;
	}

	public void setEffortEstimation(final int effortEstimation) {
		this.effortEstimation = effortEstimation;
	}

	public int getEffortReal() {
		return effortReal;
	}

	/**
	 * Stored as given; the field's comment lists 0 to 4 from Empty to Pushed, but no range is
	 * enforced.
	 */
	public void setEffortReal(final int effortReal) {
		this.effortReal = effortReal;
	}

	public float getTrainingLoad() {
		return trainingLoad;
	}

	public void setTrainingLoad(final float trainingLoad) {
		this.trainingLoad = trainingLoad;
	}

	public long getTrainingId() {
		return trainingId;
	}

	public void setTrainingId(final long trainingId) {
		this.trainingId = trainingId;
	}

	public long getTrainingCloneTime() {
		return trainingCloneTime;
	}

	public void setTrainingCloneTime(final long trainingCloneTime) {
		this.trainingCloneTime = trainingCloneTime;
	}

	public int getTrainingRelativeDist() {
		return trainingRelativeDist;
	}

	public void setTrainingRelativeDist(final int trainingRelativeDist) {
		this.trainingRelativeDist = trainingRelativeDist;
	}

	public String getSessionName() {
		return sessionName;
	}

	public void setSessionName(final String sessionName) {
		this.sessionName = sessionName;
	}

	public int getSessionType() {
		return sessionType;
	}

	/**
	 * Not checked against the *_SESSION_TYPE constants, so an out-of-range code is kept and
	 * parcelled as is.
	 */
	public void setSessionType(final int sessionType) {
		this.sessionType = sessionType;
	}

	public float getSessionTarget() {
		return sessionTarget;
	}

	/**
	 * The unit depends on sessionType, per the field's comment: distance, calories or seconds.
	 */
	public void setSessionTarget(final float sessionTarget) {
		this.sessionTarget = sessionTarget;
	}

	public long getSessionModelId() {
		return sessionModelId;
	}

	public void setSessionModelId(final long sessionModelId) {
		this.sessionModelId = sessionModelId;
	}

	public int getAutomatic() {
		return automatic;
	}

	public void setAutomatic(final int automatic) {
		this.automatic = automatic;
	}

	public long getEquipmentId() {
		return equipmentId;
	}

	public void setEquipmentId(final long equipmentId) {
		this.equipmentId = equipmentId;
	}

	public long getTimeMoving() {
		return timeMoving;
	}

	public void setTimeMoving(final long timeMoving) {
		this.timeMoving = timeMoving;
	}

	public long getTimeTot() {
		return timeTot;
	}

	public void setTimeTot(final long timeTot) {
		this.timeTot = timeTot;
	}

	public float getDistanceTot() {
		return distanceTot;
	}

	public void setDistanceTot(final float distanceTot) {
		this.distanceTot = distanceTot;
	}

	public double getLatitudeMin() {
		return latitudeMin;
	}

	public void setLatitudeMin(final double latitudeMin) {
		this.latitudeMin = latitudeMin;
	}

	public double getLatitudeMax() {
		return latitudeMax;
	}

	public void setLatitudeMax(final double latitudeMax) {
		this.latitudeMax = latitudeMax;
	}

	public double getLongitudeMin() {
		return longitudeMin;
	}

	public void setLongitudeMin(final double longitudeMin) {
		this.longitudeMin = longitudeMin;
	}

	public double getLongitudeMax() {
		return longitudeMax;
	}

	public void setLongitudeMax(final double longitudeMax) {
		this.longitudeMax = longitudeMax;
	}

	public float getSpeedAvg() {
		return speedAvg;
	}

	public void setSpeedAvg(final float speedAvg) {
		this.speedAvg = speedAvg;
	}

	public float getSpeedMax() {
		return speedMax;
	}

	public void setSpeedMax(final float speedMax) {
		this.speedMax = speedMax;
	}

	public float getCadenceAvg() {
		return cadenceAvg;
	}

	public void setCadenceAvg(final float cadenceAvg) {
		this.cadenceAvg = cadenceAvg;
	}

	public float getCaloriesTot() {
		return caloriesTot;
	}

	public void setCaloriesTot(final float caloriesTot) {
		this.caloriesTot = caloriesTot;
	}

	public int getHeartrateMin() {
		return heartrateMin;
	}

	public void setHeartrateMin(final int heartrateMin) {
		this.heartrateMin = heartrateMin;
	}

	public int getHeartrateMax() {
		return heartrateMax;
	}

	public void setHeartrateMax(final int heartrateMax) {
		this.heartrateMax = heartrateMax;
	}

	public float getHeartrateAvg() {
		return heartrateAvg;
	}

	public void setHeartrateAvg(final float heartrateAvg) {
		this.heartrateAvg = heartrateAvg;
	}

	public float getPowerMin() {
		return powerMin;
	}

	public void setPowerMin(final float powerMin) {
		this.powerMin = powerMin;
	}

	public float getPowerMax() {
		return powerMax;
	}

	public void setPowerMax(final float powerMax) {
		this.powerMax = powerMax;
	}

	public float getPowerAvg() {
		return powerAvg;
	}

	public void setPowerAvg(final float powerAvg) {
		this.powerAvg = powerAvg;
	}

	public float getEnergyTot() {
		return energyTot;
	}

	public void setEnergyTot(final float energyTot) {
		this.energyTot = energyTot;
	}

	public int getElevationMin() {
		return elevationMin;
	}

	public void setElevationMin(final int elevationMin) {
		this.elevationMin = elevationMin;
	}

	public int getElevationMax() {
		return elevationMax;
	}

	public void setElevationMax(final int elevationMax) {
		this.elevationMax = elevationMax;
	}

	public int getElevationTot() {
		return elevationTot;
	}

	public void setElevationTot(final int elevationTot) {
		this.elevationTot = elevationTot;
	}

	public float getSlopeMin() {
		return slopeMin;
	}

	public void setSlopeMin(final float slopeMin) {
		this.slopeMin = slopeMin;
	}

	public float getSlopeMax() {
		return slopeMax;
	}

	public void setSlopeMax(final float slopeMax) {
		this.slopeMax = slopeMax;
	}

	public float getTemperatureAvg() {
		return temperatureAvg;
	}

	public void setTemperatureAvg(final float temperatureAvg) {
		this.temperatureAvg = temperatureAvg;
	}

	public float getWindPowerAvg() {
		return windPowerAvg;
	}

	public void setWindPowerAvg(final float windPowerAvg) {
		this.windPowerAvg = windPowerAvg;
	}

	public float getWindDirectionAvg() {
		return windDirectionAvg;
	}

	public void setWindDirectionAvg(final float windDirectionAvg) {
		this.windDirectionAvg = windDirectionAvg;
	}

	public int getSamplesCount() {
		return samplesCount;
	}

	public void setSamplesCount(final int samplesCount) {
		this.samplesCount = samplesCount;
	}

	public long getPathId() {
		return pathId;
	}

	public void setPathId(final long pathId) {
		this.pathId = pathId;
	}

	public long getGhostId() {
		return ghostId;
	}

	public void setGhostId(final long ghostId) {
		this.ghostId = ghostId;
	}

	public int getGhostResult() {
		return ghostResult;
	}

	public void setGhostResult(final int ghostResult) {
		this.ghostResult = ghostResult;
	}

	public int getGroundType() {
		return groundType;
	}

	/**
	 * Accepts any int; only 1, 2 and 3 have constants in this class.
	 */
	public void setGroundType(final int groundType) {
		this.groundType = groundType;
	}

	public int getWeatherType() {
		return weatherType;
	}

	/**
	 * Accepts any int; only 1 to 7 have constants in this class.
	 */
	public void setWeatherType(final int weatherType) {
		this.weatherType = weatherType;
	}

	public int getToBeDeleted() {
		return toBeDeleted;
	}

	public void setToBeDeleted(final int toBeDeleted) {
		this.toBeDeleted = toBeDeleted;
	}

	public int getSyncPostExec() {
		return syncPostExec;
	}

	public void setSyncPostExec(final int aSyncPostExec) {
		syncPostExec = aSyncPostExec;
	}
	
	public int getPrivacy() {
		return privacy;
	}

	/**
	 * No check against the Constants privacy codes; whatever is stored here is written to the
	 * parcel unchanged.
	 */
	public void setPrivacy(final int aPrivacy) {
		this.privacy = aPrivacy;
	}

	public long getImported() {
		return imported;
	}

	public void setImported(final long aImported) {
		this.imported = aImported;
	}

	public long getFirstIdSam() {
		return firstIdSam;
	}

	/**
	 * Stays -1 until a caller sets it; together with lastIdSam it brackets the synced samples by
	 * id.
	 */
	public void setFirstIdSam(final long idSam) {
		firstIdSam = idSam;
	}

	public long getLastIdSam() {
		return lastIdSam;
	}

	public void setLastIdSam(final long idSam) {
		lastIdSam = idSam;
	}
	
	public long getFirstIdSub() {
		return firstIdSub;
	}

	/**
	 * Stays -1 until a caller sets it; together with lastIdSub it brackets the synced submissions
	 * by id.
	 */
	public void setFirstIdSub(final long idSub) {
		firstIdSub = idSub;
	}

	public long getLastIdSub() {
		return lastIdSub;
	}

	public void setLastIdSub(final long idSub) {
		lastIdSub = idSub;
	}
	
	/**
	 * Returns the held instance itself, so changes made through the returned object are seen by
	 * this Session and by the next writeToParcel.
	 */
	public TrainingStatistics getTrainingStatistics() {
		return trainingStatistics;
	}

	/**
	 * Stores the reference without copying; passing null is accepted, and writeParcelable then
	 * writes a null marker that reads back as null.
	 */
	public void setTrainingStatistics(final TrainingStatistics aTrainingStatistics) {
		trainingStatistics = aTrainingStatistics;
	}

	/**
	 * One-line dump for logging; it covers most fields but leaves out effortEstimation,
	 * trainingLoad, sessionModelId, toBeDeleted, syncPostExec, privacy and trainingStatistics, so
	 * it cannot stand in for the parcel or a stored row.
	 */
	@Override
	public String toString() {
		return "ID "+id+"; RID "+rid+"; SYNCTIME "+syncTime+"; STARTREAL "+startReal+"; STARTSCHEDULED "+startScheduled+"; STOPREAL "+stopReal
				+"; EXECUTED "+executed+"; WEIGHTAFTER "+weightAfter+"; WEIGHTBEFORE "+weightBefore+"; EFFORTREAL "+effortReal+"; TRAININGID "+trainingId
				+"; TRAININGCLONETIME "+trainingCloneTime+"; TRAININGRELATIVEDIST "+trainingRelativeDist
				+"; SESSIONNAME "+sessionName+"; IMPORTED "+imported+"; SESSIONTYPE "+sessionType+"; SESSIONTARGET "+sessionTarget+"; AUTOMATIC "
				+automatic+"; EQUIPMENTID "+equipmentId+"; TIMEMOVING "+timeMoving+"; TIMETOT "+timeTot+"; DISTANCETOT "+distanceTot
				+"; MINLAT "+latitudeMin+"; MAXLAT "+latitudeMax+"; MINLON "+longitudeMin+"; MAXLON "+longitudeMax+"; SPEEDAVG "+speedAvg
				+"; SPEEDMAX "+speedMax+"; CADENCEAVG "+cadenceAvg+"; CALORIESTOT "+caloriesTot+"; HEARTRATEMIN "+heartrateMin+"; HEARTRATEMAX "+heartrateMax
				+"; HEARTRATEAVG "+heartrateAvg+"; POWERMIN "+powerMin+"; POWERMAX "+powerMax+"; POWERAVG "+powerAvg+"; ENERGYTOT "+energyTot
				+"; ELEVATIONMIN "+elevationMin+"; ELEVATIONMAX "+elevationMax+"; ELEVATIONTOT "+elevationTot+"; SLOPEMIN "+slopeMin
				+"; SLOPEMAX "+slopeMax+"; SAMPLESCOUNT "+samplesCount+"; TEMPERATUREAVG "+temperatureAvg+"; WINDPOWERAVG "+windPowerAvg
				+"; WINDDIRECTIONAVG "+windDirectionAvg+"; PATHID "+pathId+"; GHOSTID "+ghostId+"; GHOSTRESULT "+ghostResult+"; GROUNDTYPE "+groundType
				+"; WEATHERTYPE "+weatherType+"; FIRSTIDSAM "+firstIdSam+"; LASTIDSAM "+lastIdSam+"; FIRSTIDSUB "+firstIdSub+"; LASTIDSUB "+lastIdSub;
	}
	
	/*
	Rest (0)/Free-Ride (1)/Distance-based (2)/Time-based (3)/Calories-based (4)/Circuit-based (5)/Challenge (6)/Manual (10)/Automatic (11)
	Empty(0)/Easy(1)/Medium(2)/Hard(3)/Pushed(4)
	Other(0)/Both(1)/Road(2)/Gravel(3)/Big Wheels(4)
	*/
}
