/*
 * Maps rows of clients_categories onto LMBMetaModel: a key, a label and a price-list id, read from
 * the superclass's data map through typed getters. It is Parcelable through CREATOR.
 */
package fr.zalritia.core.model.clients;

import android.os.Parcel;

import fr.zalritia.core.model.LMBMetaModel;

import java.util.HashMap;

/**
 * A category of customers (clients_categories) and the price list they buy at.
 */
public class LMBClientCategorie extends LMBMetaModel {

    public static final String SQL_TABLE = "clients_categories";
    public static final String PRIMARY = "id_client_categorie";
    public static final String LIB = "lib";
    public static final String ID_TARIF = "id_tarif";

    public LMBClientCategorie() {
        super();
    }

    public LMBClientCategorie(HashMap<String, Object> datas) {
        super(datas);
    }

    protected LMBClientCategorie(Parcel in) {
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
        // Three columns, with the primary key first.
        return new String[]{PRIMARY, LIB, ID_TARIF};
    }

    public String getLib() {
        return getDataAsString(LIB);
    }

    /** Price list of the category; -1 when none. */
    public long getIdTarif() {
        // A missing id_tarif gives -1, not 0.
        return getDataAsLong(ID_TARIF, -1L);
    }

    @Override
    public String toString() {
        // String conversion shows the category's label instead of the default object text.
        return getLib();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Rebuilds categories from a Parcel through the protected constructor, which passes everything
     * to LMBMetaModel.
     */
    public static final Creator<LMBClientCategorie> CREATOR = new Creator<LMBClientCategorie>() {
        @Override
        public LMBClientCategorie createFromParcel(Parcel in) {
            return new LMBClientCategorie(in);
        }

        @Override
        public LMBClientCategorie[] newArray(int size) {
            return new LMBClientCategorie[size];
        }
    };
}
