/*
 * Base for what spent loyalty points buy: the points taken from the balance and the value given
 * back, both fixed at construction. It writes itself to JSON with its simple class name as type.
 * fromJson reads that type back and rebuilds either an article advantage with its label or, for
 * any other type, an amount advantage. Parcels carry the two values as plain strings, qteMove
 * first; subclasses append their own fields after calling super.
 */
package fr.zalritia.core.model.fidelity.fideliteConsoAdvantage;

import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.core.remises.Remise;
import fr.zalritia.core.utils.GetterUtil;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Avantage obtenu en consommant des points de fidélité : les points débités (qteMove) et la valeur
 * de l'avantage, appliquée en remise ou en règlement.
 */
public abstract class ConsoAdvantage implements Parcelable {

    static final String TYPE = "type";
    static final String QTE_MOVE = "qte_move";
    static final String VALUE = "value";

    protected final BigDecimal qteMove;
    protected final BigDecimal advantageValue;

    protected ConsoAdvantage(BigDecimal qteMove, BigDecimal advantageValue) {
        this.qteMove = qteMove;
        this.advantageValue = advantageValue;
    }

    protected ConsoAdvantage(Parcel in) {
        qteMove = new BigDecimal(in.readString());
        advantageValue = new BigDecimal(in.readString());
    }

    public BigDecimal getQteMove() {
        return qteMove;
    }

    public BigDecimal getAdvantageValue() {
        return advantageValue;
    }

    /**
     * L'avantage se calcule en montant.
     */
    public Remise.Type getRemiseCalcul() {
        // Unless a subclass overrides this, the advantage is applied as a fixed amount.
        return Remise.Type.MONTANT;
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            // The type is the runtime class's simple name, so renaming a subclass would stop JSON
            // already stored under the old name from matching in fromJson.
            json.put(TYPE, getClass().getSimpleName());
            // The values are put as BigDecimal objects, not as strings.
            json.put(QTE_MOVE, qteMove);
            json.put(VALUE, advantageValue);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public static ConsoAdvantage fromJson(JSONObject json) {
        // BigDecimal.ZERO is passed as the fallback for a missing quantity or value.
        BigDecimal qte = GetterUtil.getBigDecimal(json, QTE_MOVE, BigDecimal.ZERO);
        BigDecimal value = GetterUtil.getBigDecimal(json, VALUE, BigDecimal.ZERO);
        if (ConsoArticleAdvantage.class.getSimpleName().equals(GetterUtil.getString(json, TYPE))) {
            return new ConsoArticleAdvantage(qte, value, GetterUtil.getString(json, ConsoArticleAdvantage.LIB_ARTICLE));
        }
        // Any other type, a missing one included, yields an amount advantage.
        return new ConsoAmtAdvantage(qte, value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Plain strings keep the scale and avoid exponent form; the Parcel constructor reads them
        // back in this order.
        dest.writeString(qteMove.toPlainString());
        dest.writeString(advantageValue.toPlainString());
    }
}
