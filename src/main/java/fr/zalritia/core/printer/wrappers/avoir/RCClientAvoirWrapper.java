/*
 * Lays out a printed credit-note ticket by overriding the header, supplementary-info and footer
 * steps of ClientAvoirWrapper, each appending lines to the inherited jsonWrapper with the
 * inherited context. The header prints the title, a duplicate notice, the issue date, a register
 * and cashier line, the expiry date and any origin ticket. The footer prints the barcode, a
 * configured note and the company identity.
 */
package fr.zalritia.core.printer.wrappers.avoir;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.R;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.display.LMBDateDisplay;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.model.LMBImpression;
import fr.zalritia.core.model.clients.LMBClientAvoir;
import fr.zalritia.core.model.codeBarre.LMBCodeBarreIndex;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.printer.JsonWrapperReader;
import fr.zalritia.core.printer.ticket_modele.IdentiteEntrepriseTicketWrapperBloc;
import fr.zalritia.core.printer.utils.ColLine;
import fr.zalritia.core.printer.wrappers.JsonWrapper;

import org.apache.commons.lang3.StringUtils;

public class RCClientAvoirWrapper extends ClientAvoirWrapper {

    RCClientAvoirWrapper(LMBClientAvoir avoir, LMDocument documentOrigine) {
        super(avoir, documentOrigine);
    }

    @Override
    protected void addAvoirHeader() {
        jsonWrapper.addLine(new ColLine(CommonsCore.getResourceString(context, R.string.avoir).toUpperCase(), JsonWrapperReader.TextAlign.CENTER, 100f), JsonWrapper.TextStyle.TAILLE2);
        jsonWrapper.jumpLine();
        // Counts earlier prints of this credit note; with 2 earlier prints the duplicate line
        // shows number 3, while a first print (count 0) shows no duplicate line.
        int printCount = LMBImpression.getNbImpressionFor(avoir.getLmUuid());
        if(printCount>0){
            jsonWrapper.addLine(new ColLine(CommonsCore.getResourceString(context, R.string.duplicata_nb_impression, printCount + 1).toUpperCase(), JsonWrapperReader.TextAlign.CENTER, 100f));
            jsonWrapper.jumpLine();
        }

        jsonWrapper.addLine(new ColLine(CommonsCore.getResourceString(context, R.string.avoir_wrapper_emis_le, LMBDateDisplay.getDisplayableDateAndTime(avoir.getDateCreation(), false)), JsonWrapperReader.TextAlign.LEFT));

        StringBuilder caissierAndSaleStarring = new StringBuilder();
        final String caisse_ref_interne = MappingManager.getInstance().getVariableValue(RoverCashVariableInstance.CAISSE_REF_INTERNE);
        // The register reference is left out when it is null, empty or the literal text "null".
        if (caisse_ref_interne != null && !caisse_ref_interne.isEmpty() && !caisse_ref_interne.equals("null")) {
            caissierAndSaleStarring.append(CommonsCore.getResourceString(context, R.string.document_wrapper_caisse_space, caisse_ref_interne));
        }
        // The separating space is added only when a register part precedes the cashier part.
        if (caissierAndSaleStarring.length() > 0) caissierAndSaleStarring.append(" ");
        // Reads the current seller's "pseudo" field and strips its accents before printing it.
        caissierAndSaleStarring.append(context.getResources().getString(R.string.document_wrapper_caissier, StringUtils.stripAccents(VendeurHolder.getCurrentVendeur().getDataAsString("pseudo"))));
        jsonWrapper.addLine(new ColLine(caissierAndSaleStarring.toString(), JsonWrapperReader.TextAlign.LEFT));
        jsonWrapper.jumpLine();
        String expiration = avoir.getDateExpirationAsString();
        // An empty expiration string prints no validity line.
        if(!expiration.isEmpty()){
            jsonWrapper.addLine(new ColLine(CommonsCore.getResourceString(context, R.string.avoir_valable_wrapper, LMBDateDisplay.getDisplayableDate(expiration)), JsonWrapperReader.TextAlign.LEFT));
        }


        // The origin document is optional; the linked-ticket line and its dashed separator appear
        // only when it exists and has a non-blank barcode.
        if(documentOrigine!=null) {
            String originCodeBarre = documentOrigine.getCodeBarre();
            if (StringUtils.isNotBlank(originCodeBarre)) {
                jsonWrapper.addLine(new ColLine(CommonsCore.getResourceString(context, R.string.document_wrapper_ticket_associe, LMBCodeBarreIndex.getCodeBarreNumber(originCodeBarre)), JsonWrapperReader.TextAlign.LEFT));
                jsonWrapper.addDashLines();
                jsonWrapper.jumpLine();
            }
        }
    }

    @Override
    protected void addInfosSupp(){

    }

    @Override
    protected void addFooter(){
        jsonWrapper.jumpLine();
        // The same barcode is printed as an image, then as readable text below it.
        jsonWrapper.addBarCode(avoir.getCodeBarre());
        jsonWrapper.addLine(new ColLine(avoir.getCodeBarre()));
        jsonWrapper.jumpLine();
        String mentionVAP = mappingManager.getVariableValue(RoverCashVariableInstance.AVOIR_NOTE);
        // The configured note is printed only when its value is non-empty.
        if(mentionVAP.length()>0){
            jsonWrapper.addLine(new ColLine(mentionVAP));
        }
        jsonWrapper.jumpLine();
        // The company identity block, taken from the profit-centre source, closes the ticket.
        addInfosEntreprise(context, IdentiteEntrepriseTicketWrapperBloc.Source.centre_profit);
    }
}
