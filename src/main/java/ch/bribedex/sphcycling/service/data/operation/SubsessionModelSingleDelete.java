/*
 * Deletes one subsession model, first on the server through its remote id and then from the local
 * provider. execute reads the local id from the request, loads that row, calls
 * deleteSubsessionModel with the row's remote id, and removes the local row only when the server
 * reports success. Unlike the download and upload operations, it sends no completion signal to
 * SyncUtils.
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
 * This operation deletes a SubsessionModel from the remote REST interface
 * and then from the local ContentProvider.
 */
public class SubsessionModelSingleDelete implements RequestService.Operation {

	/**
	 * Log tag made of "SPH." and the simple class name.
	 */
	public static final String TAG = "SPH." + SubsessionModelSingleDelete.class.getSimpleName();
	
	/**
	 * Assigned in execute before the local row is read.
	 */
	private TDTrainerProviderUtils tdtProviderUtils;

	/**
	 * Replaced on every execute call, so it holds only the current result.
	 */
	private Bundle bundle;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Bundle execute(Context context, Request request)
			throws ConnectionException, DataException {

        bundle = new Bundle();
        
        boolean deleteResultSubsessionModel;
        
        // Verify synchro consistency
        
        bundle.putBoolean( "ch.bribedex.sphcycling.extra.subsessionModelDeleteResult", false);
        
        // The delete passes true as the abort argument, as the upload does.
        boolean abort = true;
        boolean result = SyncUtils.isSyncActiveAndValid(context, abort);
        // If the check fails, nothing is read or deleted and the result extra stays false.
        if( result == false ){
        	Log.e(TAG, "Synchronization procedure aborted!");
        	
	    	// Return no results
        	return bundle;
        }
        
        // The caller must put the local row id into the request under this key.
        long subsessionModelId = request.getLong("ch.bribedex.sphcycling.extra.subsessionModelId");
        
        tdtProviderUtils = TDTrainerProviderUtils.Factory.get(context);
        
    	Log.d(TAG, "Deleting subsessionModel: " + subsessionModelId + "...");

        // Read item data from local db
    	SubsessionModel subsessionModel = tdtProviderUtils.getSubsessionModel( subsessionModelId);
        
    	// Delete from remote db
    	deleteResultSubsessionModel = deleteSubsessionModel(context, subsessionModel.getRid());
        
	    // When the remote delete fails, the local row is kept and the result extra stays false.
	    if( deleteResultSubsessionModel == false ){
			
	    	// Return no results
	    	return bundle;
	    }
	    
	    // Cancella l'item dal db locale
	    tdtProviderUtils.executeDeleteSubsessionModel( subsessionModelId);
	    
	    // Reached only after both the remote and the local delete have run.
	    bundle.putBoolean( "ch.bribedex.sphcycling.extra.subsessionModelDeleteResult", true);
	    
	    return bundle;
	}

	/**
	 * Deletes remotely a subsessionModel.
	 * 
	 * @return True if the deletion was successful.
	 */
	private boolean deleteSubsessionModel(Context context, long remoteId) {

		// The endpoint includes the remote id, so the request body is empty and the target comes
		// only from the URL.
		String endpoint = EndPoints.generateDeleteSingleSubsessionModelEndpoint( context, remoteId);
		
		ClientResource clientResource = new ClientResource(endpoint);

		String username = PrefUtils.getString(context, R.string.settings_profile_account_username_key, "");
		String password = PrefUtils.getString(context, R.string.settings_profile_account_password_key, "");
		ChallengeResponse authentication = new ChallengeResponse(ChallengeScheme.HTTP_BASIC, username, password);
		// The same stored credentials as the other operations are sent with HTTP Basic
		// authentication.
		clientResource.setChallengeResponse(authentication);

		boolean success = false;

		try {

			SubsessionModelResource resource = clientResource.wrap(SubsessionModelResource.class);

			UploadAllResponse response;

			// The delete reply is read into the same response type that the upload uses.
			response = resource.delete();

			if (response != null) {
				Log.d(TAG, "Success: " + response.getSuccess() + ", Code: " + response.getErrorCode() + ", Message: " + response.getMessage());
			}

			// A missing body or a false success flag counts as failure, and the status check only
			// chooses the log message.
			if (response == null || (!response.getSuccess())) {

				if (clientResource != null && clientResource.getStatus().equals(Status.CLIENT_ERROR_UNAUTHORIZED)) {
					// Unauthorized access
					Log.e(TAG, "Access not authorized by server, check your credentials");
				} else {
					Log.e(TAG, "Unexpected status returned " + clientResource.getStatus());
				}

			} else {

				Log.i(TAG, "SubsessionModel deletion SUCCESS");

				success = true;

			}

		} catch (Exception e1) {

			// Any exception clears both synchronizing flags and makes the method return false.
			PrefUtils.setBoolean( context , R.string.flag_app_is_synchronizing_dwl_key, false);
			PrefUtils.setBoolean( context , R.string.flag_app_is_synchronizing_upl_key, false);

			e1.printStackTrace();
		} finally {
			// Released in finally so the resource is freed on every path.
			clientResource.release();
		};

		// True only when the server returned a body with success set.
		return success;

	}

}
