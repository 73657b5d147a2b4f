/*
 * Prints a document with the template given to the constructor, or with TicketModelManager's
 * default receipt template when that argument is null. The model parameters carry the inherited NF
 * ticket information and duplicate flag, so subclasses can change either step by overriding
 * getTicketModele or getModelParam.
 */
package fr.zalritia.core.printer.wrappers.document;

import androidx.annotation.Nullable;

import fr.zalritia.core.model.LMBImpression;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.nf525.object.TicketInfosNF;
import fr.zalritia.core.printer.ticket_modele.LMBImpressionTicketModele;
import fr.zalritia.core.printer.ticket_modele.TicketModelManager;
import fr.zalritia.core.printer.ticket_modele.param.InfoNfParam;
import fr.zalritia.core.printer.ticket_modele.param.LMBModelParam;

/**
 * Impression d'un document (vente, commande, facture) avec le modele donne, ou le modele de
 * ticket de caisse par defaut. Les blocs recoivent les informations NF du ticket.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class LMBDocumentWrapperNew extends DocumentWrapper {

    // May be null, and null selects the default template.
    protected LMBImpressionTicketModele lmbImpressionTicketModele;

    public LMBDocumentWrapperNew(LMDocument document, LMBImpression.TypeImpressions typeImpression, boolean toPrint, int index,
                                 @Nullable LMBImpressionTicketModele modele, TicketInfosNF.MotifDuplicataGetter motifDuplicataGetter) {
        super(document, typeImpression, toPrint, index, motifDuplicataGetter);
        this.lmbImpressionTicketModele = modele;
    }

    @Override
    protected LMBImpressionTicketModele getTicketModele() {
        // The template is chosen at each call, so a null field always resolves to the manager's
        // current default.
        if (lmbImpressionTicketModele != null) {
            return lmbImpressionTicketModele;
        }
        return TicketModelManager.getInstance().getTicketModele();
    }

    @Override
    protected LMBModelParam getModelParam() {
        // A new InfoNfParam is built at each call from ticketInfoNF and isDuplicata as they stand
        // at that moment.
        return new InfoNfParam(ticketInfoNF, isDuplicata);
    }
}
