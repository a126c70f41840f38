/*
 * Uploads the local subsession models picked by getAllSubsessionModels(2) to the REST server as
 * one list. When the server accepts the list, it writes the returned remote id and server
 * timestamp back into each local row the server marks as successful. uploadAllSubsessionModel puts
 * the server's id list and timestamp into fields, and execute reads those fields only after that
 * method returned true, so the two must run in that order. Completion is reported to SyncUtils
 * when there is nothing to send, when the upload fails and when it succeeds.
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
import ch.bribedex.sphcycling.io.rest.model.IdsLocalRemoteRest;
import ch.bribedex.sphcycling.io.rest.model.SubsessionModelListRest;
import ch.bribedex.sphcycling.io.rest.model.SubsessionModelRest;
import ch.bribedex.sphcycling.io.rest.model.UploadAllResponse;
import ch.bribedex.sphcycling.util.PrefUtils;
import ch.bribedex.sphcycling.util.SyncUtils;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;

import java.util.ArrayList;
import java.util.List;

import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.Status;
import org.restlet.resource.ClientResource;

/**
 * This operation uploads a list of SubsessionModel from the ContentProvider to the REST interface,
 * then from the REST interface into the remote DB.
 * 
 * Each SubsessionModel is then updated with the right remote id and sync timestamp.
 */
public class SubsessionModelAllUpload implements RequestService.Operation {

	/**
	 * Log tag made of "SPH." and the simple class name.
	 */
	public static final String TAG = "SPH." + SubsessionModelAllUpload.class.getSimpleName();

	private TDTrainerProviderUtils tdtProviderUtils;

	/**
	 * Holds the server's local-to-remote id pairs, and is assigned only on a successful upload.
	 */
	private List<IdsLocalRemoteRest> idsReturned;

	/**
	 * Server timestamp from the same successful response, written as synctime into each row the
	 * server accepted.
	 */
	private long timestampReturned;

	private Bundle bundle;
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Bundle execute(Context context, Request request)
			throws ConnectionException, DataException {
		
        bundle = new Bundle();
        
        boolean uploadResultSubsessionModel;
        
        // Verify synchro consistency
        
        bundle.putBoolean( "ch.bribedex.sphcycling.extra.subsessionModelUploadResult", false);
        
        // The upload passes true as the abort argument to the sync check.
        boolean abort = true;
        boolean result = SyncUtils.isSyncActiveAndValid(context, abort);
        if( result == false ){
        	Log.e(TAG, "Synchronization procedure aborted!");
        	
	    	// Return no results
        	return bundle;
        }
        
        tdtProviderUtils = TDTrainerProviderUtils.Factory.get(context);

		List<SubsessionModel> m;
        
    	Log.d(TAG, "Uploading all pending subsessionModels...");
    	
		// Leggi tutti i SubsessionModel impostati come DA-SINCRONIZZARE

		m = tdtProviderUtils.getAllSubsessionModels(2);

		// With nothing to send, completion is signalled and the result stays false without
		// contacting the server.
		if( m.size() <=0 ){
		
			Log.e(TAG, "Nessun subsessionModel da sincronizzare.");

			SyncUtils.signalSyncUplOperationCompleted(context, SubsessionModelAllUpload.class.getSimpleName(), 1);
			
	    	// Return no results
	    	return bundle;
		}
		
		// This call also fills idsReturned and timestampReturned, which the loop below needs.
		uploadResultSubsessionModel = uploadAllSubsessionModel(context, m);
		
	    if( uploadResultSubsessionModel == false ){
			SyncUtils.signalSyncUplOperationCompleted(context, SubsessionModelAllUpload.class.getSimpleName(), 1);
			
	    	// Return no results
	    	return bundle;
	    }

		// Aggiorna ids locali e remoti

		for (IdsLocalRemoteRest idLocalRemoteRest : idsReturned) {

			// The flag is a string, trimmed and compared case-sensitively, so " true" counts as
			// success but "TRUE" does not. Rows the server did not accept are left unchanged.
			if( idLocalRemoteRest.getSuccess().trim().equals("true")){
				
				// L'operazione remota è andata a buon fine
				
				SubsessionModel subsessionModel = tdtProviderUtils.getSubsessionModel(idLocalRemoteRest.getLocalId());
				
				// The row is found through the local id that was sent up and echoed back, then
				// takes the remote id the server assigned.
				subsessionModel.setRid(idLocalRemoteRest.getRemoteId());
				subsessionModel.setSynctime(timestampReturned);
				
				tdtProviderUtils.updateSubsessionModel(subsessionModel);
				
			}

		} // end for


		// Sent once, after all accepted rows are updated.
		SyncUtils.signalSyncUplOperationCompleted(context, SubsessionModelAllUpload.class.getSimpleName(), 1);
		
	    bundle.putBoolean( "ch.bribedex.sphcycling.extra.subsessionModelUploadResult", true);
	    
	    return bundle;
		
	}

	/**
	 * Uploads to remote database a list of subsessionModels.
	 * 
	 * @return True if the upload was successful.
	 */
	public boolean uploadAllSubsessionModel(Context context, List<SubsessionModel> ml) {

		// Create the list of subsessionModels to be uploaded
		
		List<SubsessionModelRest> subsessionModelRests = new ArrayList<SubsessionModelRest>();

		// Wrapper object that carries the collection as the single request body.
		SubsessionModelListRest subsessionModelListRest;

		// Each local model becomes a REST item. The local id goes along so that the server's reply
		// can be matched back to the local rows.
		for (SubsessionModel subsessionModel : ml) {
			
			SubsessionModelRest subsessionModelRest = new SubsessionModelRest();
			
			// The current remote id is sent as stored, whatever value the row holds.
			subsessionModelRest.setRemoteId(subsessionModel.getRid());

			subsessionModelRest.setLocalId(subsessionModel.getId());

			subsessionModelRest.setName(subsessionModel.getName());
			subsessionModelRest.setDescription(subsessionModel.getDescription());
			
			subsessionModelRest.setSubsessionType(subsessionModel.getSubsessionType());
			subsessionModelRest.setSubsessionValueMin(subsessionModel.getSubsessionValueMin());
			subsessionModelRest.setSubsessionValueMax(subsessionModel.getSubsessionValueMax());
			subsessionModelRest.setSubsessionValueBisMin(subsessionModel.getSubsessionValueBisMin());
			subsessionModelRest.setSubsessionValueBisMax(subsessionModel.getSubsessionValueBisMax());
			
			subsessionModelRest.setDuration(subsessionModel.getDuration());
			subsessionModelRest.setStatus(subsessionModel.getStatus());
			
			subsessionModelRests.add(subsessionModelRest);
			
		}

		// Create the new object and set collection
		
		subsessionModelListRest = new SubsessionModelListRest();
		subsessionModelListRest.setSubsessionModelRests(subsessionModelRests);
		
		// Credentials are read from preferences as in the download, with empty-string defaults.
		String endpoint = EndPoints.generateUploadAllSubsessionModelEndpoint(context);
		
		ClientResource clientResource = new ClientResource(endpoint);

		String username = PrefUtils.getString(context, R.string.settings_profile_account_username_key, "");
		String password = PrefUtils.getString(context, R.string.settings_profile_account_password_key, "");
		ChallengeResponse authentication = new ChallengeResponse(ChallengeScheme.HTTP_BASIC, username, password);
		clientResource.setChallengeResponse(authentication);

		boolean success = false;

		try {

			SubsessionModelResource resource = clientResource.wrap(SubsessionModelResource.class);

			UploadAllResponse response;

			// A single request carries every model, so success or failure applies to the whole
			// batch.
			response = resource.upload(subsessionModelListRest);

			// The response is logged only when a body came back.
			if (response != null) {
				Log.d(TAG, "Success: " + response.getSuccess() + ", Code: " + response.getErrorCode() + ", Message: " + response.getMessage() + ", DataCount: " + response.getDataCount());
			}

			// A missing body or a false success flag both count as failure, and the HTTP status
			// only decides which message is logged.
			if (response == null || (!response.getSuccess())) {

				if (clientResource != null && clientResource.getStatus().equals(Status.CLIENT_ERROR_UNAUTHORIZED)) {
					// Unauthorized access
					Log.e(TAG, "Access not authorized by server, check your credentials");
				} else {
					Log.e(TAG, "Unexpected status returned " + clientResource.getStatus());
				}

			} else {

				Log.i(TAG, "SubsessionModel upload SUCCESS");
				
				// These fields are assigned only on this branch, so after a failure they keep any
				// values from an earlier run.
				idsReturned = response.getIds();
				timestampReturned = response.getTimestamp();

				success = true;

			}

		} catch (Exception e1) {

			// Any exception clears both synchronizing flags and leaves success false.
			PrefUtils.setBoolean( context , R.string.flag_app_is_synchronizing_dwl_key, false);
			PrefUtils.setBoolean( context , R.string.flag_app_is_synchronizing_upl_key, false);

			e1.printStackTrace();
		} finally {
			// Released in finally, whichever branch ran.
			clientResource.release();
		}

		// True only when the server returned a body with success set.
		return success;

	}

}
