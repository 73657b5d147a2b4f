/*
 * Defines the abstract entries of the basket (panier) options menu. Each entry is a subclass of
 * OptionLine.Click, OptionLine.Expand or OptionLine.Spinn and passes a color, a label string and a
 * user-log element to its superclass. Each entry decides its own visibility in mustBeDisplayed and
 * sometimes its permission in isAllowed. Entries act on the shared current document held by the
 * DocHolder singleton and on the current vendeur from VendeurHolder. Screen-specific follow-up,
 * such as refreshing the basket, navigating or reacting to a tariff change, is left to abstract
 * hooks that concrete subclasses implement and that run after DocHolder has been updated.
 */
package fr.zalritia.commons.activities.panier;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import fr.zalritia.commons.PermissionsManager;
import fr.zalritia.commons.R;
import fr.zalritia.commons.popup.communication.InputPopupNice;
import fr.zalritia.commons.popup.communication.MessagePopupNice;
import fr.zalritia.commons.popup.communication.RCToast;
import fr.zalritia.commons.popup.communication.YesNoPopupNice;
import fr.zalritia.commons.ui.CreationClientRapide;
import fr.zalritia.commons.utils.ListenerUtils;
import fr.zalritia.core.ActionAccess;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.holder.CheckVente;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.internal.RoverCashMessageService;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.model.WithBarCode;
import fr.zalritia.core.model.animationMarketing.AnimationMarketing;
import fr.zalritia.core.model.articles.LMBTarifs;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.document.LMBDevis;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.model.document.LMBVentesMotifsAbandon;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.licencesFonctionnalites.Fonctionnalites;
import fr.zalritia.core.model.utils.DocumentUtils;
import fr.zalritia.core.printer.LMBDisplayerManager;
import fr.zalritia.core.process.animationMarketing.CheckAnimationMarketingAuto;
import fr.zalritia.core.process.document.DocCancellationProcess;

public class PanierOptionsManager {

    protected Activity activity;

    /**
     * Marketing-animation entry: a click ignores the activity and delegates entirely to goToAM,
     * which the concrete subclass implements.
     */
    public static abstract class OptionAM extends OptionLine.Click {

        public OptionAM() {
            super(R.color.red_dark, R.string.animation_markering, Log_User.Element.PANIER_CLICK_ANIMATION_MARKETING);
        }

        @Override
        public void onClick(Activity activity) {
            goToAM();
        }

        public abstract void goToAM();

        @Override
        public boolean mustBeDisplayed() {
            // Both conditions must hold: the entry is hidden in tab mode even when the marketing
            // animations feature is enabled.
            return !CommonsCore.isTabMode() && Fonctionnalites.vente.animationsMarketing.get();
        }

        @Override
        public String getDescriptionName() {
            return "am";
        }
    }

    /**
     * Sale-abandon entry, shown whenever a current document exists. A click first asks
     * isAbandonPossible, then isConfirmationRequested. With the defaults (possible, no
     * confirmation) the document is abandoned at once, without any popup.
     */
    public static abstract class OptionAbandonVente extends OptionLine.Click {

        public OptionAbandonVente() {
            // getLibID is static because it is evaluated as a super() argument, before the
            // instance exists. The label is therefore fixed when the option is built and does not
            // follow later changes of the document type.
            super(R.color.gris_clair_fonce_fonce, getLibID(), Log_User.Element.PANIER_FRAGMENT_OPTIONS_CLICK_ABANDONNER_VENTE);
        }

        @Override
        public boolean mustBeDisplayed() {
            return DocHolder.getInstance().getCurrentDoc() != null;
        }

        /**
         * Commande is tested before bon de livraison, and any other type falls back to the sale
         * label. For example, a current commande yields annuler_commande.
         */
        private static int getLibID() {
            CheckVente checkVente = DocHolder.getInstance().getCurrentType();
            if (checkVente.isCommande()) {
                return R.string.annuler_commande;
            } else if (checkVente.isBonLivraison()) {
                return R.string.annuler_blc;
            } else {
                return R.string.abandon_vente;
            }
        }

        @Override
        public void onClick(final Activity activity) {
            if (isAbandonPossible()) {
                if (isConfirmationRequested()) {
                    Log_Dev.vente.i(OptionAbandonVente.class, "onClick", "Demande d'annulation de la vente");
                    LMDocument doc = DocHolder.getInstance().getCurrentDoc();
                    // The message uses the generic sale label for an LMBVente and the document's
                    // own displayable label otherwise, lowercased. The bar code number is appended
                    // only when the document implements WithBarCode, else an empty string is
                    // passed. The popup title comes from the inherited resLib.
                    YesNoPopupNice y = new YesNoPopupNice(CommonsCore.getResourceString(R.string.confirmation_annuler_document, (doc instanceof LMBVente ? CommonsCore.getResourceString(activity, R.string.label_doc_display_vente) : doc.getDisplayableLabel()).toLowerCase(), doc instanceof WithBarCode ? ((WithBarCode) doc).getCodeBarreNumber() : ""), CommonsCore.getResourceString(activity, resLib));
                    y.setYesButtonText(CommonsCore.getResourceString(activity, R.string.yes_confirmer));
                    y.setNoButtonText(CommonsCore.getResourceString(activity, R.string.cancel));
                    y.setOnValidateListener(new YesNoPopupNice.OnValidateListener() {
                        @Override
                        public void onValidate(boolean yes) {
                            // Only a yes answer abandons the document; a no answer closes the
                            // popup and leaves the current document untouched.
                            if (yes) {
                                Log_Dev.vente.i(OptionAbandonVente.class, "onClick", "Validation de l'annulation de la vente par le vendeur");
                                abandonVente(activity);
                            }
                        }
                    });
                    y.show(activity);
                } else {
                    Log_Dev.vente.i(OptionAbandonVente.class, "onClick", "Abandon de la vente sans demande");
                    abandonVente(activity);
                }
            } else {
                Log_Dev.vente.i(OptionAbandonVente.class, "onClick", "Abandon impossible");
                // The default messageAbandon does nothing, so a refused abandon stays silent
                // unless a subclass overrides it.
                messageAbandon(activity);
            }
        }

        /**
         * Passes the current document and a null third argument to Panier.abandonVente. When the
         * process ends, the subclass clears the document and refreshes the basket first, then the
         * customer display returns to its default message. The onDocHasReglements callback is
         * empty here, so in that case neither step runs from this listener.
         */
        protected void abandonVente(Activity activity) {
            Panier.abandonVente(activity, DocHolder.getInstance().getCurrentDoc(), null, new DocCancellationProcess.CancellationListener() {
                @Override
                public void onEnd(long result) {
                    Log_Dev.vente.i(OptionAbandonVente.class, "onClick", "La vente a bien été abandonnée");
                    clearDocAndRefreshPanier();
                    LMBDisplayerManager.getInstance().postDefaultMessage();
                }

                @Override
                public void onDocHasReglements() {

                }
            });
        }

        protected abstract void clearDocAndRefreshPanier();

        /**
         * Overridable guard; returning false routes the click to messageAbandon instead of
         * abandoning.
         */
        protected boolean isAbandonPossible() {
            return true;
        }

        /**
         * Overridable switch; returning true shows the yes/no confirmation popup before
         * abandoning.
         */
        protected boolean isConfirmationRequested() {
            return false;
        }

        protected void onAskRemboursement() {

        }

        protected void messageAbandon(Activity activity) {

        }

        /**
         * Permission is the annulerCommande access right, whatever the current document type,
         * including plain sales.
         */
        @Override
        public boolean isAllowed() {
            return ActionAccess.getInstance().annulerCommande();
        }

        @Override
        public String getDescriptionName() {
            return "abandon_vente";
        }
    }

    /**
     * Client-creation entry. Visibility depends on the global createClient access right, but a
     * click also requires that the current vendeur can administer the client directory; otherwise
     * a short autorisation_requise toast is shown and goToAnnuaire is not called.
     */
    public static abstract class OptionCreateClient extends OptionLine.Click {

        public OptionCreateClient() {
            this(R.string.accueil_creer_client);
        }

        /**
         * Lets subclasses reuse the behaviour under a different label; the no-argument constructor
         * uses accueil_creer_client.
         */
        public OptionCreateClient(int friendlyNameId) {
            super(android.R.color.holo_blue_dark, friendlyNameId, Log_User.Element.PANIER_FRAGMENT_OPTIONS_CLICK_CREATION_CLIENT);
        }

        @Override
        public void onClick(Activity activity) {
            if (VendeurHolder.getCurrentVendeur().canAdminAnnuaireClients()) {
                goToAnnuaire();
            } else {
                Toast.makeText(activity, activity.getResources().getString(R.string.autorisation_requise), Toast.LENGTH_SHORT).show();
            }
        }

        protected abstract void goToAnnuaire();

        @Override
        public boolean mustBeDisplayed() {
            return ActionAccess.getInstance().createClient();
        }

        @Override
        public String getDescriptionName() {
            return "creation_client";
        }
    }

    /**
     * Always-visible entry that opens a large text popup. The validated text is added as an
     * information line to the current document through DocHolder, and then onInfoLineAdded lets
     * the subclass refresh.
     */
    public static abstract class OptionAddInfoLine extends OptionLine.Click {

        public OptionAddInfoLine() {
            super(R.color.blue_dark, R.string.add_info_line, Log_User.Element.PANIER_FRAGMENT_OPTIONS_CLICK_AJOUTER_LIGNE_INFO);
        }

        @Override
        public void onClick(Activity activity) {
            InputPopupNice ip = new InputPopupNice(CommonsCore.getResourceString(activity, R.string.popup_ligne_info));
            ip.setElementValidate(Log_User.Element.POPUP_INPUT_NICE_VALIDATE);
            ip.setOnValidateListener(
                    (String value) -> {
                        DocHolder.getInstance().addDocLineInfo(value);
                        onInfoLineAdded();
                    }
            );
            ip.setLargeInput(true);
            ip.show(activity);
        }

        protected abstract void onInfoLineAdded();

        @Override
        public String getDescriptionName() {
            return "ligne_information";
        }

        @Override
        public boolean mustBeDisplayed() {
            return true;
        }
    }

    /**
     * Quick client-creation entry. Being an Expand option, a click toggles an inline form built by
     * getExpandableView instead of opening a new screen.
     */
    public static abstract class OptionCreationRapide extends OptionLine.Expand {

        public OptionCreationRapide() {
            super(android.R.color.holo_blue_light, R.string.creation_client_rapide, Log_User.Element.PANIER_FRAGMENT_OPTIONS_CLICK_CREATION_CLIENT_RAPIDE);
        }

        @Override
        protected void onClick(final Activity activity) {
            // Permission is only requested when the vendeur lacks the right and the form is
            // collapsed. When supervisor intervention is enabled, the form expands only if
            // permission is accepted; otherwise a toast refuses. An allowed vendeur, or an already
            // expanded form, goes straight to super.onClick, so collapsing never asks for
            // permission.
            if (!isAllowed() && !isVisible()) {//Si l'option n'est pas déjà déployée
                if (ActionAccess.getInstance().interventionSuperviseur()) {
                    PermissionsManager.getInstance().askPermissionCreationClientRapide(activity, new PermissionsManager.OnPermissionAccepted() {
                        @Override
                        public void accepted(boolean accepted, LMBVendeur accreditedVendeur) {
                            if (accepted) {
                                // The qualified OptionCreationRapide.super form is needed inside
                                // the anonymous listener to reach the Expand toggle of this
                                // option.
                                OptionCreationRapide.super.onClick(activity);
                            }
                        }
                    });
                } else {
                    RCToast.makeText(activity, CommonsCore.getResourceString(activity, R.string.autorisation_requise));
                }
            } else {
                super.onClick(activity);
            }
        }

        @Override
        protected View getExpandableView(Activity activity, ViewGroup root) {
            // The anonymous CreationClientRapide forwards its onClientSaved event to this option's
            // onClientCreated, and its generated view becomes the expanded content.
            return (new CreationClientRapide(activity) {
                @Override
                protected void onClientSaved() {
                    OptionCreationRapide.this.onClientCreated();
                }
            }).generateView(activity, root);
        }

        protected abstract void onClientCreated();

        @Override
        public boolean mustBeDisplayed() {
            // Visibility comes only from the ALLOW_CREATE_CLIENT_RAPID configuration variable;
            // vendeur rights are checked on click.
            return MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.ALLOW_CREATE_CLIENT_RAPID);
        }

        @Override
        public boolean isAllowed() {
            return VendeurHolder.getCurrentVendeur().canAdminClients();
        }

        @Override
        public String getDescriptionName() {
            return "creation_client_rapide";
        }
    }

    /**
     * Global-discount entry gated by the gestionRemiseGlobale feature. The click only hands the
     * current vendeur to the subclass, which opens the discount screen.
     */
    public static abstract class OptionRemiseGlobale extends OptionLine.Click {

        public OptionRemiseGlobale() {
            super(R.color.blue_grey, R.string.remise_globale, Log_User.Element.PANIER_CLICK_REMISE);
        }

        @Override
        public void onClick(Activity activity) {
            onOpenRemiseGlobale(VendeurHolder.getCurrentVendeur());
        }

        protected abstract void onOpenRemiseGlobale(LMBVendeur vendeur);

        @Override
        public boolean mustBeDisplayed() {
            return Fonctionnalites.vente.gestionRemiseGlobale.get();
        }

        @Override
        public String getDescriptionName() {
            return "remise_globale";
        }
    }

    /**
     * Line-discount entry gated by the gestionRemiseLigne feature. It does not override
     * getDescriptionName, so it uses whatever OptionLine provides.
     */
    public static abstract class OptionRemiserLignes extends OptionLine.Click {

        public OptionRemiserLignes() {
            super(R.color.green_dark, R.string.remiser_lignes, Log_User.Element.PANIER_CLICK_REMISER_LIGNES);
        }

        @Override
        public void onClick(Activity activity) {
            onOpenRemiseLignes(VendeurHolder.getCurrentVendeur());
        }

        protected abstract void onOpenRemiseLignes(LMBVendeur vendeur);

        @Override
        public boolean mustBeDisplayed() {
            return Fonctionnalites.vente.gestionRemiseLigne.get();
        }
    }

    public static abstract class OptionRetirerClient extends OptionLine.Click {

        public OptionRetirerClient(Context context) {
            // The client name shown with the label is read from DocHolder when the option is
            // built, so it reflects the client attached at that moment.
            super(R.color.blue, R.string.accueil_retirer_client, Log_User.Element.PANIER_FRAGMENT_OPTIONS_CLICK_RETIRER_CLIENT, DocHolder.getInstance().getNomClient(context));
        }

        @Override
        public void onClick(Activity activity) {
            Client client = DocHolder.getInstance().getCurrentClient();
            // Only logs the client already attached; the removal below runs whether or not a
            // client is found.
            if (client != null) {
                Log_Dev.vente.i(getClass(), "oOptionRetirerClient.nClick", "Un client est déjà associé à la vente : " + client.getDisplayableName());
            }
            ListenerUtils.removeClientForCurrentVente(activity, new ListenerUtils.RemoveClientListener() {
                @Override
                public void onSuccess() {
                    Log_Dev.vente.i(OptionRetirerClient.class, "onClick", "Le client a bien été retiré");
                    DocHolder.getInstance().doSaveOrUpdate();
                    onClientRemoved();
                    CheckAnimationMarketingAuto.getInstance().checkAMs(AnimationMarketing.Declencheur.contact, "Retirer un client");
                }

                @Override
                public void onError(LMDocument.ResultSetClient resultSetClient) {
                    // A failure shows a fixed message to the user and logs the ResultSetClient
                    // only in the developer log.
                    MessagePopupNice.show(activity, "Impossible de retirer le client");
                    Log_Dev.client.w(getClass(), "OptionRetirerClient.removeClientForCurrentVente#onError", resultSetClient.toString());
                }
            });
        }

        protected abstract void onClientRemoved();

        @Override
        public boolean mustBeDisplayed() {
            return DocHolder.getInstance().getCurrentClient() != null;
        }

        @Override
        public String getDescriptionName() {
            return "retirer_client";
        }
    }

    /**
     * Free-entry client: stores a typed name on the current document via setNomClient and saves
     * it, without linking a client record. It reuses the RETIRER_CLIENT log element and keeps the
     * inherited mustBeDisplayed.
     */
    public static abstract class OptionSaisieLibreClient extends OptionLine.Click {

        public OptionSaisieLibreClient() {
            super(R.color.blue, R.string.vente_select_client_free, Log_User.Element.PANIER_FRAGMENT_OPTIONS_CLICK_RETIRER_CLIENT);
        }

        @Override
        public void onClick(Activity activity) {
            InputPopupNice ip = new InputPopupNice(CommonsCore.getResourceString(activity, R.string.vente_select_client_hint));
            ip.setOnValidateListener(new InputPopupNice.OnInputPopupValidatedListener() {
                @Override
                public void onValidated(String nom) {
                    DocHolder.getInstance().setNomClient(nom);
                    DocHolder.getInstance().doSaveOrUpdate();
                    onClientValidated();
                }
            });
            ip.show(activity);
        }

        protected abstract void onClientValidated();

        @Override
        public String getDescriptionName() {
            return "saisie_client_libre";
        }
    }

    /**
     * Tariff spinner over the active tariffs. The initial selection is the tariff matching the
     * current document's tariff id, read when the option is built.
     */
    public static abstract class OptionTarif extends OptionLine.Spinn<LMBTarifs> {

        public OptionTarif() {
            this(R.string.appliquer_le_tarif);
        }

        public OptionTarif(int libId) {
            super(R.color.purple, libId, LMBTarifs.getListTarifsActifs(), LMBTarifs.get(DocHolder.getInstance().getCurrentIdTarif()));
        }

        @Override
        public boolean mustBeDisplayed() {
            // Hidden unless special tariff management is on and more than one tariff is active;
            // with a single active tariff there is nothing to choose.
            return LMBTarifs.isGestionTarifSpecial(true) && LMBTarifs.getListTarifsActifs().size() > 1;
        }

        @Override
        public String getDescriptionName() {
            return "changer_tarif";
        }

        protected abstract void onTarifChanged();

        @Override
        protected void onItemSelected(LMBTarifs item) {
            // Logs the chosen tariff reference, writes its key onto the current document through
            // DocHolder, then lets the subclass reprice or refresh via onTarifChanged.
            Log_User.logSaisie(Log_User.Element.PANIER_FRAGMENT_OPTIONS_SPINNER_TARIFS_SELECTED, item.getRefTarif());
            DocHolder.getInstance().setIdTarif(item.getKeyValue());
            onTarifChanged();
        }
    }

    public static abstract class OptionSetWaiting extends OptionLine.Click {

        public OptionSetWaiting() {
            super(R.color.green_fonce, R.string.set_ticket_waiting, Log_User.Element.PANIER_FRAGMENT_OPTIONS_CLICK_METTRE_EN_ATTENTE);
        }

        @Override
        public void onClick(Activity activity) {
            // The request goes on if the vendeur may put sales on hold or if supervisor
            // intervention is enabled. In both cases askPermissionMiseEnAttente is still asked,
            // and the sale is put on hold only when it reports acceptance; otherwise a toast
            // refuses.
            if (isAllowed() || ActionAccess.getInstance().interventionSuperviseur()) {
                PermissionsManager.getInstance().askPermissionMiseEnAttente(activity, new PermissionsManager.OnPermissionAccepted() {
                    @Override
                    public void accepted(boolean accepted, LMBVendeur accreditedVendeur) {
                        if (accepted) {
                            mettreEnAttente(activity);
                        }
                    }
                });
            } else {
                RCToast.makeText(activity, CommonsCore.getResourceString(activity, R.string.autorisation_requise));
            }
        }

        private void mettreEnAttente(final Activity activity) {
            // The document is captured once, so the callbacks act on this instance even if
            // DocHolder changes before the check completes.
            final LMDocument document = DocHolder.getInstance().getCurrentDoc();
            //La mise en attente n'est possible que sans règlement présent
            DocumentUtils.CheckReglementProcess crp = new DocumentUtils.CheckReglementProcess(document, new DocumentUtils.CheckReglementProcess.ICheckReglement() {
                @Override
                public void onOkToGo() {
                    // The document tariff id (or the default one when there is no document) is
                    // read before the document is put on hold and cleared, then compared with the
                    // default id that the cleared slot falls back to. onTarifChanged receives true
                    // when they differ.
                    long idTarif = LMBTarifs.getDefautId();
                    if (document != null) {
                        idTarif = document.getIdTarif();
                    }
                    // The document is handed to the waiting state before the current slot is
                    // cleared. Example: a document on tariff 3 with default tariff 1 gives
                    // onTarifChanged(true); a document already on tariff 1 gives false.
                    DocHolder.getInstance().setWaiting(document);
                    DocHolder.getInstance().clearCurrentDoc();
                    onTarifChanged(idTarif != LMBTarifs.getDefautId());
                    RoverCashMessageService.getInstance().postInfo(activity.getString(R.string.in_attente));
                    LMBDisplayerManager.getInstance().postDefaultMessage();
                    onEndMettreEnAttente();
                }

                @Override
                public void onReglementPresent() {
                    // With a payment present the document stays current and only a warning popup
                    // is shown.
                    MessagePopupNice.show(activity, activity.getString(R.string.annuler_rembourser_reglement_waiting), activity.getString(R.string.warning));
                }
            });
            // The check does nothing until start is called; its outcome arrives through onOkToGo
            // or onReglementPresent.
            crp.start();
        }

        protected abstract void onEndMettreEnAttente();

        protected abstract void onTarifChanged(boolean hasChanged);

        @Override
        public boolean mustBeDisplayed() {
            // Shown only for an existing current document that is not a commande, and only when
            // the miseEnAttente feature is enabled.
            LMDocument doc = DocHolder.getInstance().getCurrentDoc();
            return doc != null && !doc.isCommande() &&
                    Fonctionnalites.vente.miseEnAttente.get();

        }

        @Override
        public boolean isAllowed() {
            return VendeurHolder.getInstance().getCurrent().canAdminMiseEnAttenteVente();
        }

        @Override
        public String getDescriptionName() {
            return "attente_ticket";
        }
    }

    /**
     * Entry that turns the basket into a quote (devis). It is shown only in tab mode, with devis
     * management access and the vendeur's quote right, and only when the current document is not
     * already a devis and has no related documents.
     */
    public static abstract class OptionTransformDevis extends OptionLine.Click {

        protected abstract void onDocTransform();

        protected abstract void setDocTypeDevis();

        public OptionTransformDevis() {
            super(R.color.red, R.string.transform_into_devis, Log_User.Element.PANIER_FRAGMENT_OPTIONS_CLICK_TRANSFORMER_EN_DEVIS);
        }

        @Override
        public void onClick(final Activity activity) {
            // Without a current document a new, empty LMBDevis becomes current.
            if(DocHolder.getInstance().isNull()) {
                DocHolder.getInstance().setCurrentDocument(new LMBDevis());
            } else {
                LMDocument doc = DocHolder.getInstance().getCurrentDoc();
                // The transformation reason is set before cancel so the cancelled document carries
                // it. The slot is cleared before the quote built from the cancelled document is
                // installed.
                doc.setData("id_vente_motif_abandon", LMBVentesMotifsAbandon.getIdMotifTransformation());
                doc.cancel();
                DocHolder.getInstance().clearCurrentDoc();
                DocHolder.getInstance().setCurrentDocument(LMBDevis.transformIntoDevis(doc));
            }
            // Runs in both branches, so the subclass always refreshes after the current document
            // is replaced.
            onDocTransform();
        }

        @Override
        public boolean mustBeDisplayed() {
            return CommonsCore.isTabMode()
                    && ActionAccess.getInstance().manageDevis()
                    && VendeurHolder.getCurrentVendeur().canAdminEnregistrerDevisClient()
                    && !DocHolder.getInstance().isDevis() && !DocHolder.getInstance().hasRelatedDocs();
        }

        @Override
        public String getDescriptionName() {
            return "transformer_devis";
        }
    }
}
