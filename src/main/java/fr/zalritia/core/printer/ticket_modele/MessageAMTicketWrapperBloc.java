/*
 * Appends a document's active print-message effects to the ticket. Rows come from the table named
 * by the document's getAMTableName, joined to the effect types and limited to the
 * IMPRESSION_MESSAGE type, the document's key and active rows. A row's params JSON may ask for the
 * message to be printed separately, which first adds a cut, the centre_profit logo, a centered
 * website line and a blank line. Then each object in its printer_message array is put into the
 * wrapper, in order. The block keeps no settings of its own.
 */
package fr.zalritia.core.printer.ticket_modele;

import android.content.Context;
import android.database.DatabaseUtils;

import fr.zalritia.core.R;
import fr.zalritia.core.config.variable.datas.InformationEnseigne;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.model.animationMarketing.AMEffetType;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.printer.JsonWrapperReader;
import fr.zalritia.core.printer.ticket_modele.param.LMBModelParam;
import fr.zalritia.core.printer.utils.ColLine;
import fr.zalritia.core.printer.wrappers.JsonWrapper;
import fr.zalritia.core.utils.GetterUtil;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageAMTicketWrapperBloc extends TicketWrapperBloc {

    /**
     * No parameters are read, matching the empty object returned by toJson.
     */
    @Override
    public void manageParams() {

    }

    @Override
    public BlocType getType() {
        return BlocType.MessageAM;
    }

    @Override
    public JSONObject toJson() {
        return new JSONObject();
    }

    @Override
    public JsonWrapper manageJSONWrapper(Context context, JsonWrapper jsonWrapper, LMDocument doc, LMBModelParam modeleParam) {
        String queryInfo = "SELECT amv.params FROM " + doc.getAMTableName() + " amv";
        queryInfo += " JOIN am_effets_types ame ON amv.id_am_effet_type = ame.id_am_effet_type";
        // The effect type reference is quoted as an SQL string literal through sqlEscapeString.
        queryInfo += " AND ame.ref_am_effet_type = " + DatabaseUtils.sqlEscapeString(AMEffetType.EFFETS.IMPRESSION_MESSAGE.name());
        queryInfo += " WHERE amv." + doc.getKeyName() + " = " + doc.getKeyValue();
        queryInfo += " AND amv.actif = 1";
        List<HashMap<String, Object>> result = QueryExecutor.rawSelect(queryInfo);
        JSONObject params;
        for (HashMap<String, Object> data : result) {
            params = GetterUtil.getJson(data.get("params"));
            JSONArray array = GetterUtil.getJsonArray(params, "printer_message");
            // The website string resource is chosen by the brand flag from InformationEnseigne.
            if(GetterUtil.getBoolean(params, "separer_message_du_ticket")) {
                jsonWrapper.addCut();
                jsonWrapper.addLogo(LogoTicketWrapperBloc.ImgSrc.centre_profit, "");
                if(InformationEnseigne.get().isBHVEnseigne()) {
                    jsonWrapper.addLine(new ColLine(context.getResources().getString(R.string.bhv_website), JsonWrapperReader.TextAlign.CENTER));
                } else {
                    jsonWrapper.addLine(new ColLine(context.getResources().getString(R.string.galeries_website), JsonWrapperReader.TextAlign.CENTER));
                }
                jsonWrapper.jumpLine();
            }
            for (int i = 0; i < array.length(); i++) {
                // An entry that is not a JSON object is logged and skipped, and the remaining
                // entries still print.
                try {
                    jsonWrapper.put(array.getJSONObject(i));
                } catch(JSONException e){
                    e.printStackTrace();
                }
            }
        }
        return jsonWrapper;
    }

}
