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
 * Questa classe si occupa di invitare a collbaorare un athleta ad un percorso
 * nel cloud, oppure di invitare un personal trainer a seguire una sessione svolta nel cloud.
 * 
 * Dopo aver verificato la connessione di rete, invia la richiesta con una POST
 */
public class ShareObjectUpload implements RequestService.Operation {

	public static final String TAG = "SPH." + ShareObjectUpload.class.getSimpleName();
	
	private Bundle bundle;
	
	@Override
	public Bundle execute(Context context, Request request) throws ConnectionException, DataException {
		
		// Risposta con esito generale iniziale negativo
    	this.bundle = new Bundle();
    	this.bundle.putBoolean("ch.bribedex.sphcycling.extra.shareObjectResult", false);
    	
		// Only network availability is checked here, not whether sync is active.
		if(!SystemUtils.isGenericNetworkConnected(context)) {
			Log.e(TAG, "Synchronization procedure aborted!");
			return this.bundle;
		}
		
		//--------------- Verifiche pre-lavori OK (rete disponibile) -------------------
		Log.d(TAG, "---> Uploading ShareObject data...");
		
		if(!uploadShareObject(context, request)) {
			return this.bundle;
		}
		
    	// Charge successful!
        this.bundle.putBoolean("ch.bribedex.sphcycling.extra.shareObjectResult", true);
        return this.bundle;
	}
	
	/**
	 * Sends the share invite as a POST. Share type 0 targets a path and 1 a session. Any other
	 * value returns false without sending a request.
	 */
	public boolean uploadShareObject(Context context, Request request) {
		
		boolean result = true;
		
		//--------------- Verifiche pre-lavori OK -------------------
		// Authentication settings ---------
		try {
			// Basic HTTP Authentication
	    	String username    = PrefUtils.getString(context, R.string.settings_profile_account_username_key, "");
	        String password    = PrefUtils.getString(context, R.string.settings_profile_account_password_key, "");
	        
	        // Encoder
	        String userPassword = username + ":" + password;
	        // Credentials are sent as user:password in Base64. For example, user "a" with password
	        // "b" gives "a:b", encoded as "YTpi".
	        String encoding = Base64.encodeToString(userPassword.getBytes(), 2);
			
	        // Client HTTP
	        DefaultHttpClient httpclient = new DefaultHttpClient();
	        
			// The finally block shuts down the connection manager on every exit from this try,
			// including the early return for an unknown share type.
			try {
				// Preparo l'URI
		        String url = "";
		        
		        // Determino il recorso per il tipo di share da effettuare
		        int shareType = request.getInt("ch.bribedex.sphcycling.extra.sharedType");
		        if(shareType == 0) { // SharePath
		            url = EndPoints.generateSharePathEndpoint(context, request.getLong("ch.bribedex.sphcycling.extra.sharedRid"), 
		            															request.getString("ch.bribedex.sphcycling.extra.sharedEmail"));
		            
		        } else if(shareType == 1) { // ShareSession
		            url = EndPoints.generateShareSessionEndpoint(context, request.getLong("ch.bribedex.sphcycling.extra.sharedRid"), 
            															  request.getString("ch.bribedex.sphcycling.extra.sharedEmail"));
		            
		        } else {
		        	return false;
		        }
		        
		        
		        // Specificazione del protocollo
                httpclient.getParams().setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
                
                // The explicit Authorization header below sends the credentials with the first
                // request instead of waiting for a challenge from the server.
                httpclient.getCredentialsProvider().setCredentials (
                        new AuthScope(url, 443),
                        new UsernamePasswordCredentials(username, password));
                
                // Preparo la HttpPost
                HttpPost httppost = new HttpPost(url);
                
                // Settings dell'HEADER
                httppost.setHeader("Authorization", "Basic " + encoding);
                httppost.setHeader("enctype", "text/plain");
                
                // Invio la richiesta
                HttpResponse response = httpclient.execute(httppost);
                
                if (response != null) {
                    String res = response.getStatusLine().toString();
                    Log.d(TAG, "Response received: " + response.getStatusLine());
                    // Success is read from the status line text. "HTTP/1.1 200 OK" passes, while
                    // any other code, such as 201, or a different reason phrase counts as failure.
                    result = res.contains("200 OK");	// Controllo con il server
                }
			} catch (Exception e) {
				e.printStackTrace();
				result = false;
			} finally {
				httpclient.getConnectionManager().shutdown();
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		
		return result;
	}
}
