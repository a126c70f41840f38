package ch.bribedex.sphcycling.service.data.operation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;

import ch.bribedex.sphcycling.Log;
import ch.bribedex.sphcycling.content.PathPoint;
import ch.bribedex.sphcycling.content.TDTrainerProviderUtils;
import ch.bribedex.sphcycling.io.rest.EndPoints;
import ch.bribedex.sphcycling.util.NumericUtils;
import ch.bribedex.sphcycling.util.SystemUtils;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Fetches a 500x500 and a 100x100 static map image for a path and stores both as PNG files named
 * after the path id.
 */
public class PreviewPathDownload implements RequestService.Operation {
	
	//Logging TAG.
	public static final String TAG = "SPH." + PreviewPathDownload.class.getSimpleName();
	 
	
	//Request parameters.
	public static final String PATH_ID_PARAM 		   = "pathId"; 
	
	private Bundle bundle;
	

	public PreviewPathDownload() {
		
	}

	@Override
	public Bundle execute(Context context, Request request)
			throws ConnectionException, DataException {

		this.bundle = new Bundle();
	    // Stays false unless both images were downloaded and written.
	    this.bundle.putBoolean("ch.bribedex.sphcycling.extra.pathPreviewResult", false);
		
	    //Check network connectivity, if not available just abort current request.
	    if (SystemUtils.isGenericNetworkConnected(context) == false)
	    	return bundle;
	    
	    Log.d(TAG, "---> Downloading PathPreview image...");
	    
	    long pathId = request.getLong(PreviewPathDownload.PATH_ID_PARAM);
	    if (downloadPathPreview(context, pathId) == false)
	    	return bundle;
	    
	    //Operation completed successfully, update bundle.
	    bundle.putBoolean("ch.bribedex.sphcycling.extra.pathPreviewResult", true);
		return bundle;
		
	} //EXECUTE ENDS

	
	/**
	 * The big image is written before the small one is fetched. If the small one fails, the big
	 * file remains on disk and the method still returns false.
	 */
	private boolean downloadPathPreview(Context context, long pathID)
	{
		String sourceURLbig = buildUrlForGoogleMapsAPI(context, pathID, true);
		String sourceURLsmall = buildUrlForGoogleMapsAPI(context, pathID, false);
		if (sourceURLbig.isEmpty() || sourceURLsmall.isEmpty())
			return false;
		
		HttpURLConnection response = null;
		InputStream inStream = null;
		FileOutputStream fileOutput = null;
		
		try 
		{
			//Base directory for the preview files.
			File rootFolder = Environment.getDataDirectory();
			
			//Create a new url object for requesting the image, open a stream to it.
			URL u;
			
			Bitmap newPreviewBig, newPreviewSmall;
			
			u = new URL(sourceURLbig);
			
			response = (HttpURLConnection)u.openConnection(); 
			response.setDoInput(true); 
			response.connect(); 

			inStream = response.getInputStream();						//Read http response into stream.
			// BitmapFactory returns null for data it cannot decode. false is then returned before
			// the file is opened, so an earlier preview stays in place.
			newPreviewBig = BitmapFactory.decodeStream(inStream);		//Raw stream towards bitmap conversion.
			inStream.close();
			response.disconnect();
			if (newPreviewBig == null)
				return false;
			
			// File(parent, child) appends the child to the parent even when it starts with "/", so
			// the file lands at
			// /data/data/ch.bribedex.sphcycling/files/pathPreviewBig_<id>.png. An existing
			// file for the same id is overwritten.
			String previewpathBig = "/data/ch.bribedex.sphcycling/files/pathPreviewBig_" + pathID + ".png";
			File outputFileBig = new File(rootFolder, previewpathBig);
			
			fileOutput = new FileOutputStream(outputFileBig);									//Create an image file and compress it to the new stream.
			newPreviewBig.compress(Bitmap.CompressFormat.PNG, 100, fileOutput);

			fileOutput.close();
			
			//SMALL
			
			u = new URL(sourceURLsmall);
			
			response = (HttpURLConnection)u.openConnection(); 
			response.setDoInput(true); 
			response.connect(); 

			inStream = response.getInputStream();						//Read http response into stream.
			newPreviewSmall = BitmapFactory.decodeStream(inStream);		//Raw stream towards bitmap conversion.
			inStream.close();
			if (newPreviewSmall == null)
				return false;
			
			String previewpathSmall = "/data/ch.bribedex.sphcycling/files/pathPreviewSmall_" + pathID + ".png";
			File outputFileSmall = new File(rootFolder, previewpathSmall);
			
			fileOutput = new FileOutputStream(outputFileSmall);									//Create an image file and compress it to the new stream.
			newPreviewSmall.compress(Bitmap.CompressFormat.PNG, 100, fileOutput);

			fileOutput.close();
			
			return true;			
		} catch (Exception e) {

			e.printStackTrace();
			return false;
		} finally {
			try { if (inStream != null) inStream.close(); } catch (Exception e) { }
			try { if (fileOutput != null) fileOutput.close(); } catch (Exception e) { }
			if (response != null) response.disconnect();
		}		
	}
	

	private String buildUrlForGoogleMapsAPI(Context context, long pathID, boolean bigSized)
	{
		//Build a Google Static Maps API URL from the path coordinates.
		
		int step = 1;
		
		TDTrainerProviderUtils tdtProviderUtils = TDTrainerProviderUtils.Factory.get(context);
		List<PathPoint> path = tdtProviderUtils.getAllPathPoints(pathID); 
		
		String sourceURL;
		if (bigSized)
			sourceURL = EndPoints.MAPS_BASE_URI + "/maps/api/staticmap?size=500x500&format=png32&path=weight:3";
		else
			sourceURL = EndPoints.MAPS_BASE_URI + "/maps/api/staticmap?size=100x100&format=png32&path=weight:3";
		
		int pathLength = path.size();
		
		// pathLength / 50 is integer division, so Math.round receives an already truncated value.
		// For example, 120 points give step 2 (60 points sent), and 99 points give step 1, so all
		// 99 are sent.
		if (pathLength > 50)	//Start skipping points if too many.
			step = Math.round(pathLength / 50);
		
		// The last point is included only when it falls on a multiple of step.
		for (int i = 0; i < pathLength; i += step)
		{
			PathPoint curPP = path.get(i);
			
			//Round coordinates to 6 digits.
			double latDouble = curPP.getLatitude();
			String latRounded = String.valueOf((NumericUtils.round(latDouble, 6)));
			double lonDouble = curPP.getLongitude();
			String lonRounded = String.valueOf((NumericUtils.round(lonDouble, 6)));
						
			// Each point adds "|lat,lon" (the "|" URL-encoded) to the path parameter. With no points the URL carries no
			// coordinates but is not empty.
			sourceURL += "%7C"+latRounded+","+lonRounded;
		}
		
		return sourceURL;
	}
	
}
