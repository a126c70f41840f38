package ch.bribedex.sphcycling.content;

/**
 * A weather forecast for a session, a row of the weatherforecasts table. A new forecast has id -1,
 * so an insert lets the provider assign the _id.
 */
public final class WeatherForecast {

	private long id = -1;
	private long timestamp = 0;
	private String summary = "";
	private float temperature = 0f;
	private float windSpeed = 0f;
	private float windBearing = 0f;
	private long sessionId = -1;

	public WeatherForecast() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public float getTemperature() {
		return temperature;
	}

	public void setTemperature(float temperature) {
		this.temperature = temperature;
	}

	public float getWindSpeed() {
		return windSpeed;
	}

	public void setWindSpeed(float windSpeed) {
		this.windSpeed = windSpeed;
	}

	public float getWindBearing() {
		return windBearing;
	}

	public void setWindBearing(float windBearing) {
		this.windBearing = windBearing;
	}

	public long getSessionId() {
		return sessionId;
	}

	public void setSessionId(long sessionId) {
		this.sessionId = sessionId;
	}
}
