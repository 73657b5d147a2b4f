package fr.zalritia.core.database.query;

import fr.zalritia.core.model.LMBMetaModel;

/**
 * Select of the row of one key: WHERE table.key = id.
 */
public class LMBSimpleSelectById<T extends LMBMetaModel> extends LMBSimpleSelect<T> {

    private final long id;

    public LMBSimpleSelectById(Class<? extends LMBMetaModel> meta, long id) {
        super(meta, whereKey(meta, " = " + id));
        this.id = id;
    }

    public long getId() {
        return id;
    }

    /**
     * "table.key" followed by the condition; null when the class cannot be instantiated.
     */
    static String whereKey(Class<? extends LMBMetaModel> meta, String condition) {
        LMBMetaModel model = LMBQuery.instantiate(meta);
        if (model == null) {
            return null;
        }
        return model.getSQLTable() + "." + model.getKeyName() + condition;
    }
}
