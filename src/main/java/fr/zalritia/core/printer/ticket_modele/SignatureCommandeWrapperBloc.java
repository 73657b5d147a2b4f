/*
 * Prints the customer signature block: a centred caption followed by the signature bitmap, with a
 * blank line before and after. It prints only when the document is an order and has an attached
 * signature; otherwise the wrapper is returned unchanged.
 */
package fr.zalritia.core.printer.ticket_modele;

import android.content.Context;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.R;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.printer.JsonWrapperReader;
import fr.zalritia.core.printer.ticket_modele.param.LMBModelParam;
import fr.zalritia.core.printer.utils.ColLine;
import fr.zalritia.core.printer.wrappers.JsonWrapper;

public class SignatureCommandeWrapperBloc extends TicketWrapperBloc {


    @Override
    public JsonWrapper manageJSONWrapper(Context context, JsonWrapper wrapper, LMDocument srcDocument, LMBModelParam modelParam) {
        boolean print = srcDocument.isCommande() && srcDocument.hasAttachedSignature();
        if (print){
            wrapper.jumpLine();
            wrapper.addLine(new ColLine(CommonsCore.getResourceString(context,R.string.signature_client), JsonWrapperReader.TextAlign.CENTER));
            wrapper.addBitmap(srcDocument.getAttachedSignature());
            wrapper.jumpLine();
        }

        return wrapper;
    }

    @Override
    public BlocType getType() {
        return BlocType.SignatureCommande;
    }
}
