/*
 * Holds one training session as a flat bean that Jackson maps to and from JSON, and every field is
 * reached through a getter and setter pair that share one @JsonProperty key, so reading and
 * writing use the same snake_case names. The outer class carries identifiers, scheduling times,
 * totals and extremes, weather and effort values, and three child lists that nest SubsessionRest,
 * LapRest and SessionSampleRest objects under the keys subsessions, laps and samples. Each class
 * has a public no-argument constructor, so Jackson first builds an instance holding the field
 * initializers and then calls only the setters whose keys appear in the payload. No method
 * computes or checks anything, so every value is copied through exactly as given.
 */
package ch.bribedex.sphcycling.io.rest.model;

import ch.bribedex.sphcycling.Constants;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SessionRest {

	// sessionInfoRest
	private long remoteId = 0;
	/**
	 * Starts at -1 while remoteId starts at 0; when id_local is absent from a payload its setter
	 * is never called, so -1 survives deserialization and tells a reader the key was missing,
	 * unless the payload itself sends -1.
	 */
	private long localId = -1;
	/**
	 * trainingId, sessionModelId, pathId, ghostId and equipmentId all default to -1, which is what
	 * a reader gets whenever the matching key is missing, since only keys present in the JSON
	 * trigger setters.
	 */
	private long trainingId = -1;
	private long trainingCloneTime = 0;
	private int trainingRelativeDist = 0;
	private long sessionModelId = -1;
	private long pathId = -1;
	private long ghostId = -1;
	private int ghostResult = 0;
	/**
	 * Initialized to the empty string, so a new instance or one read without session_name returns
	 * a non-null name; an explicit JSON null still reaches the setter and is stored as null.
	 */
	private String sessionName = "";
	private int sessionType = 0;
	private float sessionTarget = 0F;
	/**
	 * automatic and executed are held as ints, so both are read and written as JSON numbers.
	 */
	private int automatic = 0;
	/**
	 * startScheduled, startReal and stopReal are plain longs copied through unchanged; nothing
	 * here compares them with each other or with the subsession times.
	 */
	private long startScheduled = 0;
	private long startReal = 0;
	private long stopReal = 0;
	private int executed = 0;
	private float weightBefore = 0F;
	private float weightAfter = 0F;
	/**
	 * Stored on its own under samples_count; neither setter compares it with the size of
	 * sessionSampleRests, so the two can hold different counts.
	 */
	private int samplesCount = 0;
	
	// sessionStatistics
	private float caloriesTot = 0F;
	/**
	 * The statistics block is stored as received; no method derives these totals from the samples
	 * or checks that each min does not exceed its max.
	 */
	private float distanceTot = 0F;
	private int elevationMin = 0;
	private int elevationMax = 0;
	private int elevationTot = 0;
	private float energyTot = 0F;
	private int heartrateMin = 0;
	private int heartrateMax = 0;
	private float heartrateAvg = 0F;
	private long timeTot = 0;
	private long timeMoving = 0;
	private float speedAvg = 0F;
	private float speedMax = 0F;
	/**
	 * Bounds are doubles here, while each sample keeps its own coordinates as floats.
	 */
	private double latitudeMin = 0D;
	private double latitudeMax = 0D;
	private double longitudeMin = 0D;
	private double longitudeMax = 0D;
	private float slopeMin = 0F;
	private float slopeMax = 0F;
	private float powerMin = 0F;
	private float powerMax = 0F;
	private float powerAvg = 0F;
	
	// Weather
	private long equipmentId = -1;
	private float temperatureAvg = 0F;
	private float windPowerAvg = 0F;
	private float windDirectionAvg = 0F;
	/**
	 * groundType and weatherType are written under keys ending in _id even though their Java names
	 * drop that suffix, so a search for the JSON key has to go through the annotations.
	 */
	private int groundType = 0;
	private int weatherType = 0;
	
	// Additional
	private int effortEstimation = 0;
	private int effortReal = 0;
	private float trainingLoad = 0F;
	private float cadenceAvg = 0F;
	/**
	 * The one default taken from shared constants: a payload without a privacy key yields
	 * Constants.PRIVACY_PUBLIC, and a fresh instance serialized unchanged sends that value.
	 */
	private int privacy = Constants.PRIVACY_PUBLIC;

	// Import data
	private long imported = 0;
	
	// Sub lists with data
	private List<SubsessionRest> subsessionRests;
	/**
	 * The three lists have no initializer, so each stays null until its setter runs; a session
	 * read without subsessions, laps or samples returns null from the getter, not an empty list,
	 * and callers must check before iterating.
	 */
	private List<LapRest> lapRests;
	private List<SessionSampleRest> sessionSampleRests;


	/**
	 * Static so Jackson can create it through its public no-argument constructor without an
	 * enclosing SessionRest; instances arrive as the elements of the outer subsessions array.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
    public static class SubsessionRest {
		/**
		 * Same split as the outer class: the id key fills remoteId, default 0, and id_local fills
		 * localId, default -1.
		 */
		private long remoteId = 0;
		private long localId = -1;
		private String name = "";
		private String description = "";
		private long subsessionModelId = -1;
		private int subsessionType = 0;
		/**
		 * The min and max pair and the bis pair are four independent floats; the setters do not
		 * order them, so a payload with min above max is kept as is.
		 */
		private float subsessionValueMin = 0F;
		private float subsessionValueMax = 0F;
		private float subsessionValueBisMin = 0F;
		private float subsessionValueBisMax = 0F;
		/**
		 * durationExpected is bound to the bare key duration, while durationReal has its own key
		 * duration_real.
		 */
		private int durationExpected = 0;
		private int durationReal = 0;
		private int position = 0;
		/**
		 * timeStart and timeEnd are stored as sent, with no check that the end follows the start.
		 */
		private long timeStart = 0;
		private long timeEnd = 0;

		/**
		 * Left empty on purpose: Jackson calls it first and then the setters, so the field
		 * initializers above form the starting state of every deserialized subsession.
		 */
		public SubsessionRest() {
			
		}

		@JsonProperty("id")
		public long getRemoteId() {
			return remoteId;
		}

		@JsonProperty("id")
		public void setRemoteId(long remoteId) {
			this.remoteId = remoteId;
		}

		@JsonProperty("id_local")
		public long getLocalId() {
			return localId;
		}

		@JsonProperty("id_local")
		public void setLocalId(long localId) {
			this.localId = localId;
		}

		@JsonProperty("name")
		public String getName() {
			return name;
		}

		@JsonProperty("name")
		public void setName(String name) {
			this.name = name;
		}
		
		@JsonProperty("description")
		public String getDescription() {
			return description;
		}

		@JsonProperty("description")
		public void setDescription(String description) {
			this.description = description;
		}

		@JsonProperty("subsession_model_id")
		public long getSubsessionModelId() {
			return subsessionModelId;
		}

		@JsonProperty("subsession_model_id")
		public void setSubsessionModelId(long subsessionModelId) {
			this.subsessionModelId = subsessionModelId;
		}

		@JsonProperty("subsession_type")
		public int getSubsessionType() {
			return subsessionType;
		}

		@JsonProperty("subsession_type")
		public void setSubsessionType(int subsessionType) {
			this.subsessionType = subsessionType;
		}

		@JsonProperty("subsession_value_min")
		public float getSubsessionValueMin() {
			return subsessionValueMin;
		}

		@JsonProperty("subsession_value_min")
		public void setSubsessionValueMin(float subsessionValueMin) {
			this.subsessionValueMin = subsessionValueMin;
		}

		@JsonProperty("subsession_value_max")
		public float getSubsessionValueMax() {
			return subsessionValueMax;
		}

		@JsonProperty("subsession_value_max")
		public void setSubsessionValueMax(float subsessionValueMax) {
			this.subsessionValueMax = subsessionValueMax;
		}
		
		@JsonProperty("subsession_value_bis_min")
		public float getSubsessionValueBisMin() {
			return subsessionValueBisMin;
		}

		@JsonProperty("subsession_value_bis_min")
		public void setSubsessionValueBisMin(float subsessionValueBisMin) {
			this.subsessionValueBisMin = subsessionValueBisMin;
		}

		@JsonProperty("subsession_value_bis_max")
		public float getSubsessionValueBisMax() {
			return subsessionValueBisMax;
		}

		@JsonProperty("subsession_value_bis_max")
		public void setSubsessionValueBisMax(float subsessionValueBisMax) {
			this.subsessionValueBisMax = subsessionValueBisMax;
		}

		/**
		 * The key duration fills durationExpected, not durationReal; renaming either annotation
		 * changes which field a payload's duration value lands in.
		 */
		@JsonProperty("duration")
		public int getDurationExpected() {
			return durationExpected;
		}

		@JsonProperty("duration")
		public void setDurationExpected(int durationExpected) {
			this.durationExpected = durationExpected;
		}

		@JsonProperty("duration_real")
		public int getDurationReal() {
			return durationReal;
		}

		@JsonProperty("duration_real")
		public void setDurationReal(int durationReal) {
			this.durationReal = durationReal;
		}

		@JsonProperty("position")
		public int getPosition() {
			return position;
		}

		@JsonProperty("position")
		public void setPosition(int position) {
			this.position = position;
		}

		@JsonProperty("time_start")
		public long getTimeStart() {
			return timeStart;
		}

		@JsonProperty("time_start")
		public void setTimeStart(long timeStart) {
			this.timeStart = timeStart;
		}

		@JsonProperty("time_end")
		public long getTimeEnd() {
			return timeEnd;
		}

		@JsonProperty("time_end")
		public void setTimeEnd(long timeEnd) {
			this.timeEnd = timeEnd;
		}
	}
	
	/**
	 * Required by Jackson to instantiate the session before applying setters; because the body is
	 * empty, the three child lists begin as null.
	 */
	public SessionRest() {

	}
	
	/**
	 * Here id maps to remoteId, whereas in SessionSampleRest the same key feeds localId, so the
	 * meaning of id depends on which class is being read.
	 */
	@JsonProperty("id")
	public long getRemoteId() {
		return remoteId;
	}

	@JsonProperty("id")
	public void setRemoteId(long remoteId) {
		this.remoteId = remoteId;
	}

	@JsonProperty("id_local")
	public long getLocalId() {
		return localId;
	}

	@JsonProperty("id_local")
	public void setLocalId(long localId) {
		this.localId = localId;
	}
	
	@JsonProperty("training_id")
	public long getTrainingId() {
		return trainingId;
	}

	@JsonProperty("training_id")
	public void setTrainingId(long trainingId) {
		this.trainingId = trainingId;
	}

	@JsonProperty("training_clone_time")
	public long getTrainingCloneTime() {
		return trainingCloneTime;
	}

	@JsonProperty("training_clone_time")
	public void setTrainingCloneTime(long trainingCloneTime) {
		this.trainingCloneTime = trainingCloneTime;
	}

	@JsonProperty("training_relative_dist")
	public int getTrainingRelativeDist() {
		return trainingRelativeDist;
	}

	@JsonProperty("training_relative_dist")
	public void setTrainingRelativeDist(int trainingRelativeDist) {
		this.trainingRelativeDist = trainingRelativeDist;
	}

	@JsonProperty("path_id")
	public long getPathId() {
		return pathId;
	}

	@JsonProperty("path_id")
	public void setPathId(long pathId) {
		this.pathId = pathId;
	}

	@JsonProperty("ghost_id")
	public long getGhostId() {
		return ghostId;
	}

	@JsonProperty("ghost_id")
	public void setGhostId(long ghostId) {
		this.ghostId = ghostId;
	}

	@JsonProperty("ghost_result")
	public int getGhostResult() {
		return ghostResult;
	}

	@JsonProperty("ghost_result")
	public void setGhostResult(int ghostResult) {
		this.ghostResult = ghostResult;
	}

	@JsonProperty("session_name")
	public String getSessionName() {
		return sessionName;
	}

	@JsonProperty("session_name")
	public void setSessionName(String sessionName) {
		this.sessionName = sessionName;
	}

	@JsonProperty("session_type")
	public int getSessionType() {
		return sessionType;
	}

	@JsonProperty("session_type")
	public void setSessionType(int sessionType) {
		this.sessionType = sessionType;
	}

	@JsonProperty("session_target")
	public float getSessionTarget() {
		return sessionTarget;
	}

	@JsonProperty("session_target")
	public void setSessionTarget(float sessionTarget) {
		this.sessionTarget = sessionTarget;
	}

	@JsonProperty("session_model_id")
	public long getSessionModelId() {
		return sessionModelId;
	}

	@JsonProperty("session_model_id")
	public void setSessionModelId(long sessionModelId) {
		this.sessionModelId = sessionModelId;
	}

	@JsonProperty("automatic")
	public int getAutomatic() {
		return automatic;
	}

	@JsonProperty("automatic")
	public void setAutomatic(int automatic) {
		this.automatic = automatic;
	}

	@JsonProperty("start_scheduled")
	public long getStartScheduled() {
		return startScheduled;
	}

	@JsonProperty("start_scheduled")
	public void setStartScheduled(long startScheduled) {
		this.startScheduled = startScheduled;
	}

	@JsonProperty("start_real")
	public long getStartReal() {
		return startReal;
	}

	@JsonProperty("start_real")
	public void setStartReal(long startReal) {
		this.startReal = startReal;
	}

	@JsonProperty("stop_real")
	public long getStopReal() {
		return stopReal;
	}

	@JsonProperty("stop_real")
	public void setStopReal(long stopReal) {
		this.stopReal = stopReal;
	}

	@JsonProperty("executed")
	public int getExecuted() {
		return executed;
	}

	@JsonProperty("executed")
	public void setExecuted(int executed) {
		this.executed = executed;
	}

	@JsonProperty("weight_before")
	public float getWeightBefore() {
		return weightBefore;
	}

	@JsonProperty("weight_before")
	public void setWeightBefore(float weightBefore) {
		this.weightBefore = weightBefore;
	}

	@JsonProperty("weight_after")
	public float getWeightAfter() {
		return weightAfter;
	}

	@JsonProperty("weight_after")
	public void setWeightAfter(float weightAfter) {
		this.weightAfter = weightAfter;
	}

	@JsonProperty("samples_count")
	public int getSamplesCount() {
		return samplesCount;
	}

	@JsonProperty("samples_count")
	public void setSamplesCount(int samplesCount) {
		this.samplesCount = samplesCount;
	}

	/**
	 * JSON keys spell out _total and _average while the Java names use Tot and Avg, for example
	 * calories_total for caloriesTot and heartrate_average for heartrateAvg.
	 */
	@JsonProperty("calories_total")
	public float getCaloriesTot() {
		return caloriesTot;
	}

	@JsonProperty("calories_total")
	public void setCaloriesTot(float caloriesTot) {
		this.caloriesTot = caloriesTot;
	}

	@JsonProperty("distance_total")
	public float getDistanceTot() {
		return distanceTot;
	}

	@JsonProperty("distance_total")
	public void setDistanceTot(float distanceTot) {
		this.distanceTot = distanceTot;
	}

	@JsonProperty("latitude_min")
	public double getLatitudeMin() {
		return latitudeMin;
	}

	@JsonProperty("latitude_min")
	public void setLatitudeMin(double latitudeMin) {
		this.latitudeMin = latitudeMin;
	}

	@JsonProperty("latitude_max")
	public double getLatitudeMax() {
		return latitudeMax;
	}

	@JsonProperty("latitude_max")
	public void setLatitudeMax(double latitudeMax) {
		this.latitudeMax = latitudeMax;
	}

	@JsonProperty("longitude_min")
	public double getLongitudeMin() {
		return longitudeMin;
	}

	@JsonProperty("longitude_min")
	public void setLongitudeMin(double longitudeMin) {
		this.longitudeMin = longitudeMin;
	}

	@JsonProperty("longitude_max")
	public double getLongitudeMax() {
		return longitudeMax;
	}

	@JsonProperty("longitude_max")
	public void setLongitudeMax(double longitudeMax) {
		this.longitudeMax = longitudeMax;
	}

	@JsonProperty("elevation_min")
	public int getElevationMin() {
		return elevationMin;
	}

	@JsonProperty("elevation_min")
	public void setElevationMin(int elevationMin) {
		this.elevationMin = elevationMin;
	}

	@JsonProperty("elevation_max")
	public int getElevationMax() {
		return elevationMax;
	}

	@JsonProperty("elevation_max")
	public void setElevationMax(int elevationMax) {
		this.elevationMax = elevationMax;
	}

	/**
	 * elevation_total is an int while distance_total is a float, so a fractional elevation sent by
	 * the server is read into an integer field.
	 */
	@JsonProperty("elevation_total")
	public int getElevationTot() {
		return elevationTot;
	}

	@JsonProperty("elevation_total")
	public void setElevationTot(int elevationTot) {
		this.elevationTot = elevationTot;
	}

	@JsonProperty("energy_total")
	public float getEnergyTot() {
		return energyTot;
	}

	@JsonProperty("energy_total")
	public void setEnergyTot(float energyTot) {
		this.energyTot = energyTot;
	}

	@JsonProperty("heartrate_min")
	public int getHeartrateMin() {
		return heartrateMin;
	}

	@JsonProperty("heartrate_min")
	public void setHeartrateMin(int heartrateMin) {
		this.heartrateMin = heartrateMin;
	}

	@JsonProperty("heartrate_max")
	public int getHeartrateMax() {
		return heartrateMax;
	}

	@JsonProperty("heartrate_max")
	public void setHeartrateMax(int heartrateMax) {
		this.heartrateMax = heartrateMax;
	}

	@JsonProperty("heartrate_average")
	public float getHeartrateAvg() {
		return heartrateAvg;
	}

	@JsonProperty("heartrate_average")
	public void setHeartrateAvg(float heartrateAvg) {
		this.heartrateAvg = heartrateAvg;
	}

	@JsonProperty("time_total")
	public long getTimeTot() {
		return timeTot;
	}

	@JsonProperty("time_total")
	public void setTimeTot(long timeTot) {
		this.timeTot = timeTot;
	}

	@JsonProperty("time_moving")
	public long getTimeMoving() {
		return timeMoving;
	}

	@JsonProperty("time_moving")
	public void setTimeMoving(long timeMoving) {
		this.timeMoving = timeMoving;
	}

	@JsonProperty("speed_average")
	public float getSpeedAvg() {
		return speedAvg;
	}

	@JsonProperty("speed_average")
	public void setSpeedAvg(float speedAvg) {
		this.speedAvg = speedAvg;
	}

	@JsonProperty("speed_max")
	public float getSpeedMax() {
		return speedMax;
	}

	@JsonProperty("speed_max")
	public void setSpeedMax(float speedMax) {
		this.speedMax = speedMax;
	}

	@JsonProperty("slope_min")
	public float getSlopeMin() {
		return slopeMin;
	}

	@JsonProperty("slope_min")
	public void setSlopeMin(float slopeMin) {
		this.slopeMin = slopeMin;
	}

	@JsonProperty("slope_max")
	public float getSlopeMax() {
		return slopeMax;
	}

	@JsonProperty("slope_max")
	public void setSlopeMax(float slopeMax) {
		this.slopeMax = slopeMax;
	}

	@JsonProperty("power_min")
	public float getPowerMin() {
		return powerMin;
	}

	@JsonProperty("power_min")
	public void setPowerMin(float powerMin) {
		this.powerMin = powerMin;
	}

	@JsonProperty("power_max")
	public float getPowerMax() {
		return powerMax;
	}

	@JsonProperty("power_max")
	public void setPowerMax(float powerMax) {
		this.powerMax = powerMax;
	}

	@JsonProperty("power_average")
	public float getPowerAvg() {
		return powerAvg;
	}

	@JsonProperty("power_average")
	public void setPowerAvg(float powerAvg) {
		this.powerAvg = powerAvg;
	}

	@JsonProperty("equipment_id")
	public long getEquipmentId() {
		return equipmentId;
	}

	@JsonProperty("equipment_id")
	public void setEquipmentId(long equipmentId) {
		this.equipmentId = equipmentId;
	}

	@JsonProperty("temperature_average")
	public float getTemperatureAvg() {
		return temperatureAvg;
	}

	@JsonProperty("temperature_average")
	public void setTemperatureAvg(float temperatureAvg) {
		this.temperatureAvg = temperatureAvg;
	}

	@JsonProperty("wind_power_average")
	public float getWindPowerAvg() {
		return windPowerAvg;
	}

	@JsonProperty("wind_power_average")
	public void setWindPowerAvg(float windPowerAvg) {
		this.windPowerAvg = windPowerAvg;
	}

	@JsonProperty("wind_direction_average")
	public float getWindDirectionAvg() {
		return windDirectionAvg;
	}

	@JsonProperty("wind_direction_average")
	public void setWindDirectionAvg(float windDirectionAvg) {
		this.windDirectionAvg = windDirectionAvg;
	}

	/**
	 * Reads and writes the key ground_type_id.
	 */
	@JsonProperty("ground_type_id")
	public int getGroundType() {
		return groundType;
	}

	@JsonProperty("ground_type_id")
	public void setGroundType(int groundType) {
		this.groundType = groundType;
	}

	@JsonProperty("weather_type_id")
	public int getWeatherType() {
		return weatherType;
	}

	@JsonProperty("weather_type_id")
	public void setWeatherType(int weatherType) {
		this.weatherType = weatherType;
	}

	@JsonProperty("effort_estimation")
	public int getEffortEstimation() {
		return effortEstimation;
	}

	@JsonProperty("effort_estimation")
	public void setEffortEstimation(int effortEstimation) {
		this.effortEstimation = effortEstimation;
	}

	@JsonProperty("effort_real")
	public int getEffortReal() {
		return effortReal;
	}

	@JsonProperty("effort_real")
	public void setEffortReal(int effortReal) {
		this.effortReal = effortReal;
	}

	@JsonProperty("training_load")
	public float getTrainingLoad() {
		return trainingLoad;
	}

	@JsonProperty("training_load")
	public void setTrainingLoad(float trainingLoad) {
		this.trainingLoad = trainingLoad;
	}

	@JsonProperty("cadence_average")
	public float getCadenceAvg() {
		return cadenceAvg;
	}

	@JsonProperty("cadence_average")
	public void setCadenceAvg(float cadenceAvg) {
		this.cadenceAvg = cadenceAvg;
	}

	/**
	 * A payload that sends privacy overrides the constant default; one that omits it keeps
	 * PRIVACY_PUBLIC.
	 */
	@JsonProperty("privacy")
	public int getPrivacy() {
		return privacy;
	}

	@JsonProperty("privacy")
	public void setPrivacy(int privacy) {
		this.privacy = privacy;
	}

	@JsonProperty("imported")
	public long getImported() {
		return imported;
	}

	@JsonProperty("imported")
	public void setImported(long imported) {
		this.imported = imported;
	}
	
	/**
	 * Returns the stored list itself, not a copy, so changes a caller makes to it show up in this
	 * session and in any later serialization.
	 */
	@JsonProperty("subsessions")
	public List<SubsessionRest> getSubsessionRests() {
		return subsessionRests;
	}
	
	/**
	 * Keeps the caller's list reference as given; passing null clears the subsessions, which
	 * Jackson then writes as null under its default inclusion setting.
	 */
	@JsonProperty("subsessions")
	public void setSubsessionRests(List<SubsessionRest> subsessionRests) {
		this.subsessionRests = subsessionRests;
	}

	/**
	 * Same behavior as the subsessions accessors: the live list or null, never an empty default.
	 */
	@JsonProperty("laps")
	public List<LapRest> getLapRests() {
		return lapRests;
	}
	
	@JsonProperty("laps")
	public void setLapRests(List<LapRest> lapRests) {
		this.lapRests = lapRests;
	}
	
	@JsonProperty("samples")
	public List<SessionSampleRest> getSessionSampleRests() {
		return sessionSampleRests;
	}
	
	/**
	 * Stores the given list of samples directly; the separate samplesCount field is not updated to
	 * match its size.
	 */
	@JsonProperty("samples")
	public void setSessionSampleRests(List<SessionSampleRest> sessionSampleRests) {
		this.sessionSampleRests = sessionSampleRests;
	}
	
	/**
	 * One recorded point of the session; several keys differ from the outer class, such as
	 * heart_rate against heartrate_min, so the two mappings cannot be assumed to match.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class SessionSampleRest {
		/**
		 * A sample has no remoteId: its id key fills localId with default -1, so a sample's JSON
		 * id lands in the field that the outer classes reserve for id_local.
		 */
		private long localId = -1;
		private int altitude = 0;
		private float calories = 0F;
		private int heartrate = 0;
		/**
		 * latitude and longitude are floats, so JSON coordinates keep only about seven significant
		 * digits after reading; 46.1234567 keeps roughly five decimals.
		 */
		private float latitude = 0F;
		private float longitude = 0F;
		private float slope = 0F;
		private float speed = 0F;
		private float temperature = 0F;
		/**
		 * timestamp is a long, while timestampRelative is an int and is mapped to the separate key
		 * time_relative.
		 */
		private long timestamp = 0;
		private int accuracy = 0;
		private float bearing = 0F;
		private float energyTot = 0F;
		private float power = 0F;
		private float windPower = 0F;
		private float windDirection = 0F;
		private float distance = 0F;
		/**
		 * Stored as an int under the key lap, the same key name LapRest uses for lapCounter.
		 */
		private int lap = 0;
		private int cadence = 0;
		private int timestampRelative = 0;

		public SessionSampleRest() {

		}
		
		@JsonProperty("id")
		public long getLocalId() {
			return localId;
		}

		@JsonProperty("id")
		public void setLocalId(long localId) {
			this.localId = localId;
		}

		@JsonProperty("altitude")
		public int getAltitude() {
			return altitude;
		}

		@JsonProperty("altitude")
		public void setAltitude(int altitude) {
			this.altitude = altitude;
		}

		@JsonProperty("calories")
		public float getCalories() {
			return calories;
		}

		@JsonProperty("calories")
		public void setCalories(float calories) {
			this.calories = calories;
		}

		@JsonProperty("heart_rate")
		public int getHeartrate() {
			return heartrate;
		}

		@JsonProperty("heart_rate")
		public void setHeartrate(int heartrate) {
			this.heartrate = heartrate;
		}

		@JsonProperty("latitude")
		public float getLatitude() {
			return latitude;
		}

		@JsonProperty("latitude")
		public void setLatitude(float latitude) {
			this.latitude = latitude;
		}

		@JsonProperty("longitude")
		public float getLongitude() {
			return longitude;
		}

		@JsonProperty("longitude")
		public void setLongitude(float longitude) {
			this.longitude = longitude;
		}

		@JsonProperty("slope")
		public float getSlope() {
			return slope;
		}

		@JsonProperty("slope")
		public void setSlope(float slope) {
			this.slope = slope;
		}

		@JsonProperty("speed")
		public float getSpeed() {
			return speed;
		}

		@JsonProperty("speed")
		public void setSpeed(float speed) {
			this.speed = speed;
		}

		@JsonProperty("temperature")
		public float getTemperature() {
			return temperature;
		}

		@JsonProperty("temperature")
		public void setTemperature(float temperature) {
			this.temperature = temperature;
		}

		@JsonProperty("timestamp")
		public long getTimestamp() {
			return timestamp;
		}

		@JsonProperty("timestamp")
		public void setTimestamp(long timestamp) {
			this.timestamp = timestamp;
		}

		@JsonProperty("accuracy")
		public int getAccuracy() {
			return accuracy;
		}

		@JsonProperty("accuracy")
		public void setAccuracy(int accuracy) {
			this.accuracy = accuracy;
		}

		@JsonProperty("bearing")
		public float getBearing() {
			return bearing;
		}

		@JsonProperty("bearing")
		public void setBearing(float bearing) {
			this.bearing = bearing;
		}

		@JsonProperty("energy_total")
		public float getEnergyTot() {
			return energyTot;
		}

		@JsonProperty("energy_total")
		public void setEnergyTot(float energyTot) {
			this.energyTot = energyTot;
		}

		/**
		 * The per-sample power value is read from and written to power_average, the same key the
		 * session uses for its average, not a key named power.
		 */
		@JsonProperty("power_average")
		public float getPower() {
			return power;
		}

		@JsonProperty("power_average")
		public void setPower(float power) {
			this.power = power;
		}

		@JsonProperty("wind_power")
		public float getWindPower() {
			return windPower;
		}

		@JsonProperty("wind_power")
		public void setWindPower(float windPower) {
			this.windPower = windPower;
		}

		@JsonProperty("wind_direction")
		public float getWindDirection() {
			return windDirection;
		}

		@JsonProperty("wind_direction")
		public void setWindDirection(float windDirection) {
			this.windDirection = windDirection;
		}

		@JsonProperty("distance")
		public float getDistance() {
			return distance;
		}

		@JsonProperty("distance")
		public void setDistance(float distance) {
			this.distance = distance;
		}

		@JsonProperty("lap")
		public int getLap() {
			return lap;
		}

		@JsonProperty("lap")
		public void setLap(int lap) {
			this.lap = lap;
		}

		@JsonProperty("cadence")
		public int getCadence() {
			return cadence;
		}

		@JsonProperty("cadence")
		public void setCadence(int cadence) {
			this.cadence = cadence;
		}

		/**
		 * Mapped to time_relative, so the Java name and the JSON name differ for this field.
		 */
		@JsonProperty("time_relative")
		public int getTimestampRelative() {
			return timestampRelative;
		}

		@JsonProperty("time_relative")
		public void setTimestampRelative(int timestampRelative) {
			this.timestampRelative = timestampRelative;
		}
	}

	/**
	 * Holds two ints for each entry of the outer laps array and, like the other nested classes, is
	 * static so Jackson can build it without a SessionRest.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class LapRest {
		private int lapCounter = 0;
		private int lapTime = 0;

		public LapRest() {

		}
		
		/**
		 * lap fills lapCounter and duration fills lapTime; duration means lapTime here but
		 * durationExpected in SubsessionRest, since each class keeps its own mapping.
		 */
		@JsonProperty("lap")
		public int getLapCounter() {
			return lapCounter;
		}

		@JsonProperty("lap")
		public void setLapCounter(int lapCounter) {
			this.lapCounter = lapCounter;
		}

		@JsonProperty("duration")
		public int getLapTime() {
			return lapTime;
		}

		@JsonProperty("duration")
		public void setLapTime(int lapTime) {
			this.lapTime = lapTime;
		}
	}
}
