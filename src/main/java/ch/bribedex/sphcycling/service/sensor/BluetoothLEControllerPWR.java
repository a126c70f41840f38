/*
 * Drives a BLE power meter through BluetoothLEServicePWR. startSensor reads the saved device
 * address, binds the service and registers a receiver for the service's four PWR1 broadcasts; once
 * bound and initialized, the service is asked to connect. The receiver tracks the connection
 * state, enables notifications on the power characteristic after service discovery, and stores
 * each reported power. A disconnect broadcast starts a timer task that asks the service to connect
 * again until the state is CONNECTED. stopSensor undoes startSensor and must come after it, with
 * the service still bound.
 */
package ch.bribedex.sphcycling.service.sensor;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import ch.bribedex.sphcycling.Log;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.content.TDSensor;
import ch.bribedex.sphcycling.util.PrefUtils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Binds to BluetoothLEServicePWR and keeps the last power with a "new value" flag that the caller
 * clears. After a disconnect it retries every PLAYING_RECONNECT_PERIOD.
 */
@SuppressLint("NewApi")
public class BluetoothLEControllerPWR {

	private static final String TAG = BluetoothLEControllerPWR.class.getSimpleName();

	private static final long PLAYING_RECONNECT_PERIOD = 20000;

	/**
	 * Read from preferences on each startSensor; "NONE" when no sensor was saved.
	 */
	private String mDeviceAddress;
	private BluetoothLEServicePWR mBluetoothLeService;

	private int valuePower;
	private boolean newPowerValueAvailable;

	/**
	 * Starts as NONE and changes only through the connect and disconnect broadcasts.
	 */
	private TDSensor.SensorState sensorState = TDSensor.SensorState.NONE;

	private Context context;
	private TimerTask timeResearchDeviceTask;
	/**
	 * One timer for the controller's lifetime; once stopSensor cancels it, no task can be
	 * scheduled on it again.
	 */
	private final Timer timer = new Timer();

	/**
	 * Uses the looper of the thread that builds the controller; the timer task posts through it so
	 * connect attempts and the task field are handled on that thread, not the timer's.
	 */
	private Handler handlerTimer = new Handler();

	public BluetoothLEControllerPWR(Context context) {
		this.context = context;
	}

	public void startSensor() {

		mDeviceAddress = PrefUtils.getString(context, R.string.bluetooth_le_power_sensor_address_key, "NONE");

		Intent gattServiceIntent = new Intent(context, BluetoothLEServicePWR.class);
		context.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
		// From API 33 the receiver is registered as not exported, so only broadcasts sent within
		// the app reach it.
		if (Build.VERSION.SDK_INT >= 33) {
			context.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
		}
	}

	/**
	 * Call only after startSensor() and once the service is bound.
	 */
	public void stopSensor() {

		if (timeResearchDeviceTask != null) {
			timeResearchDeviceTask.cancel();
			timeResearchDeviceTask = null;
		}
		timer.cancel();

		// Unregistering here means no later disconnect broadcast can reach
		// launchResearchDeviceTask and schedule on the timer cancelled above, which would throw
		// IllegalStateException.
		context.unregisterReceiver(mGattUpdateReceiver);
		context.unbindService(mServiceConnection);

		mBluetoothLeService.disconnect();

		mBluetoothLeService.close();
		mBluetoothLeService = null;
	}

	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {

			mBluetoothLeService = ((BluetoothLEServicePWR.LocalBinder) service).getService();
			// Connects only if initialize succeeds; otherwise the controller stays bound with no
			// connection and no retry task.
			if (mBluetoothLeService.initialize()) {

				mBluetoothLeService.connect(mDeviceAddress);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
		}
	};

	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("ch.bribedex.sphcycling.bluetooth.le.ACTION_GATT_CONNECTED_PWR1".equals(action)) {

				sensorState = TDSensor.SensorState.CONNECTED;
				Log.d(TAG, "Connesso al misuratore di potenza");
			}
			else if ("ch.bribedex.sphcycling.bluetooth.le.ACTION_GATT_DISCONNECTED_PWR1".equals(action)) {

				sensorState = TDSensor.SensorState.DISCONNECTED;

				launchResearchDeviceTask();
				Log.d(TAG, "Disconnesso dal misuratore di potenza");
			}
			else if ("ch.bribedex.sphcycling.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED_PWR1".equals(action)) {

				// After discovery the power characteristic is looked up and its notifications
				// enabled, then a toast names the saved sensor.
				selectCharateristic(mBluetoothLeService.getSupportedGattServices());
				Toast.makeText(context,
						context.getString(R.string.settings_sensor_connected,
								PrefUtils.getString(context, R.string.bluetooth_le_power_sensor_name_key, "NONE")),
						Toast.LENGTH_SHORT).show();
			}
			else if ("ch.bribedex.sphcycling.bluetooth.le.ACTION_DATA_AVAILABLE_PWR1".equals(action)) {

				if (intent.getStringExtra("ch.bribedex.sphcycling.bluetooth.le.EXTRA_DATA_POWER1") != null) {

					newPowerValueAvailable = true;
					// Each data broadcast replaces the value and raises the flag; a non-numeric
					// extra makes parseInt throw NumberFormatException.
					valuePower = Integer.parseInt(intent.getStringExtra("ch.bribedex.sphcycling.bluetooth.le.EXTRA_DATA_POWER1"));
					Log.d(TAG, "Aggiorno potenza " + valuePower);
				}
			}
		}
	};

	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ch.bribedex.sphcycling.bluetooth.le.ACTION_GATT_CONNECTED_PWR1");
		intentFilter.addAction("ch.bribedex.sphcycling.bluetooth.le.ACTION_GATT_DISCONNECTED_PWR1");
		intentFilter.addAction("ch.bribedex.sphcycling.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED_PWR1");
		intentFilter.addAction("ch.bribedex.sphcycling.bluetooth.le.ACTION_DATA_AVAILABLE_PWR1");
		return intentFilter;
	}

	public TDSensor.SensorState getSensorState() {
		return sensorState;
	}

	/**
	 * 0 until the first power broadcast, then the last value received (W).
	 */
	public int getPowerValue() {
		return valuePower;
	}

	/**
	 * Stays true until the caller passes false to setNewPowerValueAvailable, so a caller can tell
	 * a fresh reading from a repeated one.
	 */
	public boolean isNewPowerValueAvailable() {
		return newPowerValueAvailable;
	}

	public void setNewPowerValueAvailable(boolean newPowerValueAvailable) {
		this.newPowerValueAvailable = newPowerValueAvailable;
	}

	/**
	 * Checks every characteristic of every service and enables notification on each whose UUID
	 * matches the fixed string, so two matches enable both; a null list does nothing.
	 */
	private void selectCharateristic(List<BluetoothGattService> gattServices) {
		if (gattServices == null)
			return;

		// Cerco la caratteristica di potenza nei service
		for (BluetoothGattService gattService : gattServices) {

			List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
			for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
				if (gattCharacteristic.getUuid().toString().equals("00002a63-0000-1000-8000-00805f9b34fb")) {
					Log.d(TAG, "ATTIVO NOTIFICHE PER POTENZA");
					mBluetoothLeService.setCharacteristicNotification(gattCharacteristic, true);
				}
			}
		}
	}

	private void launchResearchDeviceTask() {

		// An existing task is kept, so repeated disconnect broadcasts never stack retries.
		if (timeResearchDeviceTask == null) {

			timeResearchDeviceTask = new TimerTask() {
				@Override
				public void run() {

					handlerTimer.post(new Runnable() {
						public void run() {

							Log.e(TAG, "Ricerco misuratore di potenza BLT LE");
							if (mBluetoothLeService != null) {

								mBluetoothLeService.connect(mDeviceAddress);

								// sensorState changes only through a broadcast, so the task ends
								// on the first run after CONNECTED arrived: with a disconnect at 0
								// s and a connect broadcast at 25 s, attempts run at 0, 20 and 40
								// s, and the 40 s run cancels.
								if ((sensorState == TDSensor.SensorState.CONNECTED) && (timeResearchDeviceTask != null)) {

									timeResearchDeviceTask.cancel();
									timeResearchDeviceTask = null;
								}
							}
						}
					});
				}
			};

			// Delay 0 makes the first attempt immediate, then one every PLAYING_RECONNECT_PERIOD
			// (20 s).
			timer.schedule(timeResearchDeviceTask, 0, PLAYING_RECONNECT_PERIOD);
		}
	}
}
