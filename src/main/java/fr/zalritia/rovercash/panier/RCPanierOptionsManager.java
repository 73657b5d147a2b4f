/*
 * Builds the basket option entries, each a subclass of OptionLine.Click that decides whether it is
 * shown and what a tap does. Visibility depends on the document held by DocHolder, the licence,
 * feature flags, config variables and the current seller's rights. A tap either starts a process
 * (transfer, recovery), replaces the current document with a copy converted to another type (sale,
 * order, delivery note), or hands off to a subclass hook. The document in DocHolder is the shared
 * state all entries read and replace. The abstract hooks let the hosting screen refresh or
 * navigate once an action ends.
 */
package fr.zalritia.rovercash.panier;

import android.app.Activity;

import fr.zalritia.commons.PermissionsManager;
import fr.zalritia.commons.activities.panier.OptionLine;
import fr.zalritia.commons.activities.panier.RecoverPanierProcess;
import fr.zalritia.commons.activities.panier.TransfertPanierProcess;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.commons.popup.communication.RCToast;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.RoverCashLicense;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.model.document.LMBBlc;
import fr.zalritia.core.model.document.LMBCommande;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.model.document.LMBVentesMotifsAbandon;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.licencesFonctionnalites.Fonctionnalites;
import fr.zalritia.core.printer.LMBDisplayerManager;
import fr.zalritia.core.profile.ProfileHolder;
import fr.zalritia.rovercash.R;

public class RCPanierOptionsManager {

    /**
     * Sends the current sale through TransfertPanierProcess. After success or failure the
     * subclass's accueilPanierRefresh runs; after an abort it does not.
     */
    public static abstract class OptionTransfertPanier extends OptionLine.Click {

        public OptionTransfertPanier() {
            super(R.color.gris_fonce, R.string.transfer_vente, Log_User.Element.PANIER_FRAGMENT_OPTIONS_CLICK_TRANSFERER_PANIER);
        }

        /**
         * Set in onClick because the listener is built with the object, before any activity is
         * known; listener callbacks rely on onClick having run first.
         */
        private Activity activity;
        private final TransfertPanierProcess.OnTransferPanierListener transferPanierListener = new TransfertPanierProcess.OnTransferPanierListener() {

            @Override
            public void onFailed(String msg, boolean userDebug) {
                // userDebug chooses a blocking popup with a warning title; otherwise the message
                // goes to a short toast.
                if(userDebug){
                    MessagePopupNice.show(activity, msg, activity.getResources().getString(R.string.warning));
                } else {
                    RCToast.makeText(activity, msg);
                }
                // Every outcome puts the default message back on the customer display.
                LMBDisplayerManager.getInstance().postDefaultMessage();
                accueilPanierRefresh();
            }

            @Override
            public void onSuccess() {
                LMBDisplayerManager.getInstance().postDefaultMessage();
                accueilPanierRefresh();
            }

            @Override
            public void onAbort() {
                // Abort only resets the display; it skips the basket refresh that failure and
                // success both do.
                LMBDisplayerManager.getInstance().postDefaultMessage();
            }

        };

        @Override
        public void onClick(Activity activity) {
            this.activity = activity;
            LMDocument currentDoc = DocHolder.getInstance().getCurrentDoc();
            // With no current document the tap does nothing and no process starts.
            if(currentDoc != null){
                new TransfertPanierProcess(activity, currentDoc, transferPanierListener).start();
            }
        }

        @Override
        public boolean mustBeDisplayed() {
            // Requires a sale that has payments or a positive amount. For example, a sale with no
            // payments and a positive total is shown, but a sale with no payments and a zero total
            // is hidden. Related documents always hide it.
            return ProfileHolder.isActiveProfileLMB()
                    && Fonctionnalites.vente.transfertPanier.get()
                    && DocHolder.getInstance().isNotNull()
                    && DocHolder.getInstance().isVente()
                    && (!DocHolder.getInstance().hasNoReglement() || DocHolder.getInstance().positiveAmount())
                    && !DocHolder.getInstance().hasRelatedDocs();
        }

        @Override
        public String getDescriptionName() {
            return "transfert_panier";
        }

        protected abstract void accueilPanierRefresh();
    }

    /**
     * Turns the current document into a sale, or starts an empty sale when there is none.
     */
    public static abstract class OptionTranformVente extends OptionLine.Click {

        public OptionTranformVente() {
            super(android.R.color.holo_orange_dark, R.string.back_to_vente, Log_User.Element.PANIER_FRAGMENT_OPTIONS_CLICK_TRANSFORMER_EN_VENTE);
        }

        @Override
        public void onClick(Activity activity) {
            // With no document, only the type is set. Otherwise the source is cancelled and
            // dropped from the holder, and then the converted copy is installed as current.
            if(DocHolder.getInstance().isNull()) {
                DocHolder.getInstance().setCurrentDocTypeVente();
            } else {

                LMDocument currentDoc = DocHolder.getInstance().getCurrentDoc();
                currentDoc.cancel();
                DocHolder.getInstance().clearCurrentDoc();
                DocHolder.getInstance().setCurrentDocument(LMBVente.transformIntoVente(currentDoc));

            }
            // Runs in both branches so the screen can redraw for the new document.
            onDocTransform();
        }

        @Override
        public boolean mustBeDisplayed() {
            // Offered only on a Pro licence and only when the current document is not already a
            // sale.
            return RoverCashLicense.getInstance().isRoverCashPro()
                    && !DocHolder.getInstance().isVente()
                    && !DocHolder.getInstance().hasRelatedDocs();
        }

        @Override
        public String getDescriptionName() {
            return "transformer_vente";
        }

        protected abstract void onDocTransform();
    }

    /**
     * Converts the current document into a customer order. This needs the order-saving variable,
     * the order feature and the seller's admin right.
     */
    public static abstract class OptionTranformCmd extends OptionLine.Click {

        public OptionTranformCmd() {
            super(android.R.color.holo_red_dark, R.string.transform_into_cmd, Log_User.Element.PANIER_FRAGMENT_OPTIONS_CLICK_TRANSFORMER_EN_COMMANDE);
        }

        @Override
        public boolean mustBeDisplayed() {
            return RoverCashVariableInstance.ENREGISTRER_NOUVELLE_COMMANDES_CLIENTS.get()
                    && Fonctionnalites.documents.commande.get()
                    && VendeurHolder.getCurrentVendeur().canAdminEnregistrerCommandeClient()
                    && !DocHolder.getInstance().isCommande()
                    && !DocHolder.getInstance().hasRelatedDocs();
        }

        @Override
        public void onClick(Activity activity) {

            LMDocument currentDoc = DocHolder.getInstance().getCurrentDoc();
            if(currentDoc == null) {
                DocHolder.getInstance().setCurrentDocTypeCommande();
            } else {
                // Only a document without payments can become an order. If it has any, a popup
                // asks for them to be cancelled or refunded, and the document stays as it is.
                if (currentDoc.getReglementList().isEmpty()) {
                    // The transformation reason is stored on the source before cancelling it, so
                    // the cancelled document records why it was abandoned.
                    currentDoc.setData("id_vente_motif_abandon", LMBVentesMotifsAbandon.getIdMotifTransformation());
                    currentDoc.cancel();
                    DocHolder.getInstance().clearCurrentDoc();
                    DocHolder.getInstance().setCurrentDocument(LMBCommande.tranformIntoCommande(currentDoc));
                } else {
                    new MessagePopupNice(CommonsCore.getResourceString(activity, R.string.annuler_rembourser_reglement_vente_transformation), CommonsCore.getResourceString(activity, R.string.title_operation_impossible)).show(activity);
                }
            }
            // Called even when the popup refused the conversion and nothing changed.
            onDocTransform();
        }

        @Override
        public String getDescriptionName() {
            return "transformer_commande";
        }

        protected abstract void onDocTransform();

    }

    /**
     * Converts the current document into a delivery note. Unlike the order conversion, it does not
     * check payments first.
     */
    public static abstract class OptionTranformBlc extends OptionLine.Click {

        public OptionTranformBlc() {
            super(android.R.color.holo_red_dark, R.string.transform_into_blc, Log_User.Element.PANIER_FRAGMENT_OPTIONS_CLICK_TRANSFORMER_EN_BLC);
        }

        @Override
        public boolean mustBeDisplayed() {
            return RoverCashVariableInstance.ENREGISTER_NOUVEAUX_BLC.get()
                    && !DocHolder.getInstance().isBLC()
                    && !DocHolder.getInstance().hasRelatedDocs();
        }

        @Override
        public void onClick(Activity activity) {
            if(DocHolder.getInstance().isNull()) {
                DocHolder.getInstance().setCurrentDocTypeBlc();
                DocHolder.getInstance().getNonNullCurrentDoc();
            } else {

                LMDocument currentDoc = DocHolder.getInstance().getCurrentDoc();
                // Same abandonment reason as the order conversion, set before cancel.
                currentDoc.setData("id_vente_motif_abandon", LMBVentesMotifsAbandon.getIdMotifTransformation());
                currentDoc.cancel();
                DocHolder.getInstance().clearCurrentDoc();
                LMBBlc blc = LMBBlc.tranformIntoBlc(currentDoc);
                // The note is marked in progress and saved and sent at once, before it becomes
                // current; the sale and order conversions are not saved here.
                blc.setEnCours();
                blc.saveAndSend(true);
                DocHolder.getInstance().setCurrentDocument(blc);

            }
            onDocTransform();
        }

        @Override
        public String getDescriptionName() {
            return "transformer_bon_livraison";
        }

        protected abstract void onDocTransform();

    }

    /**
     * Fetches a basket from LMB through RecoverPanierProcess and refreshes the home basket whether
     * the fetch succeeds or fails.
     */
    public static abstract class OptionRecupererPanier extends OptionLine.Click {

        public OptionRecupererPanier() {
            super(R.color.gris_anthracite, R.string.recover_vente, Log_User.Element.PANIER_FRAGMENT_OPTIONS_CLICK_RECUPERER_PANIER);
        }

        /**
         * Captured in onClick for the same reason as in the transfer option: the listener exists
         * before any activity does.
         */
        private Activity activity;
        private final RecoverPanierProcess.OnRecoverPanierListener recoverPanierListener = new RecoverPanierProcess.OnRecoverPanierListener() {
            @Override
            public void onFailed(String msg) {
                RCToast.makeText(activity, msg);

                accueilPanierRefresh();
            }

            @Override
            public void onSuccess() {
                accueilPanierRefresh();
            }
        };

        @Override
        public void onClick(Activity activity) {
            this.activity = activity;
            new RecoverPanierProcess(activity, recoverPanierListener).getFromLMB();
        }

        @Override
        public boolean mustBeDisplayed() {
            // Same profile, feature and related-document rules as transfer. It does not check
            // whether the document is null, its payments or its amount.
            return !DocHolder.getInstance().hasRelatedDocs()
                    && Fonctionnalites.vente.transfertPanier.get()
                    && DocHolder.getInstance().isVente()
                    && ProfileHolder.isActiveProfileLMB();
        }

        @Override
        public String getDescriptionName() {
            return "recuperation_panier";
        }

        protected abstract void accueilPanierRefresh();
    }

    /**
     * Opens the sales-zone editor through the subclass hook, with no rights check of its own.
     */
    public static abstract class OptionModifierZoneVente extends OptionLine.Click {

        protected abstract void goToModifierZoneVente();

        public OptionModifierZoneVente() {
            super(R.color.green_dark, R.string.modifier_zone_vente, Log_User.Element.PANIER_FRAGMENT_OPTIONS_CLICK_ASSIGNER_VENDEUR);
        }

        @Override
        public void onClick(Activity activity) {
            goToModifierZoneVente();
        }

        @Override
        public boolean mustBeDisplayed() {
            // Shown only for a sale with the zone variable enabled and at least one basket line.
            return DocHolder.getInstance().isVente()
                    && MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.ZONE_VENTE_ACTIF)
                    && !DocHolder.getInstance().getContentList().isEmpty();
        }
    }

    /**
     * Opens seller assignment, asking for permission when the current seller lacks the right.
     */
    public static abstract class OptionAssignerVendeur extends OptionLine.Click {

        protected abstract void goToAssigner();

        public OptionAssignerVendeur() {
            super(R.color.green, R.string.assign_vendor, Log_User.Element.PANIER_FRAGMENT_OPTIONS_CLICK_ASSIGNER_VENDEUR);
        }

        @Override
        public void onClick(Activity activity) {
            // A seller with the right goes straight on. Others get a permission prompt, and
            // goToAssigner runs only if it reports success; the seller it returns is not used.
            if(VendeurHolder.getInstance().getCurrent().canModifierVendeurDocLine()) {
                goToAssigner();
            }else{
                PermissionsManager.getInstance().askPermAssignerVendeur(activity, new PermissionsManager.OnPermissionAccepted() {
                    @Override
                    public void accepted(boolean success, LMBVendeur LMBVendeur) {
                        if(success){
                            goToAssigner();
                        }
                    }
                });

            }
        }

        @Override
        public boolean mustBeDisplayed() {
            // Needs either assignment feature, more than one row in the vendeurs table and a
            // non-empty basket. With a single seller row the entry is hidden.
            return (Fonctionnalites.vendeur.vendeurAssignation.get() || Fonctionnalites.vendeur.vendeurAssignationLignes.get())
                    && QueryExecutor.getCountOf("vendeurs") > 1
                    && !DocHolder.getInstance().getContentList().isEmpty();
        }

        @Override
        public boolean isAllowed() {
            return VendeurHolder.getCurrentVendeur().canModifierVendeurDocLine();
        }

        @Override
        public String getDescriptionName() {
            return "assigner_vendeur";
        }
    }

}
