/*
 * Static helpers for lists of caracs: one serializes them to a JSON array, the other replaces all
 * stored caracs of one owner.
 */
package fr.zalritia.core.model.caracteristique;

import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.logger.Log_Dev;

import java.util.List;

import org.json.JSONArray;

public class ModelCaracManager {

    public static String CARACS = "caracs";

    public static <CARAC extends ModelCarac> JSONArray listCaracToArray(List<CARAC> caracs) {
        JSONArray arr = new JSONArray();

        for (CARAC carac : caracs) {
            arr.put(carac.toJsonObject());
        }

        return arr;
    }

    public static <CARAC extends ModelCarac> void saveCaracs(long idOption, String idKey, String sqlTable, List<CARAC> caracs) {
        // Deleting every row of the owner first makes caracs missing from the list disappear.
        // sqlTable and idKey should name the same table and column that each carac's saveCarac
        // uses.
        QueryExecutor.rawQuery("DELETE FROM "+sqlTable+" WHERE "+idKey+" = "+idOption);
        for (CARAC carac : caracs) {
            Log_Dev.article.d(ModelCaracManager.class, "saveCaracs", "Insertion de la carac '"+carac.idCarac+", "+carac.lib+", "+carac.value);
            carac.saveCarac(idOption);
        }
    }
}
