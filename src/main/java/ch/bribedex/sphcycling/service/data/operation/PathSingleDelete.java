package ch.bribedex.sphcycling.service.data.operation;

import android.content.Context;
import android.os.Bundle;

import ch.bribedex.sphcycling.Log;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.content.Path;
import ch.bribedex.sphcycling.content.TDTrainerProviderUtils;
import ch.bribedex.sphcycling.io.rest.EndPoints;
import ch.bribedex.sphcycling.io.rest.api.PathResource;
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
 * Deletes one path on the server first and removes it locally only after the server confirms.
 */
public class PathSingleDelete implements RequestService.Operation {
	
    public static final String TAG = "SPH." + PathSingleDelete.class.getSimpleName();
    
    private TDTrainerProviderUtils tdtProviderUtils;
    private Bundle bundle;
    

	public PathSingleDelete() {
		
	}

	@Override
	public Bundle execute(Context context, Request request)
			throws ConnectionException, DataException {

		this.bundle = new Bundle();
	    // Stays false unless both the server deletion and the local deletion are reached.
	    this.bundle.putBoolean("ch.bribedex.sphcycling.extra.pathDeleteResult", false);
		
	    //Check if sync is active and if another operation with same tag was added to queue.
	    if (SyncUtils.isSyncActiveAndValid(context,true) == false)
	    {
	    	// The path is left untouched both locally and on the server.
	    	Log.e(TAG, "Synchronization procedure aborted!");
	    	return bundle;	//return operation status result.
	    }
	    
	    //ACTUAL OPERATION START...
	    
	    long pathId = request.getLong("ch.bribedex.sphcycling.extra.pathId");
	    
	    tdtProviderUtils = TDTrainerProviderUtils.Factory.get(context); //Get access to the db thru utils.
		
	    Log.d(TAG, "Deleting path: " + pathId + "..."); 
	    
	    // The server is addressed by the path's remote id, while the local delete below uses the
	    // local id.
	    Path p = tdtProviderUtils.getPath(pathId);		//Retrieve path object from local DB and contact server for deletion.	
	    // On any server failure the local path survives, so local and remote stay consistent.
	    if (deletePath(context, p.getRid()) == false)
	    	return bundle; 
	    
	    //Server deletion succeeded, now delete the path locally.
	    tdtProviderUtils.executeDeletePath(pathId);
	    
		//Build up the bundle-response and return it.
		bundle.putBoolean("ch.bribedex.sphcycling.extra.pathDeleteResult", true);
	    return bundle;
		
	}
	
	
	private boolean deletePath(Context context, long remoteId)
	{	
		//Prepare HTTP DELETE for current path.
		ClientResource cr1 = new ClientResource(EndPoints.generateDeleteSinglePathEndpoint(context, remoteId));		
			
			//Set user auth data.	
			String myLogin = PrefUtils.getString(context, R.string.settings_profile_account_username_key, "");
			// Missing credentials fall back to empty strings, and the request is still sent.
			String myPswd = PrefUtils.getString(context, R.string.settings_profile_account_password_key, "");
			ChallengeResponse authentication = new ChallengeResponse(ChallengeScheme.HTTP_BASIC, myLogin, myPswd);
			cr1.setChallengeResponse(authentication);     
			
			//Send request and get response and check status...
			try{
					PathResource rs1 = cr1.wrap(PathResource.class);
				    UploadAllResponse sr1 = rs1.delete();
				    if (sr1 != null) Log.d(TAG, "Success: " + sr1.getSuccess() + ", Code: " + sr1.getErrorCode() + ", Message: " + sr1.getMessage());
				    if(sr1 != null && sr1.getSuccess())
				    { 
				    	Log.i(TAG, "Path deletion SUCCESS");
				    	return true;
				    } 
				    else
				    {
				    	// An unauthorized response only logs and leaves the synchronizing flags as
				    	// they are.
				    	if(cr1 != null && cr1.getStatus().equals(Status.CLIENT_ERROR_UNAUTHORIZED))
				    	{
				    		Log.e(TAG, "Access not authorized by server, check your credentials");
				    		return false;
				    	} 
				    	else
				    	{
				    		Log.e(TAG, "Unexpected status returned " + cr1.getStatus());
				    		return false;

				    	}
				    }	
				    
			}catch(Exception e)
				{
					//Reset flags and break sync procedure.
		            PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_dwl_key, false);
		            // Any exception clears both synchronizing flags, so the whole sync run stops,
		            // not just this deletion.
		            PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_upl_key, false);
		            
					e.printStackTrace();
					return false;
				}
			finally
				{
					cr1.release();
				}
		
	}
	 
	
}
