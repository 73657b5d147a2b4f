/*
 * Row model for one entry of a loyalty account's history. Each entry records the points moved, the
 * sale amounts before and after tax, the loyalty discount amounts, the seller, the document type
 * and id, a label and a timestamp. The full constructor fills every column but the primary key.
 * The other constructors rebuild an entry from a data map or from a parcel.
 */
package fr.zalritia.core.model.fidelity;

import android.os.Parcel;

import fr.zalritia.core.display.LMBDateFormatters;

import java.math.BigDecimal;
import java.util.Date;

import fr.zalritia.core.model.LMBMetaModel;

import java.util.HashMap;

/**
 * A move of loyalty points of an account (fidelite_historique): points earned or spent (negative) on a document, with its amounts.
 */
public class LMBFideliteHisto extends LMBMetaModel {

    public static final String SQL_TABLE = "fidelite_historique";
    public static final String PRIMARY = "id_fid_historique";
    public static final String ID_COMPTE = "id_fid_compte";
    public static final String POINTS = "points";
    public static final String MONTANT_HT = "montant_ht";
    public static final String MONTANT_TTC = "montant_ttc";
    public static final String REMISE_FID_HT = "remise_fidelite_ht";
    public static final String REMISE_FID_TTC = "remise_fidelite_ttc";
    public static final String ID_VENDEUR = "id_vendeur";
    public static final String TYPE_DOC = "type_doc";
    public static final String ID_DOC = "id_doc";
    public static final String LIB = "lib";
    public static final String DATE = "date";

    public LMBFideliteHisto() {
        super();
    }

    public LMBFideliteHisto(HashMap<String, Object> datas) {
        super(datas);
    }

    protected LMBFideliteHisto(Parcel in) {
        super(in);
    }

    /**
     * Needs a non-null account and points, since their key and string are read directly. Null
     * amounts are stored as "0", while the seller id, document fields and label go in as given.
     * The date is the current time, formatted by the request formatter of LMBDateFormatters.
     */
    public LMBFideliteHisto(LMBFideliteCompteClient compte, BigDecimal points, BigDecimal montantHT, BigDecimal montantTTC, BigDecimal remiseFidHT, BigDecimal remiseFidTTC,
                            long idVendeur, String typeDoc, long idDoc, String lib) {
        super();
        setData(ID_COMPTE, compte.getKeyValue());
        // toPlainString avoids exponent form: a value built from "1E+2" is stored as "100".
        setData(POINTS, points.toPlainString());
        setData(MONTANT_HT, montantHT == null ? "0" : montantHT.toPlainString());
        setData(MONTANT_TTC, montantTTC == null ? "0" : montantTTC.toPlainString());
        setData(REMISE_FID_HT, remiseFidHT == null ? "0" : remiseFidHT.toPlainString());
        setData(REMISE_FID_TTC, remiseFidTTC == null ? "0" : remiseFidTTC.toPlainString());
        setData(ID_VENDEUR, idVendeur);
        setData(TYPE_DOC, typeDoc);
        setData(ID_DOC, idDoc);
        setData(LIB, lib);
        setData(DATE, LMBDateFormatters.getFormatterForRequest().format(new Date()));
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
        // All twelve columns, primary key first.
        return new String[]{PRIMARY, ID_COMPTE, POINTS, MONTANT_HT, MONTANT_TTC, REMISE_FID_HT, REMISE_FID_TTC, ID_VENDEUR, TYPE_DOC, ID_DOC, LIB, DATE};
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Rebuilds an entry through the Parcel constructor, which hands all reading to LMBMetaModel.
     */
    public static final Creator<LMBFideliteHisto> CREATOR = new Creator<LMBFideliteHisto>() {
        @Override
        public LMBFideliteHisto createFromParcel(Parcel in) {
            return new LMBFideliteHisto(in);
        }

        @Override
        public LMBFideliteHisto[] newArray(int size) {
            return new LMBFideliteHisto[size];
        }
    };
}
