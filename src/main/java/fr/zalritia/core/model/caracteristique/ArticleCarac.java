/*
 * Links an article to the values it holds for characteristics, reading them back from
 * articles_caracs through loadForArticle and fromJson. Each row's id_carac is resolved against the
 * cached characteristic definitions, and its stored text is split into one or more values before
 * an ArticleCarac is built. The Parcel constructor and CREATOR let these objects be rebuilt when
 * passed between Android components.
 */
package fr.zalritia.core.model.caracteristique;

import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.model.LMBMetaModel;
import fr.zalritia.core.utils.GetterUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Value(s) of a characteristic for an article, kept in articles_caracs (id_article, id_carac,
 * valeur; several values as "[a, b]").
 */
public class ArticleCarac extends ModelArticleCarac {

    public static final String SQL_TABLE = "articles_caracs";

    public ArticleCarac(LMBCaracteristique carac, String value) {
        super(carac, value);
    }

    public ArticleCarac(LMBCaracteristique carac, String[] values) {
        super(carac, values);
    }

    public ArticleCarac(LMBCaracteristique carac, List<String> values) {
        super(carac, values);
    }

    protected ArticleCarac(Parcel in) {
        super(in);
    }

    @Override
    public String getModelKeyName() {
        // Rows of articles_caracs belong to one article, so the article id column is the key that
        // ties each value to its model.
        return ID_ARTICLE;
    }

    @Override
    public String getSqlTable() {
        return SQL_TABLE;
    }

    /**
     * A value read from a row (id_carac, valeur); null when its characteristic is unknown.
     */
    public static ArticleCarac fromJson(JSONObject json) {
        // The definition comes from the meta-model cache, so a row whose characteristic is not in
        // that cache cannot be read and yields null below.
        LMBCaracteristique carac = LMBMetaModel.MetaModelCache.getByID(LMBCaracteristique.class, GetterUtil.getLong(json, ID_CARAC));
        if (carac == null) {
            return null;
        }
        return new ArticleCarac(carac, getValuesFromString(GetterUtil.getString(json, VALUE)));
    }

    public static List<ArticleCarac> loadForArticle(long idArticle) {
        List<ArticleCarac> caracs = new ArrayList<>();
        for (HashMap<String, Object> row : QueryExecutor.rawSelect("SELECT * FROM " + SQL_TABLE + " WHERE " + ID_ARTICLE + " = " + idArticle)) {
            // Each row map is wrapped as a JSONObject so fromJson reads database rows the same way
            // as JSON records; rows it cannot resolve come back null and are dropped by the test
            // below.
            ArticleCarac carac = fromJson(new JSONObject(row));
            // Values of declinaison caracs belong to the article's Declinaison.
            if (carac != null && (carac.getCarac() == null || carac.getCarac().getDefautDeclinaison() != 1)) {
                caracs.add(carac);
            }
        }
        return caracs;
    }

    /**
     * Android rebuilds ArticleCarac objects from a Parcel through this static CREATOR, which
     * delegates to the protected Parcel constructor.
     */
    public static final Parcelable.Creator<ArticleCarac> CREATOR = new Parcelable.Creator<ArticleCarac>() {
        @Override
        public ArticleCarac createFromParcel(Parcel in) {
            return new ArticleCarac(in);
        }

        @Override
        public ArticleCarac[] newArray(int size) {
            return new ArticleCarac[size];
        }
    };
}
