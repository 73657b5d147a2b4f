/*
 * Prints a receipt's loyalty section. When the document's client has a loyalty number, a
 * card-number line comes first. For LMBClient clients, the document's loyalty details then add
 * initial-balance, points-earned and final-balance lines. Points are truncated to whole numbers.
 * The initial balance is derived from the final balance and the points earned. The wrapper passed
 * in is appended to and returned, so calls can be chained with other blocs.
 */
package fr.zalritia.core.printer.ticket_modele;

import android.content.Context;

import fr.zalritia.core.R;
import fr.zalritia.core.model.clients.Client;
import fr.zalritia.core.model.clients.LMBClient;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.fidelity.fidelityDetails.DetailFidelite;
import fr.zalritia.core.printer.JsonWrapperReader;
import fr.zalritia.core.printer.ticket_modele.param.LMBModelParam;
import fr.zalritia.core.printer.utils.ColLine;
import fr.zalritia.core.printer.wrappers.JsonWrapper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class FideliteWrapperBloc extends TicketWrapperBloc {
    /**
     * Holds no settings, so its serialized form is an empty JSON object.
     */
    @Override
    public JSONObject toJson() {
        return new JSONObject();
    }

    @Override
    public BlocType getType() {
        return BlocType.Fidelite;
    }

    @Override
    public JsonWrapper manageJSONWrapper(Context ctx, JsonWrapper mWrapper, LMDocument doc, LMBModelParam param) {
        Client client = doc.getClient();
        // A missing client yields an empty number, which the blank check below skips, so no card
        // line is printed.
        String numFidelite = client != null ? client.getNum_fidelite() : "";
        if (StringUtils.isNotBlank(numFidelite)) {
            String carte = ctx.getString(R.string.document_wrapper_galeries_carte_fidelite, numFidelite);
            mWrapper.addLine(new ColLine(carte, JsonWrapperReader.TextAlign.LEFT, true));
        }
        // Balance lines are printed only for LMBClient clients; any other client gets at most the
        // card-number line.
        if (client instanceof LMBClient) {
            List<DetailFidelite> details = doc.getDetailsFidelite();
            if (details.size() > 0) {
                BigDecimal earnPoints = null;
                BigDecimal newSolde = null;
                for(DetailFidelite detail : details) {
                    if(detail instanceof DetailFidelite.LMBDetailFidelite){
                        DetailFidelite.LMBDetailFidelite lmbDetailFidelite = (DetailFidelite.LMBDetailFidelite) detail;
                        // setScale(0, RoundingMode.DOWN) truncates toward zero: 12.9 points prints
                        // as 12 and -3.7 as -3.
                        earnPoints = lmbDetailFidelite.getEarnPoints().setScale(0, RoundingMode.DOWN);
                        newSolde = lmbDetailFidelite.getNewSolde().setScale(0, RoundingMode.DOWN);
                    }else if(detail instanceof DetailFidelite.TierceDetailFidelite){
                        DetailFidelite.TierceDetailFidelite tierceDetailFidelite = (DetailFidelite.TierceDetailFidelite) detail;
                        earnPoints = tierceDetailFidelite.getEarnPoints().setScale(0, RoundingMode.DOWN);
                        newSolde = tierceDetailFidelite.getNewSolde().setScale(0, RoundingMode.DOWN);
                    }
                    if(earnPoints != null && newSolde != null){
                        // The balance before this document is the new balance minus the earned
                        // points: newSolde 150 and earnPoints 20 give oldSolde 130.
                        BigDecimal oldSolde = newSolde.add(earnPoints.negate());

                        String soldeInit = ctx.getString(R.string.solde_initial_val, oldSolde.toPlainString());
                        addLine(mWrapper, soldeInit);
                        String earPoints = ctx.getString(R.string.gain_de_points, earnPoints.toPlainString());
                        addLine(mWrapper, earPoints);
                        String soldeFinal = ctx.getString(R.string.solde_final_value, newSolde.toPlainString());
                        addLine(mWrapper, soldeFinal);
                    }
                }
            }
        }
        return mWrapper;
    }

    /**
     * Left-aligned line built with the two-argument ColLine constructor, unlike the card-number
     * line, which passes an extra true flag.
     */
    private void addLine(JsonWrapper wrapper, String value) {
        wrapper.addLine(new ColLine(value, JsonWrapperReader.TextAlign.LEFT));
    }

}
