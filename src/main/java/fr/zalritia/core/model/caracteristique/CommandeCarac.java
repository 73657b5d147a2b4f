/*
 * Binds an order to one characteristic value stored in commandes_caracs, adding only the table
 * name and its key column to what ModelCarac does. It is built from a definition, from an id and
 * label, or from a Parcel through CREATOR.
 */
package fr.zalritia.core.model.caracteristique;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Value of a characteristic for an order, kept in commandes_caracs (id_commande, id_carac, valeur).
 */
public class CommandeCarac extends ModelCarac {

    public static final String SQL_TABLE = "commandes_caracs";
    public static final String KEY = "id_commande";

    public CommandeCarac(LMBCaracteristique carac, String value) {
        super(carac, value);
    }

    public CommandeCarac(long idCarac, String lib, String value) {
        super(idCarac, lib, value);
    }

    protected CommandeCarac(Parcel in) {
        super(in);
    }

    @Override
    public String getModelKeyName() {
        // The order id column keys each row of commandes_caracs.
        return KEY;
    }

    @Override
    public String getSqlTable() {
        return SQL_TABLE;
    }

    public static final Parcelable.Creator<CommandeCarac> CREATOR = new Parcelable.Creator<CommandeCarac>() {
        @Override
        public CommandeCarac createFromParcel(Parcel in) {
            return new CommandeCarac(in);
        }

        @Override
        public CommandeCarac[] newArray(int size) {
            return new CommandeCarac[size];
        }
    };
}
