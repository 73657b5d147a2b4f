/*
 * Maps a synchronised am_conditions_groupes row onto the generic model, which needs only its table
 * name, key and column list to read and write it.
 */
package fr.zalritia.core.model.animationMarketing;

import fr.zalritia.core.model.LMBMetaModel;

import java.util.HashMap;

/**
 * Ligne de la table am_conditions_groupes d'une animation marketing, telle que la synchronisation la reçoit.
 */
public class AMConditionGroupe extends LMBMetaModel {

    public static final String SQL_TABLE = "am_conditions_groupes";
    public static final String PRIMARY = "id_am_condition_groupe";

    public AMConditionGroupe() {
    }

    public AMConditionGroupe(HashMap<String, Object> datas) {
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
        // id_am ties the group to its marketing animation. uuid is stored as received.
        return new String[]{PRIMARY, "id_am", "uuid"};
    }
}
