package ch.bribedex.sphcycling.service.sensor;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * The Bluetooth Smart power meter that BluetoothLEControllerPWR binds to. The instantaneous power
 * of a Cycling Power Measurement (0x2A63) is sent as the EXTRA_DATA_POWER1 text. Its actions end
 * in "_PWR1", so that a power meter's connection changes do not reach the other controllers.
 */
public class BluetoothLEServicePWR extends BluetoothLEService {

	static final String CYCLING_POWER_MEASUREMENT = "00002a63-0000-1000-8000-00805f9b34fb";

	public class LocalBinder extends Binder {
		public BluetoothLEServicePWR getService() {
			return BluetoothLEServicePWR.this;
		}
	}

	private final IBinder binder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	String actionSuffix() {
		return "_PWR1";
	}

	@Override
	boolean readData(BluetoothGattCharacteristic characteristic, Intent intent) {
		if (!CYCLING_POWER_MEASUREMENT.equals(characteristic.getUuid().toString())) {
			return false;
		}
		intent.putExtra(PREFIX + "EXTRA_DATA_POWER1", String.valueOf(power(characteristic.getValue())));
		return true;
	}

	/**
	 * The signed 16-bit power (W, little endian) after the two flag bytes.
	 */
	static int power(byte[] value) {
		return (short) ((value[2] & 0xFF) | (value[3] << 8));
	}
}
