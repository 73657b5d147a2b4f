/*
 * Binds a customer to one characteristic value stored in clients_caracs, adding only the table
 * name and its key column to what ModelCarac does. It is built from a definition, from an id and
 * label, or from a Parcel through CREATOR.
 */
package fr.zalritia.core.model.caracteristique;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Value of a characteristic for a customer, kept in clients_caracs (id_client, id_carac, valeur).
 */
public class ClientCarac extends ModelCarac {

    public static final String SQL_TABLE = "clients_caracs";
    public static final String KEY = "id_client";

    public ClientCarac(LMBCaracteristique carac, String value) {
        super(carac, value);
    }

    public ClientCarac(long idCarac, String lib, String value) {
        super(idCarac, lib, value);
    }

    protected ClientCarac(Parcel in) {
        super(in);
    }

    @Override
    public String getModelKeyName() {
        // The customer id column keys each row of clients_caracs.
        return KEY;
    }

    @Override
    public String getSqlTable() {
        return SQL_TABLE;
    }

    public static final Parcelable.Creator<ClientCarac> CREATOR = new Parcelable.Creator<ClientCarac>() {
        @Override
        public ClientCarac createFromParcel(Parcel in) {
            return new ClientCarac(in);
        }

        @Override
        public ClientCarac[] newArray(int size) {
            return new ClientCarac[size];
        }
    };
}
