package ch.bribedex.sphcycling.service.data.operation;

import android.content.Context;
import android.os.Bundle;

import ch.bribedex.sphcycling.Log;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.content.Path;
import ch.bribedex.sphcycling.content.PathPoint;
import ch.bribedex.sphcycling.content.TDTrainerProviderUtils;
import ch.bribedex.sphcycling.io.rest.EndPoints;
import ch.bribedex.sphcycling.io.rest.api.PathResource;
import ch.bribedex.sphcycling.io.rest.model.IdsLocalRemoteRest;
import ch.bribedex.sphcycling.io.rest.model.PathListRest;
import ch.bribedex.sphcycling.io.rest.model.PathRest;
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
 * Uploads every path returned by getAllPaths(2) in one request, then stores the remote ids the
 * server hands back. A path whose mother session has no remote id yet counts as orphaned and is
 * marked differently after upload.
 */
public class PathOrphansUpload implements RequestService.Operation {
	
	 //Logging TAG.
    public static final String TAG = "SPH." + PathOrphansUpload.class.getSimpleName();
    
    private TDTrainerProviderUtils tdtProviderUtils;
    private Bundle bundle;
    
    private List<IdsLocalRemoteRest> idsReturned;
    /**
     * Filled by uploadAllPath and never cleared here, so it keeps growing if the same instance
     * runs execute more than once.
     */
    private List<Long> orphanPathIDs = new ArrayList<Long>();
    /**
     * Both are assigned only when the upload succeeds. execute reads them only after uploadAllPath
     * has returned true.
     */
    private long timestampReturned;
	

	public PathOrphansUpload() {
		
	}

	@Override
	public Bundle execute(Context context, Request request)
			throws ConnectionException, DataException {

		// The result defaults to false and is switched to true only at the very end, so every
		// early return reports failure.
		this.bundle = new Bundle();
	    this.bundle.putBoolean("ch.bribedex.sphcycling.extra.pathUploadResult", false);
		
	    //Check if sync is active and if another operation with same tag was added to queue.
	    if (SyncUtils.isSyncActiveAndValid(context,true) == false)
	    {
	    	// This exit does not signal the sync manager, unlike the empty-list and failed-upload
	    	// exits below.
	    	Log.e(TAG, "Synchronization procedure aborted!");
	    	return bundle;	//return operation status result.
	    }
	    
	    //ACTUAL OPERATION START...
	    
	    tdtProviderUtils = TDTrainerProviderUtils.Factory.get(context); //Get access to the db thru utils.
			    
	    Log.d(TAG, "Uploading all orphaned paths...");
	    
	    //Retrieve full lists of objects from db.
	    List<Path> allPathsWithRidZero = tdtProviderUtils.getAllPaths(2);
		
	    if (allPathsWithRidZero.size() <= 0)            //No orphaned paths to resynchronize.
	    {
	    	Log.e(TAG,"Nessun path orfano da risincronizzare.");
	    	
	    	// The sync manager is still told that this one step finished, even though nothing was
	    	// sent.
	    	SyncUtils.signalSyncUplOperationCompleted(context, PathOrphansUpload.class.getSimpleName(), 1);
		    return bundle;  
	    }
	  
	    //If operation (and request) fails for any reason - break cycle for any following request in queue.
	    if (uploadAllPath(context, allPathsWithRidZero) == false)
	    {
	    	// A failed upload also counts as a completed step. Local rows keep their old rid and
	    	// sync time.
	    	SyncUtils.signalSyncUplOperationCompleted(context, PathOrphansUpload.class.getSimpleName(), 1);  
	    	return bundle;  
	    }
	    
	    //Manage returned IDs and timestamp.
	    for (IdsLocalRemoteRest idr : idsReturned) 
	    {
	    	// Success arrives as text. Entries that do not read "true" are skipped, and that path
	    	// keeps its local rid.
	    	if (idr.getSuccess().trim().equals("true"))
	    	{
	    		if (orphanPathIDs.contains(idr.getLocalId()))
	    		{
		    		Log.d(TAG, "Managing orphaned path: " + idr.getLocalId());
	    			
	    			Path p = tdtProviderUtils.getPath(idr.getLocalId());    //Costruct a path object and set rid.
	    			p.setRid(idr.getRemoteId());
				    // Orphaned paths get sync time -1 instead of the server timestamp, which keeps
				    // them apart from paths stored with a real sync time.
				    p.setSyncTime(-1L); //ALERT: set -1!!!
	    			tdtProviderUtils.updatePath(p);
	    		}
	    		else
	    		{
	    			Path p = tdtProviderUtils.getPath(idr.getLocalId());    //Costruct a path object and set rid.
		    		p.setRid(idr.getRemoteId());
		    		p.setSyncTime(timestampReturned);
		    		tdtProviderUtils.updatePath(p);
	    		}
	    	}
	    }
	    
	    //Signal SyncManager of operation completion (specifying only one step completed).
		SyncUtils.signalSyncUplOperationCompleted(context,PathOrphansUpload.class.getSimpleName(),1);
		
		//Build up the bundle-response and return it.
		bundle.putBoolean("ch.bribedex.sphcycling.extra.pathUploadResult", true);
	    return bundle;
		
	}
	
	
	/**
	 * Builds one PathRest per local path, including all of its points, and sends the whole list in
	 * a single request. Returns true only when the server reports success.
	 */
	public boolean uploadAllPath(Context context, List<Path> allPathsLight)
	{
		List<PathRest> allPathRest = new ArrayList<PathRest>();	//To be sent to server.
		
		for (Path p : allPathsLight)
	    {
			//Retrieve remote id for mother session (thanks to its id).
			long motherSessionRid = tdtProviderUtils.getSessionRid(p.getSessionId()); 
			
			// A remote session id of 0 means the mother session was never synchronized. The path
			// is still uploaded, carrying session id 0.
			if (motherSessionRid == 0)		//Mother session has no remote id.
			{
				Log.d(TAG, "Found orphaned path: " + p.getId() + " from mother Session: " + p.getSessionId());
				orphanPathIDs.add(p.getId());
			}
			
			PathRest newPathRest = new PathRest();
			
			newPathRest.setRemoteId(p.getRid());
			newPathRest.setLocalId(p.getId());
			newPathRest.setSessionId(motherSessionRid); //Remote ID of the mother session.
			newPathRest.setDataIns(p.getDataIns());
			newPathRest.setDataUpd(p.getDataUpd());
			
			newPathRest.setName(p.getName());
			newPathRest.setDescription(p.getDescription());
			newPathRest.setElevationGain(p.getElevationGain());
			newPathRest.setExecutionsCount(p.getExecutionsCount());
			newPathRest.setDistanceTot(p.getDistanceTot());
			newPathRest.setSpeedAvg(p.getSpeedAvg());
			newPathRest.setPowerAvg(p.getPowerAvg());
			newPathRest.setTimeMin(p.getTimeMin());
			newPathRest.setTimeAvg(p.getTimeAvg());
			newPathRest.setTimeMax(p.getTimeMax());
			newPathRest.setVote(p.getVote());
			newPathRest.setSportSourceId(p.getSportSourceId());
			newPathRest.setPrivacy(p.getPrivacy());
			newPathRest.setImported(p.getImported());
			
			//Get path points relative to the current path (retrieving local id)
			List<PathPoint> currentPathPoints = tdtProviderUtils.getAllPathPoints(p.getId()); 
			
			List<PathRest.PathPointRest> currentPathPointsRest = new ArrayList<PathRest.PathPointRest>();
			for (PathPoint pp : currentPathPoints)
			{
				PathRest.PathPointRest newPathPointRest = new PathRest.PathPointRest();
				
				newPathPointRest.setLatitude(pp.getLatitude());
				newPathPointRest.setLongitude(pp.getLongitude());
				newPathPointRest.setAltitude(pp.getAltitude());
				newPathPointRest.setPosition(pp.getPosition());
				
				currentPathPointsRest.add(newPathPointRest);
			}
			//Add all subpoints for the current path.
			newPathRest.setPathPointRests(currentPathPointsRest);
		
			allPathRest.add(newPathRest);
	    } //Cycle through all paths (for loop).
		
		//Append list of paths to PathListRest object...
		PathListRest newAllPathRest = new PathListRest();
		newAllPathRest.setPathRests(allPathRest);
		
		//Prepare HTTP request to upload all path objects.
		ClientResource cr1 = new ClientResource(EndPoints.generateUploadAllPathEndpoint(context));		
			
			//Set user auth data.	
			String myLogin = PrefUtils.getString(context, R.string.settings_profile_account_username_key, "");
			// Missing credentials fall back to empty strings, so the request is still sent and the
			// server decides.
			String myPswd = PrefUtils.getString(context, R.string.settings_profile_account_password_key, "");
			ChallengeResponse authentication = new ChallengeResponse(ChallengeScheme.HTTP_BASIC, myLogin, myPswd);
			cr1.setChallengeResponse(authentication);     
			
			//Send request and get response and check status...
			try{
					PathResource rs1 = cr1.wrap(PathResource.class);
				    UploadAllResponse sr1 = rs1.upload(newAllPathRest);                                  
				    if (sr1 != null)
				    	Log.d(TAG, "Success: " + sr1.getSuccess() + ", Code: " + sr1.getErrorCode() + ", Message: " + sr1.getMessage() + ", DataCount: " + sr1.getDataCount());
				    if(sr1 != null && sr1.getSuccess())
				    { 
				    	Log.i(TAG, "Path upload SUCCESS");
				    	
				    	idsReturned = sr1.getIds();
				    	timestampReturned = sr1.getTimestamp();
				    	
				    	return true;
				    } 
				    else
				    {
				    	// An unauthorized response only logs. The synchronizing flags are reset
				    	// only in the catch block below.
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
		            // Both flags are cleared on any exception, which also stops the download half
		            // of the sync, not just the upload.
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
