package ch.bribedex.sphcycling.service.sensor;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * The Bluetooth Smart speed and cadence sensor that BluetoothLEControllerCadence binds to. A CSC
 * Measurement (0x2A5B) carries running totals of wheel and crank revolutions with the time of
 * their last event (1/1024 s); cadence (rpm, EXTRA_DATA_CADENCE1) and speed (m/s,
 * EXTRA_DATA_SPEED1) come from the change since the previous measurement, and are sent only
 * when a new revolution happened.
 */
public class BluetoothLEServiceCadence extends BluetoothLEService {

	static final String CSC_MEASUREMENT = "00002a5b-0000-1000-8000-00805f9b34fb";

	public class LocalBinder extends Binder {
		public BluetoothLEServiceCadence getService() {
			return BluetoothLEServiceCadence.this;
		}
	}

	private final IBinder binder = new LocalBinder();

	/** In mm, as the equipment's wheel size. */
	private float wheelCircumference;

	private long lastWheelRevolutions = -1;
	private int lastWheelEventTime;
	private int lastCrankRevolutions = -1;
	private int lastCrankEventTime;

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public void setWheelCircumference(float wheelCircumference) {
		this.wheelCircumference = wheelCircumference;
	}

	@Override
	boolean readData(BluetoothGattCharacteristic characteristic, Intent intent) {
		return CSC_MEASUREMENT.equals(characteristic.getUuid().toString())
				&& readMeasurement(characteristic.getValue(), intent);
	}

	boolean readMeasurement(byte[] value, Intent intent) {
		boolean hasData = false;
		int offset = 1;
		if ((value[0] & 0x01) != 0) {
			long wheelRevolutions = uint16(value, offset) | ((long) uint16(value, offset + 2) << 16);
			int wheelEventTime = uint16(value, offset + 4);
			offset += 6;
			int time = (wheelEventTime - lastWheelEventTime) & 0xFFFF;
			if (lastWheelRevolutions >= 0 && time > 0) {
				long revolutions = (wheelRevolutions - lastWheelRevolutions) & 0xFFFFFFFFL;
				double speed = revolutions * wheelCircumference / 1000.0 * 1024.0 / time;
				intent.putExtra(PREFIX + "EXTRA_DATA_SPEED1", String.valueOf(speed));
				hasData = true;
			}
			lastWheelRevolutions = wheelRevolutions;
			lastWheelEventTime = wheelEventTime;
		}
		if ((value[0] & 0x02) != 0) {
			int crankRevolutions = uint16(value, offset);
			int crankEventTime = uint16(value, offset + 2);
			int time = (crankEventTime - lastCrankEventTime) & 0xFFFF;
			if (lastCrankRevolutions >= 0 && time > 0) {
				int revolutions = (crankRevolutions - lastCrankRevolutions) & 0xFFFF;
				intent.putExtra(PREFIX + "EXTRA_DATA_CADENCE1", String.valueOf(Math.round(revolutions * 60 * 1024.0 / time)));
				hasData = true;
			}
			lastCrankRevolutions = crankRevolutions;
			lastCrankEventTime = crankEventTime;
		}
		return hasData;
	}

	private static int uint16(byte[] value, int offset) {
		return (value[offset] & 0xFF) | ((value[offset + 1] & 0xFF) << 8);
	}
}
