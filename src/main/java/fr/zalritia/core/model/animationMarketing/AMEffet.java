package fr.zalritia.core.model.animationMarketing;

import android.os.Parcel;

import java.util.HashMap;

import org.json.JSONObject;

import fr.zalritia.core.database.DatabaseMaster;
import fr.zalritia.core.utils.GetterUtil;

import fr.zalritia.core.model.LMBMetaModel;

/**
 * An effect of a campaign (am_effets): its type (am_effets_types), its parameters and the group it
 * belongs to.
 */
public class AMEffet extends LMBMetaModel {
    public static final String SQL_TABLE = "am_effets";
    public static final String PRIMARY = "id_am_effet";
    public static final String ID_AM_EFFET_TYPE = "id_am_effet_type";
    public static final String ID_AM_EFFET_GROUPE = "id_am_effet_groupe";
    public static final String PARAMS = "params";
    public static final String ORDRE = "ordre";
    public static final String UUID = "uuid";

    public AMEffet() {
        super();
    }

    public AMEffet(HashMap<String, Object> datas) {
        super(datas);
    }

    protected AMEffet(Parcel in) {
        super(in);
    }

    /** An effect as received from the back office, in a group of the given order. */
    public AMEffet(JSONObject json, int ordre) {
        super();
        setData(PRIMARY, GetterUtil.getLong(json, PRIMARY));
        setData(ID_AM_EFFET_TYPE, GetterUtil.getLong(json, ID_AM_EFFET_TYPE));
        setData(ID_AM_EFFET_GROUPE, GetterUtil.getLong(json, ID_AM_EFFET_GROUPE));
        Object params = json.opt(PARAMS);
        setData(PARAMS, params == null || params == JSONObject.NULL ? new JSONObject().toString() : params.toString());
        setData(UUID, GetterUtil.getString(json, "uuid_am_effet"));
        setData(ORDRE, ordre);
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
        return new String[]{PRIMARY, ID_AM_EFFET_TYPE, ID_AM_EFFET_GROUPE, PARAMS, UUID};
    }

    /** Writes the effect, replacing the stored one of the same id. */
    public void insertRowInDatabase() {
        DatabaseMaster.getInstance().insert(SQL_TABLE, null, getContentValuesWithPrimaryKey(), android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE);
    }

    public android.content.ContentValues getContentValuesWithPrimaryKey() {
        android.content.ContentValues values = getContentValues();
        if (getKeyValue() > 0) {
            values.put(PRIMARY, getKeyValue());
        }
        return values;
    }

    public JSONObject getParamsJson() {
        return GetterUtil.getJson(getData(PARAMS));
    }

    public AMEffetType.EFFETS getEffet() {
        return AMEffetType.get(getDataAsLong(ID_AM_EFFET_TYPE));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AMEffet> CREATOR = new Creator<AMEffet>() {
        @Override
        public AMEffet createFromParcel(Parcel in) {
            return new AMEffet(in);
        }

        @Override
        public AMEffet[] newArray(int size) {
            return new AMEffet[size];
        }
    };
}
