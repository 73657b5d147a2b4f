package fr.zalritia.core.database.query;

import fr.zalritia.core.model.LMBMetaModel;

import java.util.List;

/**
 * Select of the rows of several ids: WHERE table.key IN (...).
 */
public class LMBSimpleSelectByIds<T extends LMBMetaModel> extends LMBSimpleSelect<T> {

    public LMBSimpleSelectByIds(Class<? extends T> meta, List<Long> ids) {
        super(meta, LMBSimpleSelectById.whereKey(meta, " IN (" + LMBSimpleSelectByObjectIDs.join(ids) + ")"));
    }

    /** For subclasses selecting keys of other kinds. */
    protected LMBSimpleSelectByIds(Class<? extends LMBMetaModel> meta, String where) {
        super(meta, where);
    }
}
