/*
 * A static factory that builds DataDroid Request objects for the app's account, sync, download and
 * deletion operations. Every factory method follows the same three steps: create a Request from
 * one of the integer REQUEST_TYPE constants, put any parameters under string keys, and turn on the
 * request's memory cache before returning it. Each call returns a new Request, and the class keeps
 * no mutable state, so calls can come in any order. The BUNDLE_EXTRA_*_RESULT strings are keys for
 * result bundles; this class never reads them. They let callers and handlers agree on where each
 * result is stored.
 */
package ch.bribedex.sphcycling.service.data;

import com.foxykeep.datadroid.requestmanager.Request;

/**
 * Factory creating the requests for all the data operations in the application.
 * Each operation is identified by a unique id defined as a constant.
 * <p>
 * Every created request has its memory cache enabled.
 */
public final class RequestFactory {

	/**
	 * Log tag built from a fixed prefix and the simple class name, which gives
	 * "SPH.RequestFactory", so log lines from this class can be filtered by the shared "SPH."
	 * prefix.
	 */
	public static final String TAG = "SPH."+RequestFactory.class.getSimpleName();

	/**
	 * Result keys for the synchronised entity kinds (session, session model, subsession model,
	 * path, equipment, test) and their upload, download, preview and delete outcomes. The full
	 * package-style prefix keeps them from clashing with other extras in the same bundle. Because
	 * nothing here reads them, renaming a value only breaks a producer and consumer that still use
	 * the old string.
	 */
	public static final String BUNDLE_EXTRA_SESSION_UPLOAD_RESULT = "ch.bribedex.sphcycling.extra.sessionUploadResult";
	public static final String BUNDLE_EXTRA_SESSION_DOWNLOAD_RESULT = "ch.bribedex.sphcycling.extra.sessionDownloadResult";
	public static final String BUNDLE_EXTRA_SESSION_PREVIEW_RESULT = "ch.bribedex.sphcycling.extra.sessionPreviewResult";
	public static final String BUNDLE_EXTRA_SESSION_DELETE_RESULT = "ch.bribedex.sphcycling.extra.sessionDeleteResult";
	public static final String BUNDLE_EXTRA_SESSIONMODEL_UPLOAD_RESULT = "ch.bribedex.sphcycling.extra.sessionModelUploadResult";
	public static final String BUNDLE_EXTRA_SESSIONMODEL_DOWNLOAD_RESULT = "ch.bribedex.sphcycling.extra.sessionModelDownloadResult";
	public static final String BUNDLE_EXTRA_SESSIONMODEL_DELETE_RESULT = "ch.bribedex.sphcycling.extra.sessionModelDeleteResult";
	public static final String BUNDLE_EXTRA_SUBSESSIONMODEL_UPLOAD_RESULT = "ch.bribedex.sphcycling.extra.subsessionModelUploadResult";
	public static final String BUNDLE_EXTRA_SUBSESSIONMODEL_DOWNLOAD_RESULT = "ch.bribedex.sphcycling.extra.subsessionModelDownloadResult";
	public static final String BUNDLE_EXTRA_SUBSESSIONMODEL_DELETE_RESULT = "ch.bribedex.sphcycling.extra.subsessionModelDeleteResult";
	public static final String BUNDLE_EXTRA_PATH_UPLOAD_RESULT = "ch.bribedex.sphcycling.extra.pathUploadResult";
	public static final String BUNDLE_EXTRA_PATH_DOWNLOAD_RESULT = "ch.bribedex.sphcycling.extra.pathDownloadResult";
	public static final String BUNDLE_EXTRA_PATH_PREVIEW_RESULT = "ch.bribedex.sphcycling.extra.pathPreviewResult";
	public static final String BUNDLE_EXTRA_PATH_DELETE_RESULT = "ch.bribedex.sphcycling.extra.pathDeleteResult";
	public static final String BUNDLE_EXTRA_EQUIPMENT_UPLOAD_RESULT = "ch.bribedex.sphcycling.extra.equipmentUploadResult";
	public static final String BUNDLE_EXTRA_EQUIPMENT_DOWNLOAD_RESULT = "ch.bribedex.sphcycling.extra.equipmentDownloadResult";
	public static final String BUNDLE_EXTRA_EQUIPMENT_DELETE_RESULT = "ch.bribedex.sphcycling.extra.equipmentDeleteResult";
	public static final String BUNDLE_EXTRA_TEST_UPLOAD_RESULT = "ch.bribedex.sphcycling.extra.testUploadResult";
	public static final String BUNDLE_EXTRA_TEST_DOWNLOAD_RESULT = "ch.bribedex.sphcycling.extra.testDownloadResult";
	public static final String BUNDLE_EXTRA_TEST_DELETE_RESULT = "ch.bribedex.sphcycling.extra.testDeleteResult";
	/**
	 * Weather, nearby-user and sharing results each have a single key with no upload/download
	 * split, unlike the entity keys above.
	 */
	public static final String BUNDLE_EXTRA_WEATHERFORECAST_DOWNLOAD_RESULT = "ch.bribedex.sphcycling.extra.weatherForecastDownloadResult";
	public static final String BUNDLE_EXTRA_NEARBYUSER_RESULT = "ch.bribedex.sphcycling.extra.nearbyUserResult";
	public static final String BUNDLE_EXTRA_SHAREOBJECT_RESULT = "ch.bribedex.sphcycling.extra.shareObjectResult";

	/**
	 * Result keys for account, version, profile, avatar, statistics, sample, parameter, position,
	 * error-code and altitude-correction outcomes. Not every one has a matching factory method in
	 * this class.
	 */
	public static final String BUNDLE_EXTRA_WEBSITEMAILREQ_RESULT = "ch.bribedex.sphcycling.extra.websiteMailResult";	
	public static final String BUNDLE_EXTRA_AUTHENTICATION_RESULT = "ch.bribedex.sphcycling.extra.authenticationResult";
	public static final String BUNDLE_EXTRA_REGISTRATION_RESULT = "ch.bribedex.sphcycling.extra.registrationResult";
	public static final String BUNDLE_EXTRA_CHECKVERSION_RESULT = "ch.bribedex.sphcycling.extra.checkVersionResult";
	public static final String BUNDLE_EXTRA_PROFILE_RESULT = "ch.bribedex.sphcycling.extra.profileResult";
	public static final String BUNDLE_EXTRA_AVATAR_RESULT = "ch.bribedex.sphcycling.extra.avatarResult";
	public static final String BUNDLE_EXTRA_SERVER_UPDATES_RESULT = "ch.bribedex.sphcycling.extra.serverUpdatesResult";
	public static final String BUNDLE_EXTRA_STATISTIC_RESULT = "ch.bribedex.sphcycling.extra.statisticResult";
	public static final String BUNDLE_EXTRA_TESTSAMPLES_RESULT = "ch.bribedex.sphcycling.extra.testSamplesResult";
	public static final String BUNDLE_EXTRA_SAMPLES_RESULT = "ch.bribedex.sphcycling.extra.samplesResult";
	public static final String BUNDLE_EXTRA_PARAMS_RESULT = "ch.bribedex.sphcycling.extra.paramsResult";
	public static final String BUNDLE_EXTRA_LASTPOSITION_RESULT = "ch.bribedex.sphcycling.extra.lastPositionResult";
	public static final String BUNDLE_EXTRA_ERRORCODE_RESULT = "ch.bribedex.sphcycling.extra.errorCodeResult";
	public static final String BUNDLE_EXTRA_ALTITUDE_CORRECTION_RESULT = "ch.bribedex.sphcycling.extra.altitudeCorrectionResult";

	/**
	 * Request type ids are grouped by their hundreds digit: 0 to 2 for authentication,
	 * registration and version checks, 101 to 114 for uploads, 200 to 217 for downloads, and 301
	 * to 306 for single deletions. Most factory methods put no parameters, so for them the type is
	 * the only thing that tells two requests apart. A new constant therefore needs a value that is
	 * not already used.
	 */
	public static final int REQUEST_TYPE_AUTHENTICATION = 0;
	public static final int REQUEST_TYPE_REGISTRATION = 1;
	public static final int REQUEST_TYPE_CHECK_VERSION = 2;
	public static final int REQUEST_TYPE_PROFILE_UPLOAD = 101;
	public static final int REQUEST_TYPE_AVATAR_UPLOAD = 102;
	public static final int REQUEST_TYPE_EQUIPMENT_UPLOAD_ALL = 103;
	public static final int REQUEST_TYPE_TEST_UPLOAD_ALL = 104;
	public static final int REQUEST_TYPE_PATH_UPLOAD_ALL = 105;
	/**
	 * "Orphans" variants have ids separate from the "all" variants of the same entity (for example
	 * 105 and 106 for paths), so the two can be requested independently.
	 */
	public static final int REQUEST_TYPE_PATH_UPLOAD_ORPHANS = 106;
	public static final int REQUEST_TYPE_SUBSESSIONMODEL_UPLOAD_ALL = 107;
	public static final int REQUEST_TYPE_SESSIONMODEL_UPLOAD_ALL = 108;
	public static final int REQUEST_TYPE_SESSION_UPLOAD_ALL = 109;
	public static final int REQUEST_TYPE_LAST_POSITION_UPLOAD = 110;
	public static final int REQUEST_TYPE_EQUIPMENT_UPLOAD_ORPHANS = 111;
	public static final int REQUEST_TYPE_SESSION_UPLOAD_ORPHANS = 112;
	public static final int REQUEST_TYPE_WEBSITEMAIL_UPLOAD = 113;
	public static final int REQUEST_TYPE_OBJECTSHARING_UPLOAD = 114;
	public static final int REQUEST_TYPE_PROFILE_DOWNLOAD = 201;
	public static final int REQUEST_TYPE_AVATAR_DOWNLOAD = 202;
	/**
	 * Value 200 sits at the base of the download range even though it is declared after 201 and
	 * 202. checkServerUpdates is the only method here that uses it.
	 */
	public static final int REQUEST_TYPE_ALL_UPDATES_DOWNLOAD = 200;
	public static final int REQUEST_TYPE_EQUIPMENT_DOWNLOAD_ALL = 203; 
	public static final int REQUEST_TYPE_TEST_DOWNLOAD_ALL = 204; 
	public static final int REQUEST_TYPE_PATH_DOWNLOAD_ALL = 205; 
	public static final int REQUEST_TYPE_SUBSESSIONMODEL_DOWNLOAD_ALL = 206; 
	public static final int REQUEST_TYPE_SESSIONMODEL_DOWNLOAD_ALL = 207; 
	public static final int REQUEST_TYPE_SESSION_DOWNLOAD_ALL = 208; 
	public static final int REQUEST_TYPE_PATH_DOWNLOAD_ORPHANS = 209;
	public static final int REQUEST_TYPE_EQUIPMENT_DOWNLOAD_ORPHANS = 210;
	public static final int REQUEST_TYPE_SESSION_DOWNLOAD_ORPHANS = 211;
	public static final int REQUEST_TYPE_STATISTIC_DOWNLOAD = 212;
	public static final int REQUEST_TYPE_SESSION_DOWNLOAD_SINGLE = 213;
	public static final int REQUEST_TYPE_WEATHER_DOWNLOAD = 214;
	public static final int REQUEST_TYPE_PATHPREVIEW_DOWNLOAD = 215;
	public static final int REQUEST_TYPE_SESSIONPREVIEW_DOWNLOAD = 216;
	public static final int REQUEST_TYPE_NEARBYUSERS_DOWNLOAD = 217;
	/**
	 * Delete ids run 301 to 306 in the same entity order as the upload and download blocks
	 * (equipment, test, path, subsession model, session model, session).
	 */
	public static final int REQUEST_TYPE_EQUIPMENT_DELETE_SINGLE = 301;
	public static final int REQUEST_TYPE_TEST_DELETE_SINGLE = 302;
	public static final int REQUEST_TYPE_PATH_DELETE_SINGLE = 303;
	public static final int REQUEST_TYPE_SUBSESSIONMODEL_DELETE_SINGLE = 304;
	public static final int REQUEST_TYPE_SESSIONMODEL_DELETE_SINGLE = 305;
	public static final int REQUEST_TYPE_SESSION_DELETE_SINGLE = 306;

	/**
	 * Parameter keys for values carried inside a request. The factory methods below use string
	 * literals rather than these constants, and each literal equals one of these values (for
	 * example "…extra.equipmentId" is BUNDLE_EXTRA_EQUIPMENT_ID). Changing a value here without
	 * changing the matching literal would make a reader of this key miss the parameter.
	 */
	public static final String BUNDLE_EXTRA_LID = "ch.bribedex.sphcycling.extra.localId";
	public static final String BUNDLE_EXTRA_RID = "ch.bribedex.sphcycling.extra.remoteId";
	public static final String BUNDLE_EXTRA_SAMPLE_ID = "ch.bribedex.sphcycling.extra.sampleId";
	public static final String BUNDLE_EXTRA_SESSION_ID = "ch.bribedex.sphcycling.extra.sessionId";
	public static final String BUNDLE_EXTRA_SESSION_RID = "ch.bribedex.sphcycling.extra.sessionRid";
	public static final String BUNDLE_EXTRA_SAMPLE_RID = "ch.bribedex.sphcycling.extra.sampleRid";
	public static final String BUNDLE_EXTRA_PATH_ID = "ch.bribedex.sphcycling.extra.pathId";
	public static final String BUNDLE_EXTRA_EQUIPMENT_ID = "ch.bribedex.sphcycling.extra.equipmentId";
	public static final String BUNDLE_EXTRA_TEST_ID = "ch.bribedex.sphcycling.extra.testId";
	public static final String BUNDLE_EXTRA_TEST_RID = "ch.bribedex.sphcycling.extra.testRid";
	public static final String BUNDLE_EXTRA_SESSIONMODEL_ID = "ch.bribedex.sphcycling.extra.sessionModelId";
	public static final String BUNDLE_EXTRA_SUBSESSIONMODEL_ID = "ch.bribedex.sphcycling.extra.subsessionModelId";
	public static final String BUNDLE_EXTRA_TESTSAMPLE_ID = "ch.bribedex.sphcycling.extra.testSampleId";
	public static final String BUNDLE_EXTRA_SHARED_RID = "ch.bribedex.sphcycling.extra.sharedRid";
	public static final String BUNDLE_EXTRA_SHARED_EMAIL = "ch.bribedex.sphcycling.extra.sharedEmail";
	public static final String BUNDLE_EXTRA_SHARED_TYPE = "ch.bribedex.sphcycling.extra.sharedType";

	private RequestFactory() {
		// Private constructor to prevent instantiation
	}

	/**
	 * Builds type 0 and stores the boolean flag under "…extra.authenticate", a key with no
	 * constant in this class. The flag is put as a boolean, so a reader must fetch it as a boolean
	 * under that exact string.
	 */
	public static Request authenticationRequest(boolean doAutheticate) {
		Request request = new Request(REQUEST_TYPE_AUTHENTICATION);
		request.put("ch.bribedex.sphcycling.extra.authenticate", doAutheticate);
		request.setMemoryCacheEnabled(true);
		return request;
	}

	/**
	 * Registration carries only its type (1). Any data it needs must come from outside the
	 * request.
	 */
	public static Request registrationRequest() {
		Request request = new Request(REQUEST_TYPE_REGISTRATION);
		request.setMemoryCacheEnabled(true);
		return request;
	}

	/**
	 * Profile upload (101) and download (201) differ only in type id; neither puts any parameter.
	 */
	public static Request profileUpload() {
		Request request = new Request(REQUEST_TYPE_PROFILE_UPLOAD);
		request.setMemoryCacheEnabled(true);
		return request;
	}

	public static Request profileDownload() {
		Request request = new Request(REQUEST_TYPE_PROFILE_DOWNLOAD);
		request.setMemoryCacheEnabled(true);
		return request;
	}

	/**
	 * Avatar upload and download mirror the profile pair, using ids 102 and 202.
	 */
	public static Request avatarUpload() {
		Request request = new Request(REQUEST_TYPE_AVATAR_UPLOAD);
		request.setMemoryCacheEnabled(true);
		return request;
	}

	public static Request avatarDownload() {
		Request request = new Request(REQUEST_TYPE_AVATAR_DOWNLOAD);
		request.setMemoryCacheEnabled(true);
		return request;
	}

	/**
	 * Statistic download uses type 212 and puts no parameters, so each call produces an equivalent
	 * request.
	 */
	public static Request statisticDownload() {
		Request request = new Request(REQUEST_TYPE_STATISTIC_DOWNLOAD);
		request.setMemoryCacheEnabled(true);
		return request;
	}

	/**
	 * Builds type 110 with no position in the request. Any coordinates to send must come from
	 * outside it.
	 */
	public static Request lastPostitionUpload() {
		Request request = new Request(REQUEST_TYPE_LAST_POSITION_UPLOAD);
		request.setMemoryCacheEnabled(true);
		return request;
	}

	/**
	 * Uses type 200, the only request in the download range that is not tied to one entity kind.
	 */
	public static Request checkServerUpdates() {
		Request request = new Request(REQUEST_TYPE_ALL_UPDATES_DOWNLOAD);
		request.setMemoryCacheEnabled(true);
		return request;
	}

	/**
	 * The "download all" and "download orphans" methods from here on are parameterless. Each
	 * differs from its neighbours only by its type id: 203 and 210 for equipment, 204 for test,
	 * 205 and 209 for path, 206 for subsession model, 207 for session model, 208 and 211 for
	 * session.
	 */
	public static Request downloadAllEquipment() {
		Request request = new Request(REQUEST_TYPE_EQUIPMENT_DOWNLOAD_ALL);
		request.setMemoryCacheEnabled(true);
		return request;
	}

	public static Request downloadOrphanedEquipment() {
		Request request = new Request(REQUEST_TYPE_EQUIPMENT_DOWNLOAD_ORPHANS);
		request.setMemoryCacheEnabled(true);
		return request;
	}

	public static Request downloadAllTest() {
		Request request = new Request(REQUEST_TYPE_TEST_DOWNLOAD_ALL);
		request.setMemoryCacheEnabled(true);
		return request;
	}

	public static Request downloadAllPath() {
		Request request = new Request(REQUEST_TYPE_PATH_DOWNLOAD_ALL);
		request.setMemoryCacheEnabled(true);
		return request;
	}

	public static Request downloadOrphanedPath() {
		Request request = new Request(REQUEST_TYPE_PATH_DOWNLOAD_ORPHANS);
		request.setMemoryCacheEnabled(true);
		return request;
	}

	public static Request downloadAllSubsessionModel() {
		Request request = new Request(REQUEST_TYPE_SUBSESSIONMODEL_DOWNLOAD_ALL);
		request.setMemoryCacheEnabled(true);
		return request;
	}

	public static Request downloadAllSessionModel() {
		Request request = new Request(REQUEST_TYPE_SESSIONMODEL_DOWNLOAD_ALL);
		request.setMemoryCacheEnabled(true);
		return request;
	}

	public static Request downloadAllSession() {
		Request request = new Request(REQUEST_TYPE_SESSION_DOWNLOAD_ALL);
		request.setMemoryCacheEnabled(true);
		return request;
	}

	public static Request downloadOrphanedSession() {
		Request request = new Request(REQUEST_TYPE_SESSION_DOWNLOAD_ORPHANS);
		request.setMemoryCacheEnabled(true);
		return request;
	}

	/**
	 * Puts the local id as a long under the key equal to BUNDLE_EXTRA_EQUIPMENT_ID. For example,
	 * deleteSingleEquipment(42) yields a request of type 301 with equipmentId = 42. A reader must
	 * fetch a long under that key to get the id back.
	 */
	public static Request deleteSingleEquipment(long localId) {
		Request request = new Request(REQUEST_TYPE_EQUIPMENT_DELETE_SINGLE);
		request.put("ch.bribedex.sphcycling.extra.equipmentId", localId);
		request.setMemoryCacheEnabled(true);
		return request;
	}

	/**
	 * Upload-all (103) and upload-orphans (111) for equipment are separate types, so either can
	 * run without the other.
	 */
	public static Request uploadAllEquipment() {
		Request request = new Request(REQUEST_TYPE_EQUIPMENT_UPLOAD_ALL);
		request.setMemoryCacheEnabled(true);
		return request;
	}

	public static Request uploadOrphansEquipment() {
		Request request = new Request(REQUEST_TYPE_EQUIPMENT_UPLOAD_ORPHANS);
		request.setMemoryCacheEnabled(true);
		return request;
	}

	/**
	 * Same pattern as equipment deletion, with type 302 and the key equal to BUNDLE_EXTRA_TEST_ID.
	 * The id is put as a long, so deleteSingleTest(7) carries testId = 7L.
	 */
	public static Request deleteSingleTest(long localId) {
		Request request = new Request(REQUEST_TYPE_TEST_DELETE_SINGLE);
		request.put("ch.bribedex.sphcycling.extra.testId", localId);
		request.setMemoryCacheEnabled(true);
		return request;
	}

	/**
	 * Test upload (104) has no orphans variant here, unlike equipment, path and session.
	 */
	public static Request uploadAllTest() {
		Request request = new Request(REQUEST_TYPE_TEST_UPLOAD_ALL);
		request.setMemoryCacheEnabled(true);
		return request;
	}

	/**
	 * Type 303 with the local id put as a long under the key equal to BUNDLE_EXTRA_PATH_ID.
	 */
	public static Request deleteSinglePath(long localId) {
		Request request = new Request(REQUEST_TYPE_PATH_DELETE_SINGLE);
		request.put("ch.bribedex.sphcycling.extra.pathId", localId);
		request.setMemoryCacheEnabled(true);
		return request;
	}

	/**
	 * Path upload-all (105) and upload-orphans (106) are adjacent ids, unlike equipment whose
	 * orphans variant is 111.
	 */
	public static Request uploadAllPath() {
		Request request = new Request(REQUEST_TYPE_PATH_UPLOAD_ALL);
		request.setMemoryCacheEnabled(true);
		return request;
	}

	public static Request uploadOrphansPath() {
		Request request = new Request(REQUEST_TYPE_PATH_UPLOAD_ORPHANS);
		request.setMemoryCacheEnabled(true);
		return request;
	}

	/**
	 * Type 304 with the id put as a long under the key equal to BUNDLE_EXTRA_SUBSESSIONMODEL_ID.
	 */
	public static Request deleteSingleSubsessionModel(long localId) {
		Request request = new Request(REQUEST_TYPE_SUBSESSIONMODEL_DELETE_SINGLE);
		request.put("ch.bribedex.sphcycling.extra.subsessionModelId", localId);
		request.setMemoryCacheEnabled(true);
		return request;
	}

	public static Request uploadAllSubsessionModel() {
		Request request = new Request(REQUEST_TYPE_SUBSESSIONMODEL_UPLOAD_ALL);
		request.setMemoryCacheEnabled(true);
		return request;
	}

	/**
	 * Type 305 with the id put as a long under the key equal to BUNDLE_EXTRA_SESSIONMODEL_ID.
	 */
	public static Request deleteSingleSessionModel(long localId) {
		Request request = new Request(REQUEST_TYPE_SESSIONMODEL_DELETE_SINGLE);
		request.put("ch.bribedex.sphcycling.extra.sessionModelId", localId);
		request.setMemoryCacheEnabled(true);
		return request;
	}

	public static Request uploadAllSessionModel() {
		Request request = new Request(REQUEST_TYPE_SESSIONMODEL_UPLOAD_ALL);
		request.setMemoryCacheEnabled(true);
		return request;
	}

	/**
	 * Type 306 with the id put as a long under the key equal to BUNDLE_EXTRA_SESSION_ID, which
	 * holds the local id. The remote id has its own constant, BUNDLE_EXTRA_SESSION_RID, and this
	 * method does not set it.
	 */
	public static Request deleteSingleSession(long localId) {
		Request request = new Request(REQUEST_TYPE_SESSION_DELETE_SINGLE);
		request.put("ch.bribedex.sphcycling.extra.sessionId", localId);
		request.setMemoryCacheEnabled(true);
		return request;
	}

	/**
	 * Session upload-all (109) and upload-orphans (112) follow the same split as the equipment and
	 * path uploads.
	 */
	public static Request uploadAllSession() {
		Request request = new Request(REQUEST_TYPE_SESSION_UPLOAD_ALL);
		request.setMemoryCacheEnabled(true);
		return request;
	}

	public static Request uploadOrphansSession() {
		Request request = new Request(REQUEST_TYPE_SESSION_UPLOAD_ORPHANS);
		request.setMemoryCacheEnabled(true);
		return request;
	}

	/**
	 * Builds type 213 with no session id in the request, so which session is fetched is not
	 * determined by this request's parameters.
	 */
	public static Request downloadSingleSession() {
		Request request = new Request(REQUEST_TYPE_SESSION_DOWNLOAD_SINGLE);
		request.setMemoryCacheEnabled(true);
		return request;
	}

	/**
	 * Weather, path-preview and session-preview downloads (214, 215, 216) are parameterless like
	 * the other downloads.
	 */
	public static Request downloadWeatherForecast() {
		Request request = new Request(REQUEST_TYPE_WEATHER_DOWNLOAD);
		request.setMemoryCacheEnabled(true);
		return request;
	}

	public static Request downloadPathPreview() {
		Request request = new Request(REQUEST_TYPE_PATHPREVIEW_DOWNLOAD);
		request.setMemoryCacheEnabled(true);
		return request;
	}

	public static Request downloadSessionPreview() {
		Request request = new Request(REQUEST_TYPE_SESSIONPREVIEW_DOWNLOAD);
		request.setMemoryCacheEnabled(true);
		return request;
	}

	/**
	 * Version check uses type 2, in the same low range as authentication and registration rather
	 * than among the downloads.
	 */
	public static Request checkAppVersion() {
		Request request = new Request(REQUEST_TYPE_CHECK_VERSION);
		request.setMemoryCacheEnabled(true);
		return request;
	}

	/**
	 * Website mail upload is type 113 and carries no message content in the request itself.
	 */
	public static Request uploadWebsiteEmailRequest() {
		Request request = new Request(REQUEST_TYPE_WEBSITEMAIL_UPLOAD);
		request.setMemoryCacheEnabled(true);
		return request;
	}

	/**
	 * Nearby-users download is type 217, the highest download id, and puts no location parameters.
	 */
	public static Request downloadNearbyUsersRequest() {
		Request request = new Request(REQUEST_TYPE_NEARBYUSERS_DOWNLOAD);
		request.setMemoryCacheEnabled(true);
		return request;
	}

	/**
	 * The only factory method with more than one parameter. It puts the type as an int, the remote
	 * id as a long and the email as a String, under keys equal to BUNDLE_EXTRA_SHARED_TYPE,
	 * BUNDLE_EXTRA_SHARED_RID and BUNDLE_EXTRA_SHARED_EMAIL. For example, (2, 15L, an address)
	 * yields a type-114 request with sharedType = 2, sharedRid = 15 and that sharedEmail. Readers
	 * must use the matching getter type for each key.
	 */
	public static Request uploadObjectSharingRequest(int sharedType, long sharedRid, String sharedEmail) {
		Request request = new Request(REQUEST_TYPE_OBJECTSHARING_UPLOAD);
		request.put("ch.bribedex.sphcycling.extra.sharedType", sharedType);
		request.put("ch.bribedex.sphcycling.extra.sharedRid", sharedRid);
		request.put("ch.bribedex.sphcycling.extra.sharedEmail", sharedEmail);
		// Enabled last, after all parameters are put, like in every other factory method, so the
		// request is fully built before it is returned.
		request.setMemoryCacheEnabled(true);
		return request;
	}
}
