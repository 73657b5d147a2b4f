/*
 * Maps rows of the clients_achats table onto LMBMetaModel. The superclass holds the column values
 * in its data map, and this class gives it the table name, key column and column list. It can be
 * built empty, from a column-to-value map, or from a Parcel through CREATOR.
 */
package fr.zalritia.core.model.clients;

import android.os.Parcel;

import fr.zalritia.core.model.LMBMetaModel;

import java.util.HashMap;

/**
 * An article a customer bought (clients_achats): the document, the article, its quantity and prices, for the customer's history.
 */
public class LMBClientAchat extends LMBMetaModel {

    /**
     * The constants below are the column names, used both in SQL and as keys of the data map.
     */
    public static final String SQL_TABLE = "clients_achats";
    public static final String PRIMARY = "id_client_achat";
    public static final String ID_CLIENT = "id_client";
    public static final String ID_DOC = "id_doc";
    public static final String TYPE_DOC = "type_doc";
    public static final String REF_TICKET = "ref_ticket";
    public static final String DATE = "date";
    public static final String ID_ARTICLE = "id_article";
    public static final String LIB_ARTICLE = "lib_article";
    public static final String QTE = "qte";
    public static final String PU_HT = "pu_ht";
    public static final String PU_TTC = "pu_ttc";
    public static final String MONTANT_HT = "montant_ht";
    public static final String MONTANT_TTC = "montant_ttc";

    public LMBClientAchat() {
        super();
    }

    public LMBClientAchat(HashMap<String, Object> datas) {
        super(datas);
    }

    protected LMBClientAchat(Parcel in) {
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
        // Thirteen columns in table order, with the primary key first, so every constant above is
        // part of the model.
        return new String[]{PRIMARY, ID_CLIENT, ID_DOC, TYPE_DOC, REF_TICKET, DATE, ID_ARTICLE, LIB_ARTICLE, QTE, PU_HT, PU_TTC, MONTANT_HT, MONTANT_TTC};
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Rebuilds purchases from a Parcel through the protected constructor, which leaves all reading
     * to LMBMetaModel.
     */
    public static final Creator<LMBClientAchat> CREATOR = new Creator<LMBClientAchat>() {
        @Override
        public LMBClientAchat createFromParcel(Parcel in) {
            return new LMBClientAchat(in);
        }

        @Override
        public LMBClientAchat[] newArray(int size) {
            return new LMBClientAchat[size];
        }
    };
}
