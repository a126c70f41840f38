/*
 * Synchronization helpers. Previews are requested only when their PNG is absent locally, and ids
 * are mapped between local -1 and remote 0. A wheel circumference round-trips through a PHP-style
 * serialized array. Upload and download state lives in preference flags and counters.
 */
package ch.bribedex.sphcycling.util;

import android.content.Context;
import android.os.Environment;

import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.content.TDTrainerProviderUtils;

import java.io.File;

public class SyncUtils {

    public static final String TAG = "SPH." + SyncUtils.class.getSimpleName();

    public static void downloadPathPreviewIfNeeded(Context context, long pathId) {
        if(pathId != -1) { // If the path is valid
            String currentPreviewPath = "/data/ch.bribedex.sphcycling/files/pathPreviewSmall_" + pathId + ".png";
            File filePreview = new File(Environment.getDataDirectory(), currentPreviewPath);
            // The file name embeds the id, so each path has its own cached preview, and this
            // existence check keeps an already stored preview from being fetched again.
            if (!filePreview.exists()) {
                TDTrainerProviderUtils.Factory.get(context).pathPreviewSync(context, pathId);
            }
        }
    }

    public static void downloadSessionPreviewIfNeeded(Context context, long sessionId) {
        if(sessionId != -1) { // If the session is valid
            String currentPreviewSmallPath = "/data/ch.bribedex.sphcycling/files/sessionPreviewSmall_" + sessionId + ".png";
            File fileSmallPreview = new File(Environment.getDataDirectory(), currentPreviewSmallPath);
            // Same check as for paths, keyed by the session id.
            if (!fileSmallPreview.exists()) {
                TDTrainerProviderUtils.Factory.get(context).sessionPreviewSync(context, sessionId);
            }
        }
    }

    /**
     * Remote 0 means no object and becomes the local -1, while other values pass through
     * unchanged: 0 gives -1 and 42 stays 42. encodeLocalId below is the inverse.
     */
    public static long decodeRemoteId(long remoteValue) {
        return remoteValue == 0 ? -1L : remoteValue;
    }

    public static long encodeLocalId(long localId) {
        return localId == -1L ? 0 : localId;
    }

    public static String serializeAdditionalParamsForEquipment(float wheelCircumference) {
        // Rounds to two decimals, and the s: length is the character count of that text. If
        // rounding yields 2.1, the result is a:1:{s:18:"WheelCircumference";s:3:"2.1";}.
        String wcstr = String.valueOf(NumericUtils.round(wheelCircumference, 2));
        String wcstrLen = String.valueOf(wcstr.length());
        return "a:1:{s:18:\"WheelCircumference\";s:"+wcstrLen+":\""+wcstr+"\";}";
    }

    public static float deserializeAdditionalParamsForEquipment(String serializedParms) {
        float retVal = 0;
        if(!serializedParms.isEmpty()) {
            // Relies on the layout written above: splitting that example on ':' leaves "2.1";} at
            // index 6, and cutting at ';' and dropping quotes leaves 2.1. An empty string yields
            // 0.
            String lev1 = serializedParms.split(":")[6];
            String lev2 = lev1.split(";")[0];
            String lev3 = lev2.replace("\"", "");
            retVal = Float.parseFloat(lev3);
        }
        return retVal;
    }

    public static boolean isSyncUploadRunning(Context context) {
        return PrefUtils.getBoolean(context, R.string.flag_app_is_synchronizing_upl_key, false);
    }

    public static boolean isSyncDownloadRunning(Context context) {
        return PrefUtils.getBoolean(context, R.string.flag_app_is_synchronizing_dwl_key, false);
    }

    // whois indicates if it is upl(True) or dwl(false)
    public static boolean isSyncActiveAndValid(Context context, boolean whois) {
        // A forced stop is consumed here, clearing itself and both running flags, and a missing
        // network also clears both running flags; both cases return false. Otherwise the running
        // flag for the requested direction is returned.
        boolean retVal = false;
        if(PrefUtils.getBoolean(context, R.string.flag_app_is_synchro_forced_stop_key, false)) {
            PrefUtils.setBoolean(context, R.string.flag_app_is_synchro_forced_stop_key, false);
            PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_dwl_key, false);
            PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_upl_key, false);
        } else if (!SystemUtils.isGenericNetworkConnected(context)) {
            PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_dwl_key, false);
            PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_upl_key, false);
        } else if ((whois == true && PrefUtils.getBoolean(context, R.string.flag_app_is_synchronizing_upl_key, false)) ||
                   (whois == false && PrefUtils.getBoolean(context, R.string.flag_app_is_synchronizing_dwl_key, false))){
            retVal = true;
        }
        return retVal;
    }

    public static void signalSyncUplOperationCompleted(Context context, String operationUri, int syncedItemsId) {
        // Read-modify-write of the stored upload counter: 5 stored plus 3 synced items stores 8.
        // The download variant below does the same on its own counter.
        int progressVal = PrefUtils.getInt(context, R.string.counter_synchro_upl_progress_key, 0);
        PrefUtils.setInt(context, R.string.counter_synchro_upl_progress_key, progressVal + syncedItemsId);
    }

    public static void signalSyncDwlOperationCompleted(Context context, String operationUri, int syncedItemsId) {
        int progressVal = PrefUtils.getInt(context, R.string.counter_synchro_dwl_progress_key, 0);
        PrefUtils.setInt(context, R.string.counter_synchro_dwl_progress_key, progressVal + syncedItemsId);
    }
}
