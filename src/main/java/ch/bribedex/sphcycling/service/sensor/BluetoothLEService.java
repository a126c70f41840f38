/*
 * Wraps one BluetoothGatt connection for a subclass that decodes one kind of sensor measurement. A
 * caller runs initialize() to get the adapter and then connect(address). The outcome arrives later
 * in gattCallback, which broadcasts connection changes and starts service discovery on connect. It
 * also turns each characteristic change into a data broadcast when readData() fills the intent.
 * After ACTION_GATT_SERVICES_DISCOVERED, the caller enables notifications with
 * setCharacteristicNotification(). Every method shares the gatt handle and its address, which only
 * close() clears; onUnbind() also calls close().
 */
package ch.bribedex.sphcycling.service.sensor;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;

import ch.bribedex.sphcycling.Log;

import java.util.List;
import java.util.UUID;

/**
 * Keeps one GATT connection to a Bluetooth Smart sensor and broadcasts its events to the app:
 * ACTION_GATT_CONNECTED, ACTION_GATT_DISCONNECTED, ACTION_GATT_SERVICES_DISCOVERED and
 * ACTION_DATA_AVAILABLE with the extras readData() puts from a notified characteristic. Every
 * action name ends with actionSuffix().
 */
@SuppressLint("NewApi")
public abstract class BluetoothLEService extends Service {

	private static final String TAG = "SPH." + BluetoothLEService.class.getSimpleName();

	static final String PREFIX = "ch.bribedex.sphcycling.bluetooth.le.";
	/**
	 * Standard Client Characteristic Configuration descriptor; writing it is what tells the sensor
	 * itself to start or stop sending notifications.
	 */
	private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private BluetoothAdapter bluetoothAdapter;
	private BluetoothGatt bluetoothGatt;
	private String bluetoothDeviceAddress;

	/**
	 * Puts the extras of a notified characteristic into intent; false when there is nothing to
	 * send.
	 */
	abstract boolean readData(BluetoothGattCharacteristic characteristic, Intent intent);

	/**
	 * Appended to every action name; a subclass overrides it so that its broadcasts are kept apart
	 * from those of the other sensor services.
	 */
	String actionSuffix() {
		return "1";
	}

	public boolean initialize() {
		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		if (bluetoothManager != null) {
			bluetoothAdapter = bluetoothManager.getAdapter();
		}
		// False when the platform gives no Bluetooth manager or adapter; connect() then refuses
		// every address.
		return bluetoothAdapter != null;
	}

	/**
	 * The result comes later by broadcast. A known address reuses its connection.
	 */
	public boolean connect(String address) {
		if (bluetoothAdapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
			Log.w(TAG, "Cannot connect to " + address);
			return false;
		}
		// Same address with a handle still held: reconnect through the existing GATT object
		// instead of opening a second one.
		if (address.equals(bluetoothDeviceAddress) && bluetoothGatt != null) {
			return bluetoothGatt.connect();
		}
		BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
		// The handle and the address are stored together, so a later connect() to the same address
		// takes the reuse branch above.
		bluetoothGatt = device.connectGatt(this, false, gattCallback);
		bluetoothDeviceAddress = address;
		return true;
	}

	public void disconnect() {
		if (bluetoothGatt != null) {
			// Keeps the handle so that connect() with the same address can reuse it; only close()
			// releases it.
			bluetoothGatt.disconnect();
		}
	}

	public void close() {
		if (bluetoothGatt != null) {
			bluetoothGatt.close();
			bluetoothGatt = null;
			bluetoothDeviceAddress = null;
		}
	}

	public List<BluetoothGattService> getSupportedGattServices() {
		// Null before any connect() or after close(); the list is filled only once discovery has
		// finished.
		return bluetoothGatt == null ? null : bluetoothGatt.getServices();
	}

	/**
	 * Turns notifications on or off, on the phone and on the sensor.
	 */
	public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
		if (bluetoothGatt == null) {
			return;
		}
		// The local flag only routes notifications to gattCallback; the descriptor write below
		// makes the sensor send them. Without that descriptor, only the local flag changes.
		bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
		if (descriptor != null) {
			descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
					: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			bluetoothGatt.writeDescriptor(descriptor);
		}
	}

	private void broadcast(Intent intent) {
		// Limits delivery to receivers in this app's own package.
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				broadcast(new Intent(PREFIX + "ACTION_GATT_CONNECTED" + actionSuffix()));
				// Discovery is started on every new connection; its result arrives in
				// onServicesDiscovered.
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// Intermediate states such as connecting or disconnecting broadcast nothing.
				broadcast(new Intent(PREFIX + "ACTION_GATT_DISCONNECTED" + actionSuffix()));
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// A failed discovery broadcasts nothing, so listeners never learn that services are
			// available.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcast(new Intent(PREFIX + "ACTION_GATT_SERVICES_DISCOVERED" + actionSuffix()));
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			Intent intent = new Intent(PREFIX + "ACTION_DATA_AVAILABLE" + actionSuffix());
			// Other characteristics, and measurements that readData() rejects, are dropped without
			// a broadcast.
			if (readData(characteristic, intent)) {
				broadcast(intent);
			}
		}
	};

	@Override
	public boolean onUnbind(Intent intent) {
		// Frees the GATT handle once clients unbind; a later bind must call connect() again.
		close();
		return super.onUnbind(intent);
	}
}
