/*
 * Replaces the parent's loyalty section for GLClient clients. Each loyalty detail of the document
 * prints the number of available vouchers and the points still needed for the next ones, followed
 * by a blank line. When the store information reports the BHV brand, the lines are centered and
 * use BHV-specific texts, with one extra line. Otherwise three left-aligned lines are used.
 * Documents whose client is not a GLClient leave the wrapper unchanged, and no card-number line is
 * printed here.
 */
package fr.zalritia.core.printer.ticket_modele;

import android.content.Context;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.R;
import fr.zalritia.core.config.variable.datas.InformationEnseigne;
import fr.zalritia.core.model.clients.GLClient;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.fidelity.fidelityDetails.DetailFidelite;
import fr.zalritia.core.printer.JsonWrapperReader;
import fr.zalritia.core.printer.ticket_modele.param.LMBModelParam;
import fr.zalritia.core.printer.utils.ColLine;
import fr.zalritia.core.printer.wrappers.JsonWrapper;

import java.math.BigDecimal;
import java.util.List;

public class FideliteWrapperBlocGL extends FideliteWrapperBloc {

    @Override
    public BlocType getType() {
        return BlocType.FideliteGL;
    }

    @Override
    public JsonWrapper manageJSONWrapper(Context ctx, JsonWrapper mWrapper, LMDocument doc, LMBModelParam param) {
        if (doc.getClient() instanceof GLClient) {
            List<DetailFidelite> details = doc.getDetailsFidelite();
            if (details.size() > 0) {
                for (DetailFidelite detail : details) {
                    JsonWrapperReader.TextAlign align = JsonWrapperReader.TextAlign.LEFT;
                    // Each detail is expected to be a GLDetailFidelite; the cast throws
                    // ClassCastException for any other kind.
                    int ba = ((DetailFidelite.GLDetailFidelite) detail).getAvailableBA();
                    BigDecimal nextBAPoints = ((DetailFidelite.GLDetailFidelite) detail).getRemainingPoints();
                    // BHV stores get four centered lines, including an introductory line that
                    // other stores never print.
                    if (InformationEnseigne.get().isBHVEnseigne()) {
                        align = JsonWrapperReader.TextAlign.CENTER;
                        addLine(mWrapper, ctx, align, R.string.document_wrapper_galeries_programme_fidelite_bhv);
                        addLine(mWrapper, ctx, align, R.string.document_wrapper_galeries_vos_achats_du_jour_declenchent);
                        addLine(mWrapper, ctx, align, R.string.document_wrapper_galeries_bons_dispos_bhv, String.valueOf(ba));
                        addLine(mWrapper, ctx, align, R.string.document_wrapper_galeries_prochains_bons_bhv, nextBAPoints.toPlainString());
                    } else {
                        addLine(mWrapper, ctx, align, R.string.document_wrapper_galeries_programme_fidelite);
                        addLine(mWrapper, ctx, align, R.string.document_wrapper_galeries_bons_dispos, String.valueOf(ba));
                        addLine(mWrapper, ctx, align, R.string.document_wrapper_galeries_prochains_bons, nextBAPoints.toPlainString());
                    }
                    // Separates each detail's block from the next one.
                    mWrapper.jumpLine();
                }
            }
        }
        return mWrapper;
    }

    /**
     * Resolves the string resource with optional format arguments through CommonsCore; calls
     * without a param pass an empty varargs array.
     */
    private void addLine(JsonWrapper wrapper, Context context, JsonWrapperReader.TextAlign align, int strId, String... param) {
        wrapper.addLine(new ColLine(CommonsCore.getResourceString(context, strId, param), align));
    }

}
