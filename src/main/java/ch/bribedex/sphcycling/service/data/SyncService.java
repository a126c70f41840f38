/*
 * Maps integer request types to DataDroid operations for the RequestService base class, which asks
 * getOperationForType for the operation to run for each queued request. Type numbers are grouped
 * by hundreds: 0–2 for account actions, 101–114 for uploads, 200–217 for downloads and 301–306 for
 * single deletions. Each lookup builds a fresh operation instance, so per-request fields that an
 * operation keeps, such as a context or a result bundle, are not carried from one request to the
 * next. Only one worker thread is allowed, so operations that read and write the same preferences
 * or files run in sequence.
 */
package ch.bribedex.sphcycling.service.data;

import ch.bribedex.sphcycling.Log;
import ch.bribedex.sphcycling.service.data.operation.AuthenticationOperation;
import ch.bribedex.sphcycling.service.data.operation.AvatarAllDownload;
import ch.bribedex.sphcycling.service.data.operation.AvatarAllUpload;
import ch.bribedex.sphcycling.service.data.operation.CheckServerUpdates;
import ch.bribedex.sphcycling.service.data.operation.CheckVersionOperation;
import ch.bribedex.sphcycling.service.data.operation.EquipmentAllDownload;
import ch.bribedex.sphcycling.service.data.operation.EquipmentAllUpload;
import ch.bribedex.sphcycling.service.data.operation.EquipmentOrphansDownload;
import ch.bribedex.sphcycling.service.data.operation.EquipmentOrphansUpload;
import ch.bribedex.sphcycling.service.data.operation.EquipmentSingleDelete;
import ch.bribedex.sphcycling.service.data.operation.LastPositionUpload;
import ch.bribedex.sphcycling.service.data.operation.NearbyUsersDownload;
import ch.bribedex.sphcycling.service.data.operation.PathAllDownload;
import ch.bribedex.sphcycling.service.data.operation.PathAllUpload;
import ch.bribedex.sphcycling.service.data.operation.PathOrphansDownload;
import ch.bribedex.sphcycling.service.data.operation.PathOrphansUpload;
import ch.bribedex.sphcycling.service.data.operation.PathSingleDelete;
import ch.bribedex.sphcycling.service.data.operation.PreviewPathDownload;
import ch.bribedex.sphcycling.service.data.operation.PreviewSessionDownload;
import ch.bribedex.sphcycling.service.data.operation.ProfileAllDownload;
import ch.bribedex.sphcycling.service.data.operation.ProfileAllUpload;
import ch.bribedex.sphcycling.service.data.operation.RegistrationOperation;
import ch.bribedex.sphcycling.service.data.operation.SessionAllJustHeadsDownload;
import ch.bribedex.sphcycling.service.data.operation.SessionAllUpload;
import ch.bribedex.sphcycling.service.data.operation.SessionCompleteSingleDownload;
import ch.bribedex.sphcycling.service.data.operation.SessionModelAllDownload;
import ch.bribedex.sphcycling.service.data.operation.SessionModelAllUpload;
import ch.bribedex.sphcycling.service.data.operation.SessionModelSingleDelete;
import ch.bribedex.sphcycling.service.data.operation.SessionOrphansDownload;
import ch.bribedex.sphcycling.service.data.operation.SessionOrphansUpload;
import ch.bribedex.sphcycling.service.data.operation.SessionSingleDelete;
import ch.bribedex.sphcycling.service.data.operation.ShareObjectUpload;
import ch.bribedex.sphcycling.service.data.operation.StatisticAllDownload;
import ch.bribedex.sphcycling.service.data.operation.SubsessionModelAllDownload;
import ch.bribedex.sphcycling.service.data.operation.SubsessionModelAllUpload;
import ch.bribedex.sphcycling.service.data.operation.SubsessionModelSingleDelete;
import ch.bribedex.sphcycling.service.data.operation.TestAllDownload;
import ch.bribedex.sphcycling.service.data.operation.TestAllUpload;
import ch.bribedex.sphcycling.service.data.operation.TestSingleDelete;
import ch.bribedex.sphcycling.service.data.operation.WeatherForecastAllDownload;
import ch.bribedex.sphcycling.service.data.operation.WebsiteEmailRequestUpload;

import com.foxykeep.datadroid.service.RequestService;

/**
 * Service for all the user data synchronization operations between the local
 * storage and the web server.
 */
public final class SyncService extends RequestService {

    /**
     * Log tag with the shared "SPH." prefix, used here only for the undefined-type error.
     */
    public static final String TAG = "SPH." + SyncService.class.getSimpleName();

    /**
     * With a single thread, a queued AvatarAllDownload that writes avatar.png and an
     * AvatarAllUpload that reads the same file cannot overlap. Raising the count would also let
     * the many operations that write the shared profile preferences run at the same time.
     */
    @Override
    protected int getMaximumNumberOfThreads() {
        // Operations are done one by one
        return 1;
    }

    /**
     * Returns a new operation for a known type code, or null for any other code after logging an
     * error. The codes are bare literals, so whoever builds a request must use the same numbers.
     * For example, type 213 yields a SessionCompleteSingleDownload, while 100 or 300, which no
     * case lists, yields null. A new operation needs a number not yet used in its group.
     */
    @Override
    public Operation getOperationForType(int requestType) {
        // Stays null unless one of the cases below matches.
        Operation operation = null;

        switch (requestType) {
            // USER MANAGEMENT
            case 0:
                operation = new AuthenticationOperation();
                break;
            case 1:
                operation = new RegistrationOperation();
                break;
            case 2:
                operation = new CheckVersionOperation();
                break;

            // UPLOAD DATA
            case 101:
                // Upload codes start at 101 and run to 114 without gaps.
                operation = new ProfileAllUpload();
                break;
            case 102:
                operation = new AvatarAllUpload();
                break;
            case 103:
                operation = new EquipmentAllUpload();
                break;
            case 104:
                operation = new TestAllUpload();
                break;
            case 105:
                operation = new PathAllUpload();
                break;
            case 106:
                operation = new PathOrphansUpload();
                break;
            case 107:
                operation = new SubsessionModelAllUpload();
                break;
            case 108:
                operation = new SessionModelAllUpload();
                break;
            case 109:
                operation = new SessionAllUpload();
                break;
            case 110:
                operation = new LastPositionUpload();
                break;
            case 111:
                operation = new EquipmentOrphansUpload();
                break;
            case 112:
                operation = new SessionOrphansUpload();
                break;
            case 113:
                operation = new WebsiteEmailRequestUpload();
                break;
            case 114:
                operation = new ShareObjectUpload();
                break;

            // DOWNLOAD DATA
            case 200:
                // The download group starts at 200 itself, unlike the upload and delete groups,
                // which start at 101 and 301.
                operation = new CheckServerUpdates();
                break;
            case 201:
                operation = new ProfileAllDownload();
                break;
            case 202:
                operation = new AvatarAllDownload();
                break;
            case 203:
                operation = new EquipmentAllDownload();
                break;
            case 204:
                operation = new TestAllDownload();
                break;
            case 205:
                operation = new PathAllDownload();
                break;
            case 206:
                operation = new SubsessionModelAllDownload();
                break;
            case 207:
                operation = new SessionModelAllDownload();
                break;
            case 208:
                operation = new SessionAllJustHeadsDownload();
                break;
            case 209:
                operation = new PathOrphansDownload();
                break;
            case 210:
                operation = new EquipmentOrphansDownload();
                break;
            case 211:
                operation = new SessionOrphansDownload();
                break;
            case 212:
                operation = new StatisticAllDownload();
                break;
            case 213:
                operation = new SessionCompleteSingleDownload();
                break;
            case 214:
                operation = new WeatherForecastAllDownload();
                break;
            case 215:
                operation = new PreviewPathDownload();
                break;
            case 216:
                operation = new PreviewSessionDownload();
                break;
            case 217:
                operation = new NearbyUsersDownload();
                break;

            // DELETE SINGLE
            case 301:
                // Delete codes 301 to 306 follow the same order as the matching download codes 203
                // to 208 (equipment, test, path, subsession model, session model, session).
                operation = new EquipmentSingleDelete();
                break;
            case 302:
                operation = new TestSingleDelete();
                break;
            case 303:
                operation = new PathSingleDelete();
                break;
            case 304:
                operation = new SubsessionModelSingleDelete();
                break;
            case 305:
                operation = new SessionModelSingleDelete();
                break;
            case 306:
                operation = new SessionSingleDelete();
                break;

            // Any unmatched code, including negative ones, ends here, and the null operation is
            // passed back to the base class.
            default:
                Log.e(TAG, "Undefined operation request");
                break;
        }
        // A fresh instance is returned on every call; no operation is cached between requests.
        return operation;
    }
}
