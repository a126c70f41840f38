/*
 * Uploads the equipment records returned by getAllEquipments(2) to the server in one batch, then
 * writes the server's remote ids back into the local store. execute checks the network, loads the
 * list and calls uploadAllEquipment. uploadAllEquipment turns each record into an EquipmentRest,
 * records as orphans those whose indoor or outdoor test has no remote id yet, and posts the batch
 * with HTTP Basic credentials taken from preferences. On success it leaves the returned id pairs
 * and the server timestamp in fields that execute then reads, so both calls must run in that order
 * on the same instance.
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
import ch.bribedex.sphcycling.io.rest.model.EquipmentListRest;
import ch.bribedex.sphcycling.io.rest.model.EquipmentRest;
import ch.bribedex.sphcycling.io.rest.model.IdsLocalRemoteRest;
import ch.bribedex.sphcycling.io.rest.model.UploadAllResponse;
import ch.bribedex.sphcycling.util.PrefUtils;
import ch.bribedex.sphcycling.util.SyncUtils;
import ch.bribedex.sphcycling.util.SystemUtils;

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

public class EquipmentOrphansUpload implements RequestService.Operation {
	private Bundle bundle;
	private TDTrainerProviderUtils tdtProviderUtils;
	/**
	 * Local ids of equipment whose parent tests had no remote id at upload time.
	 * uploadAllEquipment fills it, and execute reads it to choose each record's sync time. Entries
	 * added here stay for the lifetime of the instance.
	 */
	private List<Long> orphanEquipmentIDs;
	/**
	 * Local/remote id pairs from the last upload; assigned only when the server reports success.
	 */
	private List<IdsLocalRemoteRest> idsReturned;
	/**
	 * Server timestamp from the last successful upload, stored as the sync time of records that
	 * are not orphans.
	 */
	private long timestampReturned;
	public static final String TAG = "SPH." + EquipmentOrphansUpload.class.getSimpleName();
	
	public EquipmentOrphansUpload() {
		this.orphanEquipmentIDs = new ArrayList<Long>();
		}
	
	@Override
	public Bundle execute(Context context, Request request) throws ConnectionException, DataException {
		bundle = new Bundle();
		// Starts as false, so every early exit (no network, nothing to upload, failed upload)
		// reports failure.
		bundle.putBoolean("ch.bribedex.sphcycling.extra.equipmentUploadResult", false);
		
		if(!SystemUtils.isGenericNetworkConnected(context)) {
			Log.e(TAG, "Synchronization procedure aborted!");
		}
		else{
			tdtProviderUtils = TDTrainerProviderUtils.Factory.get(context);
			
			Log.d(TAG, "Uploading all pending equipments...");
			List<Equipment> equipments = tdtProviderUtils.getAllEquipments(2);
			// An empty list ends the operation with the false result without contacting the
			// server.
			if(equipments.size()<=0) {
				Log.e(TAG, "Nessun equipment da sincronizzare.");
			}
			else if(!uploadAllEquipment(context, equipments)){
			}
			else{
				// Update stated equipments
				for(IdsLocalRemoteRest singleIdReturned: idsReturned) {
					// The success flag arrives as a string, and only the exact text true after
					// trimming counts. Any other value leaves that local record untouched.
					if(singleIdReturned.getSuccess().trim().equals("true")) {
						if(this.orphanEquipmentIDs.contains(singleIdReturned.getLocalId())) {
							Log.d(TAG, "Managing orphaned equipment: " + singleIdReturned.getLocalId());
							Equipment uploadedEquipment = tdtProviderUtils.getEquipment(singleIdReturned.getLocalId());
							uploadedEquipment.setRid(singleIdReturned.getRemoteId());
							// Orphans get the remote id but a sync time of -1 instead of the
							// server timestamp, so they differ from the records stamped in the
							// other branch. Their tests were sent with a remote id of 0.
							uploadedEquipment.setSyncTime(-1);
							tdtProviderUtils.updateEquipment(uploadedEquipment);
						}
						else{
							Equipment uploadedEquipment = tdtProviderUtils.getEquipment(singleIdReturned.getLocalId());
							uploadedEquipment.setRid(singleIdReturned.getRemoteId());
							uploadedEquipment.setSyncTime(timestampReturned);
							tdtProviderUtils.updateEquipment(uploadedEquipment);
						}
					}
				}
				// Set once the loop finishes, even if some ids came back with a failure flag.
				bundle.putBoolean("ch.bribedex.sphcycling.extra.equipmentUploadResult", true);
			}
		}
		return bundle;
	}
	
	/**
	 * Builds one request from all records, sends it, and returns true only when the server answers
	 * with success. As side effects it fills idsReturned, timestampReturned and
	 * orphanEquipmentIDs. It relies on tdtProviderUtils having already been set by execute.
	 */
	public boolean uploadAllEquipment(Context context, List<Equipment> equipments) {
		boolean response = false;
		List<EquipmentRest> equipmentsRest = new ArrayList<EquipmentRest>();
		for(Equipment singleEquipment: equipments) {
			// Recupero RID dei testIndoor e testOutdoor come fossero RID remoti.
			// Se testIndoor o testOutdoor non sono ancora sincronizzati l'equipment
			// viene segnato come orfano
			long testIndoorRemote = tdtProviderUtils.getTestRid(singleEquipment.getTestIndoorId());
			long testOutdoorRemote = tdtProviderUtils.getTestRid(singleEquipment.getTestOutdoorId());
			
			// Example: if getTestRid returns 0 for the indoor test, testIndoorRemote is 0. The
			// equipment is still sent, with 0 as its test reference, and its local id is recorded
			// as an orphan.
			if(testIndoorRemote == 0 || testOutdoorRemote ==0) {
				Log.d(TAG, "Found orphaned equipment: " + singleEquipment.getId() + " from mother Tests: " + singleEquipment.getTestIndoorId() + " and " + singleEquipment.getTestOutdoorId());
				this.orphanEquipmentIDs.add(singleEquipment.getId()); 
			}
			
			// Serializza wheelDiameter
			float wheelDiameter = singleEquipment.getWheelCirc();
			
			String additionalParams = SyncUtils.serializeAdditionalParamsForEquipment(wheelDiameter);
			
			// Prepara il nuovo record da inviare al server
			EquipmentRest newEquipment = new EquipmentRest();
			newEquipment.setRemoteId(singleEquipment.getRid());
			newEquipment.setLocalId(singleEquipment.getId());
			newEquipment.setName(singleEquipment.getName());
			newEquipment.setDataIns(singleEquipment.getDataIns());
			newEquipment.setDataCalc(singleEquipment.getDataCalc());
			newEquipment.setTestIndoorId(testIndoorRemote);
			newEquipment.setTestOutdoorId(testOutdoorRemote);
			// Clothing and tool category ids are translated to their remote ids and narrowed from
			// long to int.
			newEquipment.setClothingId((int) tdtProviderUtils.getClothingRid(singleEquipment.getClothingId()));
			newEquipment.setToolCategoryId((int) tdtProviderUtils.getToolCategoryRid(singleEquipment.getToolCategoryId()));
			newEquipment.setToolWeight(singleEquipment.getToolWeight());
			newEquipment.setKa(singleEquipment.getKa());
			newEquipment.setCr(singleEquipment.getCr());
			newEquipment.setAvailable(singleEquipment.getAvailable());
			newEquipment.setDefaultChoice(singleEquipment.getDefaultChoice());
			newEquipment.setAdditionalParams(additionalParams);
			
			// Aggiunge alla lista degli equipments
			equipmentsRest.add(newEquipment);
		}
		
		// Istanziamo l'oggetto lista equipment
		EquipmentListRest equipmentListRest = new EquipmentListRest();
		equipmentListRest.setEquipmentRests(equipmentsRest);
		// Connetto all'indirizzo remoto
		ClientResource c = new ClientResource(EndPoints.generateUploadAllEquipmentEndpoint(context));
		
		// Protegge l'azione recuperando lo username e password dello user corrente
		String username = PrefUtils.getString(context, R.string.settings_profile_account_username_key, "");
		String password = PrefUtils.getString(context, R.string.settings_profile_account_password_key, "");
		// Credentials come from stored preferences and default to empty strings when unset.
		ChallengeResponse authentication = new ChallengeResponse(ChallengeScheme.HTTP_BASIC, username, password);
		c.setChallengeResponse(authentication);
		
		try {
			// Connessione al servizio remoto
			EquipmentResource re = c.wrap(EquipmentResource.class);
			// Upload dati sul server remoto JSON
			UploadAllResponse r = re.upload(equipmentListRest);
			if(r!=null) Log.d(TAG, "Success: " + r.getSuccess() + ", Code: " + r.getErrorCode() + ", Message: " + r.getMessage() + ", DataCount: " + r.getDataCount());
			
			// Se la risposta è valida allora memorizzo gli id restituiti, altrimenti
			// segnalo un errore.
			if(r!=null && r.getSuccess()){
				Log.i(TAG, "Equipment upload SUCCESS");
				
				// Privilegio l'oggeto rest dettagliato che contiene gli id rimanda indietro
				// In questa fase va bene ma il riferimento può essere ambiguo
				// a seconda delle successive estensioni
				idsReturned = r.getIds();
				timestampReturned = r.getTimestamp();
				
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
			// Any exception while calling the server clears both synchronizing flags in
			// preferences and leaves the result false.
			PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_dwl_key, false);
			PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_upl_key, false);
			
			e.printStackTrace();
		}
		finally {
			// The client resource is released on every path, including after an exception.
			c.release();
		}
		return response;
	}

}
