/*
 * Uploads every local session model returned by getAllSessionModels(2) to the REST server, then
 * writes the server's remote IDs and sync timestamp back to the ContentProvider. execute checks
 * that sync may run, loads the pending models and calls uploadAllSessionModel. That method turns
 * each model and its subsessions into REST objects, sends them all in one authenticated request
 * and, on success, stores the returned ID pairs and timestamp in the idsReturned and
 * timestampReturned fields. execute reads those fields only after uploadAllSessionModel returns
 * true, so both calls must run in that order on the same instance. Every exit after the sync check
 * signals upload completion to SyncUtils.
 */
package ch.bribedex.sphcycling.service.data.operation;

import android.content.Context;
import android.os.Bundle;

import ch.bribedex.sphcycling.Log;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.content.SessionModel;
import ch.bribedex.sphcycling.content.SessionModelSubsession;
import ch.bribedex.sphcycling.content.SubsessionModel;
import ch.bribedex.sphcycling.content.TDTrainerProviderUtils;
import ch.bribedex.sphcycling.io.rest.EndPoints;
import ch.bribedex.sphcycling.io.rest.api.SessionModelResource;
import ch.bribedex.sphcycling.io.rest.model.IdsLocalRemoteRest;
import ch.bribedex.sphcycling.io.rest.model.SessionModelListRest;
import ch.bribedex.sphcycling.io.rest.model.SessionModelRest;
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

public class SessionModelAllUpload implements RequestService.Operation {

    public static final String TAG = "SPH."
            + SessionModelAllUpload.class.getSimpleName();
    /*  OPERATION Context params */
    private TDTrainerProviderUtils tdtProviderUtils;
    /*  OPERATION Return values */
    private List<IdsLocalRemoteRest> idsReturned;
    /**
     * Server timestamp from the last successful upload; a failed upload leaves its old value (zero
     * on a new instance), and execute reads it only on success.
     */
    private long timestampReturned;
    private Bundle bundle;

    public SessionModelAllUpload() {
        super();
    }

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException {

        /*  Inizializzo il risultato restituito al client */
        bundle = new Bundle();
        // Starts as false so every early return reports failure; only the success branch below
        // sets it to true.
        bundle.putBoolean("ch.bribedex.sphcycling.extra.sessionModelUploadResult", false);

        /*  Verifico prima se la sincronizzazione può procedere con l'upload dei dati,
         *  altrimenti termino.
         */
        if (!SyncUtils.isSyncActiveAndValid(context, true)) {
            // This exit returns without signalling completion to SyncUtils, unlike the other exits
            // of this method.
            Log.e(TAG, "Synchronization procedure aborted!");
            return bundle;
        }
        tdtProviderUtils = TDTrainerProviderUtils.Factory.get(context);

        Log.d(TAG, "Uploading all pending sessionModels...");
        /*  Estraggo dal ContentProvider i SessionModels da sincronizzare. */
        List<SessionModel> sessionModels = tdtProviderUtils.getAllSessionModels(2);
        // With no pending models, completion is still signalled so the sync state can move on, but
        // the result stays false and no request is sent.
        if (sessionModels.size() <= 0) {
            Log.e(TAG, "Nessun sessionModel da sincronizzare.");
            SyncUtils.signalSyncUplOperationCompleted(context, SessionModelAllUpload.class.getSimpleName(), 1);
            return bundle;
        }
        // idsReturned is set only when this call succeeds, so the write-back loop runs only in
        // this branch.
        if (uploadAllSessionModel(context, sessionModels)) {
            /*  Inizializzo nel ContentProvider i RemoteID e timestamp ritornati dal Server
             *  nella success response. */
            for (IdsLocalRemoteRest e : idsReturned) {
                // Only entries whose success string equals "true" once surrounding whitespace is
                // trimmed get their remote ID and timestamp written back; the other models keep
                // their current RID.
                if (e.getSuccess().trim().equals("true")) {
                    // The local ID in each returned pair is the one sent with setLocalId during
                    // upload, so it maps straight back to the ContentProvider row.
                    SessionModel sessionModel = tdtProviderUtils.getSessionModel(e.getLocalId());
                    sessionModel.setRid(e.getRemoteId());
                    sessionModel.setSynctime(timestampReturned);
                    tdtProviderUtils.updateSessionModel(sessionModel);
                }
            }
            /*  Indico, alle classi che gestiscono lo stato di sincronizzazione, che l'upload
             *  è terminato.
             */
            SyncUtils.signalSyncUplOperationCompleted(context, SessionModelAllUpload.class.getSimpleName(), 1);
            bundle.putBoolean("ch.bribedex.sphcycling.extra.sessionModelUploadResult", true);
        } else {
            SyncUtils.signalSyncUplOperationCompleted(context, SessionModelAllUpload.class.getSimpleName(), 1);
        }
        return bundle;
    }

    /**
     * Builds the payload from the given models, sends it with HTTP basic authentication using the
     * stored credentials, and returns true only when the server replies with success; on success
     * it also fills idsReturned and timestampReturned for execute.
     */
    public boolean uploadAllSessionModel(Context context, List<SessionModel> sessionModels) {

        /*  1) Prepara la struttura dati contenente la lista di tutti i sessionModels
         *     con RID e LID.
         *  2) All'interno di ogni sessionModel ci sono tutti i relativi subsessionModels.
         */
        List<SessionModelRest> sessionModelRests = new ArrayList<SessionModelRest>();

        for (SessionModel sessionModel : sessionModels) {
            SessionModelRest newSessionModelRest = new SessionModelRest();
            // Both the remote and the local ID are sent, so the server's reply can pair each local
            // ID with its remote one.
            newSessionModelRest.setRemoteId(sessionModel.getRid());
            newSessionModelRest.setLocalId(sessionModel.getId());
            newSessionModelRest.setDataIns(sessionModel.getDataIns());
            newSessionModelRest.setName(sessionModel.getName());
            newSessionModelRest.setEffortEstimation(sessionModel.getEffortEstimation());
            /*  Estraggo tutti i subsessionModels di un singolo sessionModel e li converto in
             *  struttura dati subsessionModels */
            List<SessionModelSubsession> sessionModelSubsessions = tdtProviderUtils.getSessionModelSubsessions(sessionModel.getId());
            List<SessionModelRest.SessionModelSubsessionRest> sessionModelSubsessionRests = new ArrayList<SessionModelRest.SessionModelSubsessionRest>();
            for (SessionModelSubsession sessionModelSubsession : sessionModelSubsessions) {
                // A null lookup drops that subsession from the payload, so fewer subsessions can
                // be sent than exist locally; for example, 5 local subsessions with one missing
                // SubsessionModel send 4.
                SubsessionModel subsessionModel = tdtProviderUtils.getSubsessionModel(sessionModelSubsession.getSubsessionModelId());
                /*  Salto i SessionModelSubsession il cui SubsessionModel non esiste in locale. */
                if (subsessionModel != null) {
                    SessionModelRest.SessionModelSubsessionRest newSessionModelSubsessionRest = new SessionModelRest.SessionModelSubsessionRest();
                    newSessionModelSubsessionRest.setName(sessionModelSubsession.getName());
                    newSessionModelSubsessionRest.setDescription(sessionModelSubsession.getDescription());
                    // Links go out as remote IDs: the parent model's RID and the RID of the
                    // SubsessionModel looked up from the local subsessionModelId.
                    newSessionModelSubsessionRest.setSessionModelId(sessionModel.getRid());
                    newSessionModelSubsessionRest.setSubsessionModelId(subsessionModel.getRid());
                    newSessionModelSubsessionRest.setSubsessionType(sessionModelSubsession.getSubsessionType());
                    newSessionModelSubsessionRest.setSubsessionValueMin(sessionModelSubsession.getSubsessionValueMin());
                    newSessionModelSubsessionRest.setSubsessionValueMax(sessionModelSubsession.getSubsessionValueMax());
                    newSessionModelSubsessionRest.setSubsessionValueBisMin(sessionModelSubsession.getSubsessionValueBisMin());
                    newSessionModelSubsessionRest.setSubsessionValueBisMax(sessionModelSubsession.getSubsessionValueBisMax());
                    newSessionModelSubsessionRest.setDuration(sessionModelSubsession.getDuration());
                    newSessionModelSubsessionRest.setPosition(sessionModelSubsession.getPosition());
                    sessionModelSubsessionRests.add(newSessionModelSubsessionRest);
                }
            }
            newSessionModelRest.setSessionModelSubsessionRests(sessionModelSubsessionRests);
            sessionModelRests.add(newSessionModelRest);
        }

        /* Lista definitiva sessionModelRest che viene inserita come unico oggetto di livello
         * superiore */
        SessionModelListRest sessionModelListRest = new SessionModelListRest();
        // All models are wrapped in one top-level list, so the server receives them in a single
        // request.
        sessionModelListRest.setSessionModelRests(sessionModelRests);

        /* Connessione al RESTful attuale */
        ClientResource clientResource = new ClientResource(EndPoints.generateUploadAllSessionModelEndpoint(context));

        /* Autenticazione presso il Server RESTful. */
        String username = PrefUtils.getString(context,
                R.string.settings_profile_account_username_key, "");
        // Missing credentials fall back to the given defaults and are still sent; a rejection by
        // the server ends in the unauthorized branch below.
        String password = PrefUtils.getString(context,
                R.string.settings_profile_account_password_key, "");
        ChallengeScheme scheme = ChallengeScheme.HTTP_BASIC;
        ChallengeResponse authentication = new ChallengeResponse(scheme, username, password);
        clientResource.setChallengeResponse(authentication);

        try {
            /*  Richiesta al Server RESTful con autenticazione. */
            SessionModelResource sessionModelResource = clientResource.wrap(SessionModelResource.class);
            /*  Effettuo l'upload di TUTTI i sessionModels e ricevo in risposta i
             *  corretti RID e timestamp.
             */
            UploadAllResponse sessionModelResponse = sessionModelResource.upload(sessionModelListRest);
            // Logged only when a response exists, since every accessor here needs a non-null
            // response.
            if (sessionModelResponse != null)
                Log.d(TAG, "Success: " + sessionModelResponse.getSuccess() + ", Code: " + sessionModelResponse.getErrorCode() + ", Message: " + sessionModelResponse.getMessage() + ", DataCount: " + sessionModelResponse.getDataCount());

            // Success needs both a non-null response and getSuccess true; any other outcome
            // returns false and leaves the result fields unchanged.
            if ((sessionModelResponse != null) && (sessionModelResponse.getSuccess())) {
                Log.i(TAG, "SessionModel upload SUCCESS");
                /*  Salvo come dato membro di classe la lista degli Id locale-remoti
                 *  e l'update timestamp restituito in caso di successo. */
                idsReturned = sessionModelResponse.getIds();
                timestampReturned = sessionModelResponse.getTimestamp();
                return true;
            } else if ((clientResource != null) && clientResource.getStatus().equals(Status.CLIENT_ERROR_UNAUTHORIZED)) {
                // The unauthorized and unexpected branches differ only in their log message; both
                // return false, and execute then signals completion without writing anything back.
                Log.e(TAG, "Access not authorized by server, check your credentials");
                return false;
            } else {
                Log.e(TAG, "Unexpected status returned " + clientResource.getStatus());
                return false;
            }
        } catch (Exception e) {
            // An exception clears both the download and the upload synchronizing flags in the
            // preferences, not only the upload one, before returning false.
            PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_dwl_key, false);
            PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_upl_key, false);
            e.printStackTrace();
            return false;
        } finally {
            // Runs on every exit path, including the returns inside the try block.
            clientResource.release();
        }
    }
}
