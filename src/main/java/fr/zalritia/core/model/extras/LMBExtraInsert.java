package fr.zalritia.core.model.extras;

import android.content.ContentValues;

/**
 * Row inserted in a side table after its model is inserted.
 */
public class LMBExtraInsert {
    public final String table;
    public final ContentValues values;

    public LMBExtraInsert(String table, ContentValues values) {
        this.table = table;
        this.values = values;
    }
}
