/*
 * Holds one line of an article list (the list, the article and a quantity) kept in
 * listes_articles_contenu through LMBMetaContent. The id constructor and the JSON constructor
 * store the quantity as a plain decimal string that defaults to one. getMapForPersistency fixes
 * the columns that are written, and getArticle loads the article lazily and caches it.
 */
package fr.zalritia.core.model;

import android.os.Parcel;

import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.model.articles.LMBArticle;
import fr.zalritia.core.utils.GetterUtil;

/**
 * An article of a seller's article list with its quantity (listes_articles_contenu).
 */
public class LMBListeArticleLine extends LMBMetaContent {
    public static final String SQL_TABLE = "listes_articles_contenu";
    public static final String PRIMARY = "id_liste_article_contenu";
    public static final String ID_LISTE_ARTICLE = "id_liste_article";
    public static final String ID_ARTICLE = "id_article";
    public static final String QTE = "qte";

    /**
     * This is a cached copy of the line's article, reloaded whenever its key no longer matches
     * ID_ARTICLE.
     */
    private LMBArticle article;

    public LMBListeArticleLine() {
        super();
    }

    public LMBListeArticleLine(HashMap<String, Object> datas) {
        super(datas);
    }

    public LMBListeArticleLine(long idListe, long idArticle, BigDecimal qte) {
        super();
        setData(ID_LISTE_ARTICLE, idListe);
        setData(ID_ARTICLE, idArticle);
        // A null quantity means one, and toPlainString avoids exponent form, so 1E+1 is stored as
        // "10".
        setData(QTE, (qte == null ? BigDecimal.ONE : qte).toPlainString());
    }

    /** A line read from its table or from a message. */
    public LMBListeArticleLine(JSONObject json) {
        super();
        // The key is set only when the JSON carries it, so a line without one keeps key -1 and is
        // inserted as a new row.
        if (json.has(PRIMARY)) {
            setData(PRIMARY, GetterUtil.getLong(json, PRIMARY));
        }
        setData(ID_LISTE_ARTICLE, GetterUtil.getLong(json, ID_LISTE_ARTICLE));
        setData(ID_ARTICLE, GetterUtil.getLong(json, ID_ARTICLE));
        setData(QTE, GetterUtil.getBigDecimal(json, QTE, BigDecimal.ONE).toPlainString());
    }

    protected LMBListeArticleLine(Parcel in) {
        super(in);
    }

    @Override
    public String getSqlTableName() {
        return SQL_TABLE;
    }

    @Override
    public String getKeyName() {
        return PRIMARY;
    }

    @Override
    public Map<String, Object> getMapForPersistency() {
        Map<String, Object> map = new HashMap<>();
        // The key is added only once it has been assigned, so an insert lets the table give it;
        // these keys also become the columns of getDBModel.
        if (getKeyValue() > 0) {
            map.put(PRIMARY, getKeyValue());
        }
        map.put(ID_LISTE_ARTICLE, getDataAsLong(ID_LISTE_ARTICLE));
        map.put(ID_ARTICLE, getIdArticle());
        map.put(QTE, getQte().toPlainString());
        return map;
    }

    public long getIdArticle() {
        return getDataAsLong(ID_ARTICLE);
    }

    public LMBArticle getArticle() {
        // When no article with that id is found, a blank article carrying only the id is returned,
        // so this method does not return null.
        if (article == null || article.getKeyValue() != getIdArticle()) {
            article = UIFront.getById(LMBArticle.class, getIdArticle());
            if (article == null) {
                article = new LMBArticle();
                article.setKeyValue(getIdArticle());
            }
        }
        return article;
    }

    public BigDecimal getQte() {
        return getDataAsBigDecimal(QTE);
    }

    public void addQte(BigDecimal qte) {
        // A null addend leaves the quantity unchanged: 2 plus null stays 2, and 2 plus 0.5 gives
        // 2.5.
        setData(QTE, getQte().add(qte == null ? BigDecimal.ZERO : qte).toPlainString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<LMBListeArticleLine> CREATOR = new Creator<LMBListeArticleLine>() {
        @Override
        public LMBListeArticleLine createFromParcel(Parcel in) {
            return new LMBListeArticleLine(in);
        }

        @Override
        public LMBListeArticleLine[] newArray(int size) {
            return new LMBListeArticleLine[size];
        }
    };
}
