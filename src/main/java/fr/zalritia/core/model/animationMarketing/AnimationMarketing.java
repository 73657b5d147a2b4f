package fr.zalritia.core.model.animationMarketing;

import android.content.ContentValues;

import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.model.LMBMetaModel;
import fr.zalritia.core.utils.GetterUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

/**
 * Une animation marketing (table animations_marketing) : active entre date_debut et date_fin, en
 * mode automatique ou manuel, déclenchée par les évènements listés dans activation_trigger, et
 * non cumulable avec les AMs listées dans non_concurrence.
 */
public class AnimationMarketing extends LMBMetaModel {

    public static final String SQL_TABLE = "animations_marketing";
    public static final String PRIMARY = "id_am";
    public static final String NON_CONCURRENCE = "non_concurrence";

    public enum ActivationMode {
        auto, manu
    }

    /**
     * Évènements de la vente qui font tester les animations automatiques.
     */
    public enum Declencheur {
        article, contact, paiement, saisie_coupon, prix, encaissement
    }

    public AnimationMarketing() {
    }

    public AnimationMarketing(HashMap<String, Object> datas) {
        super(datas);
    }

    @Override
    public String getSQLTable() {
        return SQL_TABLE;
    }

    @Override
    public String getKeyName() {
        return PRIMARY;
    }

    @Override
    public String[] getDBModel() {
        return new String[]{PRIMARY, "lib", "ref_interne", "priorite", "actif", "cumulable", "activation_mode",
                "activation_trigger", "date_debut", "date_fin", NON_CONCURRENCE};
    }

    /**
     * Comme getContentValues, avec l'identifiant venu du serveur.
     */
    public ContentValues getContentValuesWithPrimaryKey() {
        ContentValues values = getContentValues();
        values.put(PRIMARY, getKeyValue());
        return values;
    }

    /**
     * Colonnes qui départagent les AMs de même priorité : la plus ancienne (plus petit id) d'abord.
     */
    public static List<String> getAMOColonneOrderClause() {
        List<String> colonnes = new ArrayList<>();
        colonnes.add("am." + PRIMARY + " ASC");
        return colonnes;
    }

    /**
     * AMs non cumulables avec idAm : celles qu'elle liste, et celles qui la listent.
     */
    public static List<Long> getAllIdAMNonConcurrente(long idAm) {
        List<Long> result = new ArrayList<>();
        List<HashMap<String, Object>> rows = QueryExecutor.rawSelect("SELECT " + PRIMARY + ", " + NON_CONCURRENCE + " FROM " + SQL_TABLE
                + " WHERE " + NON_CONCURRENCE + " IS NOT NULL AND " + NON_CONCURRENCE + " <> ''");
        for (HashMap<String, Object> row : rows) {
            long id = GetterUtil.getLong(row, PRIMARY);
            List<Long> listed = parseIds(GetterUtil.getString(row, NON_CONCURRENCE));
            if (id == idAm) {
                for (Long other : listed) {
                    if (!result.contains(other)) {
                        result.add(other);
                    }
                }
            } else if (listed.contains(idAm) && !result.contains(id)) {
                result.add(id);
            }
        }
        return result;
    }

    /**
     * La liste est enregistrée telle que reçue : "[3,7]", "(3,7)" ou "3,7".
     */
    private static List<Long> parseIds(String value) {
        List<Long> ids = new ArrayList<>();
        if (value == null) {
            return ids;
        }
        JSONArray array = GetterUtil.getJsonArray(value.replace("(", "[").replace(")", "]"));
        if (array != null && array.length() > 0) {
            return GetterUtil.arrayAsLongs(array);
        }
        for (String part : value.replaceAll("[\\[\\]()\"\\s]", "").split(",")) {
            if (!part.isEmpty()) {
                ids.add(GetterUtil.getLong(part));
            }
        }
        return ids;
    }
}
