package ch.bribedex.sphcycling.service.data.operation;

import android.content.Context;
import android.os.Bundle;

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
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;

//*********************************************************************************
//------------------- class CheckVersionOperation -------------------------
//*********************************************************************************
public class CheckVersionOperation implements RequestService.Operation {

    //== Constants ========================

    public static final String TAG = "SPH." + CheckVersionOperation.class.getSimpleName();

    //== Parameters =======================

    private Bundle bundle;

    //== Methods ==========================

    //<-- execute -->
    //On success returns a true only from the operation
    //On error a false value is returned.
    //[in]: context
    //[in]: request
    //[returns]: resultBundle
    @Override
    public Bundle execute(Context context, Request request)
            throws ConnectionException, DataException {

        bundle = new Bundle();
        // This defaults to false, so every path that does not explicitly succeed reports a failed
        // version check.
        bundle.putBoolean("ch.bribedex.sphcycling.extra.checkVersionResult", false);

        //Init flags and params
        boolean result = true;

        //Check if a network connection is available
        boolean isGenericNetworkConnected = SystemUtils.isGenericNetworkConnected(context);
        // Without a network the check is skipped and reported as passed, so sync is not stopped
        // only because there is no connection.
        if (!isGenericNetworkConnected) {
            //Abort
            Log.e(TAG, "Synchronization procedure aborted!");
            //The app version is checked only when a network connection is detected !
            bundle.putBoolean("ch.bribedex.sphcycling.extra.checkVersionResult", true);
            return bundle;
        }
        Log.d(TAG, "---> Checking app version...");

        //Check the app version on the server
        result = checkAppVersion(context);
        if (!result) {
            //Signal immediate interrupt of sync operations
            return bundle;
        }

        //Set the result
        bundle.putBoolean("ch.bribedex.sphcycling.extra.checkVersionResult", true);

        //Returns the bundle
        return bundle;
    }


    //<-- checkAppVersion -->
    //On success returns a true
    //On error a false value is returned.
    //[in]: context
    //[returns]: boolean
    public boolean checkAppVersion(Context context) {
        //Init flags and params
        boolean result = false;

        //CONVERT THE HTTP request
        DefaultHttpClient httpclient = new DefaultHttpClient();
        try {
            String url = EndPoints.generateCheckAppVersionEndpoint(context);

            // HTTP/1.1 is forced on this client before the request is built.
            httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
            HttpPost httpRequest = new HttpPost(url);
            httpRequest.setHeader("enctype", "text/plain");
            HttpResponse httpResponse = httpclient.execute(httpRequest);

            if (httpResponse != null) {
                //Get the status line of the response
                String strStatus = httpResponse.getStatusLine().toString();
                Log.d(TAG, "Response received: " + httpResponse.getStatusLine());
                // The status line text is matched by substring, for example "HTTP/1.1 200 OK".
                // Only 200 and 500 are accepted. Any other status, such as 404, is treated as the
                // app being too old.
                result = (strStatus.contains("200 OK")) ||
                        (strStatus.contains("500 Internal Server Error"));
            } else {
                //No response is not treated as a rejection
                result = true;
            }

            //Check for a rejected response
            if (!result) {
                //Set the "app" to be too old
                Log.w(TAG, "WARING: App is too old. Sync will be immediately stopped!");
                //Reset the flag for current dwl sync cycle
                PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_dwl_key, false);
                //Also reset the flag for current upl sync cycle
                PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_upl_key, false);
            }
        }
        catch(Exception ex) {
            // After an exception the result stays false, so sync stops as it does for a rejected
            // version, but the "too old" warning is not logged.
            ex.printStackTrace();
            //Reset the flag for current dwl sync cycle
            PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_dwl_key, false);
            //Also reset the flag for current upl sync cycle
            PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_upl_key, false);
        } catch(Error ex) {
            // Errors, not only exceptions, are caught here and clear the same two sync flags.
            ex.printStackTrace();
            //Reset the flag for current dwl sync cycle
            PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_dwl_key, false);
            //Also reset the flag for current upl sync cycle
            PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_upl_key, false);
        } finally {
            httpclient.getConnectionManager().shutdown();
        }

        // True means sync may continue. False tells execute to leave checkVersionResult as false.
        return result;
    }
}
