/*
 * Binds a sale to one characteristic value stored in ventes_caracs, adding only the table name and
 * its key column to what ModelCarac does. It is built from a definition, from an id and label, or
 * from a Parcel through CREATOR.
 */
package fr.zalritia.core.model.caracteristique;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Value of a characteristic for a sale, kept in ventes_caracs (id_vente, id_carac, valeur).
 */
public class VenteCarac extends ModelCarac {

    public static final String SQL_TABLE = "ventes_caracs";
    public static final String KEY = "id_vente";

    public VenteCarac(LMBCaracteristique carac, String value) {
        super(carac, value);
    }

    public VenteCarac(long idCarac, String lib, String value) {
        super(idCarac, lib, value);
    }

    protected VenteCarac(Parcel in) {
        super(in);
    }

    @Override
    public String getModelKeyName() {
        // The sale id column keys each row of ventes_caracs.
        return KEY;
    }

    @Override
    public String getSqlTable() {
        return SQL_TABLE;
    }

    public static final Parcelable.Creator<VenteCarac> CREATOR = new Parcelable.Creator<VenteCarac>() {
        @Override
        public VenteCarac createFromParcel(Parcel in) {
            return new VenteCarac(in);
        }

        @Override
        public VenteCarac[] newArray(int size) {
            return new VenteCarac[size];
        }
    };
}
