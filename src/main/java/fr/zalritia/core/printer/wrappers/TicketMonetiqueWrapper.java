/*
 * Wraps the text of a card-payment receipt so it can be printed. When the GL template is active
 * and both a ticket model and an amount are set, it builds labelled register, seller, store, date
 * and amount strings plus a dash-joined reference. It hands these to the model to fill the JSON
 * wrapper, then adds a cut and ends it. Otherwise it appends date, register and seller lines to
 * the raw text and leaves the layout to the plain string wrapper. The constructor only stores
 * values, and all reading of mapping variables and the current seller happens in initJsonWrapper.
 */
package fr.zalritia.core.printer.wrappers;

import android.content.Context;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.R;
import fr.zalritia.core.appTemplate.ApplicationTemplate;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.display.LMBDateDisplay;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.core.model.caracteristique.MagasinCarac;
import fr.zalritia.core.printer.ticket_modele.LMBImpressionTicketModele;
import fr.zalritia.core.printer.ticket_modele.param.LMBModelParam;
import fr.zalritia.tpe.CardType;
import fr.zalritia.tpe.Currency;
import fr.zalritia.tpe.PaymentDevice;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class TicketMonetiqueWrapper extends LMBStringWrapper {

    private LMBImpressionTicketModele modele;
    /**
     * Amount in the form PaymentDevice.montantFromMontantC3 converts with the currency. When it is
     * null, initJsonWrapper takes the plain-text branch.
     */
    private Long montant;
    private Currency currency;
    private CardType cardType;
    /**
     * Used only in the GL branch, where it is passed unchanged to the model parameters.
     */
    private int sizeQRCode;

    public TicketMonetiqueWrapper(LMBImpressionTicketModele modele, String toPrint, Long montant, Currency currency, CardType cardType, int sizeQRCode) {
        super(toPrint);
        this.modele = modele;
        this.montant = montant;
        this.currency = currency;
        this.cardType = cardType;
        this.sizeQRCode = sizeQRCode;
    }

    @Override
    public void initJsonWrapper(Context context) {
        // The model path needs all three conditions. Without a model or an amount there is nothing
        // to convert or fill, so the text branch is used instead.
        if (ApplicationTemplate.isGL() && modele != null && montant != null) {
            MappingManager mappingManager = MappingManager.getInstance();
            String caisse = mappingManager.getVariableValue(RoverCashVariableInstance.CAISSE_REF_INTERNE);

            String codeCaisse = CommonsCore.getResourceString(context, R.string.document_wrapper_caisse, caisse);
            LMBVendeur currentVendeur = VendeurHolder.getCurrentVendeur();
            // When no seller is logged in, the seller label is an empty string rather than a
            // resource text with an empty pseudo.
            String vendeur = currentVendeur != null ? CommonsCore.getResourceString(context, R.string.document_wrapper_galeries_vendeur, currentVendeur.getPseudo()) : "";
            String magasin = CommonsCore.getResourceString(context,R.string.avoir_wrapper_galeries_magasin, mappingManager.getVariableValue(RoverCashVariableInstance.MAGASIN_NAME));
            Date date = new Date();
            String dateString = LMBDateDisplay.getDisplayableDate(date, false);
            String heureString = LMBDateDisplay.getDisplayableTime(date, false);
            // dateString is replaced by the full labelled line, with date, a space, the time and a
            // trailing newline. This labelled form, not the raw date, goes both into the
            // parameters and into ticketUnique.
            dateString = CommonsCore.getResourceString(context, R.string.document_wrapper_date_GL, dateString + " " + heureString) + "\n";
            String montantC1String = CommonsCore.getResourceString(context, R.string.recu_wrapper_montant, LMBPriceDisplay.getDisplayablePriceWithDevise(PaymentDevice.montantFromMontantC3(montant, currency)));

            String refCylande = MagasinCarac.getRefCylande();
            String montantC3String = String.valueOf(montant);
            // cardType must be non-null here. Spaces in its label become dashes so the label stays
            // one dash-separated token; for example, "Carte bancaire" becomes "Carte-bancaire".
            String sourceCardType = cardType.getLibelle(context).replaceAll(" ","-");
            // Joined with dashes: store reference, labelled register text, labelled date line,
            // time, raw amount and card label. It becomes the qrCode parameter.
            String ticketUnique = refCylande + "-" + codeCaisse + "-" + dateString + "-" + heureString + "-" + montantC3String + "-" + sourceCardType;

            ModelParamTicketMonetique modelParamService = new ModelParamTicketMonetique(toPrint, codeCaisse, vendeur, magasin, dateString, montantC1String, ticketUnique, sizeQRCode);

            // The model writes into the inherited jsonWrapper. The cut and end must follow it, so
            // they close what the model produced.
            modele.generateWrapper(context, jsonWrapper, null, modelParamService);
            jsonWrapper.addCut();
            jsonWrapper.end();
        } else {
            // Fallback path: the receipt text is extended in place, starting with the current date
            // and time between newlines.
            toPrint += "\n" + LMBDateFormatters.getFrenchDateAndTimeFormatter(false).format(new Date()) + "\n";
            String caisse = MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.CAISSE_REF_INTERNE);
            LMBVendeur currentVendeur = VendeurHolder.getCurrentVendeur();
            if (StringUtils.isNotBlank(caisse)) {
                // The " - " separator is added only when a seller line will follow it on the same
                // line.
                toPrint = toPrint + context.getResources().getString(R.string.document_wrapper_caisse, caisse) + (currentVendeur != null ? " - " : "");
            }
            if (currentVendeur != null) {
                toPrint = toPrint + context.getResources().getString(R.string.document_wrapper_galeries_vendeur, currentVendeur.getPseudo());
            }
            // The parent renders toPrint as it stands now, so all the appends above must happen
            // before this call.
            super.initJsonWrapper(context);
        }

    }

    @Override
    public WrapperType getTypeObjet() {
        return WrapperType.ticket_monetique;
    }

    /**
     * Carries the values handed to the ticket model in the GL branch. The constructor is private,
     * so only the enclosing wrapper creates instances.
     */
    public class ModelParamTicketMonetique extends LMBModelParam {

        public String ticket;
        public String refCaisse;
        public String pseudoCaissier;
        public String nomMagasin;
        public String date;
        public String montant;
        public String qrCode;
        public int sizeQRCode;

        private ModelParamTicketMonetique(String ticket, String refCaisse, String pseudoCaissier, String nomMagasin, String date, String montant, String qrCode, int sizeQRCode) {
            this.ticket = ticket;
            this.refCaisse = refCaisse;
            this.pseudoCaissier = pseudoCaissier;
            this.nomMagasin = nomMagasin;
            this.date = date;
            this.montant = montant;
            this.qrCode = qrCode;
            this.sizeQRCode = sizeQRCode;
        }
    }

}
