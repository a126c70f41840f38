/*
 * Tracks one classic Bluetooth heart-rate monitor through a BluetoothConnectionManager and keeps
 * its last reading. startSensor() reads the paired address from preferences and connects. The
 * connection manager then calls onStateChanged() and onHeartRate(), which store the state and a
 * timestamped data set. A DISCONNECTED state posts a reconnect on the main-thread handler after
 * RECONNECT_PERIOD. stopSensor() cancels that reconnect and drops the connection manager; with the
 * manager gone, isEnabled() returns false and late callbacks are ignored.
 */
package ch.bribedex.sphcycling.service.sensor;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import ch.bribedex.sphcycling.Log;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.content.TDSensor;
import ch.bribedex.sphcycling.util.PrefUtils;

/**
 * The heart-rate monitor paired over classic Bluetooth (bluetooth_hrm_sensor_address_key). It
 * keeps the last heart rate as a TDSensor.SensorDataSet and reconnects every
 * RECONNECT_PERIOD after the connection drops, until stopSensor().
 */
public class TDSensorManager implements BluetoothConnectionManager.Listener {

	private static final String TAG = "SPH." + TDSensorManager.class.getSimpleName();

	/** A heart rate older than this, in ms, no longer counts. */
	private static final long MAX_DATA_AGE = 5000;
	/**
	 * Delay, in ms, between a DISCONNECTED state and the next connection attempt.
	 */
	private static final long RECONNECT_PERIOD = 20000;

	private final Context context;
	/**
	 * Posts the delayed reconnect attempts on the main thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private BluetoothConnectionManager connectionManager;
	private String address;

	private TDSensor.SensorState sensorState = TDSensor.SensorState.NONE;
	private TDSensor.SensorDataSet sensorDataSet;
	/**
	 * elapsedRealtime() of the last reading, compared against MAX_DATA_AGE by
	 * isSensorDataSetValid().
	 */
	private long sensorDataSetTime;

	public TDSensorManager(Context context) {
		this.context = context;
	}

	/**
	 * Connects to the paired address. Without an adapter turned on or a valid address, the sensor
	 * stays NONE and not enabled.
	 */
	public void startSensor() {
		address = PrefUtils.getString(context, R.string.bluetooth_hrm_sensor_address_key, "");
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled() || !BluetoothAdapter.checkBluetoothAddress(address)) {
			Log.d(TAG, "No classic Bluetooth heart-rate monitor to connect to");
			return;
		}
		connectionManager = new BluetoothConnectionManager(bluetoothAdapter, this);
		connect();
	}

	public void stopSensor() {
		// Removing the pending reconnect first keeps a delayed attempt from firing after the stop.
		handler.removeCallbacks(reconnect);
		if (connectionManager != null) {
			connectionManager.stop();
			connectionManager = null;
		}
		sensorState = TDSensor.SensorState.NONE;
	}

	private void connect() {
		// Relies on startSensor() having already checked the adapter and the address.
		connectionManager.connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
	}

	private final Runnable reconnect = new Runnable() {
		public void run() {
			if (connectionManager != null) {
				connect();
			}
		}
	};

	@Override
	public void onStateChanged(TDSensor.SensorState state) {
		// Callbacks arriving after stopSensor() are ignored, so the state stays NONE and no
		// reconnect is posted.
		if (connectionManager == null) {
			return;
		}
		sensorState = state;
		if (state == TDSensor.SensorState.DISCONNECTED) {
			// Each DISCONNECTED posts one attempt; if that attempt reports DISCONNECTED again,
			// another is posted, so retries repeat every RECONNECT_PERIOD.
			handler.postDelayed(reconnect, RECONNECT_PERIOD);
		}
	}

	@Override
	public void onHeartRate(int heartRate) {
		sensorDataSet = TDSensor.SensorDataSet.newBuilder()
				.setHeartRate(TDSensor.SensorData.newBuilder()
						.setState(TDSensor.SensorState.SENDING)
						.setValue(heartRate))
				.build();
		sensorDataSetTime = SystemClock.elapsedRealtime();
	}

	public boolean isEnabled() {
		return connectionManager != null;
	}

	public boolean isSensorDataSetValid() {
		// Example: a reading stored at 10000 ms elapsed counts up to 15000 ms and is invalid from
		// 15001 ms on.
		return sensorDataSet != null && SystemClock.elapsedRealtime() - sensorDataSetTime <= MAX_DATA_AGE;
	}

	public TDSensor.SensorDataSet getSensorDataSet() {
		return sensorDataSet;
	}

	public TDSensor.SensorState getSensorState() {
		return sensorState;
	}
}
