/*
 * Builds the request URLs the app sends to its REST server, as plain strings. The constants are
 * String.format templates that all start from REST_BASE_URI, and each static method fills one
 * template. The username slot is read from preferences via PrefUtils, and download-all queries
 * take a per-type last-remote-update timestamp from preferences. The login and version-check URLs
 * take the app version from the installed package, trimmed and URL-encoded by getAppVersion, and
 * the version check also sends device details. The methods keep no state of their own, so they can
 * be called in any order.
 */
package ch.bribedex.sphcycling.io.rest;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import ch.bribedex.sphcycling.Log;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.util.NumericUtils;
import ch.bribedex.sphcycling.util.PrefUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/*
 * NB: This class' methods don't care about PREM / BASIC subs, so all the
 * check about them has to be made before using the EndPoint, in particular when generating UPLOAD endpoints.
 */
public class EndPoints {
    /**
     * Log tag used by generateLoginEndpoint when it logs the version it sends.
     */
    public static final String TAG = "SPH." + EndPoints.class.getSimpleName();

    // region BASE REST URL
    // The system properties "sphcycling.portal" and "sphcycling.maps" point the app at other servers.
    public static final String REST_BASE_URI = System.getProperty("sphcycling.portal", "https://www.rider-portal.example/sport/en/api/1");
    public static final String MAPS_BASE_URI = System.getProperty("sphcycling.maps", "https://maps.googleapis.com");
    // endregion

    // region REST METHODS
    public static final String REST_API_AVATAR = REST_BASE_URI + "/%s/avatar";
    /**
     * Six %s slots filled in this order by generateCheckAppVersionEndpoint: app version, OS type,
     * OS release, manufacturer, model, device id.
     */
    public static final String REST_API_CHECKAPPVERSION = REST_BASE_URI + "/checkversion?app_version=%s&os_type=%s&os_version=%s&device_brand=%s&device_model=%s&device_id=%s";
    /**
     * The %d slot takes the smallest of the stored last-remote-update timestamps, computed in
     * generateCheckUpdatesEndPoint.
     */
    public static final String REST_API_CHECKUPDATES = REST_BASE_URI + "/%s/updates/%d";

    /**
     * Same text as REST_API_EQUIPMENTSINGLEDOWNLOAD; the URL alone does not tell the two calls
     * apart.
     */
    public static final String REST_API_EQUIPMENTSINGLEDELETE = REST_BASE_URI + "/%s/objects/equipment/%d";
    public static final String REST_API_EQUIPMENTALLUPLOAD = REST_BASE_URI + "/%s/objects/equipment";
    public static final String REST_API_EQUIPMENTSINGLEDOWNLOAD = REST_BASE_URI + "/%s/objects/equipment/%d";
    /**
     * start_time is filled with the stored equipment timestamp, which defaults to 0 when none is
     * saved, so the query then asks for everything.
     */
    public static final String REST_API_EQUIPMENTALLDOWNLOAD = REST_BASE_URI + "/%s/objects/equipment?start_time=%d";

    /**
     * Twelve %s slots: username first, then eleven values that generateUploadLastPositionEndpoint
     * turns into strings before formatting, which is why none of them is %d.
     */
    public static final String REST_API_LASTPOSITIONUPLOAD = REST_BASE_URI + "/%s/location?recording=%s&lat=%s&lon=%s&hr=%s&speed=%s&power=%s&cadence=%s&distance=%s&time_total=%s&altitude=%s&speed_avg=%s";

    public static final String REST_API_LOGIN = REST_BASE_URI + "/login?android_mode=1&app_version=%s";

    public static final String REST_API_NERBYUSER = REST_BASE_URI + "/%s/nearbyusers?lat=%s&lng=%s";

    public static final String REST_API_PATHSINGLEDELETE = REST_BASE_URI + "/%s/objects/path/%d";
    public static final String REST_API_PATHALLUPLOAD = REST_BASE_URI + "/%s/objects/path";
    public static final String REST_API_PATHSINGLEDOWNLOAD = REST_BASE_URI + "/%s/objects/path/%d";
    public static final String REST_API_PATHALLDOWNLOAD = REST_BASE_URI + "/%s/objects/path?start_time=%d";

    public static final String REST_API_PROFILE = REST_BASE_URI + "/%s/profile";

    public static final String REST_API_REGISTER = REST_BASE_URI + "/register";

    public static final String REST_API_SESSIONSINGLEDELETE = REST_BASE_URI + "/%s/objects/session/%d";
    public static final String REST_API_SESSIONALLUPLOAD = REST_BASE_URI + "/%s/objects/session";
    /**
     * verbose=1 asks for the full session and verbose=0 only for its heads;
     * generateDownloadSingleSessionEndpoint picks between the two.
     */
    public static final String REST_API_SESSIONSINGLEFULLDOWNLOAD = REST_BASE_URI + "/%s/objects/session/%d?verbose=1";
    public static final String REST_API_SESSIONSINGLEJUSTHEADSDOWNLOAD = REST_BASE_URI + "/%s/objects/session/%d?verbose=0";
    public static final String REST_API_SESSIONALLDOWNLOAD = REST_BASE_URI + "/%s/objects/session?start_time=%d&verbose=1";
    public static final String REST_API_SESSIONALLJUSTHEADSDOWNLOAD = REST_BASE_URI + "/%s/objects/session?start_time=%d&verbose=0";

    public static final String REST_API_SESSIONMODELSINGLEDELETE = REST_BASE_URI + "/%s/objects/sessionModel/%d";
    public static final String REST_API_SESSIONMODELALLUPLOAD = REST_BASE_URI + "/%s/objects/sessionModel";
    public static final String REST_API_SESSIONMODELALLDOWNLOAD = REST_BASE_URI + "/%s/objects/sessionModel?start_time=%d";

    /**
     * Both ids in the share templates go into %s, so a long passed by the caller is printed as
     * plain decimal digits; the destination address is placed as given.
     */
    public static final String REST_API_SHARESESSION = REST_BASE_URI + "/%s/share/session/%s?email_dest=%s";
    public static final String REST_API_SHAREPATH = REST_BASE_URI + "/%s/share/path/%s?email_dest=%s";

    public static final String REST_API_STATISTIC = REST_BASE_URI + "/%s/stats";

    public static final String REST_API_SUBSESSIONMODELSINGLEDELETE = REST_BASE_URI + "/%s/objects/subsessionModel/%d";
    public static final String REST_API_SUBSESSIONMODELALLUPLOAD = REST_BASE_URI + "/%s/objects/subsessionModel";
    public static final String REST_API_SUBSESSIONMODELALLDOWNLOAD = REST_BASE_URI + "/%s/objects/subsessionModel?start_time=%d";

    public static final String REST_API_TESTSINGLEDELETE = REST_BASE_URI + "/%s/objects/test/%d";
    public static final String REST_API_TESTALLUPLOAD = REST_BASE_URI + "/%s/objects/test";
    public static final String REST_API_TESTALLDOWNLOAD = REST_BASE_URI + "/%s/objects/test?start_time=%d";

    public static final String REST_API_WEBSITEMAILREQUPLOAD = REST_BASE_URI + "/%s/premium";
    // endregion

    // region GENERIC RETURN ENDPOINT METHODS
    public static String getUserEndPoint(Context context, String endPoint) {

        // Fills only the first slot with the stored username, or with "" when none is saved, which
        // leaves an empty path segment, e.g. "/%s/profile" becomes "//profile" after the base.
        // Templates with a further %d slot need one of the overloads below.
        return String.format(
                endPoint,
                PrefUtils.getString(context, R.string.settings_profile_account_username_key, ""));
    }

    public static String getUserEndPoint(Context context, String endPoint, long lastId) {

        // Appends its own "?start_id=%d", so pass only templates that have no query string yet;
        // otherwise the URL would contain a second '?'.
        return String.format(
                endPoint + "?start_id=%d",
                PrefUtils.getString(context, R.string.settings_profile_account_username_key, ""),
                lastId);
    }

    /**
     * Example: REST_API_PROFILE, user "rider1", lastId 40, count 20 gives
     * ".../rider1/profile?start_id=40&row_limit=20".
     */
    public static String getUserEndPoint(Context context, String endPoint, long lastId, int count) {

        return String.format(
                endPoint + "?start_id=%d&row_limit=%d",
                PrefUtils.getString(context, R.string.settings_profile_account_username_key, ""),
                lastId,
                count);
    }

    /**
     * The id fills the template's first slot. A template that starts with the username %s would
     * get the id there, and a later %d left without an argument makes String.format throw
     * MissingFormatArgumentException.
     */
    public static String getIdEndPoint(Context context, String endPoint, long id) {

        return String.format(
                endPoint,
                id);
    }

    /**
     * The arguments fill the slots in order: id first, then lastId into the appended start_id.
     */
    public static String getIdEndPoint(Context context, String endPoint, long id, long lastId) {

        return String.format(
                endPoint + "?start_id=%d",
                id,
                lastId);
    }

    /**
     * Same rule as above, with count filling the appended row_limit.
     */
    public static String getIdEndPoint(Context context, String endPoint, long id, long lastId, int count) {

        return String.format(
                endPoint + "?start_id=%d&row_limit=%d",
                id,
                lastId,
                count);
    }
    // endregion

    // region LOGIN AND REGISTER RELATED METHODS
    // Login endpoint
    public static String generateLoginEndpoint(Context context) {

        // The version comes back already URL-encoded, or "" if encoding failed.
        final String app_version = EndPoints.getAppVersion(context);
        Log.i(TAG, "Checking app version: " + app_version);

        final String endPoint = REST_API_LOGIN;
        // The single %s in REST_API_LOGIN receives the version; android_mode=1 is fixed in the
        // template.
        final String rValue = String.format(endPoint, app_version);

        return rValue;
    }

    // Check app updates endpoint
    public static String generateCheckAppVersionEndpoint(Context context) {

        final String endPoint = REST_API_CHECKAPPVERSION;

        final String app_version = EndPoints.getAppVersion(context);
        final String os_type = "1";
        final String os_version = Build.VERSION.RELEASE;
        final String device_brand = Build.MANUFACTURER;
        final String device_model = Build.MODEL;
        // The device id and the build values may contain spaces or symbols, so they are
        // URL-encoded below.
        final String device_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        // Stays "" only if the catch below runs. UTF-8 is a charset every Java platform must
        // support, so in practice the formatted URL is returned.
        String rValue = "";

        // Encode the params that could come in with weird characters
        try {
            // app_version is passed without encoding because getAppVersion has already encoded it;
            // encoding it twice would turn any '%' into "%25".
            rValue = String.format(
                    endPoint,
                    app_version,
                    URLEncoder.encode(os_type, "UTF-8"),
                    URLEncoder.encode(os_version, "UTF-8"),
                    URLEncoder.encode(device_brand, "UTF-8"),
                    URLEncoder.encode(device_model, "UTF-8"),
                    URLEncoder.encode(device_id, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }


        return rValue;
    }

    // Check any updated remote data, starting from the oldest of the latest remote updates
    public static String generateCheckUpdatesEndPoint(Context context) {

        final String endPoint = REST_API_CHECKUPDATES;

        // A timestamp that was never saved defaults to 0. Equipment's timestamp is not among these
        // five, so it never lowers the result.
        long[] latest_updates = new long[5];
        latest_updates[0] = PrefUtils.getLong(context, R.string.latest_remote_update_test, 0);
        latest_updates[1] = PrefUtils.getLong(context, R.string.latest_remote_update_path, 0);
        latest_updates[2] = PrefUtils.getLong(context, R.string.latest_remote_update_subsessionmodel, 0);
        latest_updates[3] = PrefUtils.getLong(context, R.string.latest_remote_update_sessionmodel, 0);
        latest_updates[4] = PrefUtils.getLong(context, R.string.latest_remote_update_session, 0);

        // The smallest value makes the server report anything newer than the least recently synced
        // type. Example: {1200, 900, 0, 1500, 1100} gives 0, so every update is checked.
        final long older_last_update = NumericUtils.findArrayMin(latest_updates);

        // The username goes into %s and the minimum timestamp, a long, into %d.
        return String.format(endPoint, PrefUtils.getString(context, R.string.settings_profile_account_username_key, ""), older_last_update);
    }

    // endregion

    // region SESSIONS (+Models) RELATED METHODS
    // Delete one session
    public static String generateDeleteSingleSessionEndpoint(Context context, long remoteLogId) {

        final String endPoint = REST_API_SESSIONSINGLEDELETE;

        // remoteLogId must be the server-side id, since it is placed straight into the path.
        final String rValue = String.format(endPoint, PrefUtils.getString(context, R.string.settings_profile_account_username_key, ""), remoteLogId);

        return rValue;
    }

    // Upload 'all' new un-uploaded sessions
    public static String generateUploadAllSessionEndpoint(Context context) {

        final String endPoint = REST_API_SESSIONALLUPLOAD;

        return String.format(endPoint, PrefUtils.getString(context, R.string.settings_profile_account_username_key, ""));
    }

    // Download all sessions
    public static String generateDownloadAllSessionEndpoint(Context context) {

        final String endPoint = REST_API_SESSIONALLDOWNLOAD;

        // start_time comes from the stored session timestamp, so only sessions changed since the
        // last sync are requested; with none stored it is 0 and the whole list is requested.
        return String.format(
                endPoint,
                PrefUtils.getString(context, R.string.settings_profile_account_username_key, ""),
                PrefUtils.getLong(context, R.string.latest_remote_update_session, 0));
    }

    public static String generateDownloadAllSessionJustHeadsEndpoint(Context context) {

        final String endPoint = REST_API_SESSIONALLJUSTHEADSDOWNLOAD;

        // Same query as the full download, but verbose=0 returns session heads only.
        return String.format(
                endPoint,
                PrefUtils.getString(context, R.string.settings_profile_account_username_key, ""),
                PrefUtils.getLong(context, R.string.latest_remote_update_session, 0));
    }

    // Download one session (with details or not)
    public static String generateDownloadSingleSessionEndpoint(Context context, long remoteLogId, boolean justHeads) {
        // Full details are the default; justHeads switches to the verbose=0 template, and both
        // take the same two arguments.
        String endPoint = REST_API_SESSIONSINGLEFULLDOWNLOAD;
        if (justHeads) {
            endPoint = REST_API_SESSIONSINGLEJUSTHEADSDOWNLOAD;
        }

        return String.format(
                endPoint,
                PrefUtils.getString(context, R.string.settings_profile_account_username_key, ""),
                remoteLogId);
    }

    // Delete one sessionModel
    public static String generateDeleteSingleSessionModelEndpoint(Context context, long remoteSessionModelId) {

        final String endPoint = REST_API_SESSIONMODELSINGLEDELETE;

        return String.format(endPoint, PrefUtils.getString(context, R.string.settings_profile_account_username_key, ""), remoteSessionModelId);
    }

    // Upload 'all' new un-uploaded sessionModels
    public static String generateUploadAllSessionModelEndpoint(Context context) {

        final String endPoint = REST_API_SESSIONMODELALLUPLOAD;

        return String.format(endPoint, PrefUtils.getString(context, R.string.settings_profile_account_username_key, ""));
    }

    // Download all sessionModels
    public static String generateDownloadAllSessionModelEndpoint(Context context) {

        final String endPoint = REST_API_SESSIONMODELALLDOWNLOAD;

        // Uses the session-model timestamp, which is kept apart from the session timestamp, so
        // each type resumes from its own sync point.
        return String.format(
                endPoint,
                PrefUtils.getString(context, R.string.settings_profile_account_username_key, ""),
                PrefUtils.getLong(context, R.string.latest_remote_update_sessionmodel, 0));
    }

    // Upload all updated subsessionModels
    public static String generateUploadAllSubsessionModelEndpoint(Context context) {

        final String endPoint = REST_API_SUBSESSIONMODELALLUPLOAD;

        return String.format(endPoint, PrefUtils.getString(context, R.string.settings_profile_account_username_key, ""));
    }

    // Download all subsessionModels
    public static String generateDownloadAllSubsessionModelEndpoint(Context context) {

        final String endPoint = REST_API_SUBSESSIONMODELALLDOWNLOAD;

        // Uses the subsession-model timestamp in the same way.
        return String.format(
                endPoint,
                PrefUtils.getString(context, R.string.settings_profile_account_username_key, ""),
                PrefUtils.getLong(context, R.string.latest_remote_update_subsessionmodel, 0));
    }

    // Delete one subsessionModel
    public static String generateDeleteSingleSubsessionModelEndpoint(Context context, long remoteSubsessionModelId) {

        final String endPoint = REST_API_SUBSESSIONMODELSINGLEDELETE;

        return String.format(endPoint, PrefUtils.getString(context, R.string.settings_profile_account_username_key, ""), remoteSubsessionModelId);
    }
    // endregion

    // region PATH RELATED METHODS
    // Delete *one* logged Path
    public static String generateDeleteSinglePathEndpoint(Context context, long remotePathId) {

        final String endPoint = REST_API_PATHSINGLEDELETE;

        // The path id goes into %d after the username.
        return String.format(endPoint, PrefUtils.getString(context, R.string.settings_profile_account_username_key, ""), remotePathId);
    }

    // Upload *all* new Path
    public static String generateUploadAllPathEndpoint(Context context) {

        final String endPoint = REST_API_PATHALLUPLOAD;

        return String.format(endPoint, PrefUtils.getString(context, R.string.settings_profile_account_username_key, ""));
    }

    // Download all Path
    public static String generateDownloadAllPathEndpoint(Context context) {

        final String endPoint = REST_API_PATHALLDOWNLOAD;

        // Uses the path timestamp; with none stored, start_time is 0.
        return String.format(
                endPoint,
                PrefUtils.getString(context, R.string.settings_profile_account_username_key, ""),
                PrefUtils.getLong(context, R.string.latest_remote_update_path, 0));
    }

    // Download one single Path
    public static String generateDownloadSinglePathEndpoint(Context context, long remotePathId) {

        final String endPoint = REST_API_PATHSINGLEDOWNLOAD;

        // The path download template has the same text as the path delete template.
        final String rValue = String.format(endPoint, PrefUtils.getString(context, R.string.settings_profile_account_username_key, ""), remotePathId);

        return rValue;
    }
    // endregion

    // region TEST RELATED METHODS
    // Delete one logged Test
    public static String generateDeleteSingleTestEndpoint(Context context, long remoteTestId) {

        final String endPoint = REST_API_TESTSINGLEDELETE;

        return String.format(endPoint, PrefUtils.getString(context, R.string.settings_profile_account_username_key, ""), remoteTestId);
    }

    // Uploads 'all' new (un-uploaded) Test
    public static String generateUploadAllTestEndpoint(Context context) {

        final String endPoint = REST_API_TESTALLUPLOAD;

        return String.format(endPoint, PrefUtils.getString(context, R.string.settings_profile_account_username_key, ""));
    }

    // Download all Test
    public static String generateDownloadAllTestEndpoint(Context context) {

        final String endPoint = REST_API_TESTALLDOWNLOAD;

        // Uses the test timestamp; with none stored, start_time is 0.
        return String.format(
                endPoint,
                PrefUtils.getString(context, R.string.settings_profile_account_username_key, ""),
                PrefUtils.getLong(context, R.string.latest_remote_update_test, 0));
    }
    // endregion

    // region EQUIPMENT RELATED METHODS
    // Delete one logged Equipment
    public static String generateDeleteSingleEquipmentEndpoint(Context context, long remoteEquipmentId) {

        final String endPoint = REST_API_EQUIPMENTSINGLEDELETE;

        return String.format(endPoint, PrefUtils.getString(context, R.string.settings_profile_account_username_key, ""), remoteEquipmentId);
    }

    // Uploads 'all' new Equipment
    public static String generateUploadAllEquipmentEndpoint(Context context) {

        final String endPoint = REST_API_EQUIPMENTALLUPLOAD;

        return String.format(endPoint, PrefUtils.getString(context, R.string.settings_profile_account_username_key, ""));
    }

    // Download all Equipments
    public static String generateDownloadAllEquipmentEndpoint(Context context) {

        final String endPoint = REST_API_EQUIPMENTALLDOWNLOAD;

        // Uses the equipment timestamp, which generateCheckUpdatesEndPoint does not read.
        return String.format(
                endPoint,
                PrefUtils.getString(context, R.string.settings_profile_account_username_key, ""),
                PrefUtils.getLong(context, R.string.latest_remote_update_equipment, 0));
    }

    // Download one single Equipment
    public static String generateDownloadSingleEquipmentEndpoint(Context context, long remoteEquipmentId) {

        final String endPoint = REST_API_EQUIPMENTSINGLEDOWNLOAD;

        // The equipment id goes into %d after the username.
        return String.format(endPoint, PrefUtils.getString(context, R.string.settings_profile_account_username_key, ""), remoteEquipmentId);
    }
    // endregion

    // region POSITIONING RELATED METHODS
    // Upload the last position and parameters
    public static String generateUploadLastPositionEndpoint(Context context, boolean rec, double lat, double lon, int hr, float speed, float power, int cadence, float dist, int time, int alt, float speed_avg) {

        final String endPoint = REST_API_LASTPOSITIONUPLOAD;

        // The server receives the recording flag as "1" or "0", not "true" or "false".
        String recording = rec ? "1" : "0";
        // The comma replacement keeps '.' as the decimal separator in every coordinate and
        // measure. String.valueOf may give scientific notation for small or large values, e.g.
        // 0.0005f prints as "5.0E-4".
        String latitude = String.valueOf(lat).replaceAll(",", ".");
        String longitude = String.valueOf(lon).replaceAll(",", ".");
        // Integer values need no separator handling and are sent as plain digits.
        String heartrate = String.valueOf(hr);
        String kmh = String.valueOf(speed).replaceAll(",", ".");
        String watt = String.valueOf(power).replaceAll(",", ".");
        String cad = String.valueOf(cadence);
        String distance = String.valueOf(dist).replaceAll(",", ".");
        String timeTotal = String.valueOf(time);
        String altitude = String.valueOf(alt);
        String speedAverage = String.valueOf(speed_avg).replaceAll(",", ".");

        // The argument order must match the slot order in REST_API_LASTPOSITIONUPLOAD exactly,
        // because every slot is %s and a swap would not raise an error.
        final String rValue = String.format(endPoint,
                PrefUtils.getString(context, R.string.settings_profile_account_username_key, ""),
                recording,
                latitude,
                longitude,
                heartrate,
                kmh,
                watt,
                cad,
                distance,
                timeTotal,
                altitude,
                speedAverage);

        return rValue;
    }
    // endregion

    // region STATS RELATED METHODS
    // Download the profile stats

    public static String generateDownloadAllStatisticEndpoint(Context context) {

        final String endPoint = REST_API_STATISTIC;

        // Only the username is needed; the stats request carries no start time.
        return String.format(endPoint, PrefUtils.getString(context, R.string.settings_profile_account_username_key, ""));
    }
    // endregion

    // region NEARBY USERS RELATED METHODS
    // Get the nearby users
    public static String generateDownloadAllNearbyUserEndpoint(Context context, double lat, double lon) {

        final String endPoint = REST_API_NERBYUSER;

        // Necessary to encode these parameters (which could have commas as separators...)
        String latitude = String.valueOf(lat).replaceAll(",", ".");
        // Both coordinates use the same '.'-separator handling as the last-position upload.
        String longitude = String.valueOf(lon).replaceAll(",", ".");

        return String.format(endPoint, PrefUtils.getString(context, R.string.settings_profile_account_username_key, ""), latitude, longitude);
    }
    // endregion

    // region SHARE RELATED METHODS
    public static String generateShareSessionEndpoint(Context context, long remoteLogId, String send_address) {

        final String endPoint = REST_API_SHARESESSION;

        // remoteLogId fills the second %s and send_address fills email_dest.
        return String.format(endPoint, PrefUtils.getString(context, R.string.settings_profile_account_username_key, ""), remoteLogId, send_address);
    }

    public static String generateSharePathEndpoint(Context context, long remoteLogId, String send_address) {

        final String endPoint = REST_API_SHAREPATH;

        // Same argument layout as the session share, on the path template.
        return String.format(endPoint, PrefUtils.getString(context, R.string.settings_profile_account_username_key, ""), remoteLogId, send_address);
    }
    // endregion

    // region PREMIUM RELATED METHODS
    public static String generateWebsiteEmailRequestEndpoint(Context context) {

        final String endPoint = REST_API_WEBSITEMAILREQUPLOAD;

        // Only the username slot is filled.
        return String.format(endPoint, PrefUtils.getString(context, R.string.settings_profile_account_username_key, ""));
    }
    // endregion

    // region OTHER HELPERS

    // The <version_name> could end with a letter (i.e. "3.0X"): when it contains a letter, its last char is dropped
    private static String getAppVersion(Context context) {
        // versionName is the human-readable version string of the installed package, read through
        // getPackageInfo.
        String version = EndPoints.getPackageInfo(context).versionName;

        // The regex matches a letter anywhere, but only the last character is dropped: "3.0X"
        // becomes "3.0", "3.0beta" becomes "3.0bet", and "v3.0" becomes "v3.".
        if (version.matches(".*[a-zA-Z].*"))
            version = version.substring(0, version.length() - 1);

        // URL-encode the param
        try {
            // Encodes characters that are not URL-safe, e.g. a space becomes '+'. If encoding
            // throws, the version sent is "".
            version = URLEncoder.encode(version, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            version = "";
        }

        return version;
    }

    private static PackageInfo getPackageInfo(Context context) {

        PackageInfo pi = null;

        try {
            // Looks up this app's own package; of the returned data only versionName is read. On
            // NameNotFoundException pi stays null.
            pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return pi;
    }
    // endregion

}
