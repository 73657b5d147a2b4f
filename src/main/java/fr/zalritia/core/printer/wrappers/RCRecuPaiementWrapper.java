/*
 * Builds a payment receipt for one settlement of a sales document. initJsonWrapper first reloads
 * the document by class and key, then writes header, title, ticket and settlement numbers,
 * validation date, optional register name, seller, client, amount and payment mode, version info,
 * a print counter and the company identity block, ending with cut and end. The print counter adds
 * indexImpression to the prints already recorded for the settlement's UUID. The receipt is typed
 * recu_paiement. Its id and UUID come from the document and its reference from the settlement's
 * barcode.
 */
package fr.zalritia.core.printer.wrappers;

import android.content.Context;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.R;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelectById;
import fr.zalritia.core.display.LMBDateDisplay;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.holder.TerminalCaisseHolder;
import fr.zalritia.core.model.LMBImpression;
import fr.zalritia.core.model.WithBarCode;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.clients.LMBClient;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.payment.reglements.Reglement;
import fr.zalritia.core.nf525.object.TicketInfosNF;
import fr.zalritia.core.printer.JsonWrapperReader;
import fr.zalritia.core.printer.ticket_modele.IdentiteEntrepriseTicketWrapperBloc;
import fr.zalritia.core.printer.utils.ColLine;
import fr.zalritia.core.profile.ProfileHolder;
import fr.zalritia.core.utils.GetterUtil;

import java.math.BigDecimal;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class RCRecuPaiementWrapper extends LMBWrapper {

    private LMDocument document;
    private Reglement reglement;
    /**
     * Offset added to the recorded print count when numbering this copy.
     */
    private int indexImpression;

    private final static int idVersion = 1;

    public RCRecuPaiementWrapper(LMDocument document, Reglement reglement, int indexImpression) {
        this.document = document;
        this.reglement = reglement;
        this.indexImpression = indexImpression;
    }

    @Override
    public String getRefDoc() {
        // The reference is the settlement's barcode, not the document's.
        return reglement.getCodeBarre();
    }

    @Override
    public void initJsonWrapper(Context context) {

        // Rereads the document so the receipt uses stored data; if the lookup returns null, the
        // instance given to the constructor is kept.
        LMDocument doc = (LMDocument) UIFront.getById(new LMBSimpleSelectById(document.getClass(), document.getKeyValue()));
        if (doc != null) {
            document = doc;
        }
        // The wrapper is keyed by the document's key and type string, so reloading first matters
        // only for the printed fields.
        jsonWrapper = new JsonWrapper(idVersion, document.getKeyValue(), document.getDocTypeString());
        jsonWrapper.jumpLine();
        addCompanyHeader(context);
        // Title is uppercased and printed centred in TAILLE2 style.
        jsonWrapper.addLine(new ColLine(CommonsCore.getResourceString(context, R.string.recu_wrapper_title).toUpperCase(), JsonWrapperReader.TextAlign.CENTER), JsonWrapper.TextStyle.TAILLE2);

        jsonWrapper.jumpLine();


        // Ticket and settlement numbers print only when the document implements WithBarCode;
        // otherwise both lines are skipped.
        if (document instanceof WithBarCode) {
            jsonWrapper.addLine(new ColLine(context.getResources().getString(R.string.document_wrapper_ticket, ((WithBarCode) document).getCodeBarreNumber()), JsonWrapperReader.TextAlign.LEFT));
            jsonWrapper.addLine(new ColLine(context.getResources().getString(R.string.recu_wrapper_number_rgm, reglement.getCodeBarre()), JsonWrapperReader.TextAlign.LEFT));
        }

        // The date is the document's "date_validation" field, not the settlement time.
        jsonWrapper.addLine(new ColLine(context.getResources().getString(R.string.document_wrapper_date, LMBDateDisplay.getDisplayableDateAndTime(document.getDataAsString("date_validation"))), JsonWrapperReader.TextAlign.LEFT));


        // The register line needs both a drawer on this terminal and the LMB profile being active.
        if (TerminalCaisseHolder.getInstance().hasTiroir() && ProfileHolder.isActiveProfileLMB()) {
            String caisse = CommonsCore.getResourceString(context, R.string.write_caisse) + " " + MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.CAISSE_LIBELLE);
            jsonWrapper.addLine(new ColLine(caisse, JsonWrapperReader.TextAlign.LEFT));
        }

        // getVendeur() is dereferenced directly, so the document must have a seller; accents are
        // stripped from the pseudo.
        jsonWrapper.addLine(new ColLine(context.getResources().getString(R.string.document_wrapper_vendeur, StringUtils.stripAccents(document.getVendeur().getDataAsString("pseudo"))), JsonWrapperReader.TextAlign.LEFT));

        Client client = document.getClient();
        // The client line is built even when client is null; only the id suffix needs a client,
        // e.g. "<client label> - <id label with key>".
        String clientStr = CommonsCore.getResourceString(context, R.string.document_wrapper_client, StringUtils.stripAccents(LMBClient.getDisplayableName(client)));
        if (client != null) {
            clientStr += " - " + CommonsCore.getResourceString(context, R.string.document_wrapper_id, GetterUtil.getString(client.getKeyValue()));
        }
        jsonWrapper.addLine(new ColLine(clientStr, JsonWrapperReader.TextAlign.LEFT));

        jsonWrapper.jumpLine();

        jsonWrapper.addDashLines();

        jsonWrapper.jumpLine();

        jsonWrapper.addLine(new ColLine(context.getResources().getString(R.string.recu_wrapper_montant, LMBPriceDisplay.getDisplayablePriceWithTextDevise(reglement.getAmount())), JsonWrapperReader.TextAlign.LEFT));
        // Payment mode label is uppercased; getLibelle() must not be null.
        jsonWrapper.addLine(new ColLine(CommonsCore.getResourceString(context, R.string.recu_wrapper_mode_reglement, reglement.getLibelle().toUpperCase()), JsonWrapperReader.TextAlign.LEFT));

        jsonWrapper.jumpLine();
        jsonWrapper.addDashLines();

        addNonValablePourEncaissement(context);
        jsonWrapper.jumpLine();

        jsonWrapper.addLine(new ColLine(TicketInfosNF.getInfoVersion(context), JsonWrapperReader.TextAlign.LEFT), JsonWrapper.PrintModes.MODE_TEXT, JsonWrapper.TextStyle.BOLD);
        // Prior prints are counted by the settlement's UUID, so each settlement of a document is
        // numbered on its own.
        int nbImpression = LMBImpression.getNbImpressionFor(reglement.getLmUuid());
        // With 2 recorded prints and indexImpression 0 this prints "Impression : 3"; with index 1
        // it prints 4.
        add("Impression : " + (nbImpression + indexImpression + 1));
        // The company identity block goes at the foot of the receipt, filled key by key from the
        // infos map and written into jsonWrapper by manageJSONWrapper.
        IdentiteEntrepriseTicketWrapperBloc.IdentiteEntrepriseHolderWrapper identiteEntrepriseHolder = new IdentiteEntrepriseTicketWrapperBloc.IdentiteEntrepriseHolderWrapper();
        HashMap<String, String> infosEntreprise = IdentiteEntrepriseTicketWrapperBloc.getInfosEntreprise();
        identiteEntrepriseHolder.companyName = GetterUtil.getString(infosEntreprise, "informations_entreprise_nom");
        identiteEntrepriseHolder.companySiret = GetterUtil.getString(infosEntreprise, "informations_entreprise_siret");
        identiteEntrepriseHolder.companyAddress = GetterUtil.getString(infosEntreprise, "informations_entreprise_text_adresse");
        identiteEntrepriseHolder.companyCP = GetterUtil.getString(infosEntreprise, "informations_entreprise_code_postal");
        identiteEntrepriseHolder.companyCity = GetterUtil.getString(infosEntreprise, "informations_entreprise_ville");
        identiteEntrepriseHolder.companyCountry = GetterUtil.getString(infosEntreprise, "informations_entreprise_pays");
        identiteEntrepriseHolder.companyEmail = GetterUtil.getString(infosEntreprise, "informations_entreprise_email");
        identiteEntrepriseHolder.companyPhone = GetterUtil.getString(infosEntreprise, "informations_entreprise_tel");
        identiteEntrepriseHolder.companyWebsite = GetterUtil.getString(infosEntreprise, "informations_entreprise_url");
        identiteEntrepriseHolder.companyTva = GetterUtil.getString(infosEntreprise, "informations_entreprise_tva_intra");
        identiteEntrepriseHolder.companyApe = GetterUtil.getString(infosEntreprise, "informations_entreprise_code_activite");
        identiteEntrepriseHolder.manageJSONWrapper(context, jsonWrapper);
        jsonWrapper.jumpLine();
        jsonWrapper.addCut();
        jsonWrapper.end();
    }

    /**
     * Removes line feeds so the text stays on one centred bold line, e.g. "A\nB" becomes "AB".
     */
    private void add(String s) {
        s = s.replaceAll("\n", "");
        jsonWrapper.addLine(new ColLine(s, JsonWrapperReader.TextAlign.CENTER, true), JsonWrapper.PrintModes.MODE_TEXT, JsonWrapper.TextStyle.BOLD);
    }

    /**
     * Under the demo profile every amount becomes zero; otherwise the value passes through
     * unchanged.
     */
    protected BigDecimal format(BigDecimal montant) {
        if (ProfileHolder.isActiveProfileDemo()) {
            return BigDecimal.ZERO;
        } else {
            return montant;
        }
    }

    @Override
    public WrapperType getTypeObjet() {
        return WrapperType.recu_paiement;
    }

    @Override
    public long getIdObjet() {
        // After initJsonWrapper runs, document refers to the reloaded instance if one was found.
        return document.getKeyValue();
    }

    @Override
    public String getUuidObjet() {
        return document.getLmUuid();
    }
}
