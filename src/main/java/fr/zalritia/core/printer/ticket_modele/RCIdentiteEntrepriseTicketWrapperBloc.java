/*
 * Company identity block for RC tickets. After the parent's company details, the inherited holder
 * appends its own output. For orders, a blank line plus the label_doc_provisoire and
 * non_valable_encaissement strings follow the document details.
 */
package fr.zalritia.core.printer.ticket_modele;

import android.content.Context;

import fr.zalritia.core.R;
import fr.zalritia.core.model.document.LMBCommande;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.printer.utils.ColLine;
import fr.zalritia.core.printer.wrappers.JsonWrapper;

public class RCIdentiteEntrepriseTicketWrapperBloc extends IdentiteEntrepriseTicketWrapperBloc {

    @Override
    protected void addInfosEntreprise(Context context, JsonWrapper jsonWrapper) {
        super.addInfosEntreprise(context, jsonWrapper);
        // Runs after the parent call, so the holder's lines print below the standard company
        // details.
        holder.manageJSONWrapper(context, jsonWrapper);
    }

    @Override
    protected void addInfosDocument(Context context, LMDocument doc, JsonWrapper jsonWrapper) {
        super.addInfosDocument(context, doc, jsonWrapper);
        if (doc instanceof LMBCommande) {
            jsonWrapper.jumpLine();
            ColLine colLines = new ColLine(context.getResources().getString(R.string.label_doc_provisoire));
            jsonWrapper.addLine(colLines);
            colLines = new ColLine(context.getResources().getString(R.string.non_valable_encaissement));
            jsonWrapper.addLine(colLines);
        }
    }
}
