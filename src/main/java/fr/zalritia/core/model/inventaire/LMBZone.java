/*
 * Models one zone of a multi-zone inventory as a row of the inventaires_zones table. Only its id
 * and label are kept, in the LMBMetaModel data map. It can be built empty, from a column map, from
 * a JSON zone entry or from a Parcel, and its label doubles as its display text.
 */
package fr.zalritia.core.model.inventaire;

import android.os.Parcel;

import org.json.JSONObject;

import java.util.HashMap;

import fr.zalritia.core.model.LMBMetaModel;
import fr.zalritia.core.utils.GetterUtil;

/**
 * A zone of the shop counted on its own in a multi-zone inventory. Zones come with the inventory
 * (its params, key "zones": [{"id_zone", "lib"}]).
 */
public class LMBZone extends LMBMetaModel {
    public static final String PRIMARY = "id_zone";
    public static final String LIB = "lib";

    public LMBZone() {
        super();
    }

    public LMBZone(HashMap<String, Object> datas) {
        super(datas);
    }

    public LMBZone(JSONObject json) {
        super();
        // The id is read as a long and the label as a string through GetterUtil; any other key of
        // the JSON object is dropped.
        setData(PRIMARY, GetterUtil.getLong(json, PRIMARY));
        setData(LIB, GetterUtil.getString(json, LIB));
    }

    protected LMBZone(Parcel in) {
        super(in);
    }

    @Override
    public String getSQLTable() {
        return "inventaires_zones";
    }

    @Override
    public String getKeyName() {
        return PRIMARY;
    }

    @Override
    public String[] getDBModel() {
        return new String[]{PRIMARY, LIB};
    }

    public String getLib() {
        return getDataAsString(LIB);
    }

    @Override
    public String toString() {
        // The label is the display text, so a zone shows by its label wherever toString is used.
        return getLib();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<LMBZone> CREATOR = new Creator<LMBZone>() {
        @Override
        public LMBZone createFromParcel(Parcel in) {
            return new LMBZone(in);
        }

        @Override
        public LMBZone[] newArray(int size) {
            return new LMBZone[size];
        }
    };
}
