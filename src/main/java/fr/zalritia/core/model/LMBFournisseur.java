/*
 * Maps a row of the fournisseurs table with its name, internal reference and active flag, and is
 * shown by its name.
 */
package fr.zalritia.core.model;

import android.os.Parcel;

import java.util.HashMap;

/**
 * A supplier of articles (fournisseurs).
 */
public class LMBFournisseur extends LMBMetaModel {
    public static final String SQL_TABLE = "fournisseurs";
    public static final String PRIMARY = "id_fournisseur";
    public static final String NOM = "nom";
    public static final String REF_INTERNE = "ref_interne";
    public static final String ACTIF = "actif";

    public LMBFournisseur() {
        super();
    }

    public LMBFournisseur(HashMap<String, Object> datas) {
        super(datas);
    }

    protected LMBFournisseur(Parcel in) {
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
        // ref_interne and actif are stored and sent but have no getter here, so they are read with
        // getDataAsString or getDataAsBoolean.
        return new String[]{PRIMARY, NOM, REF_INTERNE, ACTIF};
    }

    public String getNom() {
        return getDataAsString(NOM);
    }

    @Override
    public String toString() {
        // The name is what toString gives, so that is what text built from the object shows.
        return getNom();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Rebuilds a supplier from a Parcel through the protected constructor.
     */
    public static final Creator<LMBFournisseur> CREATOR = new Creator<LMBFournisseur>() {
        @Override
        public LMBFournisseur createFromParcel(Parcel in) {
            return new LMBFournisseur(in);
        }

        @Override
        public LMBFournisseur[] newArray(int size) {
            return new LMBFournisseur[size];
        }
    };
}
