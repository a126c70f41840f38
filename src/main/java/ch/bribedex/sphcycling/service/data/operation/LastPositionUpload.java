/*
 * Sends the current recording values (position, heart rate, speed, power, cadence, distance, time,
 * altitude, average speed and recording state) to the server in a single HTTP POST. execute checks
 * the network and delegates to uploadLastPosition. uploadLastPosition reads the values from the
 * request under the key constants declared here, places them in the endpoint URL, and posts with a
 * hand-built Basic Authorization header. The returned bundle's result flag is true only when the
 * server's status line contains 200 OK.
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

public class LastPositionUpload implements RequestService.Operation {
	private Bundle bundle;
	
	public static final String TAG = "SPH." + LastPositionUpload.class.getSimpleName();
	
	/**
	 * Request keys read with typed getters. Time, heart rate, cadence and altitude are ints;
	 * speed, power, distance and average speed are floats; latitude and longitude are doubles;
	 * state is a boolean.
	 */
	public static final String TIMETOT_PARAM = "time_tot";
	public static final String DISTANCE_PARAM = "distance";
	public static final String SPEED_PARAM = "speed";
	public static final String SPEEDAVG_PARAM = "speed_avg";
	public static final String POWER_PARAM = "power";
	public static final String CADENCE_PARAM = "cadence";
	public static final String HEARTRATE_PARAM = "hr";
	public static final String LATITUDE_PARAM = "lat";
	public static final String LONGITUDE_PARAM = "lon";
	public static final String ALTITUDE_PARAM = "altitude";
	public static final String RECORDINGSTATE_PARAM = "state";
	
	
	@Override
	public Bundle execute(Context context, Request request) throws ConnectionException, DataException {
		bundle = new Bundle();
		bundle.putBoolean("ch.bribedex.sphcycling.extra.lastPositionResult", false);
		
		if(!SystemUtils.isGenericNetworkConnected(context)) {
			Log.e(TAG, "Synchronization procedure aborted!");
		}
		else{
			Log.d(TAG, "---> Uploading LastPosition data...");
			if(!uploadLastPosition(context, request)){
			}
			else{
				bundle.putBoolean("ch.bribedex.sphcycling.extra.lastPositionResult", true);
			}
		}
		
		return bundle;
	}
	
	public boolean uploadLastPosition(Context context, Request request){
		// Starts as true and is changed only by the status check or by an exception, either of
		// which can set it to false.
		boolean response = true;
		
		Log.d(TAG, "Sending location (" + request.getDoubleAsString(LATITUDE_PARAM) + "; " + request.getDoubleAsString(LONGITUDE_PARAM) + ")");
		
		try{
			// Protegge l'azione recuperando lo username e password dello user corrente
			String username = PrefUtils.getString(context, R.string.settings_profile_account_username_key, "");
			String password = PrefUtils.getString(context, R.string.settings_profile_account_password_key, "");
			
			// Prepara la stringa codificata di accesso per l'header
			String loginPassword = username + ":" + password;
			// The header value is username:password in Base64 without line breaks. For example,
			// user a with password b gives the text a:b before encoding.
			String base64EncodedLogin = Base64.encodeToString(loginPassword.getBytes(), Base64.NO_WRAP);
	
			DefaultHttpClient httpclient = new DefaultHttpClient();

			Object result = null;

			HttpResponse requestResponse;	// Response from REST WebService
			try {
				// All values travel in the URL built by the endpoint helper; the POST itself is
				// given no body.
				String url = EndPoints.generateUploadLastPositionEndpoint(context, request.getBoolean(RECORDINGSTATE_PARAM),
																			request.getDouble(LATITUDE_PARAM),
																			request.getDouble(LONGITUDE_PARAM),
																			request.getInt(HEARTRATE_PARAM),
																			request.getFloat(SPEED_PARAM),
																			request.getFloat(POWER_PARAM),
																			request.getInt(CADENCE_PARAM),
																			request.getFloat(DISTANCE_PARAM),
																			request.getInt(TIMETOT_PARAM),
																			request.getInt(ALTITUDE_PARAM),
																			request.getFloat(SPEEDAVG_PARAM));

				httpclient.getParams().setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
				// Credentials are also registered with the client, scoped to the URL string as
				// host and port 443, alongside the explicit Authorization header set below.
				httpclient.getCredentialsProvider().setCredentials(
						new AuthScope(url, 443), 
						new UsernamePasswordCredentials(username, password));
				
				HttpPost httppost = new HttpPost(url);
				httppost.setHeader("Authorization", "Basic "+base64EncodedLogin);
				httppost.setHeader("enctype", "text/plain");

				requestResponse = httpclient.execute(httppost);

				if (requestResponse != null) {
					result = requestResponse.getStatusLine();
					Log.d(TAG, "Response received: " + String.valueOf(requestResponse.getStatusLine()));
					
					String outcome = result.toString();
					// Success is judged from text: the status line, e.g. HTTP/1.1 200 OK, must
					// contain 200 OK. Any other code, such as 401, gives false.
					response = outcome.contains("200 OK");
						
				}
			}
			catch (Exception ex) {
				response = false;
				ex.printStackTrace();
			}
			finally {
				// Shutting down the connection manager frees the client's connections after every
				// attempt, whether it succeeded or not.
				httpclient.getConnectionManager().shutdown(); 
			}
		}
		catch(Exception e) {
			// Covers failures outside the inner try, such as reading preferences, encoding the
			// login or creating the client.
			response = false;
			
			e.printStackTrace();
		}
		
		return response;
	}

}
