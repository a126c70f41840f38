package ch.bribedex.sphcycling.service.data.operation;

import android.content.Context;
import android.os.Bundle;

import ch.bribedex.sphcycling.Log;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.content.Session;
import ch.bribedex.sphcycling.content.TDTrainerProviderUtils;
import ch.bribedex.sphcycling.io.rest.EndPoints;
import ch.bribedex.sphcycling.io.rest.api.SessionResource;
import ch.bribedex.sphcycling.io.rest.model.SessionResponse;
import ch.bribedex.sphcycling.io.rest.model.SessionRest;
import ch.bribedex.sphcycling.util.PrefUtils;
import ch.bribedex.sphcycling.util.SyncUtils;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;

import java.util.List;

import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
import org.restlet.resource.ClientResource;

/**
 * Questa classe si occupa di gestire il download delle sessioni orfane
 */
public class SessionOrphansDownload implements RequestService.Operation {

	public static final String TAG = "SPH." + SessionOrphansDownload.class.getSimpleName();
	
	private TDTrainerProviderUtils tdtProviderUtils;
	private Bundle bundle;
	
    /**
     * The result flag starts false and turns true only after every orphaned session has been
     * processed. Callers read it under the sessionDownloadResult key.
     */
    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException {
    	
    	// Risposta con esito generale iniziale negativo
    	this.bundle = new Bundle();
    	this.bundle.putBoolean("ch.bribedex.sphcycling.extra.sessionDownloadResult", false);
    	
    	//verifiche pre-lavori (sync attiva e server raggiungibile?)--------------- 
		if(!SyncUtils.isSyncActiveAndValid(context, false)) {
			Log.e(TAG, "Synchronization procedure aborted!");
			return this.bundle;
		}
    	
    	// Inizializzo il provider per operare con il db
    	this.tdtProviderUtils = TDTrainerProviderUtils.Factory.get(context);


		// 1. DOWNLOAD ORPHANES ----------------------
		Log.d(TAG, "Downloading all orphaned sessions...");
		// The download completion signal is sent whether this step fails or succeeds, so this
		// operation is counted as completed either way.
		if(!this.downloadOrphansSession(context)) {
			// Segnalo il completamento dell'operazione di download
			SyncUtils.signalSyncDwlOperationCompleted(context, SessionOrphansDownload.class.getSimpleName(), 1);
			
			// Esco con esito negativo
	    	return this.bundle;
		}
		
		// Segnalo il completamento dell'operazione di download
		SyncUtils.signalSyncDwlOperationCompleted(context, SessionOrphansDownload.class.getSimpleName(), 1);

    	
    	// Charge successful!
        this.bundle.putBoolean("ch.bribedex.sphcycling.extra.sessionDownloadResult", true);
        return this.bundle;
    }
    
    /**
     * Recupera tutte le sessioni orfane del database, le riscarica dal server
     * e aggiorna il riferimento alla relativa sessione fantasma
     * 
     * @param context
     * @return true in caso di successo, false altrimenti
     */
    public boolean downloadOrphansSession(Context context) {
    	
        // Trovo elenco delle sessioni orfane da aggiornare
        List<Session> orphanedSession = this.tdtProviderUtils.getOrphanedSessions();
        
        // The first failure returns false at once. Later orphans are left untouched, while orphans
        // already updated keep their new ghost link. An empty list returns true.
        for (Session session : orphanedSession) {
        	Log.i(TAG, "Risincronizzo la Session orfana con ID: " + session.getId());
        	
    		// 1. SESSION DOWNLOAD --------------------
            // Preparo l'URI
            ClientResource resSession = new ClientResource(EndPoints.generateDownloadSingleSessionEndpoint(
            												context, session.getRid(), true));
            
            // Autenticazione basilare
            String username = PrefUtils.getString(context, R.string.settings_profile_account_username_key, "");
            // Missing credentials fall back to empty strings, and the request is still sent with
            // them.
            String password = PrefUtils.getString(context, R.string.settings_profile_account_password_key, "");
            ChallengeResponse auth = new ChallengeResponse(ChallengeScheme.HTTP_BASIC, username, password);
            resSession.setChallengeResponse(auth);
            
            SessionResource apiSessionResource;
    		SessionResponse responseSession;
    		SessionRest sessionDownloaded;
    		
    		// Risultato valido 
    		try {
    			// Effettuo richiesta al server
    	        apiSessionResource = resSession.wrap(SessionResource.class);
    			responseSession = apiSessionResource.download();
    			
    			//--------------- Dati validi da gestire -------------------
    			
    			Log.d(TAG, "New session data downloaded");
    			
    			// Estraggo la nuova Session
    			sessionDownloaded = responseSession.getSessions().get(0);

        		// Only the first session of the response is used. An empty list throws and lands
        		// in the catch below. A null entry returns false without clearing the sync flags.
        		if(sessionDownloaded != null) {

            		// GhostSessionRid provvisorio 
        			long ghostSessionRid = sessionDownloaded.getGhostId();
        			
        			// Cerco l'ID locale della GhostSession e lo associo alla Session
        			long ghostSessionId = tdtProviderUtils.getSessionIdByRid(ghostSessionRid);
            		
					// The server returns the ghost as a remote id, so it is mapped to the local
					// row id before being stored on the session.
					session.setGhostId(ghostSessionId);
	            	this.tdtProviderUtils.updateSession(session);
        			
        		} else {
            		return false;
        		}
        		
	        } catch (Exception e) {
	        	// Any exception, including a failed request, clears both the download and upload
	        	// synchronizing flags before returning false.
	        	PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_dwl_key, false);
				PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_upl_key, false);
        		
	        	e.printStackTrace();
	        	return false;
	        } finally {
	        	resSession.release();
	        }
        }
        
        /** Final success **/
        return true;
    }


}
