/*
 * Article effect that, when a sale is validated, adds duplicate prints of the sale's document to
 * the shared document print queue. Each validation re-reads the JSON parameters. A document
 * already in the queue only has its count raised; otherwise it is queued with the duplicate count
 * and the quantity already printed given at construction. The response is then reported as true.
 */
package fr.zalritia.core.process.effetArticle.effects;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import fr.zalritia.core.GetResponse;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.printer.utils.DocQueueBuilder;
import fr.zalritia.core.process.effetArticle.ArticleEffet;
import fr.zalritia.core.process.effetArticle.RefArticleEffet;

public class TicketDuplicata extends ArticleEffet implements EffectDatas.OnVenteValidation {

    private Params params;
    /**
     * Only used when the document is not yet in the queue.
     */
    private final int qteAlreadyPrinted;

    public TicketDuplicata(int qteAlreadyPrinted) {
        this.qteAlreadyPrinted = qteAlreadyPrinted;
    }

    @Override
    public RefArticleEffet getRefEffet() {
        return RefArticleEffet.impression_ticket_duplicata;
    }

    @Override
    protected void doSerializeParams() {
        params = new Gson().fromJson(jsonParam, Params.class);
        // Missing JSON falls back to zero duplicates, so validation still succeeds but adds no
        // print.
        if (params == null) {
            Log_Dev.effetArticle.w(getClass(), "doSerializeParams", "Params nulls");
            params = new Params();
            params.nb = 0;
        }
    }

    @Override
    protected boolean availableSCO() {
        return true;
    }

    @Override
    public void onVenteValidation(EffectDatas.EffectLineData data, GetResponse<Boolean> response) {
        serializeParams();
        queueTickets(data, response);
    }


    private void queueTickets(EffectDatas.EffectLineData data, GetResponse<Boolean> response) {
        DocQueueBuilder bld = DocQueueBuilder.getInstance();

        // Document already queued: only add the duplicates to its print count
        if (bld.contains(data.doc)) {
            bld.addToPrint(data.doc, params.nb);
        } else {
            DocQueueBuilder.getInstance().queue(data.doc, params.nb, qteAlreadyPrinted);
        }

        response.onResponse(true);
    }

    private static class Params{
        @SerializedName("nombre_duplicatas")
        int nb;
    }
}
