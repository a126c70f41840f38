/*
 * Relinks orphaned local equipments to their mother tests by fetching each one again from the
 * server. execute checks that synchronization may run, then downloadOrphansEquipment walks
 * getOrphanedEquipments, requests each equipment by its rid with HTTP basic auth, and replaces the
 * row's indoor and outdoor test ids with the local ids matching the rids the server returns. The
 * first exception ends the loop: rows already updated stay updated, both sync flags are cleared
 * and the bundle result stays false. Completion is signalled whether the loop succeeds or fails.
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
import ch.bribedex.sphcycling.io.rest.model.EquipmentResponse;
import ch.bribedex.sphcycling.io.rest.model.EquipmentRest;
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

public class EquipmentOrphansDownload implements RequestService.Operation {

  public static final String TAG = "SPH."+EquipmentOrphansDownload.class.getSimpleName();

  private Bundle bundle;

  private TDTrainerProviderUtils tdtProviderUtils;

  @Override
  public Bundle execute(final Context context, final Request request)
      throws ConnectionException, DataException {

      // put the result in the bundle (success = false)
      bundle = new Bundle();
      // The result becomes true only after every orphan has been relinked.
      bundle.putBoolean("ch.bribedex.sphcycling.extra.equipmentDownloadResult", false);

      //01 check se la sincronizzazione è attiva e deve restare attiva
      if (!SyncUtils.isSyncActiveAndValid(context, false)) {
        Log.e(TAG, "Synchronization procedure aborted!");
        return bundle;
      }

      //02 prendo il provider
      tdtProviderUtils = TDTrainerProviderUtils.Factory.get(context);

      Log.d(TAG, "Downloading all orphaned equipments...");

      //--------------------------------------------------------------------------------------------
      // 1) SYNCHRO: INIZIO - effettuo la chiamata REST per risincronizzare gli equipment orfani
      //--------------------------------------------------------------------------------------------
      if (downloadOrphansEquipment(context) == false) {
        SyncUtils.signalSyncDwlOperationCompleted(context, EquipmentOrphansDownload.class.getSimpleName(), 1);
        return bundle;
      }

      //03 segnalo che ho finito le operazioni di download
      SyncUtils.signalSyncDwlOperationCompleted(context, EquipmentOrphansDownload.class.getSimpleName(), 1);

      //04 put the result in the bundle (success = true)
      bundle.putBoolean("ch.bribedex.sphcycling.extra.equipmentDownloadResult", true);
      return bundle;
  }

  public boolean downloadOrphansEquipment(final Context context) {

      // mi cerco tutti gli equipment orfani
      List<Equipment> listaEquipmentOrfani = tdtProviderUtils.getOrphanedEquipments();

      // An empty orphan list makes no request and counts as success.
      for (Equipment orphanItem : listaEquipmentOrfani) {

          Log.i(TAG, "Risincronizzo l'equipment orfano con ID: " + orphanItem.getId());

          // APRO LA CONNESSIONE HTTP
          ClientResource exerciseClientResource = new ClientResource(EndPoints.generateDownloadSingleEquipmentEndpoint(context, orphanItem.getRid()));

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

              /** SINCRONIZZA IL SINGOLO EQUIPMENT **/
              EquipmentRest equipmentRestI = (EquipmentRest) equipmentResponse.getEquipments().get(0);

              // ricollego l'equipment locale ai test madre tramite i loro rid
              long testIndoorIdFetched = tdtProviderUtils.getTestIdByRid(equipmentRestI.getTestIndoorId());
              long testOutdoorIdFetched = tdtProviderUtils.getTestIdByRid(equipmentRestI.getTestOutdoorId());

              // Unlike the download-all path, the value getTestIdByRid returns is stored as is,
              // with no -3 substitution when the server names a test that has no local row; the
              // other fields of the row are left unchanged.
              orphanItem.setTestIndoorId(testIndoorIdFetched);
              orphanItem.setTestOutdoorId(testOutdoorIdFetched);
              tdtProviderUtils.updateEquipment(orphanItem);

          } catch (Exception e) {
              // One failing orphan stops the whole pass, so the orphans after it are not
              // requested.
              PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_dwl_key, false);
              PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_upl_key, false);
              e.printStackTrace();
              return false;
          } finally {
              exerciseClientResource.release();
          }
      }
      return true;
  }
}
