/*
 * Sends the stored account credentials in an HTTP POST to the website email endpoint, as a
 * RequestService operation, and reports the outcome in the returned Bundle under the
 * websiteMailResult key. execute seeds that key with false, skips all network work when no
 * connection is reported, and otherwise calls websiteMailRequest, switching the key to true only
 * when that method returns true. websiteMailRequest reads the username and password preferences,
 * builds a Basic Authorization header from them, posts the request and counts a status line
 * containing "200 OK" as success. Any exception on the way ends in false rather than escaping to
 * the caller.
 */
package ch.bribedex.sphcycling.service.data.operation;

import android.content.Context;
import android.os.Bundle;
import android.support.util.Base64;

import ch.bribedex.sphcycling.Log;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.io.rest.EndPoints;
import ch.bribedex.sphcycling.util.PrefUtils;
import ch.bribedex.sphcycling.util.SystemUtils;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Operation that sends the website email request to the server.
 * 
 */

public class WebsiteEmailRequestUpload implements RequestService.Operation {

    /* ***************************************************** */
    /* ************* Static Fields Definition ************** */
    /* ***************************************************** */

    public static final String TAG = "SPH." + WebsiteEmailRequestUpload.class.getSimpleName();


    /* ***************************************************** */
    /* ************** Private Fields Definition ************* */
    /* ***************************************************** */

    private Bundle bundle;


    /* ***************************************************** */
    /* ************** Constructors Definition ************** */
    /* ***************************************************** */

    /**
     * Constructor.
     */
    public WebsiteEmailRequestUpload() {
        // Required empty constructor
    }


    /* ***************************************************** */
    /* ***************** Public Interface ****************** */
    /* ***************************************************** */

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException {
        // A new Bundle is built on each call, so a result from an earlier execute never carries
        // over into this one.
        bundle = new Bundle();
        bundle.putBoolean("ch.bribedex.sphcycling.extra.websiteMailResult", false);
        if (!SystemUtils.isGenericNetworkConnected(context)) {
            // If there is no network connections, abort the synchronization
            Log.e(TAG, "Synchronization procedure aborted!");
        }
        else {
            // Send the website email request to the server
            Log.d(TAG, "---> Sending website email request to server...");
            // Returning early here still hands back the Bundle with the result key at its seeded
            // false value.
            if (websiteMailRequest(context) == false) {
                return bundle;
            }
            else {
                bundle.putBoolean("ch.bribedex.sphcycling.extra.websiteMailResult", true);
            }
        }

        return bundle;
    }


    /**
     * Starts as true and is cleared only by a failed status check or an exception, so a null
     * response from execute leaves the result true.
     */
    public boolean websiteMailRequest(Context context) {
        boolean responseStatus = true;
        try {
            // Extract username and password
            String userName = PrefUtils.getString(context, R.string.settings_profile_account_username_key, "");
            // Empty strings are the defaults, so with no stored account the header still goes out,
            // encoding just ":".
            String userPassword = PrefUtils.getString(context, R.string.settings_profile_account_password_key, "");
            // Concatenate username and password
            String concat = userName + ":" + userPassword;
            // Encode username and password without line wrapping
            String encodedLoginAccount = Base64.encodeToString(concat.getBytes(), 2);

            DefaultHttpClient httpclient = new DefaultHttpClient();
            try {
                // Generate website email request endpoint
                String urlAddress = EndPoints.generateWebsiteEmailRequestEndpoint(context);
                // Configure the http client to use the HTTP/1.1 protocol version
                httpclient.getParams().setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
                // Add the credentials for HTTP authentication to the request
                httpclient.getCredentialsProvider().setCredentials(
                        new AuthScope(urlAddress, 443),
                        new UsernamePasswordCredentials(userName, userPassword));
                // Create HTTP POST request
                HttpPost httppost = new HttpPost(urlAddress);
                // Add header to HTTP POST
                httppost.setHeader("Authorization", "Basic " + encodedLoginAccount);
                httppost.setHeader("enctype", "text/plain");
                // Execute HTTP Post Request
                HttpResponse response = httpclient.execute(httppost);
                if (response != null) {
                    // The whole status line is matched as text, e.g. "HTTP/1.1 200 OK" passes
                    // while "HTTP/1.1 201 Created" or "HTTP/1.1 401 Unauthorized" gives false.
                    responseStatus = response.getStatusLine().toString().contains("200 OK");
                    Log.d(TAG, "Response received: " + response.getStatusLine());
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                responseStatus = false;
            }
            finally {
                // Runs on success and on failure alike, so the client's connections are released
                // after every attempt.
                httpclient.getConnectionManager().shutdown();
            }
        }
        catch (Exception e) {
            // Catches failures raised before the client exists, such as reading preferences or
            // encoding the credentials.
            e.printStackTrace();
            responseStatus = false;
        }

        return responseStatus;
    }

}
