/*
 * Keeps a cycling speed and cadence BLE sensor connected and caches its latest readings for a
 * caller that polls them. startSensor binds BluetoothLEServiceCadence and registers a broadcast
 * receiver. Once the service is bound, the connection callback connects to the stored address and
 * passes on the wheel circumference. The receiver tracks connection state, enables notifications
 * after service discovery, and stores the speed and cadence strings from data broadcasts, raising
 * a flag for each. After a disconnect broadcast, a timer retries the connection every 20 seconds
 * until the state reads connected, and stopSensor tears this down.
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
public class BluetoothLEControllerCadence {

	private static final String TAG = BluetoothLEControllerCadence.class.getSimpleName();

	/**
	 * Retry interval in milliseconds; after a disconnect, attempts run at 0 s, 20 s, 40 s and so
	 * on until a tick sees CONNECTED.
	 */
	private static final long PLAYING_RECONNECT_PERIOD = 20000;

	private String mDeviceAddress;
	private BluetoothLEServiceCadence mBluetoothLeService;

	private String valueCadence;
	/**
	 * Set true by the receiver when a cadence extra arrives; only setNewCadenceValueAvailable
	 * clears it, so reading the value does not reset it.
	 */
	private boolean newCadenceValueAvailable;

	private String valueSpeed;
	private boolean newSpeedValueAvailable;

	/**
	 * Starts as NONE and changes only through connect and disconnect broadcasts; the reconnect
	 * task reads it to decide when to stop.
	 */
	private TDSensor.SensorState sensorState = TDSensor.SensorState.NONE;

	/**
	 * Handed to the service only after initialize() succeeds in onServiceConnected.
	 */
	private float circumference;

	private Context context;
	
	/**
	 * Non-null while a reconnect task is scheduled; launchResearchDeviceTask checks this so it
	 * does not schedule a second task.
	 */
	private TimerTask timeResearchDeviceTask;
	private final Timer timer = new Timer();

	/**
	 * Bound to the looper of the thread that constructs the controller, so reconnect work posted
	 * here runs on that thread rather than on the Timer thread.
	 */
	private Handler handlerTimer = new Handler();

	public BluetoothLEControllerCadence(Context context, float wheelCirc) {

		this.context = context;
		this.circumference = wheelCirc;

	}

	/**
	 * If no address is stored, the string NONE is what the service is later asked to connect to.
	 * stopSensor undoes the binding and registration made here.
	 */
	public void startSensor() {

		// Recupero dalle impostazioni dell'app l'address del sensore a cui
		// connettermi
		mDeviceAddress = PrefUtils.getString(context, R.string.bluetooth_le_cadence_sensor_address_key, "NONE");

		Intent gattServiceIntent = new Intent(context, BluetoothLEServiceCadence.class);
		// Binding is asynchronous, so the service can only be used once onServiceConnected has
		// run, and the first connect happens there.
		context.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
		// From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED, so only broadcasts
		// sent from within the app reach it.
		if (Build.VERSION.SDK_INT >= 33) {
			context.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
		}

	}

	public void stopSensor() {

		 // Cancelling the task first stops the timer from scheduling further retries before the
		 // service is disconnected and closed.
		 if (timeResearchDeviceTask != null) {
			 timeResearchDeviceTask.cancel();
			 timeResearchDeviceTask = null;
		 }
		 timer.cancel();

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

			mBluetoothLeService = ((BluetoothLEServiceCadence.LocalBinder) service).getService();
			// If initialize() returns false, no connection is attempted and the circumference is
			// not set, but the service reference stays assigned.
			if (mBluetoothLeService.initialize()) {

				mBluetoothLeService.connect(mDeviceAddress);
				mBluetoothLeService.setWheelCircumference(circumference);

			}

		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Clearing the reference makes any later reconnect tick skip its connect call.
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
				Log.d(TAG, "Connesso al CADENZIMETRO");
			}
			else if ("ch.bribedex.sphcycling.bluetooth.le.ACTION_GATT_DISCONNECTED1".equals(action)) {

				sensorState = TDSensor.SensorState.DISCONNECTED;
				Log.d(TAG, "Disconneso dal CADENZIMETRO");

				// Repeated disconnect broadcasts do not stack tasks, because
				// launchResearchDeviceTask returns early while one is scheduled.
				launchResearchDeviceTask();
			}
			else if ("ch.bribedex.sphcycling.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED1".equals(action)) {

				selectCharateristic(mBluetoothLeService.getSupportedGattServices());
				Toast.makeText(context,
						context.getString(R.string.settings_sensor_connected,
								PrefUtils.getString(context, R.string.bluetooth_le_cadence_sensor_name_key, "NONE")),
						Toast.LENGTH_SHORT).show();

			}
			else if ("ch.bribedex.sphcycling.bluetooth.le.ACTION_DATA_AVAILABLE1".equals(action)) {

				// A data broadcast may carry cadence, speed or both, and each extra is checked on
				// its own.
				if (intent.getStringExtra("ch.bribedex.sphcycling.bluetooth.le.EXTRA_DATA_CADENCE1") != null) {
					newCadenceValueAvailable = true;

					valueCadence = intent.getStringExtra("ch.bribedex.sphcycling.bluetooth.le.EXTRA_DATA_CADENCE1");

					Log.d(TAG, "Aggiorno cadence " + valueCadence);
				}

				if (intent.getStringExtra("ch.bribedex.sphcycling.bluetooth.le.EXTRA_DATA_SPEED1") != null) {
					newSpeedValueAvailable = true;

					valueSpeed = intent.getStringExtra("ch.bribedex.sphcycling.bluetooth.le.EXTRA_DATA_SPEED1");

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

	public String getSpeedValue() {
		return valueSpeed;
	}

	public boolean isNewSpeedValueAvailable() {
		return newSpeedValueAvailable;
	}

	public void setNewSpeedValueAvailable(boolean newSpeedValueAvailable) {
		this.newSpeedValueAvailable = newSpeedValueAvailable;
	}

	public String getCadenceValue() {
		return valueCadence;
	}

	public boolean isNewCadenceValueAvailable() {
		return newCadenceValueAvailable;
	}

	public void setNewCadenceValueAvailable(boolean newCadenceValueAvailable) {
		this.newCadenceValueAvailable = newCadenceValueAvailable;
	}

	/**
	 * Walks every characteristic of every service and enables notifications on each one whose UUID
	 * string matches. If several services expose it, each one is enabled. Null input returns at
	 * once.
	 */
	private void selectCharateristic(List<BluetoothGattService> gattServices) {
		if (gattServices == null)
			return;

		// Cerco la caratteristica di velocità e cadenza nei service
		for (BluetoothGattService gattService : gattServices) {

			gattService.getUuid().toString();
			List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
			for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {

				if (gattCharacteristic.getUuid().toString().equals("00002a5b-0000-1000-8000-00805f9b34fb")) {
					Log.d(TAG, "ATTIVO NOTIFICHE PER CADENZIMETRO");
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

					// The TimerTask runs on the Timer's own thread; posting moves the connect call
					// and the state check onto the handler's thread.
					handlerTimer.post(new Runnable() {
						public void run() {

							Log.e(TAG, "Ricerco cadenzimetro BLT LE");
							if (mBluetoothLeService != null) {

								mBluetoothLeService.connect(mDeviceAddress);

								// The check follows the connect call, so the task stops on the
								// first tick after CONNECTED arrives. Example: disconnect at 0 s
								// and reconnect at 25 s gives ticks at 0, 20 and 40 s, and the 40
								// s tick connects once more, then cancels.
								if ((sensorState == TDSensor.SensorState.CONNECTED) && (timeResearchDeviceTask != null)) {

									timeResearchDeviceTask.cancel();
									timeResearchDeviceTask = null;

								}

							}

						}
					});

				}
			};

			// A delay of 0 makes the first attempt immediate.
			timer.schedule(timeResearchDeviceTask, 0, PLAYING_RECONNECT_PERIOD);

		}

	}

}
