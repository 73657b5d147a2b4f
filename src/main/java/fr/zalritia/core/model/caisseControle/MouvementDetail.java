package fr.zalritia.core.model.caisseControle;

import fr.zalritia.core.model.payment.ReglementType;
import fr.zalritia.core.model.terminalCaisse.TiroirCaisseMove;
import fr.zalritia.core.utils.GetterUtil;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A count of one kind of payment in a till, in one currency: qte pieces of amt (a note or coin
 * value, or a payment amount).
 */
public class MouvementDetail {

    public long idDevise;
    public long idReglementType;
    public int qte;
    public BigDecimal amt;

    public MouvementDetail(long idDevise, long idReglementType, int qte, BigDecimal amt) {
        this.idDevise = idDevise;
        this.idReglementType = idReglementType;
        this.qte = qte;
        this.amt = amt == null ? BigDecimal.ZERO : amt;
    }

    /** The move of a till movement: its payment kind and its amount in its currency. */
    public MouvementDetail(TiroirCaisseMove move) {
        this(move.getIdDevise(), move.getDataAsLong(TiroirCaisseMove.ID_REGLEMENT_TYPE), 1, move.getDataAsBigDecimal(TiroirCaisseMove.MONTANT_DEVISE));
    }

    public MouvementDetail(JSONObject json) {
        this(GetterUtil.getLong(json, "id_devise"), GetterUtil.getLong(json, "id_reglement_type"), GetterUtil.getInt(json, "quantite", 1), GetterUtil.getBigDecimal(json, "montant"));
    }

    /** nb notes or coins of the value, in cash. */
    public static MouvementDetail generateEspeceMouv(long idDevise, BigDecimal montant, int nb) {
        return new MouvementDetail(idDevise, ReglementType.getEspeceEntrantID(), nb, montant);
    }

    public boolean isEspeces() {
        return idReglementType == ReglementType.getEspeceEntrantID() || idReglementType == ReglementType.getEspeceSortantID();
    }

    public BigDecimal getTotal() {
        return amt.multiply(BigDecimal.valueOf(qte));
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id_devise", idDevise);
            json.put("id_reglement_type", idReglementType);
            json.put("quantite", qte);
            json.put("montant", amt.toPlainString());
        } catch (JSONException ignored) {
        }
        return json;
    }
}
