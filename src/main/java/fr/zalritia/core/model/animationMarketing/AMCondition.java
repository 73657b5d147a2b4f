/*
 * Maps a synchronised am_conditions row and derives, from its condition type, the extra rows of
 * the type's own table that go with each insert, update or delete. Each of the three getExtra
 * methods resolves the type through getCheck. getCheck reads the type's reference from
 * am_conditions_types and maps it to an AMConditionsEnum constant. The method then hands the row
 * key, and the params JSON where needed, to that constant's conditionsCheck object. An
 * unresolvable type gives empty lists instead of an exception.
 */
package fr.zalritia.core.model.animationMarketing;

import fr.zalritia.core.animationMarketing.AMConditionsCheck;
import fr.zalritia.core.animationMarketing.AMConditionsEnum;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.model.LMBMetaModel;
import fr.zalritia.core.model.extras.LMBExtraDelete;
import fr.zalritia.core.model.extras.LMBExtraInsert;
import fr.zalritia.core.model.extras.LMBExtraUpdate;
import fr.zalritia.core.utils.GetterUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Ligne de la table am_conditions d'une animation marketing, telle que la synchronisation la reçoit.
 */
public class AMCondition extends LMBMetaModel {

    public static final String SQL_TABLE = "am_conditions";
    public static final String PRIMARY = "id_am_condition";

    public AMCondition() {
    }

    public AMCondition(HashMap<String, Object> datas) {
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
        // params holds the JSON that getExtraInserts and getExtraUpdates parse and pass on.
        // id_am_condition_type selects the check object.
        return new String[]{PRIMARY, "id_am_condition_type", "params", "id_am_condition_groupe", "uuid"};
    }

    /**
     * Les lignes de la table de son type (am_conditions_types_...), tirées de ses paramètres ;
     * aucune pour un type inconnu.
     */
    @Override
    public List<LMBExtraInsert> getExtraInserts() {
        AMConditionsCheck check = getCheck();
        // params is parsed with GetterUtil.getJson on each call, so the extra rows follow the
        // current params data.
        return check == null ? new ArrayList<LMBExtraInsert>() : check.getExtraInsert(getKeyValue(), GetterUtil.getJson(getData("params")));
    }

    @Override
    public List<LMBExtraUpdate> getExtraUpdates() {
        AMConditionsCheck check = getCheck();
        // Updates receive the same key and params as inserts, so the type's table stays in step
        // with this row.
        return check == null ? new ArrayList<LMBExtraUpdate>() : check.getExtraUpdates(getKeyValue(), GetterUtil.getJson(getData("params")));
    }

    @Override
    public List<LMBExtraDelete> getExtraDeletes() {
        AMConditionsCheck check = getCheck();
        // Deletes need only the condition key, not its params.
        return check == null ? new ArrayList<LMBExtraDelete>() : check.getExtraDelete(getKeyValue());
    }

    /**
     * An unknown type id (no row or a null reference) and a reference naming no AMConditionsEnum
     * constant both raise IllegalArgumentException, from get or from valueOf. Either case becomes
     * null here.
     */
    private AMConditionsCheck getCheck() {
        try {
            return get(getDataAsLong("id_am_condition_type")).conditionsCheck;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * La condition correspondant à un type de condition (am_conditions_types).
     *
     * @throws IllegalArgumentException si la référence du type n'est pas connue
     */
    public static AMConditionsEnum get(Long idConditionType) {
        // The id is bound as a string parameter, and only the first row returned is read.
        List<HashMap<String, Object>> rows = QueryExecutor.rawSelect("SELECT ref_am_condition_type FROM am_conditions_types WHERE id_am_condition_type = ?", new String[]{String.valueOf(idConditionType)});
        String ref = rows.isEmpty() ? null : (String) rows.get(0).get("ref_am_condition_type");
        if (ref == null) {
            throw new IllegalArgumentException("Type de condition inconnu : " + idConditionType);
        }
        // The reference must match a constant name exactly, since valueOf is case-sensitive.
        return AMConditionsEnum.valueOf(ref);
    }
}
