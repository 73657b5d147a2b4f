/*
 * Prints five fixed lines of a payment-terminal ticket, all left-aligned: register reference,
 * cashier pseudo, store name, date and amount. The document argument is not used.
 */
package fr.zalritia.core.printer.ticket_modele;

import android.content.Context;

import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.printer.JsonWrapperReader;
import fr.zalritia.core.printer.ticket_modele.param.LMBModelParam;
import fr.zalritia.core.printer.utils.ColLine;
import fr.zalritia.core.printer.wrappers.JsonWrapper;
import fr.zalritia.core.printer.wrappers.TicketMonetiqueWrapper;

public class InformationsGlobalesLitteralesWrapperBloc extends TicketWrapperBloc {

    @Override
    public TicketWrapperBloc.BlocType getType() {
        return TicketWrapperBloc.BlocType.InformationsGlobalesLitterales;
    }

    @Override
    public JsonWrapper manageJSONWrapper(Context context, JsonWrapper jsonWrapper, LMDocument document, LMBModelParam modelParam) {
        // The model parameter must be a ModelParamTicketMonetique, or the cast throws
        // ClassCastException.
        TicketMonetiqueWrapper.ModelParamTicketMonetique paramTicketMonetique = (TicketMonetiqueWrapper.ModelParamTicketMonetique) modelParam;
        // Every field is printed in this order with no emptiness check, unlike the identity
        // blocks.
        jsonWrapper.addLine(new ColLine(paramTicketMonetique.refCaisse, JsonWrapperReader.TextAlign.LEFT));
        jsonWrapper.addLine(new ColLine(paramTicketMonetique.pseudoCaissier, JsonWrapperReader.TextAlign.LEFT));
        jsonWrapper.addLine(new ColLine(paramTicketMonetique.nomMagasin, JsonWrapperReader.TextAlign.LEFT));
        jsonWrapper.addLine(new ColLine(paramTicketMonetique.date, JsonWrapperReader.TextAlign.LEFT));
        jsonWrapper.addLine(new ColLine(paramTicketMonetique.montant, JsonWrapperReader.TextAlign.LEFT));
        return jsonWrapper;
    }
}
