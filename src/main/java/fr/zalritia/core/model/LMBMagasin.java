/*
 * Maps a shop row from the magasins table with its label and the id of its stock, and resolves
 * that id to an LMBStock on demand.
 */
package fr.zalritia.core.model;

import android.os.Parcel;

import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.model.articles.LMBStock;

import java.util.HashMap;

/**
 * A shop of the company (magasins) and the stock it sells from.
 */
public class LMBMagasin extends LMBMetaModel {

    public static final String SQL_TABLE = "magasins";
    public static final String PRIMARY = "id_magasin";
    public static final String LIB = "lib";
    public static final String ID_STOCK = "id_stock";

    public LMBMagasin() {
        super();
    }

    public LMBMagasin(HashMap<String, Object> datas) {
        super(datas);
    }

    protected LMBMagasin(Parcel in) {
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
        // These are the columns that are written and sent for the shop.
        return new String[]{PRIMARY, LIB, ID_STOCK};
    }

    public String getLibelle() {
        return getDataAsString(LIB);
    }

    /** The shop's stock; null when it has none. */
    public LMBStock getStock() {
        // An id of zero or less means the shop has no stock and skips the lookup; otherwise the
        // stock is read again through UIFront on each call.
        long id = getDataAsLong(ID_STOCK);
        return id > 0 ? UIFront.getById(LMBStock.class, id) : null;
    }

    @Override
    public String toString() {
        // The shop's label is what toString gives.
        return getLibelle();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Rebuilds a shop from a Parcel through the protected constructor.
     */
    public static final Creator<LMBMagasin> CREATOR = new Creator<LMBMagasin>() {
        @Override
        public LMBMagasin createFromParcel(Parcel in) {
            return new LMBMagasin(in);
        }

        @Override
        public LMBMagasin[] newArray(int size) {
            return new LMBMagasin[size];
        }
    };
}
