package ch.bribedex.sphcycling.content;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.database.ContentObserver;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;

import ch.bribedex.sphcycling.Constants;
import ch.bribedex.sphcycling.Log;
import ch.bribedex.sphcycling.service.TDTrainerLocationManager;

/**
 * The sources DataSourceManager listens to: the provider's tables, the GPS, the heading sensor and
 * the app settings.
 */
public class DataSource {

	private static final String TAG = "SPH." + DataSource.class.getSimpleName();

	private final ContentResolver contentResolver;
	private final TDTrainerLocationManager locationManager;
	private final SensorManager sensorManager;
	private final SharedPreferences sharedPreferences;

	public DataSource(Context context) {
		contentResolver = context.getContentResolver();
		locationManager = new TDTrainerLocationManager(context);
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		sharedPreferences = context.getSharedPreferences(Constants.SETTINGS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Rows under the uri (e.g. one session) notify the observer as well.
	 */
	public void registerContentObserver(Uri uri, ContentObserver observer) {
		contentResolver.registerContentObserver(uri, true, observer);
	}

	public void unregisterContentObserver(ContentObserver observer) {
		contentResolver.unregisterContentObserver(observer);
	}

	/**
	 * Every GPS fix and status change reaches the listener, on the calling thread.
	 */
	public void registerLocationListener(LocationListener listener) {
		try {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener);
		} catch (RuntimeException e) {
			// SecurityException without the permission, IllegalArgumentException without a GPS
			Log.e(TAG, "Could not register the location listener: " + e.getMessage());
		}
	}

	public void unregisterLocationListener(LocationListener listener) {
		locationManager.removeUpdates(listener);
	}

	/**
	 * The orientation sensor reports the heading in degrees as its first value.
	 */
	@SuppressWarnings("deprecation")
	public void registerHeadingListener(SensorEventListener listener) {
		Sensor heading = (sensorManager == null) ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		if (heading == null) {
			Log.d(TAG, "No heading sensor.");
			return;
		}
		sensorManager.registerListener(listener, heading, SensorManager.SENSOR_DELAY_UI);
	}

	public void unregisterHeadingListener(SensorEventListener listener) {
		if (sensorManager != null) {
			sensorManager.unregisterListener(listener);
		}
	}

	public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
		sharedPreferences.registerOnSharedPreferenceChangeListener(listener);
	}

	public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
		sharedPreferences.unregisterOnSharedPreferenceChangeListener(listener);
	}

	/**
	 * Whether locations may be used at all.
	 */
	public boolean isAllowed() {
		return locationManager.isAllowed();
	}
}
