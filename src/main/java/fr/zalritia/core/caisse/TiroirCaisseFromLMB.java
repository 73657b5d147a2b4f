/*
 * Wraps the drawer content the server returns as a list of JSON lines and derives three views from
 * it by rescanning those lines on each call: the theoretical control per payment type, totals per
 * currency and type, and display moves split into cash and non-cash. Every view reads the type
 * through getTypeID, so outgoing cash is merged into incoming cash everywhere. Amounts come from
 * getMontant, with the line's currency amount taking priority over the base amount.
 */
package fr.zalritia.core.caisse;

import android.app.Activity;

import fr.zalritia.core.holder.DeviseHolder;
import fr.zalritia.core.model.LMBDevise;
import fr.zalritia.core.model.payment.ReglementType;
import fr.zalritia.core.utils.GetterUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Contenu d'un tiroir partagé tel que le serveur le renvoie ("contenu" : les lignes du tiroir,
 * avec les colonnes de tiroir_caisses_contenu). Il donne le théorique d'un contrôle, les totaux
 * par devise et type pour la synthèse, et les mouvements affichés par l'écran d'opérations.
 */
public class TiroirCaisseFromLMB {

    /**
     * Lines kept in server order; nothing is cached, so each view reflects exactly these lines.
     */
    private final List<JSONObject> lignes = new ArrayList<>();

    public static TiroirCaisseFromLMB fromJSON(JSONArray contenu) {
        TiroirCaisseFromLMB tiroir = new TiroirCaisseFromLMB();
        // A null array gives an empty drawer, and entries that are not JSON objects are dropped
        // here, so the views never see them.
        if (contenu != null) {
            for (int i = 0; i < contenu.length(); i++) {
                JSONObject ligne = contenu.optJSONObject(i);
                if (ligne != null) {
                    tiroir.lignes.add(ligne);
                }
            }
        }
        return tiroir;
    }

    /**
     * Les espèces sortantes comptent comme des espèces entrantes, comme pour le tiroir local.
     */
    private static long getTypeID(JSONObject ligne) {
        long idReglementType = GetterUtil.getLong(ligne, "id_reglement_type");
        return idReglementType == ReglementType.getEspeceSortantID() ? ReglementType.getEspeceEntrantID() : idReglementType;
    }

    private static BigDecimal getMontant(JSONObject ligne) {
        // The currency amount wins whenever its key exists; a missing or unreadable value counts
        // as zero, so one bad line does not break totals.
        BigDecimal montant = GetterUtil.getBigDecimal(ligne, ligne.has("montant_devise") ? "montant_devise" : "montant");
        return montant == null ? BigDecimal.ZERO : montant;
    }

    private static LMBDevise getDevise(long idDevise) {
        // An unknown currency id falls back to the current currency, so rounding and display still
        // get a currency object.
        LMBDevise devise = LMBDevise.getByID(idDevise);
        return devise != null ? devise : DeviseHolder.getInstance().getCurrentDevise();
    }

    public Map<Long, ControleReglementType> getControleTheorique() {
        Map<Long, ControleReglementType> theorique = new HashMap<>();
        long especeEntrantID = ReglementType.getEspeceEntrantID();
        for (JSONObject ligne : lignes) {
            long idReglementType = getTypeID(ligne);
            // One ControleReglementType per merged type id, so outgoing and incoming cash land in
            // the same entry.
            if (!theorique.containsKey(idReglementType)) {
                theorique.put(idReglementType, new ControleReglementType(idReglementType));
            }
            ControleReglementType crt = theorique.get(idReglementType);
            long idDevise = GetterUtil.getLong(ligne, "id_devise");
            // Rounded HALF_UP to the currency's decimals; with 2 decimals, 12.345 becomes 12.35.
            BigDecimal montant = getMontant(ligne).setScale(getDevise(idDevise).getNbDecimals(), RoundingMode.HALF_UP);
            long idReglement = GetterUtil.getLong(ligne, "id_reglement");
            // Non-cash lines with a positive reglement id become individual reglements carrying
            // the barcode and operator type from infos_supp. Cash lines and lines without an id
            // are summed by amount instead, where equal amounts merge: two cash lines of 10.00
            // give one element 10.00 × 2.
            if (idReglementType != especeEntrantID && idReglement > 0) {
                try {
                    JSONObject infosSupp = GetterUtil.getJson(ligne.opt("infos_supp"));
                    crt.addReglement(GetterUtil.getString(ligne, "uuid_reglement"), idReglement, idReglementType, montant, idDevise,
                            GetterUtil.getString(infosSupp, "code_barre_ticket"), GetterUtil.getString(infosSupp, "type_reglement"));
                } catch (ControleDeCaisse.NoEspecesException e) {
                    // addReglement throws only for cash type ids, which the condition above
                    // already excludes here.
                    e.printStackTrace();
                }
            } else {
                crt.add(idDevise, montant, 1);
            }
        }
        return theorique;
    }

    /**
     * Total du tiroir par devise et type de règlement.
     */
    public List<TotalFromLMB> getTotalFromLMBList() {
        List<TotalFromLMB> totals = new ArrayList<>();
        for (JSONObject ligne : lignes) {
            long idDevise = GetterUtil.getLong(ligne, "id_devise");
            long idReglementType = getTypeID(ligne);
            TotalFromLMB total = null;
            // Linear search over the pairs; the list keeps first-seen order of each currency and
            // type pair.
            for (TotalFromLMB t : totals) {
                if (t.idDevise == idDevise && t.idReglementType == idReglementType) {
                    total = t;
                }
            }
            if (total == null) {
                total = new TotalFromLMB(idDevise, idReglementType);
                totals.add(total);
            }
            // Unlike getControleTheorique, amounts are summed here without rounding to the
            // currency's decimals.
            total.montant = total.montant.add(getMontant(ligne));
        }
        return totals;
    }

    /**
     * Un mouvement par ligne d'espèces du tiroir.
     */
    public List<OperationsDeCaisse.Move> getMovesEspeces(Activity activity) {
        return getMoves(true);
    }

    /**
     * Un mouvement par ligne des autres types de règlement.
     */
    public List<OperationsDeCaisse.Move> getMovesCaisses() {
        return getMoves(false);
    }

    private List<OperationsDeCaisse.Move> getMoves(boolean especes) {
        List<OperationsDeCaisse.Move> moves = new ArrayList<>();
        long especeEntrantID = ReglementType.getEspeceEntrantID();
        for (JSONObject ligne : lignes) {
            long idReglementType = getTypeID(ligne);
            // Keeps the cash lines when especes is true, and every other line when it is false.
            if ((idReglementType == especeEntrantID) != especes) {
                continue;
            }
            ReglementType type = ReglementType.get(idReglementType);
            // Lines whose type is unknown locally are skipped, so moves can cover less than
            // getTotalFromLMBList counts.
            if (type == null) {
                continue;
            }
            moves.add(new OperationsDeCaisse.Move(1, type.getLibelle(), getMontant(ligne), getDevise(GetterUtil.getLong(ligne, "id_devise")), type));
        }
        return moves;
    }

    /**
     * Accumulator created only inside this package and grown only by getTotalFromLMBList.
     */
    public static class TotalFromLMB {
        private final long idDevise;
        private final long idReglementType;
        private BigDecimal montant = BigDecimal.ZERO;

        TotalFromLMB(long idDevise, long idReglementType) {
            this.idDevise = idDevise;
            this.idReglementType = idReglementType;
        }

        public long getIdDevise() {
            return idDevise;
        }

        public long getIdReglementType() {
            return idReglementType;
        }

        public BigDecimal getMontant() {
            return montant;
        }
    }
}
