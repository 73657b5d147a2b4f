package fr.zalritia.core.GL.CCM;

import fr.zalritia.core.model.clients.GLClients.GLClientCommande;

import java.math.BigDecimal;

/**
 * Crée l'action de commande d'un type, depuis la commande ou depuis un code "TYPE-..." dont les
 * parties suivent l'ordre des constructeurs de l'action.
 */
public class CCM_CommandeActionFactory {

    public static class CCM_UnknownAction extends Exception {
        public CCM_UnknownAction(CCMActionsType type) {
            super("Action de commande inconnue : " + type);
        }
    }

    public static CCM_CommandeActionInfos build(CCMActionsType type, GLClientCommande commande) throws CCM_UnknownAction {
        if (type == null) {
            throw new CCM_UnknownAction(null);
        }
        switch (type) {
            case CCMPA:
            case CCMPB:
                return new CCM_CommandeActionInfosPaiementAcompte(type, commande);
            case CCMRA:
                return new CCM_CommandeActionInfosRendreAcompte(type, commande);
            case CCMRC:
                return new CCM_CommandeActionInfosRemboursement(type, commande);
            default:
                throw new CCM_UnknownAction(type);
        }
    }

    /**
     * parts[0] est le type ; les suivantes : référence de la commande, puis
     * montant, n° d'acompte, socle (paiement) ; n° d'annulation, montant, socle (restitution) ;
     * code du retour, montant, catégorie (remboursement).
     */
    public static CCM_CommandeActionInfos build(CCMActionsType type, String[] parts) throws CCM_UnknownAction {
        if (type == null) {
            throw new CCM_UnknownAction(null);
        }
        switch (type) {
            case CCMPA:
            case CCMPB:
                return new CCM_CommandeActionInfosPaiementAcompte(type, parts[1], computeAmount(parts[2]), Integer.parseInt(parts[3]), part(parts, 4));
            case CCMRA:
                return new CCM_CommandeActionInfosRendreAcompte(type, parts[1], parts[2], computeAmount(parts[3]), part(parts, 4));
            case CCMRC:
                return new CCM_CommandeActionInfosRemboursement(type, parts[1], parts[2], computeAmount(parts[3]), part(parts, 4));
            default:
                throw new CCM_UnknownAction(type);
        }
    }

    private static String part(String[] parts, int index) {
        return index < parts.length ? parts[index] : null;
    }

    /**
     * Montant écrit par le serveur ou dans un code : "40", "40.5", "40,50" ou "40,50 €".
     */
    public static BigDecimal computeAmount(String value) {
        String cleaned = value == null ? "" : value.replace(',', '.').replaceAll("[^0-9.\\-]", "");
        if (cleaned.isEmpty() || cleaned.equals(".") || cleaned.equals("-")) {
            return BigDecimal.ZERO;
        }
        return new BigDecimal(cleaned);
    }
}
