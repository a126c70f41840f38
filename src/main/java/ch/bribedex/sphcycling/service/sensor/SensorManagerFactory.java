package ch.bribedex.sphcycling.service.sensor;

import android.content.Context;

import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.util.PrefUtils;

/**
 * Holds the classic Bluetooth heart-rate manager: the system one while recording or testing, the
 * temporary one otherwise. Both reach the same monitor, so the system one replaces the temporary
 * one. With another protocol than 1 there is no manager (null).
 */
public class SensorManagerFactory {

	private static TDSensorManager systemSensorManager = null;
	private static TDSensorManager tempSensorManager = null;

	private SensorManagerFactory() {
	}

	public static synchronized TDSensorManager getSystemSensorManager(Context context) {
		releaseTempSensorManager();
		if (systemSensorManager == null) {
			systemSensorManager = startSensorManager(context);
		}
		return systemSensorManager;
	}

	public static synchronized void releaseSystemSensorManager() {
		if (systemSensorManager != null) {
			systemSensorManager.stopSensor();
			systemSensorManager = null;
		}
	}

	/**
	 * Null while the system manager runs.
	 */
	public static synchronized TDSensorManager getTempSensorManager(Context context) {
		if (tempSensorManager == null && systemSensorManager == null) {
			tempSensorManager = startSensorManager(context);
		}
		return tempSensorManager;
	}

	public static synchronized void releaseTempSensorManager() {
		if (tempSensorManager != null) {
			tempSensorManager.stopSensor();
			tempSensorManager = null;
		}
	}

	private static TDSensorManager startSensorManager(Context context) {
		if (PrefUtils.getInt(context, R.string.protocol_hrm_connection_key, 1) != 1) {
			return null;
		}
		TDSensorManager sensorManager = new TDSensorManager(context.getApplicationContext());
		sensorManager.startSensor();
		return sensorManager;
	}
}
