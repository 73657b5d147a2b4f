/*
 * Prints the VAT summary without codes, and only on documents that are neither cancelling nor
 * cancelled.
 */
package fr.zalritia.core.printer.ticket_modele;

import android.content.Context;

import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.printer.ticket_modele.param.LMBModelParam;
import fr.zalritia.core.printer.wrappers.JsonWrapper;

public class GLTVATicketWrapperBloc extends TVATicketWrapperBloc {

	@Override
	public void manageParams() {
		// Ignores every block parameter and only turns off the code column of the summary.
		showCode = false;
	}

	@Override
	public JsonWrapper manageJSONWrapper(Context context, JsonWrapper jsonWrapper, LMDocument document, LMBModelParam modelParam) {
		this.modelParam = modelParam;
		initPolice();
		// A blank line follows the summary only when the summary itself is printed.
		if(document.printTva() && (!document.isCancelling() && !document.isCancelled())) {
			addTvaResumeLines(context, jsonWrapper, document);
			jsonWrapper.jumpLine();
		}
		return jsonWrapper;
	}

}
