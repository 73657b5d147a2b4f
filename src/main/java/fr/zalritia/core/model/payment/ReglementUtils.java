/*
 * Static helpers for payments and payment modes. They gather the payments of a sale's source
 * sales, detect a change-giving mode, build ticket payments from a barcode or a value, sum the
 * amounts that fall under the GL rule, and list which modes are blocked by the modes already used.
 * Two static entry points delegate to a replaceable instance, so a subclass passed to init can
 * change what they return. ModeIncompatible pairs a blocked mode with the selected mode that
 * blocks it, and its static lookups scan such lists by the blocked mode.
 */
package fr.zalritia.core.model.payment;

import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.model.payment.reglements.Reglement;
import fr.zalritia.core.model.payment.reglements.ReglementChequeCadeau;
import fr.zalritia.core.model.payment.reglements.ReglementTicket;
import fr.zalritia.core.model.payment.reglements.ReglementTitreRestau;
import fr.zalritia.core.model.payment.reglements.ReglementTitreVacances;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class ReglementUtils {

    /**
     * Backs CreateReglementModeConfigActivated and getDefaultActivated. Because init replaces it
     * for every later static call, a subclass passed there can override
     * createReglementModeConfigActivated or isDefaultActivated.
     */
    static private ReglementUtils INSTANCE = new ReglementUtils();

    public static void init(ReglementUtils instance){
        INSTANCE = instance;
    }

    public static List<Reglement> getAllRelatedReglements(LMBVente vente) {
        List<Reglement> list = new ArrayList<Reglement>();
        // Uses getVentesSources when it has at least one entry and otherwise falls back to
        // getVentesSourcesLocal; the two lists are never merged. Payments of the given sale itself
        // are not included, only those of its sources.
        List<LMBVente> vs = vente.getVentesSources().size() > 0 ? vente.getVentesSources() : vente.getVentesSourcesLocal();
        for (LMBVente v : vs) {
            list.addAll(v.getReglementList());
        }
        return list;
    }

    /**
     * Returns true at the first mode whose system reference is r_mn; an empty list gives false.
     */
    public static boolean containsRenduMonnaie(List<ReglementMode> reglementModeList) {
        for (ReglementMode mode : reglementModeList) {
            if (ReglementMode.RefModesSystem.r_mn.equals(mode.getRefReglementMode())) {
                return true;
            }
        }
        return false;
    }

    public static ReglementMode.ConfigActivated CreateReglementModeConfigActivated(ReglementMode mode) {
        return INSTANCE.createReglementModeConfigActivated(mode);
    }

    public ReglementMode.ConfigActivated createReglementModeConfigActivated(ReglementMode mode) {
        return new ReglementMode.ConfigActivated(mode);
    }

    static public boolean getDefaultActivated(ReglementMode mode){
        return INSTANCE.isDefaultActivated(mode);
    }
    protected boolean isDefaultActivated(ReglementMode mode){
        // The types kdo_chq_entrant, tv_entrant, cl_entrant and nrb_sortant start deactivated, and
        // every other type starts activated.
        switch (mode.getReglementTypes()) {
            case kdo_chq_entrant:
            case tv_entrant:
            case cl_entrant:
            case nrb_sortant:
                return false;

            default:
                return true;
        }
    }


    public static ReglementTicket getCheqValFrom(String codeBarre, ReglementMode moTeRgl) {
        // The barcode is stored through setCodeBarreTicket, and the amount stays at the zero set
        // by intanciatePaymeth.
        ReglementTicket cheq = intanciatePaymeth(moTeRgl);
        cheq.setCodeBarreTicket(codeBarre);

        return cheq;
    }

    public static ReglementTicket getCheqFromVal(BigDecimal value, String codeBarre, ReglementMode moTeRgl) {
        // Unlike getCheqValFrom, the barcode goes into the "code_barre_ticket" extra rather than
        // setCodeBarreTicket, and the amount is set to value.
        ReglementTicket cheq = intanciatePaymeth(moTeRgl);
        cheq.setAmount(value);
        cheq.setExtra("code_barre_ticket", codeBarre);
        return cheq;
    }

    /**
     * Picks the concrete class from the mode's type. kdo_chq_entrant gives ReglementChequeCadeau,
     * a type for which isTitreVacances is true gives ReglementTitreVacances, and any other type
     * falls back to ReglementTitreRestau. Each starts with a zero amount.
     */
    private static ReglementTicket intanciatePaymeth(ReglementMode moTeRgl){
        ReglementTicket cheq;
        ReglementsTypes type = moTeRgl.getReglementType().getReglementTypes();
        if (type == ReglementsTypes.kdo_chq_entrant) {
            cheq = new ReglementChequeCadeau(moTeRgl, BigDecimal.ZERO);
        } else if (type.isTitreVacances()) {
            cheq = new ReglementTitreVacances(moTeRgl, BigDecimal.ZERO);
        } else {
            cheq = new ReglementTitreRestau(moTeRgl, BigDecimal.ZERO);
        }
        return cheq;
    }

    /**
     * Adds the signed amounts of only those payments whose mode type answers true to
     * isReglementationGL. An empty list gives zero.
     */
    public static BigDecimal getAmountModesReglementationGL(List<Reglement> reglementList) {
        BigDecimal amount = BigDecimal.ZERO;
        for (Reglement reglement : reglementList) {
            if (reglement.getReglementMode().getReglementTypes().isReglementationGL()) {
                amount = amount.add(reglement.getAmount());
            }
        }
        return amount;
    }

    /**
     * Utilitaire qui transforme une liste de {@link Reglement} en une liste de {@link ModeIncompatible} : pour
     * chaque mode de règlement utilisé, chacun de ses modes incompatibles est associé au mode qui en est l'origine.
     */
    public static List<ModeIncompatible> getReglementsModesIncompatibles(List<Reglement> regMode) {
        // A mode blocked by several payments appears once per blocking payment, and duplicates are
        // kept. The lookups below therefore return the origin of the first matching entry.
        List<ModeIncompatible> incompatibleList = new ArrayList<>();
        for (Reglement m : regMode) {
            ReglementMode selMode = m.getReglementMode();
            for (ReglementMode incomp : selMode.getModesReglementsIncompatibles()) {
               incompatibleList.add(new ModeIncompatible(incomp, selMode));
            }
        }
        return incompatibleList;
    }

    public static class ModeIncompatible {

        private ReglementMode mode; //Le mode libre mais incompatible avec modeOrigineIncompatibilite
        private ReglementMode modeOrigineIncompatibilite; //Le mode dejà sélectionné, incompatible avec mode.

        ModeIncompatible(ReglementMode mode, ReglementMode modeOrigineIncompatibilite) {
            this.mode = mode;
            this.modeOrigineIncompatibilite = modeOrigineIncompatibilite;
        }

        /**
         * Matches on the blocked mode with equals, not on the origin mode.
         */
        public static boolean containsReglementMode(List<ModeIncompatible> modesIncompatibles, ReglementMode selMode) {
            for (ModeIncompatible m : modesIncompatibles) {
                if (m.getMode().equals(selMode)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Returns the origin of the first entry whose blocked mode equals modeTest, or null when
         * none matches, so callers must handle null.
         */
        public static ReglementMode getReglementIncompatible(List<ModeIncompatible> modesIncompatibles, ReglementMode modeTest) {
            for (ModeIncompatible m : modesIncompatibles) {
                if (m.getMode().equals(modeTest)) {
                    return m.getModeOrigineIncompatibilite();
                }
            }
            return null;
        }

        public ReglementMode getMode() {
            return mode;
        }

        public ReglementMode getModeOrigineIncompatibilite() {
            return modeOrigineIncompatibilite;
        }

        @Override
        public String toString() {
            // Falls back to Object's toString when mode is null.
            return (mode != null) ? mode.getLibelle() : super.toString();
        }
    }
}
