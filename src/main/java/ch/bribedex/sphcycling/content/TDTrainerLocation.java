/*
 * Extends an Android Location fix with one cycling training sample: time since session start,
 * calories, heart rate, slope, cadence, temperature, power, total energy, wind, lap, sub-session,
 * distance, pause counters and an optional sensor data set. The full constructor copies a base fix
 * and fills every extra field except id and cadence. The provider-only constructor leaves all
 * extra fields at their declared defaults. reset restores the base Location state, id and sensor
 * set, but keeps the other training values.
 */
package ch.bribedex.sphcycling.content;

import android.location.Location;

public class TDTrainerLocation extends Location {

	/**
	 * Holds -1 until setId is called, and again after reset.
	 */
	private long id = -1;
	private long timeRelative  = 0;   // time elapsed from the beginning of the session
	private float calories = 0;
	private int heartrate = 0;
	private float slope = 0;
	/**
	 * The full constructor takes no cadence, so this stays 0 until setCadence is called.
	 */
	private int cadence = 0;
	private float temperature = 0;
	
	/**
	 * Like subsessionId, this stays -1 when the object comes from the provider-only constructor
	 * and no setter is called.
	 */
	private long sessionId = -1;
	private float energyTot = 0;
	private float power = 0;
	private float windPower = 0;
	private float windDirection = 0;

	private int lap = 0;
	private long subsessionId = -1;
	private float distance = 0;
	/**
	 * These three pause counters are stored separately; the setters do not keep the total in step
	 * with the pre and post values.
	 */
	private int partialPauseTot = 0;
	private int partialPausePre = 0;
	private int partialPausePost = 0;

	
	/**
	 * Can be null: it starts null, the constructor may be given null, and reset clears it.
	 */
	private TDSensor.SensorDataSet sensorDataSet = null;

	public TDTrainerLocation(Location location,
							 long timeRelative,
							 float calories,
							 int heartrate,
							 float slope,
							 float temperature,
							 long sessionId,
							 float power,
							 float energyTot,
							 float windPower,
							 float windDirection,
							 int lap,
							 long subsessionId,
							 float distance,
							 int partialPauseTot,
							 int partialPausePre,
							 int partialPausePost,
							 TDSensor.SensorDataSet dataSet) {

		// Copies only the Location part of the given fix (coordinates, speed, altitude,
		// timestamps). If the argument is itself a TDTrainerLocation, its id and cadence are not
		// carried over; all other extras come from the arguments.
		super(location);
		this.timeRelative = timeRelative;
		this.calories = calories;
		this.heartrate = heartrate;
		this.slope = slope;
		this.temperature = temperature;
		this.sessionId = sessionId;
		this.power = power;
		this.energyTot = energyTot;
		this.windPower = windPower;
		this.windDirection = windDirection;
		this.lap = lap;
		this.subsessionId = subsessionId;
		this.distance = distance;
		this.partialPauseTot = partialPauseTot;
		this.partialPausePre = partialPausePre;
		this.partialPausePost = partialPausePost;

		this.sensorDataSet = dataSet;
	}
	
	/**
	 * Construct a new TDTrainerLocation object for the given provider
	 *
	 * @param provider name of the provider that generated this location
	 */
	public TDTrainerLocation(String provider) {
		// Sets only the provider; for example, id, sessionId and subsessionId stay -1 and the
		// numeric readings stay 0.
		super(provider);
	}

	
	/**
	 * @return the id
	 */
	public long getId() {
		return id;
	}
	
	/**
	 * @param id the id to set
	 */
	public void setId(long id) {
		this.id = id;
	}
	
	/**
	 * @return the timeRelative
	 */
	public long getTimeRelative() {
		return timeRelative;
	}
	
	/**
	 * @param timeRelative the timeRelative to set
	 */
	public void setTimeRelative(long timeRelative) {
		this.timeRelative = timeRelative;
	}
	
	/**
	 * @return the calories
	 */
	public float getCalories() {
		return calories;
	}
	
	/**
	 * @param calories the calories to set
	 */
	public void setCalories(float calories) {
		this.calories = calories;
	}
	
	/**
	 * @return the heartrate
	 */
	public int getHeartrate() {
		return heartrate;
	}
	
	/**
	 * @param heartrate the heartrate to set
	 */
	public void setHeartrate(int heartrate) {
		this.heartrate = heartrate;
	}
	
	/**
	 * @return the slope
	 */
	public float getSlope() {
		return slope;
	}
	
	/**
	 * @param slope the slope to set
	 */
	public void setSlope(float slope) {
		this.slope = slope;
	}
	
	public int getCadence() {
		return cadence;
	}

	public void setCadence(int cadence) {
		this.cadence = cadence;
	}

	/**
	 * @return the temperature
	 */
	public float getTemperature() {
		return temperature;
	}

	/**
	 * @param temperature the temperature to set
	 */
	public void setTemperature(float temperature) {
		this.temperature = temperature;
	}


	public float getPower() {
		return power;
	}

	public void setPower(float power) {
		this.power = power;
	}

	public long getSessionId() {
		return sessionId;
	}

	public void setSessionId(long sessionId) {
		this.sessionId = sessionId;
	}

	public float getEnergyTot() { return energyTot; }

	public void setEnergyTot(float energyTot) {
		this.energyTot = energyTot;
	}

	public float getWindPower() { return windPower; }

	public void setWindPower(float windPower) {
		this.windPower = windPower;
	}

	public float getWindDirection() { return windDirection; }

	public void setWindDirection(float windDirection) {
		this.windDirection = windDirection;
	}

	public int getLap() {
		return lap;
	}

	public void setLap(int lap) {
		this.lap = lap;
	}

	public long getSubsessionId() {
		return subsessionId;
	}

	public void setSubsessionId(long subsessionId) {
		this.subsessionId = subsessionId;
	}

	public float getDistance() {
		return distance;
	}

	public void setDistance(float distance) {
		this.distance = distance;
	}

	public int getPartialPauseTot() {
		return partialPauseTot;
	}

	/**
	 * The parameter is named partialPause, but it sets the total pause counter.
	 */
	public void setPartialPauseTot(int partialPause) {
		this.partialPauseTot = partialPause;
	}

	public int getPartialPausePre() {
		return partialPausePre;
	}

	public void setPartialPausePre(int partialPausePre) {
		this.partialPausePre = partialPausePre;
	}

	public int getPartialPausePost() {
		return partialPausePost;
	}

	public void setPartialPausePost(int partialPausePost) {
		this.partialPausePost = partialPausePost;
	}

	public TDSensor.SensorDataSet getSensorDataSet() {
		return sensorDataSet;
	}

	public void setSensorDataSet(TDSensor.SensorDataSet dataSet) {
		this.sensorDataSet = dataSet;
	}

	@Override
	public void reset() {
		// The base reset runs first. Afterwards only the sensor set and id go back to their
		// defaults. Heart rate, power, lap and the other readings keep their old values, so a
		// reused object carries them until they are overwritten.
		super.reset();
		sensorDataSet = null;
		id = -1;
	}

	@Override
	public String toString() {
		// Prints the position plus a subset of the training fields. Temperature, wind, sessionId,
		// id and the pause counters are left out, and distance is labelled distancePart.
		return "latitude: " + this.getLatitude() + ", longitude: " + this.getLongitude() + ", altitude: " + this.getAltitude()
				+ ", timeRelative: " + this.getTimeRelative() + ", speed: " + this.getSpeed() + ", heartrate: " + this.getHeartrate() +
				", calories:" + this.getCalories() + ", power: " + this.getPower() + ", energyTot: " + this.getEnergyTot() +
				", slope: " + this.getSlope() + ", distancePart: " + this.getDistance() + ", subsessionId: " + this.getSubsessionId() +
				", lap: " + this.getLap() + ", cadence: " + this.getCadence();
	}
}
