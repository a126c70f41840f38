/*
 * Uploads the local paths returned by getAllPaths(2), together with their points, to the server in
 * a single request, then records on each accepted path the remote id and timestamp the server sent
 * back. uploadAllPath builds the payload, records as orphans the paths whose mother session has no
 * remote id, posts the payload, and on success stores the returned ids and timestamp in fields.
 * execute reads those fields only after uploadAllPath reports true. Each id marked successful gets
 * its remote id written back; orphans receive sync time -1 and every other path the server
 * timestamp. Completion is signalled whether the upload succeeds, fails or has nothing to send,
 * once the sync check passes.
 */
package ch.bribedex.sphcycling.service.data.operation;

import android.content.Context;
import android.os.Bundle;

import ch.bribedex.sphcycling.Log;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.content.Path;
import ch.bribedex.sphcycling.content.PathPoint;
import ch.bribedex.sphcycling.content.TDTrainerProviderUtils;
import ch.bribedex.sphcycling.io.rest.EndPoints;
import ch.bribedex.sphcycling.io.rest.api.PathResource;
import ch.bribedex.sphcycling.io.rest.model.IdsLocalRemoteRest;
import ch.bribedex.sphcycling.io.rest.model.PathListRest;
import ch.bribedex.sphcycling.io.rest.model.PathRest;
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

public class PathAllUpload implements RequestService.Operation {

    public static final String TAG = "SPH." + PathAllUpload.class.getSimpleName();

    private Bundle bundle;

    private TDTrainerProviderUtils tdtProviderUtils;

    /**
     * Local/remote id pairs from the last successful upload; execute reads them only after
     * uploadAllPath has returned true.
     */
    private List<IdsLocalRemoteRest> idsReturned;

    /**
     * Server timestamp from the last successful upload, applied to every non-orphan path the
     * server accepted.
     */
    private long timestampReturned;

    /**
     * Local ids of paths whose mother session had remote id 0 when the payload was built; entries
     * are only ever added during uploadAllPath.
     */
    private List<Long> orphanPathIDs = new ArrayList<Long>();

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException {

        this.bundle = new Bundle();
        // The flag starts false, so the failed check, an empty queue and a failed upload all
        // report failure.
        bundle.putBoolean("ch.bribedex.sphcycling.extra.pathUploadResult", false);

        // This operation passes true to the check, while the download operations pass false.
        boolean checkResult = SyncUtils.isSyncActiveAndValid(context, true);

        if (!checkResult) {
            Log.e(TAG, "Synchronization procedure aborted!");
            return bundle;
        }

        this.tdtProviderUtils = TDTrainerProviderUtils.Factory.get(context);

        boolean uploadResult;
        List<Path> paths;

        Log.d(TAG, "Uploading all pending paths...");

        //QUERY TO OBTAIN ALL PATHS PENDING UPLOAD
        paths = tdtProviderUtils.getAllPaths(2);

        // With no pending paths, no request is sent; completion is still signalled, and the result
        // stays false.
        if (paths.size() > 0) {
            uploadResult = uploadAllPath(context, paths);

            if (!uploadResult) {
                SyncUtils.signalSyncUplOperationCompleted(context, PathAllUpload.class.getSimpleName(), 1);
            } else {

                // We have to parse the id returned for every object, to update the local one
                for (IdsLocalRemoteRest ilr : idsReturned) {

                    // The server reports success per path as a string. After trimming, only the
                    // exact text "true" counts, so " true " passes but "TRUE" does not, and
                    // rejected paths are left unchanged locally.
                    if (ilr.getSuccess().trim().equals("true")) {

                        // If this object is an "orphan" its mother session is not on the server, so it is not marked as synchronized
                        if (orphanPathIDs.contains(ilr.getLocalId())) {
                            // Reading this path for the internal ID received
                            Log.d(TAG, "Managing orphaned path: " + ilr.getLocalId());
                            Path path = tdtProviderUtils.getPath(ilr.getLocalId());

                            // Update the object
                            path.setRid(ilr.getRemoteId());
                            // The remote id is still stored, the same field PathOrphansDownload
                            // uses to fetch a single path from the server.
                            path.setSyncTime(-1);

                            // Update the object
                            tdtProviderUtils.updatePath(path);

                            // continue to the next object
                            continue;
                        }

                        // Updating timestamp of this object
                        Path path = tdtProviderUtils.getPath(ilr.getLocalId());
                        // Update the object
                        path.setRid(ilr.getRemoteId());
                        // Every accepted non-orphan path gets the same server timestamp, not a
                        // per-path value.
                        path.setSyncTime(timestampReturned);

                        // Update the object
                        tdtProviderUtils.updatePath(path);
                    }
                }

                // Completion is signalled only after all returned ids have been written back, so
                // the local rows are final when the coordinator moves on.
                SyncUtils.signalSyncUplOperationCompleted(context, PathAllUpload.class.getSimpleName(), 1);
                this.bundle.putBoolean("ch.bribedex.sphcycling.extra.pathUploadResult", true);
            }
        } else {
            // An empty queue is logged at error level, although it is an ordinary case here.
            Log.e(TAG, "Nessun path da sincronizzare.");
            SyncUtils.signalSyncUplOperationCompleted(context, PathAllUpload.class.getSimpleName(), 1);
            return bundle;
        }

        return bundle;
    }

    /**
     * Sends the list of paths to the server and keeps the returned ids and timestamp.
     */
    public boolean uploadAllPath(Context context, List<Path> paths) {

        // Managing paths to convert in JSON
        List<PathRest> listaPath = new ArrayList<PathRest>();
        // Each local path becomes one PathRest in the payload, so the whole queue travels in one
        // request.
        for (Path path : paths) {

            // Asking for remote ID of mother session
            long internalId = tdtProviderUtils.getSessionRid(path.getSessionId());
            // If the remote ID is 0, there is no mother session on server
            if (internalId == 0) {
                // Example: a path whose session has remote id 0 is added to orphanPathIDs, and 0
                // is still sent as its sessionId below.
                Log.d(TAG, "Found orphaned path: " + path.getId() + " from mother Session: " + path.getSessionId());
                orphanPathIDs.add(path.getId());
            }

            //CREO L'OGGETTO PER L'UPLOAD
            PathRest pathObject = new PathRest();
            pathObject.setRemoteId(path.getRid());
            // The local id goes to the server because execute looks each path up again through the
            // local id in the returned pairs.
            pathObject.setLocalId(path.getId());
            // The server receives the session's remote id, not the local one; for orphans this is
            // 0.
            pathObject.setSessionId(internalId);
            pathObject.setDataIns(path.getDataIns());
            pathObject.setDataUpd(path.getDataUpd());
            pathObject.setName(path.getName());
            pathObject.setDescription(path.getDescription());
            pathObject.setElevationGain(path.getElevationGain());
            pathObject.setExecutionsCount(path.getExecutionsCount());
            pathObject.setDistanceTot(path.getDistanceTot());
            pathObject.setSpeedAvg(path.getSpeedAvg());
            pathObject.setPowerAvg(path.getPowerAvg());
            pathObject.setTimeMin(path.getTimeMin());
            pathObject.setTimeAvg(path.getTimeAvg());
            pathObject.setTimeMax(path.getTimeMax());
            pathObject.setVote(path.getVote());
            pathObject.setSportSourceId(path.getSportSourceId());
            pathObject.setPrivacy(path.getPrivacy());
            pathObject.setImported(path.getImported());

            //INIZIO LA COSTRUZIONE DEL PATHPOINT OBJECT
            List<PathPoint> pathPoints = tdtProviderUtils.getAllPathPoints(path.getId());
            // Points are copied without their local ids or path reference, keeping only the
            // coordinates and position.
            List<PathRest.PathPointRest> pathPointRestList = new ArrayList<PathRest.PathPointRest>();
            for (PathPoint pathPoint : pathPoints) {

                //CREO L'OGGETTO POINT
                PathRest.PathPointRest objectPoint = new PathRest.PathPointRest();
                objectPoint.setLatitude(pathPoint.getLatitude());
                objectPoint.setLongitude(pathPoint.getLongitude());
                objectPoint.setAltitude(pathPoint.getAltitude());
                objectPoint.setPosition(pathPoint.getPosition());

                //AGGIUNGO L'OGGETTO POINT OBJECT ALL'ARRAY DI POINT
                pathPointRestList.add(objectPoint);
            }
            //COMPLETATA LA LISTA DEI PATHPOINTNEL OBJECT
            pathObject.setPathPointRests(pathPointRestList);

            //AGGIUNGO L'OGGETTO PATH ALLA LISTA PER IL POST
            listaPath.add(pathObject);

        }

        // The list is wrapped in a single object so that upload takes one body holding all paths.
        PathListRest wrapper = new PathListRest();
        wrapper.setPathRests(listaPath);

        //SET REST CLIENT
        ClientResource client = new ClientResource(EndPoints.generateUploadAllPathEndpoint(context));

        //SET BASICHTTP AUTHENTICATION
        String usernameLogin = PrefUtils.getString(context, R.string.settings_profile_account_username_key, "");
        String passwordLogin = PrefUtils.getString(context, R.string.settings_profile_account_password_key, "");

        ChallengeResponse authentication = new ChallengeResponse(ChallengeScheme.HTTP_BASIC, usernameLogin, passwordLogin);
        client.setChallengeResponse(authentication);

        try {

            //INIZIALIZZO IL RISORSE
            PathResource sessionResource = client.wrap(PathResource.class);
            // This call runs inside the try, so network errors and unreadable responses land in
            // the catch below.
            UploadAllResponse objectResult = sessionResource.upload(wrapper);

            //RECUPERO LO STATO DESIDERATO
            if (objectResult != null)
            Log.d(TAG, "Success: " + objectResult.getSuccess() +
                    ", Code: " + objectResult.getErrorCode() +
                    ", Message: " + objectResult.getMessage() +
                    ", DataCount: " + objectResult.getDataCount());

            // Ids and timestamp are stored only when the response exists and reports success;
            // every other outcome returns false without touching them.
            if (objectResult != null && objectResult.getSuccess()) {
                Log.i(TAG, "Path upload SUCCESS");

                //MEMORIZZO GLI ID E IL TIMESTAMP RESTITUITI
                this.idsReturned = objectResult.getIds();
                this.timestampReturned = objectResult.getTimestamp();
                return true;

            } else if (client != null && client.getStatus().equals(Status.CLIENT_ERROR_UNAUTHORIZED)) {
                // A 401 status from the server is reported separately so that wrong credentials
                // can be told apart from other errors.
                Log.e(TAG, "Access not authorized by server, check your credentials");
                return false;

            } else {
                // Any other failure, such as a null response or one reporting no success, is
                // logged with the HTTP status the client last saw.
                Log.e(TAG, "Unexpected status returned " + client.getStatus());
                return false;
            }

        } catch (Exception e) {

            // Setting abort flags
            PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_dwl_key, false);
            // Both synchronizing flags are cleared, aborting the whole synchronization; the catch
            // does not return, so control falls through to the final false.
            PrefUtils.setBoolean(context, R.string.flag_app_is_synchronizing_upl_key, false);

            e.printStackTrace();
        } finally {
            // Releasing in finally frees the client connection on success and on failure alike.
            client.release();
        }

        // Reached only after an exception, because every branch of the try returns before this
        // line.
        return false;
    }

}
