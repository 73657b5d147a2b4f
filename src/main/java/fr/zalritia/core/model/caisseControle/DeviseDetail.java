/*
 * Keeps one currency's count as a list of MouvementDetail plus a comment. A detail is built from a
 * JSON object with the same keys toJson writes, or from the lines of a cash count. Every total
 * sums MouvementDetail.getTotal: over all moves, for one payment type, for cash only, or per type
 * in a map. The methods that take a currency id act only when it equals this detail's own id.
 */
package fr.zalritia.core.model.caisseControle;

import fr.zalritia.core.caisse.ControleReglementElement;
import fr.zalritia.core.utils.GetterUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The contents of a till counted in one currency: its moves (cash by note and coin, other payments
 * by amount) and a comment.
 */
public class DeviseDetail {

    /**
     * The JSON constructor and toJson must use the same keys for a detail to survive a round trip.
     */
    private static final String ID_DEVISE = "id_devise";
    private static final String MOUVS = "mouvements";
    private static final String COMMENT = "comment";

    private final long idDevise;
    private final List<MouvementDetail> mouvs = new ArrayList<>();
    private String comment = "";

    public DeviseDetail(Long idDevise) {
        // A null id is stored as -1.
        this.idDevise = idDevise == null ? -1 : idDevise;
    }

    public DeviseDetail(long idDevise) {
        // The explicit Long.valueOf selects the Long constructor; passing the primitive would
        // resolve to this same constructor and recurse.
        this(Long.valueOf(idDevise));
    }

    public DeviseDetail(JSONObject json) {
        this.idDevise = GetterUtil.getLong(json, ID_DEVISE);
        this.comment = GetterUtil.getString(json, COMMENT);
        JSONArray array = GetterUtil.getJsonArray(json, MOUVS);
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            // Entries of the moves array that are not objects are skipped.
            if (o != null) {
                mouvs.add(new MouvementDetail(o));
            }
        }
    }

    /** Cash counted as the lines of a count (value, number). */
    public static DeviseDetail fromList(Long idDevise, List<ControleReglementElement> elements) {
        DeviseDetail detail = new DeviseDetail(idDevise);
        if (elements != null) {
            for (ControleReglementElement element : elements) {
                // Each count line becomes a cash move with the line's value and quantity, and a
                // null quantity counts as 0. The detail's own id is used, so a null id gives -1
                // here too.
                detail.addMove(MouvementDetail.generateEspeceMouv(detail.idDevise, element.getMontant(), element.getQuantite() == null ? 0 : element.getQuantite()));
            }
        }
        return detail;
    }

    public long getIdDevise() {
        return idDevise;
    }

    public String getComment() {
        return comment;
    }

    /**
     * Returns the comment only for this currency, and "" for any other id.
     */
    public String getComment(long idDevise) {
        return idDevise == this.idDevise ? comment : "";
    }

    public void setComment(String comment) {
        this.comment = comment == null ? "" : comment;
    }

    public void addMove(MouvementDetail move) {
        // Appends without looking for an existing move, so the same value can appear twice, unlike
        // set.
        mouvs.add(move);
    }

    /** Sets the move, replacing the one of the same kind and value. */
    public void set(MouvementDetail move) {
        Iterator<MouvementDetail> it = mouvs.iterator();
        while (it.hasNext()) {
            MouvementDetail m = it.next();
            // compareTo makes 5.0 and 5.00 the same value. Every move matching the type and value
            // is removed before the new one is appended at the end.
            if (m.idReglementType == move.idReglementType && m.amt.compareTo(move.amt) == 0) {
                it.remove();
            }
        }
        mouvs.add(move);
    }

    /** Forgets the moves of the currency. */
    public void clearDetails(long idDevise) {
        // An id for another currency leaves the moves untouched.
        if (idDevise == this.idDevise) {
            mouvs.clear();
        }
    }

    public boolean isEmpty() {
        // A detail with a comment but no moves is not empty.
        return mouvs.isEmpty() && comment.isEmpty();
    }

    public List<MouvementDetail> getAllMouvs() {
        return mouvs;
    }

    public List<MouvementDetail> getEspecesMouvs() {
        List<MouvementDetail> list = new ArrayList<>();
        for (MouvementDetail m : mouvs) {
            if (m.isEspeces()) {
                list.add(m);
            }
        }
        return list;
    }

    public List<MouvementDetail> getNonEspecesMouvs() {
        List<MouvementDetail> list = new ArrayList<>();
        for (MouvementDetail m : mouvs) {
            if (!m.isEspeces()) {
                list.add(m);
            }
        }
        return list;
    }

    /** The cash as the lines of a count (value, number). */
    public List<ControleReglementElement> getMouvsAsDetails() {
        List<ControleReglementElement> list = new ArrayList<>();
        // Only cash moves are returned, each with its value (amt) and number (qte).
        for (MouvementDetail m : getEspecesMouvs()) {
            list.add(new ControleReglementElement(m.amt, m.qte));
        }
        return list;
    }

    public BigDecimal getTotal() {
        BigDecimal total = BigDecimal.ZERO;
        for (MouvementDetail m : mouvs) {
            total = total.add(m.getTotal());
        }
        return total;
    }

    public BigDecimal getTotal(long idReglementType) {
        BigDecimal total = BigDecimal.ZERO;
        for (MouvementDetail m : mouvs) {
            if (m.idReglementType == idReglementType) {
                total = total.add(m.getTotal());
            }
        }
        return total;
    }

    public BigDecimal getTotalEspeces() {
        BigDecimal total = BigDecimal.ZERO;
        for (MouvementDetail m : getEspecesMouvs()) {
            total = total.add(m.getTotal());
        }
        return total;
    }

    /** The total of each kind of payment. */
    public HashMap<Long, BigDecimal> getTotals() {
        HashMap<Long, BigDecimal> totals = new HashMap<>();
        for (MouvementDetail m : mouvs) {
            // Example: type 1 moves with totals 20 and 5 and a type 2 move with total 30 give {1:
            // 25, 2: 30}.
            BigDecimal t = totals.get(m.idReglementType);
            totals.put(m.idReglementType, (t == null ? BigDecimal.ZERO : t).add(m.getTotal()));
        }
        return totals;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        JSONArray array = new JSONArray();
        for (MouvementDetail m : mouvs) {
            array.put(m.toJson());
        }
        try {
            json.put(ID_DEVISE, idDevise);
            json.put(MOUVS, array);
            json.put(COMMENT, comment);
        } catch (JSONException ignored) {
        }
        return json;
    }
}
