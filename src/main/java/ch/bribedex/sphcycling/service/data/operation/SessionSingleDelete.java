package ch.bribedex.sphcycling.service.data.operation;

import android.content.Context;
import android.os.Bundle;

import ch.bribedex.sphcycling.Log;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.content.Session;
import ch.bribedex.sphcycling.content.TDTrainerProviderUtils;
import ch.bribedex.sphcycling.io.rest.EndPoints;
import ch.bribedex.sphcycling.io.rest.api.SessionResource;
import ch.bribedex.sphcycling.io.rest.model.UploadAllResponse;
import ch.bribedex.sphcycling.util.PrefUtils;
import ch.bribedex.sphcycling.util.SyncUtils;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;

import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.Status;
import org.restlet.resource.ClientResource;

/**
 * Questa classe si occupa di CANCELLAZIONE di una singola sessione PRECEDENTEMENTE SINCRONIZZATA
 */
public class SessionSingleDelete implements RequestService.Operation {

	public static final String TAG = "SPH." + SessionSingleDelete.class.getSimpleName();

	private TDTrainerProviderUtils tdtProviderUtils;
	private Bundle bundle;
	
	/**
	 * Deletes the session on the server first and removes the local row only if the server
	 * confirms. Otherwise the result flag stays false.
	 */
	@Override
	public Bundle execute(Context context, Request request) throws ConnectionException, DataException {

		//--------------- Verifiche pre-lavori -------------------
    	this.bundle = new Bundle();
    	this.bundle.putBoolean("ch.bribedex.sphcycling.extra.sessionDeleteResult", false);
    	
		// Verifico se sync attivo e server raggiungibile
		if(!SyncUtils.isSyncActiveAndValid(context, true)) {
			Log.e(TAG, "Synchronization procedure aborted!");
			return this.bundle;
		}
		
		// Recupero l'ID della sessione da eliminare
		long sessionId = request.getLong("ch.bribedex.sphcycling.extra.sessionId");
		
    	// Inizializzo il provider per operare con il db
    	this.tdtProviderUtils = TDTrainerProviderUtils.Factory.get(context);
    	
    	// 1. SESSION DELETE
    	Log.d(TAG, "Deleting session: " + sessionId + "...");
    	
        // Recupero l'oggetto sessione di cui è richiesta la cancellazione
        Session session = tdtProviderUtils.getSession(sessionId);
		// If the server delete fails, the local session is kept and nothing is removed from the
		// database.
		if(!this.deleteSession(context, session.getRid())) {
			return this.bundle;
		}

    	// Cancello la Session tramite provider
		tdtProviderUtils.executeDeleteSession(sessionId);
    	
		// Segnalo l'avvenuta cancellazione
    	this.bundle.putBoolean("ch.bribedex.sphcycling.extra.sessionDeleteResult", true);
    	return this.bundle;
	}
	
    /**
     * Si occupa di cancellare sul server la sessione identificata dal Rid passato
     * 
     * @param context
     * @param sessionRid
     * @return true in caso di successo, false altrimenti
     */
    private boolean deleteSession(Context context, long sessionRid) {
    	
    	// Preparo l'URI per l'endpoint dell'API REST
        ClientResource resourceSession = new ClientResource(EndPoints.generateDeleteSingleSessionEndpoint(context, sessionRid));

        // Autenticazione basilare
        String username = PrefUtils.getString(context, R.string.settings_profile_account_username_key, "");
        // Missing credentials fall back to empty strings, and the request is still sent with them.
        String password = PrefUtils.getString(context, R.string.settings_profile_account_password_key, "");
        ChallengeResponse auth = new ChallengeResponse(ChallengeScheme.HTTP_BASIC, username, password);
        resourceSession.setChallengeResponse(auth);

        SessionResource apiSessionResource;
		UploadAllResponse responseDataSession;
		
		// Risultato valido 
		try {
			// Effettuo richiesta al server
	        apiSessionResource = resourceSession.wrap(SessionResource.class);
	        
			responseDataSession = apiSessionResource.delete();
			if(responseDataSession != null) {
			Log.d(TAG, "Success: " + responseDataSession.getSuccess() 
					 + ", Code: " + responseDataSession.getErrorCode() 
					 + ", Message: " + responseDataSession.getMessage());
			}
			
			//--------------- Dati validi da gestire -------------------
	    	if(responseDataSession != null && responseDataSession.getSuccess()) {
	    		// Success requires the success flag in the response body. A 401 or any other
	    		// status only logs and falls through to return false.
	    		Log.i(TAG, "Session deletion SUCCESS");
	    		return true;
	    		
	    	} else if (resourceSession != null && resourceSession.getStatus().equals(Status.CLIENT_ERROR_UNAUTHORIZED)) {
	    		
	    		// 401 - Unauthorized
	            Log.e(TAG, "Access not authorized by server, check your credentials");
	            
	        } else {
	        	
	        	// Stato inatteso
	            Log.e(TAG, "Unexpected status returned " + resourceSession.getStatus());
	        }
	        
        } catch (Exception e) {
        	// Only an exception clears both synchronizing flags. A refused or unauthorized delete
        	// leaves them as they were.
        	PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_dwl_key, false);
			PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_upl_key, false);
        	
        	e.printStackTrace();
        } finally {
        	resourceSession.release();
        }
		
		// In caso di errore o cancellazione non riuscita
        return false;
    }
}
