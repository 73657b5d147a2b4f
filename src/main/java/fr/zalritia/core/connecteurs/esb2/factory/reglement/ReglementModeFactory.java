/*
 * Turns connector JSON messages about payment modes into stored ReglementMode records and the
 * results returned to the caller. An update writes the mode at once, then leaves a Runnable on the
 * result that stamps the row's infos_supp and logs when its payment type or that type's reference
 * cannot be resolved. A delete removes the row by id at once.
 */
package fr.zalritia.core.connecteurs.esb2.factory.reglement;

import android.database.DatabaseUtils;

import fr.zalritia.core.connecteurs.esb2.LMBMessageResult;
import fr.zalritia.core.connecteurs.esb2.factory.LMBFactory;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.payment.ReglementMode;
import fr.zalritia.core.model.payment.ReglementType;
import fr.zalritia.core.model.payment.ReglementsTypes;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.core.utils.JsonUtils;
import fr.zalritia.tpe.utils.Utils;

import java.util.Date;

import org.json.JSONObject;

public class ReglementModeFactory implements LMBFactory<ReglementMode> {


    /**
     * Saves the mode before the result is built, so the Runnable always finds the row and the key
     * it needs.
     */
    @Override
    public LMBMessageResult update(final JSONObject object) {
        final ReglementMode reglementMode = new ReglementMode();
        reglementMode.setDatas(JsonUtils.jsonToMapPourConnecteur(object));
        ReglementMode.update(reglementMode);

        LMBMessageResult messageResult = new LMBMessageResult(LMBMessageResult.MessageResultType.INSERT_OR_UPDATE, reglementMode);
        messageResult.setMessageTraited(new Runnable() {
            @Override
            public void run() {
                // infos_supp keeps the time the message was handled and the message id, or -1 when
                // the JSON has no id_message. The text is escaped with sqlEscapeString because it
                // is JSON placed inside SQL.
                JSONObject infos_supp = new JSONObject();
                Utils.JSONUtils.put(infos_supp, "update", String.valueOf(new Date()));
                Utils.JSONUtils.put(infos_supp, "id_message", GetterUtil.getLong(object, "id_message", -1L));
                QueryExecutor.rawQuery("UPDATE reglements_modes SET infos_supp = "
                        + DatabaseUtils.sqlEscapeString(infos_supp.toString())
                        + " WHERE id_reglement_mode = " + reglementMode.getKeyValue());

                // Only warns and writes nothing: a missing type, or the AVOID_NPE value standing
                // for an unknown reference, still leaves the mode saved.
                ReglementType rt = reglementMode.getReglementType();
                if(rt == null){
                    Log_Dev.reglement.w(ReglementModeFactory.class, "update", "Type not available '" +reglementMode.getReglementTypeID()+ "'");
                } else if(reglementMode.getReglementTypes() == ReglementsTypes.AVOID_NPE){
                    Log_Dev.reglement.w(ReglementModeFactory.class, "update", "Ref_Type not available '" +rt.getRefReglementType()+ "'");
                }
            }
        });
        return messageResult;
    }

    /**
     * Builds a throwaway model that holds only the id, used for the local delete and carried in
     * the DELETED result.
     */
    @Override
    public LMBMessageResult delete(JSONObject object) {
        ReglementMode messageModel = new ReglementMode();
        messageModel.setKeyValue(GetterUtil.getLong(object, "id_reglement_mode"));
        ReglementMode.delete(messageModel.getKeyValue());
        return new LMBMessageResult(LMBMessageResult.MessageResultType.DELETED, messageModel);
    }
}
