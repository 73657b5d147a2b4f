package fr.zalritia.core.database.query;

import android.database.DatabaseUtils;

import fr.zalritia.core.model.LMBMetaModel;

import java.util.List;

/**
 * Select of the rows of several keys, given as any objects (numbers or texts):
 * WHERE table.key IN (...).
 */
public class LMBSimpleSelectByObjectIDs<T extends LMBMetaModel> extends LMBSimpleSelectByIds<T> {

    public LMBSimpleSelectByObjectIDs(Class<? extends LMBMetaModel> meta, List<?> ids) {
        super(meta, LMBSimpleSelectById.whereKey(meta, " IN (" + join(ids) + ")"));
    }

    static String join(List<?> ids) {
        StringBuilder sb = new StringBuilder();
        for (Object id : ids) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(id instanceof Number ? id.toString() : DatabaseUtils.sqlEscapeString(String.valueOf(id)));
        }
        return sb.toString();
    }
}
