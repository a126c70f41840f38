package ch.bribedex.sphcycling.service.data.operation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.os.Environment;

import ch.bribedex.sphcycling.Log;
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
 * Fetches a 500x500 and a 100x100 static map image of a session's recorded samples and stores both
 * as PNG files named after the session id.
 */
public class PreviewSessionDownload implements RequestService.Operation {
	
	//Logging TAG.
	public static final String TAG = "SPH." + PreviewSessionDownload.class.getSimpleName();
	 
	
	//Request parameters.
	public static final String SESSION_ID_PARAM 	   = "sessionId"; 
	
	private Bundle bundle;
	

	public PreviewSessionDownload() {
		
	}

	@Override
	public Bundle execute(Context context, Request request)
			throws ConnectionException, DataException {

		this.bundle = new Bundle();
	    // Stays false unless both images were downloaded and written.
	    this.bundle.putBoolean("ch.bribedex.sphcycling.extra.sessionPreviewResult", false);
		
	    //Check network connectivity, if not available just abort current request.
	    if (SystemUtils.isGenericNetworkConnected(context) == false)
	    	return bundle;
	    
	    Log.d(TAG, "---> Downloading SessionPreview image...");
	    
	    long sessionId = request.getLong(PreviewSessionDownload.SESSION_ID_PARAM);
	    if (downloadSessionPreview(context, sessionId) == false)
	    	return bundle;
	    
	    //Operation completed successfully, update bundle.
	    bundle.putBoolean("ch.bribedex.sphcycling.extra.sessionPreviewResult", true);
		return bundle;
		
	} //EXECUTE ENDS

	
	/**
	 * The big image is saved before the small one is requested. A failure on the small one leaves
	 * the big file in place, and the method still reports false.
	 */
	private boolean downloadSessionPreview(Context context, long sessionID)
	{
		String sourceURLbig = buildUrlForGoogleMapsAPI(context, sessionID, true);
		String sourceURLsmall = buildUrlForGoogleMapsAPI(context, sessionID, false);
		
		if (sourceURLbig.isEmpty() || sourceURLsmall.isEmpty())
			return false;
		
		try 
		{
			//Base directory for the preview files.
			File rootFolder = Environment.getDataDirectory();
			
			//Create a new url object for requesting the image, open a stream to it.
			URL u;
			
			HttpURLConnection response;
			
			InputStream inStream;
			FileOutputStream fileOutput;
			Bitmap newPreviewBig, newPreviewSmall;
			
			u = new URL(sourceURLbig);
			
			response = (HttpURLConnection)u.openConnection(); 
			response.setDoInput(true); 
			response.connect(); 

			inStream = response.getInputStream();						//Read http response into stream.
			// A stream BitmapFactory cannot decode yields null. false is then returned before the
			// file is opened, so an earlier preview stays in place.
			newPreviewBig = BitmapFactory.decodeStream(inStream);		//Raw stream towards bitmap conversion.
			inStream.close();
			if (newPreviewBig == null) {
				response.disconnect();
				return false;
			}
			
			// Appended to the /data directory, this gives
			// /data/data/ch.bribedex.sphcycling/files/sessionPreviewBig_<id>.png. A previous
			// file for the same session is replaced.
			String previewpathBig = "/data/ch.bribedex.sphcycling/files/sessionPreviewBig_" + sessionID + ".png";
			File outputFileBig = new File(rootFolder, previewpathBig);
			
			fileOutput = new FileOutputStream(outputFileBig);									//Create an image file and compress it to the new stream.
			try {
				newPreviewBig.compress(Bitmap.CompressFormat.PNG, 100, fileOutput);
			} finally {
				fileOutput.close();
				response.disconnect();
			}
			
			//SMALL
			
			u = new URL(sourceURLsmall);
			
			response = (HttpURLConnection)u.openConnection(); 
			response.setDoInput(true); 
			response.connect(); 

			inStream = response.getInputStream();						//Read http response into stream.
			newPreviewSmall = BitmapFactory.decodeStream(inStream);		//Raw stream towards bitmap conversion.
			inStream.close();
			if (newPreviewSmall == null) {
				response.disconnect();
				return false;
			}
			
			String previewpathSmall = "/data/ch.bribedex.sphcycling/files/sessionPreviewSmall_" + sessionID + ".png";
			File outputFileSmall = new File(rootFolder, previewpathSmall);
			
			fileOutput = new FileOutputStream(outputFileSmall);									//Create an image file and compress it to the new stream.
			try {
				newPreviewSmall.compress(Bitmap.CompressFormat.PNG, 100, fileOutput);
			} finally {
				fileOutput.close();
				response.disconnect();
			}
			
			return true;			
		} catch (Exception e) {

			e.printStackTrace();
			return false;
		}		
	}
	

	private String buildUrlForGoogleMapsAPI(Context context, long sessionID, boolean bigSized)
	{
		//Build a Google Static Maps API URL from the session sample coordinates.
		
		int step = 1;
		
		TDTrainerProviderUtils tdtProviderUtils = TDTrainerProviderUtils.Factory.get(context);
		List<Location> path = tdtProviderUtils.getSessionSamplesBySessionId(sessionID, false, 0); 
		
		String sourceURL;
		if (bigSized)
			sourceURL = EndPoints.MAPS_BASE_URI + "/maps/api/staticmap?size=500x500&format=png32&path=weight:3";
		else
			sourceURL = EndPoints.MAPS_BASE_URI + "/maps/api/staticmap?size=100x100&format=png32&path=weight:3";
		
		int pathLength = path.size();
		
		// Integer division happens before Math.round. For example, 1000 samples give step 20 (50
		// points sent), while 149 samples give step 2 (75 points sent).
		if (pathLength > 50)	//Start skipping points if too many.
			step = Math.round(pathLength / 50);
		
		// The final sample is drawn only if its index is a multiple of step.
		for (int i = 0; i < pathLength; i += step)
		{
			Location curPP = path.get(i);
			
			//Round coordinates to 6 digits.
			double latDouble = curPP.getLatitude();
			String latRounded = String.valueOf((NumericUtils.round(latDouble, 6)));
			double lonDouble = curPP.getLongitude();
			String lonRounded = String.valueOf((NumericUtils.round(lonDouble, 6)));
						
			// Each sample adds "|lat,lon" (the "|" URL-encoded). Rounding to 6 decimals keeps each coordinate short,
			// which limits the URL length.
			sourceURL += "%7C"+latRounded+","+lonRounded;
		}
		
		return sourceURL;
	}
	
}
