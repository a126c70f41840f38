package ch.bribedex.sphcycling.content;

import android.location.Location;

/**
 * One point of a path, a row of the pathpoints table. A new point has id -1, so an insert lets
 * the provider assign the _id.
 */
public final class PathPoint {

	private long id = -1;
	private long pathId = -1;
	private double latitude = 0;
	private double longitude = 0;
	private int altitude = 0;
	private int position = 0;

	public PathPoint() {
	}

	/**
	 * @return a new Location at this point's latitude, longitude and altitude
	 */
	public Location toLocation() {
		Location location = new Location("PathPoint");
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAltitude(altitude);
		return location;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getPathId() {
		return pathId;
	}

	public void setPathId(long pathId) {
		this.pathId = pathId;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public int getAltitude() {
		return altitude;
	}

	public void setAltitude(int altitude) {
		this.altitude = altitude;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}
}
