/*
 * Checks and controls the lifecycle of TrainingRecordingService for callers that hold a
 * TrainingRecordingServiceConnection. Whether the service runs is read from the system's
 * running-service list. When the service is not running or not bound, the stored recording session
 * ID is set back to -1.
 */
package ch.bribedex.sphcycling.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import ch.bribedex.sphcycling.Log;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.service.TrainingRecordingService;
import ch.bribedex.sphcycling.service.TrainingRecordingServiceConnection;

import java.util.List;

public class TrainingRecordingServiceConnectionUtils {
	private static final String TAG = "SPH." + TrainingRecordingServiceConnectionUtils.class.getSimpleName();
	
	private TrainingRecordingServiceConnectionUtils() {
		// Impedisce la creazione dell'oggetto
	}
	
	/**
	 * Matches by fully qualified class name across the running services and returns at the first
	 * match.
	 */
	public static boolean isRecordingServiceRunning(Context context) {
    	ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    	List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
    	for (ActivityManager.RunningServiceInfo service : services) {
    		ComponentName componentName = service.service;
    		String serviceName = componentName.getClassName();
    		if (TrainingRecordingService.class.getName().equals(serviceName)) {
    			Log.i(TAG, "Recording service already running...");
    			return true;
    		}
    	}
    	return false;
    }
    
	public static void stopRecording(
			Context context,
			TrainingRecordingServiceConnection trainingRecordingServiceConnection,
			boolean contextInvolved) 
	{
		TrainingRecordingService trainingRecordingService = 
				trainingRecordingServiceConnection.getServiceIfBound();
		
		// When the service is bound, the current session is ended; with contextInvolved false the
		// method returns before unbinding. If ending the session throws, the error is logged and
		// execution still reaches unbindAndStop.
		if (trainingRecordingService != null) {
			try {
				if (!contextInvolved) {
					// Without a report the connection is left bound
					trainingRecordingService.endCurrentSession();
					return;
				} else {
					trainingRecordingService.endCurrentSession();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "Unable to stop recording.");
			}
		} else {
			// Reset forzato dello stato di registrazione
			resetRecordingState(context);
		}
		trainingRecordingServiceConnection.unbindAndStop();
	}
	
	public static void startConnection(
			Context context,
			TrainingRecordingServiceConnection trainingRecordingServiceConnection) 
	{
		// Binding is attempted first; the running check then decides whether a stale session ID
		// must be cleared.
		trainingRecordingServiceConnection.bindIfStarted();
		if (!isRecordingServiceRunning(context)) {
			// Reset forzato dello stato di registrazione se il service non è attivo
			resetRecordingState(context);
		}
	}
	
	private static void resetRecordingState(Context context) {
		// Check if a recording session id is stored
		long recordingSessionId = PrefUtils.getLong(context, R.string.recording_session_id_key);
		if (recordingSessionId != -1) {
			PrefUtils.setLong(context, R.string.recording_session_id_key, -1);
		}
	}

}
