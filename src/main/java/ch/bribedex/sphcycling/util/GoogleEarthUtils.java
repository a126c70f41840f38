package ch.bribedex.sphcycling.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;

/**
 * Helpers to hand a KML file to Google Earth.
 */
public class GoogleEarthUtils {

	public static final String GOOGLE_EARTH_PACKAGE = "com.google.earth";
	public static final String KML_MIME_TYPE = "application/vnd.google-earth.kml+xml";

	private GoogleEarthUtils() {
	}

	/**
	 * True when the Google Earth application is installed on the device.
	 */
	public static boolean isEarthInstalled(Context context) {
		try {
			context.getPackageManager().getPackageInfo(GOOGLE_EARTH_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Intent that opens the given KML file in Google Earth, which plays its tour.
	 */
	public static Intent getPlayInGoogleEarthIntent(Context context, File kmlFile) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(kmlFile), KML_MIME_TYPE);
		intent.setPackage(GOOGLE_EARTH_PACKAGE);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}
}
