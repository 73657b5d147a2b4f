/*
 * Stores drawer content rows and computes from them what the drawer should hold. A row is made
 * either from a move, taking its drawer, payment, type, currency and amounts, or from explicit
 * values; updateWithMove then adds later moves' amounts to it. Amounts are kept as plain decimal
 * strings. The static queries sum montant_devise over the rows, narrowed to the till's drawer when
 * one is assigned, and treat the cash-in and cash-out payment types as one pool.
 */
package fr.zalritia.core.model.terminalCaisse;

import android.os.Parcel;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.holder.TerminalCaisseHolder;
import fr.zalritia.core.model.LMBMetaModel;
import fr.zalritia.core.model.payment.ReglementType;
import fr.zalritia.core.utils.GetterUtil;

/**
 * What the drawer holds (tiroir_caisses_contenu): one row per payment (cheques, vouchers...) or,
 * for cash and moves without payment, one row per drawer, currency and payment type whose amounts
 * are updated by each move. montant is in the shop's currency, montant_devise in id_devise.
 */
public class TiroirCaisseContenu extends LMBMetaModel {
    public static final String SQL_TABLE = "tiroir_caisses_contenu";
    public static final String PRIMARY = "id_tiroir_caisse_contenu";
    public static final String ID_TIROIR_CAISSE = "id_tiroir_caisse";
    public static final String ID_REGLEMENT = "id_reglement";
    public static final String ID_REGLEMENT_TYPE = "id_reglement_type";
    public static final String ID_DEVISE = "id_devise";
    public static final String MONTANT = "montant";
    public static final String MONTANT_DEVISE = "montant_devise";
    public static final String INFOS_SUPP = "infos_supp";
    /** Key of the comments list in INFOS_SUPP. */
    public static final String COMMENTAIRES = "commentaires";

    /**
     * Whether the table has infos_supp. It is null until the first getDBModel call, then checked
     * once and shared by every instance for the rest of the process.
     */
    private static Boolean hasInfosSupp;

    public TiroirCaisseContenu() {
        super();
    }

    public TiroirCaisseContenu(HashMap<String, Object> datas) {
        super(datas);
    }

    protected TiroirCaisseContenu(Parcel in) {
        super(in);
    }

    /** Content brought by a move: its drawer, payment, type, currency and amounts. */
    public TiroirCaisseContenu(TiroirCaisseMove move) {
        // Content made from a move starts with an empty JSON object for its extra infos.
        this(move.getDataAsLong(TiroirCaisseMove.ID_TIROIR_CAISSE),
                move.getDataAsLong(TiroirCaisseMove.ID_REGLEMENT),
                move.getIdReglementType(),
                move.getMontant(),
                move.getMontantDevise(),
                move.getIdDevise(),
                new JSONObject().toString());
    }

    public TiroirCaisseContenu(long idTiroirCaisse, long idReglement, long idReglementType, BigDecimal montant,
                               BigDecimal montantDevise, long idDevise, String infosSupp) {
        super();
        setData(ID_TIROIR_CAISSE, idTiroirCaisse);
        setData(ID_REGLEMENT, idReglement);
        setData(ID_REGLEMENT_TYPE, idReglementType);
        // Null amounts are stored as 0, and toPlainString avoids exponent notation, so 1E+3 is
        // written as 1000.
        setData(MONTANT, (montant == null ? BigDecimal.ZERO : montant).toPlainString());
        setData(MONTANT_DEVISE, (montantDevise == null ? BigDecimal.ZERO : montantDevise).toPlainString());
        setData(ID_DEVISE, idDevise);
        // A null infosSupp becomes an empty JSON object, so addCommentaire starts from an object.
        setData(INFOS_SUPP, infosSupp == null ? new JSONObject().toString() : infosSupp);
    }

    @Override
    public String getSQLTable() {
        return SQL_TABLE;
    }

    @Override
    public String getKeyName() {
        return PRIMARY;
    }

    /** infos_supp is written only where the table has the column. */
    @Override
    public String[] getDBModel() {
        // The first call queries the schema; a failing query counts as no column, and that answer
        // then holds for the whole process.
        if (hasInfosSupp == null) {
            try {
                hasInfosSupp = QueryExecutor.tableHasColumn(getSQLTable(), INFOS_SUPP);
            } catch (Exception e) {
                hasInfosSupp = false;
            }
        }
        if (hasInfosSupp) {
            return new String[]{PRIMARY, ID_TIROIR_CAISSE, ID_REGLEMENT, ID_REGLEMENT_TYPE, ID_DEVISE, MONTANT, MONTANT_DEVISE, INFOS_SUPP};
        }
        return new String[]{PRIMARY, ID_TIROIR_CAISSE, ID_REGLEMENT, ID_REGLEMENT_TYPE, ID_DEVISE, MONTANT, MONTANT_DEVISE};
    }

    public BigDecimal getMontant() {
        return getDataAsBigDecimal(MONTANT);
    }

    public BigDecimal getMontantDevise() {
        return getDataAsBigDecimal(MONTANT_DEVISE);
    }

    public long getIdDevise() {
        return getDataAsLong(ID_DEVISE);
    }

    public long getIdReglementType() {
        return getDataAsLong(ID_REGLEMENT_TYPE);
    }

    /** Adds the amounts of a move (signed) to this row. */
    public void updateWithMove(TiroirCaisseMove move) {
        // Amounts add as they come: a move of -20 on a row at 50 leaves 30, and the same is done
        // for the currency amount.
        setData(MONTANT, getMontant().add(move.getMontant()).toPlainString());
        setData(MONTANT_DEVISE, getMontantDevise().add(move.getMontantDevise()).toPlainString());
    }

    /** Appends a comment to the row's comments; blank comments are ignored. */
    public void addCommentaire(String commentaire) {
        if (commentaire == null || commentaire.trim().isEmpty()) {
            return;
        }
        // Existing comments are kept and the new one is appended, so ["a"] becomes ["a","b"]; the
        // object is then written back as a string.
        JSONObject infos = GetterUtil.getJson(getData(INFOS_SUPP));
        try {
            JSONArray comments = infos.optJSONArray(COMMENTAIRES);
            if (comments == null) {
                comments = new JSONArray();
            }
            comments.put(commentaire);
            infos.put(COMMENTAIRES, comments);
        } catch (Exception e) {
            e.printStackTrace();
        }
        setData(INFOS_SUPP, infos.toString());
    }

    /*
     * Theoretical content of the terminal's drawer
     */

    private static String whereTiroir() {
        // Without an assigned drawer the filter is empty, and the sums cover every drawer's rows.
        TerminalCaisseHolder holder = TerminalCaisseHolder.getInstance();
        if (holder.hasTiroir() && holder.getTiroirCaisse() != null) {
            return " AND " + ID_TIROIR_CAISSE + " = " + holder.getTiroirCaisse().getKeyValue();
        }
        return "";
    }

    private static String cashTypes() {
        // Cash in and cash out are separate payment types; both are summed together as the
        // drawer's cash.
        return "(" + ReglementType.getEspeceEntrantID() + ", " + ReglementType.getEspeceSortantID() + ")";
    }

    /** Cash of the drawer by currency id (amounts in each currency). */
    public static Map<Long, BigDecimal> getEspecesTheo() {
        Map<Long, BigDecimal> result = new LinkedHashMap<>();
        // Gives one entry per currency; for example, cash rows of 100 and -30 in currency 1 give 1
        // -> 70. The LinkedHashMap keeps the query's row order.
        List<HashMap<String, Object>> rows = QueryExecutor.rawSelect("SELECT " + ID_DEVISE + ", SUM(" + MONTANT_DEVISE + ") AS total FROM " + SQL_TABLE
                + " WHERE " + ID_REGLEMENT_TYPE + " IN " + cashTypes() + whereTiroir() + " GROUP BY " + ID_DEVISE);
        // A null result from the query leaves the map empty.
        if (rows != null) {
            for (HashMap<String, Object> row : rows) {
                result.put(GetterUtil.getLong(row.get(ID_DEVISE)), GetterUtil.getBigDecimal(row.get("total")));
            }
        }
        return result;
    }

    /** Cash of the drawer in one currency. */
    public static BigDecimal getEspecesTheo(long idDevise) {
        BigDecimal total = QueryExecutor.rawSelectBigDecimal("SELECT SUM(" + MONTANT_DEVISE + ") FROM " + SQL_TABLE
                + " WHERE " + ID_REGLEMENT_TYPE + " IN " + cashTypes() + " AND " + ID_DEVISE + " = " + idDevise + whereTiroir());
        // An empty sum comes back as null and is returned here as zero.
        return total == null ? BigDecimal.ZERO : total;
    }

    /** What the drawer holds for a currency and payment type (cash counts both directions). */
    public static BigDecimal getTheo(Long idDevise, Long idReglementType) {
        // Either cash type goes to the cash pool, so asking for cash out gives the same total as
        // cash in; a null currency becomes -1 there.
        if (idReglementType != null && (idReglementType == ReglementType.getEspeceEntrantID() || idReglementType == ReglementType.getEspeceSortantID())) {
            return getEspecesTheo(idDevise == null ? -1L : idDevise);
        }
        // Any other type sums only rows of that exact type and currency.
        BigDecimal total = QueryExecutor.rawSelectBigDecimal("SELECT SUM(" + MONTANT_DEVISE + ") FROM " + SQL_TABLE
                + " WHERE " + ID_REGLEMENT_TYPE + " = " + idReglementType + " AND " + ID_DEVISE + " = " + idDevise + whereTiroir());
        return total == null ? BigDecimal.ZERO : total;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TiroirCaisseContenu> CREATOR = new Creator<TiroirCaisseContenu>() {
        @Override
        public TiroirCaisseContenu createFromParcel(Parcel in) {
            return new TiroirCaisseContenu(in);
        }

        @Override
        public TiroirCaisseContenu[] newArray(int size) {
            return new TiroirCaisseContenu[size];
        }
    };
}
