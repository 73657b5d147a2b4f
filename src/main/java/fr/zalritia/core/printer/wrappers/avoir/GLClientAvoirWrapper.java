/*
 * Lays out a credit note in the GL style. The header has a centred large title, an issue date and
 * time line, and dashes. The extra info has the store name and, when an origin document exists, a
 * register code cut from its barcode, the ticket number and one line per distinct sale barcode
 * referenced by its return lines. The footer has two wrapped notices when a favourite printer is
 * set, then the validity message, a thank-you line, and the credit's barcode followed by the same
 * code as text.
 */
package fr.zalritia.core.printer.wrappers.avoir;

import android.content.Context;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.R;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.display.LMBDateDisplay;
import fr.zalritia.core.model.clients.LMBClientAvoir;
import fr.zalritia.core.model.document.LMBDocLineStandard;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.document.details.DetailsQte;
import fr.zalritia.core.printer.JsonWrapperReader;
import fr.zalritia.core.printer.ticket_modele.LogoTicketWrapperBloc;
import fr.zalritia.core.printer.utils.ColLine;
import fr.zalritia.core.printer.utils.LMBPrinterUtils;
import fr.zalritia.core.printer.wrappers.JsonWrapper;
import fr.zalritia.core.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

public class GLClientAvoirWrapper extends ClientAvoirWrapper {

	/**
	 * Package-private, so instances come from ClientAvoirWrapper.createAvoirWrapper.
	 */
	GLClientAvoirWrapper(LMBClientAvoir avoir, LMDocument documentOrigine) {
		super(avoir, documentOrigine);
	}

	@Override
	protected void addCompanyHeader(Context context) {
		jsonWrapper.addLogo(LogoTicketWrapperBloc.ImgSrc.centre_profit, "");
		jsonWrapper.jumpLine();
	}

	@Override
	protected void addAvoirHeader() {
		jsonWrapper.addLine(new ColLine(CommonsCore.getResourceString(context,R.string.avoir).toUpperCase(), JsonWrapperReader.TextAlign.CENTER, 100f), JsonWrapper.TextStyle.TAILLE2);
		jsonWrapper.jumpLine();
		jsonWrapper.addLine(new ColLine(CommonsCore.getResourceString(context, R.string.avoir_wrapper_galeries_emis_le, LMBDateDisplay.getDisplayableDateAndTime(avoir.getDateCreation(), false)), JsonWrapperReader.TextAlign.LEFT));
		jsonWrapper.jumpLine();
		jsonWrapper.addDashLines();
		jsonWrapper.jumpLine();
	}

	@Override
	protected void addInfosSupp() {
		jsonWrapper.jumpLine();

		jsonWrapper.addLine(new ColLine(CommonsCore.getResourceString(context,R.string.avoir_wrapper_galeries_magasin, mappingManager.getVariableValue(RoverCashVariableInstance.MAGASIN_NAME)), JsonWrapperReader.TextAlign.LEFT));

		if(documentOrigine != null) {
			String numTicket = documentOrigine.getCodeBarre();
			String caisse = null;
			// The register code is the first three characters of the origin barcode; for example,
			// "0421234" gives "042". A barcode shorter than three characters, or a null one,
			// leaves the code empty.
			if(numTicket != null && numTicket.length() > 2){
				caisse = numTicket.substring(0,3);
			}
			jsonWrapper.addLine(new ColLine(CommonsCore.getResourceString(context, R.string.document_wrapper_caisse, caisse == null ? "": caisse), JsonWrapperReader.TextAlign.LEFT));

			jsonWrapper.jumpLine();
			jsonWrapper.addLine(new ColLine(CommonsCore.getResourceString(context,R.string.avoir_wrapper_galeries_ticket_num, numTicket), JsonWrapperReader.TextAlign.LEFT));

			// On parcourt les lignes du retour pour en faire apparaître l'origine
			List documentLines = documentOrigine.getContentList();
			// Shared across all lines, so a sale barcode referenced by several return lines is
			// printed once, in first-seen order.
			List<String> codesBarresRetour = new ArrayList<>();
			// The raw content list is cast unchecked, so every element must be an
			// LMBDocLineStandard.
			for (LMBDocLineStandard ligne : (List<LMBDocLineStandard>) documentLines) {
				if(ligne.isRetour()){
					DetailsQte detailsQte = ligne.getDetailsQte();
					// Return lines without quantity details add nothing.
					if(detailsQte != null){
						for (String codesBarreVente : detailsQte.getListCodeBarreVente()) {
							if(!codesBarresRetour.contains(codesBarreVente)){
								codesBarresRetour.add(codesBarreVente);
								jsonWrapper.addLine(new ColLine(CommonsCore.getResourceString(context,R.string.avoir_wrapper_galeries_ticket_retourne, codesBarreVente), JsonWrapperReader.TextAlign.LEFT));
							}
						}
					}
				}
			}
		}
		// The dashed line is printed whether or not an origin document exists.
		jsonWrapper.addDashLines();
	}

	@Override
	protected void addFooter() {
		jsonWrapper.jumpLine();

		// Both notices are wrapped to the favourite printer's line length. Without a favourite
		// printer they are left out entirely, along with their trailing blank line.
		if (LMBPrinterUtils.getFavoriPrinter() != null) {
			for (String s : DisplayUtils.writeOnMultipleLines(CommonsCore.getResourceString(context, R.string.avoir_wrapper_galeries_conserver_document), LMBPrinterUtils.getFavoriPrinter().getLineLenght())) {
				jsonWrapper.addLine(new ColLine(s, JsonWrapperReader.TextAlign.LEFT));
			}

			jsonWrapper.jumpLine();
			for (String s : DisplayUtils.writeOnMultipleLines(CommonsCore.getResourceString(context, R.string.avoir_wrapper_galeries_avoir_utilisation), LMBPrinterUtils.getFavoriPrinter().getLineLenght())) {
				jsonWrapper.addLine(new ColLine(s, JsonWrapperReader.TextAlign.LEFT));
			}

			jsonWrapper.jumpLine();
		}
		// The single-argument ColLine sets no alignment here, unlike the left-aligned lines above.
		jsonWrapper.addLine(new ColLine(getMessageAvoirDureeValidite(context)));

		jsonWrapper.jumpLine();
		jsonWrapper.addLine(new ColLine(CommonsCore.getResourceString(context,R.string.avoir_wrapper_galeries_merci_fidelite)));

		jsonWrapper.jumpLine();
		// The barcode image is followed by the same code as plain text, so it can still be read if
		// the barcode is not.
		jsonWrapper.addBarCode(avoir.getCodeBarre());

		jsonWrapper.addLine(new ColLine(avoir.getCodeBarre()));
	}
}
