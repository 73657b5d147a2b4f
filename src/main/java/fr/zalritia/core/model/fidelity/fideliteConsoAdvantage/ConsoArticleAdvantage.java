package fr.zalritia.core.model.fidelity.fideliteConsoAdvantage;

import android.os.Parcel;

import java.math.BigDecimal;

/**
 * Points spent for an article offered (its price as value).
 */
public class ConsoArticleAdvantage extends ConsoAdvantage {

    private final long idArticle;
    private final String libArticle;

    public ConsoArticleAdvantage(BigDecimal qteMove, BigDecimal value, long idArticle, String libArticle) {
        super(qteMove, value);
        this.idArticle = idArticle;
        this.libArticle = libArticle;
    }

    ConsoArticleAdvantage(Parcel in) {
        super(in);
        idArticle = in.readLong();
        libArticle = in.readString();
    }

    public long getIdArticle() {
        return idArticle;
    }

    public String getLibArticle() {
        return libArticle;
    }

    @Override
    public org.json.JSONObject toJSON() {
        org.json.JSONObject json = super.toJSON();
        try {
            json.put("id_article", idArticle);
            json.put("lib_article", libArticle);
        } catch (org.json.JSONException ignored) {
        }
        return json;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(1);
        super.writeToParcel(dest, flags);
        dest.writeLong(idArticle);
        dest.writeString(libArticle);
    }
}
