/*
 * Adds one dashed separator line through addDashLines, whatever the document and model parameters;
 * it reads no settings of its own.
 */
package fr.zalritia.core.printer.ticket_modele;

import android.content.Context;

import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.printer.ticket_modele.param.LMBModelParam;
import fr.zalritia.core.printer.wrappers.JsonWrapper;

/**
 * Une ligne de tirets sur toute la largeur.
 */
public class SeparateurTicketWrapperBloc extends TicketWrapperBloc {

    @Override
    public BlocType getType() {
        return BlocType.Separateur;
    }

    @Override
    public JsonWrapper manageJSONWrapper(Context context, JsonWrapper wrapper, LMDocument document, LMBModelParam modelParam) {
        wrapper.addDashLines();
        return wrapper;
    }
}
