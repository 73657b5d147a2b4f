/*
 * Maps one row of the ventes_motifs_abandon table onto the shared model base by naming its table,
 * key column and column list. Static helpers run raw SQL lookups on the ref_interne column and
 * return primary keys as strings. The transfer and transformation lookups only match rows with
 * actif = 1, while getByRef matches a reference whatever the actif flag.
 */
package fr.zalritia.core.model.document;

import android.database.DatabaseUtils;

import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.model.LMBMetaModel;
import fr.zalritia.core.utils.GetterUtil;

import java.util.List;

import org.json.JSONObject;

public class LMBVentesMotifsAbandon extends LMBMetaModel {

    public static final String SQL_TABLE = "ventes_motifs_abandon";
    public static final String PRIMARY = "id_vente_motif_abandon";
    public static final String UUID_LM = "uuid_lm";
    public static final String LIB = "lib";
    public static final String ACTIF = "actif";
    public static final String SYSTEME = "systeme";
    public static final String REF_INTERNE = "ref_interne";

    public static final String TRANSFERT = "TRANSFERT";

    public static final String REF_TRANSFORMATION = "TRANSFORMATION";
    public static final String REF_NON_REPRIS = "NON_REPRIS";
    public static final String REF_SCO = "SCO";


    @Override
    public String getKeyName() {
        return PRIMARY;
    }

    @Override
    public String getSQLTable() {
        return SQL_TABLE;
    }

    @Override
    public String[] getDBModel() {
        return new String[]{
                PRIMARY,
                UUID_LM,
                LIB,
                SYSTEME,
                ACTIF,
                REF_INTERNE
        };
    }

    public LMBVentesMotifsAbandon() {
    }

    public LMBVentesMotifsAbandon(JSONObject json) {
        super(json);
    }

    @Override
    public String toString() {
        return getDataAsString(LIB);
    }

    public boolean isTransfert() {
        // True only when ref_interne is exactly the TRANSFERT reference. The REF_ constants are
        // not checked here.
        return getDataAsString(REF_INTERNE).equals(TRANSFERT);
    }


    public static List<String> getIdMotifTransfert() {
        return QueryExecutor.rawSelectValues("SELECT " + PRIMARY + " FROM " + SQL_TABLE + " WHERE " + ACTIF + " = 1 AND " + REF_INTERNE + "='" + TRANSFERT + "'");
    }

    /**
     * Example: no active row with ref_interne TRANSFORMATION gives -1. If several rows match, the
     * first value the query returns is parsed as the id.
     */
    public static Long getIdMotifTransformation() {
        List<String> l = QueryExecutor.rawSelectValues("SELECT " + PRIMARY + " FROM " + SQL_TABLE + " WHERE " + ACTIF + " = 1 AND " + REF_INTERNE + "='" + REF_TRANSFORMATION + "'");
        return l.isEmpty() ? -1L : GetterUtil.getLong(l.get(0)).longValue();
    }

    /**
     * The reference goes through DatabaseUtils.sqlEscapeString, which quotes it and doubles inner
     * quotes. It therefore lands in the query as a single SQL string literal. Inactive rows are
     * included.
     */
    public static List<String> getByRef(String ref) {
        return QueryExecutor.rawSelectValues("SELECT " + PRIMARY + " FROM " + SQL_TABLE + " WHERE " + REF_INTERNE + " = " + DatabaseUtils.sqlEscapeString(ref));
    }

}
