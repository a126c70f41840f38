/*
 * Static checks on Android location fixes: whether coordinates are in range, and whether a fix
 * carries accuracy, altitude and speed.
 */
package ch.bribedex.sphcycling.util;

import android.location.Location;

public class LocationUtils
{
	private LocationUtils()
	{
	}

	public static boolean isValidLocation(Location location)
	{
		// A null location gives false, and the bounds are inclusive, so latitude -90 or longitude
		// 180 still passes.
		return ((location != null) && (Math.abs(location.getLatitude()) <= 90.0) && (Math.abs(location.getLongitude()) <= 180.0));
	}

	public static boolean isCompleteLocation(Location location)
	{
		// The location must not be null, because it is dereferenced directly.
		return (location.hasAccuracy() && location.hasAltitude() && location.hasSpeed());
	}
}
