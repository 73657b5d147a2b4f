package fr.zalritia.core.model.caracteristique;

import android.database.DatabaseUtils;

import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.utils.GetterUtil;

/**
 * Characteristic values of the shop (magasins_caracs), such as its references in the GL systems.
 */
public class MagasinCarac {

    public static final String SQL_TABLE = "magasins_caracs";
    public static final String REF_GL = "ref_gl";
    public static final String REF_CYLANDE = "ref_cylande";

    /** The shop's value of the characteristic of the ref; "" when it has none. */
    public static String getValue(String refCarac) {
        Long idMagasin = RoverCashVariableInstance.MAGASIN_ID.get();
        String sql = "SELECT mc.valeur FROM " + SQL_TABLE + " mc JOIN caracs c ON c.id_carac = mc.id_carac"
                + " WHERE c.ref_carac = " + DatabaseUtils.sqlEscapeString(refCarac)
                + (idMagasin != null && idMagasin > 0 ? " AND mc.id_magasin = " + idMagasin : "");
        return GetterUtil.getString(QueryExecutor.rawSelectValue(sql));
    }

    public static String getRefGL() {
        return getValue(REF_GL);
    }

    public static String getRefCylande() {
        return getValue(REF_CYLANDE);
    }
}
