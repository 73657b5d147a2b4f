/*
 * Base for every table-backed model: all column values live in one map, datas, and a second map
 * holds values that are never written. Typed getters convert values as they are read. setData
 * sends the key column to setKeyValue, so a key set that way is stored as a long under the name
 * getKeyName finds. save inserts or updates through QueryExecutor, and send queues an LMBEvent for
 * the model. writeToParcel and the Parcel constructor carry the map in the same order. setToList
 * builds models from query rows, and MetaModelCache keeps found models per class and id.
 */
package fr.zalritia.core.model;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.core.LMBUUID;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBQuery;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.extras.LMBExtraDelete;
import fr.zalritia.core.model.extras.LMBExtraInsert;
import fr.zalritia.core.model.extras.LMBExtraSelect;
import fr.zalritia.core.model.extras.LMBExtraUpdate;
import fr.zalritia.core.utils.GetterUtil;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base of every model kept in a table: its columns (getDBModel) live in one data map, read back by
 * getDataAs*, written by save (insert when the key is not set yet, update otherwise) and sent to the
 * back office as an event (send).
 */
public abstract class LMBMetaModel implements LMBCrud, LMBEventMaker, Parcelable {

    /**
     * This map holds the column values by name, including the key; it is what gets written to the
     * table, sent, parcelled and turned into JSON.
     */
    protected HashMap<String, Object> datas = new HashMap<>();
    /** Values kept with the model but never written to its table. */
    protected HashMap<String, Object> volatileDatas = new HashMap<>();
    /**
     * This flag defaults to true and is written to and read from the parcel after the map.
     */
    protected boolean datasMustBeEdited = true;

    public LMBMetaModel() {
    }

    public LMBMetaModel(HashMap<String, Object> datas) {
        setDatas(datas);
    }

    public LMBMetaModel(JSONObject json) {
        // JSONObject.NULL becomes null, and each key goes through setData, so a key column in the
        // JSON is turned into a long key.
        if (json != null) {
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = json.opt(key);
                setData(key, value == JSONObject.NULL ? null : value);
            }
        }
    }

    protected LMBMetaModel(Parcel in) {
        // Reads back exactly what writeToParcel writes: the count, then for each entry the key, a
        // kind tag (1 for a JSON object, 2 for a JSON array, 0 for anything else) and the value,
        // and finally the flag. Keys go straight into datas without passing through setData.
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            String key = in.readString();
            int kind = in.readInt();
            Object value;
            if (kind == 1) {
                value = GetterUtil.getJson(in.readString());
            } else if (kind == 2) {
                value = GetterUtil.getJsonArray(in.readString());
            } else {
                value = in.readValue(getClass().getClassLoader());
            }
            datas.put(key, value);
        }
        datasMustBeEdited = in.readInt() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(datas.size());
        for (Map.Entry<String, Object> entry : datas.entrySet()) {
            dest.writeString(entry.getKey());
            Object value = entry.getValue();
            // JSON values are written as text with a tag, and the reader parses them back into
            // JSON.
            if (value instanceof JSONObject) {
                dest.writeInt(1);
                dest.writeString(value.toString());
            } else if (value instanceof JSONArray) {
                dest.writeInt(2);
                dest.writeString(value.toString());
            } else {
                dest.writeInt(0);
                // Values that Parcel.writeValue cannot take are written as their text, so they
                // come back as a String.
                if (value == null || value instanceof Parcelable || value instanceof Serializable || value instanceof CharSequence) {
                    dest.writeValue(value);
                } else {
                    dest.writeValue(value.toString());
                }
            }
        }
        // The flag is written last, which matches the order in which the constructor reads it.
        dest.writeInt(datasMustBeEdited ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /*
     *  Table description
     */

    @Override
    public abstract String getSQLTable();

    @Override
    public String getKeyName() {
        // The key column is the class's PRIMARY constant (searched up the class hierarchy).
        for (Class<?> c = getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field field = c.getDeclaredField("PRIMARY");
                // A PRIMARY field that is not static or not a String is skipped, and the search
                // moves on to the superclass; for example LMBFavoris gives id_article.
                if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) && field.getType() == String.class) {
                    field.setAccessible(true);
                    return (String) field.get(null);
                }
            } catch (NoSuchFieldException ignored) {
            } catch (Exception e) {
                // Any other failure, such as refused access, stops the search and falls back to
                // "id".
                break;
            }
        }
        // This is the fallback when no class up the chain to Object declares a usable PRIMARY.
        return "id";
    }

    @Override
    public abstract String[] getDBModel();

    public String getEvtModelName() {
        return getSQLTable();
    }

    /*
     *  Data map
     */

    public Object getData(String key) {
        // datas wins when both maps hold the key, and containsKey means a null stored in datas is
        // returned as null rather than falling through to volatileDatas.
        if (datas.containsKey(key)) {
            return datas.get(key);
        }
        return volatileDatas.get(key);
    }

    public Object getData(String key, Object defaultValue) {
        // The default replaces null whether the key is absent or stored as null.
        Object value = getData(key);
        return value == null ? defaultValue : value;
    }

    public boolean hasData(String key) {
        return datas.containsKey(key) || volatileDatas.containsKey(key);
    }

    public String getDataAsString(String key) {
        return GetterUtil.getString(getData(key));
    }

    public String getDataAsString(String key, String defaultValue) {
        return GetterUtil.getString(getData(key), defaultValue);
    }

    public int getDataAsInt(String key) {
        return GetterUtil.getInt(getData(key));
    }

    public int getDataAsInt(String key, int defaultValue) {
        return GetterUtil.getInt(getData(key), defaultValue);
    }

    public long getDataAsLong(String key) {
        return GetterUtil.getLong(getData(key));
    }

    public long getDataAsLong(String key, long defaultValue) {
        return GetterUtil.getLong(getData(key), defaultValue);
    }

    public BigDecimal getDataAsBigDecimal(String key) {
        return GetterUtil.getBigDecimal(getData(key));
    }

    public BigDecimal getDataAsBigDecimal(String key, BigDecimal defaultValue) {
        return GetterUtil.getBigDecimal(getData(key), defaultValue);
    }

    public Boolean getDataAsBoolean(String key) {
        // The result is null only when there is no value; otherwise GetterUtil decides what counts
        // as true.
        Object value = getData(key);
        return value == null ? null : GetterUtil.getBoolean(value);
    }

    public boolean getDataAsBoolean(String key, boolean defaultValue) {
        return GetterUtil.getBoolean(getData(key), defaultValue);
    }

    public LMBMetaModel setData(String key, Object value) {
        if (key == null) {
            return this;
        }
        // The key column is not stored as given: it is converted with GetterUtil.getLong (default
        // 0) and stored through setKeyValue, so "42" becomes 42L.
        if (key.equals(getKeyName())) {
            setKeyValue(GetterUtil.getLong(value, 0L));
            return this;
        }
        datas.put(key, value);
        return this;
    }

    /**
     * Keeps a value with the model without writing it to the table.
     */
    public void setDataVolatile(String key, Object value) {
        volatileDatas.put(key, value);
    }

    public Object getDataVolatile(String key) {
        return volatileDatas.get(key);
    }

    public boolean hasDataVolatile(String key) {
        return volatileDatas.containsKey(key);
    }

    /**
     * Takes the column's value back from the model's row in the table (when the model has one).
     */
    public void retrieveData(String col) {
        // This only runs for saved models; the value read replaces the column in datas, or
        // replaces the key if col is the key column.
        if (getKeyValue() > 0) {
            setData(col, QueryExecutor.rawSelectValue("SELECT " + col + " FROM " + getSQLTable() + " WHERE " + getKeyName() + " = " + getKeyValue()));
        }
    }

    public void setDatas(HashMap<String, Object> values) {
        if (values == null) {
            return;
        }
        // Entries go through setData one by one, so the key column is converted; a null map
        // changes nothing.
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            setData(entry.getKey(), entry.getValue());
        }
    }

    public HashMap<String, Object> getAllDatas() {
        // This returns the live map, not a copy, so writes made through it bypass setData.
        return datas;
    }

    public void removeData(String key) {
        // The key is removed from both maps, so hasData returns false afterwards.
        datas.remove(key);
        volatileDatas.remove(key);
    }

    public void clearData() {
        datas.clear();
        volatileDatas.clear();
    }

    public boolean isDatasMustBeEdited() {
        return datasMustBeEdited;
    }

    public void setDatasMustBeEdited(boolean datasMustBeEdited) {
        this.datasMustBeEdited = datasMustBeEdited;
    }

    /*
     *  Key
     */

    @Override
    public long getKeyValue() {
        // The result is -1 when no key is stored, and save, getContentValues and the row methods
        // treat zero or less as not saved.
        return GetterUtil.getLong(datas.get(getKeyName()), -1L);
    }

    @Override
    public void setKeyValue(long newId) {
        if (getKeyName() != null) {
            datas.put(getKeyName(), newId);
        }
    }

    /** The uuid held in the data (the uuid column); "" when it has none yet. */
    public String getLmUuidFromData() {
        return this instanceof WithLmUuid ? getDataAsString(((WithLmUuid) this).getUuidCol()) : "";
    }

    /** Keeps a new uuid in the data, and in the row when it is already saved. */
    public void saveLmUuidToDB(String uuidLm) {
        if (this instanceof WithLmUuid) {
            String col = ((WithLmUuid) this).getUuidCol();
            // The uuid is always kept in the data; the row is touched only when the model already
            // has a positive key, and then only that column is updated.
            setData(col, uuidLm);
            if (getKeyValue() > 0) {
                ContentValues values = new ContentValues();
                values.put(col, uuidLm);
                fr.zalritia.core.database.DatabaseMaster.getInstance().update(getSQLTable(), values, getKeyName() + " = " + getKeyValue());
            }
        }
    }

    public String getLmUuid() {
        if (this instanceof WithLmUuid) {
            String uuid = getDataAsString(((WithLmUuid) this).getUuidCol());
            if (!uuid.isEmpty()) {
                return uuid;
            }
            // When the column is empty, LMBUUID.generateUUID supplies the value, and this method
            // itself writes nothing to datas.
            return LMBUUID.generateUUID((WithLmUuid) this);
        }
        // A model that does not implement WithLmUuid has no uuid, so the result is "".
        return "";
    }

    /*
     *  Database
     */

    /**
     * Columns of getDBModel found in the data map; the key is left out while it is not set, so that
     * the table gives it.
     */
    @Override
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        for (String col : getDBModel()) {
            if (col.equals(getKeyName()) && getKeyValue() <= 0) {
                continue;
            }
            // A column missing from datas is left out rather than written as null, so an update
            // only touches the columns the model holds, while a column stored as null is written
            // as NULL.
            if (!datas.containsKey(col)) {
                continue;
            }
            putValue(values, col, datas.get(col));
        }
        if (getKeyName() != null && getKeyValue() > 0 && !values.containsKey(getKeyName())) {
            values.put(getKeyName(), getKeyValue()); // a key that getDBModel leaves out (vendeurs)
        }
        return values;
    }

    /**
     * Each Java type maps to the matching ContentValues put: Boolean becomes 1 or 0, BigDecimal
     * becomes plain text (1E+2 gives "100"), and anything else is stored as its toString.
     */
    public static void putValue(ContentValues values, String col, Object value) {
        if (value == null || value == JSONObject.NULL) {
            values.putNull(col);
        } else if (value instanceof Long) {
            values.put(col, (Long) value);
        } else if (value instanceof Integer) {
            values.put(col, (Integer) value);
        } else if (value instanceof Short) {
            values.put(col, (Short) value);
        } else if (value instanceof Byte) {
            values.put(col, (Byte) value);
        } else if (value instanceof Double) {
            values.put(col, (Double) value);
        } else if (value instanceof Float) {
            values.put(col, (Float) value);
        } else if (value instanceof Boolean) {
            values.put(col, ((Boolean) value) ? 1 : 0);
        } else if (value instanceof byte[]) {
            values.put(col, (byte[]) value);
        } else if (value instanceof BigDecimal) {
            values.put(col, ((BigDecimal) value).toPlainString());
        } else {
            values.put(col, value.toString());
        }
    }

    /**
     * Inserts the model when its key is not set (CREATE), updates it otherwise (UPDATE). A keyed
     * model that has no row yet (one the back office sends with its id) is inserted under its key.
     */
    @Override
    public LMBEvent.Type save(boolean forceSave) {
        if (getKeyValue() <= 0) {
            getLmUuid(); // a new row is written with its uuid
            long id = QueryExecutor.insert(this);
            // A failed insert returns null, which send treats as nothing to queue.
            return id > 0 ? LMBEvent.Type.CREATE : null;
        }
        int nb = QueryExecutor.update(this, true);
        if (nb <= 0) {
            // The result is null when this insert also fails.
            return QueryExecutor.insert(this) > 0 ? LMBEvent.Type.CREATE : null;
        }
        return LMBEvent.Type.UPDATE;
    }

    /**
     * Queues the event of this model for the back office.
     */
    public void send(LMBEvent.Type type) {
        // A null type, which comes from a failed save, queues no event, so saveAndSend can pass
        // save's result straight through.
        if (type == null) {
            return;
        }
        new LMBEvent(type, this).save();
    }

    public void send() {
        // This sends the model as UPDATE without saving it first.
        send(LMBEvent.Type.UPDATE);
    }

    public LMBEvent.Type saveAndSend() {
        LMBEvent.Type type = save();
        send(type);
        return type;
    }

    public LMBEvent.Type saveAndSend(boolean forceSave) {
        // The event type follows the save: CREATE after an insert, UPDATE after an update, and
        // nothing when the save failed.
        LMBEvent.Type type = save(forceSave);
        send(type);
        return type;
    }

    public void delete() {
        QueryExecutor.delete(this);
    }

    /**
     * These are empty here, and an overriding class can react to the persistence step.
     */
    @Override
    public void onUpdated(boolean needRefreshList) {
    }

    @Override
    public void onDeleted() {
    }

    @Override
    public void onSaved(long newId) {
    }

    /**
     * Called on each model built from database rows with withForeignKey.
     */
    public void onLoadedFromDatabase() {
    }

    @Override
    public List<LMBExtraSelect> getExtraSelects() {
        // Each call returns a new empty list, so a caller can change it without touching other
        // models.
        return new ArrayList<>(0);
    }

    @Override
    public List<LMBExtraInsert> getExtraInserts() {
        return new ArrayList<>(0);
    }

    @Override
    public List<LMBExtraUpdate> getExtraUpdates() {
        return new ArrayList<>(0);
    }

    @Override
    public List<LMBExtraDelete> getExtraDeletes() {
        return new ArrayList<>(0);
    }

    /*
     *  Events
     */

    @Override
    public String getRefLmb() {
        // The key is returned as text, which is "-1" for a model that is not saved yet.
        return String.valueOf(getKeyValue());
    }

    /**
     * The columns of getDBModel with their values.
     */
    @Override
    public Map<String, Object> getParams() {
        Map<String, Object> params = new HashMap<>();
        // Only columns present in datas are sent: an absent column is left out, and a null one is
        // sent as JSONObject.NULL.
        for (String col : getDBModel()) {
            if (datas.containsKey(col)) {
                Object value = datas.get(col);
                // an enum (a sale's status) goes as its text, as in the row: JSON would drop it
                params.put(col, value == null ? JSONObject.NULL : value instanceof Enum ? value.toString() : value);
            }
        }
        return params;
    }

    @Override
    public Map<String, Object> getMapForEDI() {
        return getParams();
    }

    @Override
    public int getIdRefType() {
        return 0;
    }

    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> entry : datas.entrySet()) {
            try {
                // Every entry of datas is included, key too, with null written as JSONObject.NULL;
                // an entry that JSONObject.put refuses, such as a non-finite double, is skipped.
                json.put(entry.getKey(), entry.getValue() == null ? JSONObject.NULL : entry.getValue());
            } catch (Exception ignored) {
            }
        }
        return json;
    }

    /**
     * Builds one model of the class per row.
     */
    @SuppressWarnings("unchecked")
    public static <T extends LMBMetaModel> List<T> setToList(Class<? extends LMBMetaModel> metaModelClass, List<HashMap<String, Object>> rows) {
        // This variant never calls onLoadedFromDatabase.
        return setToList(metaModelClass, rows, false);
    }

    public static <T extends LMBMetaModel> List<T> setToList(Class<? extends LMBMetaModel> metaModelClass, List<HashMap<String, Object>> rows, boolean withForeignKey) {
        List<T> list = new ArrayList<>(rows.size());
        for (HashMap<String, Object> row : rows) {
            T model = (T) LMBQuery.instantiate(metaModelClass);
            // A row whose class cannot be instantiated is skipped, so the list may be shorter than
            // the rows given.
            if (model == null) {
                continue;
            }
            model.setDatas(row);
            if (withForeignKey) {
                // This hook runs only after every column of the row has been set.
                model.onLoadedFromDatabase();
            }
            list.add(model);
        }
        return list;
    }

    /** One model of the class built from one row. */
    @SuppressWarnings("unchecked")
    public static <T extends LMBMetaModel> T setToModel(Class<? extends LMBMetaModel> metaModelClass, HashMap<String, Object> row, boolean withForeignKey) {
        List<HashMap<String, Object>> rows = new ArrayList<>();
        rows.add(row);
        List<T> list = setToList(metaModelClass, rows, withForeignKey);
        // The result is null when the class cannot be instantiated.
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The runtime classes must be the same, so a subclass instance never equals an instance of
        // its parent class.
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        long key = getKeyValue();
        // Unsaved models (key zero or less) equal only themselves, so two new models that both
        // have key -1 are different.
        return key > 0 && key == ((LMBMetaModel) obj).getKeyValue();
    }

    @Override
    public int hashCode() {
        long key = getKeyValue();
        // This matches equals: saved models hash from their key and class, and unsaved ones by
        // identity, so a model's hash changes once it gets its key.
        return key > 0 ? (int) (key ^ (key >>> 32)) + getClass().hashCode() : System.identityHashCode(this);
    }

    /**
     * Models read by id once and kept, for tables that rarely change (currencies, sellers).
     */
    public static class MetaModelCache {
        /**
         * The cache holds one map per class, keyed in turn by id; both levels are synchronised
         * maps, and entries stay until clear is called.
         */
        private static final Map<Class<?>, Map<Long, LMBMetaModel>> CACHE = Collections.synchronizedMap(new HashMap<>());

        @SuppressWarnings("unchecked")
        public static <T extends LMBMetaModel> T getByID(Class<T> metaModelClass, long id) {
            Map<Long, LMBMetaModel> byId = CACHE.get(metaModelClass);
            if (byId == null) {
                byId = Collections.synchronizedMap(new HashMap<>());
                CACHE.put(metaModelClass, byId);
            }
            LMBMetaModel model = byId.get(id);
            // Only models that are found get stored, so an id that is not found is looked up again
            // on every call, logs a warning and returns null.
            if (model == null) {
                model = UIFront.getById(metaModelClass, id);
                if (model != null) {
                    byId.put(id, model);
                } else {
                    Log_Dev.general.w(MetaModelCache.class, "getByID", metaModelClass.getSimpleName() + " " + id + " introuvable");
                }
            }
            // The cached instance is shared, so changes made to it are seen by every later caller
            // until clear.
            return (T) model;
        }

        public static void clear() {
            // This empties the cache for every class at once.
            CACHE.clear();
        }
    }
}
