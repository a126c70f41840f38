/*
 * Static helpers used across the app: density scaling, opening a browser, building a stored path
 * and its points from a recorded session, sync progress dialogs, conversions between seconds and
 * milliseconds, network and battery checks, stream copying and device description. Several methods
 * share state through PrefUtils keys. The bar dialog's maximum of 25 matches the threshold
 * showSyncResultToast applies to the upload and download counters. The two account-level helpers
 * read and clear one flag. resetDirtyRecordingState writes the recording keys back to idle values
 * after stopping any running TrainingRecordingService. createPathFromSession calls the content
 * provider in a fixed order: insert the path, insert each point, then update the path and the
 * session with the new IDs.
 */
package ch.bribedex.sphcycling.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import ch.bribedex.sphcycling.Constants;
import ch.bribedex.sphcycling.Log;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.activity.LevelChangesActivity;
import ch.bribedex.sphcycling.content.Path;
import ch.bribedex.sphcycling.content.PathPoint;
import ch.bribedex.sphcycling.content.Session;
import ch.bribedex.sphcycling.content.TDTrainerProviderUtils;
import ch.bribedex.sphcycling.service.TrainingRecordingService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class SystemUtils {
	/**
	 * Log tag made of "SPH." and the simple class name.
	 */
	private static final String TAG = "SPH." + SystemUtils.class.getSimpleName();
	
	/**
	 * Multiplies the given value by the display density factor and rounds to the nearest int, e.g.
	 * 100 at density 1.5 gives 150, and at density 1.0 it stays 100.
	 */
	public static int getDpFromPixels(Context context, int pixels) {
		// Get the screen's density scale
	    float scale = context.getResources().getDisplayMetrics().density;
	    // Convert the pixels using the density scale
	    int dp = (int) Math.round(pixels * scale);
	    return dp;
	}
	
	/**
	 * Opens the fixed shop URL with ACTION_VIEW; if no app can handle the intent, the
	 * ActivityNotFoundException is caught and a short toast says no browser is available instead
	 * of crashing.
	 */
	public static void openEshopInBrowser(final Context activity) {
        try {
                String url = "http://www.shop-site.example/sport/shop/";
                Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                activity.startActivity(webIntent);
        } 
        catch (ActivityNotFoundException e) {
                e.printStackTrace();
                Toast.makeText(activity, activity.getString(R.string.application_no_web_browser_available),
                        Toast.LENGTH_SHORT).show();
        }
    }
	
	
	/**
	 * Returns true only after the path, its points and the session link are all written. It
	 * refuses, logging a numbered code, when the session is null or not executed (01), a path
	 * already references this session (02), the session already has a path ID (03), or the session
	 * has no samples (04). Both existence checks are needed because the link is written on both
	 * sides, in the path's sessionId and in the session's pathId.
	 */
	public static boolean createPathFromSession(Context context, Session session, String name, boolean publicPath) {
		TDTrainerProviderUtils tdProvider = TDTrainerProviderUtils.Factory.get(context);
		if (session != null && session.getExecuted() != 0) {
			// Check if a path already exists for this session
			Path path = tdProvider.getPathBySessionId(session.getId());
			if (path != null) {
				Log.e(TAG, "Path creation failed: 02");
				return false;
			}
			
			if (session.getPathId() != -1) {
				Log.e(TAG, "Path creation failed: 03");
				return false;
			}
			
			// The empty check below guarantees that firstId and lastId end up as real point IDs
			// instead of their -1 start value.
			List<Location> sampleList = tdProvider.getSessionSamplesBySessionId(session.getId(), false, 0);
			if (sampleList.isEmpty()) {
				Log.e(TAG, "Path creation failed: 04");
				return false;
			}
			
			path = new Path();
			path.setRid(0);
			path.setSyncTime(-1);
			path.setSessionId(session.getId());
			// The insertion time is stored in whole seconds, not milliseconds.
			path.setDataIns(getCurrentTimeSecs());
			path.setName(name);
			path.setDescription("");
			
			long firstId = -1;
			long lastId = -1;
			path.setElevationGain(session.getElevationTot());
			path.setExecutionsCount(1);
			path.setVote(3);
			path.setPrivacy((publicPath) ? Constants.PRIVACY_PUBLIC : Constants.PRIVACY_PRIVATE);
			path.setSportSourceId(1L);
			// With a single execution, the minimum, average and maximum time all equal the
			// session's total time, cast to int.
			path.setTimeMin((int) session.getTimeTot());
			path.setTimeAvg((int) session.getTimeTot());
			path.setTimeMax((int) session.getTimeTot());
			path.setDistanceTot(session.getDistanceTot());
			path.setSpeedAvg(session.getSpeedAvg());
			path.setPowerAvg(session.getPowerAvg());
			
			// The provider returns the new row's content URI; its last segment is the numeric row
			// ID, parsed here so each point can reference the path.
			Uri pathRowContentUri = tdProvider.insertPath(path);
			long pathId = Long.parseLong(pathRowContentUri.getLastPathSegment());
			
			// Positions start at 1 and rise by one per sample in list order, so three samples get
			// positions 1, 2 and 3. firstId keeps the ID of the first inserted point, and lastId
			// is overwritten on each pass so it ends on the last one.
			int position = 1;
			for(Location location : sampleList) {
				PathPoint pathPoint = new PathPoint();
				pathPoint.setPathId(pathId);
				pathPoint.setLatitude(location.getLatitude());
				pathPoint.setLongitude(location.getLongitude());
				pathPoint.setAltitude((int) Math.round(location.getAltitude()));
				pathPoint.setPosition(position);
				Uri pathPointRowContentUri = tdProvider.insertPathPoint(pathPoint);
			    long pathPointId = Long.parseLong(pathPointRowContentUri.getLastPathSegment());
			    position++;
			    if (firstId == -1) {
			    	firstId = pathPointId;
			    }
			    lastId = pathPointId;
			}
			
			// The path was inserted without its own ID or point IDs, so it is completed and
			// written again now that both are known.
			path.setId(pathId);
			path.setFirstId(firstId);
			path.setLastId(lastId);
			tdProvider.updatePath(path);
			
			// The session now points at the new path, so a second call for the same session stops
			// at the pathId check.
			session.setSyncTime(-1);
			session.setPathId(pathId);
			tdProvider.updateSession(session);
			
			// Se necessario, attiva il download dell'immagine (preview del path)
    		SyncUtils.downloadPathPreviewIfNeeded(context, pathId);
			return true;
		} else {
			Log.e(TAG, "Path creation failed: 01");
			return false;
		}
	}
	
	/**
	 * Shows and returns a non-cancellable horizontal bar with a maximum of 25, matching the
	 * 25-element threshold in showSyncResultToast; nothing here advances or dismisses it, which is
	 * left to the caller holding the returned dialog.
	 */
	public static ProgressDialog showSyncProgressBarDialog(final Activity activity) {
		final ProgressDialog waitSpinner;
		waitSpinner = new ProgressDialog(activity);
		waitSpinner.setCancelable(false);
		waitSpinner.setCanceledOnTouchOutside(false);
		waitSpinner.setIndeterminate(false);
		waitSpinner.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		waitSpinner.setProgress(0);
		waitSpinner.setMax(25);
		waitSpinner.setTitle(activity.getString(ch.bribedex.sphcycling.R.string.activity_main_dialog_synchro_title));
		waitSpinner.setMessage(activity.getString(ch.bribedex.sphcycling.R.string.activity_main_dialog_synchro_body));
		DialogInterface.OnClickListener onClickListener = null; // We do not want the yet-to-be created waitSpinner to be closed when it's clicked
		waitSpinner.setButton(DialogInterface.BUTTON_NEUTRAL, activity.getString(ch.bribedex.sphcycling.R.string.various_cancel), onClickListener);
		waitSpinner.show();
		// The real handler is attached only after show(), because the dialog's buttons exist only
		// once it is shown. Replacing the button's own OnClickListener bypasses the dialog's
		// default dismiss, so pressing Cancel only changes the message and sets the forced-stop
		// preference flag.
		waitSpinner.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Avoid waitSpinner to be closed
				waitSpinner.setMessage(activity.getString(ch.bribedex.sphcycling.R.string.activity_main_dialog_synchro_stopped_body));
				PrefUtils.setBoolean(activity, ch.bribedex.sphcycling.R.string.flag_app_is_synchro_forced_stop_key, true);
			}
		});
		// The message view is fetched after show() for the same reason; its text is set again and
		// its size fixed at 14.
		TextView waitSpinnerTextView = (TextView) waitSpinner.findViewById(android.R.id.message);
		waitSpinnerTextView.setText(activity.getString(ch.bribedex.sphcycling.R.string.activity_main_dialog_synchro_body));
		waitSpinnerTextView.setTextSize(14);
		return waitSpinner;
	}

	/**
	 * Same setup as the bar dialog, but as an indeterminate spinner with no Cancel button, so the
	 * user cannot stop it from the dialog.
	 */
	public static ProgressDialog showSyncProgressCircleDialog(final Activity activity) {
		final ProgressDialog waitSpinner;
		waitSpinner = new ProgressDialog(activity);
		waitSpinner.setCancelable(false);
		waitSpinner.setCanceledOnTouchOutside(false);
		waitSpinner.setIndeterminate(true);
		waitSpinner.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		waitSpinner.setTitle(activity.getString(ch.bribedex.sphcycling.R.string.activity_main_dialog_synchro_title));
		waitSpinner.setMessage(activity.getString(ch.bribedex.sphcycling.R.string.activity_main_dialog_synchro_body));
		waitSpinner.show();
		TextView waitSpinnerTextView = (TextView) waitSpinner.findViewById(android.R.id.message);
		waitSpinnerTextView.setText(activity.getString(ch.bribedex.sphcycling.R.string.activity_main_dialog_synchro_body));
		waitSpinnerTextView.setTextSize(14);
		return waitSpinner;
	}
	
	// Time utils
	
	public static long convertTimestampIfNeeded(long originalTms) {
		// Ten digits is the width of a seconds timestamp, so thirteen or more characters are taken
		// as milliseconds: 1500000000000 becomes 1500000000, while 1500000000 is returned as is.
		// The length counts a minus sign, and GetEpocDateTime turns any non-positive value into 0.
		final int EPOCH_LENGTH_WITHOUT_MILLIS = 10;
		// Se la lunghezza in stringa del timestamp è >= di 13 caratteri, è in millisecondi: convertilo in secondi
		if (String.valueOf(originalTms).length() >= EPOCH_LENGTH_WITHOUT_MILLIS + 3) {
			originalTms = SystemUtils.GetEpocDateTime(originalTms);
		}
		return originalTms;
	}
	
	/**
	 * Uses a lower cut-off than convertTimestampIfNeeded: any value longer than ten characters is
	 * divided by 1000. A result of 0, which only a negative input can produce here, is replaced by
	 * the current time in seconds.
	 */
	public static long getFixedTime(long time) {
		if (Long.toString(time).length() > 10) {
			time = SystemUtils.GetEpocDateTime(time);
			if (time == 0) {
				time = SystemUtils.getCurrentTimeSecs();
			}
		}
		return time;
	}
	
	public static long getCurrentTimeMillis() {
    	return java.lang.System.currentTimeMillis();
    }
	
	/**
	 * Integer division drops the millisecond part, so 1999 ms reads as 1 s.
	 */
	public static long getCurrentTimeSecs() {
    	long timeSeconds = java.lang.System.currentTimeMillis() / 1000;
    	return timeSeconds;
    }
	
	@SuppressLint("SimpleDateFormat")
	public static String GetIsoDateTime(Date dateToFormat) {
		// Formats in UTC with a literal Z suffix at seconds precision; a new formatter is built on
		// each call, so no SimpleDateFormat instance is shared between threads.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

		return sdf.format(dateToFormat);
	}
	
	/**
	 * Zero and negative inputs map to 0 rather than to a negative seconds value; positive inputs
	 * are truncated, so 2500 ms gives 2.
	 */
	public static long GetEpocDateTime(long milliseconds) {
		if(milliseconds > 0) {
			return milliseconds / 1000;
		} else {
			return 0;	
		}
	}
	
	/**
	 * The reverse direction with the same rule: non-positive input gives 0, otherwise seconds
	 * times 1000, e.g. 3 gives 3000.
	 */
	public static long GetMillisDateTime(long epoch) {
		if(epoch > 0) {
			return epoch * 1000;
		} else {
			return 0;	
		}
	}

	/**
	 * The year is taken as an offset from 1900 and the month is zero-based, as Calendar expects,
	 * and the fields are read in the device's default time zone. set() leaves the current
	 * millisecond field in place, but the division to seconds discards it.
	 */
	public static long GetEpocDateTime(int year, int month, int date, int hrs, int min, int sec) {
		
		Calendar cal = new GregorianCalendar(TimeZone.getDefault());
		cal.set(1900 + year, month, date, hrs, min, sec);
		Date dateFromCalendar = cal.getTime();
		return GetEpocDateTime(dateFromCalendar.getTime());
	}
	
	// Network Utils
	
	// Returns true if connected to WiFi netwrok, otherwise false
	public static boolean isWifiNetworkConnected(Context context) {
		// A missing ConnectivityManager or missing Wi-Fi network info both yield false rather than
		// an exception.
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = (connManager != null) ? connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) : null;
		return (mWifi != null && mWifi.isConnected());
	}
	
	// Returns true if connected to Mobile netwrok, otherwise false
	public static boolean isMobileNetworkConnected(Context context) {
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mMobile = (connManager != null) ? connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) : null;
		return (mMobile != null && mMobile.isConnected());
	}
	
	// Returns true if connected to a fast (WiFi Wimax or Ethernet) internet network, otherwise false
	@SuppressLint("InlinedApi")
	public static boolean isFastNetworkConnected(Context context) {
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = (connManager != null) ? connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) : null;
		NetworkInfo mWimax = (connManager != null) ? connManager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX) : null;
		NetworkInfo mEthernet;
		// TYPE_ETHERNET is queried only on API level 13 (HONEYCOMB_MR2) and above; on older
		// devices Ethernet counts as disconnected.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			mEthernet = (connManager != null) ? connManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET) : null;
		} else {
			mEthernet = null;
		}
		boolean isWifiConnected = (mWifi != null && mWifi.isConnected());
		boolean isWimaxConnected = (mWimax != null && mWimax.isConnected());
		boolean isEthernetConnected = (mEthernet != null && mEthernet.isConnected());
		boolean isFastNetworkConnected = (isWifiConnected || isWimaxConnected || isEthernetConnected);
		
		return isFastNetworkConnected;
	}
	
	/**
	 * Checks whichever network is currently active, of any type. The initial true is always
	 * overwritten, so a null manager or no active network returns false.
	 */
	public static boolean isGenericNetworkConnected(Context context) {
		boolean isNetworkConnected = true;
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mGeneric = (connManager != null) ? connManager.getActiveNetworkInfo() : null;
		isNetworkConnected = (mGeneric != null && mGeneric.isConnected());
		return isNetworkConnected;
	}
	
	/**
	 * File System Utils
	 */
	
    public static void copyFile(InputStream in, OutputStream out) throws IOException {
    	// Copies in 1024-byte chunks until read returns -1, and a short final read writes only the
    	// bytes read. Neither stream is flushed or closed here, so the caller keeps ownership of
    	// both.
    	byte[] buffer = new byte[1024];
    	int read;
    	while((read = in.read(buffer)) != -1) {
    		out.write(buffer, 0, read);
    	}
    }
    
    /**
	 * Application utils
	 */
    
    public static void showAccountLevelToastIfNeeded(Context context) {
		// The flag is 1 for a raised level, -1 for a lowered one and 0 otherwise. After a toast it
		// is set back to 0 so each change is announced once; any other value is left untouched.
		int levelChangeFlag = PrefUtils.getInt(context, R.string.synchro_account_level_changed_key, 0);
		if (levelChangeFlag == 1) {
			Log.e(TAG, "Livello di account aumentato!");
			Toast.makeText(context, context.getString(R.string.application_account_level_increased), Toast.LENGTH_LONG).show();
			PrefUtils.setInt(context, R.string.synchro_account_level_changed_key, 0);
		} else if (levelChangeFlag == -1) {
			Log.e(TAG, "Livello di account diminuito!");
			Toast.makeText(context, context.getString(R.string.application_account_level_decreased), Toast.LENGTH_LONG).show();
			PrefUtils.setInt(context, R.string.synchro_account_level_changed_key, 0);
		} 
	}
    
    /**
     * Reads the same flag as showAccountLevelToastIfNeeded, so whichever of the two runs first
     * consumes it. The flag is cleared before LevelChangesActivity starts with the direction in
     * the ChangesDirection extra, and then the caller is finished.
     */
    public static void moveToAccountLevelChangedIfNeeded(Activity caller) {
		int levelChangeFlag = PrefUtils.getInt(caller, R.string.synchro_account_level_changed_key, 0);
		if (levelChangeFlag == 1) {
			Log.e(TAG, "Livello di account aumentato!");
			PrefUtils.setInt(caller, R.string.synchro_account_level_changed_key, 0);
			Intent intent = new Intent(caller, LevelChangesActivity.class);
			intent.putExtra("ChangesDirection", 1);
			caller.startActivity(intent);
			caller.finish();
		} else if (levelChangeFlag == -1) {
			Log.e(TAG, "Livello di account diminuito!");
			PrefUtils.setInt(caller, R.string.synchro_account_level_changed_key, 0);
			Intent intent = new Intent(caller, LevelChangesActivity.class);
			intent.putExtra("ChangesDirection", -1);
			caller.startActivity(intent);
			caller.finish();
		} 
	}
    
    public static void showSyncResultToast(Context context) {
		// Sums the upload and download progress counters; fewer than 25 in total is reported as
		// failure, matching the bar dialog's maximum of 25.
		int syncedElements = PrefUtils.getInt(context, R.string.counter_synchro_upl_progress_key, 0) +
				PrefUtils.getInt(context, R.string.counter_synchro_dwl_progress_key, 0);
		if (syncedElements < 25) {
			Toast.makeText(context, context.getString(R.string.application_sync_failed), Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(context, context.getString(R.string.application_sync_success), Toast.LENGTH_SHORT).show();
		}
	}
    
    /**
     * Stops any leftover recording service and clears its notifications first, then writes each
     * recording preference back to an idle value: -1 for the session, subsession and ghost IDs, 0
     * or false for the pause, propagation and target keys, and 1 for the subsession state. A log
     * line with the reset time, converted from seconds back to milliseconds for formatting, is
     * then written through DevelopmentTools.
     */
    public static void resetDirtyRecordingState(final Context context) {
    	killAppSecondaryProcesses(context);
		PrefUtils.setLong(context, ch.bribedex.sphcycling.R.string.recording_session_id_key, -1);
		PrefUtils.setLong(context, ch.bribedex.sphcycling.R.string.recording_subsession_id_key, -1);
		PrefUtils.setLong(context, ch.bribedex.sphcycling.R.string.recording_ghost_id_key, -1);
		PrefUtils.setBoolean(context, ch.bribedex.sphcycling.R.string.recording_paused_key, false);
		PrefUtils.setLong(context, ch.bribedex.sphcycling.R.string.pause_start_timestamp_key, 0);
		PrefUtils.setBoolean(context, ch.bribedex.sphcycling.R.string.propagate_stop_recording_key, false);
		PrefUtils.setInt(context, ch.bribedex.sphcycling.R.string.propagate_circuit_laps_key, 0);
		PrefUtils.setFloat(context, ch.bribedex.sphcycling.R.string.recording_secondary_target_key, 0);
		PrefUtils.setLong(context, ch.bribedex.sphcycling.R.string.recording_current_subsession_start_time_key, 0);
		PrefUtils.setInt(context, ch.bribedex.sphcycling.R.string.recording_current_subsession_state_key, 1);
		
		long logTms = SystemUtils.getCurrentTimeSecs();
		DevelopmentTools.writeLogToMicroSd(context, "SPH_Autoresume.txt", logTms, 
				StringUtils.formatDateLinedTms(logTms * 1000) + 
				";FAIL - Session has been correctly reset!", false);
	}

	public static void killAppSecondaryProcesses(Context context) {
		// Scans every running service by class name and stops each TrainingRecordingService found
		// through its component; i tracks the loop position, so services.get(i) is the same entry
		// as service.
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		final List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
		int i = 0;
		for (ActivityManager.RunningServiceInfo service : services) {
			if (TrainingRecordingService.class.getName().equals(service.service.getClassName())) {
				// Trovato uno zombie service! Fermalo!
				Log.w(TAG, "Found a zombie service! Stopping it...");
				context.stopService(new Intent().setComponent(services.get(i).service));
			}
			i++;
		}
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The four notification IDs below are cancelled whether or not a service was found.
		mNotificationManager.cancel(1245698321);
		mNotificationManager.cancel(1241597842);
		mNotificationManager.cancel(1569874563);
		mNotificationManager.cancel(1563467984);
	}
	
	public static int getCurrentBatteryLevel(Context context) {
		// Registering a null receiver for ACTION_BATTERY_CHANGED returns the last sticky battery
		// broadcast without keeping a listener.
		Intent batteryBroadcastIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		double batteryLevel = batteryBroadcastIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		double batteryScale = batteryBroadcastIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		double batteryPct = -1.0;
		if (batteryLevel >= 0 && batteryScale > 0) {
			batteryPct = batteryLevel / batteryScale;
		}
		// Returns the floor of the percentage, e.g. level 57 of scale 100 gives 57 and level 199
		// of scale 200 gives 99; if the level is missing or the scale is not positive, it returns
		// -100.
		int batteryPctAsInt = (batteryPct < 0) ? -100 : (int) Math.round(Math.floor(100 * batteryLevel / batteryScale));
		Log.d(TAG, "Battery level: " + batteryPctAsInt);
		
		return batteryPctAsInt;
	}
    /**
     * Utils for device identification
     */
    
    public static String getDeviceName(Context context) {
        // If the model string already begins with the manufacturer, only the model is returned,
        // upper-cased in the current locale. Otherwise the upper-cased manufacturer and the
        // unchanged model are joined by a space, e.g. "acme" and "X1" give "ACME X1".
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
        	return model.toUpperCase(context.getResources().getConfiguration().locale);
        } 
        return manufacturer.toUpperCase(context.getResources().getConfiguration().locale) + " " + model;
    }
    
    /**
     * Returns null, after printing the stack trace, if the package manager does not know this
     * app's own package name, so callers must handle null.
     */
    public static PackageInfo getPackageInfo(Context context){
    	PackageInfo pi = null;
        try {
                pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
        } 
        return pi;
    }
    
    /**
     * Builds one multi-line report: a header line, then a label and a Build value on each line. It
     * reads nothing from a Context, so it needs no arguments.
     */
    public static String getDeviceSpecs() {
        String sb = "" + 
        "Device Specifications:" +
        "\nBoard: " + Build.BOARD + 
        "\nBootloader: " + Build.BOOTLOADER + 
        "\nBrand: " + Build.BRAND + 
        "\nCPU_ABI: " + Build.CPU_ABI + 
        "\nCPU_ABI2: " + Build.CPU_ABI2 + 
        "\nDevice: " + Build.DEVICE + 
        "\nDisplay: " + Build.DISPLAY + 
        "\nFingerprint: " + Build.FINGERPRINT + 
        "\nHw: " + Build.HARDWARE + 
        "\nHost: " + Build.HOST + 
        "\nId: " + Build.ID +
        "\nManufacturer: " + Build.MANUFACTURER +
        "\nModel: " + Build.MODEL + 
        "\nProduct: " + Build.PRODUCT +
        "\nSerial: " + Build.SERIAL + 
        "\nTags: " + Build.TAGS + 
        "\nTime: " + Build.TIME +
        "\nType: " + Build.TYPE + 
        "\nUser: " + Build.USER;
        
        return sb;
    }
}
