/*
 * Advantage where spent points give a free article: its points, its value and the article's label.
 * It extends the base JSON and parcel forms with lib_article, so the label survives both round
 * trips.
 */
package fr.zalritia.core.model.fidelity.fideliteConsoAdvantage;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;

/**
 * Des points échangés contre un article offert, valant le prix de l'article.
 */
public class ConsoArticleAdvantage extends ConsoAdvantage {

    static final String LIB_ARTICLE = "lib_article";

    private final String libArticle;

    public ConsoArticleAdvantage(BigDecimal qteMove, BigDecimal valeur, String libArticle) {
        super(qteMove, valeur);
        this.libArticle = libArticle;
    }

    protected ConsoArticleAdvantage(Parcel in) {
        super(in);
        // Read after the two base values to match writeToParcel; changing one order without the
        // other would shift the fields.
        libArticle = in.readString();
    }

    public String getLibArticle() {
        return libArticle;
    }

    @Override
    public JSONObject toJSON() {
        // The base JSON already names this class as type, which is what lets fromJson read
        // lib_article back.
        JSONObject json = super.toJSON();
        try {
            json.put(LIB_ARTICLE, libArticle);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(libArticle);
    }

    public static final Parcelable.Creator<ConsoArticleAdvantage> CREATOR = new Parcelable.Creator<ConsoArticleAdvantage>() {
        @Override
        public ConsoArticleAdvantage createFromParcel(Parcel source) {
            return new ConsoArticleAdvantage(source);
        }

        @Override
        public ConsoArticleAdvantage[] newArray(int size) {
            return new ConsoArticleAdvantage[size];
        }
    };
}
