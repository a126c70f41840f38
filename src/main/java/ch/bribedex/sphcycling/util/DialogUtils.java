/*
 * Builds an alert dialog on the given activity and shows it at once. The dialog is not returned,
 * so a caller cannot dismiss it later.
 */
package ch.bribedex.sphcycling.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import ch.bribedex.sphcycling.R;

/**
 * Alerts shown when a recording cannot start.
 */
public class DialogUtils {

	/**
	 * GPS is off: offers the system location settings.
	 */
	public static void showGpsSettingsAlert(final Activity activity) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
		alertDialog.setTitle(R.string.dialog_gps_off_title);
		alertDialog.setMessage(R.string.dialog_gps_off_text);
		// Tapping this opens the system location settings as a new activity on top of the caller;
		// nothing reports back whether GPS was turned on.
		alertDialog.setPositiveButton(R.string.dialog_gps_off_settings, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			}
		});
		// A null listener makes Cancel only dismiss the dialog.
		alertDialog.setNegativeButton(R.string.various_cancel, null);
		alertDialog.show();
	}

	/**
	 * The battery is too low to record.
	 */
	public static void showLowBatteryAlert(Activity activity) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
		alertDialog.setTitle(R.string.dialog_low_battery_title);
		alertDialog.setMessage(R.string.dialog_low_battery_text);
		alertDialog.setPositiveButton(android.R.string.ok, null);
		alertDialog.show();
	}
}
