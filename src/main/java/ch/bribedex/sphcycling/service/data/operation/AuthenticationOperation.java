/*
 * Logs in to the web server with the username and password stored in the preferences, sending them
 * as HTTP Basic credentials through a Restlet ClientResource wrapped as a LoginResource proxy. On
 * a successful response that carries data, it copies the returned profile into the preferences and
 * reports success with error code 0. Otherwise it reports failure, with the server's error code
 * when a response arrived and GENERIC_ERROR when none did, when the credentials are empty, when
 * the network is down, or when an exception is thrown. The outcome goes back in a bundle under the
 * authenticationResult and errorCodeResult keys.
 */
package ch.bribedex.sphcycling.service.data.operation;

import android.content.Context;
import android.os.Bundle;

import ch.bribedex.sphcycling.Log;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.io.rest.EndPoints;
import ch.bribedex.sphcycling.io.rest.api.LoginResource;
import ch.bribedex.sphcycling.io.rest.model.LoginResponse;
import ch.bribedex.sphcycling.io.rest.model.ProfileRest;
import ch.bribedex.sphcycling.util.PrefUtils;
import ch.bribedex.sphcycling.util.StringUtils;
import ch.bribedex.sphcycling.util.SystemUtils;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;

import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.Status;
import org.restlet.resource.ClientResource;

/**
 * Authentication operation with the web server.
 */
public class AuthenticationOperation implements RequestService.Operation {

    public static final String PARAM_WITH_AUTHENTICATE = "ch.bribedex.sphcycling.extra.authenticate";

    public static final String TAG = "SPH." + AuthenticationOperation.class.getSimpleName();

    /**
     * Set at the start of each execute call and used by the preference writes; SyncService creates
     * a new instance for each request.
     */
    private Context context;

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException,
            DataException {

        this.context = context;

        // Failure defaults are written first, so every early return and every swallowed exception
        // reports false with GENERIC_ERROR.
        Bundle bundle = new Bundle();
        bundle.putBoolean("ch.bribedex.sphcycling.extra.authenticationResult", false);
        bundle.putInt("ch.bribedex.sphcycling.extra.errorCodeResult", ErrorCodes.GENERIC_ERROR);

        // Used username and password
        String username = PrefUtils.getString(context, R.string.settings_profile_account_username_key, "");
        // The empty default means a preference that was never set is treated the same as a blank
        // one.
        String password = PrefUtils.getString(context, R.string.settings_profile_account_password_key, "");

        // The account name is not defined
        // The password is not defined
        if (username.isEmpty() || password.isEmpty()) {
            // Nothing is sent to the server when either credential is missing.
            Log.d(TAG, "Empty username or password: login aborted");
            return bundle;
        }

        // Check the Internet connectivity
        if (SystemUtils.isGenericNetworkConnected(context)) {

            // Create a new resource with credentials
            ClientResource login = new ClientResource(EndPoints.generateLoginEndpoint(context));

            // Create the authentication request
            ChallengeScheme scheme = ChallengeScheme.HTTP_BASIC;
            // HTTP_BASIC makes Restlet send the username and password in the Authorization header
            // of the login request.
            ChallengeResponse authentication = new ChallengeResponse(scheme, username, password);
            login.setChallengeResponse(authentication);

            // Perform the authentication
            try {
                // wrap builds a proxy of the LoginResource interface, and calling login() on it
                // performs the request on this ClientResource.
                LoginResource loginResource = login.wrap(LoginResource.class);
                LoginResponse loginResponse = loginResource.login();

                // A null response skips the log line and reaches the status check in the last
                // branch.
                if (loginResponse != null) {
                    Log.d(TAG,
                            "errorCode: " + loginResponse.getErrorCode() + ", message: " + loginResponse.getMessage());
                }

                // The authentication is a success
                if (loginResponse != null && loginResponse.getSuccess() && loginResponse.getDataCount() > 0) {
                    // Success needs all three conditions. A response with the success flag set but
                    // a data count of 0 goes to the next branch and passes on the server's error
                    // code.
                    Log.i(TAG, "Server login SUCCESS");

                    // Extract the profile response
                    ProfileRest userProfileData = loginResponse.getProfile();

                    // Save the user profile in the shared preferences
                    PrefUtils.setLong(this.context, R.string.settings_profile_user_id_key, userProfileData.getUserId());
                    // The username is replaced with the server's value, while the stored password
                    // is left as it was.
                    PrefUtils.setString(this.context, R.string.settings_profile_account_username_key, userProfileData.getUsername());
                    PrefUtils.setString(this.context, R.string.settings_profile_account_email_key, userProfileData.getEmail());
                    PrefUtils.setString(this.context, R.string.settings_profile_user_firstname_key, userProfileData.getFirstName());
                    PrefUtils.setString(this.context, R.string.settings_profile_user_lastname_key, userProfileData.getLastName());
                    // The server's birth date goes through formatDateYMDtoDMY before it is stored.
                    PrefUtils.setString(this.context, R.string.settings_profile_user_birthdate_key, StringUtils.formatDateYMDtoDMY(userProfileData.getBirthDate()));
                    PrefUtils.setFloat(this.context, R.string.settings_profile_user_weight_kg_key, userProfileData.getWeight());
                    PrefUtils.setInt(this.context, R.string.settings_profile_user_height_cm_key, userProfileData.getHeight());
                    // Gender (1 is true) and the 1-based measuring system are stored as ProfileAllDownload stores them.
                    PrefUtils.setBoolean(this.context, R.string.settings_profile_user_gender_key, userProfileData.getGender() == 1);
                    // For example, a measuring system of 1 is stored as 0 and 2 as 1.
                    PrefUtils.setInt(this.context, R.string.settings_profile_user_measure_units_key, userProfileData.getMeasuringSystem() - 1);
                    PrefUtils.setInt(this.context, R.string.settings_profile_user_nationality_id_key, userProfileData.getCountry());
                    // This avatar URL is the one AvatarAllDownload later reads to fetch the image.
                    PrefUtils.setString(this.context, R.string.settings_profile_user_avatar_url_key, userProfileData.getAvatar());
                    PrefUtils.setInt(this.context, R.string.settings_profile_user_account_level_key, userProfileData.getAccountLevel());
                    PrefUtils.setLong(this.context, R.string.settings_profile_user_account_expire_key, userProfileData.getAccountExpire());

                    // Report the successful authentication
                    bundle.putBoolean("ch.bribedex.sphcycling.extra.authenticationResult", true);
                    // Error code 0 is the success marker that callers read alongside the true
                    // result.
                    bundle.putInt("ch.bribedex.sphcycling.extra.errorCodeResult", 0);
                } else if (loginResponse != null) {
                    // A response that is not a success, or carries no data, counts as a failed
                    // login and passes on the server's error code.
                    Log.i(TAG, "Server login FAILED");
                    bundle.putBoolean("ch.bribedex.sphcycling.extra.authenticationResult", false);
                    bundle.putInt("ch.bribedex.sphcycling.extra.errorCodeResult", loginResponse.getErrorCode());
                } else {
                    // With no response body, the HTTP status only decides which message is logged;
                    // the bundle keeps its failure defaults.
                    if (login != null && login.getStatus().equals(Status.CLIENT_ERROR_UNAUTHORIZED)) {
                        Log.e(TAG, "Access not authorized by server, check your credentials");
                    } else {
                        Log.e(TAG, "Unexpected status returned " + login.getStatus());
                    }
                }
            } catch (Exception e) {
                // Any exception, including one thrown partway through the preference writes,
                // leaves the failure defaults in the bundle. Preferences written before the
                // exception stay changed.
                e.printStackTrace();
            } finally {
                // The resource is released on every path out of the try block, whether it ended in
                // success, failure or an exception.
                login.release();
            }
        } else {
            // Without a network the bundle keeps its defaults, so the caller sees false with
            // GENERIC_ERROR.
            Log.e(TAG, "Network non available: login aborted");
        }
        return bundle;
    }
}
