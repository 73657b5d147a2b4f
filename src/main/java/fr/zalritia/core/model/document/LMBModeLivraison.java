/*
 * Models one way of handing an order over, either delivered or collected, read from its table row.
 * getAvailablesOnDoc lists the active modes of one type, sorted by label. getMagasins turns the
 * JSON list of shop ids into shops and falls back to every shop when that list is empty.
 * getFraisPort prices the mode from its article when one is found, and otherwise from its own
 * amount.
 */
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

    /**
     * Table and column names used in the queries and data reads below.
     */
    public static final String SQL_TABLE = "livraison_modes";
    public static final String PRIMARY = "id_livraison_mode";
    public static final String LIB = "lib";
    public static final String TYPE = "type";
    public static final String ID_ARTICLE = "id_article";
    public static final String ACTIF = "actif";
    /** Shops the mode serves (ids, JSON list); all shops when absent. */
    public static final String MAGASINS = "magasins_autorises";
    public static final String FRAIS_PORT = "frais_port";

    /**
     * The type column stores these names; isLivraison and isEnlevement compare against them.
     */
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
        // The type name is escaped before it goes into the SQL; a NULL actif counts as active, and
        // results are ordered by label, ascending.
        return UIFront.getListOf(new LMBSimpleSelect<LMBModeLivraison>(LMBModeLivraison.class,
                TYPE + " = " + DatabaseUtils.sqlEscapeString(type.name()) + " AND (" + ACTIF + " IS NULL OR " + ACTIF + " = 1)", LIB + " ASC"));
    }

    public String getLibelle() {
        return getDataAsString(LIB);
    }

    public long getArticleID() {
        return getDataAsLong(ID_ARTICLE);
    }

    /** Shops where the order can be delivered or collected with this mode. */
    public java.util.List<fr.zalritia.core.model.LMBMagasin> getMagasins() {
        org.json.JSONArray ids = fr.zalritia.core.utils.GetterUtil.getJsonArray(getDataAsString(MAGASINS));
        // An empty id list means every shop.
        if (ids.length() == 0) {
            java.util.List<fr.zalritia.core.model.LMBMagasin> all = UIFront.getListOf(fr.zalritia.core.model.LMBMagasin.class,
                    "SELECT * FROM " + fr.zalritia.core.model.LMBMagasin.SQL_TABLE);
            // A null result becomes an empty list, so neither branch returns null.
            return all == null ? new java.util.ArrayList<>() : all;
        }
        java.util.List<Long> list = new java.util.ArrayList<>();
        for (int i = 0; i < ids.length(); i++) {
            // optLong gives 0 for an entry that is not a number.
            list.add(ids.optLong(i));
        }
        java.util.List<fr.zalritia.core.model.LMBMagasin> magasins = UIFront.getByIds(fr.zalritia.core.model.LMBMagasin.class, list);
        return magasins == null ? new java.util.ArrayList<>() : magasins;
    }

    /** Shipping costs: the price of the mode's article, else its own amount, else nothing. */
    public java.math.BigDecimal getFraisPort() {
        long idArticle = getArticleID();
        // The article's price wins when the id is positive and the article is found; otherwise
        // frais_port is used, and when it is null the cost is zero.
        if (idArticle > 0) {
            fr.zalritia.core.model.articles.LMBArticle article = UIFront.getById(fr.zalritia.core.model.articles.LMBArticle.class, idArticle);
            if (article != null) {
                return article.getPuTTC();
            }
        }
        return getData(FRAIS_PORT) == null ? java.math.BigDecimal.ZERO : getDataAsBigDecimal(FRAIS_PORT);
    }

    public boolean isLivraison() {
        // Compares the stored type with the constant's name, so a null or unknown type gives false
        // for both this and isEnlevement.
        return ModeLivraisonType.livraison.name().equals(getDataAsString(TYPE));
    }

    public boolean isEnlevement() {
        return ModeLivraisonType.enlevement.name().equals(getDataAsString(TYPE));
    }

    @Override
    public String toString() {
        // The label is used wherever the mode is turned into text.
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
