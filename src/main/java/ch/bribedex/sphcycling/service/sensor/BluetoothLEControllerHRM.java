/*
 * Keeps a heart-rate BLE sensor connected and caches its latest reading for a caller that polls
 * it. startSensor stores the context, binds BluetoothLEServiceHRM and registers a receiver; once
 * bound, the connection callback connects to the stored address. The receiver tracks connection
 * state, enables notifications after service discovery, and stores each heart-rate string with a
 * new-value flag. A disconnect broadcast starts a timer that retries the connection every 20
 * seconds until the state reads connected. stopSensor cancels the timer, drops pending handler
 * work and releases the service.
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

@SuppressLint("NewApi")
public class BluetoothLEControllerHRM {

	private static final String TAG = BluetoothLEControllerHRM.class.getSimpleName();

	/**
	 * Retry interval in milliseconds; attempts run at 0 s, 20 s, 40 s and so on after a
	 * disconnect.
	 */
	private static final long PLAYING_RECONNECT_PERIOD = 20000;

	private String mDeviceAddress;
	private BluetoothLEServiceHRM mBluetoothLeService;

	private String valueHeartrate;
	/**
	 * Set true by the receiver on each heart-rate extra; only setNewHeartValueAvailable clears it,
	 * so reading the value does not reset it.
	 */
	private boolean newHeartValueAvailable;

	private TDSensor.SensorState sensorState = TDSensor.SensorState.NONE;

	private Context context;
	private TimerTask timeResearchDeviceTask;
	/**
	 * Created lazily by launchResearchDeviceTask and set to null by stopSensor, so a restart after
	 * a stop gets a fresh Timer.
	 */
	private Timer timer;

	/**
	 * Bound to the looper of the constructing thread, which is where posted reconnect work runs.
	 */
	private Handler handlerTimer = new Handler();

	/**
	 * The context stored here is the one stopSensor later uses to unregister and unbind. If no
	 * address is stored, NONE is passed to connect.
	 */
	public void startSensor(Context context) {

		this.context = context;

		// Recupero dalle impostazioni dell'app l'address del sensore a cui
		// connettermi
		mDeviceAddress = PrefUtils.getString(context, R.string.bluetooth_hrm_sensor_address_key, "NONE");

		Intent gattServiceIntent = new Intent(context, BluetoothLEServiceHRM.class);
		context.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
		// From API 33 the receiver is not exported, so only in-app broadcasts reach it.
		if (Build.VERSION.SDK_INT >= 33) {
			context.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
		}

	}

	public void stopSensor() {

		 if (timeResearchDeviceTask != null) {
			 timeResearchDeviceTask.cancel();
			 timeResearchDeviceTask = null;
		 }
		 if (timer != null) {
			 timer.cancel();
			 timer = null;
		 }
		 // Removes runnables the timer has posted but that have not run yet, so none of them calls
		 // connect after the stop.
		 handlerTimer.removeCallbacksAndMessages(null);

		 context.unregisterReceiver(mGattUpdateReceiver);
		 context.unbindService(mServiceConnection);
		
		 // Disconnect Bluetooth Service
		 mBluetoothLeService.disconnect();
		
		 mBluetoothLeService.close();
		 mBluetoothLeService = null;
	}

	// Code to manage Service lifecycle.
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {

			mBluetoothLeService = ((BluetoothLEServiceHRM.LocalBinder) service).getService();
			// If initialize() returns false, no connection is attempted.
			if (mBluetoothLeService.initialize()) {

				mBluetoothLeService.connect(mDeviceAddress);
			}

		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// A null reference makes later reconnect ticks skip their connect call.
			mBluetoothLeService = null;
		}
	};

	// Handles various events fired by the Service.
	// ACTION_GATT_CONNECTED: connected to a GATT server.
	// ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
	// ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
	// ACTION_DATA_AVAILABLE: received data from the device.
	// This can be a result of read or notification operations.
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("ch.bribedex.sphcycling.bluetooth.le.ACTION_GATT_CONNECTED1".equals(action)) {

				sensorState = TDSensor.SensorState.CONNECTED;
				Log.d(TAG, "Connesso al HRM");
			}
			else if ("ch.bribedex.sphcycling.bluetooth.le.ACTION_GATT_DISCONNECTED1".equals(action)) {

				sensorState = TDSensor.SensorState.DISCONNECTED;

				// Starts the retry loop at most once, because an already scheduled task makes the
				// call return early.
				launchResearchDeviceTask();
				Log.d(TAG, "Disconneso dal HRM");
			}
			else if ("ch.bribedex.sphcycling.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED1".equals(action)) {

				selectCharateristic(mBluetoothLeService.getSupportedGattServices());
				Toast.makeText(context,
						context.getString(R.string.settings_sensor_connected,
								PrefUtils.getString(context, R.string.bluetooth_hrm_sensor_name_key, "NONE")),
						Toast.LENGTH_SHORT).show();
			}
			else if ("ch.bribedex.sphcycling.bluetooth.le.ACTION_DATA_AVAILABLE1".equals(action)) {

				// Only the heart-rate extra is read; a broadcast without it leaves the value and
				// flag unchanged.
				if (intent.getStringExtra("ch.bribedex.sphcycling.bluetooth.le.EXTRA_DATA_HR1") != null) {

					newHeartValueAvailable = true;
					valueHeartrate = intent.getStringExtra("ch.bribedex.sphcycling.bluetooth.le.EXTRA_DATA_HR1");
					Log.d(TAG, "Aggiorno heartrate " + valueHeartrate);
				}
			}
		}
	};

	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ch.bribedex.sphcycling.bluetooth.le.ACTION_GATT_CONNECTED1");
		intentFilter.addAction("ch.bribedex.sphcycling.bluetooth.le.ACTION_GATT_DISCONNECTED1");
		intentFilter.addAction("ch.bribedex.sphcycling.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED1");
		intentFilter.addAction("ch.bribedex.sphcycling.bluetooth.le.ACTION_DATA_AVAILABLE1");
		return intentFilter;
	}

	public TDSensor.SensorState getSensorState() {
		return sensorState;
	}

	public String getHeartrateValue() {
		return valueHeartrate;
	}

	public boolean isNewHeartValueAvailable() {
		return newHeartValueAvailable;
	}

	public void setNewHeartValueAvailable(boolean newHeartValueAvailable) {
		this.newHeartValueAvailable = newHeartValueAvailable;
	}

	/**
	 * Enables notifications on every characteristic whose UUID string matches, across all
	 * services; null input returns at once.
	 */
	private void selectCharateristic(List<BluetoothGattService> gattServices) {
		if (gattServices == null)
			return;

		// Cerco la caratteristica di frequenza cardiaca nei service
		for (BluetoothGattService gattService : gattServices) {

			gattService.getUuid().toString();
			List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
			for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
				if (gattCharacteristic.getUuid().toString().equals("00002a37-0000-1000-8000-00805f9b34fb")) {
					Log.d(TAG, "ATTIVO NOTIFICHE PER HRM");
					mBluetoothLeService.setCharacteristicNotification(gattCharacteristic, true);
				}
			}
		}
	}

	private void launchResearchDeviceTask() {

		if (timeResearchDeviceTask == null) {

			timeResearchDeviceTask = new TimerTask() {
				@Override
				public void run() {

					// Moves the connect call and the state check from the Timer thread onto the
					// handler's thread.
					handlerTimer.post(new Runnable() {
						public void run() {

							Log.e(TAG, "Ricerco cardio BLT LE");
							if (mBluetoothLeService != null) {

								mBluetoothLeService.connect(mDeviceAddress);

								// The check follows the connect call, so the task stops on the
								// first tick after CONNECTED arrives. A reconnect at 25 s still
								// gets one more connect call at the 40 s tick before the task
								// cancels.
								if ((sensorState == TDSensor.SensorState.CONNECTED) && (timeResearchDeviceTask != null)) {

									timeResearchDeviceTask.cancel();
									timeResearchDeviceTask = null;

								}

							}

						}
					});

				}
			};

			// A cancelled Timer rejects new tasks, so after stopSensor has cleared it a new one is
			// made here.
			if (timer == null) {
				timer = new Timer();
			}
			timer.schedule(timeResearchDeviceTask, 0, PLAYING_RECONNECT_PERIOD);

		}

	}

}
