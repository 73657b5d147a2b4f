/*
 * Asks a supervisor to authorise actions on sales, payments and the till that the current seller
 * may not do alone, by opening an IdentificationSuperviseurPopup with a message, an optional
 * detail text and the permissions required. Each ask method picks a Permissions constant and a
 * message string, then funnels through the askSuperviseurPermissions overloads. Those overloads
 * differ only by listener type and by whether a document line supplies the detail text. Several
 * ask methods first check the current seller from VendeurHolder and, when allowed, call the
 * listener at once without any popup. The single shared instance also keeps a map from Permissions
 * to lists of line ids.
 */
package fr.zalritia.commons;

import android.app.Activity;

import fr.zalritia.commons.popup.IdentificationSuperviseurPopup;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.model.LMBPermission;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.model.document.LMBDocLineStandard;
import fr.zalritia.core.model.payment.reglements.Reglement;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class PermissionsManager {

    /**
     * Created lazily by getInstance; the perms map lives on this one object, so clear() affects
     * every caller.
     */
    private static PermissionsManager INSTANCE;

    /**
     * Replaces the map rather than emptying it, so afterwards hasPermOnLine returns false for
     * every permission and id until enablePermOnLine adds them again.
     */
    public void clear(){
        perms = new HashMap<>();
    }

    /**
     * Callback for a permission request: accepted carries the outcome and the seller involved; the
     * seller shortcuts below pass true with the current seller.
     */
    public interface OnPermissionAccepted{
        void accepted(boolean accept, LMBVendeur vendeur);
    }

    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static PermissionsManager getInstance(){
        if(INSTANCE == null){
            INSTANCE = new PermissionsManager();
        }
        return INSTANCE;
    }

    /**
     * Values are typed as Object, but enablePermOnLine only ever writes a List<Long>, and the
     * readers cast them back to that type.
     */
    private HashMap<PermissionsManager.Permissions, Object> perms = new HashMap<>();

    private PermissionsManager() {}

    /**
     * Appends permId to the list for perm, creating the list on first use; the same id can be
     * added twice, e.g. adding 7 twice gives [7, 7]. put runs even for an existing list, which
     * stores the same list again.
     */
    private void enablePermOnLine(PermissionsManager.Permissions perm, Long permId){
        List<Long> permsList;
        if(perms.containsKey(perm)){
            permsList = (List<Long>) perms.get(perm);
        }else{
            permsList = new ArrayList<>();
        }
        permsList.add(permId);
        perms.put(perm, permsList);
    }

    /**
     * Returns true only when a list stored under perm contains permId; a missing key, a null value
     * or a value that is not a list all yield false instead of an exception.
     */
    private boolean hasPermOnLine(PermissionsManager.Permissions perm, Long permId){
        if(perms.containsKey(perm)){
            try {
                List<Long> permsList = (List<Long>) perms.get(perm);
                return permsList.contains(permId);
            } catch (ClassCastException | NullPointerException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * The caller's text is replaced with the generic authorisation message when none is given or
     * the request covers zero or several permissions, e.g. two permissions with a custom text
     * still show the generic one. No line is attached, so the popup detail is empty.
     */
    public void askVendeurPermissions(Activity activity, List<LMBPermission> permsAsked, String errorDescription, OnPermissionAccepted listener) {
        // The given description is only kept when a single permission is asked
        if(errorDescription == null || permsAsked.size() != 1){
            errorDescription = activity.getResources().getString(R.string.autorisation_requise_encaissemenr);
        }
        askSuperviseurPermissions(activity, permsAsked, errorDescription, listener);

    }

    /**
     * Passing the line makes the popup show its label, quantity and unit price as detail; with an
     * OnSuperviseurLogged listener this resolves to the matching private overload.
     */
    public void askPermissionEditLine(Activity activity, LMBDocLineStandard line, OnSuperviseurLogged listener) {
        askSuperviseurPermissions(
                activity,
                Permissions.EDITER_LIGNE.get(),
                activity.getResources().getString(R.string.autorisation_requise_modifier_ligne),
                line,
                listener
        );
    }

    public void askPermissionRemiseLine(Activity activity, LMBDocLineStandard line, OnSuperviseurLogged listener) {
        askSuperviseurPermissions(
                activity,
                Permissions.REMISER_LIGNE.get(),
                activity.getResources().getString(R.string.autorisation_requise_codes_remise),
                line,
                listener
        );
    }

    /**
     * Asks for the same permissions as askPermissionRemiseLine with the same message, but without
     * a line, so the popup detail is empty.
     */
    public void askPermissionCodesRemise(Activity activity, OnSuperviseurLogged listener) {
        askSuperviseurPermissions(
                activity,
                Permissions.REMISER_LIGNE.get(),
                activity.getResources().getString(R.string.autorisation_requise_codes_remise),
                listener
        );
    }

    public void askPermissionDeleteLine(Activity activity, LMBDocLineStandard line, OnPermissionAccepted listener) {
        askSuperviseurPermissions(
                activity,
                Permissions.REMOVE_LIGNE.get(),
                activity.getResources().getString(R.string.autorisation_requise_suppression_ligne),
                line,
                listener
        );
    }

    public void askPermissionEditLineQte(Activity activity, LMBDocLineStandard line, OnPermissionAccepted listener) {
        askSuperviseurPermissions(
                activity,
                Permissions.EDIT_LINE_QTE.get(),
                activity.getResources().getString(R.string.autorisation_requise_reduction_quantite_ligne),
                line,
                listener
        );
    }

    /**
     * The message embeds the current document total, read from DocHolder at the time of this call
     * and formatted with its currency.
     */
    public void askPermAbandonnerVente(Activity activity, OnPermissionAccepted listener) {
        askSuperviseurPermissions(
                activity,
                Permissions.ABANDONNER_VENTE.get(),
                activity.getString(R.string.autorisation_requise_abandonner_vente, LMBPriceDisplay.getDisplayablePriceWithDevise(DocHolder.getInstance().getMontant())),
                listener
        );
    }

    /**
     * The given amount, formatted with its currency, goes into the message;
     * askPermDepasserMontantMaxRemboursement below builds the same message and differs only in the
     * permission requested.
     */
    public void askPermDepasserMontantMaxReglement(Activity activity, BigDecimal montant, OnPermissionAccepted listener) {
        askSuperviseurPermissions(
                activity,
                Permissions.DEPASSER_MONTANT_REGLEMENT.get(),
                getDetailsFromReglement(activity, montant),
                listener
        );
    }

    public void askPermDepasserMontantMaxRemboursement(Activity activity, BigDecimal montant, OnPermissionAccepted listener) {
        askSuperviseurPermissions(
                activity,
                Permissions.DEPASSER_MONTANT_REMBOURSEMENT.get(),
                getDetailsFromReglement(activity, montant),
                listener
        );
    }

    public void askPermAnnulerReglement(Activity activity, Reglement reglement, OnPermissionAccepted listener) {
        askSuperviseurPermissions(
                activity,
                Permissions.ANNULER_REGLEMENT.get(),
                activity.getString(R.string.autorisation_requise_abandonner_reglement, reglement.getLibelle(),LMBPriceDisplay.getDisplayablePriceWithDevise(reglement.getAmount())),
                listener
        );
    }

    /**
     * Builds one message line per payment, each ending with a newline, e.g. two payments give two
     * lines plus a trailing newline; an empty list leaves the description as an empty string.
     */
    public void askPermAnnulerReglement(Activity activity, List<Reglement> reglements, OnPermissionAccepted listener) {
       String details = "";
        for(Reglement reglement : reglements){
            details += activity.getString(R.string.autorisation_requise_abandonner_reglement, reglement.getLibelle(),LMBPriceDisplay.getDisplayablePriceWithDevise(reglement.getAmount()))+"\n";
        }
        askSuperviseurPermissions(
                activity,
                Permissions.ANNULER_REGLEMENT.get(),
                details,
                listener
        );
    }

    /**
     * The current seller's own right is checked first: when it is granted, the listener is called
     * synchronously with accept true and that seller, and no popup opens; otherwise a supervisor
     * is asked. Several methods below repeat this pattern with their own check and permission.
     */
    public void askPermDuplicata(Activity activity, OnPermissionAccepted listener) {
        LMBVendeur vendeur = VendeurHolder.getCurrentVendeur();
        if (vendeur.canAdminImpressionDuplicata()) {
            listener.accepted(true, vendeur);
        } else {
            askSuperviseurPermissions(
                    activity,
                    Permissions.DUPLICATA.get(),
                    activity.getResources().getString(R.string.autorisation_requise_imprimer_duplicata),
                    listener
            );
        }
    }

    public void askPermAssignerVendeur(Activity activity, OnPermissionAccepted listener) {
        LMBVendeur vendeur = VendeurHolder.getCurrentVendeur();
        if (vendeur.canModifierVendeurDocLine()) {
            listener.accepted(true, vendeur);
        } else {
            askSuperviseurPermissions(
                    activity,
                    Permissions.ASSIGNER_VENDEUR.get(),
                    activity.getResources().getString(R.string.autorisation_requise_assigner_vendeur),
                    listener
            );
        }
    }

    public void askPermAjouterEspeces(Activity activity, OnPermissionAccepted listener) {
        LMBVendeur vendeur = VendeurHolder.getCurrentVendeur();
        if (vendeur.canAdminAjouterEspeces()) {
            listener.accepted(true, vendeur);
        } else {
            askSuperviseurPermissions(
                    activity,
                    Permissions.AJOUTER_ESPECES.get(),
                    activity.getResources().getString(R.string.add_fond),
                    listener
            );
        }
    }

    public void askPermPreleverEspeces(Activity activity, OnPermissionAccepted listener) {
        LMBVendeur vendeur = VendeurHolder.getCurrentVendeur();
        if (vendeur.canAdminPreleverEspeces()) {
            listener.accepted(true, vendeur);
        } else {
            askSuperviseurPermissions(
                    activity,
                    Permissions.PRELEVER_ESPECES.get(),
                    activity.getResources().getString(R.string.autorisation_requise_prelever_especes),
                    listener
            );
        }
    }

    public void askPermControleCaisse(Activity activity, OnPermissionAccepted listener) {
        LMBVendeur vendeur = VendeurHolder.getCurrentVendeur();
        if (vendeur.canAdminCaisseControleLibre()) {
            listener.accepted(true, vendeur);
        } else {
            askSuperviseurPermissions(
                    activity,
                    Permissions.CAISSE_CONTROLE_LIBRE.get(),
                    activity.getResources().getString(R.string.autorisation_requise_controle_caisse),
                    listener
            );
        }
    }

    /**
     * The check uses the free-return right, and the request asks for RETOUR_LIGNE, whose single
     * permission is perm_enregistrer_retour_libre.
     */
    public void askPermRetourLibre(Activity activity, OnPermissionAccepted listener) {
        LMBVendeur vendeur = VendeurHolder.getCurrentVendeur();
        if (vendeur.canAdminEnregistrerRetourLibre()) {
            listener.accepted(true, vendeur);
        } else {
            askSuperviseurPermissions(
                    activity,
                    Permissions.RETOUR_LIGNE.get(),
                    activity.getResources().getString(R.string.autorisation_requise_retour_ligne),
                    listener
            );
        }
    }

    /**
     * No seller shortcut and no line here: the popup always opens with an empty detail, and the
     * listener type carries only a seller, with no accept flag.
     */
    public void askPermissionDeleteLineServed(Activity activity, OnSuperviseurLogged listener) {
        askSuperviseurPermissions(
                activity,
                Permissions.SUPPRIMER_LIGNE_SERVIE.get(),
                activity.getResources().getString(R.string.autorisation_requise_supprimer_ligne_servie),
                listener
        );
    }

    public void askPermissionMiseEnAttente(Activity activity, OnPermissionAccepted listener) {
        LMBVendeur vendeur = VendeurHolder.getCurrentVendeur();
        if (vendeur.canAdminMiseEnAttenteVente()) {
            listener.accepted(true, vendeur);
        } else {
            askSuperviseurPermissions(
                    activity,
                    Permissions.MISE_EN_ATTENTE.get(),
                    activity.getResources().getString(R.string.set_ticket_waiting),
                    listener
            );
        }
    }

    public void askPermissionCreationClientRapide(Activity activity, OnPermissionAccepted listener) {
        LMBVendeur vendeur = VendeurHolder.getCurrentVendeur();
        if (vendeur.canAdminClients()) {
            listener.accepted(true, vendeur);
        } else {
            askSuperviseurPermissions(
                    activity,
                    Permissions.ADMIN_CLIENTS.get(),
                    activity.getResources().getString(R.string.creation_client_rapide),
                    listener
            );
        }
    }

    /**
     * Builds the label, a newline, then the quantity times the unit price from getPuTtc, e.g.
     * quantity 2 gives "label\n2 x <price>". toPlainString prints a quantity such as 1E+1 as "10".
     */
    private String getDetailsFromDocLine(LMBDocLineStandard line){
        return line.getLibelle() + "\n" + line.getQuantity().toPlainString() + " x " + LMBPriceDisplay.getDisplayablePriceWithDevise(line.getPuTtc());
    }
    private String getDetailsFromReglement(Activity activity, BigDecimal montant){
        return activity.getResources().getString(R.string.autorisation_requise_validation_encaissement, LMBPriceDisplay.getDisplayablePriceWithDevise(montant));
    }

    /**
     * These public entry points pass a null line, which the private overloads turn into an empty
     * detail; the listener's static type picks which private overload runs.
     */
    public void askSuperviseurPermissions(Activity activity, List<LMBPermission> perms, String description, OnPermissionAccepted listener){
        askSuperviseurPermissions(activity, perms, description, null, listener);
    }

    public void askSuperviseurPermissions(Activity activity, List<LMBPermission> perms, String description, OnSuperviseurLogged listener){
        askSuperviseurPermissions(activity, perms, description, null, listener);
    }

    /**
     * Unlike the other entry points, the detail text is used as given rather than derived from the
     * line, so a line and a custom detail can be shown together.
     */
    public void askSuperviseurPermissionsWithDetails(Activity activity, List<LMBPermission> perms, String description, String detail, LMBDocLineStandard line, OnSuperviseurLogged listener){
        IdentificationSuperviseurPopup popup;
        popup = new IdentificationSuperviseurPopup(
                description,
                detail,
                perms,
                line,
                listener
        );
        popup.pop(activity);
    }

    /**
     * The OnPermissionAccepted and OnSuperviseurLogged overloads build the popup the same way;
     * only the listener type passed to the popup differs. The detail is the line summary, or an
     * empty string when line is null.
     */
    private void askSuperviseurPermissions(Activity activity, List<LMBPermission> perms, String description, LMBDocLineStandard line, PermissionsManager.OnPermissionAccepted listener){
        IdentificationSuperviseurPopup popup;
        popup = new IdentificationSuperviseurPopup(
                description,
                line != null ? getDetailsFromDocLine(line) : "",
                perms,
                line,
                listener
        );
        popup.pop(activity);
    }

    private void askSuperviseurPermissions(Activity activity, List<LMBPermission> perms, String description, LMBDocLineStandard line, PermissionsManager.OnSuperviseurLogged listener){
        IdentificationSuperviseurPopup popup;
        popup = new IdentificationSuperviseurPopup(
                description,
                line != null ? getDetailsFromDocLine(line) : "",
                perms,
                line,
                listener
        );
        popup.pop(activity);
    }

    private void superviseurIdentification(List<LMBPermission.Permission> permissions){

    }

    /**
     * Maps each requested action to the permissions a supervisor must hold. VENDEUR_PERMISSIONS
     * and REMBOURSEMENT hold none, so get() on them returns an empty list. REMISER_LIGNE and
     * CODE_REMISE hold the same single permission.
     */
    public enum Permissions{
        ADMIN_CLIENTS(new ArrayList<>(Collections.singleton(LMBPermission.Permission.perm_admin_clients))),
        MISE_EN_ATTENTE(new ArrayList<>(Collections.singleton(LMBPermission.Permission.perm_mise_en_attente_vente))),
        VENDEUR_PERMISSIONS(new ArrayList<>()),
        EDITER_LIGNE(new ArrayList<>(Arrays.asList(LMBPermission.Permission.perm_modifier_ligne, LMBPermission.Permission.perm_ajouter_commentaire_ligne, LMBPermission.Permission.perm_modifier_prix_ligne, LMBPermission.Permission.perm_modifer_tva_ligne))),
        SUPPRIMER_LIGNE_SERVIE(new ArrayList<>(Collections.singletonList(LMBPermission.Permission.perm_supprimer_ligne_servie))),
        REMISER_LIGNE(new ArrayList<>(Collections.singletonList(LMBPermission.Permission.perm_remiser_ligne))),
        CODE_REMISE(new ArrayList<>(Collections.singletonList(LMBPermission.Permission.perm_remiser_ligne))),
        RETOUR_TICKET(new ArrayList<>(Collections.singletonList(LMBPermission.Permission.perm_enregistrer_retour))),
        RETOUR_LIGNE(new ArrayList<>(Collections.singletonList(LMBPermission.Permission.perm_enregistrer_retour_libre))),
        REMBOURSEMENT(new ArrayList<>(Collections.emptyList())),
        REMOVE_LIGNE(new ArrayList<>(Collections.singletonList(LMBPermission.Permission.perm_supprimer_ligne_vente))),
        EDIT_LINE_QTE(new ArrayList<>(Collections.singletonList(LMBPermission.Permission.perm_reduire_qte_ligne_vente))),
        ABANDONNER_VENTE(new ArrayList<>(Collections.singletonList(LMBPermission.Permission.perm_supprimer_ticket))),
        DEPASSER_MONTANT_REGLEMENT(new ArrayList<>(Collections.singletonList(LMBPermission.Permission.perm_depasser_montant_max_reglement))),
        DEPASSER_MONTANT_REMBOURSEMENT(new ArrayList<>(Collections.singletonList(LMBPermission.Permission.perm_depasser_montant_max_remboursement))),
        ANNULER_REGLEMENT(new ArrayList<>(Collections.singletonList(LMBPermission.Permission.perm_annulation_reglement))),
        DUPLICATA(new ArrayList<>(Collections.singletonList(LMBPermission.Permission.perm_impression_duplicata))),
        ASSIGNER_VENDEUR(new ArrayList<>(Collections.singletonList(LMBPermission.Permission.perm_edit_vendeur_ligne_vente))),
        AJOUTER_ESPECES(new ArrayList<>(Collections.singletonList(LMBPermission.Permission.perm_caisse_apport_externe))),
        PRELEVER_ESPECES(new ArrayList<>(Collections.singletonList(LMBPermission.Permission.perm_caisse_prelevement_externe))),
        CAISSE_CONTROLE_LIBRE(new ArrayList<>(Collections.singletonList(LMBPermission.Permission.perm_caisse_controle_libre)));

        /**
         * Each constant's list is built once and is the same object for every caller that reads
         * this field.
         */
        public List<LMBPermission.Permission> permissions;

        Permissions(List<LMBPermission.Permission> list){
            this.permissions = list;
        }

        /**
         * Returns a new list on each call, converting each stored value with its own get() in the
         * stored order; changes to the result leave the constant's list untouched.
         */
        public List<LMBPermission> get(){
            List<LMBPermission> datas = new ArrayList<>();
            for(LMBPermission.Permission perm : this.permissions){
                datas.add(perm.get());
            }
            return datas;
        }
    }

    /**
     * Callback for flows that only need to know which seller authenticated.
     */
    public interface OnSuperviseurLogged{
        void onSuperviseurLogged(LMBVendeur vendeur);
    }
}
