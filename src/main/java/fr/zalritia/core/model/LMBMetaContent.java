/*
 * Serves as the base for line rows stored in a content table, whose columns come from whatever
 * getMapForPersistency returns rather than from a fixed list. getDBModel and getContentValues both
 * derive from that map, so a subclass that narrows the map also narrows what is written. The row
 * methods write through DatabaseMaster directly and then call the matching on…InDatabase hook.
 */
package fr.zalritia.core.model;

import android.content.ContentValues;
import android.os.Parcel;

import fr.zalritia.core.database.DatabaseMaster;
import fr.zalritia.core.logger.Log_Dev;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Line of a model with content (LMBMetaModelWithContent), kept in the content table
 * (getSqlTableName). Its row is what getMapForPersistency gives, written by insertRowInDatabase,
 * updateRowInDatabase and deleteRowInDatabase.
 */
public abstract class LMBMetaContent extends LMBMetaModel {

    public LMBMetaContent() {
        super();
    }

    public LMBMetaContent(HashMap<String, Object> datas) {
        super(datas);
    }

    public LMBMetaContent(JSONObject json) {
        super(json);
    }

    protected LMBMetaContent(Parcel in) {
        super(in);
    }

    public abstract String getSqlTableName();

    @Override
    public String getSQLTable() {
        return getSqlTableName();
    }

    @Override
    public String[] getDBModel() {
        // The column list follows the map, so a line that has no key yet has no key column.
        return getMapForPersistency().keySet().toArray(new String[0]);
    }

    /**
     * A new map of the line's data, with its key once it has one.
     */
    public Map<String, Object> getMap() {
        Map<String, Object> map = new HashMap<>(datas);
        // The key is included only when it is positive; otherwise it is removed, so a -1 or zero
        // left in datas is never copied into the map.
        if (getKeyValue() > 0) {
            map.put(getKeyName(), getKeyValue());
        } else {
            map.remove(getKeyName());
        }
        return map;
    }

    /**
     * The columns of the line's row and their values.
     */
    public Map<String, Object> getMapForPersistency() {
        return getMap();
    }

    /**
     * The line as sent inside its document's message.
     */
    public Map<String, Object> getSubMapForEDI() {
        return getMapForPersistency();
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        for (Map.Entry<String, Object> entry : getMapForPersistency().entrySet()) {
            // The key is dropped while it is unset, so the insert lets the table assign it.
            if (entry.getKey().equals(getKeyName()) && getKeyValue() <= 0) {
                continue;
            }
            putValue(values, entry.getKey(), entry.getValue());
        }
        return values;
    }

    public void insertRowInDatabase() {
        long id = DatabaseMaster.getInstance().insert(getSqlTableName(), null, getContentValues());
        // The new id is kept only when it is positive; otherwise the failure is logged, the key
        // stays as it was and the hook is not called.
        if (id > 0) {
            setKeyValue(id);
            onRowInsertedInDatabase();
        } else {
            Log_Dev.sql.w(getClass(), "insertRowInDatabase", "Ligne non insérée dans " + getSqlTableName());
        }
    }

    public void updateRowInDatabase() {
        // A line that was never saved is inserted instead of updated, and then only the insert
        // hook runs.
        if (getKeyValue() <= 0) {
            insertRowInDatabase();
            return;
        }
        DatabaseMaster.getInstance().update(getSqlTableName(), getContentValues(), getKeyName() + " = " + getKeyValue());
        onRowUpdatedInDatabase();
    }

    public void deleteRowInDatabase() {
        DatabaseMaster.getInstance().delete(getSqlTableName(), getKeyName() + " = " + getKeyValue());
        onRowDeletedFromDatabase();
    }

    /**
     * These hooks are empty here and are called after each row write.
     */
    protected void onRowInsertedInDatabase() {
    }

    protected void onRowUpdatedInDatabase() {
    }

    protected void onRowDeletedFromDatabase() {
    }
}
