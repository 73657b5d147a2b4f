/*
 * Forwards a static notice that a Reglement was removed from an LMDocument to the controller
 * instance supplied by CoreInjector. The instance handler is empty here, so the call has no effect
 * unless the returned object overrides it.
 */
package fr.zalritia.core.model.payment;

import fr.zalritia.core.CoreInjector;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.payment.reglements.Reglement;

public class PartageNoteController {
    public static void OnReglementRemovedFromDocument(LMDocument document, Reglement reglement) {
        CoreInjector.get().getPartageNoteController().onReglementRemovedFromDocument(document, reglement);
    }

    public void onReglementRemovedFromDocument(LMDocument document, Reglement reglement) {

    }
}
