package ch.bribedex.sphcycling.service.sensor;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * The Bluetooth Smart heart-rate monitor that BluetoothLEControllerHRM binds to. A Heart Rate
 * Measurement (0x2A37) is sent as the EXTRA_DATA_HR1 text.
 */
public class BluetoothLEServiceHRM extends BluetoothLEService {

	static final String HEART_RATE_MEASUREMENT = "00002a37-0000-1000-8000-00805f9b34fb";

	public class LocalBinder extends Binder {
		public BluetoothLEServiceHRM getService() {
			return BluetoothLEServiceHRM.this;
		}
	}

	private final IBinder binder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	boolean readData(BluetoothGattCharacteristic characteristic, Intent intent) {
		if (!HEART_RATE_MEASUREMENT.equals(characteristic.getUuid().toString())) {
			return false;
		}
		intent.putExtra(PREFIX + "EXTRA_DATA_HR1", String.valueOf(heartRate(characteristic.getValue())));
		return true;
	}

	/**
	 * Bit 0 of the flags byte tells whether the heart rate that follows is one byte or two (little
	 * endian).
	 */
	static int heartRate(byte[] value) {
		if ((value[0] & 0x01) != 0) {
			return (value[1] & 0xFF) | ((value[2] & 0xFF) << 8);
		}
		return value[1] & 0xFF;
	}
}
