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

public class TDTrainerProviderUtilsImpl implements TDTrainerProviderUtils {
    /** Utility class to access Content Provider */
    private final ContentResolver contentResolver;

    /**
     * Same rule as the subsession model version: _id is only included when it is non-negative.
     */
    private ContentValues createContentValues(SessionModel sessionModel) {
        final ContentValues values = new ContentValues();

        if (sessionModel.getId() >= 0) {
            values.put("_id", sessionModel.getId());
        }

        values.put("rid", sessionModel.getRid());
        values.put("synctime", sessionModel.getSynctime());
        values.put("data_ins", sessionModel.getDataIns());

        values.put("name", sessionModel.getName());
        values.put("duration", sessionModel.getDuration());
        values.put("effort_estimation", sessionModel.getEffortEstimation());
        values.put("to_be_deleted", sessionModel.getToBeDeleted());

        values.put("subsessions_count", sessionModel.getSubsessionsCount());
        values.put("first_id", sessionModel.getFirstId());
        values.put("last_id", sessionModel.getLastId());

        return values;
    }

    /**
     * Utility method to query the content provider and initialize the
     * session model cursors.
     * @param projection The projection of the cursor
     * @param selection The selection of the cursor
     * @param selectionArgs The selection arguments
     * @param sortOrder The sort order of the cursor
     * @return The cursor containing the queried data.
     */
    private Cursor getSessionModelCursor(
            String[] projection,
            String selection,
            String[] selectionArgs,
            String sortOrder) {
        return contentResolver.query(
                SessionModelsColumns.CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                sortOrder);
    }

    /**
     * Create an SubsessionModel object from a cursor object.
     * @param cursor A cursor containing a set of columns with subsession model data
     * @return A newly created SubsessionModel object.
     */
    @Override
    public SubsessionModel createSubsessionModel(Cursor cursor) {
        final int idIdx = cursor.getColumnIndexOrThrow("_id");

        final int ridIdx = cursor.getColumnIndexOrThrow("rid");
        final int synctimeIdx = cursor.getColumnIndexOrThrow("synctime");

        final int nameIdx = cursor.getColumnIndexOrThrow("name");
        final int descriptionIdx = cursor.getColumnIndexOrThrow("description");
        final int subsessionTypeIdx = cursor.getColumnIndexOrThrow("subsession_type");
        final int subsessionValueMinIdx = cursor.getColumnIndexOrThrow("subsession_value_min");
        final int subsessionValueMaxIdx = cursor.getColumnIndexOrThrow("subsession_value_max");
        final int subsessionValueBisMinIdx = cursor.getColumnIndexOrThrow("subsession_value_bis_min");
        final int subsessionValueBisMaxIdx = cursor.getColumnIndexOrThrow("subsession_value_bis_max");
        final int durationIdx = cursor.getColumnIndexOrThrow("duration");
        final int statusIdx = cursor.getColumnIndexOrThrow("status");
        final int toBeDeletedIdx = cursor.getColumnIndexOrThrow("to_be_deleted");

        final SubsessionModel subsessionModel = new SubsessionModel();

        if (!cursor.isNull(idIdx)) {
            subsessionModel.setId(cursor.getLong(idIdx));
        }

        if (!cursor.isNull(ridIdx)) {
            subsessionModel.setRid(cursor.getLong(ridIdx));
        }
        if (!cursor.isNull(synctimeIdx)) {
            subsessionModel.setSynctime(cursor.getLong(synctimeIdx));
        }

        if (!cursor.isNull(nameIdx)) {
            subsessionModel.setName(cursor.getString(nameIdx));
        }
        if (!cursor.isNull(descriptionIdx)) {
            subsessionModel.setDescription(cursor.getString(descriptionIdx));
        }
        if (!cursor.isNull(subsessionTypeIdx)) {
            subsessionModel.setSubsessionType(cursor.getInt(subsessionTypeIdx));
        }
        if (!cursor.isNull(subsessionValueMinIdx)) {
            subsessionModel.setSubsessionValueMin(cursor.getFloat(subsessionValueMinIdx));
        }
        if (!cursor.isNull(subsessionValueMaxIdx)) {
            subsessionModel.setSubsessionValueMax(cursor.getFloat(subsessionValueMaxIdx));
        }
        if (!cursor.isNull(subsessionValueBisMinIdx)) {
            subsessionModel.setSubsessionValueBisMin(cursor.getFloat(subsessionValueBisMinIdx));
        }
        if (!cursor.isNull(subsessionValueBisMaxIdx)) {
            subsessionModel.setSubsessionValueBisMax(cursor.getFloat(subsessionValueBisMaxIdx));
        }
        if (!cursor.isNull(durationIdx)) {
            subsessionModel.setDuration(cursor.getInt(durationIdx));
        }
        if (!cursor.isNull(statusIdx)) {
            subsessionModel.setStatus(cursor.getInt(statusIdx));
        }
        if (!cursor.isNull(toBeDeletedIdx)) {
            subsessionModel.setToBeDeleted(cursor.getInt(toBeDeletedIdx));
        }
        return subsessionModel;
    }

    @Override
    public void markForDeleteAllSubsessionModels() {
        final ContentValues values = new ContentValues();
        values.put("to_be_deleted", 1);
        // A null selection marks every row
        contentResolver.update(SubsessionModelsColumns.CONTENT_URI, values, null, null);
    }

    /**
     * Second half of the soft delete: collects every flagged id in _id order, then deletes each
     * through executeDeleteSubsessionModel, which queries the row again and checks the flag once
     * more.
     */
    @Override
    public void executeDeleteAllSubsessionModels() {
        final String[] projection = {
                "_id"
        };
        final String selection = "to_be_deleted=1";
        final Cursor cursor = contentResolver.query(SubsessionModelsColumns.CONTENT_URI, projection, selection, null, "_id");
        if (cursor.moveToFirst()) {
            do {
                // The id is read as text and parsed, so a non-numeric _id would throw
                // NumberFormatException.
                final long subsessionModelId = Long.parseLong(cursor.getString(0));
                executeDeleteSubsessionModel(subsessionModelId);
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    @Override
    public void markForDeleteSubsessionModel(long subsessionModelId) {
        final ContentValues values = new ContentValues();
        values.put("to_be_deleted", 1);
        final String selection = "_id=?";
        final String[] selectionArgs = {Long.toString(subsessionModelId)};
        contentResolver.update(SubsessionModelsColumns.CONTENT_URI, values, selection, selectionArgs);
    }

    /**
     * Hard-deletes one subsession model, but only if its row is already flagged to_be_deleted ==
     * 1; an unflagged row is left untouched. The row must exist, because getSubsessionModel
     * returns null for a negative or unknown id and the flag is read from that result.
     */
    @Override
    public void executeDeleteSubsessionModel(long subsessionModelId) {
        final SubsessionModel subsessionModel = getSubsessionModel(subsessionModelId);
        if (subsessionModel.getToBeDeleted() == 1) {
            // 1. Delete SubsessionModel
            final String selection = "_id=?";
            final String[] selectionArgs = {Long.toString(subsessionModelId)};
            contentResolver.delete(SubsessionModelsColumns.CONTENT_URI, selection, selectionArgs);
            // 2. Set subsession_model_id = -2 in the session model subsessions
            {
                final ContentValues value = new ContentValues();
                value.put("subsession_model_id", -2L);
                final String selectionString = "subsession_model_id=?";
                final String[] selectionArray = {Long.toString(subsessionModelId)};
                contentResolver.update(SessionModelSubsessionsColumns.CONTENT_URI, value, selectionString, selectionArray);
            }
            // 3. Set subsession_model_id = -2 in the subsessions
            {
                final ContentValues value = new ContentValues();
                value.put("subsession_model_id", -2L);
                final String selection2 = "subsession_model_id=?";
                final String[] selectionArgs2 = {Long.toString(subsessionModelId)};
                contentResolver.update(SubsessionsColumns.CONTENT_URI, value, selection2, selectionArgs2);
            }
        }
    }

    @Override
    public List<SubsessionModel> getAllSubsessionModels() {
        return getAllSubsessionModels(0);
    }

    @Override
    public List<SubsessionModel> getAllSubsessionModels(int sync_status) {
        String selection = null;
        if (sync_status == 1) {
            selection = "rid=0";
        }
        if (sync_status == 2) {
            selection = "synctime=-1";
        }
        if (sync_status == 3) {
            selection = "rid!=0 and synctime!=-1;";
        }


        final Cursor cursor = getSubsessionModelCursor(null, selection, null, "_id");
        final ArrayList<SubsessionModel> subsessionModels = new ArrayList<SubsessionModel>();

        if (cursor != null) {
            // Sized from the row count so the list does not grow while the rows are copied.
            subsessionModels.ensureCapacity(cursor.getCount());
            if (cursor.moveToFirst()) {
                do {
                    subsessionModels.add(createSubsessionModel(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return subsessionModels;
    }

    @Override
    public List<Long> getAllSubsessionModelIDs(int sync_status, String sortOrder) {
        final String[] projection = {"_id"};

        String selection = null;
        if (sync_status == 1) {
            selection = "rid=0";
        }
        else
        if (sync_status == 2) {
            selection = "synctime=-1";
        }
        else
        if (sync_status == 3) {
            selection = "rid!=0 and synctime!=-1";
        }
        else
        if (sync_status == 4) {
            selection = "to_be_deleted=1";
        }
        else
        if (sync_status == 5) {
            // In SQL a NULL to_be_deleted matches neither 4 nor 5, so such rows show up only with
            // no filter.
            selection = "to_be_deleted!=1";
        }

        final Cursor cursor = getSubsessionModelCursor(projection, selection, null, sortOrder);
        final ArrayList<Long> subsessionModelIds = new ArrayList<Long>();

        if (cursor != null) {
            subsessionModelIds.ensureCapacity(cursor.getCount());
            if (cursor.moveToFirst()) {
                do {
                    subsessionModelIds.add(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return subsessionModelIds;
    }

    @Override
    public SubsessionModel getSubsessionModel(long subsessionModelId) {
        SubsessionModel subsessionModel = null;
        if (subsessionModelId >= 0) {
            Cursor cursor = null;
            try {
                cursor = getSubsessionModelCursor(
                        null,
                        "_id=?",
                        new String[]{ Long.toString(subsessionModelId) },
                        "_id");
                if (cursor != null && cursor.moveToNext()) {
                    subsessionModel = createSubsessionModel(cursor);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return subsessionModel;
    }

    @Override
    public Cursor getSubsessionModelCursor(String selection, String[] selectionArgs, String sortOrder) {
        return getSubsessionModelCursor(null, selection, selectionArgs, sortOrder);
    }

    @Override
    public long getSubsessionModelIdByRid(long subsessionModelRid) {
        long subsessionModelId = -1l;
        if (subsessionModelRid >= 0) {
            final String[] projection = {
                    "_id"
            };
            final String selection = "rid=?";
            final String[] selectionArgs = {Long.toString(subsessionModelRid)};
            final Cursor cursor = getSubsessionModelCursor(projection, selection, selectionArgs, "_id");
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    subsessionModelId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                }
                cursor.close();
            }
        }
        return subsessionModelId;
    }

    @Override
    public long getSubsessionModelRID(long subsessionModelId) {
        final SubsessionModel subsessionModel = getSubsessionModel(subsessionModelId);
        if (subsessionModel == null) {
            return 0;
        }
        else {
            return subsessionModel.getRid();
        }
    }

    @Override
    public boolean checkSubsessionModelNameForDuplicates(String chosenName) {
        if (!chosenName.isEmpty()) {
            final String[] projection = {
                    "_id"
            };
            final String selection = "name=?";
            final String[] selectionArgs = {chosenName};
            final Cursor cursor = getSubsessionModelCursor(projection, selection, selectionArgs, "_id");
            if (cursor != null) {
                final boolean found = cursor.getCount() > 0;
                cursor.close();
                if (found) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public Loader<Cursor> loadSubsessionModelsCursor(Context context) {
        final String[] projection = {
                "_id",

                "rid",

                "name",
                "description",
                "subsession_type",
                "subsession_value_min",
                "subsession_value_max",
                "subsession_value_bis_min",
                "subsession_value_bis_max",
                "duration",

                "status"
        };
        final Loader<Cursor> cursorLoader = new CursorLoader(
                context,
                SubsessionModelsColumns.CONTENT_URI,
                projection,
                null,
                null,
                null);
        return cursorLoader;
    }

    @Override
    public Uri insertSubsessionModel(SubsessionModel session) {
        return contentResolver.insert(
                SubsessionModelsColumns.CONTENT_URI,
                createContentValues(session));
    }

    @Override
    public void updateSubsessionModel(SubsessionModel subsessionModel) {
        final String selection = "_id=?";
        final String[] selectionArgs = {Long.toString(subsessionModel.getId())};
        contentResolver.update(
                SubsessionModelsColumns.CONTENT_URI,
                createContentValues(subsessionModel),
                selection,
                selectionArgs);
    }

    /**
     * Create a ContentValues from a (single) SubsessionModel.
     * @param subsessionModel The subsessionModel
     * @return new ContentValues object.
     */
    private ContentValues createContentValues(SubsessionModel subsessionModel) {
        final ContentValues values = new ContentValues();

        if (subsessionModel.getId() >= 0) {
            values.put("_id", subsessionModel.getId());
        }

        values.put("rid", subsessionModel.getRid());
        values.put("synctime", subsessionModel.getSynctime());

        values.put("name", subsessionModel.getName());
        values.put("description", subsessionModel.getDescription());
        values.put("subsession_type", subsessionModel.getSubsessionType());
        values.put("subsession_value_min", subsessionModel.getSubsessionValueMin());
        values.put("subsession_value_max", subsessionModel.getSubsessionValueMax());
        values.put("subsession_value_bis_min", subsessionModel.getSubsessionValueBisMin());
        values.put("subsession_value_bis_max", subsessionModel.getSubsessionValueBisMax());
        values.put("duration", subsessionModel.getDuration());
        values.put("status", subsessionModel.getStatus());
        values.put("to_be_deleted", subsessionModel.getToBeDeleted());

        return values;
    }

    /**
     * Utility method to query the content provider and initialize the
     * subsession model cursors.
     * @param projection The projection of the cursor
     * @param selection The selection of the cursor
     * @param selectionArgs The selection arguments
     * @param sortOrder The sort order of the cursor
     * @return The cursor containing the queried data.
     */
    private Cursor getSubsessionModelCursor(
            String[] projection,
            String selection,
            String[] selectionArgs,
            String sortOrder) {
        return contentResolver.query(
                SubsessionModelsColumns.CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                sortOrder);
    }

    /**
     * Create an SessionModelSubsession object from a cursor object.
     * @param cursor A cursor containing a set of columns with session model subsession data
     * @return A newly created SessionModelSubsession object.
     */
    @Override
    public SessionModelSubsession createSessionModelSubsession(Cursor cursor) {
        final int idIdx = cursor.getColumnIndexOrThrow("_id");

        final int ridIdx = cursor.getColumnIndexOrThrow("rid");
        final int synctimeIdx = cursor.getColumnIndexOrThrow("synctime");
        final int sessionModelIdIdx = cursor.getColumnIndexOrThrow("session_id");

        final int subsessionModelIdIdx = cursor.getColumnIndexOrThrow("subsession_model_id");
        final int nameIdx = cursor.getColumnIndexOrThrow("name");
        final int descriptionIdx = cursor.getColumnIndexOrThrow("description");
        final int subsessionTypeIdx = cursor.getColumnIndexOrThrow("subsession_type");
        final int subsessionValueMinIdx = cursor.getColumnIndexOrThrow("subsession_value_min");
        final int subsessionValueMaxIdx = cursor.getColumnIndexOrThrow("subsession_value_max");
        final int subsessionValueBisMinIdx = cursor.getColumnIndexOrThrow("subsession_value_bis_min");
        final int subsessionValueBisMaxIdx = cursor.getColumnIndexOrThrow("subsession_value_bis_max");
        final int durationIdx = cursor.getColumnIndexOrThrow("duration");
        final int positionIdx = cursor.getColumnIndexOrThrow("position");
        final int addingIdx = cursor.getColumnIndexOrThrow("adding");
        final int removingIdx = cursor.getColumnIndexOrThrow("removing");

        SessionModelSubsession sessionModelSub = new SessionModelSubsession();

        if (!cursor.isNull(idIdx)) {
            sessionModelSub.setId(cursor.getLong(idIdx));
        }

        if (!cursor.isNull(ridIdx)) {
            sessionModelSub.setRid(cursor.getLong(ridIdx));
        }
        if (!cursor.isNull(synctimeIdx)) {
            sessionModelSub.setSynctime(cursor.getLong(synctimeIdx));
        }
        if (!cursor.isNull(sessionModelIdIdx)) {
            sessionModelSub.setSessionModelId(cursor.getLong(sessionModelIdIdx));
        }

        if (!cursor.isNull(subsessionModelIdIdx)) {
            sessionModelSub.setSubsessionModelId(cursor.getLong(subsessionModelIdIdx));
        }
        if (!cursor.isNull(nameIdx)) {
            sessionModelSub.setName(cursor.getString(nameIdx));
        }
        if (!cursor.isNull(descriptionIdx)) {
            sessionModelSub.setDescription(cursor.getString(descriptionIdx));
        }
        if (!cursor.isNull(subsessionTypeIdx)) {
            sessionModelSub.setSubsessionType(cursor.getInt(subsessionTypeIdx));
        }
        if (!cursor.isNull(subsessionValueMinIdx)) {
            sessionModelSub.setSubsessionValueMin(cursor.getFloat(subsessionValueMinIdx));
        }
        if (!cursor.isNull(subsessionValueMaxIdx)) {
            sessionModelSub.setSubsessionValueMax(cursor.getFloat(subsessionValueMaxIdx));
        }
        if (!cursor.isNull(subsessionValueBisMinIdx)) {
            sessionModelSub.setSubsessionValueBisMin(cursor.getFloat(subsessionValueBisMinIdx));
        }
        if (!cursor.isNull(subsessionValueBisMaxIdx)) {
            sessionModelSub.setSubsessionValueBisMax(cursor.getFloat(subsessionValueBisMaxIdx));
        }
        if (!cursor.isNull(durationIdx)) {
            sessionModelSub.setDuration(cursor.getInt(durationIdx));
        }
        if (!cursor.isNull(positionIdx)) {
            sessionModelSub.setPosition(cursor.getInt(positionIdx));
        }
        if (!cursor.isNull(addingIdx)) {
            sessionModelSub.setAdding(cursor.getInt(addingIdx));
        }
        if (!cursor.isNull(removingIdx)) {
            sessionModelSub.setRemoving(cursor.getInt(removingIdx));
        }
        return sessionModelSub;
    }

    @Override
    public void deleteAllSessionModelSubsessions() {
        contentResolver.delete(SessionModelSubsessionsColumns.CONTENT_URI, null, null);
    }

    @Override
    public void deleteSessionModelSubsession(long sessionModelSubId) {
        contentResolver.delete(SessionModelSubsessionsColumns.CONTENT_URI,
                "_id=?",
                new String[]{Long.toString(sessionModelSubId)});
    }

    @Override
    public void deleteUnlinkedSessionModelSubsessions() {
        contentResolver.delete(SessionModelSubsessionsColumns.CONTENT_URI,
                "session_id=?",
                new String[]{Long.toString(SessionModel.NO_SESSION_MODEL)});
    }

    @Override
    public void deleteSessionModelSubsessionsBySessionModelId(long sessionModelId) {
        contentResolver.delete(SessionModelSubsessionsColumns.CONTENT_URI,
                "session_id=?",
                new String[]{Long.toString(sessionModelId)});
    }

    @Override
    public List<SessionModelSubsession> getAllSessionModelSubsessions() {
        return getAllSessionModelSubsessions(0);
    }

    @Override
    public List<SessionModelSubsession> getAllSessionModelSubsessions(int sync_status) {
        String selection = null;
        if (sync_status == 1) {
            selection = "rid=0";
        }
        if (sync_status == 2) {
            selection = "synctime=-1";
        }
        if (sync_status == 3) {
            selection = "rid!=0 and synctime!=-1;";
        }

        final Cursor cursor = getSessionModelSubsessionCursor(null, selection, null, "_id");
        final ArrayList<SessionModelSubsession> sessionModelSubs = new ArrayList<SessionModelSubsession>();

        if (cursor != null) {
            sessionModelSubs.ensureCapacity(cursor.getCount());
            if (cursor.moveToFirst()) {
                do {
                    sessionModelSubs.add(createSessionModelSubsession(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return sessionModelSubs;
    }

    @Override
    public List<SessionModelSubsession> getSessionModelSubsessions(long sessionModelId) {
        final String selection = "session_id=?";
        final String[] selectionArgs = { Long.toString(sessionModelId) };

        final Cursor cursor = getSessionModelSubsessionCursor(null, selection, selectionArgs, "position");
        final ArrayList<SessionModelSubsession> sessionModelSubs = new ArrayList<SessionModelSubsession>();

        if (cursor != null) {
            sessionModelSubs.ensureCapacity(cursor.getCount());
            if (cursor.moveToFirst()) {
                do {
                    sessionModelSubs.add(createSessionModelSubsession(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return sessionModelSubs;
    }

}
