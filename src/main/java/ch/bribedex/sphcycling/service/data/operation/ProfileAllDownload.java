/*
 * Fetches the signed-in user's profile and app settings from the server with HTTP Basic
 * credentials and writes them into shared preferences. execute first checks either the sync state
 * (when the request marks it part of a flow) or plain network connectivity. It then calls
 * downloadProfile, which builds and authenticates the client resource, calls the wrapped download
 * and hands the profile to saveProfile. saveProfile compares the stored and new account levels
 * before overwriting the stored fields, so the level-change flag is judged against the previous
 * value. The caller gets a single boolean under the profileResult key.
 */
package ch.bribedex.sphcycling.service.data.operation;

import android.content.Context;
import android.os.Bundle;

import ch.bribedex.sphcycling.Log;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.io.rest.EndPoints;
import ch.bribedex.sphcycling.io.rest.api.ProfileResource;
import ch.bribedex.sphcycling.io.rest.model.ProfileDownloadResponse;
import ch.bribedex.sphcycling.io.rest.model.ProfileRest;
import ch.bribedex.sphcycling.util.PrefUtils;
import ch.bribedex.sphcycling.util.StringUtils;
import ch.bribedex.sphcycling.util.SyncUtils;
import ch.bribedex.sphcycling.util.SystemUtils;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;

import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
import org.restlet.resource.ClientResource;

/*
 * Operation for downloading Profile and Settings from the SPH server.
 */
public class ProfileAllDownload implements RequestService.Operation {
    public static final String TAG = "SPH." + ProfileAllDownload.class.getSimpleName();
    /**
     * Request key read as a boolean by execute; when true, the sync-state check replaces the plain
     * network check.
     */
    public final static String PART_OF_FLOW_PARAM = "partOfFlow";

    /**
     * Result bundle, recreated on each execute call and returned by it.
     */
    private Bundle bundle;

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException {
        boolean partOfFlow;
        this.bundle = new Bundle();
        // The result defaults to true; both early returns below leave it so, and only a false from
        // downloadProfile sets it to false.
        bundle.putBoolean("ch.bribedex.sphcycling.extra.profileResult", true);

        partOfFlow = request.getBoolean(PART_OF_FLOW_PARAM);
        if (partOfFlow) {
            // Inside a flow the shared sync state decides whether to go on; the upload operation
            // passes true here where this passes false.
            if (!SyncUtils.isSyncActiveAndValid(context, false)) {
                Log.e(TAG, "Synchronization procedure aborted!");
                return bundle;
            }
        } else {
            // Check network availability
            if (!SystemUtils.isGenericNetworkConnected(context)) {
                Log.e(TAG, "Synchronization procedure aborted!");
                return bundle;
            }
        }
        Log.d(TAG, "---> Downloading Profile data...");
        // The completion signal below is sent whether or not the download succeeded, but not on
        // the two early-return paths above.
        if (!downloadProfile(context))
            bundle.putBoolean("ch.bribedex.sphcycling.extra.profileResult", false);

        // Synchronization of this module completed!
        SyncUtils.signalSyncUplOperationCompleted(context, ProfileAllDownload.class.getSimpleName(), 1);

        return bundle;
    }

    /**
     * Download new Profile data, if available, and store them to shared preferences.
     */
    private boolean downloadProfile(Context context) {
        // Stays false if wrapping, downloading, logging or saving throws, because the catch never
        // assigns it.
        boolean result = false;

        // Define profile REST API endpoint for a given user
        ClientResource cr = new ClientResource(EndPoints.getUserEndPoint(context,
                EndPoints.REST_API_PROFILE));

        // Retrieves the stored credentials
        String username = PrefUtils.getString(context, R.string.settings_profile_account_username_key, "");
        // Missing credentials default to empty strings, and the request is still sent with them.
        String password = PrefUtils.getString(context, R.string.settings_profile_account_password_key, "");

        // Check and set authentication
        ChallengeResponse authentication =
                new ChallengeResponse(ChallengeScheme.HTTP_BASIC, username, password);
        // The challenge is set before wrap so calls made through the proxy carry the Basic
        // credentials.
        cr.setChallengeResponse(authentication);

        try {
            // Define Profile REST API
            ProfileResource myProfile = cr.wrap(ProfileResource.class);

            // Get data from server
            ProfileDownloadResponse response = myProfile.download();
            Log.d(TAG, "---> New Profile data downloaded");
            // A null response or profile makes this line throw, which sends control to the catch
            // with result still false.
            Log.d(TAG, "Valori restituiti: " + response.getProfile().getUserId() + " | " +
                        response.getProfile().getUsername() + " | " + response.getProfile().getEmail() + " | " +
                        response.getProfile().getFirstName() + " | " + response.getProfile().getLastName() + " | " +
                        response.getProfile().getBirthDate() + " | " + response.getProfile().getWeight() + " | " +
                        response.getProfile().getHeight() + " | " + response.getProfile().getGender() + " | " +
                        response.getProfile().getMeasuringSystem() + " | " + response.getProfile().getCountry() + " | " +
                        response.getProfile().getAvatar() + " | " + response.getProfile().getAccountLevel() + " | " +
                        response.getProfile().getAccountExpire() + " | " +
                        response.getProfile().getSettingsTts() + " | " + response.getProfile().getSettingsTtsData() + " | " +
                        response.getProfile().getSettingsTachimeter() + " | " + response.getProfile().getSettingsAutoStop() + " | " +
                        response.getProfile().getSettingsAutoSync());

            // Store contents into shared preferences (existing values are replaced)
            result = saveProfile(context, response.getProfile());
        } catch (Exception e) {
            // Any failure clears both the download and upload synchronizing flags, ending the
            // whole sync state rather than just this step.
            PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_dwl_key, false);
            PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_upl_key, false);
            e.printStackTrace();
        } finally {
            // Runs on success and on failure, releasing the resource's connection either way.
            cr.release();
        }

        return result;
    }

    /**
     * Save Profile data to shared preferences.
     */
    private boolean saveProfile(Context context, ProfileRest profile) {
        Log.i(TAG, "---> Save downloaded Profile data to shared preferences...");

        // Notify any change on the account level
        int oldAccountLevel = PrefUtils.getInt(context,
                R.string.settings_profile_user_account_level_key, -1);
        // Read before the stored level is overwritten further down; with nothing stored the
        // default -1 makes any non-negative level count as raised.
        int newAccountLevel = profile.getAccountLevel();
        notifyAccountLevelChangesIfNeeded(context, oldAccountLevel, newAccountLevel);

        // Save data into shared preferences
        PrefUtils.setLong(context, R.string.settings_profile_user_id_key, profile.getUserId());
        PrefUtils.setString(context, R.string.settings_profile_account_username_key, profile.getUsername());
        PrefUtils.setString(context, R.string.settings_profile_account_email_key, profile.getEmail());
        PrefUtils.setString(context, R.string.settings_profile_user_firstname_key, profile.getFirstName());
        PrefUtils.setString(context, R.string.settings_profile_user_lastname_key, profile.getLastName());
        // The server date is year-month-day and is stored as day-month-year; the upload operation
        // converts it back.
        PrefUtils.setString(context, R.string.settings_profile_user_birthdate_key, StringUtils.formatDateYMDtoDMY(profile.getBirthDate()));
        PrefUtils.setFloat(context, R.string.settings_profile_user_weight_kg_key, profile.getWeight());
        PrefUtils.setInt(context, R.string.settings_profile_user_height_cm_key, profile.getHeight());
        // Stored as a boolean that is true only for server code 1; the upload maps true back to 1
        // and false to 2.
        PrefUtils.setBoolean(context, R.string.settings_profile_user_gender_key, profile.getGender() == 1);
        // The server value is 1-based and the stored one 0-based: server 2 is stored as 1, and the
        // upload adds the 1 back.
        PrefUtils.setInt(context, R.string.settings_profile_user_measure_units_key, profile.getMeasuringSystem() - 1);
        PrefUtils.setInt(context, R.string.settings_profile_user_nationality_id_key, profile.getCountry());
        PrefUtils.setString(context, R.string.settings_profile_user_avatar_url_key, profile.getAvatar());
        PrefUtils.setInt(context, R.string.settings_profile_user_account_level_key, newAccountLevel);
        PrefUtils.setLong(context, R.string.settings_profile_user_account_expire_key, profile.getAccountExpire());
        PrefUtils.setInt(context, R.string.voice_frequency_key, profile.getSettingsTts());
        // For these flags server value 1 becomes true and any other value false.
        PrefUtils.setBoolean(context, R.string.report_speed_key, profile.getSettingsTtsData() == 1);
        PrefUtils.setBoolean(context, R.string.settings_show_heart_in_tachimeter_key, profile.getSettingsTachimeter() == 1);
        PrefUtils.setBoolean(context, R.string.settings_auto_stop_enabled_key, profile.getSettingsAutoStop() == 1);
        PrefUtils.setBoolean(context, R.string.settings_auto_sync_enabled_key, profile.getSettingsAutoSync() == 1);

        // Always true; a failure in the setters would surface as an exception caught in
        // downloadProfile.
        return true;
    }

    /**
     * Flag an account level change in shared preferences (1 = raised, -1 = lowered).
     */
    private void notifyAccountLevelChangesIfNeeded(Context context, int oldAccountLevel, int newAccountLevel) {
        // Equal levels leave the flag untouched. Example: old 2, new 3 stores 1; old 3, new 1
        // stores -1.
        if (newAccountLevel > oldAccountLevel) {
            PrefUtils.setInt(context, R.string.synchro_account_level_changed_key, 1);
        } else if (newAccountLevel < oldAccountLevel) {
            PrefUtils.setInt(context, R.string.synchro_account_level_changed_key, -1);
        }
    }
}
