/*
 * Replaces the Api8Adapter behaviour wherever API level 9 adds platform support: StrictMode
 * logging, a real geocoder check, background preference writes and Arrays.copyOfRange. Every other
 * adapter method is inherited unchanged.
 */
package ch.bribedex.sphcycling.util;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.location.Geocoder;
import android.os.StrictMode;

import java.util.Arrays;

/**
 * Selected by ApiAdapterFactory on API level 9, and the base of Api10Adapter.
 */
@TargetApi(9)
public class Api9Adapter extends Api8Adapter
{
	@Override
	public void enableStrictMode()
	{
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build());
	}

	@Override
	public boolean isGeoCoderPresent()
	{
		return Geocoder.isPresent();
	}

	@Override
	public void applyPreferenceChanges(SharedPreferences.Editor editor)
	{
		// Writes to disk in the background.
		editor.apply();
	}

	@Override
	public byte[] copyByteArray(byte[] original, int start, int end)
	{
		// The end index is exclusive. Unlike the parent's arraycopy, an end past the array's
		// length pads the copy with zeros instead of throwing.
		return Arrays.copyOfRange(original, start, end);
	}
}
