/*
 * Builds the WHERE clause that selects one row by its uuid and hands it to LMBSimpleSelect.
 */
package fr.zalritia.core.database.query;

import android.database.DatabaseUtils;

import fr.zalritia.core.model.LMBMetaModel;
import fr.zalritia.core.model.WithLmUuid;

/**
 * Select of the row of one uuid: WHERE table.uuid_col = 'uuid' (the model's getUuidCol).
 */
public class LMBSimpleSelectByUuid<T extends LMBMetaModel> extends LMBSimpleSelect<T> {

    public LMBSimpleSelectByUuid(Class<? extends LMBMetaModel> meta, String uuid) {
        super(meta, whereUuid(meta, uuid));
    }

    /**
     * Returns null when the model class cannot be instantiated. A model not implementing
     * WithLmUuid falls back to the WithLmUuid.UUID_LM column. The uuid is quoted with
     * sqlEscapeString, and a null uuid becomes the text 'null'.
     */
    private static String whereUuid(Class<? extends LMBMetaModel> meta, String uuid) {
        LMBMetaModel model = LMBQuery.instantiate(meta);
        if (model == null) {
            return null;
        }
        String col = model instanceof WithLmUuid ? ((WithLmUuid) model).getUuidCol() : WithLmUuid.UUID_LM;
        return model.getSQLTable() + "." + col + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(uuid));
    }
}
