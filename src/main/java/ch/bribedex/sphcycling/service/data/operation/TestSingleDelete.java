package ch.bribedex.sphcycling.service.data.operation;

import android.content.Context;
import android.os.Bundle;

import ch.bribedex.sphcycling.Log;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.content.TDTrainerProviderUtils;
import ch.bribedex.sphcycling.content.Test;
import ch.bribedex.sphcycling.io.rest.EndPoints;
import ch.bribedex.sphcycling.io.rest.api.TestResource;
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

/**
 * Operazione di eliminazione di un singolo test memorizzato nel server REST.
 */
public class TestSingleDelete implements RequestService.Operation {

    /**
     * Log tag made of the "SPH." prefix and the simple class name.
     */
    public static final String TAG = "SPH." + TestSingleDelete.class.getSimpleName();

    private TDTrainerProviderUtils tdtProviderUtils;
    private Bundle mBundle;

    @Override
    public Bundle execute(final Context context, Request request) throws ConnectionException, DataException {

        mBundle = new Bundle();
        // The result starts as false, so both early returns report failure.
        mBundle.putBoolean("ch.bribedex.sphcycling.extra.testDeleteResult", false);

        // Ad ogni modo prima di avviare un trasferimento controlliamo che non ce ne stiano già altri in corso.
        if (!SyncUtils.isSyncActiveAndValid(context, true)) {
            // Unlike the bulk operations, this one sends no completion signal on any path.
            Log.e(TAG, "Synchronization procedure aborted!");
            return mBundle;
        } else {

            // Recuperiamo l'id del test da eliminare.
            long testId = request.getLong("ch.bribedex.sphcycling.extra.testId");

            // Recuperiamo il riferimento al provider.
            tdtProviderUtils = TDTrainerProviderUtils.Factory.get(context);

            Log.d(TAG, "Deleting test: " + testId + "...");

            // Recuperiamo il test dal database locale.
            Test test = tdtProviderUtils.getTest(testId);

            // Eliminazione del test sul server.
            boolean result = deleteTest(context, test.getRid());
            // If the server deletion fails, the local test is kept, so local and remote stay
            // consistent.
            if (!result) {
                return mBundle;
            }

            // Ora se è tutto ok procedo con l'eliminazione locale del test.
            tdtProviderUtils.executeDeleteTest(testId);

            // Impostiamo il risultato.
            mBundle.putBoolean("ch.bribedex.sphcycling.extra.testDeleteResult", true);

            return mBundle;
        }

    }

    /**
     * Deletes one test on the server through an endpoint built from its remote id. Returns true
     * only if the response reports success. Only an exception clears the sync flags; an
     * unauthorized or otherwise failed reply leaves them as they are.
     */
    private boolean deleteTest(Context context, long testRid) {

        boolean result = false;

        // Instanziamo il client per l'interfacciamento con il modulo REST.
        ClientResource clientResource = new ClientResource(EndPoints.generateDeleteSingleTestEndpoint(context, testRid));

        // Recuperiamo le credenziali salvate nelle preferenze, in modo da autenticare la sincronizzazione.
        String username = PrefUtils.getString(context, R.string.settings_profile_account_username_key, "");
        String password = PrefUtils.getString(context, R.string.settings_profile_account_password_key, "");
        ChallengeResponse authentication = new ChallengeResponse(ChallengeScheme.HTTP_BASIC, username, password);
        clientResource.setChallengeResponse(authentication);

        try {

            // Include l'interfaccia del resource contenente le API REST ai Test, tramite la quale siamo in grado di effettuare la chiamata a metodo.
            TestResource testResource = clientResource.wrap(TestResource.class);

            // Procediamo con l'eliminazione del test remoto.
            UploadAllResponse response = testResource.delete();

            // Controllo se l'eliminazione ha avuto successo.
            if (response != null) Log.d(TAG, "Success: " + response.getSuccess() + ", Code: " + response.getErrorCode() + ", Message: " + response.getMessage());

            // Both an unauthorized status and any other failure return false; the split only
            // affects the log message.
            if (response != null && response.getSuccess()) {

                // Ho eliminato correttamente il test.
                Log.i(TAG, "Test deletion SUCCESS");

                result = true;

            } else if (clientResource != null && clientResource.getStatus().equals(Status.CLIENT_ERROR_UNAUTHORIZED)) {

                // Accesso non autorizzato.
                Log.e(TAG, "Access not authorized by server, check your credentials");

                result = false;

            } else {

                // Stato sconosciuto.
                Log.e(TAG, "Unexpected status returned " + clientResource.getStatus());

                result = false;

            }

        } catch (Exception e) {

            // Comunichiamo che non è più in corso alcuna sincronizzazione.
            PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_dwl_key, false);
            // Both flags are cleared even though this is a single deletion, not a full
            // synchronization.
            PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_upl_key, false);

            result = false;
            e.printStackTrace();
        } finally {
            clientResource.release();
        }

        return result;
    }


}
