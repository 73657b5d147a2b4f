/*
 * Turns connector JSON messages about payment types into stored ReglementType records. An update
 * saves the type at once, then warns if its reference is not one ReglementsTypes knows. It leaves
 * a Runnable on the result that stamps infos_supp with the handling time. A delete removes the row
 * by id_reglement_type.
 */
package fr.zalritia.core.connecteurs.esb2.factory.reglement;

import android.database.DatabaseUtils;

import fr.zalritia.core.connecteurs.esb2.LMBMessageResult;
import fr.zalritia.core.connecteurs.esb2.factory.LMBFactory;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.payment.ReglementType;
import fr.zalritia.core.model.payment.ReglementsTypes;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.core.utils.JsonUtils;
import fr.zalritia.tpe.utils.Utils;

import java.util.Date;

import org.json.JSONObject;

public class ReglementTypeFactory implements LMBFactory<ReglementType> {


    @Override
    public LMBMessageResult update(JSONObject object) {
        final ReglementType reglementType = new ReglementType();
        reglementType.setDatas(JsonUtils.jsonToMap(object));
        ReglementType.update(reglementType);

        // An unknown reference does not stop the update, since the type is already saved; it only
        // gets a warning.
        if(!checkRefReglementType(reglementType.getRefReglementType())){
            Log_Dev.reglement.w(ReglementTypeFactory.class, "update", "ref non reconnue : "+reglementType.getRefReglementType());
        }

        LMBMessageResult messageResult = new LMBMessageResult(LMBMessageResult.MessageResultType.INSERT_OR_UPDATE, reglementType);
        messageResult.setMessageTraited(new Runnable() {
            @Override
            public void run() {
                // Unlike the mode factory, only the update time is stored here, with no message
                // id.
                JSONObject infos_supp = new JSONObject();
                Utils.JSONUtils.put(infos_supp, "update", String.valueOf(new Date()));
                QueryExecutor.rawQuery("UPDATE reglements_types SET infos_supp = "
                        + DatabaseUtils.sqlEscapeString(infos_supp.toString())
                        + " WHERE id_reglement_type = " + reglementType.getKeyValue());
            }
        });
        return messageResult;
    }

    @Override
    public LMBMessageResult delete(JSONObject object) {
        ReglementType messageModel = new ReglementType();
        messageModel.setKeyValue(GetterUtil.getLong(object, "id_reglement_type"));
        ReglementType.delete(messageModel.getKeyValue());
        return new LMBMessageResult(LMBMessageResult.MessageResultType.DELETED, messageModel);
    }


    /**
     * A reference counts as known when ReglementsTypes.get returns non-null for it.
     */
    private static boolean checkRefReglementType(String ref){
        return ReglementsTypes.get(ref) != null;
    }
}
