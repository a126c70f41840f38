package ch.bribedex.sphcycling.service;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.location.LocationManager;

/**
 * The app's access to the system LocationManager. Locations are allowed while the app holds the
 * fine location permission and the manager has not been closed.
 */
public class TDTrainerLocationManager {

	private final Context context;
	private LocationManager locationManager;

	public TDTrainerLocationManager(Context context) {
		this.context = context;
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public boolean isAllowed() {
		return locationManager != null
				&& context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Updates are delivered on the calling thread's Looper. Throws SecurityException without the
	 * permission and IllegalArgumentException for an unknown provider, as the system manager does.
	 */
	public void requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener listener) {
		if (locationManager != null) {
			locationManager.requestLocationUpdates(provider, minTime, minDistance, listener);
		}
	}

	public void removeUpdates(LocationListener listener) {
		if (locationManager != null) {
			locationManager.removeUpdates(listener);
		}
	}

	/**
	 * After closing nothing is requested any more and isAllowed is false.
	 */
	public void close() {
		locationManager = null;
	}
}
