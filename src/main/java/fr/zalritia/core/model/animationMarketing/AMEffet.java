/*
 * Builds an am_effets row from an effect JSON received inside an effect group, and writes it to
 * the local database with insertRowInDatabase, replacing any row that has the same id.
 */
package fr.zalritia.core.model.animationMarketing;

import android.database.sqlite.SQLiteDatabase;

import fr.zalritia.core.connecteurs.esb2.factory.FactoryUtils;
import fr.zalritia.core.database.DatabaseMaster;
import fr.zalritia.core.model.LMBMetaModel;
import fr.zalritia.core.utils.GetterUtil;

import org.json.JSONObject;

/**
 * Un effet d'animation marketing (table am_effets), reçu dans un groupe d'effets dont il garde
 * l'ordre.
 */
public class AMEffet extends LMBMetaModel {

    public static final String SQL_TABLE = "am_effets";
    public static final String PRIMARY = "id_am_effet";

    public AMEffet() {
    }

    public AMEffet(JSONObject json, int ordre) {
        setDatas(FactoryUtils.jsonToMap(json));
        // The uuid comes from uuid_am_effet when present, otherwise from a uuid already in the
        // map.
        setData("uuid", GetterUtil.getString(json, "uuid_am_effet", getDataAsString("uuid")));
        // ordre is the effect's position in its group, as supplied by the caller.
        setData("ordre", ordre);
        Object params = getData("params");
        // A JSON object or array in params is replaced by its text, so the column holds a string.
        if (params != null && !(params instanceof String)) {
            setData("params", params.toString());
        }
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
        return new String[]{PRIMARY, "id_am_effet_type", "params", "id_am_effet_groupe", "uuid"};
    }

    /**
     * Écrit l'effet, remplaçant celui de même identifiant.
     */
    public long insertRowInDatabase() {
        android.content.ContentValues values = getContentValues();
        // The key is put explicitly so the server's id is kept and CONFLICT_REPLACE overwrites the
        // stored row. The insert's result is returned unchanged.
        values.put(PRIMARY, getKeyValue());
        return DatabaseMaster.getInstance().insert(SQL_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
