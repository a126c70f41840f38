/*
 * Pushes local equipments to the server and writes the remote ids it returns back into the local
 * rows. execute checks that synchronization may run, loads the list from getAllEquipments(2) and
 * hands it to uploadAllEquipment. That method builds the REST payload and records in
 * orphanEquipmentIDs each equipment whose indoor or outdoor test has no remote id yet. It then
 * posts the batch with HTTP basic auth and, on a successful reply, keeps the id pairs and
 * timestamp in fields, so it must finish before execute's write-back loop reads them. Completion
 * is signalled on each return after the sync check.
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

public class EquipmentAllUpload implements RequestService.Operation {

  public static final String TAG = "SPH."+EquipmentAllUpload.class.getSimpleName();

  private Bundle bundle;

  private TDTrainerProviderUtils tdtProviderUtils;

  /**
   * Local ids of equipments sent while a mother test lacked a remote id; filled by
   * uploadAllEquipment and read by execute to give those rows a sync time of -1 instead of the
   * server timestamp.
   */
  private List<Long> orphanEquipmentIDs = new ArrayList<Long>();
  /**
   * Both are set only when the server reports success; execute reads them only after
   * uploadAllEquipment has returned true.
   */
  private long timestampReturned;
  private List<IdsLocalRemoteRest> idsReturned;

  @Override
  public Bundle execute(final Context context, final Request request)
      throws ConnectionException, DataException {

      // put the result in the bundle (success = false)
      bundle = new Bundle();
      // The result stays false unless the write-back loop below completes.
      bundle.putBoolean("ch.bribedex.sphcycling.extra.equipmentUploadResult", false);

      //01 check se la sincronizzazione è attiva e deve restare attiva
      if (!SyncUtils.isSyncActiveAndValid(context, true)) {
        Log.e(TAG, "Synchronization procedure aborted!");
        return bundle;
      }

      //02 prendo il provider
      tdtProviderUtils = TDTrainerProviderUtils.Factory.get(context);

      Log.d(TAG, "Uploading all pending equipments...");

      //--------------------------------------------------------------------------------------------
      // 1) SYNCHRO: INIZIO - effettuo la chiamata REST per caricare gli equipment in sospeso
      //--------------------------------------------------------------------------------------------
      List<Equipment> listaEquipment = tdtProviderUtils.getAllEquipments(2);

      // se non ci sono equipment da sincronizzare skippo
      if (listaEquipment.size() <= 0) {
        Log.e(TAG, "Nessun equipment da sincronizzare.");
        // An empty list still signals completion to the sync bookkeeping, but the bundle result
        // stays false.
        SyncUtils.signalSyncUplOperationCompleted(context, EquipmentAllUpload.class.getSimpleName(), 1);
        return bundle;
      }

      // upload degli equipment
      if (uploadAllEquipment(context, listaEquipment) == false) {
        SyncUtils.signalSyncUplOperationCompleted(context, EquipmentAllUpload.class.getSimpleName(), 1);
        return bundle;
      }

      // Only pairs whose success text is exactly "true" after trimming are written back; any other
      // pair leaves its local row without a new rid or sync time.
      for (IdsLocalRemoteRest idsItem : idsReturned) {
          if (idsItem.getSuccess().trim().equals("true")) {
              // devo settare (che è stato allineato)
              // per pescare devo andare col localId, per settare il valore devo andare col RemoteID
              if (orphanEquipmentIDs.contains(idsItem.getLocalId())) {
                  Log.d(TAG, "Managing orphaned equipment: " + idsItem.getLocalId());
                  Equipment equipmently = tdtProviderUtils.getEquipment(idsItem.getLocalId());
                  equipmently.setRid(idsItem.getRemoteId());
                  // Orphans get -1 as sync time rather than the server timestamp, so they stay
                  // marked apart from rows whose mother tests already had remote ids.
                  equipmently.setSyncTime(-1);
                  tdtProviderUtils.updateEquipment(equipmently);
              } else {
                  // pesco l'equipment l'uno ad uno:
                  Equipment equipment = tdtProviderUtils.getEquipment(idsItem.getLocalId());
                  // setto il nuovo dato
                  equipment.setRid(idsItem.getRemoteId());
                  // Rows sent with both mother tests known take the server's reply timestamp as
                  // their sync time.
                  equipment.setSyncTime(timestampReturned);
                  tdtProviderUtils.updateEquipment(equipment);
              }

          }
      }

      //03 segnalo che ho finito le operazioni di upload
      SyncUtils.signalSyncUplOperationCompleted(context, EquipmentAllUpload.class.getSimpleName(), 1);

      //04 put the result in the bundle (success = true)
      bundle.putBoolean("ch.bribedex.sphcycling.extra.equipmentUploadResult", true);
      return bundle;
  }

  public boolean uploadAllEquipment(final Context context, final List<Equipment> listaEquipment) {

      ArrayList<EquipmentRest> equipmentList = new ArrayList<EquipmentRest>();

      for (Equipment itemEquipment : listaEquipment) {

          // controllo se i test madre hanno gia' un rid
          long motherTestIndoor = tdtProviderUtils.getTestRid(itemEquipment.getTestIndoorId());
          long motherTestOutdoor = tdtProviderUtils.getTestRid(itemEquipment.getTestOutdoorId());

          // A mother-test remote id of 0 counts as missing: for example indoor rid 12 and outdoor
          // rid 0 flags the equipment as orphan, yet it is still uploaded with 0 in the outdoor
          // test field.
          if (motherTestIndoor == 0 || motherTestOutdoor == 0) {
              Log.d(TAG, "Found orphaned equipment: " + itemEquipment.getId() + " from mother Tests: " + itemEquipment.getTestIndoorId() + " and " + itemEquipment.getTestOutdoorId());
              orphanEquipmentIDs.add(itemEquipment.getId());
          }

          // encoding del additionalParams
          float temp = itemEquipment.getWheelCirc();
          // The wheel circumference travels inside the additionalParams string; the download path
          // reverses this with deserializeAdditionalParamsForEquipment and rounds to two decimals.
          String strVal = SyncUtils.serializeAdditionalParamsForEquipment(temp);

          // ************* CREO L'EQUIPMENT
          EquipmentRest equipment = new EquipmentRest();
          // Sending both ids lets the server's reply pair each local id with the remote id it
          // assigned, which the write-back loop in execute relies on.
          equipment.setRemoteId(itemEquipment.getRid());
          equipment.setLocalId(itemEquipment.getId());
          equipment.setName(itemEquipment.getName());
          equipment.setDataIns(itemEquipment.getDataIns());
          equipment.setDataCalc(itemEquipment.getDataCalc());
          equipment.setTestIndoorId(motherTestIndoor);
          equipment.setTestOutdoorId(motherTestOutdoor);
          // Clothing and tool category are sent as their remote ids, narrowed to int.
          equipment.setClothingId((int) tdtProviderUtils.getClothingRid(itemEquipment.getClothingId()));
          equipment.setToolCategoryId((int) tdtProviderUtils.getToolCategoryRid(itemEquipment.getToolCategoryId()));
          equipment.setToolWeight(itemEquipment.getToolWeight());
          equipment.setKa(itemEquipment.getKa());
          equipment.setCr(itemEquipment.getCr());
          equipment.setAvailable(itemEquipment.getAvailable());
          equipment.setDefaultChoice(itemEquipment.getDefaultChoice());
          equipment.setAdditionalParams(strVal);

          // INSERISCO L'EQUIPMENT NELLA COLLECTION
          equipmentList.add(equipment);
      }

      // DOPO AVER POPOLATO TUTTA LA COLLECTION, LA METTO DENTRO L'OGGETTO
      EquipmentListRest equipmentListRest = new EquipmentListRest();
      equipmentListRest.setEquipmentRests(equipmentList);

      // APRO LA CONNESSIONE HTTP
      ClientResource exerciseClientResource = new ClientResource(EndPoints.generateUploadAllEquipmentEndpoint(context));

      // Credentials come from preferences and default to empty strings when none are stored.
      String username = PrefUtils.getString(context, R.string.settings_profile_account_username_key, "");
      String password = PrefUtils.getString(context, R.string.settings_profile_account_password_key, "");

      ChallengeResponse authentication = new ChallengeResponse(ChallengeScheme.HTTP_BASIC, username, password);
      exerciseClientResource.setChallengeResponse(authentication);

      EquipmentResource exerciseResource;
      UploadAllResponse receivedUploadItem;

      try {
          exerciseResource = exerciseClientResource.wrap(EquipmentResource.class);
          receivedUploadItem = exerciseResource.upload(equipmentListRest);
          if (receivedUploadItem != null) {
              Log.d(TAG, "Success: " + receivedUploadItem.getSuccess() + ", Code: " + receivedUploadItem.getErrorCode() + ", Message: " + receivedUploadItem.getMessage() + ", DataCount: " + receivedUploadItem.getDataCount());
          }

          // A null reply and a reply with success false both count as failure; a 401 status is
          // logged apart from any other status.
          if (receivedUploadItem != null && receivedUploadItem.getSuccess() == true) {
              Log.i(TAG, "Equipment upload SUCCESS");
              // prendo i *parziali
              idsReturned = receivedUploadItem.getIds();
              timestampReturned = receivedUploadItem.getTimestamp();
              // e li uso fuori dal blocco try/catch
              return true;

          } else {
              if (exerciseClientResource != null && exerciseClientResource.getStatus().equals(Status.CLIENT_ERROR_UNAUTHORIZED)) {
                  Log.e(TAG, "Access not authorized by server, check your credentials");
              } else {
                  Log.e(TAG, "Unexpected status returned " + exerciseClientResource.getStatus());
              }
              return false;
          }
      } catch (Exception e) {
          // Any exception clears both the download and upload synchronizing flags before returning
          // false.
          PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_dwl_key, false);
          PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_upl_key, false);
          e.printStackTrace();
          return false;
      } finally {
          // Runs on every exit from the try, success included, so the connection is released
          // before execute uses the stored ids.
          exerciseClientResource.release();
      }
  }
}
