/*
 * Replaces the locally stored nearby users with the list the server returns for a given position.
 * execute checks the network, reads the latitude and longitude from the request and calls
 * downloadAllNearbyUser. downloadAllNearbyUser fetches the list with HTTP Basic credentials,
 * deletes every stored nearby user and inserts one converted record per received user. The
 * returned bundle's result flag is true only when the whole download and store finish without an
 * exception.
 */
package ch.bribedex.sphcycling.service.data.operation;

import android.content.Context;
import android.os.Bundle;

import ch.bribedex.sphcycling.Log;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.content.NearbyUser;
import ch.bribedex.sphcycling.content.TDTrainerProviderUtils;
import ch.bribedex.sphcycling.io.rest.EndPoints;
import ch.bribedex.sphcycling.io.rest.api.NearbyUserResource;
import ch.bribedex.sphcycling.io.rest.model.NearbyUserResponse;
import ch.bribedex.sphcycling.io.rest.model.NearbyUserRest;
import ch.bribedex.sphcycling.util.PrefUtils;
import ch.bribedex.sphcycling.util.StringUtils;
import ch.bribedex.sphcycling.util.SystemUtils;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;

import java.util.List;

import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
import org.restlet.resource.ClientResource;

public class NearbyUsersDownload implements RequestService.Operation {
	private Bundle bundle;
	private TDTrainerProviderUtils tdtProviderUtils;
	public static final String TAG = "SPH." + NearbyUsersDownload.class.getSimpleName();
	
	/**
	 * Request keys for the coordinates, read as doubles in execute.
	 */
	public static final String LATITUDE_PARAM = "latitude";
	public static final String LONGITUDE_PARAM = "longitude";
	
	@Override
	public Bundle execute(Context context, Request request) throws ConnectionException, DataException, CustomRequestException {
		bundle = new Bundle();
		bundle.putBoolean("ch.bribedex.sphcycling.extra.nearbyUserResult", false);
		
		// With no network the operation returns the false result without logging anything.
		if(!SystemUtils.isGenericNetworkConnected(context)) {
		}
		else{
			tdtProviderUtils = TDTrainerProviderUtils.Factory.get(context);
			
			Log.d(TAG, "Downloading all new nearby users...");
			
			if(!downloadAllNearbyUser(context, request.getDouble(LATITUDE_PARAM), request.getDouble(LONGITUDE_PARAM))){
			}
			else{
				bundle.putBoolean("ch.bribedex.sphcycling.extra.nearbyUserResult", true);
			}
		}
		
		return bundle;
	}

	public boolean downloadAllNearbyUser(Context context, double currentLatitude, double currentLongitude){
		// Starts as true and is set to false only by an exception, so any response that is read
		// and stored without throwing counts as success.
		boolean response = true;
		
		ClientResource c = new ClientResource(EndPoints.generateDownloadAllNearbyUserEndpoint(context, currentLatitude, currentLongitude));
		String username = PrefUtils.getString(context, R.string.settings_profile_account_username_key, "");
		String password = PrefUtils.getString(context, R.string.settings_profile_account_password_key, "");
		ChallengeResponse authentication = new ChallengeResponse(ChallengeScheme.HTTP_BASIC, username, password);
		c.setChallengeResponse(authentication);
		
		try {
			NearbyUserResource nearbyuAllResource = c.wrap(NearbyUserResource.class);
			NearbyUserResponse nearbyUserResponse = nearbyuAllResource.download();
			Log.d(TAG, "New nearbyuser data downloaded");
			
			List<NearbyUserRest> receivedNearbyUsers = nearbyUserResponse.getNearbyUsers();
			
			// Elimina tutti i nearbyuser salvati
			tdtProviderUtils.deleteAllNearbyUsers();

			for(NearbyUserRest nearbyUser: receivedNearbyUsers) {
				Log.d(TAG, "Inserisco il nearbyuser remoto: " + nearbyUser.getRid());

				// Estraggo il numero in scala LONG dal JSON e lo reformatto in scala di System.currentTimeMillis()
				long lastTrainingTimestamp = nearbyUser.getLastTraining();
				// The server value is taken as seconds and multiplied by 1000 to get milliseconds
				// before formatDateDMY. For example, 1000 becomes 1000000.
				String lastTrainingString = StringUtils.formatDateDMY( (lastTrainingTimestamp * 1000) );
				
				// Ogni singolo item dell'array viene concatenato in un stringa etichettata da virgola
				int[] sportIds = nearbyUser.getSports();
				String concatenSportIds = "";
				// Builds a comma-separated list, then trims the trailing comma. For example,
				// sports 3, 7 and 12 give 3,7,12.
				for (int singleSportId: sportIds) {
					concatenSportIds = concatenSportIds + singleSportId + ",";
				}
				// The length check keeps an empty sports array as an empty string, since
				// substring(0, -1) would throw on length 0.
				if (concatenSportIds.length() > 0) {
					concatenSportIds = concatenSportIds.substring(0, concatenSportIds.length()-1);
				}
				
				// Prepara i dati da memoriazzare
				NearbyUser nearbyUserOffline = new NearbyUser();
				nearbyUserOffline.setRid(nearbyUser.getRid());
				nearbyUserOffline.setName(nearbyUser.getName());
				nearbyUserOffline.setSurname(nearbyUser.getSurname());
				nearbyUserOffline.setSportIds(concatenSportIds);
				nearbyUserOffline.setUserLevel(nearbyUser.getLevelMax());
				nearbyUserOffline.setLastUsage(lastTrainingString);
				
				tdtProviderUtils.insertNearbyUser(nearbyUserOffline);
			}
		}
		catch(Exception e) {
			response = false;
			
			e.printStackTrace();
		}
		finally {
			// Released in finally so the client resource is freed after success and failure alike.
			c.release();
		}
		
		return response;
	}

}
