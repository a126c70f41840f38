/*
 * Creates a new account on the server from the username, password and names already stored in
 * shared preferences, and reports the outcome in a bundle. The request goes to the registration
 * endpoint with no challenge response set. The bundle starts as failure with a generic error code
 * and only the server response overwrites it. On success the user id from the response is stored
 * locally; without a network connection no request is made and the defaults are returned.
 */
package ch.bribedex.sphcycling.service.data.operation;

import android.content.Context;
import android.os.Bundle;

import ch.bribedex.sphcycling.Log;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.io.rest.EndPoints;
import ch.bribedex.sphcycling.io.rest.api.RegisterResource;
import ch.bribedex.sphcycling.io.rest.model.Register;
import ch.bribedex.sphcycling.io.rest.model.RegisterResponse;
import ch.bribedex.sphcycling.util.PrefUtils;
import ch.bribedex.sphcycling.util.SystemUtils;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;

import org.restlet.data.Status;
import org.restlet.resource.ClientResource;

/**
 * Operation for registering a new user
 */
public class RegistrationOperation implements RequestService.Operation {
    public static final String TAG = "SPH." + RegistrationOperation.class.getSimpleName();
    public final static String PARAM_WITH_AUTHENTICATE = "ch.bribedex.sphcycling.extra.authenticate";

    /**
     * Kept from execute so the success branch can store the returned user id.
     */
    private Context context;

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException {
        this.context = context;

        /** Retrieve the stored credentials. */
        String username = PrefUtils.getString(context, R.string.settings_profile_account_username_key, "");
        String password = PrefUtils.getString(context, R.string.settings_profile_account_password_key, "");
        String firstname = PrefUtils.getString(context, R.string.settings_profile_user_firstname_key, "");
        String lastname = PrefUtils.getString(context, R.string.settings_profile_user_lastname_key, "");

        Log.d(TAG, "Create account with email: " + username +
                ", firstName: " + firstname + ", lastName: " + lastname + "...");

        // Define registration REST API endpoint
        ClientResource cr = new ClientResource(EndPoints.REST_API_REGISTER);

        // Prepare data to be posted to Web-Service
        Register reg = new Register();
        // The stored username is sent as the registration email.
        reg.setEmail(username);
        reg.setPassword(password);
        reg.setFirstName(firstname);
        reg.setLastName(lastname);
        Log.e("XXX", "01) Register: "+reg.toString());
        Log.e("XXX", "02) user: "+reg.getEmail()+" - "+username);
        Log.e("XXX", "03) passwd: ***");

        /** Prepare the result bundle. */
        Bundle bundle = new Bundle();

        /** Set default return values */
        bundle.putBoolean("ch.bribedex.sphcycling.extra.registrationResult", false);
        // These defaults survive the offline, exception, unauthorized and unexpected-status paths
        // unchanged.
        bundle.putInt("ch.bribedex.sphcycling.extra.errorCodeResult", ErrorCodes.GENERIC_ERROR);

        /** Check network */
        if (SystemUtils.isGenericNetworkConnected(context)) {
            try {
                /** Define registration REST API */
                RegisterResource myAccount = cr.wrap(RegisterResource.class);

                /** Get data from server */
                RegisterResponse response = myAccount.register(reg);
                // The profile is only read here when the response carries one.
                if (response != null) {
                    Log.d(TAG, "Success: " + response.getSuccess() + ", Code: " + response.getErrorCode() + ", Message: " + response.getMessage() + ", UserId: " + (response.getProfile() != null ? response.getProfile().getUserId() : "none"));
                }
                if (response != null && response.getSuccess() == true) {
                    Log.i(TAG, "Account creation SUCCESS");
                    // If the successful response has no profile, this throws before the success
                    // values are put, and the catch leaves the defaults.
                    PrefUtils.setLong(this.context, R.string.settings_profile_user_id_key, response.getProfile().getUserId());

                    // Registration response code
                    bundle.putBoolean("ch.bribedex.sphcycling.extra.registrationResult", true);
                    // Error code 0 marks a successful registration.
                    bundle.putInt("ch.bribedex.sphcycling.extra.errorCodeResult", 0);
                } else if (response != null && response.getSuccess() == false) {
                    Log.i(TAG, "Account creation FAILED");

                    // Registration response code
                    bundle.putInt("ch.bribedex.sphcycling.extra.errorCodeResult", response.getErrorCode());
                } else if (cr != null && cr.getStatus().equals(Status.CLIENT_ERROR_UNAUTHORIZED)) {
                    Log.e(TAG, "Access not authorized by server, check your credentials");
                } else {
                    Log.e(TAG, "Unexpected status returned " + cr.getStatus());
                }
            }
            catch (Exception e) {
                // The exception is only printed; the bundle keeps its failure defaults.
                e.printStackTrace();
            }
        }

        // Placed after the try because the catch absorbs every Exception; the offline path also
        // releases the unused resource here.
        cr.release();

        /** Return the result bundle. */
        return bundle;
    }
}
