/*
 * Sends the locally stored profile and settings to the server as a reduced profile model,
 * reversing the download operation's mapping. execute aborts when the sync state is not valid.
 * Otherwise it calls uploadProfile, signals completion for this module on both outcomes, and sets
 * profileResult to true only on success. uploadProfile reads each field from shared preferences
 * and skips the network when every personal field is empty or zero; otherwise it posts with HTTP
 * Basic credentials. A confirmed success also clears the local profile-changed flag.
 */
package ch.bribedex.sphcycling.service.data.operation;

import android.content.Context;
import android.os.Bundle;

import ch.bribedex.sphcycling.Log;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.io.rest.EndPoints;
import ch.bribedex.sphcycling.io.rest.api.ProfileResource;
import ch.bribedex.sphcycling.io.rest.model.ProfileReduced;
import ch.bribedex.sphcycling.io.rest.model.ProfileUploadResponse;
import ch.bribedex.sphcycling.util.PrefUtils;
import ch.bribedex.sphcycling.util.StringUtils;
import ch.bribedex.sphcycling.util.SyncUtils;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;

import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.Status;
import org.restlet.resource.ClientResource;

/*
 * Operation for uploading Profile and Settings to the SPH server
 */
public class ProfileAllUpload implements RequestService.Operation {
    public static final String TAG = "SPH." + ProfileAllUpload.class.getSimpleName();

    /**
     * uploadProfile also writes the success flag into this bundle, so execute creates it before
     * that call.
     */
    private Bundle bundle;

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException {
        this.bundle = new Bundle();
        // Defaults to false, so the early return below reports failure.
        bundle.putBoolean("ch.bribedex.sphcycling.extra.profileResult", false);

        // The true argument here differs from the false the download operation passes outside a
        // flow.
        if (!SyncUtils.isSyncActiveAndValid(context, true)) {
            Log.e(TAG, "Synchronization procedure aborted!");
            return bundle;
        }
        Log.d(TAG, "---> Uploading Profile...");
        // Both branches send the same completion signal; only success turns the result true.
        if (!uploadProfile(context)) {
            // Synchronization of this module completed!
            SyncUtils.signalSyncUplOperationCompleted(context, ProfileAllUpload.class.getSimpleName(), 1);
        } else {
            // Synchronization of this module completed!
            SyncUtils.signalSyncUplOperationCompleted(context, ProfileAllUpload.class.getSimpleName(), 1);
            bundle.putBoolean("ch.bribedex.sphcycling.extra.profileResult", true);
        }

        return bundle;
    }

    /**
     * Ask the Web-Service to upload profile data and retrieve the server confirmation.
     */
    private boolean uploadProfile(Context context) {
        /* Retrieval Profile data from Shared Preferences */
        String username = PrefUtils.getString(context, R.string.settings_profile_account_username_key, "");
        String email = PrefUtils.getString(context, R.string.settings_profile_account_email_key, "");
        String firstName = PrefUtils.getString(context, R.string.settings_profile_user_firstname_key, "");
        String lastName = PrefUtils.getString(context, R.string.settings_profile_user_lastname_key, "");
        // Converts the stored day-month-year date back to the server's year-month-day form.
        String birthDate = StringUtils.formatDateDMYtoYMD(PrefUtils.getString(context, R.string.settings_profile_user_birthdate_key, ""));
        float weight = PrefUtils.getFloat(context, R.string.settings_profile_user_weight_kg_key, 0);
        int height = PrefUtils.getInt(context, R.string.settings_profile_user_height_cm_key, 0);
        // True becomes 1 and false 2, matching the download's test for 1; a missing key defaults
        // to true and so sends 1.
        int gender = PrefUtils.getBoolean(context, R.string.settings_profile_user_gender_key, true) == true ? 1 : 2;
        // Stored 0-based, sent 1-based: a stored 0 is sent as 1.
        int measuringSystem = PrefUtils.getInt(context, R.string.settings_profile_user_measure_units_key, 0) + 1;
        int country = PrefUtils.getInt(context, R.string.settings_profile_user_nationality_id_key, 0);
        int settingsTts = PrefUtils.getInt(context, R.string.voice_frequency_key, 600);
        int settingsTtsData = PrefUtils.getBoolean(context, R.string.report_speed_key, true) == true ? 1 : 2;
        int settingsTachimeter = PrefUtils.getBoolean(context, R.string.settings_show_heart_in_tachimeter_key, true) == true ? 1 : 2;
        // Auto stop and auto sync encode false as 0, whereas TTS data and tachimeter above encode
        // it as 2.
        int settingsAutoStop = PrefUtils.getBoolean(context, R.string.settings_auto_stop_enabled_key, false) == true ? 1 : 0;
        int settingsAutoSync = PrefUtils.getBoolean(context, R.string.settings_auto_sync_enabled_key, true) == true ? 1 : 0;
        // The home flag and coordinates come from no preference and are sent as 0 and 0.0.
        int isHomeFlagEnabled = 0;
        float homeLatitude = 0.f;
        float homeLongitude = 0.f;

        // measuringSystem minus 1 is logged so the stored value is shown.
        Log.i(TAG, "SharedPref trovate: firstName -> "+firstName+" | lastname -> "+lastName+" | birthDate -> "+birthDate+
                " | measuringSystem -> "+(measuringSystem - 1)+" | weight -> "+weight+" | height -> "+height);
        Log.i(TAG, "Profile settings: TTS ->"+settingsTts+" | TTSData -> "+settingsTtsData+" | Tachimeter -> "+settingsTachimeter+
                " | AutoStop -> "+settingsAutoStop+" | AutoSync -> "+settingsAutoSync);

        // Check local data
        if (!"".equals(firstName) || !"".equals(lastName) || !"".equals(birthDate) || (weight != 0) || (height != 0)) {
            /* Retrieval other Profile data */
            String password = PrefUtils.getString(context, R.string.settings_profile_account_password_key, "");

            // Define profile REST API endpoint for a given user
            ClientResource cr = new ClientResource(EndPoints.getUserEndPoint(context,
                    EndPoints.REST_API_PROFILE));

            // Check and set authentication
            ChallengeResponse authentication =
                    new ChallengeResponse(ChallengeScheme.HTTP_BASIC, username, password);
            cr.setChallengeResponse(authentication);

            // Prepare reduced Profile data model object
            ProfileReduced profile = new ProfileReduced();
            profile.setUsername(username);
            profile.setEmail(email);
            profile.setFirstName(firstName);
            profile.setLastName(lastName);
            profile.setBirthDate(birthDate);
            profile.setWeight(weight);
            profile.setHeight(height);
            profile.setGender(gender);
            profile.setMeasuringSystem(measuringSystem);
            profile.setCountry(country);
            profile.setSettingsTts(settingsTts);
            profile.setSettingsTtsData(settingsTtsData);
            profile.setSettingsTachimeter(settingsTachimeter);
            profile.setSettingsAutoStop(settingsAutoStop);
            profile.setSettingsAutoSync(settingsAutoSync);
            profile.setHomeFlag(isHomeFlagEnabled);
            profile.setHomeLatitude(homeLatitude);
            profile.setHomeLongitude(homeLongitude);

            try {
                // Define Profile REST API
                ProfileResource myProfile = cr.wrap(ProfileResource.class);

                // Send data to server
                ProfileUploadResponse response = myProfile.upload(profile);
                if (response != null) {
                    Log.d(TAG, "Success: " + response.getSuccess() + ", Code: " + response.getErrorCode() + ", Message: " + response.getMessage());
                }
                // Success needs a non-null response whose success flag is true.
                if (response != null && response.getSuccess() == true) {
                    Log.i(TAG, "---> Profile upload SUCCESS");

                    // Local profile changes are now in sync with the server
                    PrefUtils.setBoolean(context, R.string.settings_profile_user_changed_key, false);
                    bundle.putBoolean("ch.bribedex.sphcycling.extra.profileResult", true);
                    return true;
                } else if (cr != null && cr.getStatus().equals(Status.CLIENT_ERROR_UNAUTHORIZED)) {
                    Log.e(TAG, "---> Access not authorized by server, check your credentials");
                    return false;
                } else {
                    Log.e(TAG, "---> Unexpected status returned " + cr.getStatus());
                    return false;
                }
            } catch (Exception e) {
                // Any exception clears both synchronizing flags, as the download operation does.
                PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_dwl_key, false);
                PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_upl_key, false);
                e.printStackTrace();
                return false;
            } finally {
                // finally runs even after the returns in the try block, so the resource is
                // released on every path that built it.
                cr.release();
            }
        } else {
            Log.d(TAG, "---> No local Profile data to sync with server");
            // Having nothing to send returns false, so execute leaves profileResult false while
            // still signalling completion.
            return false;
        }
    }
}
