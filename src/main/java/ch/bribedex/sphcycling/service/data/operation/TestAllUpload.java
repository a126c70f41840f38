package ch.bribedex.sphcycling.service.data.operation;

import android.content.Context;
import android.os.Bundle;

import ch.bribedex.sphcycling.Log;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.content.TDTrainerProviderUtils;
import ch.bribedex.sphcycling.content.Test;
import ch.bribedex.sphcycling.content.TestSample;
import ch.bribedex.sphcycling.io.rest.EndPoints;
import ch.bribedex.sphcycling.io.rest.api.TestResource;
import ch.bribedex.sphcycling.io.rest.model.IdsLocalRemoteRest;
import ch.bribedex.sphcycling.io.rest.model.TestListRest;
import ch.bribedex.sphcycling.io.rest.model.TestRest;
import ch.bribedex.sphcycling.io.rest.model.UploadAllResponse;
import ch.bribedex.sphcycling.service.data.RequestFactory;
import ch.bribedex.sphcycling.service.data.SyncManager;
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

/**
 * Operazione di upload di tutti i test memorizzati nel database locale.
 */
public class TestAllUpload implements RequestService.Operation {

    /**
     * Log tag made of the "SPH." prefix and the simple class name.
     */
    public static final String TAG = "SPH." + TestAllUpload.class.getSimpleName();

    private TDTrainerProviderUtils tdtProviderUtils;
    /**
     * Filled by uploadAllTest only when the server reports success, then read by execute. Until
     * then it is null and the timestamp is 0.
     */
    private List<IdsLocalRemoteRest> idsReturned;
    private long timestampReturned;
    private Bundle mBundle;

    @Override
    public Bundle execute(final Context context, Request request) throws ConnectionException, DataException {

        mBundle = new Bundle();
        // The result starts as false, so every early return reports failure.
        mBundle.putBoolean("ch.bribedex.sphcycling.extra.testUploadResult", false);

        // Ad ogni modo prima di avviare un trasferimento controlliamo che non ce ne stiano già altri in corso.
        if (!SyncUtils.isSyncActiveAndValid(context, true)) {
            Log.e(TAG, "Synchronization procedure aborted!");
            return mBundle;
        } else {

            // Recuperiamo il riferimento al provider.
            tdtProviderUtils = TDTrainerProviderUtils.Factory.get(context);

            // Recupero i Test da sincronizzare sul server.
            Log.d(TAG, "Uploading all pending tests...");

            // Prelievo di tutti i test da sincronizzare.
            List<Test> pendingTests = tdtProviderUtils.getAllTests(2);
            // With nothing pending, completion is signalled and the result stays false, just as on
            // a failed upload.
            if (pendingTests.size() <= 0) {
                Log.e(TAG, "Nessun test da sincronizzare.");
                SyncUtils.signalSyncUplOperationCompleted(context, TestAllUpload.class.getSimpleName(), 1);
                return mBundle;
            }

            // Ok, prima richiamo la procedura di UPLOAD dei test.
            boolean result = uploadAllTest(context, pendingTests);
            // On failure no local test is changed.
            if (!result) {
                // ERRORE!
                SyncUtils.signalSyncUplOperationCompleted(context, TestAllUpload.class.getSimpleName(), 1);
                return mBundle;
            }

            // AGGIORNAMENTO dei TEST
            // Per ogni id remoto ricevuto, aggiorno il rispettivo test locale.
            // Diventa SINCRONIZZATO settando il timestamp ricevuto.
            for (IdsLocalRemoteRest idsLocalRemoteRest : idsReturned) {
                // The success flag is a string, trimmed and compared case-sensitively. Any other
                // value leaves that local test untouched.
                if (idsLocalRemoteRest.getSuccess().trim().equals("true")) {

                    // Ricreo l'oggetto test e lo allineo alla situazione corretta.
                    Test test = tdtProviderUtils.getTest(idsLocalRemoteRest.getLocalId());
                    // The remote id assigned by the server is stored together with the batch
                    // timestamp from the same response.
                    test.setRid(idsLocalRemoteRest.getRemoteId());
                    test.setSynctime(timestampReturned);

                    // Aggiorniamo il test nel database.
                    tdtProviderUtils.updateTest(test);

                }
            }

            Log.i(TAG, "---> 8) Checking for orphaned local Equipments to upload...");

            // Ok, è giunto il momento di eseguire l'uploads di tutti gli equipments mancanti.
            // Instanziamo l'oggetto primario per la gestione delle richieste.
            SyncManager manager = SyncManager.from(context);

            // Avviamo l'operazione di upload di equipment.
            Request requestEquipmentOrph = RequestFactory.uploadOrphansEquipment();
            // This runs only after the test ids have been written back.
            manager.execute(requestEquipmentOrph, null);

            SyncUtils.signalSyncUplOperationCompleted(context, TestAllUpload.class.getSimpleName(), 1);

            // Impostiamo il risultato.
            mBundle.putBoolean("ch.bribedex.sphcycling.extra.testUploadResult", true);

            return mBundle;
        }

    }

    /**
     * Converts every given test with its samples into a single TestListRest and sends it in one
     * call. Returns true only if the server reports success, and in that case stores the returned
     * ids and timestamp for execute. Only exceptions clear the sync flags; an unsuccessful reply
     * that does not throw leaves them as they are.
     */
    public boolean uploadAllTest(Context context, List<Test> tests) {

        boolean result = false;

        // Creiamo la lista dei test da inviare.
        List<TestRest> testRestList = new ArrayList<TestRest>();

        // Ciclo su tutti i pendenti e per ognuno di essi creo un oggetto TestRest dove copiare i valori
        // memorizzati nel database locale.
        for (Test test : tests) {

            // Creiamo l'oggetto TestRest che rappresenta il test locale.
            TestRest testRest = new TestRest();
            testRest.setRemoteId(test.getRid());
            // The local id is sent so that the server reply can pair each local id with a remote
            // id, which execute relies on.
            testRest.setLocalId(test.getId());
            testRest.setTestType(test.getTestType());
            testRest.setTestMode(test.getTestMode());
            testRest.setTestLocation(test.getTestLocation());
            testRest.setSamplesCount(test.getSamplesCount());
            testRest.setSamplesDuration(test.getSamplesDuration());
            testRest.setSamplesIncrement(test.getSamplesIncrement());
            testRest.setStartTimestamp(test.getStartTimestamp());
            testRest.setStopTimestamp(test.getStopTimestamp());
            testRest.setSamplesOffset(test.getSamplesOffset());
            testRest.setCreateTimestamp(test.getCreateTimestamp());
            testRest.setEquipmentId(tdtProviderUtils.getEquipmentRid(test.getEquipmentId()));  // Tentiamo di recuperare il remoteId
            testRest.setReadonly(test.getReadonly());

            // Cerchiamo i samples appartenenti al test attuale.
            List<TestSample> sampleList = tdtProviderUtils.getAllTestSamples(test.getId());
            List<TestRest.TestSampleRest> sampleRestList = new ArrayList<TestRest.TestSampleRest>();
            for (TestSample sampleLocal : sampleList) {

                // Creiamo un testSample per il corrente Sample.
                TestRest.TestSampleRest testSampleRest = new TestRest.TestSampleRest();
                testSampleRest.setHeartrate(sampleLocal.getHeartrate());
                testSampleRest.setLacticAcid(sampleLocal.getLacticAcid());
                testSampleRest.setSampleValue(sampleLocal.getSampleValue());
                testSampleRest.setSampleStep(sampleLocal.getSampleStep());
                // No sample interval is sent; the download side sets it from the test's samples
                // duration.
                testSampleRest.setSampleIndex(sampleLocal.getSampleIndex());

                // Inseriamo il testSample nella lista dei samples di un test.
                sampleRestList.add(testSampleRest);
            }

            // Copio la lista dei samples nel test attuale.
            testRest.setTestSampleRests(sampleRestList);

            // Infine eseguo l'inserimento del test appena processato.
            testRestList.add(testRest);
        }


        // Creiamo l'oggetto contenitore di tutti i test recuperati dal
        // database dell'app.
        TestListRest testListRest = new TestListRest();
        testListRest.setTestRests(testRestList);

        // Instanziamo il client per l'interfacciamento con il modulo REST.
        ClientResource clientResource = new ClientResource(EndPoints.generateUploadAllTestEndpoint(context));

        // Recuperiamo le credenziali salvate nelle preferenze, in modo da autenticare la sincronizzazione.
        String username = PrefUtils.getString(context, R.string.settings_profile_account_username_key, "");
        String password = PrefUtils.getString(context, R.string.settings_profile_account_password_key, "");
        ChallengeResponse authentication = new ChallengeResponse(ChallengeScheme.HTTP_BASIC, username, password);
        clientResource.setChallengeResponse(authentication);

        try {

            // Include l'interfaccia del resource contenente le API REST ai Test, tramite la quale siamo in grado di effettuare la chiamata a metodo.
            TestResource testResource = clientResource.wrap(TestResource.class);

            // Procediamo con l'upload di tutti pendenti.
            // La chiamata al webservice ritorna una lista di ID, contenenti una serie di valori kiave di identificazione che permettono di dire
            // se ogni record è stato correttamente memorizzato sul server, e se hanno ancora la stessa corrispondenza nel database
            // dell'applicazione.
            UploadAllResponse response = testResource.upload(testListRest);

            // Controllo se l'upload ha avuto successo.
            if (response != null) Log.d(TAG, "Success: " + response.getSuccess() + ", Code: " + response.getErrorCode() + ", Message: " + response.getMessage() + ", DataCount: " + response.getDataCount());

            if (response != null && response.getSuccess()) {

                // Ho caricato correttamente i test.
                Log.i(TAG, "Test upload SUCCESS");
                // Set only here, so execute must not read these fields after a failed upload.
                idsReturned = response.getIds();  // Aggiorno le informazioni per il successivo modulo.
                timestampReturned = response.getTimestamp();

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
            PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_upl_key, false);

            result = false;
            e.printStackTrace();
        } finally {
            clientResource.release();
        }

        return result;
    }


}
