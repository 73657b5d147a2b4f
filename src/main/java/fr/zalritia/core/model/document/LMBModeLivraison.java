package fr.zalritia.core.model.document;

import android.database.DatabaseUtils;
import android.os.Parcel;

import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.model.LMBMetaModel;

import java.util.HashMap;
import java.util.List;

/**
 * A way of handing an order over (livraisons_modes): delivered or collected, with the article
 * that bills it.
 */
public class LMBModeLivraison extends LMBMetaModel {

    public static final String SQL_TABLE = "livraisons_modes";
    public static final String PRIMARY = "id_livraison_mode";
    public static final String LIB = "lib";
    public static final String TYPE = "type";
    public static final String ID_ARTICLE = "id_article";
    public static final String ACTIF = "actif";

    public enum ModeLivraisonType {
        livraison, enlevement
    }

    public LMBModeLivraison() {
        super();
    }

    public LMBModeLivraison(HashMap<String, Object> datas) {
        super(datas);
    }

    protected LMBModeLivraison(Parcel in) {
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
        return new String[]{PRIMARY, LIB, TYPE, ID_ARTICLE, ACTIF};
    }

    /** The active modes of the type an order can use. */
    public static List<LMBModeLivraison> getAvailablesOnDoc(LMDocument document, ModeLivraisonType type) {
        return UIFront.getListOf(new LMBSimpleSelect<LMBModeLivraison>(LMBModeLivraison.class,
                TYPE + " = " + DatabaseUtils.sqlEscapeString(type.name()) + " AND (" + ACTIF + " IS NULL OR " + ACTIF + " = 1)", LIB + " ASC"));
    }

    public String getLibelle() {
        return getDataAsString(LIB);
    }

    public long getArticleID() {
        return getDataAsLong(ID_ARTICLE);
    }

    public boolean isLivraison() {
        return ModeLivraisonType.livraison.name().equals(getDataAsString(TYPE));
    }

    public boolean isEnlevement() {
        return ModeLivraisonType.enlevement.name().equals(getDataAsString(TYPE));
    }

    @Override
    public String toString() {
        return getLibelle();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<LMBModeLivraison> CREATOR = new Creator<LMBModeLivraison>() {
        @Override
        public LMBModeLivraison createFromParcel(Parcel in) {
            return new LMBModeLivraison(in);
        }

        @Override
        public LMBModeLivraison[] newArray(int size) {
            return new LMBModeLivraison[size];
        }
    };
}
