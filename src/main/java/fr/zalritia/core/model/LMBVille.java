/*
 * Plain row model for the villes table that pairs a postcode with a town name. getDBModel lists
 * the three columns the parent model works with, and toString returns only the town name, so
 * anything that renders items with toString shows the town without its postcode.
 */
package fr.zalritia.core.model;

import android.os.Parcel;

import java.util.HashMap;

/**
 * A town and its postcode (villes), suggested when a postcode is typed.
 */
public class LMBVille extends LMBMetaModel {

    public static final String SQL_TABLE = "villes";
    public static final String PRIMARY = "id_ville";
    public static final String CODE_POSTAL = "code_postal";
    public static final String VILLE = "ville";

    public LMBVille() {
        super();
    }

    public LMBVille(HashMap<String, Object> datas) {
        super(datas);
    }

    protected LMBVille(Parcel in) {
        super(in);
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
        return new String[]{PRIMARY, CODE_POSTAL, VILLE};
    }

    public String getCodePostal() {
        return getDataAsString(CODE_POSTAL);
    }

    public String getVille() {
        return getDataAsString(VILLE);
    }

    @Override
    public String toString() {
        return getVille();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The Parcel round trip relies entirely on LMBMetaModel, as this class keeps no state outside
     * its data.
     */
    public static final Creator<LMBVille> CREATOR = new Creator<LMBVille>() {
        @Override
        public LMBVille createFromParcel(Parcel in) {
            return new LMBVille(in);
        }

        @Override
        public LMBVille[] newArray(int size) {
            return new LMBVille[size];
        }
    };
}
