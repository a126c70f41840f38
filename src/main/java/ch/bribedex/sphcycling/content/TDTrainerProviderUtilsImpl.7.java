package ch.bribedex.sphcycling.content;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes paths, path points and session models through the content resolver, turning
 * cursor rows into model objects and model objects into ContentValues. Cursors opened here are
 * closed before returning, except those handed out by the public cursor getters and the loaders.
 */
public class TDTrainerProviderUtilsImpl implements TDTrainerProviderUtils
{
    /* Needed fields */
    private final ContentResolver contentResolver;

    /* Path methods */
    /* The input is the Id of the session and the output is the Path. */
    @Override
    public Path getPathBySessionId(long sessionId)
    {
        // A negative id returns null without querying.
        if (sessionId < 0)
            return null;

        Cursor cursor = null;
        try
        {
            /* Query where the id of this session is used, in table paths,
               to link the session to the path. */
            cursor = getPathCursor(null,"session_id=?", new String[]{Long.toString(sessionId)}, "_id");

            // A fresh cursor sits before the first row, so moveToNext lands on the first one. If
            // several paths share this session, the sort on _id makes the lowest _id win.
            if (cursor == null || !cursor.moveToNext())
                return null;

            return createPath(cursor);
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }
    }

    @Override
    public long getPathIdByRid(long pathRID)
    {
        if(pathRID < 0)
            return -1;

        long pathId = -1;
        String[] projection = new String[] { "_id" };
        String selectionClause = "rid=?";
        String[] selectionArgs = new String[] { Long.toString(pathRID) };
        // If the rid repeats, the row with the lowest _id is used. The result is -1 for a negative
        // rid or no match.
        Cursor cursor = getPathCursor(projection, selectionClause, selectionArgs, "_id");

        if(cursor != null)
        {
            if(cursor.moveToFirst())
            {
                int pathIdCol = cursor.getColumnIndexOrThrow("_id");
                pathId = cursor.getLong(pathIdCol);
            }
            cursor.close();
        }
        return pathId;
    }

    @Override
    public List<Path> getAllPathsForListView()
    {
        Cursor cursor = getPathCursor(null,null,null,"_id");
        ArrayList<Path> pathList = new ArrayList<Path>();
        if(cursor != null) {
            // Pre-sizing to the row count avoids regrowing the list. A null or empty cursor gives
            // an empty list, never null.
            pathList.ensureCapacity(cursor.getCount());
            if (cursor.moveToFirst()) {
                do {
                    Path path = createPath(cursor);
                    pathList.add(path);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return pathList;
    }

    /**
     * The returned cursor stays open, and the caller must close it.
     */
    @Override
    public Cursor getPathCursor(String selection, String[] selectionArgs, String sortOrder)
    {
        return getPathCursor(null ,selection, selectionArgs, sortOrder);
    }

    private Cursor getPathCursor(String[] projection ,String selection, String[] selectionArgs, String sortOrder)
    {
        return contentResolver.query(PathsColumns.CONTENT_URI,projection,selection,selectionArgs,sortOrder);
    }

    @Override
    public long getPathRid(long pathId)
    {
        Path path = getPath(pathId);
        // A missing path gives 0, while getPathIdByRid signals a miss with -1.
        if(path == null)
            return 0;

        return path.getRid();
    }

    @Override
    public boolean checkPathNameForDuplicates(String chosenName)
    {
        // chosenName must not be null. An empty name is reported as free without querying.
        if(chosenName.isEmpty())
            return false;

        boolean isNameDuplicate = false;
        String[] projection = new String[] { "_id" };
        String selectionClause = "name=?";
        String[] selectionArgs = new String[] { chosenName };

        Cursor cursor = getPathCursor(projection,selectionClause,selectionArgs,"_id");
        // No id is excluded, so a path's own current name counts as taken.
        if(cursor != null && cursor.getCount() > 0)
        {
            isNameDuplicate = true;
        }
        if(cursor != null)
            cursor.close();
        return isNameDuplicate;
    }

    @Override
    public Loader<Cursor> loadPathsCursor(Context context)
    {
        String[] projection = new String[] {
                "_id",
                "session_id",
                "data_ins",
                "data_upd",
                "name",
                "description",
                "elevation_gain",
                "executions_count",
                "time_min",
                "time_average",
                "time_max",
                "distance_total",
                "speed_average",
                "power_average",
                "vote",
                "sport_id_source",
                "privacy",
                "imported"
        };

        // No selection or sort order: every path is listed, in the provider's default order.
        Loader<Cursor> pathCursorLoader = new CursorLoader(context,
                PathsColumns.CONTENT_URI,
                projection,
                null,
                null,
                null);

        return pathCursorLoader;
    }

    @Override
    public Uri insertPath(Path path)
    {
        return contentResolver.insert(PathsColumns.CONTENT_URI, createContentValues(path));
    }

    @Override
    public void updatePath(Path path)
    {
        contentResolver.update(PathsColumns.CONTENT_URI, createContentValues(path),
                "_id=?", new String[]{Long.toString(path.getId())});
    }

    private ContentValues createContentValues(Path path)
    {
        ContentValues cv = new ContentValues();

        // A negative id marks a path not yet stored. Leaving _id out lets the provider assign one
        // on insert. On update the same id is written back, matching the selection.
        if (path.getId() >= 0)
            cv.put("_id", path.getId());

        cv.put("rid", path.getRid());
        cv.put("synctime", path.getSyncTime());
        cv.put("session_id", path.getSessionId());
        cv.put("data_ins", path.getDataIns());
        cv.put("data_upd", path.getDataUpd());
        cv.put("name", path.getName());
        cv.put("description", path.getDescription());
        cv.put("elevation_gain", path.getElevationGain());
        cv.put("executions_count", path.getExecutionsCount());
        cv.put("time_min", path.getTimeMin());
        cv.put("time_average", path.getTimeAvg());
        cv.put("time_max", path.getTimeMax());
        cv.put("distance_total", path.getDistanceTot());
        cv.put("speed_average", path.getSpeedAvg());
        cv.put("power_average", path.getPowerAvg());
        cv.put("vote", path.getVote());
        cv.put("sport_id_source",path.getSportSourceId());
        cv.put("privacy", path.getPrivacy());
        cv.put("imported", path.getImported());
        cv.put("to_be_deleted", path.getToBeDeleted());
        cv.put("first_id", path.getFirstId());
        cv.put("last_id", path.getLastId());

        return cv;
    }

    @Override
    public PathPoint createPathPoint(Cursor cursor)
    {
        int cIndexId = cursor.getColumnIndexOrThrow("_id");
        int cIndexPathId = cursor.getColumnIndexOrThrow("path_id");
        int cIndexLatitude = cursor.getColumnIndexOrThrow("latitude");
        int cIndexLongitude = cursor.getColumnIndexOrThrow("longitude");
        int cIndexAltitude = cursor.getColumnIndexOrThrow("altitude");
        int cIndexPosition = cursor.getColumnIndexOrThrow("position");

        PathPoint pathPoint = new PathPoint();

        // A NULL column leaves that field at the value PathPoint's constructor gave it.
        if (!cursor.isNull(cIndexId))
            pathPoint.setId(cursor.getLong(cIndexId));

        if (!cursor.isNull(cIndexPathId))
            pathPoint.setPathId(cursor.getLong(cIndexPathId));

        if (!cursor.isNull(cIndexLatitude))
            pathPoint.setLatitude(cursor.getDouble(cIndexLatitude));

        if (!cursor.isNull(cIndexLongitude))
            pathPoint.setLongitude(cursor.getDouble(cIndexLongitude));

        if (!cursor.isNull(cIndexAltitude))
            pathPoint.setAltitude(cursor.getInt(cIndexAltitude));

        if(!cursor.isNull(cIndexPosition))
            pathPoint.setPosition(cursor.getInt(cIndexPosition));

        return pathPoint;
    }

    @Override
    public void deleteAllPathPoints()
    {
        // A null selection removes every point of every path.
        contentResolver.delete(PathPointsColumns.CONTENT_URI, null, null);
    }

    @Override
    public void deletePathPointsByPathId(long pathId)
    {
        // Only the points go; the path row itself is left in place.
        contentResolver.delete(PathPointsColumns.CONTENT_URI, "path_id=?",
                new String[]{Long.toString(pathId)});
    }

    @Override
    public void deletePathPoint(long pathPointId)
    {
        contentResolver.delete(PathPointsColumns.CONTENT_URI, "_id=?",
                new String[]{Long.toString(pathPointId)});
    }

    @Override
    public List<PathPoint> getAllPathPoints()
    {
        // Sorting by position keeps points in sequence, and _id breaks ties between equal
        // positions.
        Cursor cursor = getPathPointCursor(null, null, null, "position, _id");

        ArrayList<PathPoint> pathPointList = new ArrayList<PathPoint>();
        if(cursor != null)
        {
            pathPointList.ensureCapacity(cursor.getCount());
            if(cursor.moveToFirst())
            {
                do{
                    PathPoint pathPoint = createPathPoint(cursor);
                    pathPointList.add(pathPoint);

                } while(cursor.moveToNext());
            }
            cursor.close();
        }
        return pathPointList;
    }

    @Override
    public List<PathPoint> getAllPathPoints(long pathId)
    {
        Cursor cursor = getPathPointCursor(null, "path_id=?",
                new String[]{Long.toString(pathId)}, "position, _id");

        ArrayList<PathPoint> pathPointList = new ArrayList<PathPoint>();
        if(cursor!= null)
        {
            pathPointList.ensureCapacity(cursor.getCount());
            if(cursor.moveToFirst())
            {
                do{
                    PathPoint pathPoint = createPathPoint(cursor);
                    pathPointList.add(pathPoint);

                } while(cursor.moveToNext());
            }
            cursor.close();
        }
        return pathPointList;
    }

    @Override
    public PathPoint getPathPoint(long pathPointId)
    {
        // A negative id returns null without querying. Otherwise at most one row can match _id.
        if (pathPointId < 0)
            return null;

        Cursor cursor = null;
        try{
            cursor = getPathPointCursor(null, "_id=?", new String[]{Long.toString(pathPointId)},
                    "position, _id");

            if(cursor == null || !cursor.moveToNext())
                return null;

            return createPathPoint(cursor);
        }
        finally{
            if(cursor != null)
                cursor.close();
        }
    }


    @Override
    public Cursor getPathPointCursor(String selection, String[] selectionArgs, String sortOrder)
    {
        return getPathPointCursor(null ,selection, selectionArgs, sortOrder);
    }

    /**
     * A null projection returns every column, which createPathPoint needs. It looks up each column
     * by name and throws when one is absent.
     */
    private Cursor getPathPointCursor(String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        return contentResolver.query(PathPointsColumns.CONTENT_URI,projection,selection, selectionArgs, sortOrder);
    }

    @Override
    public Loader<Cursor> loadPathPointsCursor(Context context, long pathId)
    {
        String[] projection = new String[] {
                "_id",
                "path_id",
                "latitude",
                "longitude",
                "altitude",
                "position"
        };

        // Unlike getAllPathPoints, no sort order is given, so points are not guaranteed to arrive
        // by position. The projection holds every column createPathPoint reads.
        Loader<Cursor> pathPointsCursorLoader = new CursorLoader(context,
                PathPointsColumns.CONTENT_URI,
                projection,
                "path_id=?",
                new String[]{Long.toString(pathId)},
                null);

        return pathPointsCursorLoader;
    }

    @Override
    public Uri insertPathPoint(PathPoint pathPoint)
    {
        return contentResolver.insert(PathPointsColumns.CONTENT_URI, createContentValues(pathPoint));
    }

    @Override
    public void updatePathPoint(PathPoint pathPoint)
    {
        contentResolver.update(PathPointsColumns.CONTENT_URI,createContentValues(pathPoint),
                "_id=?", new String[]{Long.toString(pathPoint.getId())});
    }

    private ContentValues createContentValues(PathPoint pathPoint)
    {
        ContentValues cv = new ContentValues();

        // Same rule as for paths: _id is only written for ids of 0 or more.
        if (pathPoint.getId() >= 0)
            cv.put("_id", pathPoint.getId());

        cv.put("path_id", pathPoint.getPathId());
        cv.put("latitude", pathPoint.getLatitude());
        cv.put("longitude", pathPoint.getLongitude());
        cv.put("altitude", pathPoint.getAltitude());
        cv.put("position", pathPoint.getPosition());

        return cv;
    }

    /* SessionModel Methods */
    @Override
    public SessionModel createSessionModel(Cursor cursor)
    {
        int cIndexId = cursor.getColumnIndexOrThrow("_id");
        int cIndexRid = cursor.getColumnIndexOrThrow("rid");
        int cIndexSynctime = cursor.getColumnIndexOrThrow("synctime");
        int cIndexDataIns = cursor.getColumnIndexOrThrow("data_ins");
        int cIndexName = cursor.getColumnIndexOrThrow("name");
        int cIndexDuration = cursor.getColumnIndexOrThrow("duration");
        int cIndexEffortEstimation = cursor.getColumnIndexOrThrow("effort_estimation");
        int cIndexToBeDeleted = cursor.getColumnIndexOrThrow("to_be_deleted");
        int cIndexSubsessionsCount = cursor.getColumnIndexOrThrow("subsessions_count");
        int cIndexFirstId = cursor.getColumnIndexOrThrow("first_id");
        int cIndexLastId = cursor.getColumnIndexOrThrow("last_id");


        SessionModel sessionModel = new SessionModel();

        // A NULL column leaves that field at the value SessionModel's constructor gave it.
        if (!cursor.isNull(cIndexId))
            sessionModel.setId(cursor.getLong(cIndexId));

        if (!cursor.isNull(cIndexRid))
            sessionModel.setRid(cursor.getLong(cIndexRid));

        if (!cursor.isNull(cIndexSynctime))
            sessionModel.setSynctime(cursor.getLong(cIndexSynctime));

        if (!cursor.isNull(cIndexDataIns))
            sessionModel.setDataIns(cursor.getLong(cIndexDataIns));

        if (!cursor.isNull(cIndexName))
            sessionModel.setName(cursor.getString(cIndexName));

        if(!cursor.isNull(cIndexDuration))
            sessionModel.setDuration(cursor.getInt(cIndexDuration));

        if(!cursor.isNull(cIndexEffortEstimation))
            sessionModel.setEffortEstimation(cursor.getInt(cIndexEffortEstimation));

        if(!cursor.isNull(cIndexToBeDeleted))
            sessionModel.setToBeDeleted(cursor.getInt(cIndexToBeDeleted));

        if(!cursor.isNull(cIndexSubsessionsCount))
            sessionModel.setSubsessionsCount(cursor.getInt(cIndexSubsessionsCount));

        if(!cursor.isNull(cIndexFirstId))
            sessionModel.setFirstId(cursor.getLong(cIndexFirstId));

        if(!cursor.isNull(cIndexLastId))
            sessionModel.setLastId(cursor.getLong(cIndexLastId));

        return sessionModel;
    }

    @Override
    public void markForDeleteAllSessionModels()
    {
        ContentValues cv = new ContentValues();
        // This only flags every model. Rows are removed later by executeDeleteAllSessionModels.
        cv.put("to_be_deleted", 1);

        contentResolver.update(SessionModelsColumns.CONTENT_URI, cv, null, null);
    }

    @Override
    public void executeDeleteAllSessionModels()
    {
        /* For each SessionModel with to_be_deleted = 1 call executeDeleteSessionModel() */
        String[] projection = new String[] {
                "_id"
        };
        // Only rows flagged by a mark call are picked up. Until this runs, marked models stay in
        // the table and show up in unfiltered queries.
        String selectionClause = "to_be_deleted=1";
        Cursor cursor = contentResolver.query(SessionModelsColumns.CONTENT_URI, projection,
                selectionClause, null, "_id");

        if (cursor.moveToFirst())
        {
            do {
                // Each id goes back through executeDeleteSessionModel, which reads the flag again
                // before deleting anything.
                long sessionModelToBeDeleted = Long.parseLong(cursor.getString(0));
                executeDeleteSessionModel(sessionModelToBeDeleted);

            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    @Override
    public void markForDeleteSessionModel(long sessionModelId)
    {
        ContentValues cv = new ContentValues();
        // Same two-step delete for one model: flag now, remove in executeDeleteSessionModel.
        cv.put("to_be_deleted", 1);

        String selectionClause = "_id=?";
        String[] selectionArgs = new String[]{Long.toString(sessionModelId)};

        contentResolver.update(SessionModelsColumns.CONTENT_URI, cv, selectionClause, selectionArgs);
    }

    @Override
    public void executeDeleteSessionModel(long sessionModelId)
    {
        /* Read the SessionModel's to_be_deleted flag and delete it and its subsessions if = 1 */
        SessionModel sessionModelToBeDeleted = getSessionModel(sessionModelId);

        // Only a model whose to_be_deleted flag is already 1 is removed, so a call for an
        // unflagged model changes nothing. The id must belong to an existing row, because the flag
        // is read from the fetched model.
        if(sessionModelToBeDeleted.getToBeDeleted() == 1)
        {
            /* Delete the Session-Model Subsessions */
            contentResolver.delete(SessionModelSubsessionsColumns.CONTENT_URI,
                    "session_id=?",
                    new String[]{Long.toString(sessionModelId)});

            /* Delete the actual SessionModel */
            contentResolver.delete(SessionModelsColumns.CONTENT_URI,
                    "_id=?", new String[]{Long.toString(sessionModelId)});

            /* Set the reference to this SessionModel in its children Sessions to -2,
                indicator for orphaned children sessions */
            ContentValues cv = new ContentValues();
            cv.put("session_model_id", (long) -2);

            String selectionClause = "session_model_id=?";
            String[] selectionArgs = new String[] {Long.toString(sessionModelId)};
            // The sessions themselves are kept; only their link to the removed model changes.
            contentResolver.update(SessionsColumns.CONTENT_URI, cv, selectionClause, selectionArgs);

        }
    }

    @Override
    public List<SessionModel> getAllSessionModels()
    {
        return getAllSessionModels(0);
    }

    @Override
    public List<SessionModel> getAllSessionModels(int sync_status)
    {
        /* The sync_status parameter can be: 1 for only_unsynced_models,
        2 for only_non_synced_models and 3 for only_synced */
        String selectionClause = null;
        // The checks are independent, so any value other than 1, 2 or 3 leaves the selection null
        // and returns every model. This includes the 0 passed by getAllSessionModels().
        if (sync_status == 1 )
            selectionClause = "rid=0";
        if (sync_status == 2)
            selectionClause = "synctime=-1";
        if (sync_status == 3)
            selectionClause = "rid!=0 and synctime!=-1";

        Cursor cursor = getSessionModelCursor(null, selectionClause, null, "_id");

        ArrayList<SessionModel> sessionModelList = new ArrayList<SessionModel>();
        if(cursor != null)
        {
            sessionModelList.ensureCapacity(cursor.getCount());
            if(cursor.moveToFirst())
            {
                do {
                    SessionModel sessionModel = createSessionModel(cursor);
                    sessionModelList.add(sessionModel);

                } while(cursor.moveToNext());
            }
            cursor.close();
        }

        return sessionModelList;
    }

    @Override
    public List<Long> getAllSessionModelIDs(int sync_status, String sortOrder)
    {
        /* The sync_status parameter can be: 1 for only_unsynced_models, 2 for only_non_synced_models
        * 3 for only_synced, 4 for to be deleted, 5 for non to be deleted */
        String[] projection = new String[]{"_id"};

        String selectionClause = null;
        // Any value outside 1 to 5 leaves the selection null and returns every id. In SQL a NULL
        // column never satisfies != or =, so rows with a NULL rid, synctime or to_be_deleted are
        // left out of these filters.
        if (sync_status == 1)
            selectionClause = "rid=0";
        else if (sync_status == 2)
            selectionClause = "synctime=-1";
        else if (sync_status == 3)
            selectionClause = "rid!=0 and synctime!=-1";
        else if(sync_status == 4)
            selectionClause = "to_be_deleted=1";
        else if(sync_status == 5)
            selectionClause = "to_be_deleted!=1";

        // A null sortOrder leaves the row order to the provider.
        Cursor cursor = getSessionModelCursor(projection, selectionClause, null, sortOrder);

        ArrayList<Long> sessionModelIDList = new ArrayList<Long>();
        if(cursor != null)
        {
            sessionModelIDList.ensureCapacity(cursor.getCount());
            if(cursor.moveToFirst())
            {
                do {
                    long sessionModelID = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                    sessionModelIDList.add(sessionModelID);

                } while(cursor.moveToNext());
            }
            cursor.close();
        }

        return sessionModelIDList;
    }

    @Override
    public SessionModel getSessionModel(long sessionModelId)
    {
        // A negative id returns null without querying.
        if (sessionModelId < 0)
            return null;

        Cursor cursor = null;
        try{
            cursor = getSessionModelCursor(null, "_id=?", new String[]{Long.toString(sessionModelId)}, "_id");

            if(cursor == null || !cursor.moveToNext())
                return null;

            return createSessionModel(cursor);
        }
        finally{
            if(cursor != null)
                cursor.close();
        }
    }

    @Override
    public Cursor getSessionModelCursor(String selection, String[] selectionArgs, String sortOrder)
    {
        return getSessionModelCursor(null ,selection, selectionArgs, sortOrder);
    }

    @Override
    public long getSessionModelIdByRid (long sessionModelRID)
    {
        if(sessionModelRID < 0)
            return -1;

        long sessionModelId = -1;
        String[] projection = new String[] { "_id" };
        String selectionClause = "rid=?";
        String[] selectionArgs = new String[] { Long.toString(sessionModelRID) };
        // If the rid repeats, the lowest _id is returned. The result is -1 for a negative rid or
        // no match.
        Cursor cursor = getSessionModelCursor(projection, selectionClause, selectionArgs, "_id");

        if(cursor != null)
        {
            if(cursor.moveToFirst())
            {
                int sessionModelIdCol = cursor.getColumnIndexOrThrow("_id");
                sessionModelId = cursor.getLong(sessionModelIdCol);
            }
            cursor.close();
        }
        return sessionModelId;
    }

    @Override
    public long getSessionModelRID(long sessionModelId)
    {
        SessionModel sessionModel = getSessionModel(sessionModelId);
        // A missing model gives 0, the same rid an unsynced model has (sync_status 1), so callers
        // cannot tell the two apart. getSessionModelIdByRid signals a miss with -1 instead.
        if(sessionModel == null)
            return 0;

        return sessionModel.getRid();
    }

    @Override
    public boolean checkSessionModelNameForDuplicates(String chosenName)
    {
        // chosenName must not be null. An empty name is reported as free, and the path's own name
        // rule applies here too: no id is excluded.
        if(chosenName.isEmpty())
            return false;

        boolean isNameDuplicate = false;

        String[] projection = new String[] { "_id" };
        String selectionClause = "name=?";
        String[] selectionArgs = new String[] { chosenName };

        Cursor cursor = getSessionModelCursor(projection, selectionClause, selectionArgs, "_id");

        if(cursor != null && cursor.getCount() > 0)
            isNameDuplicate = true;

        if(cursor != null)
            cursor.close();

        return isNameDuplicate;
    }

    @Override
    public Loader<Cursor> loadSessionModelsCursor(Context context)
    {
        String[] projection = new String[] {
                "_id",
                "data_ins",
                "name",
                "duration",
                "effort_estimation",
                "subsessions_count"
        };

        // No selection, so models flagged to_be_deleted are listed as well. The projection lacks
        // rid, synctime, to_be_deleted, first_id and last_id. These rows cannot go through
        // createSessionModel, which throws IllegalArgumentException on a missing column.
        Loader<Cursor> sessionModelCursorLoader = new CursorLoader(context,
                SessionModelsColumns.CONTENT_URI,
                projection,
                null,
                null,
                null);

        return sessionModelCursorLoader;
    }

    @Override
    public Uri insertSessionModel(SessionModel sessionModel)
    {
        return contentResolver.insert(SessionModelsColumns.CONTENT_URI, createContentValues(sessionModel));
    }

    @Override
    public void updateSessionModel(SessionModel sessionModel)
    {
        contentResolver.update(SessionModelsColumns.CONTENT_URI, createContentValues(sessionModel),
                "_id=?", new String[]{Long.toString(sessionModel.getId())});
    }
}
