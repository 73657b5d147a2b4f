/*
 * Defines the option lines offered for a quote (devis) in the basket options, each a clickable
 * line with the res_layout_option_devis_line layout and a white colour bar. Every option acts on
 * the document held by DocHolder at click time rather than one captured at creation. The accept,
 * generate-sale, generate-order and copy options cast that document to LMBDevis, so they need a
 * quote to be current. The generate and copy options replace the current document with their
 * result. Those four then call the subclass's refresh so the caller can redraw. The print, send
 * and linked-document options leave the document unchanged.
 */
package fr.zalritia.commons.activities.panier;

import android.app.Activity;

import fr.zalritia.commons.R;
import fr.zalritia.commons.popup.print.PrintTicketPopupActivity;
import fr.zalritia.commons.popup.ticket.PopupSendMailTicket;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.holder.DocHolder;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.document.LMBCommande;
import fr.zalritia.core.model.document.LMBDevis;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.model.licencesFonctionnalites.Fonctionnalites;
import fr.zalritia.core.model.utils.DocumentUtils;

public class DevisOptionsManager {

    protected Activity activity;


    /**
     * Opens the print popup for the current document; refresh is declared but not called by this
     * class.
     */
    public abstract static class OptionImprimerDevis extends OptionLine.Click {

        public OptionImprimerDevis() {
            super(android.R.color.white, R.string.print, Log_User.Element.PANIER_FRAGMENT_OPTIONS_DEVIS_CLICK_ACCEPTER_DEVIS);
        }

        @Override
        protected int getLineResLayoutId() {
            return R.layout.res_layout_option_devis_line;
        }

        @Override
        public void onClick(Activity activity) {
            PrintTicketPopupActivity.open(activity, DocHolder.getInstance().getCurrentDoc());
        }

        @Override
        public String getDescriptionName() {
            return "impression_devis";
        }

        protected abstract void refresh();
    }

    /**
     * Opens the mail popup for the current document; refresh is declared but not called here.
     */
    public abstract static class OptionEnvoyerDevis extends OptionLine.Click {

        public OptionEnvoyerDevis() {
            super(android.R.color.white, R.string.send_button, Log_User.Element.PANIER_FRAGMENT_OPTIONS_DEVIS_CLICK_ACCEPTER_DEVIS);
        }

        @Override
        protected int getLineResLayoutId() {
            return R.layout.res_layout_option_devis_line;
        }

        @Override
        public void onClick(Activity activity) {
            new PopupSendMailTicket(DocHolder.getInstance().getCurrentDoc(), false).show(activity);
        }

        @Override
        public String getDescriptionName() {
            return "envoi_devis";
        }

        protected abstract void refresh();
    }

    /**
     * Marks the quote accepted through DocumentUtils and keeps it as the current document.
     */
    public abstract static class OptionAccepterDevis extends OptionLine.Click {

        public OptionAccepterDevis() {
            super(android.R.color.white, R.string.ne_rien_faire_de_plus, Log_User.Element.PANIER_FRAGMENT_OPTIONS_DEVIS_CLICK_ACCEPTER_DEVIS);
        }

        @Override
        protected int getLineResLayoutId() {
            return R.layout.res_layout_option_devis_line;
        }

        @Override
        public void onClick(Activity activity) {
            DocumentUtils.acceptDevis((LMBDevis) DocHolder.getInstance().getCurrentDoc());
            // Called after the acceptance so the redraw sees the quote's new state.
            refresh();
        }

        @Override
        public String getDescriptionName() {
            return "rien_faire";
        }

        protected abstract void refresh();
    }


    /**
     * Accepts the quote and makes the resulting sale the current document.
     */
    public abstract static class OptionGenererVente extends OptionLine.Click {

        public OptionGenererVente() {
            super(android.R.color.white, R.string.generer_vente, Log_User.Element.PANIER_FRAGMENT_OPTIONS_DEVIS_CLICK_GENERER_VENTE);
        }

        @Override
        protected int getLineResLayoutId() {
            return R.layout.res_layout_option_devis_line;
        }

        @Override
        public void onClick(Activity activity) {
            LMBDevis devis = (LMBDevis) DocHolder.getInstance().getCurrentDoc();
            // The document is switched before refresh so the redraw shows the sale, not the quote.
            DocHolder.getInstance().setCurrentDocument(acceptDevisAndDoVente(devis));
            refresh();
        }

        /**
         * Overridable hook for producing the sale; by default it delegates to DocumentUtils.
         */
        protected LMBVente acceptDevisAndDoVente(LMBDevis devis) {
            return DocumentUtils.acceptDevisAndDoVente(devis);
        }

        @Override
        public String getDescriptionName() {
            return "generer_vente";
        }

        protected abstract void refresh();

    }


    /**
     * Accepts the quote and makes the resulting customer order the current document.
     */
    public abstract static class OptionGenererCommande extends OptionLine.Click {

        public OptionGenererCommande() {
            super(android.R.color.white, R.string.generer_commande_client, Log_User.Element.PANIER_FRAGMENT_OPTIONS_DEVIS_CLICK_GENERER_COMMANDE);
        }

        @Override
        protected int getLineResLayoutId() {
            return R.layout.res_layout_option_devis_line;
        }

        @Override
        public void onClick(Activity activity) {
            LMBDevis devis = (LMBDevis) DocHolder.getInstance().getCurrentDoc();
            DocHolder.getInstance().setCurrentDocument(DocumentUtils.acceptDevisAndDoCDC(devis));
            refresh();
        }

        @Override
        public boolean mustBeDisplayed() {
            // All four checks must pass: the config variable, the order feature licence and the
            // vendor's right, with a current document that is not already an LMBCommande. For
            // example, with the config and licence enabled but no vendor right, the line is
            // hidden.
            boolean canGenererCommande = RoverCashVariableInstance.ENREGISTRER_NOUVELLE_COMMANDES_CLIENTS.get();
            boolean isFonctionnalite = Fonctionnalites.documents.commande.get();
            boolean canIdminGererCommande = VendeurHolder.getCurrentVendeur().canAdminEnregistrerCommandeClient();
            boolean isCommande = DocHolder.getInstance().getCurrentDoc() instanceof LMBCommande;
            return canGenererCommande && isFonctionnalite && canIdminGererCommande && !isCommande;
        }

        @Override
        public String getDescriptionName() {
            return "generer_commande";
        }

        protected abstract void refresh();
    }

    /**
     * Leaves the document unchanged and hands the display to the subclass's afficherLiaisons.
     */
    public abstract static class OptionAfficherLiasonsDevis extends OptionLine.Click {

        public OptionAfficherLiasonsDevis() {
            super(android.R.color.white, R.string.documents_associes, Log_User.Element.PANIER_FRAGMENT_OPTIONS_DEVIS_CLICK_DOCUMENTS_ASSOCIES);
        }

        @Override
        protected int getLineResLayoutId() {
            return R.layout.res_layout_option_devis_line;
        }

        @Override
        public void onClick(Activity activity) {
            afficherLiaisons();
        }

        @Override
        public String getDescriptionName() {
            return "document_associés";
        }

        protected abstract void afficherLiaisons();
    }

    public abstract static class OptionCopierDevis extends OptionLine.Click {

        public OptionCopierDevis() {
            super(android.R.color.white, R.string.copier_ce_devis, Log_User.Element.PANIER_FRAGMENT_OPTIONS_DEVIS_CLICK_GENERER_COMMANDE);
        }

        @Override
        protected int getLineResLayoutId() {
            return R.layout.res_layout_option_devis_line;
        }

        @Override
        public void onClick(Activity activity) {
            // Builds a new quote from the current one and makes it current, so later edits apply
            // to the copy and not to the source quote.
            LMBDevis devis = LMBDevis.createDevisFrom((LMBDevis)DocHolder.getInstance().getCurrentDoc());
            DocHolder.getInstance().setCurrentDocument(devis);
            refresh();
        }


        @Override
        public String getDescriptionName() {
            return "dupliquer_devis";
        }

        protected abstract void refresh();
    }
}
