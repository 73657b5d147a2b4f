package fr.zalritia.core.model.animationMarketing;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import fr.zalritia.core.database.QueryExecutor;

/**
 * Which document attributes the marketing conditions of the terminal use, so that only those are
 * written for each line: an attribute is used when a condition type carrying it has conditions;
 * for the attributes with ids, the characteristics named by the conditions. Read once, reset when
 * the campaigns are received again.
 */
public final class AMAttributConfig {
    private static AMAttributConfig instance;

    private final Map<AMDoc.Attribut, Boolean> exists = new EnumMap<>(AMDoc.Attribut.class);
    private final Map<AMDoc.Attribut, List<Long>> ids = new EnumMap<>(AMDoc.Attribut.class);

    private AMAttributConfig() {
    }

    public static synchronized AMAttributConfig getInstance() {
        if (instance == null) {
            instance = new AMAttributConfig();
        }
        return instance;
    }

    /** Forgets what was read (campaigns changed). */
    public synchronized void resetConfig() {
        exists.clear();
        ids.clear();
    }

    public synchronized boolean attributExist(AMDoc.Attribut attribut) {
        Boolean exist = exists.get(attribut);
        if (exist == null) {
            long nb = QueryExecutor.rawSelectLong("SELECT COUNT(*) FROM am_conditions amc JOIN am_conditions_types amct"
                    + " ON amc.id_am_condition_type = amct.id_am_condition_type WHERE amct.attribut = '" + attribut.name() + "'");
            exist = nb > 0;
            exists.put(attribut, exist);
        }
        return exist;
    }

    /** Ids (characteristics) the conditions of an attribute with ids refer to. */
    public synchronized List<Long> getListId(AMDoc.Attribut attribut) {
        List<Long> list = ids.get(attribut);
        if (list == null) {
            String table = getIdTable(attribut);
            list = table == null || !attributExist(attribut) ? new ArrayList<>()
                    : QueryExecutor.rawSelectLongs("SELECT DISTINCT id_carac FROM " + table + " WHERE id_carac IS NOT NULL");
            if (list == null) {
                list = new ArrayList<>();
            }
            ids.put(attribut, list);
        }
        return list;
    }

    private static String getIdTable(AMDoc.Attribut attribut) {
        switch (attribut) {
            case CARAC:
                return "am_conditions_types_article_carac";
            case OPTION_PERSO:
                return "am_conditions_types_article_option";
            case CLIENT_CARAC:
                return "am_conditions_types_client_caracs";
            default:
                return null;
        }
    }
}
