/*
 * Maps one row of the stocks table to a model with its label and active flag. It uses the label as
 * its text form, gives its event model name and provides the Parcelable creator.
 */
package fr.zalritia.core.model.articles;

import android.os.Parcel;

import fr.zalritia.core.model.LMBMetaModel;

import java.util.HashMap;

/**
 * A stock (warehouse or shop) articles are counted in (stocks).
 */
public class LMBStock extends LMBMetaModel {

    public static final String SQL_TABLE = "stocks";
    public static final String PRIMARY = "id_stock";
    public static final String LIB = "lib";
    public static final String ACTIF = "actif";

    public LMBStock() {
        super();
    }

    public LMBStock(HashMap<String, Object> datas) {
        super(datas);
    }

    protected LMBStock(Parcel in) {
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
        return new String[]{PRIMARY, LIB, ACTIF};
    }

    @Override
    public String getEvtModelName() {
        return "stock";
    }

    public String getLib() {
        return getDataAsString(LIB);
    }

    @Override
    public String toString() {
        // Returns getLib unchanged; unlike getAbrev in the units model, no empty-string default
        // replaces a missing label.
        return getLib();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Rebuilds a stock from a Parcel through the protected constructor, which leaves the reading
     * to the base class.
     */
    public static final Creator<LMBStock> CREATOR = new Creator<LMBStock>() {
        @Override
        public LMBStock createFromParcel(Parcel in) {
            return new LMBStock(in);
        }

        @Override
        public LMBStock[] newArray(int size) {
            return new LMBStock[size];
        }
    };
}
