/*
 * Model for reasons given when printing a duplicate, read from ticket_motif_duplicata rows that
 * hold a label, an active flag, a system flag, a uuid and an internal reference. Records are
 * looked up through UIFront, and get finds one by its internal reference.
 */
package fr.zalritia.core.model.document;

import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.model.LMBMetaModel;
import fr.zalritia.core.utils.SQLUtils;

import org.json.JSONObject;

public class LMBTicketMotifDuplicata extends LMBMetaModel {
    public static final String PRIMARY = "id_ticket_motif_duplicata";
    public static final String SQL_TABLE = "ticket_motif_duplicata";

    public static final String LIB = "lib";
    public static final String ACTIF = "actif";
    public static final String UUID_LM = "uuid_lm";
    public static final String REF_INTERNE = "ref_interne";
    public static final String SYSTEME = "systeme";

    public static final String DEMANDE_CLIENT = "DEMANDE_CLIENT";

    public LMBTicketMotifDuplicata() {
    }

    public LMBTicketMotifDuplicata(JSONObject json) {
        super(json);
    }

    @Override
    public String[] getDBModel() {
        // Columns of ticket_motif_duplicata known to this model, with the primary key first.
        return new String[]{
                PRIMARY,
                UUID_LM,
                LIB,
                SYSTEME,
                ACTIF,
                REF_INTERNE
        };
    }

    @Override
    public String getKeyName() {
        return PRIMARY;
    }

    @Override
    public String getSQLTable() {
        return SQL_TABLE;
    }


    /****************************************************************************************************************************************************
     *      OVERRIDES
     ***************************************************************************************************************************************************/

    @Override
    public String toString() {
        // String conversion shows the reason label, the same value getLib returns.
        return getDataAsString(LIB);
    }

    /****************************************************************************************************************************************************
     *      ACCESSORS
     ***************************************************************************************************************************************************/

    public String getLib() {
        return getDataAsString(LIB);
    }


    public static LMBTicketMotifDuplicata get(String ref) {
        // The reference is escaped with SQLUtils before it is put into the where clause on
        // ref_interne.
        ref = SQLUtils.sqlEscapeString(ref);
        return UIFront.get(LMBTicketMotifDuplicata.class, LMBTicketMotifDuplicata.REF_INTERNE + " = " + ref);
    }

}
