/*
 * Maps a row of formes_juridiques, holding an id, a full label and a short form, and shows the
 * short form when the row has one.
 */
package fr.zalritia.core.model;

import android.os.Parcel;

import java.util.HashMap;

/**
 * A legal form of a company customer (formes_juridiques: SARL, SAS...).
 */
public class LMBFormeJuridique extends LMBMetaModel {

    public static final String SQL_TABLE = "formes_juridiques";
    public static final String PRIMARY = "id_forme_juridique";
    public static final String LIB = "lib";
    public static final String ABREV = "abrev";

    public LMBFormeJuridique() {
        super();
    }

    public LMBFormeJuridique(HashMap<String, Object> datas) {
        super(datas);
    }

    protected LMBFormeJuridique(Parcel in) {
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
        // These are the columns that getContentValues writes and getParams sends for this table.
        return new String[]{PRIMARY, LIB, ABREV};
    }

    public String getLib() {
        return getDataAsString(LIB);
    }

    public String getAbrev() {
        return getDataAsString(ABREV);
    }

    @Override
    public String toString() {
        // The short form is used when it is present (for example SARL); when it is empty the full
        // label is shown instead.
        return getAbrev().isEmpty() ? getLib() : getAbrev();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Rebuilds a legal form from a Parcel through the protected constructor.
     */
    public static final Creator<LMBFormeJuridique> CREATOR = new Creator<LMBFormeJuridique>() {
        @Override
        public LMBFormeJuridique createFromParcel(Parcel in) {
            return new LMBFormeJuridique(in);
        }

        @Override
        public LMBFormeJuridique[] newArray(int size) {
            return new LMBFormeJuridique[size];
        }
    };
}
