/*
 * Maps a synchronised am_effets_groupes row onto the generic model, which needs only its table
 * name, key and column list.
 */
package fr.zalritia.core.model.animationMarketing;

import fr.zalritia.core.model.LMBMetaModel;

import java.util.HashMap;

/**
 * Ligne de la table am_effets_groupes d'une animation marketing, telle que la synchronisation la reçoit.
 */
public class AMEffetGroupe extends LMBMetaModel {

    public static final String SQL_TABLE = "am_effets_groupes";
    public static final String PRIMARY = "id_am_effet_groupe";

    public AMEffetGroupe() {
    }

    public AMEffetGroupe(HashMap<String, Object> datas) {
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
        // id_am ties the group to its animation. conditions_groupe and ordre are stored as
        // received.
        return new String[]{PRIMARY, "id_am", "conditions_groupe", "ordre", "uuid"};
    }
}
