package ch.bribedex.sphcycling.util;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import ch.bribedex.sphcycling.Log;
import ch.bribedex.sphcycling.service.sensor.BluetoothConnectionManager;

import java.io.IOException;

/**
 * Selected by ApiAdapterFactory on API level 10 only. Insecure RFCOMM sockets became available at
 * this level.
 */
@TargetApi(10)
public class Api10Adapter extends Api9Adapter
{
	@Override
	public BluetoothSocket getBluetoothSocket(BluetoothDevice device) throws IOException
	{
		BluetoothSocket socket;

		// An insecure socket needs no bonding. If creating it throws, a secure socket is tried,
		// and any IOException from that second call reaches the caller.
		try
		{
			// Allows the reception and the connection to any device with the same app.
			socket = device.createInsecureRfcommSocketToServiceRecord(BluetoothConnectionManager.MY_TRACKS_UUID);
		}
		catch (IOException e)
		{
			Log.d("SPH.", "Unable to create insecure connection");

			// Fall back to a secure connection, which requires the device to be bonded.
			socket = device.createRfcommSocketToServiceRecord(BluetoothConnectionManager.MY_TRACKS_UUID);
		}

		return socket;
	}
}
