/*
 * Lists every payment type the till knows as enum constants. Each constant binds an off-till flag,
 * an icon resource, a modeSCO flag and a manager object that holds its direction and behaviour.
 * Callers resolve a constant from its reference string with get, then ask its reglementManager
 * several things: whether the mode can be offered for a document (getStatutForVente, returning a
 * StatutForVente), how to build a Reglement from JSON, whether it may be removed and whether it
 * uses the cash drawer. Managers that need per-mode settings implement HasParamManager, and some
 * status checks cast the params manager they receive to the type that factory creates. Barcode
 * vouchers go through TicketManager to validate a code and read its amount, and InControleCaisse
 * lists the types counted in a till check and maps them to stored type IDs.
 */
package fr.zalritia.core.model.payment;

import android.content.Context;
import android.database.DatabaseUtils;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.CrashlyticsUtils;
import fr.zalritia.core.R;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.device.RCPaymentDevice;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.holder.TerminalCaisseHolder;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.marketPlace.modules.ModuleLyfPay;
import fr.zalritia.core.marketPlace.payment.EcheancesConfig;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.clients.LMBClient;
import fr.zalritia.core.model.clients.LMBClientAvoir;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.fidelity.FidelityConsumptionRules.FideliteConsumptionRule;
import fr.zalritia.core.model.fidelity.LMBFideliteCompteClient;
import fr.zalritia.core.model.payment.reglements.Reglement;
import fr.zalritia.core.model.payment.reglements.ReglementAvoir;
import fr.zalritia.core.model.payment.reglements.ReglementBonFidelite;
import fr.zalritia.core.model.payment.reglements.ReglementCard;
import fr.zalritia.core.model.payment.reglements.ReglementCarteCadeau;
import fr.zalritia.core.model.payment.reglements.ReglementCheque;
import fr.zalritia.core.model.payment.reglements.ReglementChequeCadeau;
import fr.zalritia.core.model.payment.reglements.ReglementChequeRendu;
import fr.zalritia.core.model.payment.reglements.ReglementCompteClient;
import fr.zalritia.core.model.payment.reglements.ReglementEcheances;
import fr.zalritia.core.model.payment.reglements.ReglementEspeces;
import fr.zalritia.core.model.payment.reglements.ReglementFidelite;
import fr.zalritia.core.model.payment.reglements.ReglementMobileMoney;
import fr.zalritia.core.model.payment.reglements.ReglementNonRemboursement;
import fr.zalritia.core.model.payment.reglements.ReglementNonRendu;
import fr.zalritia.core.model.payment.reglements.ReglementTitreRestau;
import fr.zalritia.core.model.payment.reglements.ReglementTitreVacances;
import fr.zalritia.core.printer.printers.LMBAbstractTicketPrinter;
import fr.zalritia.core.printer.utils.LMBPrinterUtils;
import fr.zalritia.core.profile.ProfileHolder;
import fr.zalritia.core.utils.GetterUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Cette énumération contient les différents types de règlements possibles dans l'appli
 *
 * A noter :
 *      - Les termes entrant/sortant sont définis par rapport à la caisse et non pas par rapport au client
 **/
public enum ReglementsTypes {

    //REGLEMENT FICTIF POUR METTRE L ENUM A 0
    AVOID_NPE(false, new DummyReglement(true)),
    /**
     * Entries take (horsCaisse, icon, manager, optional modeSCO). A bare boolean in place of a
     * manager is the direction, wrapped in a plain ReglementTypeManager that is not removable,
     * needs no drawer and is not client-related. Entries given no icon fall back to pay_meth_div.
     */
    esp_entrant(false, R.drawable.pay_meth_esp, new EspeceManager(true)),
    /**
     * Only cb_entrant, mm_entrant and bon_achat_entrant pass true for modeSCO; every other entry
     * gets false through the shorter constructors.
     */
    cb_entrant(true, R.drawable.pay_meth_cb, new CardManager(true), true),
    chq_entrant(false, R.drawable.pay_meth_chq, new ChequeManager(true)),
    vir_entrant(true, R.drawable.pay_meth_vir, new VirementManager(true)),
    prb_entrant(true, R.drawable.pay_meth_prb, true),
    tna_entrant(true, R.drawable.pay_meth_tna, true),
    ta_entrant(false, R.drawable.pay_meth_ta, new TraiteAccManager(true)),
    tr_entrant(false, R.drawable.pay_meth_tr, new TitreRestauManager(true)),
    /**
     * tr and tr_entrant, like tv and tv_entrant below, have separate manager instances with the
     * same behaviour; isTicketRestaurant and isTitreVacances treat each pair as one kind.
     */
    tr(false, R.drawable.pay_meth_tr, new TitreRestauManager(true)),
    tv_entrant(false, R.drawable.pay_meth_tv, new TitreVacancesManager(true)),
    tv(false, R.drawable.pay_meth_tv, new TitreVacancesManager(true)),
    kdo_chq_entrant(false, R.drawable.pay_meth_cc, new ChequeCadeauManager(true)),
    kdo_carte_entrant(true, R.drawable.pay_meth_kdo, new CarteCadeauManager(true)),
    mm_entrant(true, R.drawable.pay_meth_mm, new MobileMoneyManager(true), true),
    cl_entrant(true, R.drawable.pay_meth_cl, true),
    trf_entrant(false, R.drawable.pay_meth_tiers, true),
    usage_av_client(true, R.drawable.pay_meth_avoir, new AvoirManager(true)),
    fid_pts_entrant(true, R.drawable.pay_meth_fid, new FideliteManager(true)),
    bon_achat_entrant(true, R.drawable.pay_meth_fid, new FideliteManager(true), true),
    fid_chq_entrant(true, R.drawable.pay_meth_fid, new BonFideliteManager(true)),
    crea_av_four(false, R.drawable.pay_meth_avoir, true),
    perso_entrant(true, new PersoReglement(true)),
    compe(false, R.drawable.pay_meth_comp, true),
    /**
     * Built with removable set to true, so the base isRemovableFromReglements returns true here,
     * while the other entries built on a plain manager return false.
     */
    non_paye(true, R.drawable.pay_meth_imp, new ReglementTypeManager(true, true)),
    porte_monnaie(true, R.drawable.pay_meth_cclient, new CompteClientManager(true)),
    echeances_entrant(true, R.drawable.pay_meth_eche, new EcheancesManager(true)),

    /**
     * Outgoing entries pass false as the direction. getDirection reads only that manager flag, so
     * where a constant sits in the list has no effect of its own.
     */
    esp_sortant(false, R.drawable.pay_meth_esp, new EspeceManager(false)),
    cb_sortant(true, R.drawable.pay_meth_cb, new CardManager(false)),
    chq_sortant(true, R.drawable.pay_meth_chq, new ChequeManager(false)),
    /**
     * Its manager is always outgoing and only offers itself on return sales whose source cheques
     * are still in a drawer.
     */
    rchq_sortant(false, R.drawable.pay_meth_chq, new ChequeRenduManager()),
    vir_sortant(true, R.drawable.pay_meth_vir, new VirementManager(false)),
    prb_sortant(true, R.drawable.pay_meth_prb, false),
    ta_sortant(true, R.drawable.pay_meth_ta, new TraiteAccManager(false)),
    tna_sortant(true, R.drawable.pay_meth_tna, false),
    trf_sortant(true, R.drawable.pay_meth_tiers, false),

    /**
     * cavc and usage_av_client share AvoirManager, which picks the Reglement subclass from the
     * type reference in the JSON rather than from the constant it is attached to.
     */
    cavc(true, R.drawable.pay_meth_avoir, new AvoirManager(false)),
    uavf(true, R.drawable.pay_meth_avoir, false),

    /**
     * Counted as a card type by isCarteBancaire along with cb_entrant and cb_sortant.
     */
    rcb_sortant(true, R.drawable.pay_meth_cb, new CardManager(false)),
    imp_entrant(true, R.drawable.pay_meth_imp, false),
    nrm_sortant(true, R.drawable.pay_meth_nrm, new NonRenduManager(false)),
    mm_sortant(true, R.drawable.pay_meth_mm, new MobileMoneyManager(false)),
    /**
     * Uses the card icon but its own manager, whose availability needs a payment device whatever
     * the disconnected setting.
     */
    gc_sortant(true, R.drawable.pay_meth_cb, new GenerositeClientManager(false)),
    nrb_sortant(true, R.drawable.pay_meth_nrm, new NonRemboursementManager(false)),
    comps(true, R.drawable.pay_meth_comp, false),
    kdo_carte_sortant(true, R.drawable.pay_meth_kdo, new CarteCadeauManager(false)),
    cashless_charge(true, R.drawable.pay_meth_cl, false),
    porte_monnaie_charge(true, R.drawable.pay_meth_cclient, new CompteClientManager(false)),
    perso_sortant(true, new PersoReglement(false)),
    echeances_sortant(true, R.drawable.pay_meth_eche, new EcheancesManager(false));


    /**
     * Public and non-final, so each value is shared by every user of the constant and can be
     * reassigned at runtime.
     */
    public int resID;
    public boolean horsCaisse;
    public boolean modeSCO;
    /**
     * Never null for the listed constants, because every constructor path either receives a
     * manager or builds a ReglementTypeManager from the direction flag.
     */
    public ReglementTypeManager reglementManager;

    /**
     * The shorter constructors all funnel into the four-argument one, defaulting the icon to
     * pay_meth_div and modeSCO to false.
     */
    ReglementsTypes(boolean horsCaisse, ReglementTypeManager reglementTypeManager) {
        this(horsCaisse, R.drawable.pay_meth_div, reglementTypeManager);
    }

    ReglementsTypes(boolean horsCaisse, boolean isEntrant) {
        this(horsCaisse, R.drawable.pay_meth_div, isEntrant);
    }

    ReglementsTypes(boolean horsCaisse, int drawableID, boolean isEntrant) {
        this(horsCaisse, drawableID, new ReglementTypeManager(isEntrant));
    }

    ReglementsTypes(boolean horsCaisse, int drawableID, ReglementTypeManager reglementTypeManager) {
        this(horsCaisse, drawableID, reglementTypeManager, false);
    }

    ReglementsTypes(boolean horsCaisse, int drawableID, ReglementTypeManager reglementTypeManager, boolean modeSCO) {
        this.horsCaisse = horsCaisse;
        this.resID = drawableID;
        this.reglementManager = reglementTypeManager;
        this.modeSCO = modeSCO;
    }

    /**
     * valueOf is case-sensitive and throws both for an unknown name and for null. Both failures
     * are caught, so anything that is not exactly a constant name, such as "ESP_ENTRANT", yields
     * null and callers must check for it.
     */
    public static ReglementsTypes get(String ref_reglement_type) {
        try {
            return ReglementsTypes.valueOf(ref_reglement_type);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Direction comes only from the manager's entrant flag, set when the constant was built.
     */
    public ReglementType.Direction getDirection() {
        return reglementManager.entrant ? ReglementType.Direction.entrant : ReglementType.Direction.sortant;
    }

    /**
     * Returns the enum's own icon. This is separate from the manager's
     * getDrawableID(paramsManager), which returns 0 unless the manager overrides it.
     */
    public int getDrawableID() {
        return resID;
    }

    public boolean isTicketRestaurant() {
        return this == tr || this == tr_entrant;
    }

    public boolean isTitreVacances() {
        return this == tv || this == tv_entrant;
    }

    public boolean isEspeces() {
        return this == esp_entrant || this == esp_sortant;
    }

    public boolean isReglementationGL() {
        return this == kdo_carte_entrant || this == esp_entrant;
    }

    public boolean isCarteBancaire() {
        return this == cb_entrant || this == cb_sortant || this == rcb_sortant;
    }

    /**
     * Delegates to the manager; the base answer is false, and only the account, loyalty and credit
     * note managers answer otherwise.
     */
    public boolean isRelatedToClient(Reglement reglement) {
        return reglementManager.isRelatedToClient(reglement);
    }

    /**
     * Membership test against InControleCaisse.types, so adding a type there changes this result
     * and the IDs returned by getIDs together.
     */
    public final boolean showInControleCaisse() {
        return InControleCaisse.types.contains(this);
    }

    /**
     * Recognises a barcode only by its length, which must match one of the TicketType lengths,
     * then reads the amount at that type's offset. Removable and needs the drawer.
     */
    public static class TitreRestauManager extends TicketManager {

        protected TitreRestauManager(boolean isEntrant) {
            super(isEntrant);
        }

        @Override
        public boolean isWellFormatted(String codeBarre) {
            // The content of the code is not checked here; any string of a listed length passes.
            for (TicketType ticketType : TicketType.values()) {
                if (codeBarre.length() == ticketType.getLenght()) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public BigDecimal getPriceFromCodeBarre(String codeBarre) {
            // The lengths 20, 18 and 24 are distinct, so at most one type matches. When none
            // matches, the amount is zero.
            TicketType type = null;
            for (TicketType ticketType : TicketType.values()) {
                if (codeBarre.length() == ticketType.getLenght()) {
                    type = ticketType;
                }
            }

            if (type == null) {
                return BigDecimal.ZERO;
            }

            // Five characters from the start index become the integer and decimal parts. For a
            // 20-character code with start index 11, characters 11 to 13 give the integer part and
            // 14 to 15 the decimals, so "012" and "50" give 12.50. Unlike the holiday voucher
            // parser, a non-numeric slice here throws out of the method.
            return new BigDecimal(codeBarre.substring(type.getStartPriceIndexe(), type.getStartPriceIndexe() + 3) + "." + codeBarre.substring(type.getStartPriceIndexe() + 3, type.getStartPriceIndexe() + 5));
        }

        @Override
        public boolean isRemovableFromReglements(ReglementParamsManager paramsManager) {
            return true;
        }

        @Override
        public ReglementTitreRestau getReglement(ReglementMode reglementMode, JSONObject json) {
            return new ReglementTitreRestau(reglementMode, json);
        }

        @Override
        public boolean needDrawer() {
            return true;
        }

        /**
         * Each constant pairs a barcode length with the index at which the five amount characters
         * start.
         */
        private enum TicketType {
            accor(20, 11), edenred2019(18, 11), edenred2020(24, 11);

            private int lenght;
            private int startPriceIndexe;

            TicketType(int lenght, int startPriceIndexe) {
                this.lenght = lenght;
                this.startPriceIndexe = startPriceIndexe;
            }

            public int getLenght() {
                return lenght;
            }

            public int getStartPriceIndexe() {
                return startPriceIndexe;
            }
        }
    }

    /**
     * Accepts a code only when it yields a non-zero amount; removable, and needs no drawer since
     * needDrawer is not overridden.
     */
    private static class TitreVacancesManager extends TicketManager {

        protected TitreVacancesManager(boolean isEntrant) {
            super(isEntrant);
        }

        @Override
        public boolean isWellFormatted(String codeBarre) {
            // Validity is derived from the parsed amount, so a code that fails to parse reads as
            // zero and counts as not well formatted.
            return getPriceFromCodeBarre(codeBarre).compareTo(BigDecimal.ZERO) != 0;
        }

        @Override
        public BigDecimal getPriceFromCodeBarre(String codeBarre) {
            try {
                int length = codeBarre.length();
                // Takes the four characters ending two before the end as the integer part and the
                // last character as the single decimal. A 10-character code gives characters 4 to
                // 7, then ".", then character 9. A code shorter than 6 characters, or one that is
                // non-numeric there, throws; the exception is caught and zero is returned.
                return new BigDecimal(codeBarre.substring(length - 6, length - 2) + "." + codeBarre.substring(length - 1));
            } catch (Exception e) {
                return BigDecimal.ZERO;
            }
        }

        @Override
        public boolean isRemovableFromReglements(ReglementParamsManager paramsManager) {
            return true;
        }

        @Override
        public ReglementTitreVacances getReglement(ReglementMode reglementMode, JSONObject json) {
            return new ReglementTitreVacances(reglementMode, json);
        }
    }

    /**
     * Base for barcode-read vouchers. TitreRestauManager, TitreVacancesManager and
     * ChequeCadeauManager implement it, each with its own length and amount rules.
     */
    public static abstract class TicketManager extends ReglementTypeManager {

        protected TicketManager(boolean isEntrant) {
            super(isEntrant);
        }

        abstract public boolean isWellFormatted(String codeBarres);

        abstract public BigDecimal getPriceFromCodeBarre(String codeBarres);
    }

    /**
     * Removability mirrors the direction, so incoming card payments can be removed and outgoing
     * ones cannot. It never opens the drawer.
     */
    public static class CardManager extends ReglementTypeManager implements HasParamManager {

        protected CardManager(boolean entrant) {
            super(entrant);
        }

        @Override
        public ReglementCard getReglement(ReglementMode reglementMode, JSONObject json) {
            return new ReglementCard(reglementMode, json);
        }

        @Override
        public ReglementParamsManager instanciateParamsManager() {
            return new ReglementParamsManager.CardParamsManager();
        }

        @Override
        public boolean isRemovableFromReglements(ReglementParamsManager paramsManager) {
            return entrant;
        }

        /**
         * Unavailable only when the mode refuses disconnected use and no payment device is
         * configured; the mode label fills the message. A mode that accepts disconnected use is
         * always available here.
         */
        @Override
        public StatutForVente getStatutForVente(LMDocument document, ReglementParamsManager paramsManager, ReglementMode reglementMode) {
            if (!reglementMode.getAcceptDeconnecte() && RCPaymentDevice.Utils.getPaymentDevices().isEmpty()) {
                return StatutForVente.getStatutUnavailable(R.string.message_reglement_necessite_terminal, reglementMode.getLibelle());
            }
            return StatutForVente.getStatutAvailable();
        }

        @Override
        public boolean mustOpenDrawer() {
            return false;
        }
    }

    /**
     * Builds a gift card reglement with gift card params. It is unavailable whenever no payment
     * device is configured, whatever the mode's disconnected setting.
     */
    public static class GenerositeClientManager extends ReglementTypeManager implements HasParamManager {

        private GenerositeClientManager(boolean isEntrant) {
            super(isEntrant);
        }

        @Override
        public ReglementCarteCadeau getReglement(ReglementMode reglementMode, JSONObject json) {
            return new ReglementCarteCadeau(reglementMode, json);
        }

        @Override
        public ReglementParamsManager instanciateParamsManager() {
            return new ReglementParamsManager.CarteCadeauParamsManager();
        }

        @Override
        public boolean isRemovableFromReglements(ReglementParamsManager paramsManager) {
            return entrant;
        }

        @Override
        public StatutForVente getStatutForVente(LMDocument document, ReglementParamsManager paramsManager, ReglementMode reglementMode) {
            if (RCPaymentDevice.Utils.getPaymentDevices().isEmpty()) {
                return StatutForVente.getStatutUnavailable(R.string.message_reglement_necessite_terminal, reglementMode.getLibelle());
            }
            return StatutForVente.getStatutAvailable();
        }

        /**
         * Scans the payment modes of the terminal's current opening mode and returns true at the
         * first one that is active and for which isGenerositeClient holds. An empty list gives
         * false.
         */
        public static boolean isActive() {
            List<ReglementMode> listModeReg = TerminalCaisseHolder.getInstance().getTerminalModeOuverture().getListModesReglements();

            for (ReglementMode reglementMode : listModeReg) {
                ReglementType type = reglementMode.getReglementType();
                boolean modeActive = reglementMode.isActifLMB();
                if (modeActive && type.isGenerositeClient()) return true;
            }

            return false;
        }

        @Override
        public boolean mustOpenDrawer() {
            return false;
        }
    }

    /**
     * Gift cheque vouchers read from a barcode. Removable only when incoming, need the drawer, and
     * carry their own params manager.
     */
    public static class ChequeCadeauManager extends TicketManager implements HasParamManager {

        private static final String BEGINNING_CHAIN = "253"; // Tous les codes barres commencent par 253
        private static final int CHEQUE_CADEAU_LENGHT = 44;

        protected ChequeCadeauManager(boolean isEntrant) {
            super(isEntrant);
        }

        @Override
        public boolean isWellFormatted(String codeBarres) {
            // A code passes only with exactly CHEQUE_CADEAU_LENGHT characters and the fixed
            // prefix. On failure the log records which of the two checks failed before false is
            // returned.
            boolean rightLength = codeBarres.length() == CHEQUE_CADEAU_LENGHT;
            boolean rightBeggining = codeBarres.startsWith(BEGINNING_CHAIN);
            if (!rightLength || !rightBeggining) {
                Log_Dev.reglement.i(getClass(), "isWellFormatted", codeBarres + " > Lenght : " + rightLength + " - Start : " + rightBeggining);
            }
            return rightLength && rightBeggining;
        }

        @Override
        public BigDecimal getPriceFromCodeBarre(String codeBarres) {
            // The amount is parsed by ReglementChequeCadeau, not by this manager.
            return ReglementChequeCadeau.getMontantFromBarcode(codeBarres);
        }

        @Override
        public boolean isRemovableFromReglements(ReglementParamsManager paramsManager) {
            return entrant;
        }

        @Override
        public ReglementChequeCadeau getReglement(ReglementMode reglementMode, JSONObject json) {
            return new ReglementChequeCadeau(reglementMode, json);
        }

        @Override
        public boolean needDrawer() {
            return true;
        }

        @Override
        public ReglementParamsManager instanciateParamsManager() {
            return new ReglementParamsManager.CheqCadeauParamsManager();
        }
    }

    /**
     * Default behaviour for every type. It is not removable unless built so, always available,
     * builds a plain Reglement from JSON, needs no drawer and is not tied to a client; subclasses
     * override only what differs.
     */
    public static class ReglementTypeManager {
        protected final boolean entrant;
        protected final boolean removable;

        /**
         * The single-argument form leaves removable false.
         */
        protected ReglementTypeManager(boolean isEntrant) {
            this(isEntrant, false);
        }

        protected ReglementTypeManager(boolean isEntrant, boolean removable) {
            this.entrant = isEntrant;
            this.removable = removable;
        }

        /**
         * The params manager is ignored here, and the overrides in this file also ignore it,
         * answering only from their direction or a constant.
         */
        public boolean isRemovableFromReglements(ReglementParamsManager rpm) {
            return removable;
        }

        /**
         * Always available unless a subclass overrides this. Overrides return AVAILABLE,
         * UNAVAILABLE with a reason, or INVISIBLE to hide the mode.
         */
        public StatutForVente getStatutForVente(LMDocument doc, ReglementParamsManager paramsManager, ReglementMode reglementMode) {
            return StatutForVente.getStatutAvailable();
        }

        public Reglement getReglement(ReglementMode reglementMode, JSONObject jsonReg) {
            return new Reglement(reglementMode, jsonReg);
        }

        /**
         * Returns 0 for every manager except MobileMoneyManager, which maps known operators to
         * their icons.
         */
        public int getDrawableID(ReglementParamsManager paramsManager) {
            return 0;
        }

        /**
         * Amount-based factory. Only CompteClientManager overrides it; every other manager returns
         * null.
         */
        public Reglement getReglement(ReglementMode reglementMode, BigDecimal tt) {
            return null;
        }

        public boolean isRelatedToClient(Reglement reglement) {
            return false;
        }
        /**
         * Only EspeceManager overrides this with true; the other overrides in this file restate
         * false.
         */
        public boolean mustOpenDrawer() {
            return false;
        }

        /**
         * True for EspeceManager, ChequeManager, TitreRestauManager, ChequeCadeauManager and
         * TraiteAccManager; TitreVacancesManager keeps false.
         */
        public boolean needDrawer() {
            return false;
        }
    }

    /**
     * Customer account payments, used for paying from and loading the account. Always removable
     * and always client-related.
     */
    private static class CompteClientManager extends ReglementTypeManager {

        protected CompteClientManager(boolean isEntrant) {
            super(isEntrant, true);
        }

        @Override
        public StatutForVente getStatutForVente(LMDocument document, ReglementParamsManager paramsManager, ReglementMode reglementMode) {
            // The profile check comes first, so without an active LMB profile the mode is hidden
            // rather than shown as unavailable, even when the document has no client.
            if (!ProfileHolder.isActiveProfileLMB()) {
                return StatutForVente.getStatutInvisible(R.string.no_lmb);
            }
            if (document.getClient() == null) {
                return StatutForVente.getStatutUnavailable(R.string.no_client);
            }
            return StatutForVente.getStatutAvailable();
        }

        /**
         * The only manager that can build a reglement directly from an amount.
         */
        @Override
        public Reglement getReglement(ReglementMode reglementMode, BigDecimal tt) {
            return new ReglementCompteClient(reglementMode, tt);
        }

        @Override
        public Reglement getReglement(ReglementMode reglementMode, JSONObject jsonReg) {
            return new ReglementCompteClient(reglementMode, jsonReg);
        }

        @Override
        public boolean isRelatedToClient(Reglement reglement) {
            return true;
        }
    }

    /**
     * Cheque payments. Always removable and need the drawer; outside disconnected-capable modes
     * they need cheque hardware.
     */
    public static class ChequeManager extends ReglementTypeManager {
        protected ChequeManager(boolean isEntrant) {
            super(isEntrant);
        }

        @Override
        public ReglementCheque getReglement(ReglementMode reglementMode, JSONObject json) {
            return new ReglementCheque(reglementMode, json);
        }

        @Override
        public StatutForVente getStatutForVente(LMDocument document, ReglementParamsManager paramsManager, ReglementMode reglementMode) {
            // Disconnected-capable modes skip the hardware checks. Otherwise the favourite printer
            // must read cheques and the favourite payment device must control them; failing either
            // gives the same printer message.
            if (reglementMode.getAcceptDeconnecte()) {
                return StatutForVente.getStatutAvailable();
            } else {
                LMBAbstractTicketPrinter printerImprimeCheque = LMBPrinterUtils.getFavoriPrinter();
                if (printerImprimeCheque != null && printerImprimeCheque.isLectureCheque()) {
                    RCPaymentDevice device = RCPaymentDevice.Utils.getFavori();
                    if (device != null && device.hasControleCheque()) {
                        return StatutForVente.getStatutAvailable();
                    }
                }
                return StatutForVente.getStatutUnavailable(R.string.message_reglement_cheque_printer_unavailable);
            }
        }

        @Override
        public boolean isRemovableFromReglements(ReglementParamsManager paramsManager) {
            return true;
        }

        @Override
        public boolean needDrawer() {
            return true;
        }
    }

    /**
     * Outgoing-only manager that hands a source cheque back on a return sale.
     */
    public static class ChequeRenduManager extends ReglementTypeManager {

        protected ChequeRenduManager() {
            super(false);
        }

        @Override
        public StatutForVente getStatutForVente(LMDocument document, ReglementParamsManager paramsManager, ReglementMode reglementMode) {
            // A document that is not a sale, or a sale that is not a return, hides the mode rather
            // than disabling it.
            if (!(document instanceof LMBVente)) {
                return StatutForVente.getStatutInvisible(R.string.doc_not_vente);
            }
            LMBVente vente = (LMBVente) document;

            if (!vente.isRetour()) {
                return StatutForVente.getStatutInvisible(R.string.vente_not_return);
            }

            // Keyed by reglement id so the drawer query below can use the ids directly and map
            // result rows back to their cheques.
            Map<Long, ReglementCheque> chequesVenteSource = new HashMap<>();
            List<ReglementChequeRendu> chequesRendusDeLaVente = getReglementsOf(vente, ReglementChequeRendu.class);

            boolean needControlSource = false;
            boolean cheqSourceFound = false;
            boolean allChequesReturned = true;
            // Only source sales present in the local ventes table are considered; the barcode is
            // escaped before going into the SQL literal.
            for (LMBVente source : vente.getVentesSourcesLocal()) {
                if (QueryExecutor.getCountOf("ventes", "code_barre = " + DatabaseUtils.sqlEscapeString(source.getCodeBarre())) > 0) {
                    List<ReglementCheque> chequesSource = getReglementsOf(source, ReglementCheque.class);

                    // needControlSource and cheqSourceFound are set together, the first time a
                    // local source sale has any cheque.
                    if (!chequesSource.isEmpty()) {
                        needControlSource = true;
                        cheqSourceFound = true;
                        // A cheque already matched by a returned cheque of this sale, whose origin
                        // UUID equals the cheque's UUID, is skipped through the label. Every other
                        // cheque clears allChequesReturned and is kept as a candidate.
                        cheques_source:
                        for (ReglementCheque cheque : chequesSource) {
                            for (ReglementChequeRendu lastChequesRendu : chequesRendusDeLaVente) {
                                if (lastChequesRendu.getUuidOrigine().equals(cheque.getLmUuid())) {
                                    continue cheques_source;
                                }
                            }
                            allChequesReturned = false;
                            chequesVenteSource.put(cheque.getIdReglement(), cheque);
                        }
                    }
                }
            }

            if (!chequesVenteSource.isEmpty()) {
                // Keeps only candidates whose id still appears in the drawer contents. The keys
                // are longs, so the joined list is plain numbers such as "12, 15".
                List<String> chequesInCaisse = QueryExecutor.rawSelectValues("SELECT id_reglement FROM tiroir_caisses_contenu WHERE id_reglement IN (" + StringUtils.join(chequesVenteSource.keySet(), ", ") + ")");
                if (!chequesInCaisse.isEmpty()) {
                    List<ReglementCheque> chequesMoves = new ArrayList<>();
                    for (String chequeAReintroduireInCaisse : chequesInCaisse) {
                        // Each returned id came from the candidate map's keys, so the lookup finds
                        // its cheque. The drawer id is read from the move row for that reglement
                        // and stored on the cheque as an extra.
                        long idCheque = Long.parseLong(chequeAReintroduireInCaisse);
                        ReglementCheque cheque = chequesVenteSource.get(idCheque);
                        Long idTiroirCaisse = QueryExecutor.rawSelectLong("SELECT id_tiroir_caisse FROM tiroir_caisses_moves WHERE id_reglement = " + idCheque);
                        cheque.setExtra("id_tiroir_caisse", idTiroirCaisse);
                        chequesMoves.add(cheque);
                    }
                    // Side effect: the candidate cheques still in a drawer are stored on the
                    // document under CHEQUES_EN_CAISSE, and only on this available path. Code that
                    // reads them depends on this check having run for the current document.
                    document.setDataVolatile(CHEQUES_EN_CAISSE, new ChequesEnCaisse(chequesMoves));
                    return StatutForVente.getStatutAvailable();
                } else {
                    // Candidates exist but none is still in a drawer.
                    return StatutForVente.getStatutUnavailable(R.string.cheque_not_in_caisse);
                }
            } else {
                // With no candidate, a first message covers the case where no local source sale
                // carried a cheque, and a second the case where every source cheque was already
                // returned.
                if (!needControlSource) {
                    return StatutForVente.getStatutUnavailable(R.string.vente_source_not_with_this_caisse);
                } else if (cheqSourceFound && allChequesReturned) {
                    return StatutForVente.getStatutUnavailable(R.string.all_cheques_are_returned);
                } else {
                    return StatutForVente.getStatutUnavailable(R.string.vente_source_not_with_cheque);
                }
            }
        }

        @Override
        public ReglementChequeRendu getReglement(ReglementMode reglementMode, JSONObject json) {
            return new ReglementChequeRendu(reglementMode, json);
        }

        /**
         * Holds the cheques found in a drawer as volatile document data; it keeps the list it
         * receives.
         */
        public static class ChequesEnCaisse {
            private List<ReglementCheque> chequesMoves;

            public ChequesEnCaisse(List<ReglementCheque> chequesMoves) {
                this.chequesMoves = chequesMoves;
            }

            public List<ReglementCheque> getChequesMoves() {
                return chequesMoves;
            }
        }

        /**
         * Key for the volatile document data written by getStatutForVente above.
         */
        public static final String CHEQUES_EN_CAISSE = "cheques_en_caisse";

        @Override
        public boolean isRemovableFromReglements(ReglementParamsManager paramsManager) {
            return true;
        }
    }

    /**
     * Result of a manager's availability check. isVisible is true for AVAILABLE and UNAVAILABLE,
     * isAvailable only for AVAILABLE, and INVISIBLE hides the mode.
     */
    public static class StatutForVente {

        private Statut statut;
        private int messageID;
        private String message;
        private String[] messageParams;

        public enum Statut {
            AVAILABLE, UNAVAILABLE, INVISIBLE
        }

        /**
         * A non-available status without a positive message id falls back to mode_not_available,
         * while the parameterised constructor applies no such fallback. getStatutAvailable passes
         * -1, which stays as is because the status is AVAILABLE.
         */
        private StatutForVente(Statut statut, int messageID) {
            this.statut = statut;
            this.messageID = messageID;
            if (statut != Statut.AVAILABLE && messageID <= 0) {
                this.messageID = R.string.mode_not_available;
            }
        }

        private StatutForVente(Statut statut, int messageID, String[] params) {
            this.statut = statut;
            this.messageID = messageID;
            this.messageParams = params;
        }

        private StatutForVente(Statut statut) {
            this(statut, -1);
        }

        public Statut getStatut() {
            return statut;
        }

        /**
         * Resolves the text once and caches it, so the first context passed decides the string and
         * later calls ignore their argument. Parameters, when there are any, are formatted into
         * the resource string.
         */
        public String getMessage(Context context) {
            if (message == null) {
                if (messageParams != null && messageParams.length > 0) {
                    message = CommonsCore.getResourceString(context, messageID, (Object[]) messageParams);
                } else {
                    message = CommonsCore.getResourceString(context, messageID);
                }
            }
            return message;
        }

        public boolean isVisible() {
            return statut == Statut.AVAILABLE || statut == Statut.UNAVAILABLE;
        }

        public boolean isAvailable() {
            return statut == Statut.AVAILABLE;
        }

        /**
         * Only set here and never cleared within this class; hasMoreInfosAsync reports it.
         */
        public void setMoreInfosAsync() {
            moreInfosAsync = true;
        }

        public boolean hasMoreInfosAsync() {
            return moreInfosAsync;
        }

        private boolean moreInfosAsync = false;

        public static StatutForVente getStatutAvailable() {
            return new StatutForVente(Statut.AVAILABLE);
        }

        /**
         * A call with a single int picks this non-varargs overload, so the mode_not_available
         * fallback applies only to calls without parameters.
         */
        public static StatutForVente getStatutUnavailable(int messageID) {
            return new StatutForVente(Statut.UNAVAILABLE, messageID);
        }

        public static StatutForVente getStatutUnavailable(int messageID, String... params) {
            return new StatutForVente(Statut.UNAVAILABLE, messageID, params);
        }

        public static StatutForVente getStatutInvisible(int messageID) {
            return new StatutForVente(Statut.INVISIBLE, messageID);
        }

        public static StatutForVente getStatutInvisible(int messageID, String... params) {
            return new StatutForVente(Statut.INVISIBLE, messageID, params);
        }
    }

    /**
     * Restates the base availability and factory, but is always removable and never opens the
     * drawer.
     */
    private static class PersoReglement extends ReglementTypeManager {
        protected PersoReglement(boolean isEntrant) {
            super(isEntrant);
        }

        @Override
        public boolean isRemovableFromReglements(ReglementParamsManager paramsManager) {
            return true;
        }

        @Override
        public StatutForVente getStatutForVente(LMDocument document, ReglementParamsManager paramsManager, ReglementMode reglementMode) {
            return StatutForVente.getStatutAvailable();
        }

        @Override
        public Reglement getReglement(ReglementMode reglementMode, JSONObject jsonReg) {
            return new Reglement(reglementMode, jsonReg);
        }

        @Override
        public boolean mustOpenDrawer() {
            return false;
        }
    }

    /**
     * Loyalty point and voucher payments; removable and client-related.
     */
    private static class FideliteManager extends ReglementTypeManager {
        protected FideliteManager(boolean isEntrant) {
            super(isEntrant);
        }

        @Override
        public StatutForVente getStatutForVente(LMDocument document, ReglementParamsManager paramsManager, ReglementMode reglementMode) {
            Client client = document.getClient();
            if (client instanceof LMBClient) {
                LMBFideliteCompteClient compteClient = ((LMBClient) client).getCompteFidelite();
                if (compteClient != null) {
                    if (compteClient.getProgramme() != null) {
                        FideliteConsumptionRule fideliteRule = compteClient.getProgramme().getConsumptionRule();
                        if (fideliteRule != null && fideliteRule.getAjoutType().equals(FideliteConsumptionRule.TypeAjout.reglement)) {
                            return StatutForVente.getStatutAvailable();
                        } else {
                            return StatutForVente.getStatutInvisible(R.string.no_client_programme_bon);
                        }
                    } else {
                        return StatutForVente.getStatutInvisible(R.string.no_client_programme_bon);
                    }
                } else {
                    return StatutForVente.getStatutInvisible(R.string.no_client_programme);
                }
            }
            return StatutForVente.getStatutInvisible(R.string.no_client);
        }

        @Override
        public Reglement getReglement(ReglementMode reglementMode, JSONObject jsonReg) {
            return new ReglementFidelite(reglementMode, jsonReg);
        }

        @Override
        public boolean isRelatedToClient(Reglement reglement) {
            return true;
        }

        @Override
        public boolean isRemovableFromReglements(ReglementParamsManager paramsManager) {
            return true;
        }

        @Override
        public boolean mustOpenDrawer() {
            return false;
        }
    }

    /**
     * Gift card payments with their own params manager. Removable only when incoming, and
     * unavailable without any payment device.
     */
    private static class CarteCadeauManager extends ReglementTypeManager implements HasParamManager {

        private CarteCadeauManager(boolean isEntrant) {
            super(isEntrant);
        }

        @Override
        public ReglementCarteCadeau getReglement(ReglementMode reglementMode, JSONObject json) {
            return new ReglementCarteCadeau(reglementMode, json);
        }

        @Override
        public ReglementParamsManager instanciateParamsManager() {
            return new ReglementParamsManager.CarteCadeauParamsManager();
        }

        @Override
        public boolean isRemovableFromReglements(ReglementParamsManager paramsManager) {
            return entrant;
        }

        @Override
        public StatutForVente getStatutForVente(LMDocument document, ReglementParamsManager paramsManager, ReglementMode reglementMode) {
            if (RCPaymentDevice.Utils.getPaymentDevices().isEmpty()) {
                return StatutForVente.getStatutUnavailable(R.string.message_reglement_necessite_terminal, reglementMode.getLibelle());
            }
            return StatutForVente.getStatutAvailable();
        }

        @Override
        public boolean mustOpenDrawer() {
            return false;
        }
    }

    /**
     * Builds loyalty cheque reglements and is always removable; availability and drawer use keep
     * the defaults.
     */
    private static class BonFideliteManager extends ReglementTypeManager {
        protected BonFideliteManager(boolean isEntrant) {
            super(isEntrant);
        }

        @Override
        public ReglementBonFidelite getReglement(ReglementMode reglementMode, JSONObject json) {
            return new ReglementBonFidelite(reglementMode, json);
        }

        @Override
        public boolean isRemovableFromReglements(ReglementParamsManager paramsManager) {
            return true;
        }
    }

    /**
     * Always removable; serves both credit note creation (cavc) and use (usage_av_client).
     */
    public static class AvoirManager extends ReglementTypeManager {
        protected AvoirManager(boolean isEntrant) {
            super(isEntrant, true);
        }

        /**
         * Checked in order: the vendor's right to use credit notes when there is no network, then
         * the presence of a client, then the remaining cap for this sale.
         */
        @Override
        public StatutForVente getStatutForVente(LMDocument document, ReglementParamsManager paramsManager, ReglementMode reglementMode) {
            //Sans réseau, l'utilisateur doit avoir le droit d'utiliser les avoirs en mode dégradé.
            if (!VendeurHolder.getInstance().getCurrent().canUserAvoirsDegrade() && !CommonsCore.isNetworkAvailable(CommonsCore.getContext()))
                return StatutForVente.getStatutUnavailable(R.string.message_user_right_utiliser_avoirs_degrade);
            // Without a client the mode is refused unless the configuration variable allows it;
            // with a client this check is skipped.
            if (document.getClient() == null) {
                // Une variable permet de ne plus devoir forcément avoir un client avant de générer des avoirs
                if (!RoverCashVariableInstance.ENCAISSEMENT_GENERER_AVOIR_CLIENT_COMPTOIR.get()) {
                    return StatutForVente.getStatutUnavailable(R.string.no_client);
                }
            }

            //Si on atteint le maximum de remboursement dans le cadre de cette vente, on ne peut plus procéder
            BigDecimal montantRestantMax = reglementMode.getMontantMaxForCurrentVente();
            // A null maximum means no cap and skips the count. Otherwise the absolute amounts of
            // the document's credit note reglements in the mode's direction are subtracted. With a
            // cap of 100 and existing amounts -30 and 50, 20 remains and the mode stays available;
            // with -30 and 70 it reaches 0 and the mode becomes unavailable, showing the cap with
            // its currency.
            if (montantRestantMax != null) {
                List<Reglement> reglementList = document.getReglementList();
                for (Reglement reglement : reglementList) {
                    if (reglement instanceof ReglementAvoir && reglementMode.isEntrant() == reglement.isEntrant()) {
                        montantRestantMax = montantRestantMax.subtract(reglement.getAmount().abs());
                    }
                }

                //décompte avec les avoirs déjà ajoutés
                if (montantRestantMax.compareTo(BigDecimal.ZERO) <= 0) {
                    return StatutForVente.getStatutUnavailable(R.string.encaissement_montant_max_remboursement_atteint, LMBPriceDisplay.getDisplayablePriceWithDevise(reglementMode.getMontantMaxForCurrentVente()));
                }
            }
            return StatutForVente.getStatutAvailable();
        }

        /**
         * ref_reglement_type takes precedence over id_reglement_type when both exist. Only cavc
         * gives an AvoirGenerate and only usage_av_client an AvoirUse; any other or missing type
         * returns null. Any exception while reading or resolving is printed and also yields null.
         */
        @Override
        public Reglement getReglement(ReglementMode reglementMode, JSONObject jsonReg) {
            try {
                ReglementsTypes type = null;

                //Le type est donné soit par sa ref, soit par son id
                if (jsonReg.has("ref_reglement_type")) {
                    type = ReglementsTypes.get(jsonReg.getString("ref_reglement_type"));
                } else if (jsonReg.has("id_reglement_type")) {
                    type = ReglementType.get(GetterUtil.getLong(jsonReg, "id_reglement_type").longValue()).getReglementTypes();
                }

                if (type == cavc) {
                    return new ReglementAvoir.AvoirGenerate(reglementMode, jsonReg);
                } else if (type == usage_av_client) {
                    return new ReglementAvoir.AvoirUse(reglementMode, jsonReg);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public boolean mustOpenDrawer() {
            return false;
        }

        /**
         * Reglements that are not ReglementAvoir count as client-related. A credit note reglement
         * counts as unrelated when its avoir cannot be found, which is also recorded and logged,
         * or when its client ID is -1.
         */
        @Override
        public boolean isRelatedToClient(Reglement reglement) {
            ReglementAvoir rAv = null;
            if (reglement instanceof ReglementAvoir) {
                rAv = (ReglementAvoir) reglement;
                if (rAv == null) {
                    Exception e = new Exception("Le règlement n'est pas un avoir");
                    CrashlyticsUtils.recordException(e);
                    Log_Dev.reglement.e(getClass(), "isRelatedToClient", e);
                    return false;
                }
                LMBClientAvoir clientAvoir = rAv.getAvoir();
                if (clientAvoir == null) {
                    Exception e = new Exception("Impossible de trouver le clientAvoir depuis le règlement");
                    CrashlyticsUtils.recordException(e);
                    Log_Dev.reglement.e(getClass(), "isRelatedToClient", e);
                    return false;
                }
                if (clientAvoir.getClientID() == -1L) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Only differs from the default by needing the drawer.
     */
    private static class TraiteAccManager extends ReglementTypeManager {
        protected TraiteAccManager(boolean isEntrant) {
            super(isEntrant);
        }

        @Override
        public boolean needDrawer() {
            return true;
        }
    }

    /**
     * Only differs from the default by being always removable.
     */
    private static class VirementManager extends ReglementTypeManager {
        public VirementManager(boolean isEntrant) {
            super(isEntrant);
        }

        @Override
        public boolean isRemovableFromReglements(ReglementParamsManager paramsManager) {
            return true;
        }
    }

    /**
     * Passes the direction as removable too, so incoming payments are removable and outgoing ones
     * are not, without overriding isRemovableFromReglements.
     */
    private static class MobileMoneyManager extends ReglementTypeManager implements HasParamManager{

        private MobileMoneyManager(boolean entrant) {
            super(entrant, entrant);
        }

        @Override
        public ReglementMobileMoney getReglement(ReglementMode reglementMode, JSONObject json) {
            return new ReglementMobileMoney(reglementMode, json);
        }

        @Override
        public ReglementParamsManager instanciateParamsManager() {
            return new ReglementParamsManager.MobileMoneyParamsManager();
        }

        @Override
        public StatutForVente getStatutForVente(LMDocument document, ReglementParamsManager paramsManager, ReglementMode reglementMode) {
            // paramsManager must be the MobileMoneyParamsManager built by
            // instanciateParamsManager; any other type makes this cast throw.
            ReglementMobileMoney.Operateur operateur = ((ReglementParamsManager.MobileMoneyParamsManager)paramsManager).getOperateur();

            // This operator is hidden when its module is inactive, and this is checked before
            // anything else.
            if(operateur == ReglementMobileMoney.Operateur.lyfpay && !ModuleLyfPay.get().isActif()){
                return StatutForVente.getStatutInvisible(R.string.no_lyfpay);
            }

            // Any positive amount to pay makes the mode available, so only refunds go on to the
            // return-sale checks.
            if (Reglements.isPositive(document.getToPayValue())) {
                return StatutForVente.getStatutAvailable();
            }
            if (!(document instanceof LMBVente)) {
                return StatutForVente.getStatutInvisible(R.string.doc_not_vente);
            }

            LMBVente vente = (LMBVente) document;
            if (!vente.isRetour()) {
                return StatutForVente.getStatutInvisible(R.string.vente_not_return);
            }
            // For these three operators, a refund needs a source sale paid with the same operator,
            // and the operator name fills the message. Other operators are refundable without this
            // check.
            if (operateur == ReglementMobileMoney.Operateur.wechat || operateur == ReglementMobileMoney.Operateur.alipay || operateur == ReglementMobileMoney.Operateur.lyfpay) {
                for (LMBVente source : vente.getVentesSources()) {
                    for (ReglementMobileMoney reglementMM : ReglementsTypes.<ReglementMobileMoney>getReglementsOf(source, ReglementMobileMoney.class)) {
                        if (reglementMM.getOperateur() == operateur) {
                            return StatutForVente.getStatutAvailable();
                        }
                    }
                }
                return StatutForVente.getStatutUnavailable(R.string.vente_source_not_with_mobile, operateur.name());
            }
            return StatutForVente.getStatutAvailable();
        }

        /**
         * Each of the three operators gets its own icon; any other operator falls back to the base
         * value 0.
         */
        @Override
        public int getDrawableID(ReglementParamsManager paramsManager) {
            ReglementMobileMoney.Operateur operateur = ((ReglementParamsManager.MobileMoneyParamsManager)paramsManager).getOperateur();

            if (operateur == ReglementMobileMoney.Operateur.alipay) {
                return R.drawable.pay_meth_alipay;
            } else if (operateur == ReglementMobileMoney.Operateur.wechat) {
                return R.drawable.pay_meth_wechat;
            } else if (operateur == ReglementMobileMoney.Operateur.lyfpay) {
                return R.drawable.pay_meth_lyfpay;
            }
            return super.getDrawableID(paramsManager);
        }

        @Override
        public boolean mustOpenDrawer() {
            return false;
        }
    }

    /**
     * Instalment payments. Always removable, with availability driven first by the operator's
     * configuration.
     */
    private static class EcheancesManager extends ReglementTypeManager implements HasParamManager {

        protected EcheancesManager(boolean isEntrant) {
            super(isEntrant, true);
        }

        @Override
        public ReglementEcheances getReglement(ReglementMode reglementMode, JSONObject json) {
            return new ReglementEcheances(reglementMode, json);
        }

        @Override
        public ReglementParamsManager instanciateParamsManager() {
            return new ReglementParamsManager.EcheancesParamsManager();
        }

        @Override
        public StatutForVente getStatutForVente(LMDocument document, ReglementParamsManager paramsManager, ReglementMode reglementMode) {
            // Same precondition as the mobile money check: the params manager must be the
            // EcheancesParamsManager built by instanciateParamsManager.
            ReglementParamsManager.EcheancesParamsManager.Operateur operateur = ((ReglementParamsManager.EcheancesParamsManager) paramsManager).getOperateur();

            EcheancesConfig config = operateur.createConfig(reglementMode);

            // A missing configuration or a failed back-office check makes the mode unavailable,
            // even for a sale with an amount to pay.
            if (config == null || !config.checkBackOffice()) {
                return StatutForVente.getStatutUnavailable(R.string.mode_mal_configure);
            }

            // The amount to pay is read through the document's Reglements object, whereas
            // MobileMoneyManager asks the document directly.
            if (Reglements.isPositive(document.getReglements().getToPayValue())) {
                return StatutForVente.getStatutAvailable();
            }
            if (!(document instanceof LMBVente)) {
                return StatutForVente.getStatutInvisible(R.string.doc_not_vente);
            }

            LMBVente vente = (LMBVente) document;
            if (!vente.isRetour()) {
                return StatutForVente.getStatutInvisible(R.string.vente_not_return);
            }

            // A return sale needs at least one refundable source for this operator; otherwise the
            // mode stays visible but unavailable.
            List<?> possibleRefundSources = EcheancesConfig.getPossibleRefunds(Log_Dev.vente, vente, operateur);

            if (possibleRefundSources.isEmpty()) {
                return StatutForVente.getStatutUnavailable(R.string.vente_source_not_with_mobile, operateur.name());
            }

            return StatutForVente.getStatutAvailable();
        }

        @Override
        public boolean mustOpenDrawer() {
            return false;
        }
    }

    /**
     * Removable through its constructor flag, not through an override.
     */
    private static class NonRemboursementManager extends ReglementTypeManager{

        protected NonRemboursementManager(boolean isEntrant) {
            super(isEntrant, true);
        }

        @Override
        public ReglementNonRemboursement getReglement(ReglementMode reglementMode, JSONObject json) {
            return new ReglementNonRemboursement(reglementMode, json);
        }
    }
    /**
     * Removable through an override, while its constructor leaves the flag false.
     */
    private static class NonRenduManager extends ReglementTypeManager{

        protected NonRenduManager(boolean isEntrant) {
            super(isEntrant);
        }

        @Override
        public ReglementNonRendu getReglement(ReglementMode reglementMode, JSONObject json) {
            return new ReglementNonRendu(reglementMode, json);
        }

        @Override
        public boolean isRemovableFromReglements(ReglementParamsManager paramsManager) {
            return true;
        }
    }

    /**
     * Backs AVOID_NPE. It is always invisible with the error message, so that constant is never
     * offered, yet it can still build a plain Reglement from JSON.
     */
    private static class DummyReglement extends ReglementTypeManager{

        protected DummyReglement(boolean isEntrant) {
            super(isEntrant);
        }

        @Override
        public StatutForVente getStatutForVente(LMDocument document, ReglementParamsManager paramsManager, ReglementMode reglementMode) {
            return StatutForVente.getStatutInvisible(R.string.error);
        }

        @Override
        public Reglement getReglement(ReglementMode reglementMode, JSONObject json) {
            return new Reglement(reglementMode, json);
        }

        @Override
        public boolean mustOpenDrawer() {
            return false;
        }
    }

    /**
     * The only manager that both opens and needs the drawer; always removable.
     */
    public static class EspeceManager extends ReglementTypeManager{

        private EspeceManager(boolean entrant) {
            super(entrant);
        }

        @Override
        public ReglementEspeces getReglement(ReglementMode reglementMode, JSONObject jsonReg) {
            return new ReglementEspeces(reglementMode, jsonReg);
        }

        @Override
        public boolean isRemovableFromReglements(ReglementParamsManager paramsManager) {
            return true;
        }

        @Override
        public boolean mustOpenDrawer() {
            return true;
        }

        @Override
        public boolean needDrawer() {
            return true;
        }
    }

    /**
     * The types counted in a till check, plus their stored ID lookup.
     */
    public static class InControleCaisse {

        /**
         * Fixed-size list from Arrays.asList: elements can be replaced but not added or removed,
         * and the field itself is public and non-final. Its order is the order of getIDs.
         */
        public static List<ReglementsTypes> types = Arrays.asList(
                esp_entrant, esp_sortant,
                chq_entrant,
                tr_entrant, tv_entrant, tr, tv,
                kdo_chq_entrant, fid_chq_entrant);

        /**
         * Shorthand for every type in the list, cash and non-cash.
         */
        public static List<Long> getIDs(){
            return getIDs(true, true);
        }

        /**
         * showEspeces false drops the two cash types, showNoneEspeces false drops the rest, and
         * both false give an empty list. Types with no stored ReglementType are skipped silently,
         * so the result can be shorter than the list.
         */
        public static List<Long> getIDs(boolean showEspeces, boolean showNoneEspeces){
            List<Long> typeIds = new ArrayList<>();
            for (ReglementsTypes type : types) {
                if((!showEspeces && type.isEspeces()) || (!showNoneEspeces && !type.isEspeces())){
                    continue;
                }
                ReglementType reglementTypeCh = ReglementType.get(type);
                if(reglementTypeCh != null) {
                    typeIds.add(reglementTypeCh.getKeyValue());
                }
            }
            return typeIds;
        }
    }

    /**
     * Implemented by six managers here. The status checks of MobileMoneyManager and
     * EcheancesManager cast their params manager argument to the type this method creates.
     */
    public interface HasParamManager {
        ReglementParamsManager instanciateParamsManager();
    }

    /**
     * Compares exact runtime classes, so subclasses of cl are not returned. The cast to T is
     * unchecked, so the caller's T must match cl. Order follows the document's reglement list, and
     * an empty list gives an empty result.
     */
    public static <T extends Reglement> List<T> getReglementsOf(LMDocument doc, Class cl) {
        List<T> result = new ArrayList<>();
        for (Reglement reglement : doc.getReglements().getList()) {
            if(reglement.getClass() == cl){
                result.add((T) reglement);
            }
        }
        return result;
    }
}
