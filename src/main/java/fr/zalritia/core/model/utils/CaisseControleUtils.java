package fr.zalritia.core.model.utils;

import android.content.Context;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.model.terminalCaisse.TiroirCaisseControle;

/**
 * Drawer counts and the sales figures of a period (between an opening and a closing) used by the
 * closing report. Periods include their start and exclude their end; sales are counted on their
 * validation date, only when validated.
 */
public final class CaisseControleUtils {
    private static final String VALIDEES = "('" + LMBVente.VenteStatus.validee.name() + "', '" + LMBVente.VenteStatus.valide.name() + "')";

    private CaisseControleUtils() {
    }

    /** The latest count of the drawer; an empty one (no row) when the drawer was never counted. */
    public static TiroirCaisseControle getLastCaisseControle() {
        TiroirCaisseControle controle = UIFront.get(TiroirCaisseControle.class,
                "1 ORDER BY " + TiroirCaisseControle.PRIMARY + " DESC LIMIT 1");
        return controle != null ? controle : new TiroirCaisseControle();
    }

    /** Date of the latest opening count; the epoch when the drawer was never opened. */
    public static Date getLastCaisseOpeningDate() {
        TiroirCaisseControle controle = UIFront.get(TiroirCaisseControle.class,
                TiroirCaisseControle.TYPE_CONTROLE + " = '"
                        + TiroirCaisseControle.CaisseControleType.ouverture.name() + "' ORDER BY " + TiroirCaisseControle.PRIMARY + " DESC LIMIT 1");
        return controle != null ? controle.getDate() : new Date(0);
    }

    /*
     * Sales left open
     */

    public static Long nbVentesEnAttente() {
        return QueryExecutor.getCountOf("ventes", LMBVente.VENTE_STATUS + " = '" + LMBVente.VenteStatus.enattente.name() + "'");
    }

    public static Long nbVentesEnCours() {
        return QueryExecutor.getCountOf("ventes", LMBVente.VENTE_STATUS + " = '" + LMBVente.VenteStatus.encours.name() + "'");
    }

    /** Cancels every sale put on hold (before closing the drawer). */
    public static void annuleVentesEnAttente(Context context) {
        List<LMBVente> ventes = UIFront.getListOf(LMBVente.class,
                "SELECT * FROM ventes WHERE " + LMBVente.VENTE_STATUS + " = '" + LMBVente.VenteStatus.enattente.name() + "'");
        for (LMBVente vente : ventes) {
            try {
                vente.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /*
     * Figures of a period
     */

    private static String periode(String column, Date debut, Date fin) {
        return " Datetime(" + column + ") >= Datetime('" + LMBDateFormatters.getFormatterForRequest().format(debut) + "')"
                + " AND Datetime(" + column + ") < Datetime('" + LMBDateFormatters.getFormatterForRequest().format(fin) + "')";
    }

    private static String ventesValidees(Date debut, Date fin) {
        return "v." + LMBVente.VENTE_STATUS + " IN " + VALIDEES + " AND" + periode("v.date_validation", debut, fin);
    }

    /** Lines sold on their own (components of a menu or composition are left out). */
    private static final String LIGNES_PRINCIPALES = " (vc.parent_id_vente_contenu IS NULL OR vc.parent_id_vente_contenu <= 0)";

    public static int getNbVentesBetweenTwoDates(Date debut, Date fin) {
        return QueryExecutor.rawSelectInt("SELECT COUNT(*) FROM ventes v WHERE " + ventesValidees(debut, fin));
    }

    /** Total of the sold lines (returns left out), TTC or HT. */
    public static BigDecimal getMontantVentesBetweenTwoDates(Date debut, Date fin, boolean ttc) {
        return sum("SELECT SUM(vc." + (ttc ? "montant_ttc" : "montant_ht") + ") FROM ventes_contenu vc JOIN ventes v ON v.id_vente = vc.id_vente"
                + " WHERE " + ventesValidees(debut, fin) + " AND vc.qte > 0 AND" + LIGNES_PRINCIPALES);
    }

    /** Total of the returned lines, as a positive amount, TTC or HT. */
    public static BigDecimal getMontantTotalRetoursBetweenTwoDates(Date debut, Date fin, boolean ttc) {
        return sum("SELECT SUM(vc." + (ttc ? "montant_ttc" : "montant_ht") + ") FROM ventes_contenu vc JOIN ventes v ON v.id_vente = vc.id_vente"
                + " WHERE " + ventesValidees(debut, fin) + " AND vc.qte < 0 AND" + LIGNES_PRINCIPALES).abs();
    }

    public static BigDecimal getNbArticlesBetweenTwoDates(Date debut, Date fin) {
        return sum("SELECT SUM(vc.qte) FROM ventes_contenu vc JOIN ventes v ON v.id_vente = vc.id_vente"
                + " WHERE " + ventesValidees(debut, fin) + " AND vc.qte > 0 AND" + LIGNES_PRINCIPALES);
    }

    /** Quantity returned, as a positive number. */
    public static BigDecimal getNbArticlesRetournesBetweenTwoDates(Date debut, Date fin) {
        return sum("SELECT SUM(vc.qte) FROM ventes_contenu vc JOIN ventes v ON v.id_vente = vc.id_vente"
                + " WHERE " + ventesValidees(debut, fin) + " AND vc.qte < 0 AND" + LIGNES_PRINCIPALES).abs();
    }

    /** Sales cancelled in the period (baskets given up). */
    public static long getNbPaniersAbandonnes(Date debut, Date fin) {
        return QueryExecutor.rawSelectInt("SELECT COUNT(*) FROM ventes v WHERE v." + LMBVente.VENTE_STATUS + " = '"
                + LMBVente.VenteStatus.annule.name() + "' AND" + periode("v.date_validation", debut, fin));
    }

    /** HT total by seller: rows with pseudo and sum. */
    public static List<HashMap<String, Object>> getVentilationVendeursBetweenTwoDates(Date debut, Date fin) {
        return list("SELECT ve.pseudo AS pseudo, SUM(v.montant_ht) AS sum FROM ventes v LEFT JOIN vendeurs ve ON ve.id_vendeur = v.id_vendeur"
                + " WHERE " + ventesValidees(debut, fin) + " GROUP BY v.id_vendeur ORDER BY ve.pseudo");
    }

    /** TTC total and quantity by main category of the articles: rows with lib, nb and sum. */
    public static List<HashMap<String, Object>> getVentesParCategoriesBetweenTwoDates(Date debut, Date fin) {
        return list("SELECT cc.lib AS lib, SUM(vc.qte) AS nb, SUM(vc.montant_ttc) AS sum"
                + " FROM ventes_contenu vc JOIN ventes v ON v.id_vente = vc.id_vente"
                + " JOIN articles_categories ac ON ac.id_article = vc.id_article AND ac.principal = 1"
                + " JOIN catalogue_categories cc ON cc.id_catalogue_categorie = ac.id_catalogue_categorie"
                + " WHERE " + ventesValidees(debut, fin) + " AND" + LIGNES_PRINCIPALES
                + " GROUP BY cc.id_catalogue_categorie ORDER BY cc.lib");
    }

    /** TTC total and quantity of the lines without article (free amounts): one row, lib empty. */
    public static List<HashMap<String, Object>> getVentesEncaissementsLibresBetweenTwoDates(Date debut, Date fin) {
        List<HashMap<String, Object>> rows = list("SELECT '' AS lib, SUM(vc.qte) AS nb, SUM(vc.montant_ttc) AS sum"
                + " FROM ventes_contenu vc JOIN ventes v ON v.id_vente = vc.id_vente"
                + " WHERE " + ventesValidees(debut, fin) + " AND (vc.id_article IS NULL OR vc.id_article <= 0) AND" + LIGNES_PRINCIPALES);
        List<HashMap<String, Object>> result = new ArrayList<>();
        for (HashMap<String, Object> row : rows) {
            if (row.get("sum") != null) {
                result.add(row);
            }
        }
        return result;
    }

    private static BigDecimal sum(String sql) {
        BigDecimal value = QueryExecutor.rawSelectBigDecimal(sql);
        return value == null ? BigDecimal.ZERO : value;
    }

    private static List<HashMap<String, Object>> list(String sql) {
        List<HashMap<String, Object>> rows = QueryExecutor.rawSelect(sql);
        return rows == null ? new ArrayList<>() : new ArrayList<>(rows);
    }
}
