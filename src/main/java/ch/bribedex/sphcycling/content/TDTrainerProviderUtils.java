package ch.bribedex.sphcycling.content;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.support.v4.content.Loader;

import com.foxykeep.datadroid.requestmanager.Request;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Data-access contract over the app's content provider. Obtain an implementation through
 * Factory.get rather than constructing one directly.
 */
public interface TDTrainerProviderUtils {
	  
	  /**
	   * Content provider authority. Content URIs built from it resolve only if it matches the
	   * authority the provider is declared under, so changing it here alone breaks every query.
	   */
	  static final String AUTHORITY = "ch.bribedex.sphcycling";

	  /**
	   * Interface fields are implicitly public static final, so these constants are public even
	   * where the modifier is omitted. The statistic period codes do not follow period length
	   * (daily is 0, weekly is 1), so compare against the constants rather than by order.
	   */
	  final static int WEEKLY_STATISTIC = 1;
      final static int DAILY_STATISTIC = 0;
      final static int MONTHLY_STATISTIC = 2;
      final static int YEARLY_STATISTIC = 3;
	  /**
	   * The equipment filter codes run from 0 (ALL_EQUIPMENT) to 3 (DEFAULT_CHOICE_EQUIPMENT).
	   */
	  public final static int DEFAULT_CHOICE_EQUIPMENT = 3;
	  public final static int VALID_EQUIPMENT = 2;

	  public final static int ACTIVE_EQUIPMENT = 1;
	  
	  public final static int ALL_EQUIPMENT = 0;

	  public final static int OUTDOOR_TEST = 1;
	  public final static int INDOOR_TEST = 0;

	  /**
	   * The schedule, sync and equipment groups each use 0 for their ALL or ANY value.
	   */
	  public final static int AUTO_SCHED = 2;
	  public final static int MANUAL_SCHED = 1;
	  public final static int ALL_SCHED = 0;

      /**
       * The sync states take 1 to 3, so SYNC_ANY shares no value with a real state.
       */
      public final static int SYNC_DONE = 3;
      public final static int SYNC_PEND = 2;
      public final static int SYNC_NONE = 1;
	  public final static int SYNC_ANY = 0;

      /**
       * -1 is the same value TDTrainerLocation uses for an unassigned id, session id and
       * subsession id, so an unsaved sample's ids equal ID_ANY.
       */
      final static int ID_ANY = -1;

	  final static int SHARE_SESSION = 1;
	  final static int SHARE_PATH = 0;

	  /**
	   * The deletion flags use 4 and 5, outside the 0 to 3 range of the sync codes, so the two
	   * sets never overlap numerically.
	   */
	  final static int TO_BE_DELETED = 4;
	  final static int NOT_DELETED = 5;

	  /**
	   * Interfaces and classes nested in an interface are implicitly public and static. Iterator
	   * has no release step, so callers must call close() when finished, including when they stop
	   * early.
	   */
	  interface LocationIterator extends Iterator<Location> {
		  long getLocationId();
		  void close();
	  }

	  /**
	   * Passed to getSessionSampleLocationIterator to create the Location objects it returns,
	   * which lets callers choose the concrete type.
	   */
	  interface LocationFactory {
		  Location createLocation();
	  }

	  /**
	   * Creates a fresh TDTrainerLocation on every call, tagged with the GPS provider and with all
	   * extra fields at their defaults (id -1, metrics 0).
	   */
	  LocationFactory DEFAULT_LOCATION_FACTORY = new LocationFactory() {
		  @Override
		  public Location createLocation() {
			  return new TDTrainerLocation(LocationManager.GPS_PROVIDER);
		  }
	  };
	  
	  /**
	   * Each getXRid and getXIdByRid pair converts between a local id and its Rid in opposite
	   * directions.
	   */
	  long getSessionRid(long sessionId);

	  long getTestRid(long testId);

	  long getTestIdByRid(long rid);

	  long getToolCategoryIdByRid(long rid);

	  long getToolCategoryRid(long toolCategoryId);

	  long getSessionModelSubsessionRID(long sessionModelSubsessionId);

	  long getSessionModelSubsessionIDbyRID(long rid);

	  long getClothingIdByRid(long rid);

	  long getClothingRid(long id);

	  long getSubsessionIdByRid(long rid);
	  
	  long getSessionIdByRid(long rid);

	  long getSessionModelRID(long id);

	  long getSessionModelIdByRid(long rid);

	  long getSubsessionModelRID(long id);

	  long getSubsessionModelIdByRid(long rid);

	  long getPathRid(long pathId);

	  long getPathIdByRid(long rid);

	  long getEquipmentRid(long equipmentId);

	  long getEquipmentIdByRid(long rid);
	  
	  Location getSessionSample(long sessionSampleId);

	  long getSessionSampleIdByTimestamp(long timestamp);

	  long getFirstSessionSampleId(long sessionId);

      long getLastSessionSampleId(long sessionId);

	  Cursor getSessionSampleCursor(long sessionId, long timeRelative, int noSamples, boolean multiSample);
	  
	  /**
	   * Holds a single replaceable instance. get() always delegates to whichever instance is
	   * current at the time of the call.
	   */
	  class Factory {
	      private static Factory instance = new Factory();

	      public static TDTrainerProviderUtils get(Context context) {
	        return instance.newForContext(context);
	      }

		  public static Factory getInstance() {
			  return instance;
		  }

		  /**
		   * Affects only later get() calls; implementations already returned are unaffected.
		   */
		  public static void overrideInstance(Factory factory) {
			  instance = factory;
		  }

	      /**
	       * Creates a new implementation on every call and caches nothing. Override this in a
	       * subclass passed to overrideInstance to return a different implementation.
	       */
	      protected TDTrainerProviderUtils newForContext(Context context) {
	        // Only the context's ContentResolver is passed on, not the context itself.
	        return new TDTrainerProviderUtilsImpl(context.getContentResolver());
	      }
	  }
	  
	  void profileSync(Context context);

	  void serverSync(Context ctx);

	  void pathPreviewSync(Context ctx, long pathId);

	  void sessionPreviewSync(Context ctx, long sessionId);

	  void widgetSync(Context context);

	  void websiteEmailSync(Context ctx);

	  Request checkAppVersionSync(final Context context);

	  void weatherForecastSync(final Context context);

	  boolean checkPathDeletionConstraints(long pathId);

	  boolean checkSessionDeletionConstraints(long sessionId);

	  boolean checkTestDeletionConstraints(long testId);

	  void executeDeleteAllPaths();

	  void executeDeleteAllSubsessionModels();

	  void executeDeleteAllSessionModels();

	  void executeDeleteAllSessions();

	  void executeDeleteAllTests();

	  void executeDeletePath(long pathId);

	  void executeDeleteSubsessionModel(long subsessionModelId);

	  void executeDeleteSessionModel(long sessionModelId);

	  void executeDeleteSession(long sessionId);

	  void executeDeleteTest(long testId);

	  void deleteAllSessionModelSubsessions();

	  void markForDeleteAllPaths();

	  void markForDeleteAllSubsessionModels();

	  void markForDeleteAllSessionModels();

	  void markForDeleteAllSessions();

	  void markForDeleteAllTests();

	  void markForDeletePath(long pathId);

	  void markForDeleteSubsessionModel(long subsessionModelId);

	  void markForDeleteSessionModel(long sessionModelId);

	  void markForDeleteSession(long sessionId);

	  void markForDeleteTest(long testId);

	  void shareObjectSync(Context ctx, int type, long id, String email);

	  void updatePathPoint(PathPoint pathPoint);
	  
	  PathPoint getPathPoint(long pathPointId);
	  
	  PathPoint createPathPoint(Cursor cursor);

	  
	  Cursor getSessionCursor(String selection, String[] arg,
		      String sortOrder);
	  
	  Cursor getSessionCursor(String[] columnsToReturn, String selection, String[] arg,
		      String sortOrder);
	 
	  Cursor getSessionModelCursor(String selection, String[] arg,
		      String sortOrder);

	  Cursor getSessionModelSubsessionCursor(String selection, String[] arg,
		      String sortOrder);

	  Cursor getSubsessionCursor(String selection, String[] arg,
		      String sortOrder);

	  Cursor getSubsessionModelCursor(String selection, String[] arg,
		      String sortOrder);
	  
	  Session createSession(Cursor cursor);

	  Location createSessionSample(Cursor cursor);

	  Subsession createSubsession(Cursor cursor);
	  
	  Test createTest(Cursor cursor);

	  TestSample createTestSample(Cursor cursor);
	  
	  SubsessionModel createSubsessionModel(Cursor cursor);

	  SessionModelSubsession createSessionModelSubsession(Cursor cursor);

	  WeatherForecast createWeatherForecast(Cursor cursor);

	  Equipment createEquipment(Cursor cursor);

	  int getEquipmentQuantity();

	  Statistic createStatistic(Cursor cursor);

	  List<CircuitLap> getAllCircuitLaps();

	  List<CircuitLap> getCircuitLapsBySessionID(long sessionId);

	  Cursor getCircuitLapCursor(String selection, String[] arg,
                           String sortOrder);

	  Cursor getWeatherForecastCursor(String selection, String[] arg,
									  String sortOrder);

	  WeatherForecast getWeatherForecast(long weatherForecastId);

	  CircuitLap createCircuitLap(Cursor cursor);

	  SessionModel createSessionModel(Cursor cursor);

	  Equipment getTemporaryDefaultEquipment(Context ctx);

	  List<Statistic> getAllStatistics();

	  Statistic getStatistic(long statisticId);

	  Equipment getEquipmentDefaultChoice();

	  CircuitLap getCircuitLap(long laps);

	  Session getSession(long sessionId);
	  
	  Subsession getSubsession(long subsessionId);
	  
	  Test getTest(long testId);
	  
	  SessionModel getSessionModel(long sessionModelId);

	  SessionModelSubsession getSessionModelSubsession(long sessionModelSubsessionId);
	  
	  SubsessionModel getSubsessionModel(long subsessionModelId);

	  Cursor getNearbyUserCursor(String selection, String[] arg,
							String sortOrder);

      Cursor getStatisticCursor(String selection, String[] arg,
                                String sortOrder);

	  NearbyUser createNearbyUser(Cursor cursor);

	  NearbyUser getNearbyUser(long nearbyUserId);

	  List<NearbyUser> getAllNearbyUsers();

	  Loader<Cursor> loadStatisticsCursor(Context context);

	  Loader<Cursor> loadNearbyUsersCursor(Context context);

	  Loader<Cursor> loadCircuitLapsCursor(Context context);

	  Equipment getEquipment(long id);

	  List<Equipment> getOrphanedEquipments();

	  List<Path> getOrphanedPaths();

	  List<Session> getOrphanedSessions();

	  Path createPath(Cursor cursor);

	  Path getPathBySessionId(long sessionId);

	  Path getPath(long pathRif);

	  Cursor getPathCursor(String selection, String[] arg,
			       String sortOrder);

	  Cursor getEquipmentCursor(String selection, String[] arg,
				  String sortOrder);

	  Cursor getPathPointCursor(String selection, String[] arg,
			       String sortOrder);	
	  
	  Loader<Cursor> loadPathPointsCursor(Context context, long pathId);

	  Loader<Cursor> loadPathsCursor(Context context);

	  Cursor getTestSampleCursor(String selection, String[] arg,
				     String sortOrder);
	  
	  Cursor getTestSampleCursor(String[] columnsToReturn, String selection, String[] arg,
			       String sortOrder);
	  
	  Cursor getTestCursor(String selection, String[] arg,
		  String sortOrder);
	  

	  TestSample getTestSampleFromListClick(int position, long testId);
	  
	  TestSample getTestSample(long testSample);
	  
	  Loader<Cursor> loadTestSamplesCursor(Context context, long testId);
	  
	  Loader<Cursor> loadTestsCursor(Context context);
	  
	  /**
	   * Returns a list of all tests
	   * 
	   * @return list containing all tests
	   * @hide
	   */
	  List<Test> getAllTests();

	  List<Test> getAllTestsByType(int type, boolean asc);
	  
	  List<Equipment> getAllEquipmentsByType(int type);
	  
	  List<TestSample> getAllTestSamples();
	  
	  List<PathPoint> getAllPathPoints();

	  List<PathPoint> getAllPathPoints(long pathId);

	  List<Session> getAllSessions(int page);

	  List<Subsession> getAllSubsessions(int page);

	  List<Subsession> getAllSubsessions();

      List<SessionModelSubsession> getAllSessionModelSubsessions(int page);

      List<SessionModelSubsession> getAllSessionModelSubsessions();

      List<SubsessionModel> getAllSubsessionModels(int page);

      List<SubsessionModel> getAllSubsessionModels();

      List<Equipment> getAllEquipments();

      List<Path> getAllPaths();

	  List<Path> getAllPaths(int page);

      List<SessionModel> getAllSessionModels(int page);

      List<SessionModel> getAllSessionModels();

	  List<Equipment> getAllEquipments(int page);

	  List<Test> getAllTests(int page);
	  
	  List<TestSample> getAllTestSamples(long test);

	  List<Long> getAllTestSamplesIDs(long testId, String selection);

	  /**
	   * Returns a list of all paths for List View generation
	   * 
	   * @return list containing all paths
	   * @hide
	   */
	  List<Path> getAllPathsForListView();

	  /**
	   * Returns a list of all Location's from a given session
	   *
	   * @param sessionId the session id
	   * @return list containing locations of the given session
	   * @hide
	   */
	  List<Location> getSessionSamplesBySessionId(long sessionId, boolean min, int limit);

      /**
       * Get the weather forecast list
       *
       * @param sessionId the session id
       * @return list containing weather forecast
       * @hide
       */
      List<WeatherForecast> getAllWeatherForecastsBySessionId(long sessionId);

      /**
	   * Returns a loader for the query of session model subsessions
	   *
	   * @param context the context
	   * @return loader containing a cursor for session model subsessions
	   * @hide
	   */
	  Loader<Cursor> loadSessionModelSubsessionsCursor(Context context);

	  Loader<Cursor> loadEquipmentsCursor(Context context);

	  Loader<Cursor> loadSessionModelsCursor(Context context);

	  Loader<Cursor> loadSubsessionModelsCursor(Context context);

	  Loader<Cursor> loadSubsessionsCursor(Context context);
	  
	  /**
	   * Returns a locationIterator for the query of all locations of a given session id
	   *
	   * @param sessionId the session id
	   * @param startTimeRelative the relative starting time of the location
	   * @param factory the factory for creating Location objects
	   * @return locationIterator for all locations of this session id
	   * @hide
	   */
	  LocationIterator getSessionSampleLocationIterator(long sessionId, long startTimeRelative, boolean min, LocationFactory factory);
	  
	  /**
	   * Returns a list of location objects of a given session id and lap
	   *
	   * @param sessionId the session id
	   * @param lap the lap
	   * @return list containing the locations of the given session and lap
	   * @hide
	   */
	  List<Location> getSessionSamplesBySessionIdAndLap(long sessionId, int lap);

      List<Subsession> getSubsessionsBySessionID(long sessionId);

      ArrayList<Long> getSubsessionIDsBySessionID(long sessionId);

	  List<Long> getAllScheduledSessionIDs(int quantity, long trainingId);

	  /**
	   * Returns the sessions of a given training session
	   *
	   * @param trainingId the training session id
	   * @param selection the selection
	   * @return list of the sessions from a given training session
	   * @hide
	   */
	  List<Session> getSessionsByTrainingId(long trainingId, String selection, boolean asc);

      /**
       * Returns the last session executed from a given training session
       *
       * @param trainingId the training session id
       * @return the last session executed from a given training session
       * @hide
       */
      Session getLastSessionExecutedByTrainingId(long trainingId);

	  /**
	   * Returns the last session
	   *
	   * @return the last session
	   * @hide
	   */
	  Session getLastSession();

	  /**
	   * Insert data for a session location.
	   * 
	   * @param sessionLocation the new session location
	   * @param sessionId the session id
	   * @return uri to the new session location
	   */
	  Uri insertSessionSample(Location sessionLocation, long sessionId);

	  void updateSessionSample(Location sessionLocation, long sessionId);

	  /**
	   * Delete a data for a given session sample
	   * 
	   * @param sessionSampleId id of session sample to delete
	   */
	  boolean deleteSessionSample(long sessionSampleId);
	  
	  /**
	   * Delete a data for a given test sample
	   * 
	   * @param testSampleId id of test sample to delete
	   */
	  void deleteTestSample(long testSampleId);
	  
	  /**
	   * Delete a data for a given test
	   * 
	   * @param testId id of test to delete
	   */
	  void deleteTestSamplesByTestId(long testId);

	  /**
	   * Delete the samples of a session
	   *
	   * @param sessionId id of the session
	   */
	  void deleteSessionSamplesBySessionId(long sessionId);

      void deleteAllSubsessions();

	  List<Long> getAllEquipmentIDs(int page, String selection);

	  List<Long> getAllPathIDs(int page, String selection);

	  /**
	   * Get the last valid session sample
	   * 
	   * @return location the last valid session sample
	   */
	  Location getLastValidSessionSample();

	  Location getLastValidSessionSample(long sessionId);

	  void updatePath(Path path);

	  void updateSession(Session session);
	  
	  void updateTest(Test test);
	  
	  void updateEquipment(Equipment equipment);
	  
	  void updateTestSample(TestSample testSample);
	  
	  void updateSubsession(Subsession subsession);

      void updateSubsessionModel(SubsessionModel subsessionModel);

      void updateSessionModel(SessionModel sessionModel);

	  void updateCircuitLap(CircuitLap circuitlap);

      void updateSessionModelSubsession(SessionModelSubsession subsessionModelSubsession);

	  /**
	   * Insert new test sample.
	   * 
	   * @param testSample the new test sample
	   * @return uri to the new test sample
	   */
	  Uri insertTestSample(TestSample testSample);
	  
	  /**
	   * Insert new Session.
	   * 
	   * @param session the new session
	   * @return uri to the new session
	   */
	  Uri insertSession(Session session);

	  int bulkInsertSession(Session[] sessions, int quantity, long coachSessionId);

	  Uri insertSubsession(Subsession subsession);

      Uri insertSubsessionModel(SubsessionModel subsessionModel);

	  Uri insertPath(Path path);

	  Uri insertPathPoint(PathPoint pointPoint);

	  Uri insertTest(Test test);

	  Uri insertStatistic(Statistic statistic);

	  Uri insertEquipment(Equipment equipment);

      Uri insertNearbyUser(NearbyUser user);

	  Uri insertCircuitLap(CircuitLap circuitLap);

	  Uri insertSessionModel(SessionModel sessionModel);

	  Uri insertSessionModelSubsession(SessionModelSubsession subsessionModel);

	  void deleteSubsession(long subsessionId);

	  void deleteSubsessionsBySessionId(long sessionId);

	  void deletePathPointsByPathId(long pathId);

	  void deletePathPoint(long pathId);

	  void deleteAllPathPoints();

	  void deleteAllTestSamples();

	  /**
	   * Insert new Weather Forecast.
	   * 
	   * @param weatherForecast the new weather forecast
	   * @return uri to the new weather forecast
	   */
	  Uri insertWeatherForecast(WeatherForecast weatherForecast);

	  int bulkInsertSessionSamples(Location[] sessionSamples, int quantity, long sessionId);

	  void deleteCircuitLapsBySessionId(long sessionId);

	  void deleteCircuitLap(long lapId);

	  boolean checkSessionNameForDuplicates(String checkName);

	  boolean checkPathNameForDuplicates(String checkName);

	  boolean checkSessionModelNameForDuplicates(String checkName);

	  boolean checkSubsessionModelNameForDuplicates(String checkName);

	  void deleteSessionModelSubsessionsBySessionModelId(long sessionModelId);

	  void deleteSessionModelSubsession(long modelSubsession);

	  void deleteAllWeatherForecasts();

	  void deleteAllNearbyUsers();

	  void deleteSingleWeatherForecasts(long weatherForecastId);

	  void deleteAllStatistics();

	  void deleteAnEmptyEquipment();

	  List<Session> getSessionsExcludedFromStats(long equipId, int part);

	  Statistic getStatisticByType(int type);

	  List<Long> getExecutedSessionIDs(String selection, boolean asc);

      List<Long> getAllSessionModelSubsessionsIDs(long sessionModelId, String selection);

	  List<Long> getAllSessionModelIDs(int page, String selection);

	  List<Long> getAllSessionIDs(int page, String selection);

	  List<SessionModelSubsession> getSessionModelSubsessions(long sessionModelId);

	  List<SessionModelSubsession> getSessionModelSubsessionsJustAdded(long sessionModelId);

	  List<SessionModelSubsession> getSessionModelSubsessionsJustRemoved(long sessionModelId);

	  List<Long> getAllSubsessionModelIDs(int page, String selection);

	  void deleteAllCircuitLaps();

	  void deleteUnlinkedSessionModelSubsessions();

	  List<Long> getAllStatisticIDs(String selection);

      Loader<Cursor> loadWeatherForecastsCursor(Context context);

      List<WeatherForecast> getAllWeatherForecasts();
	  
	  List<Long> getAllTestIDsByType(int page, String selection, boolean asc);

	  List<Long> getAllTestIDs(int page, String selection);

	  void resetTest(long testId);

      void lastPositionSync(Context ctx, boolean weatherChangesUpdate, double latitude,
                            double longitude, int heartBeat, float pace,
                            float altitude, int cadence, float power, int lap,
                            int partialPause, float totalDistance);

      void completeSessionHeadSync(Context ctx);

      void removeEquipment(long equipRif);
}
