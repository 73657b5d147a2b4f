package fr.zalritia.core.model.document;

import java.util.HashMap;

/**
 * A sale made outside this till (read from the GL systems), shown and returned from but never
 * written here.
 */
public class VenteExterne extends LMBVente {

    public VenteExterne() {
        super();
        setExterne(true);
    }

    public VenteExterne(HashMap<String, Object> datas) {
        super(datas);
        setExterne(true);
    }

    /** An outside sale is not written to the tables. */
    @Override
    public boolean doSaveOrUpdate() {
        return false;
    }
}
