package ch.bribedex.sphcycling.service.data.operation;

import android.content.Context;
import android.os.Bundle;

import ch.bribedex.sphcycling.Log;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.content.Equipment;
import ch.bribedex.sphcycling.content.TDTrainerProviderUtils;
import ch.bribedex.sphcycling.io.rest.EndPoints;
import ch.bribedex.sphcycling.io.rest.api.EquipmentResource;
import ch.bribedex.sphcycling.io.rest.model.EquipmentResponse;
import ch.bribedex.sphcycling.io.rest.model.EquipmentRest;
import ch.bribedex.sphcycling.util.NumericUtils;
import ch.bribedex.sphcycling.util.PrefUtils;
import ch.bribedex.sphcycling.util.SyncUtils;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService;

import java.util.List;

import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
import org.restlet.resource.ClientResource;

/**
 * Downloads every equipment from the server and inserts or updates local rows by remote id, then
 * limits active equipments to 5 and default equipments to 1.
 */
public class EquipmentAllDownload implements RequestService.Operation {

  public static final String TAG = "SPH."+EquipmentAllDownload.class.getSimpleName();

  private Bundle bundle;

  private TDTrainerProviderUtils tdtProviderUtils;

  @Override
  public Bundle execute(final Context context, final Request request)
      throws ConnectionException, DataException {

      // put the result in the bundle (success = false)
      bundle = new Bundle();
      // The result starts as false and becomes true only after a full download, so every early
      // return reports failure.
      bundle.putBoolean("ch.bribedex.sphcycling.extra.equipmentDownloadResult", false);

      //01 check se la sincronizzazione è attiva e deve restare attiva
      if (!SyncUtils.isSyncActiveAndValid(context, false)) {
        Log.e(TAG, "Synchronization procedure aborted!");
        return bundle;
      }

      //02 prendo il provider
      tdtProviderUtils = TDTrainerProviderUtils.Factory.get(context);

      Log.d(TAG, "Downloading all new equipments...");

      //--------------------------------------------------------------------------------------------
      // 1) SYNCHRO: INIZIO - effettuo la chiamata REST per scaricare gli equipment
      //--------------------------------------------------------------------------------------------
      if (downloadAllEquipment(context) == false) {
        // Completion is signalled on failure as well, so the sync sequence sees this step as
        // finished while the bundle stays false.
        SyncUtils.signalSyncDwlOperationCompleted(context, EquipmentAllDownload.class.getSimpleName(), 1);
        return bundle;
      }

      //03 segnalo che ho finito le operazioni di download
      SyncUtils.signalSyncDwlOperationCompleted(context, EquipmentAllDownload.class.getSimpleName(), 1);

      //04 put the result in the bundle (success = true)
      bundle.putBoolean("ch.bribedex.sphcycling.extra.equipmentDownloadResult", true);
      return bundle;
  }

  /**
   * Returns false on any exception. Equipments handled before the exception stay written locally,
   * and the sync timestamp is not updated.
   */
  public boolean downloadAllEquipment(final Context context) {

    // APRO LA CONNESSIONE HTTP
    ClientResource exerciseClientResource = new ClientResource(EndPoints.generateDownloadAllEquipmentEndpoint(context));

    String username = PrefUtils.getString(context, R.string.settings_profile_account_username_key, "");
    String password = PrefUtils.getString(context, R.string.settings_profile_account_password_key, "");

    ChallengeResponse authentication = new ChallengeResponse(ChallengeScheme.HTTP_BASIC, username, password);
    exerciseClientResource.setChallengeResponse(authentication);

    EquipmentResource exerciseResource;
    EquipmentResponse equipmentResponse;

    try {

      exerciseResource = exerciseClientResource.wrap(EquipmentResource.class);
      equipmentResponse = exerciseResource.download();
      Log.d(TAG, "New equipment data downloaded");

      /** SINCRONIZZA GLI EQUIPMENT **/
      List<EquipmentRest> listaEquipmentRemoti = equipmentResponse.getEquipments();

      // cerco se l'equipment remoto e' presente anche tra quelli locali
      for (EquipmentRest equipmentRemotoI : listaEquipmentRemoti) {

        // A result of -1 means no local equipment has this remote id, so it is inserted; any other
        // value is updated in place.
        long equipId = tdtProviderUtils.getEquipmentIdByRid(equipmentRemotoI.getRemoteId());

        //INSERIRE il nuovo equipment se non è presente

        if (equipId == -1) {
          Log.d(TAG, "Inserisco l'equipment remoto: " + equipmentRemotoI.getRemoteId());

          // Gestisco IL PROBLEMA DELLE PROVE ORFANE X GLI EQUIPMENT
          // un equipment deve sempre andare a pescare un test che abbia già il rid...
          // se non c'è il rid devo gestirlo differentemente...
          boolean testIndoorIsOrphan = (equipmentRemotoI.getTestIndoorId() == 0);
          boolean testOutdoorIsOrphan = (equipmentRemotoI.getTestOutdoorId() == 0);
          long testIndoorIdLocal = tdtProviderUtils.getTestIdByRid(equipmentRemotoI.getTestIndoorId());
          long testOutdoorIdLocal = tdtProviderUtils.getTestIdByRid(equipmentRemotoI.getTestOutdoorId());

          // se non ho un test locale con quel RID, ma il test remoto era definito,
          // mi salvo il -3
          if (testIndoorIdLocal == -1 && testIndoorIsOrphan == false) {
            // -3 is kept only when the server names a test that has no local row yet. A remote id
            // of 0 keeps the lookup result instead.
            testIndoorIdLocal = -3; // significa che dall'altro device era indoor (o outdoor), ma ancora non lo conosco
          }
          if (testOutdoorIdLocal == -1 && testOutdoorIsOrphan == false) {
            testOutdoorIdLocal = -3; // significa che dall'altro device era indoor (o outdoor), ma ancora non lo conosco
          }

          // gestisco la circonferenza della ruota
          float wheelCirc = SyncUtils.deserializeAdditionalParamsForEquipment(equipmentRemotoI.getAdditionalParams());
          // Rounded to two decimals both on insert and on update, so the stored value does not
          // depend on which path ran.
          wheelCirc = NumericUtils.round(wheelCirc, 2);

          // l'Equipment non e' presente localmente, inseriscilo
          Equipment eq = new Equipment();
          eq.setRid(equipmentRemotoI.getRemoteId());
          // Every equipment in one response gets the same sync time, the response timestamp.
          eq.setSyncTime(equipmentResponse.getTimestamp());
          eq.setTestIndoorId(testIndoorIdLocal);
          eq.setTestOutdoorId(testOutdoorIdLocal);
          eq.setDataIns(equipmentRemotoI.getDataIns());
          eq.setDataCalc(equipmentRemotoI.getDataCalc());
          eq.setName(equipmentRemotoI.getName());
          // The lookup returns a long that is cast to int, the width the setter takes.
          eq.setClothingId((int) tdtProviderUtils.getClothingIdByRid(equipmentRemotoI.getClothingId()));
          eq.setToolCategoryId((int) tdtProviderUtils.getToolCategoryIdByRid(equipmentRemotoI.getToolCategoryId()));
          eq.setToolWeight(equipmentRemotoI.getToolWeight());
          eq.setKa(equipmentRemotoI.getKa());
          eq.setCr(equipmentRemotoI.getCr());
          eq.setAvailable(equipmentRemotoI.getAvailable());
          eq.setDefaultChoice(equipmentRemotoI.getDefaultChoice());
          eq.setWheelCirc(wheelCirc);

          // inserisco l'equipment
          tdtProviderUtils.insertEquipment(eq);
          // Runs once after each insert, so a response with N new equipments calls it N times.
          tdtProviderUtils.deleteAnEmptyEquipment();

        // AGGIORNARE l'equipment gia' presente localmente
        } else {
          Log.d(TAG, "Aggiorno l'equipment remoto: " + equipmentRemotoI.getRemoteId());
          Equipment equip = tdtProviderUtils.getEquipment(equipId);

          /**
           * Se l'equipment remoto ha Ka e Cr calcolati ed e' attivo (available == 1),
           * diventa 2 se ci sono meno di 5 equipment attivi, altrimenti -1.
           */
          int statusEquipment = equipmentRemotoI.getAvailable();

          // The status is recomputed only for equipments with nonzero Ka and Cr and available ==
          // 1. Otherwise the remote value is copied unchanged.
          if (equipmentRemotoI.getKa() != 0 && equipmentRemotoI.getCr() != 0 && equipmentRemotoI.getAvailable() == 1) {

            List<Equipment> listaEquipment = tdtProviderUtils.getAllEquipmentsByType(1);

            int initialStatus = 2;

            // The count is read before this row is written and leaves out the row itself when it
            // is already active, so with 4 other active equipments the row still gets 2. The cap
            // is enforced later, after the loop.
            if (listaEquipment.size() - (equip.getAvailable() == 2 ? 1 : 0) >= 5) {
              // il max è già stato toccato, ripiego sulla condizione -1
              initialStatus = -1;
            }

            statusEquipment = initialStatus;
          }

          // aggiorno l'equipment locale con i valori ottenuti dal Web
          float wheelCirc = SyncUtils.deserializeAdditionalParamsForEquipment(equipmentRemotoI.getAdditionalParams());
          wheelCirc = NumericUtils.round(wheelCirc, 2);

          equip.setRid(equipmentRemotoI.getRemoteId());
          equip.setSyncTime(equipmentResponse.getTimestamp());
          // As on the insert path, a test the server names but that has no local row yet is
          // stored as -3.
          long updTestIndoorId = tdtProviderUtils.getTestIdByRid(equipmentRemotoI.getTestIndoorId());
          long updTestOutdoorId = tdtProviderUtils.getTestIdByRid(equipmentRemotoI.getTestOutdoorId());
          equip.setTestIndoorId(updTestIndoorId == -1 && equipmentRemotoI.getTestIndoorId() != 0 ? -3 : updTestIndoorId);
          equip.setTestOutdoorId(updTestOutdoorId == -1 && equipmentRemotoI.getTestOutdoorId() != 0 ? -3 : updTestOutdoorId);
          equip.setDataIns(equipmentRemotoI.getDataIns());
          equip.setDataCalc(equipmentRemotoI.getDataCalc());
          equip.setName(equipmentRemotoI.getName());
          equip.setClothingId((int) tdtProviderUtils.getClothingIdByRid(equipmentRemotoI.getClothingId()));
          equip.setToolCategoryId((int) tdtProviderUtils.getToolCategoryIdByRid(equipmentRemotoI.getToolCategoryId()));
          equip.setToolWeight(equipmentRemotoI.getToolWeight());
          equip.setKa(equipmentRemotoI.getKa());
          equip.setCr(equipmentRemotoI.getCr());
          equip.setAvailable(statusEquipment); // risultato della comparazione precedente
          equip.setDefaultChoice(equipmentRemotoI.getDefaultChoice());
          equip.setWheelCirc(wheelCirc);
          tdtProviderUtils.updateEquipment(equip);
        }
      }

      // AGGIORNO IN MEMORIA il timestamp dell'ultima sincronizzazione
      Log.i(TAG, "Aggiorno il timestamp di sincronizzazione degli Equipment con: " + equipmentResponse.getTimestamp());
      // Written only after every equipment in the response was processed. An exception in any of
      // them skips this line.
      PrefUtils.setLong(context, R.string.latest_remote_update_equipment, equipmentResponse.getTimestamp());

      /* INIZIO (PROCEDURA DI CORREZIONE NN ACTIVE EQUIPMENT LOCALE) */
      List<Equipment> listaEquipment = tdtProviderUtils.getAllEquipmentsByType(1);
      int nnAttualeEquip = listaEquipment.size();
      int nnEquipmentMax = 5;
      // Example: 7 active equipments give a surplus of 2; with 5 or fewer, nothing is changed.
      int nnEquipmentInSurplus = nnAttualeEquip - nnEquipmentMax;

      if (nnEquipmentInSurplus > 0) {
        Log.d(TAG, "Correcting the number of active equipments...");
        for (int i=nnEquipmentInSurplus; i > 0; i--) {
          // disattivo gli equipment in coda, tenendo i primi 5
          int start = listaEquipment.size() - 1;
          int offset = i;
          // For i from surplus down to 1, this index runs from the last element backwards. With 7
          // items and surplus 2 it picks 6 and then 5, so indices 0 to 4 stay active.
          Equipment currentEquipment = listaEquipment.get(start - (nnEquipmentInSurplus - offset));
          currentEquipment.setAvailable(-1);
          tdtProviderUtils.updateEquipment(currentEquipment);
        }
      }
      /* FINE PROCEDURA DI CORREZIONE NN DE ACTIVE EQUIPMENT LOCALE */

      /* INIZIO (PROCEDURA DI CORREZIONE NN DE DEFAULT EQUIPMENT LOCALE) */
      List<Equipment> listaDefaultEquipment = tdtProviderUtils.getAllEquipmentsByType(3);
      int nnAttualeDefaultEquip = listaDefaultEquipment.size();
      // Only one default is kept. Example: 3 defaults give a surplus of 2.
      int nnDefaultEquipmentSurplus = nnAttualeDefaultEquip - 1;
      if (nnDefaultEquipmentSurplus > 0) {
        Log.d(TAG, "Correcting the number of default equipments...");
        // TOLGO LA FLAG DEFAULT X GLI EQUIPMENT IN SURPLUS
        for (int i=nnDefaultEquipmentSurplus; i > 0; i--) {
          // tolgo la flag a quelli in coda, tenendo il primo
          int start = listaDefaultEquipment.size() - 1;
          int offset = i;
          // Same walk as above: with 3 defaults it clears indices 2 and 1 and keeps index 0.
          Equipment currentEq = listaDefaultEquipment.get(start - (nnDefaultEquipmentSurplus - offset));
          currentEq.setDefaultChoice(0);
          tdtProviderUtils.updateEquipment(currentEq);
        }
      }
      /* FINE PROCEDURA DI CORREZIONE NN DE DEFAULT EQUIPMENT LOCALE */
    } catch (Exception e) {
      // Both the download and the upload sync flags are cleared, not only the download one.
      PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_dwl_key, false);
      PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_upl_key, false);
      e.printStackTrace();
      return false;
    } finally {
      exerciseClientResource.release();
    }
    return true;
  }
}
