/*
 * Deletes one equipment record on the server, found by the remote id of the local record whose id
 * comes in the request. execute checks that synchronization is active and valid, reads the local
 * record and passes its remote id to deleteEquipment. deleteEquipment calls the delete endpoint
 * with HTTP Basic credentials from preferences. The returned bundle's result flag turns true only
 * when the server reports success, and the local record itself is not changed here.
 */
package ch.bribedex.sphcycling.service.data.operation;

import android.content.Context;
import android.os.Bundle;

import ch.bribedex.sphcycling.Log;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.content.Equipment;
import ch.bribedex.sphcycling.content.TDTrainerProviderUtils;
import ch.bribedex.sphcycling.io.rest.EndPoints;
import ch.bribedex.sphcycling.io.rest.api.EquipmentResource;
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

public class EquipmentSingleDelete implements RequestService.Operation {
	public static final String TAG = "SPH." + EquipmentSingleDelete.class.getSimpleName();
	private Bundle bundle;
	private TDTrainerProviderUtils tdtProviderUtils;
	
	public EquipmentSingleDelete() {
	}
	
	@Override
	public Bundle execute(Context context, Request request) throws ConnectionException, DataException {
		bundle = new Bundle();
		// Starts as false, so an inactive sync and a failed deletion both report failure.
		bundle.putBoolean("ch.bribedex.sphcycling.extra.equipmentDeleteResult", false);
		
		if(!SyncUtils.isSyncActiveAndValid(context, true)) {
			Log.e(TAG, "Synchronization procedure aborted!");
		}
		else{
			long equipmentId = request.getLong("ch.bribedex.sphcycling.extra.equipmentId");
			
			tdtProviderUtils = TDTrainerProviderUtils.Factory.get(context);
			
			Log.d(TAG, "Deleting equipment: " + equipmentId + "...");
			// The local record is read only to obtain its remote id.
			Equipment equipment = tdtProviderUtils.getEquipment(equipmentId);
			
			if(!deleteEquipment(context, equipment.getRid())){
			}
			else{
				bundle.putBoolean("ch.bribedex.sphcycling.extra.equipmentDeleteResult", true);
			}
		}
		return bundle;
	}
	
	/**
	 * Returns true only for a non-null response whose success flag is set. A 401 status or any
	 * other status is logged and gives false.
	 */
	private boolean deleteEquipment(Context context, long equipmentRid) {
		boolean response = false;
		
		// Connetto all'indirizzo remoto
		ClientResource c = new ClientResource(EndPoints.generateDeleteSingleEquipmentEndpoint(context, equipmentRid));
		
		// Protegge l'azione recuperando lo username e password dello user corrente
		String username = PrefUtils.getString(context, R.string.settings_profile_account_username_key, "");
		String password = PrefUtils.getString(context, R.string.settings_profile_account_password_key, "");
		ChallengeResponse authentication = new ChallengeResponse(ChallengeScheme.HTTP_BASIC, username, password);
		c.setChallengeResponse(authentication);
		
		try {
			// Connessione al servizio remoto
			EquipmentResource re = c.wrap(EquipmentResource.class);
			// Cancellazione dati sul server remoto
			UploadAllResponse r = re.delete();
			if(r!=null) Log.d(TAG, "Success: " + r.getSuccess() + ", Code: " + r.getErrorCode() + ", Message: " + r.getMessage());
			
			// Se la risposta è valida la cancellazione è riuscita, altrimenti
			// segnalo un errore.
			if(r!=null && r.getSuccess()){
				Log.i(TAG, "Equipment deletion SUCCESS");
				response = true;
			}
			else if(c!=null && c.getStatus().equals(Status.CLIENT_ERROR_UNAUTHORIZED)) {
				Log.e(TAG, "Access not authorized by server, check your credentials");
			}
			else{
				Log.e(TAG, "Unexpected status returned " + c.getStatus());
			}
		}
		catch(Exception e) {
			// An exception during the call clears both synchronizing flags in preferences, and the
			// method returns false.
			PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_dwl_key, false);
			PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_upl_key, false);
			
			e.printStackTrace();
		}
		finally {
			// Released in finally so the client resource is freed whether or not the call threw.
			c.release();
		}
		
		return response;
	}
}
