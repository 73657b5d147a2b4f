/*
 * Maps one row of the civilites table (id, label, short form and reference), with every value read
 * back through the inherited data map.
 */
package fr.zalritia.core.model;

import android.os.Parcel;
import android.content.Context;

import java.util.HashMap;

/**
 * A title of address (civilites: M., Mme...).
 */
public class LMBCivilite extends LMBMetaModel {

    public static final String SQL_TABLE = "civilites";
    public static final String PRIMARY = "id_civilite";
    public static final String LIB = "lib";
    public static final String ABREV = "abrev";
    public static final String REF = "ref_civilite";

    public LMBCivilite() {
        super();
    }

    public LMBCivilite(HashMap<String, Object> datas) {
        super(datas);
    }

    protected LMBCivilite(Parcel in) {
        super(in);
    }

    public String getRef() {
        return getDataAsString(REF);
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
        // These are the columns read and written for this table, and getContentValues and
        // getParams keep only these names.
        return new String[]{PRIMARY, LIB, ABREV, REF};
    }

    public String getLib() {
        return getDataAsString(LIB);
    }

    /** The short form (M., Mme); the label when it has none. */
    public String getAbrev(Context context) {
        String abrev = getDataAsString(ABREV);
        return abrev.isEmpty() ? getLib() : abrev;
    }

    @Override
    public String toString() {
        // toString gives the full label, while getAbrev is the one that prefers the short form.
        return getLib();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Rebuilds a title from a Parcel through the protected constructor, which reads back the data
     * map in the order that LMBMetaModel.writeToParcel wrote it.
     */
    public static final Creator<LMBCivilite> CREATOR = new Creator<LMBCivilite>() {
        @Override
        public LMBCivilite createFromParcel(Parcel in) {
            return new LMBCivilite(in);
        }

        @Override
        public LMBCivilite[] newArray(int size) {
            return new LMBCivilite[size];
        }
    };
}
