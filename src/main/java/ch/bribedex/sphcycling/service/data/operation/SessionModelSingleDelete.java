/*
 * Deletes one session model, first on the server by its remote ID and then locally, but only if
 * the server reports success. execute reads the local ID from the request, loads the model and
 * passes its RID to deleteSessionModel, which sends an authenticated delete request and returns
 * the server's outcome. The returned Bundle holds one boolean, true only once the server confirmed
 * the deletion and the local delete was run. Unlike the upload operation, it never signals
 * completion to SyncUtils.
 */
package ch.bribedex.sphcycling.service.data.operation;

import android.content.Context;
import android.os.Bundle;

import ch.bribedex.sphcycling.Log;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.content.SessionModel;
import ch.bribedex.sphcycling.content.TDTrainerProviderUtils;
import ch.bribedex.sphcycling.io.rest.EndPoints;
import ch.bribedex.sphcycling.io.rest.api.SessionModelResource;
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

public class SessionModelSingleDelete implements RequestService.Operation {

    public static final String TAG = "SPH."
            + SessionModelSingleDelete.class.getSimpleName();
    /*  OPERATION Context params */
    private TDTrainerProviderUtils tdtProviderUtils;
    /*  OPERATION Return values */
    private Bundle bundle;

    public SessionModelSingleDelete() {
        super();
    }

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException {

        /*  Inizializzo il risultato restituito al client */
        bundle = new Bundle();
        // Defaults to false, so a refused sync check and a failed server delete both report
        // failure.
        bundle.putBoolean("ch.bribedex.sphcycling.extra.sessionModelDeleteResult", false);

        /*  Verifico prima se la sincronizzazione può procedere con la cancellazione dei dati,
         *  altrimenti termino.
         */
        if (!SyncUtils.isSyncActiveAndValid(context, true)) {
            Log.e(TAG, "Synchronization procedure aborted!");
            return bundle;
        }
        /*  Prendo l'ID locale fornito dalla richiesta. */
        long sessionModelId = request.getLong("ch.bribedex.sphcycling.extra.sessionModelId");
        tdtProviderUtils = TDTrainerProviderUtils.Factory.get(context);

        Log.d(TAG, "Deleting sessionModel: " + sessionModelId + "...");
        /*  Procedo ad estrarre il sessionModel dal ContentProvider, dopo di che lo cancello sul
         *  server tramite il suo ID remoto. Solo in caso di successo eseguo la cancellazione
         *  locale.
         */
        SessionModel sessionModel = tdtProviderUtils.getSessionModel(sessionModelId);
        // The local ID must exist in the provider, because getRid is called on the loaded model
        // directly; if the server call fails, the local row is kept.
        if (deleteSessionModel(context, sessionModel.getRid())) {
            // Local removal happens only after the remote delete succeeded, so a failed request
            // leaves the model in place on both sides.
            tdtProviderUtils.executeDeleteSessionModel(sessionModelId);
            bundle.putBoolean("ch.bribedex.sphcycling.extra.sessionModelDeleteResult", true);
        }
        return bundle;
    }

    /**
     * The remote ID is built into the endpoint URL, so the delete call itself takes no arguments;
     * returns true only for a non-null response whose getSuccess is true.
     */
    private boolean deleteSessionModel(Context context, long deleteRemoteSessionModelId) {

        ClientResource clientResource = new ClientResource(EndPoints.generateDeleteSingleSessionModelEndpoint(context, deleteRemoteSessionModelId));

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
            /*  Effettuo la cancellazione del sessionModel sul server; basta l'esito
             *  dell'operazione restituito dal server.
             */
            UploadAllResponse sessionModelResponse = sessionModelResource.delete();
            if (sessionModelResponse != null) {
                Log.d(TAG, "Success: " + sessionModelResponse.getSuccess() + ", Code: " + sessionModelResponse.getErrorCode() + ", Message: " + sessionModelResponse.getMessage());
            }

            if ((sessionModelResponse != null) && (sessionModelResponse.getSuccess())) {
                Log.i(TAG, "SessionModel deletion SUCCESS");
                return true;
            } else if ((clientResource != null) && clientResource.getStatus().equals(Status.CLIENT_ERROR_UNAUTHORIZED)) {
                // The unauthorized and unexpected branches differ only in their log message; both
                // return false, so execute skips the local delete.
                Log.e(TAG, "Access not authorized by server, check your credentials");
                return false;
            } else {
                Log.e(TAG, "Unexpected status returned " + clientResource.getStatus());
                return false;
            }
        } catch (Exception e) {
            // An exception clears both the download and upload synchronizing flags in the
            // preferences before returning false.
            PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_dwl_key, false);
            PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_upl_key, false);
            e.printStackTrace();
            return false;
        } finally {
            // Releases the client resource on every exit, including the returns inside the try
            // block.
            clientResource.release();
        }
    }
}
