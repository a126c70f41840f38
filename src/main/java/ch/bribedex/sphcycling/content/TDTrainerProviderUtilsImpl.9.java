package ch.bribedex.sphcycling.content;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import ch.bribedex.sphcycling.R;
import ch.bribedex.sphcycling.util.PrefUtils;

import java.util.ArrayList;
import java.util.List;

public class TDTrainerProviderUtilsImpl implements TDTrainerProviderUtils {

    private final ContentResolver contentResolver;

    /**
     * Rows of the given session flagged removing=1, in _id order. The result is empty, never null,
     * when nothing matches or the provider returns no cursor.
     */
    @Override
    public List<SessionModelSubsession> getSessionModelSubsessionsJustRemoved(long sm_id) {
        String selection = "session_id=? and removing=1";
        String[] selection_arg = new String[] {Long.toString(sm_id)};
        Cursor cursor = getSessionModelSubsessionCursor(null, selection, selection_arg, "_id");
        ArrayList<SessionModelSubsession> list = new ArrayList<>();
        if(cursor != null) {
            // Sizes the list once from the row count, so adding rows never grows it.
            list.ensureCapacity(cursor.getCount());
            if (cursor.moveToFirst()) {
                do {
                    SessionModelSubsession sessionModelSub = createSessionModelSubsession(cursor);
                    list.add(sessionModelSub);
                }
                while (cursor.moveToNext());
            }
            cursor.close();
        }
        return list;
    }

    /**
     * Same as getSessionModelSubsessionsJustRemoved but for rows flagged adding=1.
     */
    @Override
    public List<SessionModelSubsession> getSessionModelSubsessionsJustAdded(long sm_id) {
        String selection = "session_id=? and adding=1";
        String[] selection_arg = new String[] {Long.toString(sm_id)};
        Cursor cursor = getSessionModelSubsessionCursor(null, selection, selection_arg, "_id");
        ArrayList<SessionModelSubsession> list = new ArrayList<>();
        if(cursor != null) {
            list.ensureCapacity(cursor.getCount());
            if (cursor.moveToFirst()) {
                do {
                    SessionModelSubsession sessionModelSub = createSessionModelSubsession(cursor);
                    list.add(sessionModelSub);
                }
                while (cursor.moveToNext());
            }
            cursor.close();
        }
        return list;
    }

    @Override
    public List<Long> getAllSessionModelSubsessionsIDs(long sid, String order) {
        String[] projection =new String[]{"_id"};
        String selection;
        String[] selection_arg;
        // Both branches filter on session_id alone. When sid equals NO_SESSION_MODEL, the rows
        // returned are those stored with that marker as their session_id.
        if(sid== SessionModel.NO_SESSION_MODEL){
            selection = "session_id=?";
            selection_arg = new String[] {Long.toString(SessionModel.NO_SESSION_MODEL)};
        } else {
            selection = "session_id=?";
            selection_arg = new String[] {Long.toString(sid)};
        }
        Cursor cursor = getSessionModelSubsessionCursor(projection, selection, selection_arg, order);
        ArrayList<Long> list = new ArrayList<>();
        if(cursor != null) {
            list.ensureCapacity(cursor.getCount());
            if (cursor.moveToFirst()) {
                do {
                    int idColumnIndex = cursor.getColumnIndexOrThrow("_id");
                    long id = cursor.getLong(idColumnIndex);
                    list.add(id);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return list;
    }

    /**
     * Negative ids return null without a query. moveToNext from the cursor's start position reads
     * the first row, and the finally block closes the cursor even if building the object throws.
     */
    @Override
    public SessionModelSubsession getSessionModelSubsession(long id) {
        SessionModelSubsession sessionModelSub = null;
        if(id>=0) {
            Cursor cursor = null;
            try {
                cursor = getSessionModelSubsessionCursor(null, "_id=?",
                        new String[]{Long.toString(id)}, "_id");
                if (cursor != null && cursor.moveToNext()) {
                    sessionModelSub = createSessionModelSubsession(cursor);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return sessionModelSub;
    }

    @Override
    public Cursor getSessionModelSubsessionCursor(String selection, String[] selection_arg, String order) {
        return getSessionModelSubsessionCursor(null, selection, selection_arg, order);
    }

    /**
     * Returns -1 for a negative rid or when no row matches. Only the first match by _id is used.
     */
    @Override
    public long getSessionModelSubsessionIDbyRID(long subModelRID) {
        long id = -1;
        if (subModelRID >= 0) {
            Cursor cursor = null;
            try {
                cursor = getSessionModelSubsessionCursor(new String[]{"_id"},
                        "rid=?", new String[]{Long.toString(subModelRID)},
                        "_id");
                if (cursor != null && cursor.moveToNext()) {
                    id = cursor.getLong(cursor.getColumnIndex("_id"));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return id;
    }

    /**
     * A missing or negative id gives 0 here, while getSessionModelSubsessionIDbyRID uses -1 for
     * "not found".
     */
    @Override
    public long getSessionModelSubsessionRID(long subModelId) {
        long rid = 0;
        SessionModelSubsession subModel = getSessionModelSubsession(subModelId);
        if(subModel!=null) {
            rid = subModel.getRid();
        }
        return rid;
    }

    /**
     * The projection leaves out rid and synctime, so rows from this loader cannot go through
     * createSessionModelSubsession if that reads those columns.
     */
    @Override
    public Loader<Cursor> loadSessionModelSubsessionsCursor(Context appContext) {
        String[] projection = new String[]{
                "_id",
                "session_id",
                "subsession_model_id",
                "name",
                "description",
                "subsession_type",
                "subsession_value_min",
                "subsession_value_max",
                "subsession_value_bis_min",
                "subsession_value_bis_max",
                "duration",
                "position",
                "adding",
                "removing"
        };
        return new CursorLoader(appContext, SessionModelSubsessionsColumns.CONTENT_URI, projection, null, null, null);
    }

    @Override
    public Uri insertSessionModelSubsession(SessionModelSubsession sessionModelSub) {
        return contentResolver.insert(SessionModelSubsessionsColumns.CONTENT_URI,
                createContentValues(sessionModelSub));
    }

    /**
     * If the id matches no row, nothing is updated and no error is raised.
     */
    @Override
    public void updateSessionModelSubsession(SessionModelSubsession sessionModelSub) {
        contentResolver.update(SessionModelSubsessionsColumns.CONTENT_URI,
                createContentValues(sessionModelSub),
                "_id=?",
                new String[]{Long.toString(sessionModelSub.getId())});
    }

    /**
     * As with Equipment, _id is included only when it is zero or more, so inserts with a negative
     * id get a provider-assigned key.
     */
    private ContentValues createContentValues(SessionModelSubsession sessionModelSub) {
        ContentValues values = new ContentValues();
        if(sessionModelSub.getId()>=0){
            values.put("_id", sessionModelSub.getId());
        }
        values.put("rid", sessionModelSub.getRid());
        values.put("synctime", sessionModelSub.getSynctime());
        values.put("session_id", sessionModelSub.getSessionModelId());
        values.put("subsession_model_id", sessionModelSub.getSubsessionModelId());
        values.put("name", sessionModelSub.getName());
        values.put("description", sessionModelSub.getDescription());
        values.put("subsession_type", sessionModelSub.getSubsessionType());
        values.put("subsession_value_min", sessionModelSub.getSubsessionValueMin());
        values.put("subsession_value_max", sessionModelSub.getSubsessionValueMax());
        values.put("subsession_value_bis_min", sessionModelSub.getSubsessionValueBisMin());
        values.put("subsession_value_bis_max", sessionModelSub.getSubsessionValueBisMax());
        values.put("duration", sessionModelSub.getDuration());
        values.put("position", sessionModelSub.getPosition());
        values.put("adding", sessionModelSub.getAdding());
        values.put("removing", sessionModelSub.getRemoving());

        return values;
    }

    private Cursor getSessionModelSubsessionCursor(String[] projection, String selection, String[] selection_arg, String order){
        return contentResolver.query(SessionModelSubsessionsColumns.CONTENT_URI, projection, selection, selection_arg,
                order);
    }

    /**
     * Every column looked up here must be in the cursor's projection, or getColumnIndexOrThrow
     * throws. Cursors from loadEquipmentsCursor leave out rid and synctime, so they cannot be
     * passed here. A NULL column is skipped and leaves the Equipment's own default in place.
     */
    @Override
    public Equipment createEquipment(Cursor cursor) {
        int idColumnIndex = cursor.getColumnIndexOrThrow("_id");
        int ridColumnIndex = cursor.getColumnIndexOrThrow("rid");
        int synctimeColumnIndex = cursor.getColumnIndexOrThrow("synctime");
        int testIndoorIdColumnIndex = cursor.getColumnIndexOrThrow("id_test_indoor");
        int testOutdoorIdColumnIndex = cursor.getColumnIndexOrThrow("id_test_outdoor");
        int dataInsColumnIndex = cursor.getColumnIndexOrThrow("data_ins");
        int dataCalcColumnIndex = cursor.getColumnIndexOrThrow("data_calc");
        int nameColumnIndex = cursor.getColumnIndexOrThrow("name");
        int clothingColumnIndex = cursor.getColumnIndexOrThrow("id_clothing");
        int toolCatIdColumnIndex = cursor.getColumnIndexOrThrow("id_tool_category");
        int toolWeightColumnIndex = cursor.getColumnIndexOrThrow("tool_weight");
        int powerKaColumnIndex = cursor.getColumnIndexOrThrow("power_ka");
        int powerCrColumnIndex = cursor.getColumnIndexOrThrow("power_cr");
        int availableColumnIndex = cursor.getColumnIndexOrThrow("available");
        int defaultChoiceColumnIndex = cursor.getColumnIndexOrThrow("default_choice");
        int wheelCircColumnIndex = cursor.getColumnIndexOrThrow("wheel_circ");


        Equipment e = new Equipment();
        if(!cursor.isNull(idColumnIndex)) {
            e.setId(cursor.getLong(idColumnIndex));
        }
        if(!cursor.isNull(ridColumnIndex)) {
            e.setRid(cursor.getLong(ridColumnIndex));
        }
        if(!cursor.isNull(synctimeColumnIndex)) {
            e.setSyncTime(cursor.getLong(synctimeColumnIndex));
        }
        if(!cursor.isNull(testIndoorIdColumnIndex)) {
            e.setTestIndoorId(cursor.getLong(testIndoorIdColumnIndex));
        }
        if(!cursor.isNull(testOutdoorIdColumnIndex)) {
            e.setTestOutdoorId(cursor.getLong(testOutdoorIdColumnIndex));
        }
        if(!cursor.isNull(dataInsColumnIndex)) {
            e.setDataIns(cursor.getLong(dataInsColumnIndex));
        }
        if(!cursor.isNull(dataCalcColumnIndex)) {
            e.setDataCalc(cursor.getLong(dataCalcColumnIndex));
        }
        if(!cursor.isNull(nameColumnIndex)) {
            e.setName(cursor.getString(nameColumnIndex));
        }
        if(!cursor.isNull(clothingColumnIndex)) {
            e.setClothingId(cursor.getInt(clothingColumnIndex));
        }
        if(!cursor.isNull(toolCatIdColumnIndex)) {
            e.setToolCategoryId(cursor.getInt(toolCatIdColumnIndex));
        }
        if(!cursor.isNull(toolWeightColumnIndex)) {
            e.setToolWeight(cursor.getFloat(toolWeightColumnIndex));
        }
        if(!cursor.isNull(powerKaColumnIndex)) {
            e.setKa(cursor.getFloat(powerKaColumnIndex));
        }
        if(!cursor.isNull(powerCrColumnIndex)) {
            e.setCr(cursor.getFloat(powerCrColumnIndex));
        }
        if(!cursor.isNull(availableColumnIndex)) {
            e.setAvailable(cursor.getInt(availableColumnIndex));
        }
        if(!cursor.isNull(defaultChoiceColumnIndex)) {
            e.setDefaultChoice(cursor.getInt(defaultChoiceColumnIndex));
        }
        if(!cursor.isNull(wheelCircColumnIndex)) {
            e.setWheelCirc(cursor.getFloat(wheelCircColumnIndex));
        }


        return e;
    }

    /**
     * No selection is used, so rows marked removed (available=-2) are counted too.
     */
    @Override
    public int getEquipmentQuantity() {
        Cursor cursor = getEquipmentCursor(null, null, null, "_id");
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Override
    public List<Equipment> getAllEquipments() {
        return getAllEquipments(0);
    }

    /**
     * 1 selects rows with rid=0, 2 rows with synctime=-1, and 3 rows that have both set. Any other
     * value, including the 0 used by getAllEquipments(), selects every row. The checks are
     * exclusive because sync_status holds a single value.
     */
    @Override
    public List<Equipment> getAllEquipments(int sync_status) {
        String selection = null;
        if (sync_status == 1) {
            selection = "rid=0";
        }
        if (sync_status == 2) {
            selection = "synctime=-1";
        }
        if (sync_status == 3) {
            selection = "rid!=0 and synctime!=-1";
        }
        Cursor cursor = getEquipmentCursor(null, selection, null, "_id");
        ArrayList<Equipment> list = new ArrayList<>();
        if(cursor != null) {
            list.ensureCapacity(cursor.getCount());
            if (cursor.moveToFirst()) {
                do {
                    Equipment e = createEquipment(cursor);
                    list.add(e);
                }
                while (cursor.moveToNext());
            }
            cursor.close();
        }
        return list;
    }

    /**
     * 1 selects available=2. 2 selects available=1 with an indoor test id set and no outdoor one
     * (-1). 3 selects the default choice. Any other value returns every row.
     */
    @Override
    public List<Equipment> getAllEquipmentsByType(int type_filter) {
        String selection = null;
        String[] selection_arg = null;
        switch(type_filter){
            case 1:
                selection = "available=?";
                selection_arg = new String[]{Integer.toString(2)};
                break;
            case 2:
                selection = "available=? AND id_test_indoor!=? AND id_test_outdoor=?";
                selection_arg = new String[]{Integer.toString(1),
                        Long.toString(-1L),
                        Long.toString(-1L)};
                break;
            case 3:
                selection = "default_choice=?";
                selection_arg = new String[]{Integer.toString(1)};
                break;
            default:
                break;
        }
        Cursor cursor = getEquipmentCursor(null, selection, selection_arg, "_id");
        ArrayList<Equipment> list = new ArrayList<>();
        if(cursor != null) {
            list.ensureCapacity(cursor.getCount());
            if (cursor.moveToFirst()) {
                do {
                    Equipment e = createEquipment(cursor);
                    list.add(e);
                }
                while (cursor.moveToNext());
            }
            cursor.close();
        }
        return list;
    }

    /**
     * Same sync filters as getAllEquipments, plus 4 for rows marked removed (available=-2) and 5
     * for all others. The order string is passed to the provider unchanged, and null leaves the
     * order to the provider.
     */
    @Override
    public List<Long> getAllEquipmentIDs(int sync_status, String order) {
        String selection = null;
        if (sync_status == 1) {
            selection = "rid=0";
        } else if (sync_status == 2) {
            selection = "synctime=-1";
        } else if (sync_status == 3) {
            selection = "rid!=0 and synctime!=-1";
        } else if(sync_status == 4){
            selection = "available=-2";
        } else if(sync_status == 5){
            selection = "available!=-2";
        }
        Cursor cursor = getEquipmentCursor(new String[]{"_id"}, selection, null, order);
        ArrayList<Long> list = new ArrayList<>();
        if(cursor != null) {
            list.ensureCapacity(cursor.getCount());
            if (cursor.moveToFirst()) {
                do {
                    list.add(cursor.getLong(cursor.getColumnIndex("_id")));
                }
                while (cursor.moveToNext());
            }
            cursor.close();
        }
        return list;
    }

    /**
     * Selects rows where either test id is -3.
     */
    @Override
    public List<Equipment> getOrphanedEquipments() {
        String selection = "id_test_indoor=? OR id_test_outdoor=?";
        String[] selection_arg = {Long.toString(-3L),
                Long.toString(-3L)};
        Cursor cursor = getEquipmentCursor(null, selection, selection_arg, "_id");
        ArrayList<Equipment> list = new ArrayList<>();
        if(cursor != null) {
            list.ensureCapacity(cursor.getCount());
            if (cursor.moveToFirst()) {
                do {
                    Equipment e = createEquipment(cursor);
                    list.add(e);
                }
                while (cursor.moveToNext());
            }
            cursor.close();
        }
        return list;
    }

    @Override
    public Equipment getEquipment(long id) {
        Equipment equipment = null;
        if(id>=0) {
            Cursor cursor = null;
            try {
                cursor = getEquipmentCursor(null, "_id=?",
                        new String[]{Long.toString(id)}, "_id");
                if (cursor != null && cursor.moveToNext()) {
                    equipment = createEquipment(cursor);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return equipment;
    }

    /**
     * If several rows have default_choice=1, the one with the lowest _id wins. Returns null when
     * none is flagged.
     */
    @Override
    public Equipment getEquipmentDefaultChoice(){
        Equipment e = null;
        String selection = "default_choice=1";
        Cursor c = getEquipmentCursor(null, selection, null, "_id");
        if(c!=null) {
            if (c.moveToFirst()) {
                e = createEquipment(c);
            }
            c.close();
        }
        return e;
    }

    /**
     * Builds an Equipment that is never stored. Id -2 is below zero, so createContentValues would
     * leave _id out if it were written. The wheel circumference comes from preferences, with
     * 2104.0f used when no value is saved.
     */
    @Override
    public Equipment getTemporaryDefaultEquipment(Context context) {
        Equipment equipment = new Equipment();
        equipment.setId(-2L);
        equipment.setKa(0.132165f);
        equipment.setCr(0.022262f);
        equipment.setToolWeight(10);
        equipment.setWheelCirc(PrefUtils.getFloat(context,
                R.string.wheel_size_key,
                2104.0f));
        return equipment;
    }

    @Override
    public Cursor getEquipmentCursor(String selection, String[] selection_arg, String order) {
        return getEquipmentCursor(null, selection, selection_arg, order);
    }

    /**
     * Maps a remote id to a local _id. -1 maps to -2, the id given by
     * getTemporaryDefaultEquipment, and getEquipmentRid reverses this. Any other negative rid, or
     * a rid with no row, gives -1.
     */
    @Override
    public long getEquipmentIdByRid(long rid) {
        long id = -1;
        if(rid == -1L) {
            // The remote id -1 stands for the temporary default equipment
            return -2L;
        } else if (rid >= 0) {
            String[] projection = new String[]{"_id"};
            String selection = "rid=?";
            String[] selection_arg = {Long.toString(rid)};
            Cursor c = getEquipmentCursor(projection, selection, selection_arg, "_id");
            if (c != null) {
                if (c.moveToFirst()) {
                    id = c.getLong(c.getColumnIndexOrThrow("_id"));
                }
                c.close();
            }
        }
        return id;
    }

    /**
     * Inverse of getEquipmentIdByRid for -2. A missing row gives 0, not -1, so callers cannot tell
     * it apart from a stored row whose rid is 0.
     */
    @Override
    public long getEquipmentRid(long id) {
        long rid;
        if (id == -2L) {
            rid = -1L;
        } else {
            Equipment equipment = getEquipment(id);
            if (equipment == null) {
                rid = 0;
            } else {
                rid = equipment.getRid();
            }
        }
        return rid;
    }

    @Override
    public Loader<Cursor> loadEquipmentsCursor(Context appContext) {

        String[] projection = new String[]{
                "_id",
                "id_test_indoor",
                "id_test_outdoor",
                "data_ins",
                "data_calc",
                "name",
                "id_clothing",
                "id_tool_category",
                "tool_weight",
                "power_ka",
                "power_cr",
                "available",
                "default_choice",
                "wheel_circ"

        };

        return new CursorLoader(appContext, EquipmentsColumns.CONTENT_URI, projection, null, null, null);
    }

    @Override
    public Uri insertEquipment(Equipment equipment) {
        return contentResolver.insert(EquipmentsColumns.CONTENT_URI,
                createContentValues(equipment));
    }

    /**
     * The row is matched on getId(). A negative id matches no row.
     */
    @Override
    public void updateEquipment(Equipment equipment) {

        contentResolver.update(EquipmentsColumns.CONTENT_URI,
                createContentValues(equipment),
                "_id=?",
                new String[]{Long.toString(equipment.getId())});
    }

    /**
     * The id must name a stored row, since the result of getEquipment is used without a check.
     * Clearing default_choice keeps getEquipmentDefaultChoice from returning a removed equipment.
     */
    @Override
    public void removeEquipment( long equipment_id) {
        Equipment equipment = getEquipment(equipment_id);
        // Marks the equipment as not available instead of deleting the row
        equipment.setAvailable(-2);
        equipment.setDefaultChoice(0);
        updateEquipment(equipment);
    }

    /**
     * Only rows with available=0 qualify. Ordering by _id makes the lowest id the one removed, and
     * at most one row is deleted per call.
     */
    @Override
    public void deleteAnEmptyEquipment(){
        // Deletes the first empty equipment found
        String[] projection = new String[]{"_id"};
        String selection = "available=?";
        String[] selection_arg = {Integer.toString(0)};
        Cursor c = getEquipmentCursor(projection, selection, selection_arg, "_id");
        if(c != null) {
            if (c.moveToFirst()) {
                long id = c.getLong(c.getColumnIndexOrThrow("_id"));
                contentResolver.delete(EquipmentsColumns.CONTENT_URI,
                        "_id=?", new String[]{Long.toString(id)});
            }
            c.close();
        }
    }

    /**
     * _id is written only when it is zero or more. A negative id lets the provider assign one on
     * insert. On update, the row is still matched through the "_id=?" argument.
     */
    private ContentValues createContentValues(Equipment e) {
        ContentValues values = new ContentValues();

        if(e.getId() >= 0L) {
            values.put("_id", e.getId());
        }
        values.put("rid", e.getRid());
        values.put("synctime", e.getSyncTime());
        values.put("id_test_indoor", e.getTestIndoorId());
        values.put("id_test_outdoor", e.getTestOutdoorId());
        values.put("data_ins", e.getDataIns());
        values.put("data_calc", e.getDataCalc());
        values.put("name", e.getName());
        values.put("id_clothing", e.getClothingId());
        values.put("id_tool_category", e.getToolCategoryId());
        values.put("tool_weight", e.getToolWeight());
        values.put("power_ka", e.getKa());
        values.put("power_cr", e.getCr());
        values.put("available", e.getAvailable());
        values.put("default_choice", e.getDefaultChoice());
        values.put("wheel_circ", e.getWheelCirc());

        return values;
    }
}
