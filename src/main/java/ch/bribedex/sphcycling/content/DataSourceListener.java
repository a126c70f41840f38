package ch.bribedex.sphcycling.content;

import android.location.Location;

/**
 * This interface groups the different callbacks that can be used to follow the status of the
 *(most of the)classes in the content package,
 * like the LocationProvider or the SensorProvider.
 */
public interface DataSourceListener {
	/**
	 * Implementers must provide every callback, even for sources they do not follow.
	 */
	public void notifyLocationChanged(Location location);
	public void notifyGpsFixChanged(boolean hasFix);
	public void notifyHeadingChanged(float heading);
	public void notifyLocationProviderAvailable(boolean isAvailable);
	public void notifyLocationProviderEnabled(boolean isEnabled);
	public void notifyPreferenceChanged(String preferenceKey);
	
	/**
	 * Notifies the observers that the value of one of the sessions in the table has changed, so they can
	 * be aware of it.
	 */
	public void notifySessionsTableUpdated();
	/**
	 * These work like notifySessionsTableUpdated, but for the session samples and subsessions
	 * tables.
	 */
	public void notifySessionSamplesTableUpdated();
	public void notifySubsessionsTableUpdated();
}
