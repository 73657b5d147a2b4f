package fr.zalritia.core.printer.wrappers.document;

import android.content.Context;

import fr.zalritia.core.model.LMBImpression;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.printer.ticket_modele.LMBImpressionTicketModele;
import fr.zalritia.core.printer.ticket_modele.TicketModelManager;
import fr.zalritia.core.printer.ticket_modele.param.LMBModelParam;

/**
 * Ticket d'un document mis en attente (ticket de transfert) : imprime avec le modele "en
 * attente", sans informations NF ni tracage, puisque la vente n'est pas encore validee.
 */
public class LMBDocumentEnAttenteWrapperNew extends LMBDocumentWrapperNew {

    public LMBDocumentEnAttenteWrapperNew(LMDocument document, LMBImpression.TypeImpressions typeImpression, boolean toPrint, int index) {
        super(document, typeImpression, toPrint, index, null, null);
    }

    @Override
    protected LMBImpressionTicketModele getTicketModele() {
        return TicketModelManager.getInstance().getTicketEnAttenteModel();
    }

    @Override
    public void initNF(Context context, boolean isElectronique) {
    }

    @Override
    public void tracerNF() {
    }

    @Override
    protected LMBModelParam getModelParam() {
        return null;
    }
}
