/*
 * Repairs the mother-session link of the paths getOrphanedPaths returns. For each one, it fetches
 * that single path from the server by its remote id, looks up the local id of the session the
 * server names, and saves it on the local path. execute wraps this in the download sync check and
 * the completion signal, and sets tdtProviderUtils before downloadOrphansPath uses it. The first
 * failure clears both synchronizing flags and stops the loop, and paths already updated stay
 * updated.
 */
package ch.bribedex.sphcycling.service.data.operation;

import android.content.Context;
import android.os.Bundle;

import ch.bribedex.sphcycling.Log;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.content.Path;
import ch.bribedex.sphcycling.content.TDTrainerProviderUtils;
import ch.bribedex.sphcycling.io.rest.EndPoints;
import ch.bribedex.sphcycling.io.rest.api.PathResource;
import ch.bribedex.sphcycling.io.rest.model.PathResponse;
import ch.bribedex.sphcycling.io.rest.model.PathRest;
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

public class PathOrphansDownload implements RequestService.Operation {

    public static final String TAG = "SPH." + PathOrphansDownload.class.getSimpleName();

    private Bundle bundle;

    private TDTrainerProviderUtils tdtProviderUtils;

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException {

        this.bundle = new Bundle();
        // It shares the pathDownloadResult key with PathAllDownload and, as there, stays false
        // until the work succeeds.
        this.bundle.putBoolean("ch.bribedex.sphcycling.extra.pathDownloadResult", false);

        boolean checkResult = SyncUtils.isSyncActiveAndValid(context, false);

        if (!checkResult) {
            Log.e(TAG, "Synchronization procedure aborted!");
            return bundle;
        }

        this.tdtProviderUtils = TDTrainerProviderUtils.Factory.get(context);

        boolean orphanResult;

        Log.d(TAG, "Downloading all orphaned paths...");

        orphanResult = downloadOrphansPath(context);

        // Completion is signalled identically on both outcomes; only the bundle flag differs.
        if (!orphanResult) {
            SyncUtils.signalSyncDwlOperationCompleted(context, PathOrphansDownload.class.getSimpleName(), 1);
        } else {
            SyncUtils.signalSyncDwlOperationCompleted(context, PathOrphansDownload.class.getSimpleName(), 1);
            this.bundle.putBoolean("ch.bribedex.sphcycling.extra.pathDownloadResult", true);
        }

        return bundle;
    }

    public boolean downloadOrphansPath(Context context) {

        // Getting orphaned paths
        List<Path> orphanPaths = tdtProviderUtils.getOrphanedPaths();

        // Iterating
        for (Path path : orphanPaths) {

            // Each orphan gets its own client and request, so the number of calls grows with the
            // number of orphaned paths.
            Log.i(TAG, "Risincronizzo il path orfano con ID: " + path.getId());

            //SET REST CLIENT
            ClientResource client = new ClientResource(EndPoints.generateDownloadSinglePathEndpoint(context, path.getRid()));

            //SET BASICHTTP AUTHENTICATION
            String usernameLogin = PrefUtils.getString(context, R.string.settings_profile_account_username_key, "");
            String passwordLogin = PrefUtils.getString(context, R.string.settings_profile_account_password_key, "");

            // Credentials are read again for every path, with an empty string as the default when
            // none are stored.
            ChallengeResponse authentication = new ChallengeResponse(ChallengeScheme.HTTP_BASIC, usernameLogin, passwordLogin);
            client.setChallengeResponse(authentication);

            //EXECUTE THE SYNC PROCEDURE
            try {

                //INITIALIZE THE RESOURCE
                PathResource resource = client.wrap(PathResource.class);

                //EXECUTE DOWNLOAD OPERATION
                PathResponse response = resource.download();
                // Only the first entry of the response is used, taken to be the path requested by
                // remote id; an empty list throws and is handled as a failure.
                Log.d(TAG, "New path data downloaded");

                //ANALYZE RESULT
                PathRest pr = response.getPaths().get(0);

                // Retrieving internal ID of mother session, if it exists
                long internalSessionId = tdtProviderUtils.getSessionIdByRid(pr.getSessionId());

                // Update the object with the value of internal session ID
                path.setSessionId(internalSessionId);

                // The path stores whatever getSessionIdByRid returned for the server's session
                // remote id, and no other field is changed.
                tdtProviderUtils.updatePath(path);

            } catch (Exception e) {

                // Setting abort flags
                PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_dwl_key, false);
                PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_upl_key, false);

                e.printStackTrace();
                // The first failure ends the loop, so the remaining orphans are left for a later
                // run; finally still releases this client first.
                return false;

            } finally {
                client.release();
            }
        }

        // Also true when there are no orphans, since then the loop never runs.
        return true;
    }

}
