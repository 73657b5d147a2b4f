package fr.zalritia.core.model.fidelity.fideliteConsoAdvantage;

import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.core.remises.Remise;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a customer gets for spending loyalty points: the points spent (qteMove) and the value
 * obtained.
 */
public abstract class ConsoAdvantage implements Parcelable {

    protected BigDecimal qteMove;
    protected BigDecimal advantageValue;

    protected ConsoAdvantage(BigDecimal qteMove, BigDecimal advantageValue) {
        this.qteMove = qteMove;
        this.advantageValue = advantageValue;
    }

    protected ConsoAdvantage(Parcel in) {
        qteMove = new BigDecimal(in.readString());
        advantageValue = new BigDecimal(in.readString());
    }

    /** Points spent. */
    public BigDecimal getQteMove() {
        return qteMove;
    }

    /** Value obtained (an amount of money). */
    public BigDecimal getAdvantageValue() {
        return advantageValue;
    }

    /** The advantage is taken off as an amount. */
    public Remise.Type getRemiseCalcul() {
        return Remise.Type.MONTANT;
    }

    /**
     * An advantage read back from toJSON: an article advantage when it names an article, an
     * amount otherwise.
     */
    public static ConsoAdvantage fromJson(JSONObject json) {
        BigDecimal qte = fr.zalritia.core.utils.GetterUtil.getBigDecimal(json, "qte_move");
        BigDecimal valeur = fr.zalritia.core.utils.GetterUtil.getBigDecimal(json, "valeur");
        if (json != null && json.has("id_article")) {
            return new ConsoArticleAdvantage(qte, valeur, fr.zalritia.core.utils.GetterUtil.getLong(json, "id_article"),
                    fr.zalritia.core.utils.GetterUtil.getString(json, "lib_article"));
        }
        return new ConsoAmtAdvantage(qte, valeur);
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("qte_move", qteMove.toPlainString());
            json.put("valeur", advantageValue.toPlainString());
        } catch (JSONException ignored) {
        }
        return json;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(qteMove.toPlainString());
        dest.writeString(advantageValue.toPlainString());
    }

    public static final Creator<ConsoAdvantage> CREATOR = new Creator<ConsoAdvantage>() {
        @Override
        public ConsoAdvantage createFromParcel(Parcel in) {
            int kind = in.readInt();
            return kind == 1 ? new ConsoArticleAdvantage(in) : new ConsoAmtAdvantage(in);
        }

        @Override
        public ConsoAdvantage[] newArray(int size) {
            return new ConsoAdvantage[size];
        }
    };
}
