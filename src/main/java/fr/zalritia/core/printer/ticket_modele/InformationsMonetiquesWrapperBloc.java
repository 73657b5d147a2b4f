/*
 * Copies the receipt text of a payment terminal onto the ticket, one left-aligned line per text
 * line. The text comes from the ticket field of the model parameter. A failure while adding one
 * line is logged and does not stop the lines after it.
 */
package fr.zalritia.core.printer.ticket_modele;

import android.content.Context;

import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.printer.JsonWrapperReader;
import fr.zalritia.core.printer.ticket_modele.param.LMBModelParam;
import fr.zalritia.core.printer.utils.ColLine;
import fr.zalritia.core.printer.wrappers.JsonWrapper;
import fr.zalritia.core.printer.wrappers.LMBStringWrapper;
import fr.zalritia.core.printer.wrappers.TicketMonetiqueWrapper;

import java.util.concurrent.atomic.AtomicReference;

public class InformationsMonetiquesWrapperBloc extends TicketWrapperBloc {

    @Override
    public TicketWrapperBloc.BlocType getType() {
        return TicketWrapperBloc.BlocType.InformationsMonetiques;
    }

    @Override
    public JsonWrapper manageJSONWrapper(Context context, JsonWrapper jsonWrapper, LMDocument document, LMBModelParam modelParam) {
        // The model parameter must be a ModelParamTicketMonetique, or the cast throws
        // ClassCastException.
        TicketMonetiqueWrapper.ModelParamTicketMonetique paramTicketMonetique = (TicketMonetiqueWrapper.ModelParamTicketMonetique) modelParam;

        AtomicReference<String> initializedTicket = new AtomicReference<>("");
        // The empty initial value is replaced at once by the ticket text, which the split below
        // reads.
        initializedTicket.set(paramTicketMonetique.ticket);
        // Splitting on "\n" keeps any "\r" at the end of a line, and String.split drops trailing
        // empty strings, so "A\nB\n\n" gives two lines.
        String[] lines = (initializedTicket.get()).split("\n");
        for (String line : lines) {
            // The try sits inside the loop, so a NullPointerException on one line is logged as a
            // warning and the next lines are still added.
            try {
                jsonWrapper.addLine(new ColLine(line, JsonWrapperReader.TextAlign.LEFT));
            } catch (NullPointerException nPE) {
                Log_Dev.general.w(LMBStringWrapper.class, "initJsonWrapper", nPE.getMessage());
            }
        }

        return jsonWrapper;
    }
}
