/*
 * Lazy per-attribute cache over the marketing-animation condition tables: the first question about
 * an attribute runs a query and stores the answer, and later questions read the map until
 * resetConfig swaps in empty maps. The instance methods all synchronize on the shared instance, so
 * a reset cannot interleave with a lookup that is filling a map.
 */
package fr.zalritia.core.model.animationMarketing;

import fr.zalritia.core.database.QueryExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Quels attributs les conditions des animations chargées utilisent (am_conditions_types.attribut),
 * et pour les attributs à identifiant, quelles caractéristiques. Lu une fois, puis remis à zéro
 * à chaque synchronisation des animations.
 */
public class AMAttributConfig {

    private static AMAttributConfig instance;

    /**
     * Table des conditions qui portent les identifiants (id_carac) d'un attribut à identifiant.
     */
    private static final Map<AMDoc.Attribut, String> TABLES_ID = new HashMap<>();

    static {
        TABLES_ID.put(AMDoc.Attribut.CARAC, "am_conditions_types_article_carac");
        TABLES_ID.put(AMDoc.Attribut.OPTION_PERSO, "am_conditions_types_article_option");
        TABLES_ID.put(AMDoc.Attribut.CLIENT_CARAC, "am_conditions_types_client_caracs");
    }

    /**
     * A stored false is kept as well, so an attribute with no condition is not queried again until
     * the next reset.
     */
    private Map<AMDoc.Attribut, Boolean> exist = new HashMap<>();
    private Map<AMDoc.Attribut, List<Long>> ids = new HashMap<>();

    public static synchronized AMAttributConfig getInstance() {
        if (instance == null) {
            instance = new AMAttributConfig();
        }
        return instance;
    }

    public synchronized void resetConfig() {
        exist = new HashMap<>();
        ids = new HashMap<>();
    }

    public synchronized boolean attributExist(AMDoc.Attribut attribut) {
        Boolean result = exist.get(attribut);
        if (result == null) {
            // The attribute's toString is bound as a query parameter, and LIMIT 1 stops at the
            // first matching condition, since only existence matters.
            result = !QueryExecutor.rawSelect("SELECT 1 FROM am_conditions amc"
                    + " JOIN am_conditions_types amct ON amc.id_am_condition_type = amct.id_am_condition_type"
                    + " WHERE amct.attribut = ? LIMIT 1", new String[]{attribut.toString()}).isEmpty();
            exist.put(attribut, result);
        }
        return result;
    }

    public synchronized List<Long> getListId(AMDoc.Attribut attribut) {
        List<Long> result = ids.get(attribut);
        if (result == null) {
            String table = TABLES_ID.get(attribut);
            // An attribute with no entry in TABLES_ID gets an empty list, which is also cached.
            // The cached list itself is returned, so a caller that changes it changes what later
            // calls see until a reset.
            result = table == null ? new ArrayList<Long>()
                    : new ArrayList<>(QueryExecutor.rawSelectLongs("SELECT DISTINCT id_carac FROM " + table));
            ids.put(attribut, result);
        }
        return result;
    }
}
