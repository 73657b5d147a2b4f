/*
 * Builds the payment-mode buttons shown when taking money in or giving it back on a document,
 * grouped by label. Each group holds ReglementModeWithStatut entries, where a mode is paired with
 * its status for the document. A group sorts its entries by the mode's ordre lazily, and only when
 * they are read after an add. For an outgoing operation, getEncaissementIcons first narrows the
 * modes to the refund modes allowed by payments already made, each with a maximum amount. It then
 * adds an extra group with ordre 999 that holds every other visible mode behind a permission. Only
 * modes that are active and whose status is visible ever enter a group.
 */
package fr.zalritia.commons.activities.encaissement.displayedIcons;

import android.content.Context;

import fr.zalritia.commons.R;
import fr.zalritia.commons.activities.encaissement.paymentPopup.PopupPayDeviceActivity;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.LMBPermission;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.payment.ReglementMode;
import fr.zalritia.core.model.payment.ReglementType;
import fr.zalritia.core.model.payment.ReglementUtils;
import fr.zalritia.core.model.payment.ReglementsTypes;
import fr.zalritia.core.model.payment.reglements.Reglement;
import fr.zalritia.core.utils.SQLUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class EncaissementIcons  {
    /**
     * Members of the group. The list passed to a constructor is stored as is, not copied, and add
     * appends to it.
     */
    private List<ReglementModeWithStatut> reglementModesWithStatut;
    /**
     * Sort key of the group. A negative value means the key is taken from the lowest-ordered
     * member; see getOrdre.
     */
    private int ordre;
    private String libGroup;
    private int drawableId;
    /**
     * Set by add and cleared by reorderIfNeeded, so sorting runs at most once per batch of adds. A
     * list handed to a constructor is not sorted until add is called at least once.
     */
    private boolean needRefreshOrder = false;
    /**
     * Permissions the current vendeur must hold for the group to be enabled. Empty means no
     * restriction.
     */
    private List<LMBPermission> permissions;

    /**
     * Starts an empty group with a derived order (-1) and a new list, through the three-argument
     * constructor.
     */
    public EncaissementIcons(String libGroup){
        this(libGroup, -1);
    }

    public EncaissementIcons(String libGroup, List<ReglementModeWithStatut> reglementsMode) {
        this(libGroup, -1, reglementsMode);
    }

    public EncaissementIcons(String libGroup, int ordre) {
        this(libGroup, ordre, new ArrayList<>());
    }

    public EncaissementIcons(String libGroup, int ordre, List<ReglementModeWithStatut> reglementsMode) {
        this.libGroup = libGroup;
        this.ordre = ordre;
        this.reglementModesWithStatut = reglementsMode;
        permissions = new ArrayList<>();
    }

    public void setDrawableId(int drawableId) {
        this.drawableId = drawableId;
    }

    public int getDrawableId() {
        return drawableId;
    }

    public void addPermission(LMBPermission permission){
        permissions.add(permission);
    }

    /**
     * True when no permission was added. Otherwise the current vendeur must be allowed the whole
     * list, as checked by isAllowedTo.
     */
    public boolean isEnable(){
        return permissions.isEmpty() || VendeurHolder.getCurrentVendeur().isAllowedTo(permissions);
    }

    public List<LMBPermission> getPermissions() {
        return permissions;
    }

    /**
     * Générer une liste d'EncaissementIcons à partir d'une liste de mode de reglement à afficher
     * @param document : le document à traité
     * @param isEncaissement : true si il s'agit d'un encaissement, false si c'est un decaissement
     * @param reglementsModes : la liste des modes de reglement à regrouper
     * @return list : La liste des groupes.
     */
    private static List<EncaissementIcons> generateList(LMDocument document, boolean isEncaissement, List<ReglementMode> reglementsModes){
        // Keyed by group label, so modes sharing a label land in one group. Because a HashMap is
        // used, the returned groups come in no particular order, and getOrdre is what gives them a
        // rank.
        Map<String, EncaissementIcons> encaissementIconsMap = new HashMap<>();
        for (ReglementMode reglementMode : reglementsModes) {
            // A blank group falls back to the mode's own libelle, so an ungrouped mode gets a
            // group of its own. For example, group "" and libelle "Chèque" give the group
            // "Chèque".
            String libGroup = StringUtils.isBlank(reglementMode.getGroup()) ? reglementMode.getLibelle() : reglementMode.getGroup();
            boolean reglementModeDeviceIsLinked = reglementMode.isActifLMB();
            ReglementsTypes.StatutForVente statutForVente = reglementMode.getStatutForVente(document, isEncaissement);
            // Same filter as from: inactive or invisible modes are only logged with their status
            // message and are never grouped.
            if(reglementModeDeviceIsLinked && statutForVente.isVisible()){
                if(!encaissementIconsMap.containsKey(libGroup)){
                    // Groups are created with ordre -1 and only when a mode is about to be added,
                    // so every group built here has at least one member for getOrdre to read.
                    encaissementIconsMap.put(libGroup, new EncaissementIcons(libGroup));
                }
                EncaissementIcons groupNode = encaissementIconsMap.get(libGroup);
                ReglementModeWithStatut rm = new ReglementModeWithStatut(reglementMode, statutForVente);
                groupNode.add(rm);
            }else{
                Log_Dev.reglement.i(EncaissementIcons.class, "generateList", "Reglement non affiché : "+ reglementMode.getLibelle()+ " / actif : "+reglementModeDeviceIsLinked+" / statut pour la vente : "+statutForVente.getMessage(CommonsCore.getContext()));
            }
        }

        return new ArrayList<>(encaissementIconsMap.values());
    }

    public void add(ReglementModeWithStatut reglementMode){
        this.reglementModesWithStatut.add(reglementMode);
        this.needRefreshOrder = true;
    }

    public String getLibGroup() {
        return libGroup;
    }

    public List<ReglementModeWithStatut> getReglementModes() {
        reorderIfNeeded();
        return reglementModesWithStatut;
    }

    /**
     * Récupérer l'option de tri du
     * groupe
     *
     * @return l'option de tri
     */
    public int getOrdre() {
        reorderIfNeeded();
        // With a negative ordre, the group takes the ordre of its first member after sorting,
        // which is the smallest one: members with ordre 5 and 2 give 2. This needs at least one
        // member. The "autres" group never takes this path because of its fixed 999.
        return this.ordre < 0 ? reglementModesWithStatut.get(0).getReglementMode().getOrdre() : this.ordre;
    }

    private void reorderIfNeeded(){
        if(needRefreshOrder){
            Collections.sort(this.reglementModesWithStatut, new Comparator<ReglementModeWithStatut>() {
                @Override
                public int compare(ReglementModeWithStatut lhs, ReglementModeWithStatut rhs) {
                    // Ascending by the mode's ordre. Collections.sort is stable, so modes with
                    // equal ordre keep their insertion order.
                    return lhs.getReglementMode().getOrdre() - rhs.getReglementMode().getOrdre();
                }
            });
            needRefreshOrder = false;
        }
    }

    @Override
    public String toString() {
        return libGroup;
    }

    public static List<EncaissementIcons> getEncaissementIcons(Context ctx, final LMDocument document, boolean isEncaissement) {
        // Incoming uses every entrant mode. Outgoing starts from every sortant mode and may be
        // narrowed below.
        List<ReglementMode> reglementModes = ReglementMode.get(isEncaissement ? ReglementType.Direction.entrant : ReglementType.Direction.sortant);
        if(!isEncaissement){
            List<Reglement> paymentsDejaFaits = document.getReglementList();
            BigDecimal totalPaye = document.getMontantReglementsFromPayments();
            BigDecimal total = document.getMontant();
            if(document instanceof LMBVente){
                // For a sale, related payments take precedence and give the Retour refund modes.
                // The sale's own payments are used only when there are none.
                List<Reglement> paymentsConcernant = ReglementUtils.getAllRelatedReglements( (LMBVente)document);
                if(paymentsConcernant.size() > 0){
                    reglementModes = generateReglementsAutorisesModesFromReglements(true, paymentsConcernant);
                }else{
                    // Compared in absolute value. With a total of 50 and 60 already paid, 60 >=
                    // 50, so the modes come from the payments' TropPercu refund modes. With only
                    // 30 paid, all sortant modes are kept.
                    if(paymentsDejaFaits.size() > 0 && totalPaye.abs().compareTo(total.abs()) >= 0){ // Tous le reste à payer est couvert
                        reglementModes = generateReglementsAutorisesModesFromReglements(false, paymentsDejaFaits);
                    }
                }
            }else{
                // A document that is not a sale switches to the TropPercu refund modes as soon as
                // it has any payment, whatever the amounts.
                if(paymentsDejaFaits.size() > 0) {
                    reglementModes = generateReglementsAutorisesModesFromReglements(false, paymentsDejaFaits);
                }
            }

        }

        return generateEncaissementIconsFor(ctx,document, isEncaissement, reglementModes);
    }

    /**
     * Returns the refund modes allowed by the given payments, each with a maximum amount for the
     * current sale set through setMontantMaxOnCurrentVente. aggregateAvenir selects the Retour
     * lists and max type; otherwise TropPercu is used.
     */
    private static List<ReglementMode> generateReglementsAutorisesModesFromReglements(boolean aggregateAvenir, List<Reglement> dejaPayes){
        // Used only in the log output.
        long docId = DocHolder.getInstance().getCurrentId();
        ReglementMode.TypeMontantMax type = null;
        if(aggregateAvenir){
            type = ReglementMode.TypeMontantMax.Retour;
        }else{
            type = ReglementMode.TypeMontantMax.TropPercu;
        }
        List<ReglementMode> reglementModes = new ArrayList<>();
        String log = "Génération des la liste des mode de reglements autorisés, reglement de départ : "+ SQLUtils.format(dejaPayes)+"\r\n";
        //On cumule, pour chaque mode de remboursement autorisé par les reglements de départ, le montant max remboursable
        ReglementMode modeRemboursementPossible;
        ReglementMode currentMode;
        for (Reglement deja : dejaPayes) {
            ReglementMode my = deja.getReglementMode();
            for (ReglementMode autorises : aggregateAvenir ? my.getModesRemboursementRetour() : my.getModesRemboursementTropPercu()) {
                // The first payment to allow a mode sets its max to that payment's amount.
                // contains relies on the mode's equals, while the update branch below matches on
                // getKeyValue.
                if(!reglementModes.contains(autorises)){
                    modeRemboursementPossible = autorises;
                    log += "Mode de règlement autorisé autorisé : "+modeRemboursementPossible.getLibelle()+" montant max du règlement : "+ deja.getAmount()+"\r\n";
                    modeRemboursementPossible.setMontantMaxOnCurrentVente(deja.getAmount(), type);
                    reglementModes.add(modeRemboursementPossible);
                }else{
                    // Later payments allowing the same mode add their amount to its max: payments
                    // of 20 and 30 that both allow one mode leave it a max of 50. A null max is
                    // left as it is.
                    for (ReglementMode reglementMode : reglementModes) {// On trouve le mode de reglement correspondant
                        currentMode = reglementMode;
                        if(currentMode.getKeyValue() == autorises.getKeyValue()){
                            BigDecimal max = currentMode.getMontantMaxForCurrentVente();
                            log += "Règlement "+deja.getLibelle()+" reglement mode "+autorises.getLibelle()+ " Montant du règlement "+deja.getAmount()+" montant max "+max+"\r\n";
                            if(max != null){//Si le montant max existe, on met à jour
                                currentMode.setMontantMaxOnCurrentVente(max.add(deja.getAmount()), type);
                            }
                            break;
                        }
                    }
                }
            }
        }
        Log_Dev.reglement.i(PopupPayDeviceActivity.class, "generateReglementsAutorisesModesFromReglements", log);

        // The detailed stack is built only when reglement info logging is on.
        if(Log_Dev.reglement.i()){
            Log_Dev.LogStack logStack = new Log_Dev.LogStack(Log_Dev.reglement, EncaissementIcons.class, "generateReglementsAutorisesModesFromReglements");
            logStack.add("Document", "id : "+docId+" - isRetour : "+aggregateAvenir);
            for (Reglement reglement : dejaPayes) {
                logStack.add(" | "+reglement.getLibelle(), "Amount : "+reglement.getAmount());
            }
            for (ReglementMode reglementMode : reglementModes) {
                logStack.add(reglementMode.getLibelle(), "Montant max : "+reglementMode.getMontantMaxForCurrentVente());
            }
            logStack.send();
        }

        return reglementModes;
    }

    private static List<EncaissementIcons> generateEncaissementIconsFor(Context ctx, LMDocument document, boolean isEncaissement, List<ReglementMode> reglementModes){
        List<EncaissementIcons> encaissementIcons = generateList(document, isEncaissement, reglementModes);
        List<ReglementMode> reglementModeList;

        // For an outgoing operation, every mode left out of the filtered list goes into an extra
        // group, provided at least one of them is active and visible.
        if(!isEncaissement) {//création du groupe "autres"
            List<ReglementMode> generalReglementModes = ReglementMode.get();
            reglementModeList = new ArrayList<>();
            for (ReglementMode reglementMode : generalReglementModes) {
                if (!reglementModes.contains(reglementMode)) {//generalReglementModes contient tout les mode de reglements, et la liste précédente est filtrée (ressort seulement ceux qui doivent être affichés)
                    reglementModeList.add(reglementMode);
                }
            }
            if (!reglementModeList.isEmpty()) { // Ils n'ont pas tous été pris
                // Filtered as an outgoing operation (isEncaissement false). If nothing survives,
                // no extra group is added.
                List<ReglementModeWithStatut> reglementModeWithStatutList = EncaissementIcons.from(document, false, reglementModeList);

                if(!reglementModeWithStatutList.isEmpty()) {

                    // Fixed ordre 999 ranks this group after groups with smaller orders. Its list
                    // is never sorted, since add is never called on it.
                    EncaissementIcons encaissementIcons1 = new EncaissementIcons(ctx.getString(R.string.autres), 999, reglementModeWithStatutList);
                    encaissementIcons1.setDrawableId(R.drawable.pay_meth_esp);

                    // Using these modes needs a permission that depends on whether the document is
                    // a refund. isEnable checks it against the current vendeur.
                    LMBPermission.Permission permID = document.isRefund() ?
                            LMBPermission.Permission.use_mode_non_autorise_remboursement :
                            LMBPermission.Permission.use_mode_non_autorise_rendu_monnaie;
                    encaissementIcons1.addPermission(permID.get());

                    encaissementIcons.add(encaissementIcons1);
                }
            }
        }
        return encaissementIcons;
    }

    /**
     * Pairs each active mode with its status for the document and keeps the visible ones, in input
     * order. An empty input gives an empty list.
     */
    public static List<ReglementModeWithStatut> from(final LMDocument document, boolean isEncaissement, List<ReglementMode> reglementsModes){
        List<ReglementModeWithStatut> reglementsModesWithStatus = new ArrayList<>();
        ReglementsTypes.StatutForVente statutForVente;
        boolean reglementModeDeviceIsLinked;
        for (ReglementMode reglementsMode : reglementsModes) {
            reglementModeDeviceIsLinked = reglementsMode.isActifLMB();
            statutForVente = reglementsMode.getStatutForVente(document, isEncaissement);
            if(reglementModeDeviceIsLinked && statutForVente.isVisible()){
                reglementsModesWithStatus.add(new ReglementModeWithStatut(reglementsMode, statutForVente));
            }
        }
        return reglementsModesWithStatus;
    }

    /**
     * A mode together with its status for the document it was computed for. The status can be
     * replaced later through setStatutForVente.
     */
    public static class ReglementModeWithStatut {
        private ReglementMode reglementMode;
        private ReglementsTypes.StatutForVente statutForVente;

        public ReglementModeWithStatut(ReglementMode reglementMode, ReglementsTypes.StatutForVente statutForVente) {
            this.reglementMode = reglementMode;
            this.statutForVente = statutForVente;
        }

        public ReglementMode getReglementMode() {
            return reglementMode;
        }

        public ReglementsTypes.StatutForVente getStatutForVente() {
            return statutForVente;
        }

        public void setStatutForVente(ReglementsTypes.StatutForVente statutForVente) {
            this.statutForVente = statutForVente;
        }
    }
}
