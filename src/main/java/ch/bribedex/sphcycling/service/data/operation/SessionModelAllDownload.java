package ch.bribedex.sphcycling.service.data.operation;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import ch.bribedex.sphcycling.Log;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.content.SessionModel;
import ch.bribedex.sphcycling.content.SessionModelSubsession;
import ch.bribedex.sphcycling.content.TDTrainerProviderUtils;
import ch.bribedex.sphcycling.io.rest.EndPoints;
import ch.bribedex.sphcycling.io.rest.api.SessionModelResource;
import ch.bribedex.sphcycling.io.rest.model.SessionModelResponse;
import ch.bribedex.sphcycling.io.rest.model.SessionModelRest;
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
 * Sync operation that pulls every session model and its subsessions from the server into the local
 * provider, creating rows for unknown remote IDs and rewriting the known ones.
 */
public class SessionModelAllDownload implements RequestService.Operation {

    public static final String TAG = "SPH."
            + SessionModelAllDownload.class.getSimpleName();
    /*  OPERATION Context params */
    private TDTrainerProviderUtils tdtProviderUtils;
    /*  OPERATION Return values */
    private Bundle bundle;

    public SessionModelAllDownload() {
        super();
    }

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException {

        /*  Inizializzo il risultato restituito al client */
        bundle = new Bundle();
        // Starts as false so that every early return reports failure.
        bundle.putBoolean("ch.bribedex.sphcycling.extra.sessionModelDownloadResult", false);

        /*  Verifico prima se la sincronizzazione può procedere con lo scarico dati,
         *  altrimenti termino.
         */
        if (!SyncUtils.isSyncActiveAndValid(context, false)) {
            Log.e(TAG, "Synchronization procedure aborted!");
            return bundle;
        }
        // Must be set before downloadAllSessionModel, which reads this field.
        tdtProviderUtils = TDTrainerProviderUtils.Factory.get(context);

        Log.d(TAG, "Downloading all new sessionModels...");
        // Completion is signalled with the same arguments on success and failure; only the bundle
        // result differs.
        if (downloadAllSessionModel(context)) {
            /*  Indico, alle classi che gestiscono lo stato di sincronizzazione, che il
             *  download è terminato.
             */
            SyncUtils.signalSyncDwlOperationCompleted(context, SessionModelAllDownload.class.getSimpleName(), 1);
            bundle.putBoolean("ch.bribedex.sphcycling.extra.sessionModelDownloadResult", true);
        } else {
            SyncUtils.signalSyncDwlOperationCompleted(context, SessionModelAllDownload.class.getSimpleName(), 1);
        }
        return bundle;
    }

    /**
     * Returns true only if the whole list was processed. Any exception returns false, and rows
     * already inserted or rewritten in this run stay as they are.
     */
    public boolean downloadAllSessionModel(Context context) {

        ClientResource clientResource = new ClientResource(EndPoints.generateDownloadAllSessionModelEndpoint(context));

        /* Autenticazione presso il Server RESTful. */
        String username = PrefUtils.getString(context,
                R.string.settings_profile_account_username_key, "");
        String password = PrefUtils.getString(context,
                R.string.settings_profile_account_password_key, "");
        ChallengeScheme scheme = ChallengeScheme.HTTP_BASIC;
        ChallengeResponse authentication = new ChallengeResponse(scheme, username, password);
        clientResource.setChallengeResponse(authentication);

        try {
            /*  Richiesta al Server RESTful con autenticazione. */
            SessionModelResource sessionModelResource = clientResource.wrap(SessionModelResource.class);
            /*  Richiedo la lista con tutti i sessionModels e procedo con il salvataggio nel
             *  Content Provider locale.
             */
            SessionModelResponse sessionModelResponse = sessionModelResource.download();
            Log.d(TAG, "New sessionModel data downloaded");
            /*  Ritornati i sessionModels remoti, li inserisco all'interno di quelli locali
             *  aggiornando i relativi campi/colonne. */
            List<SessionModelRest> receivedSessionModels = sessionModelResponse.getSessionModels();
            for (SessionModelRest receivedSessionModel : receivedSessionModels) {
                /*  1) Controllo che non esista già tra quelli che ho in locale.
                 *  2) In caso NON esista procedo con l'insert dopo averlo trasformato in
                 *     struttura dati SessionModel.
                 *  N.B. Controllo sul Remote ID.
                 */
                long sessionModelId = tdtProviderUtils.getSessionModelIdByRid(receivedSessionModel.getRemoteId());
                // -1 means no local session model carries this remote ID.
                if (sessionModelId == -1) {
                    Log.d(TAG, "Inserisco il sessionModel remoto: " + receivedSessionModel.getRemoteId());
                    /*  1) Inserisco il SessionModel con i dati e il Remote ID, synctime.
                     *  2) Inserisco i vari subsessionsModels registrati assieme al SessionModel
                     *     e reimposto i dati aggregati (in SessionModel) calcolati durante
                     *     l'inserimento dei SessionModelSubsession.
                     *  3) I SessionModel e i SessionModelSubsession sono collegati tra loro tramite
                     *     il Local ID impostato su SessionModel dopo l'inserimento.
                     */

                    /*  Preparo ed inserisco il SessionModel senza i dati aggregati su durata,
                     *  primo/ultimo ID e numero subsessionsModels. */
                    SessionModel newSessionModel = new SessionModel();
                    newSessionModel.setRid(receivedSessionModel.getRemoteId());
                    // Every row written in this run gets the response timestamp rather than a
                    // per-item time.
                    newSessionModel.setSynctime(sessionModelResponse.getTimestamp());
                    newSessionModel.setDataIns(receivedSessionModel.getDataIns());
                    newSessionModel.setName(receivedSessionModel.getName());
                    newSessionModel.setEffortEstimation(receivedSessionModel.getEffortEstimation());
                    newSessionModel.setToBeDeleted(0);
                    Uri uri = tdtProviderUtils.insertSessionModel(newSessionModel);
                    // The new local ID is the last path segment of the URI returned by the insert.
                    // The subsessions below point to it, so the session model must be inserted
                    // before them. A non-numeric segment throws and ends in the catch below.
                    long newSessionModelId = Long.valueOf(uri.getLastPathSegment());

                    /*  Presi i dati restituiti, procedo con l'inserimento dei relativi singoli
                     *  subsessionsModels (ad ogni SessionModelSubsession aggiungo il LocalID
                     *  del SessionModel).*/
                    long firstId = -1;
                    long lastId = -1;
                    int duration = 0;
                    int subsessionsCount = 0;
                    // Worked example: three subsessions with durations 300, 600 and 120, inserted
                    // as local IDs 41, 42 and 43, give firstId 41, lastId 43, count 3 and duration
                    // 1020. With no subsessions, count and duration stay 0 and both IDs stay -1.
                    for (SessionModelRest.SessionModelSubsessionRest receivedSessionModelSub : receivedSessionModel.getSessionModelSubsessionRests()) {
                        SessionModelSubsession newSessionModelSub = new SessionModelSubsession();
                        newSessionModelSub.setRid(receivedSessionModelSub.getRemoteId());
                        newSessionModelSub.setSynctime(sessionModelResponse.getTimestamp());
                        newSessionModelSub.setSessionModelId(newSessionModelId);
                        // The server names the subsession model by remote ID. It is translated to
                        // the local ID here because local rows link to each other by local ID, as
                        // the session model link above shows.
                        newSessionModelSub.setSubsessionModelId(tdtProviderUtils.getSubsessionModelIdByRid(receivedSessionModelSub.getSubsessionModelId()));
                        newSessionModelSub.setName(receivedSessionModelSub.getName());
                        newSessionModelSub.setDescription(receivedSessionModelSub.getDescription());
                        newSessionModelSub.setSubsessionType(receivedSessionModelSub.getSubsessionType());
                        newSessionModelSub.setSubsessionValueMin(receivedSessionModelSub.getSubsessionValueMin());
                        newSessionModelSub.setSubsessionValueMax(receivedSessionModelSub.getSubsessionValueMax());
                        newSessionModelSub.setSubsessionValueBisMin(receivedSessionModelSub.getSubsessionValueBisMin());
                        newSessionModelSub.setSubsessionValueBisMax(receivedSessionModelSub.getSubsessionValueBisMax());
                        newSessionModelSub.setDuration(receivedSessionModelSub.getDuration());
                        newSessionModelSub.setPosition(receivedSessionModelSub.getPosition());
                        newSessionModelSub.setAdding(0);
                        newSessionModelSub.setRemoving(0);
                        Uri uriBis = tdtProviderUtils.insertSessionModelSubsession(newSessionModelSub);
                        long newSessionModelSubId = Long.valueOf(uriBis.getLastPathSegment());

                        /*  Durante l'inserimento determino: SubsessionModels count,
                         *  primo e ultimo SessionModelSubsession ID
                         *  e la durata aggregata di tutti i SessionModelSubsession associati
                         *  al SessionModel.
                         *  Le statistiche andranno a sovrascrivere quelle inizialmente passate.
                         */
                        if (firstId == -1) {
                            firstId = newSessionModelSubId;
                        }
                        lastId = newSessionModelSubId;
                        subsessionsCount += 1;
                        duration += receivedSessionModelSub.getDuration();
                    }

                    /*  Ripristino le statistiche associate al SessionModel. */
                    newSessionModel.setId(newSessionModelId);
                    newSessionModel.setDuration(duration);
                    newSessionModel.setSubsessionsCount(subsessionsCount);
                    newSessionModel.setFirstId(firstId);
                    newSessionModel.setLastId(lastId);
                    // This is a second write of the same row. The aggregates are known only after
                    // all subsessions are inserted, so the row inserted without them is updated
                    // here, with its local ID set.
                    tdtProviderUtils.updateSessionModel(newSessionModel);
                } else {
                    /*  Il sessionModel è già presente in locale quindi faccio l'update dei dati,
                     *  cancello i subsessionModels vecchi associati al sessionModel e inserisco
                     *  quelli ricevuti, aggiornando anche i dati aggregati sul SessionModel
                     *  (durata tot. e num. subsessionsModels).
                     */
                    Log.d(TAG, "Aggiorno il sessionModel remoto: " + receivedSessionModel.getRemoteId());
                    // Old subsessions are removed first so the loop below rebuilds the list and
                    // its statistics from scratch instead of adding to stale rows.
                    tdtProviderUtils.deleteSessionModelSubsessionsBySessionModelId(sessionModelId);
                    SessionModel sessionModel = tdtProviderUtils.getSessionModel(sessionModelId);
                    sessionModel.setRid(receivedSessionModel.getRemoteId());
                    sessionModel.setSynctime(sessionModelResponse.getTimestamp());
                    sessionModel.setDataIns(receivedSessionModel.getDataIns());
                    sessionModel.setName(receivedSessionModel.getName());
                    sessionModel.setEffortEstimation(receivedSessionModel.getEffortEstimation());
                    // Reset to 0 as for newly inserted rows, whatever the stored value was.
                    sessionModel.setToBeDeleted(0);

                    /*  Presi i dati restituiti, procedo con l'inserimento dei relativi singoli
                     *  subsessionsModels, ad ogni SessionModelSubsession aggiungo il LocalID
                     *  del SessionModel, calcolo i parametri che caratterizzano la struttura statistica.
                     */
                    long firstId = -1;
                    long lastId = -1;
                    int duration = 0;
                    int subsessionsCount = 0;
                    for (SessionModelRest.SessionModelSubsessionRest receivedSessionModelSub : receivedSessionModel.getSessionModelSubsessionRests()) {
                        SessionModelSubsession newSessionModelSub = new SessionModelSubsession();
                        newSessionModelSub.setRid(receivedSessionModelSub.getRemoteId());
                        newSessionModelSub.setSynctime(sessionModelResponse.getTimestamp());
                        newSessionModelSub.setSessionModelId(sessionModelId);
                        newSessionModelSub.setSubsessionModelId(tdtProviderUtils.getSubsessionModelIdByRid(receivedSessionModelSub.getSubsessionModelId()));
                        newSessionModelSub.setName(receivedSessionModelSub.getName());
                        newSessionModelSub.setDescription(receivedSessionModelSub.getDescription());
                        newSessionModelSub.setSubsessionType(receivedSessionModelSub.getSubsessionType());
                        newSessionModelSub.setSubsessionValueMin(receivedSessionModelSub.getSubsessionValueMin());
                        newSessionModelSub.setSubsessionValueMax(receivedSessionModelSub.getSubsessionValueMax());
                        newSessionModelSub.setSubsessionValueBisMin(receivedSessionModelSub.getSubsessionValueBisMin());
                        newSessionModelSub.setSubsessionValueBisMax(receivedSessionModelSub.getSubsessionValueBisMax());
                        newSessionModelSub.setDuration(receivedSessionModelSub.getDuration());
                        newSessionModelSub.setPosition(receivedSessionModelSub.getPosition());
                        newSessionModelSub.setAdding(0);
                        newSessionModelSub.setRemoving(0);
                        Uri uriBis = tdtProviderUtils.insertSessionModelSubsession(newSessionModelSub);
                        long newSessionModelSubId = Long.valueOf(uriBis.getLastPathSegment());

                        /*  Durante l'inserimento determino: SubsessionModels count,
                         *  primo e ultimo SessionModelSubsession ID
                         *  e la durata aggregata di tutti i SessionModelSubsession associati
                         *  al SessionModel.
                         *  Le statistiche andranno a sovrascrivere quelle inizialmente passate.
                         */
                        if (firstId == -1) {
                            firstId = newSessionModelSubId;
                        }
                        lastId = newSessionModelSubId;
                        subsessionsCount += 1;
                        duration += receivedSessionModelSub.getDuration();
                    }

                    /*  Ripristino le statistiche associate al SessionModel. */
                    sessionModel.setDuration(duration);
                    sessionModel.setSubsessionsCount(subsessionsCount);
                    sessionModel.setFirstId(firstId);
                    sessionModel.setLastId(lastId);
                    tdtProviderUtils.updateSessionModel(sessionModel);
                }
            }

            /*  Una volta completata la sincronizzazione, aggiorno il riferimento al
             *  timestamp remoto di sincronizzazione. */
            Log.i(TAG, "Aggiorno il timestamp di sincronizzazione dei SessionModel con: "
                    + sessionModelResponse.getTimestamp());
            // The timestamp is stored only after every model has been processed, so a failure
            // midway leaves the previous value in place.
            PrefUtils.setLong(context, R.string.latest_remote_update_sessionmodel, sessionModelResponse.getTimestamp());
            return true;
        } catch (Exception e) {
            // Any failure clears both the download and the upload synchronizing flags, not only
            // the download one.
            PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_dwl_key, false);
            PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_upl_key, false);
            e.printStackTrace();
            return false;
        } finally {
            clientResource.release();
        }
    }
}
