package ch.bribedex.sphcycling.service.data.operation;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import ch.bribedex.sphcycling.Log;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.content.TDTrainerProviderUtils;
import ch.bribedex.sphcycling.content.Test;
import ch.bribedex.sphcycling.content.TestSample;
import ch.bribedex.sphcycling.io.rest.EndPoints;
import ch.bribedex.sphcycling.io.rest.api.TestResource;
import ch.bribedex.sphcycling.io.rest.model.TestResponse;
import ch.bribedex.sphcycling.io.rest.model.TestRest;
import ch.bribedex.sphcycling.service.data.RequestFactory;
import ch.bribedex.sphcycling.service.data.SyncManager;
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
 * Operazione di download di tutti i test memorizzati nel server REST.
 */
public class TestAllDownload implements RequestService.Operation {

    /**
     * Log tag made of the "SPH." prefix and the simple class name, for example
     * "SPH.TestAllDownload".
     */
    public static final String TAG = "SPH." + TestAllDownload.class.getSimpleName();

    private TDTrainerProviderUtils tdtProviderUtils;
    private Bundle mBundle;

    @Override
    public Bundle execute(final Context context, Request request) throws ConnectionException, DataException {

        // The result starts as false, so every early return reports failure; only the full
        // successful path switches it to true.
        mBundle = new Bundle();
        mBundle.putBoolean("ch.bribedex.sphcycling.extra.testDownloadResult", false);

        // Ad ogni modo prima di avviare un trasferimento controlliamo che non ce ne stiano già altri in corso.
        if (!SyncUtils.isSyncActiveAndValid(context, false)) {
            // This return sends no completion signal, unlike the two returns further down.
            Log.e(TAG, "Synchronization procedure aborted!");
            return mBundle;
        } else {

            // Recuperiamo il riferimento al provider.
            tdtProviderUtils = TDTrainerProviderUtils.Factory.get(context);

            Log.d(TAG, "Downloading all new test...");

            // Scaricamento di tutti i test.
            boolean result = downloadAllTest(context);
            // Completion is signalled with the same arguments on failure and on success, so only
            // the bundle flag tells the two outcomes apart.
            if (!result) {
                SyncUtils.signalSyncDwlOperationCompleted(context, TestAllDownload.class.getSimpleName(), 1);
                return mBundle;
            }

            SyncUtils.signalSyncDwlOperationCompleted(context, TestAllDownload.class.getSimpleName(), 1);

            // Impostiamo il risultato.
            mBundle.putBoolean("ch.bribedex.sphcycling.extra.testDownloadResult", true);

            return mBundle;
        }
    }

    /**
     * Downloads every test from the server and mirrors it locally. A remote id with no local row
     * is inserted; a known one has its samples deleted and reinserted, and its fields overwritten.
     * Returns true only when the whole list has been processed and the orphaned equipment request
     * has been dispatched. Any exception returns false and clears both the download and upload
     * sync flags. tdtProviderUtils must already be set, as execute does before calling this.
     */
    public boolean downloadAllTest(Context context) {

        boolean result = false;

        // Instanziamo il client per l'interfacciamento con le API REST.
        ClientResource clientResource = new ClientResource(EndPoints.generateDownloadAllTestEndpoint(context));

        // Recuperiamo le credenziali salvate nelle preferenze, in modo da autenticare il download.
        String username = PrefUtils.getString(context, R.string.settings_profile_account_username_key, "");
        String password = PrefUtils.getString(context, R.string.settings_profile_account_password_key, "");
        ChallengeResponse authentication = new ChallengeResponse(ChallengeScheme.HTTP_BASIC, username, password);
        clientResource.setChallengeResponse(authentication);

        try {

            // Include l'interfaccia del resource contenente le API REST ai Test, tramite la quale siamo in grado di effettuare la chiamata a metodo.
            TestResource testResource = clientResource.wrap(TestResource.class);

            // Chiamata al webservice, si ottiene come risultato della remote procedure call, la lista di tutti i test precedentemente memorizzati sul server al quale si fà riferimento.
            TestResponse response = testResource.download();

            // Ottimo, il webservice ha risposto correttamente.
            Log.d(TAG, "New test data downloaded");

            // Ci prendiamo tutti i test ritornati.
            List<TestRest> testRestList = response.getTests();
            // A null test list makes the loop throw, which lands in the catch below and returns
            // false.
            for (TestRest currentTest : testRestList) {

                // Controlliamo se il test è già stato memorizzato sul database locale.
                long testId = tdtProviderUtils.getTestIdByRid(currentTest.getRemoteId());
                // -1 means that no local test carries this remote id yet.
                if (testId == -1) {

                    // INSERIMENTO
                    Log.d(TAG, "Inserisco il test remoto: " + currentTest.getRemoteId());

                    // Non è ancora stato memorizzato, procediamo con l'inserimento.
                    Test test = new Test();
                    test.setRid(currentTest.getRemoteId());
                    // The sync time is the single timestamp of the whole response, shared by every
                    // test in this batch.
                    test.setSynctime(response.getTimestamp());
                    test.setSamplesCount(currentTest.getSamplesCount());
                    test.setSamplesDuration(currentTest.getSamplesDuration());
                    test.setSamplesIncrement(currentTest.getSamplesIncrement());
                    test.setTestType(currentTest.getTestType());
                    test.setTestMode(currentTest.getTestMode());
                    test.setStartTimestamp(currentTest.getStartTimestamp());
                    test.setStopTimestamp(currentTest.getStopTimestamp());
                    test.setSamplesOffset(currentTest.getSamplesOffset());
                    test.setCreateTimestamp(currentTest.getCreateTimestamp());
                    // Pause duration and deletion flag are reset locally rather than taken from
                    // the server.
                    test.setPauseDuration(0);
                    test.setTestLocation(currentTest.getTestLocation());
                    // The equipment id from the server is translated to the local equipment id
                    // through the provider.
                    test.setEquipmentId(tdtProviderUtils.getEquipmentIdByRid(currentTest.getEquipmentId()));
                    test.setReadonly(currentTest.getReadonly());
                    test.setToBeDeleted(0);

                    // Inseriamo il test.
                    Uri testUri = tdtProviderUtils.insertTest(test);
                    // The new row id is parsed from the last segment of the returned Uri. A
                    // non-numeric segment throws NumberFormatException, which is handled by the
                    // catch below.
                    long id = Long.valueOf(testUri.getLastPathSegment());

                    // If the test has no samples, -1 is kept as both the first and the last sample
                    // id.
                    long firstSampleId = -1;
                    long lastSampleId = -1;
                    // The counter starts at 1 and is reduced by one after the loop: 3 samples
                    // leave it at 4, stored as 3. With no samples the stored count is 0, replacing
                    // the count sent by the server.
                    int samplesCount = 1;

                    // Ok, ora posso trattare i samples associati al test ORA inserito sau database.
                    List<TestRest.TestSampleRest> testSampleRestList = currentTest.getTestSampleRests();
                    for (TestRest.TestSampleRest testSampleRest : testSampleRestList) {

                        // Procediamo con l'inserimento del testSample in esame.
                        TestSample testSample = new TestSample();
                        testSample.setHeartrate(testSampleRest.getHeartrate());
                        testSample.setLacticAcid(testSampleRest.getLacticAcid());
                        testSample.setSampleIndex(testSampleRest.getSampleIndex());
                        testSample.setSampleInterval(currentTest.getSamplesDuration());
                        testSample.setSampleValue(testSampleRest.getSampleValue());
                        testSample.setTestId(id);
                        testSample.setSampleStep(testSampleRest.getSampleStep());

                        // Inseriamo ora il testSample.
                        Uri testSampleUri = tdtProviderUtils.insertTestSample(testSample);
                        long tmpSampleId = Long.valueOf(testSampleUri.getLastPathSegment());

                        // First and last ids follow the order of the server list, not the sample
                        // index.
                        if (firstSampleId == -1) {
                            firstSampleId = tmpSampleId;
                        }
                        lastSampleId = tmpSampleId;

                        samplesCount++;
                    }

                    // Aggiorno il test.
                    test.setId(id);
                    test.setFirstId(firstSampleId);
                    test.setLastId(lastSampleId);
                    test.setSamplesCount(samplesCount - 1);
                    tdtProviderUtils.updateTest(test);

                } else {

                    // Samples are deleted before any new one is inserted. An exception after this
                    // point leaves the local test with only the samples inserted so far.
                    Log.d(TAG, "Aggiorno il test remoto: " + currentTest.getRemoteId());

                    // AGGIORNAMENTO
                    // Eliminiamo tutti i sample del test associati  e aggiorniamoli.
                    tdtProviderUtils.deleteTestSamplesByTestId(testId);

                    // Recuperiamo il test locale e lo allineiamo a quello remoto.
                    Test test = tdtProviderUtils.getTest(testId);
                    test.setRid(currentTest.getRemoteId());
                    test.setSynctime(response.getTimestamp());
                    // This value is overwritten below by the number of samples actually inserted.
                    test.setSamplesCount(currentTest.getSamplesCount());
                    test.setSamplesDuration(currentTest.getSamplesDuration());
                    test.setSamplesIncrement(currentTest.getSamplesIncrement());
                    test.setTestType(currentTest.getTestType());
                    test.setTestMode(currentTest.getTestMode());
                    test.setStartTimestamp(currentTest.getStartTimestamp());
                    test.setStopTimestamp(currentTest.getStopTimestamp());
                    test.setSamplesOffset(currentTest.getSamplesOffset());
                    test.setCreateTimestamp(currentTest.getCreateTimestamp());
                    test.setPauseDuration(0);
                    test.setTestLocation(currentTest.getTestLocation());
                    test.setEquipmentId(tdtProviderUtils.getEquipmentIdByRid(currentTest.getEquipmentId()));
                    test.setReadonly(currentTest.getReadonly());
                    test.setToBeDeleted(0);

                        // Variabili di appoggio per gestire la memorizzazione del primo e dell'ultimo sample.
                    long firstSampleId = -1;
                    long lastSampleId = -1;
                    int samplesCount = 1;

                    // Ok, ora posso trattare i samples associati al test remoto.
                    List<TestRest.TestSampleRest> testSampleRestList = currentTest.getTestSampleRests();
                    for (TestRest.TestSampleRest testSampleRest : testSampleRestList) {

                        // Procediamo con l'inserimento del testSample in esame.
                        TestSample testSample = new TestSample();
                        testSample.setHeartrate(testSampleRest.getHeartrate());
                        testSample.setLacticAcid(testSampleRest.getLacticAcid());
                        testSample.setSampleIndex(testSampleRest.getSampleIndex());
                        testSample.setSampleInterval(currentTest.getSamplesDuration());
                        testSample.setSampleValue(testSampleRest.getSampleValue());
                        // Samples are attached to the existing local id, so the test row is
                        // updated in place and keeps its id.
                        testSample.setTestId(testId);
                        testSample.setSampleStep(testSampleRest.getSampleStep());

                        // Inseriamo ora il testSample.
                        Uri testSampleUri = tdtProviderUtils.insertTestSample(testSample);
                        long tmpSampleId = Long.valueOf(testSampleUri.getLastPathSegment());

                        if (firstSampleId == -1) {
                            firstSampleId = tmpSampleId;
                        }
                        lastSampleId = tmpSampleId;

                        samplesCount++;
                    }

                    // Aggiorno il test.
                    test.setFirstId(firstSampleId);
                    test.setLastId(lastSampleId);
                    test.setSamplesCount(samplesCount - 1);
                    tdtProviderUtils.updateTest(test);

                    // Fine aggiornamento di un test.
                }

            }

            // Ho finito di elaborare tutti i test che sono stati scaricati.
            // Aggiorniamo il timestamp dell'ultima sincronizzazione nelle impostazioni degli account, per i test.

            Log.i(TAG, "Aggiorno il timestamp di sincronizzazione dei Test con: " + response.getTimestamp());
            // The timestamp is saved only after every test has been processed; an exception
            // earlier keeps the previous value.
            PrefUtils.setLong(context, R.string.latest_remote_update_test, response.getTimestamp());

            // Ora sincronizziamo gli equipment orfani.

            Log.e(TAG, "---> c) Synchronizing orphaned equipments...");

            // Instanziamo l'oggetto primario per la gestione delle richieste.
            SyncManager manager = SyncManager.from(context);

            // Avviamo l'operazione di download degli equipment orfani.
            Request requestEquipmentOrph = RequestFactory.downloadOrphanedEquipment();
            // The outcome of the orphaned equipment request does not change the value returned
            // here.
            manager.execute(requestEquipmentOrph, null);

            result = true;

        } catch (Exception e) {

            // Comunichiamo che non è più in corso alcuna sincronizzazione.
            PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_dwl_key, false);
            // Any exception clears both the download and the upload flag, not only the download
            // one.
            PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_upl_key, false);

            result = false;
            e.printStackTrace();
        } finally {
            clientResource.release();
        }

        return result;
    }


}
