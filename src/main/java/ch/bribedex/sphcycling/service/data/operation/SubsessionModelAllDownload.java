/*
 * Downloads every subsession model from the REST server and merges each one into the local
 * provider by its remote id, inserting it when no local row has that id and otherwise overwriting
 * the existing row's fields. execute first checks SyncUtils.isSyncActiveAndValid, then calls
 * downloadAllSubsessionModel, then reports completion to SyncUtils whether or not the download
 * worked. It returns a Bundle whose result extra is true only when the whole download and merge
 * finished without an exception. The server's response timestamp becomes every merged row's
 * synctime, and it is saved in preferences only after all rows are written.
 */
package ch.bribedex.sphcycling.service.data.operation;

import android.content.Context;
import android.os.Bundle;

import ch.bribedex.sphcycling.Log;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.content.SubsessionModel;
import ch.bribedex.sphcycling.content.TDTrainerProviderUtils;
import ch.bribedex.sphcycling.io.rest.EndPoints;
import ch.bribedex.sphcycling.io.rest.api.SubsessionModelResource;
import ch.bribedex.sphcycling.io.rest.model.SubsessionModelResponse;
import ch.bribedex.sphcycling.io.rest.model.SubsessionModelRest;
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
 * This operation fetches a list of SubsessionModel from the REST interface.
 * 
 * The new/updated SubsessionModel are imported into the local ContentProvider. 
 */
public class SubsessionModelAllDownload implements RequestService.Operation {
	
	/**
	 * Log tag made of "SPH." and the simple class name, so it reads
	 * "SPH.SubsessionModelAllDownload".
	 */
	public static final String TAG = "SPH." + SubsessionModelAllDownload.class.getSimpleName();
	
	/**
	 * Set in execute before downloadAllSubsessionModel runs, which uses it for every lookup,
	 * insert and update, so that method relies on execute having run first.
	 */
	private TDTrainerProviderUtils tdtProviderUtils;
	
	/**
	 * A new Bundle is made on each execute call, so no result carries over from an earlier run.
	 */
	private Bundle bundle;
		
    /**
     * {@inheritDoc}
     */
	@Override
	public Bundle execute(Context context, Request request)
			throws ConnectionException, DataException {
		
        bundle = new Bundle();
        
        boolean downloadResultSubsessionModels;
        
        // Verify synchro consistency
        
        bundle.putBoolean( "ch.bribedex.sphcycling.extra.subsessionModelDownloadResult", false);
        
        // This operation passes false to the sync check, where the upload and delete operations
        // pass true.
        boolean abort = false;
        boolean result = SyncUtils.isSyncActiveAndValid(context, abort);
        // When the check fails, the bundle goes back with the result still false and no completion
        // signal is sent.
        if( result == false ){
        	Log.e(TAG, "Synchronization procedure aborted!");
        	
	    	// Return no results
        	return bundle;
        }
        
        // Must be assigned before the download, since downloadAllSubsessionModel reads this field
        // rather than receiving it as a parameter.
        tdtProviderUtils = TDTrainerProviderUtils.Factory.get(context);
        
    	Log.d(TAG, "Downloading all new subsessionModels...");

        // Read all new subsessionModels from REST db
    	downloadResultSubsessionModels = downloadAllSubsessionModel(context);
        
	    // Both branches send the same completion signal, with the class's simple name and 1, and
	    // differ only in the result extra.
	    if( downloadResultSubsessionModels == false ){
			SyncUtils.signalSyncDwlOperationCompleted(context, SubsessionModelAllDownload.class.getSimpleName(), 1);
			
	    	// Return no results
	    	return bundle;
	    }

		SyncUtils.signalSyncDwlOperationCompleted(context, SubsessionModelAllDownload.class.getSimpleName(), 1);
	    
	    // Reached only when downloadAllSubsessionModel returned true, which means the loop and the
	    // timestamp save both completed.
	    bundle.putBoolean( "ch.bribedex.sphcycling.extra.subsessionModelDownloadResult", true);
	    
	    return bundle;
	}	    
	    
    /**
     * Downloads all new subsessionModels from remote REST database.
     * 
     * @return True if the download was successful.
     */
    public boolean downloadAllSubsessionModel(Context context){

    	// The endpoint is built from the context alone and takes no argument from the request.
    	String endpoint = EndPoints.generateDownloadAllSubsessionModelEndpoint(context);
        
        ClientResource clientResource = new ClientResource(endpoint);

        // Credentials come from preferences and default to empty strings, which still go out as
        // HTTP Basic authentication.
        String username = PrefUtils.getString(context, R.string.settings_profile_account_username_key, "");
        String password = PrefUtils.getString(context, R.string.settings_profile_account_password_key, "");
        ChallengeResponse authentication = new ChallengeResponse(ChallengeScheme.HTTP_BASIC, username, password);
        clientResource.setChallengeResponse(authentication);
        
        boolean success = false;
        
        // Any exception from the call, the response or a provider write ends the merge at that
        // item, and rows merged before it stay written.
        try {

            SubsessionModelResource resource = clientResource.wrap(SubsessionModelResource.class);
            
            SubsessionModelResponse response;

            response = resource.download();

            Log.d(TAG, "New subsessionModel data downloaded");
            
        	// Confronta lista dei due DB e inserisci quelli mancanti
	        
        	List<SubsessionModelRest> subsessionModels = response.getSubsessionModels();
	        
        	// An empty list skips the loop, but the timestamp is still saved and the method still
        	// returns true.
        	for (SubsessionModelRest subsessionModelRest : subsessionModels) {

    	        // A return of -1 means no local row holds this remote id, which selects the insert
    	        // branch below.
    	        long newIdForSubsessionModel = tdtProviderUtils.getSubsessionModelIdByRid(subsessionModelRest.getRemoteId());
    	        
    	        if( newIdForSubsessionModel == -1 ){
    	        	
    	        	// SubsessionModel non esistente in DB
    	        	
        	        Log.d(TAG, "Inserisco il subsessionModel remoto: " + subsessionModelRest.getRemoteId());

    	        	SubsessionModel subsessionModel = new SubsessionModel();

    	        	subsessionModel.setRid(subsessionModelRest.getRemoteId());
    	        	// Every row in one download gets the same response timestamp, not a time of
    	        	// its own.
    	        	subsessionModel.setSynctime(response.getTimestamp());
    	        	subsessionModel.setName(subsessionModelRest.getName());
    	        	subsessionModel.setDescription(subsessionModelRest.getDescription());
    	        	subsessionModel.setSubsessionType( subsessionModelRest.getSubsessionType());
    	        	subsessionModel.setSubsessionValueMin( subsessionModelRest.getSubsessionValueMin());
    	        	subsessionModel.setSubsessionValueMax( subsessionModelRest.getSubsessionValueMax());
    	        	subsessionModel.setSubsessionValueBisMin( subsessionModelRest.getSubsessionValueBisMin());
    	        	subsessionModel.setSubsessionValueBisMax( subsessionModelRest.getSubsessionValueBisMax());
    	        	subsessionModel.setDuration( subsessionModelRest.getDuration());
    	        	subsessionModel.setStatus( subsessionModelRest.getStatus());
    	        	
    	        	// Imposto el ToBeDeleted a zero
    	        	subsessionModel.setToBeDeleted(0);

        	        // A new row gets its local id from the provider, and the remote id links it to
        	        // the server copy for the next download.
        	        tdtProviderUtils.insertSubsessionModel(subsessionModel);

    	        } else {

    	        	// SubsessionModel esiste
    	        	
        	        Log.d(TAG, "Aggiorno il subsessionModel remoto: " + subsessionModelRest.getRemoteId());

        	        // The existing row is loaded so that its local id is kept while every remote
        	        // field is copied over it.
        	        SubsessionModel subsessionModel = tdtProviderUtils.getSubsessionModel(newIdForSubsessionModel);

        	        // Devo aggiornare il subsessionModel
        	        
    	        	subsessionModel.setRid(subsessionModelRest.getRemoteId());
    	        	subsessionModel.setSynctime(response.getTimestamp());
    	        	subsessionModel.setName(subsessionModelRest.getName());
    	        	subsessionModel.setDescription(subsessionModelRest.getDescription());
    	        	subsessionModel.setSubsessionType( subsessionModelRest.getSubsessionType());
    	        	subsessionModel.setSubsessionValueMin( subsessionModelRest.getSubsessionValueMin());
    	        	subsessionModel.setSubsessionValueMax( subsessionModelRest.getSubsessionValueMax());
    	        	subsessionModel.setSubsessionValueBisMin( subsessionModelRest.getSubsessionValueBisMin());
    	        	subsessionModel.setSubsessionValueBisMax( subsessionModelRest.getSubsessionValueBisMax());
    	        	subsessionModel.setDuration( subsessionModelRest.getDuration());
    	        	subsessionModel.setStatus( subsessionModelRest.getStatus());

    	        	// Imposto el ToBeDeleted a zero
    	        	subsessionModel.setToBeDeleted(0);
    	        	
        	        // The update writes back the full object, so any local edit to these fields is
        	        // replaced by the server values.
        	        tdtProviderUtils.updateSubsessionModel(subsessionModel);

    	        }
	        
        	}
	        
	        // Memorizza il timestamp di sincronizzazione
        	
        	Log.i(TAG, "Aggiorno il timestamp di sincronizzazione dei SubsessionModel con: " + response.getTimestamp());
        	
    		// Because this comes after the loop, an exception during the merge leaves the
    		// previously stored timestamp unchanged.
    		PrefUtils.setLong(context, R.string.latest_remote_update_subsessionmodel, response.getTimestamp());
	        
	        success = true;
	    			
        } catch (Exception e1) {
        	
    		// On any failure, both the download and the upload synchronizing flags are cleared,
    		// not only the download one.
    		PrefUtils.setBoolean( context , R.string.flag_app_is_synchronizing_dwl_key, false);
    		PrefUtils.setBoolean( context , R.string.flag_app_is_synchronizing_upl_key, false);

			e1.printStackTrace();
        } finally {
            // The resource is released in finally, so it is freed on success and on failure alike.
            clientResource.release();
        }
        
        // The result stays false unless the try block reached its last statement.
        return success;
        
    }
    
}
