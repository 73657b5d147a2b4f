package fr.zalritia.core.model.fidelity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.clients.LMBClient;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.fidelity.FidelityAcquisitionRules.FideliteAcquisitionRule;
import fr.zalritia.core.model.fidelity.FidelityConsumptionRules.FideliteConsumptionRatio;
import fr.zalritia.core.model.fidelity.FidelityConsumptionRules.FideliteConsumptionRule;
import fr.zalritia.core.model.fidelity.fideliteConsoAdvantage.ConsoAdvantage;

/**
 * Loyalty figures of the shop's own programme for a customer: points a sale earns and what the
 * points can be spent for (following the programme's acquisition and consumption rules).
 */
public final class FideliteUtils {
    private FideliteUtils() {
    }

    private static LMBFideliteCompteClient compte(Client client) {
        if (!(client instanceof LMBClient)) {
            return null;
        }
        try {
            return ((LMBClient) client).getCompteFidelite();
        } catch (Exception e) {
            return null;
        }
    }

    private static LMBFideliteProgramme programme(LMBFideliteCompteClient compte) {
        LMBFideliteProgramme programme = compte == null ? null : compte.getProgramme();
        return programme != null && programme.isActif() ? programme : null;
    }

    /** Points the document earns its customer (0 without account or rule). */
    public static BigDecimal getNbPointsToWin(LMDocument document) {
        if (document == null) {
            return BigDecimal.ZERO;
        }
        LMBFideliteProgramme programme = programme(compte(document.getClient()));
        FideliteAcquisitionRule rule = programme == null ? null : programme.getAcquisitionRule();
        if (rule == null) {
            return BigDecimal.ZERO;
        }
        BigDecimal points = rule.getNbPointsToWin(document);
        return points == null ? BigDecimal.ZERO : points;
    }

    private static BigDecimal advantageValueFor(LMBFideliteProgramme programme, BigDecimal solde) {
        if (programme == null || solde == null || solde.signum() <= 0) {
            return BigDecimal.ZERO;
        }
        FideliteConsumptionRule rule = programme.getConsumptionRule();
        if (!(rule instanceof FideliteConsumptionRatio)) {
            return BigDecimal.ZERO;
        }
        ConsoAdvantage advantage = ((FideliteConsumptionRatio) rule).getConsoAdvantageFor(solde);
        return advantage == null ? BigDecimal.ZERO : advantage.getAdvantageValue();
    }

    /** What the customer's current balance of points is worth. */
    public static BigDecimal getTotalConsoAdvantageClient(LMBClient client) {
        LMBFideliteCompteClient compte = compte(client);
        return advantageValueFor(programme(compte), compte == null ? null : compte.getNbFidelityPoints());
    }

    /**
     * What the customer can spend on this document: the balance, plus the points of the document
     * itself when the programme lets them be used on the current sale.
     */
    public static BigDecimal getTotalConsoAvailableAdvantageClient(LMBClient client, LMDocument document) {
        LMBFideliteCompteClient compte = compte(client);
        LMBFideliteProgramme programme = programme(compte);
        if (programme == null) {
            return BigDecimal.ZERO;
        }
        return advantageValueFor(programme, availablePoints(compte, programme, document));
    }

    private static BigDecimal availablePoints(LMBFideliteCompteClient compte, LMBFideliteProgramme programme, LMDocument document) {
        BigDecimal solde = compte.getNbFidelityPoints();
        FideliteConsumptionRule rule = programme.getConsumptionRule();
        if (rule != null && rule.pointsCanBeUseOnCurrentSale() && document != null) {
            solde = solde.add(getNbPointsToWin(document));
        }
        return solde;
    }

    /** The advantages the customer can choose for this document (none when nothing is worth it). */
    public static List<ConsoAdvantage> getUsefullConsoAdvantageFor(LMDocument document, LMBClient client) {
        List<ConsoAdvantage> list = new ArrayList<>();
        LMBFideliteCompteClient compte = compte(client);
        LMBFideliteProgramme programme = programme(compte);
        if (programme == null || !(programme.getConsumptionRule() instanceof FideliteConsumptionRatio)) {
            return list;
        }
        BigDecimal points = availablePoints(compte, programme, document);
        if (points.signum() <= 0) {
            return list;
        }
        ConsoAdvantage advantage = ((FideliteConsumptionRatio) programme.getConsumptionRule()).getConsoAdvantageFor(points);
        if (advantage != null && advantage.getAdvantageValue().signum() > 0) {
            list.add(advantage);
        }
        return list;
    }
}
