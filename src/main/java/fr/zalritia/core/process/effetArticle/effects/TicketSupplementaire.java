/*
 * Article effect that, when a sale is validated, prints extra effect tickets for one sale line. It
 * builds one JSON ticket per unit of the line from the effect parameters plus client name,
 * barcode, validation date, label and personalisation data. The line's serial numbers are attached
 * in order where they exist. Each ticket is queued nombre_impressions times on the single printer
 * manager, then the response is reported as true.
 */
package fr.zalritia.core.process.effetArticle.effects;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import fr.zalritia.core.GetResponse;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.display.LMBDateDisplay;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.document.DocLineCarac;
import fr.zalritia.core.printer.RCSinglePrinterManager;
import fr.zalritia.core.printer.wrappers.TicketEffetWrapper;
import fr.zalritia.core.process.effetArticle.ArticleEffet;
import fr.zalritia.core.process.effetArticle.RefArticleEffet;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.tpe.utils.Utils;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TicketSupplementaire extends ArticleEffet implements EffectDatas.OnVenteValidation {

    public static final String NOMBRE_IMPRESSIONS = "nombre_impressions";

    private Params params;

    @Override
    public RefArticleEffet getRefEffet() {
        return RefArticleEffet.impression_ticket_supp;
    }

    @Override
    protected void doSerializeParams() {
        params = new Gson().fromJson(jsonParam, Params.class);
        if (params == null) {
            Log_Dev.effetArticle.w(getClass(), "doSerializeParams", "Params nulls");
            // Missing JSON falls back to one print per ticket.
            params = new Params();
            params.nb = 1;
        }
    }

    @Override
    public void onVenteValidation(EffectDatas.EffectLineData data, GetResponse<Boolean> response) {
        serializeParams();
        queueTickets(data, response);
    }

    private void queueTickets(EffectDatas.EffectLineData data, GetResponse<Boolean> response) {

        // Serial numbers recorded for this line, used in result order, one per ticket.
        List<HashMap<String, Object>> result = QueryExecutor.rawSelect("SELECT numero_serie FROM ventes_contenu_sn WHERE id_vente_contenu = "+data.line.getKeyValue());

        JSONObject originalJO = GetterUtil.getJson(jsonParam);
        Utils.JSONUtils.put(originalJO, "nom_client", data.doc.getClient()!=null?data.doc.getClient().getDisplayableName():"");
        Utils.JSONUtils.put(originalJO, "code_barre",data.doc.getCodeBarre());
        Utils.JSONUtils.put(originalJO, "date_validation",LMBDateDisplay.getDisplayableDate(data.doc.getValidationDate(), true));
        Utils.JSONUtils.put(originalJO, "lib", data.line.getLibelle());
        Utils.JSONUtils.put(originalJO, "codec_personnalisation", DocLineCarac.toJsonArray(data.line.getDocLineCaracs()));
        JSONArray jsonArray = new JSONArray();

        // One ticket per unit of the line
        int qte = data.line.getQuantity().intValue();
        // intValue drops any fraction, so 2.5 units give 2 tickets and a zero or negative quantity
        // gives none.
        for (int i = 0; i < qte; i++) {
            //PULL SN
            if(result.size()>i){
                Utils.JSONUtils.put(originalJO, "numero_serie", result.get(i).get("numero_serie"));
            } else if (originalJO != null) {
                originalJO.remove("numero_serie");
            }

            // A copy is stored so later serial changes to the shared object don't alter tickets
            // already added.
            Utils.JSONUtils.add(jsonArray, i, Utils.JSONUtils.copy(originalJO));
        }

        if (Log_Dev.effetArticle.d()) Log_Dev.effetArticle.d(TicketSupplementaire.class, "getParamsToPrint", "JSON object : " + GetterUtil.getString(originalJO));

        // Every ticket is queued nb times: 2 units with nb 3 give 6 prints, and nb 0 prints
        // nothing.
        for (int i = 0; i < jsonArray.length(); i++) {
            for (int j = 0; j < params.nb; j++) {
                RCSinglePrinterManager.Queue(new TicketEffetWrapper(Utils.JSONUtils.getJSONObject(jsonArray, i)));
            }
        }

        response.onResponse(true);
    }

    @Override
    protected boolean availableSCO() {
        return true;
    }

    private static class Params{
        @SerializedName(NOMBRE_IMPRESSIONS)
        int nb;
    }
}
