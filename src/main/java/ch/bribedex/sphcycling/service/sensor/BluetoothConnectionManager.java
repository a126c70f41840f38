package ch.bribedex.sphcycling.service.sensor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;

import ch.bribedex.sphcycling.Log;
import ch.bribedex.sphcycling.content.TDSensor;
import ch.bribedex.sphcycling.util.ApiAdapterFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Connects to a paired classic Bluetooth heart-rate monitor over RFCOMM and reads its stream in a
 * thread of its own. The monitor sends packets of at least 6 bytes: 0xFE, the packet length, 0xFF
 * minus the length, a sequence number (0-15), a status byte and the heart rate, then the R-R
 * intervals. State changes and heart rates reach the listener on the main thread.
 */
public class BluetoothConnectionManager {

	private static final String TAG = "SPH." + BluetoothConnectionManager.class.getSimpleName();

	/** The Serial Port Profile's service UUID. */
	public static final UUID MY_TRACKS_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private static final int PACKET_HEADER = 0xFE;
	private static final int PACKET_MIN_LENGTH = 6;

	public interface Listener {
		void onStateChanged(TDSensor.SensorState state);

		void onHeartRate(int heartRate);
	}

	private final BluetoothAdapter bluetoothAdapter;
	private final Listener listener;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private ConnectedThread connectedThread;

	public BluetoothConnectionManager(BluetoothAdapter bluetoothAdapter, Listener listener) {
		this.bluetoothAdapter = bluetoothAdapter;
		this.listener = listener;
	}

	/**
	 * Ends any earlier connection, then connects in the background.
	 */
	public synchronized void connect(BluetoothDevice device) {
		stop();
		connectedThread = new ConnectedThread(device);
		connectedThread.start();
	}

	public synchronized void stop() {
		if (connectedThread != null) {
			connectedThread.cancel();
			connectedThread = null;
		}
	}

	/**
	 * Reads the whole packets in buffer[0..length), adds their heart rates to heartRates and returns
	 * how many bytes were used; bytes of a packet not yet complete are left for the next read.
	 */
	static int parse(byte[] buffer, int length, List<Integer> heartRates) {
		int offset = 0;
		while (offset < length) {
			if ((buffer[offset] & 0xFF) != PACKET_HEADER) {
				offset++;
				continue;
			}
			if (length - offset < 3) {
				break;
			}
			int packetLength = buffer[offset + 1] & 0xFF;
			if (packetLength < PACKET_MIN_LENGTH || (buffer[offset + 2] & 0xFF) != 0xFF - packetLength) {
				offset++;
				continue;
			}
			if (length - offset < packetLength) {
				break;
			}
			if ((buffer[offset + 3] & 0xFF) < 16) {
				heartRates.add(buffer[offset + 5] & 0xFF);
				offset += packetLength;
			} else {
				offset++;
			}
		}
		return offset;
	}

	private void postState(final TDSensor.SensorState state) {
		handler.post(new Runnable() {
			public void run() {
				listener.onStateChanged(state);
			}
		});
	}

	private class ConnectedThread extends Thread {

		private final BluetoothDevice device;
		private volatile BluetoothSocket socket;
		private volatile boolean cancelled = false;

		ConnectedThread(BluetoothDevice device) {
			this.device = device;
		}

		@Override
		public void run() {
			byte[] buffer = new byte[256];
			int length = 0;
			List<Integer> heartRates = new ArrayList<Integer>();
			try {
				socket = ApiAdapterFactory.getApiAdapter().getBluetoothSocket(device);
				// Discovery slows the connection down.
				bluetoothAdapter.cancelDiscovery();
				socket.connect();
				postState(TDSensor.SensorState.CONNECTED);
				InputStream inputStream = socket.getInputStream();
				while (!cancelled) {
					int read = inputStream.read(buffer, length, buffer.length - length);
					if (read < 0) {
						break;
					}
					length += read;
					int used = parse(buffer, length, heartRates);
					System.arraycopy(buffer, used, buffer, 0, length - used);
					length -= used;
					// A full buffer with no packet in it is dropped.
					if (length == buffer.length) {
						length = 0;
					}
					for (final int heartRate : heartRates) {
						handler.post(new Runnable() {
							public void run() {
								listener.onHeartRate(heartRate);
							}
						});
					}
					heartRates.clear();
				}
			} catch (IOException e) {
				Log.w(TAG, "Heart-rate monitor connection lost: " + e.getMessage());
			}
			close();
			if (!cancelled) {
				postState(TDSensor.SensorState.DISCONNECTED);
			}
		}

		void cancel() {
			cancelled = true;
			close();
		}

		private void close() {
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (IOException e) {
				Log.w(TAG, "Cannot close the socket: " + e.getMessage());
			}
		}
	}
}
