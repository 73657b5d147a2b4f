package fr.zalritia.core.model.extras;

import android.content.ContentValues;

/**
 * Row written in a side table when its model is updated. With a content that already has a key,
 * the row of that key is updated (inserted when it is gone); otherwise the values are inserted
 * and the content gets the new key.
 */
public class LMBExtraUpdate {
    public final String table;
    public final ContentValues values;
    public final String keyName;
    public final long keyValue;
    public final LMBExtraContent content;

    public LMBExtraUpdate(String table, ContentValues values, String keyName, long keyValue) {
        this(table, values, keyName, keyValue, null);
    }

    public LMBExtraUpdate(String table, ContentValues values, String keyName, long keyValue, LMBExtraContent content) {
        this.table = table;
        this.values = values;
        this.keyName = keyName;
        this.keyValue = keyValue;
        this.content = content;
    }
}
