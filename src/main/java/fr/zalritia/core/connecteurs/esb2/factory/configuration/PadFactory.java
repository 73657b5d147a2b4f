/*
 * Applies pad messages to PadMasterService, keyed by uuid_lm. Both methods log the raw payload,
 * ignore messages whose required fields are blank, and return null, so no result is handed back.
 */
package fr.zalritia.core.connecteurs.esb2.factory.configuration;

import fr.zalritia.core.clientServeur.services.PadMasterService;
import fr.zalritia.core.connecteurs.esb2.LMBMessageResult;
import fr.zalritia.core.connecteurs.esb2.factory.LMBFactory;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.tpe.utils.Utils;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class PadFactory implements LMBFactory {
    @Override
    public LMBMessageResult delete(JSONObject data) {
        Log_Dev.pad.i(getClass(), "delete", data.toString());
        String uuid_lm = Utils.JSONUtils.getString(data, "uuid_lm");
        if(StringUtils.isNotBlank(uuid_lm)){
            PadMasterService.getInstance().removePad(uuid_lm);
        }
        return null;
    }

    @Override
    public LMBMessageResult update(JSONObject data) {
        Log_Dev.pad.i(getClass(), "update", data.toString());
        String uuid_lm = Utils.JSONUtils.getString(data, "uuid_lm");
        String lib = Utils.JSONUtils.getString(data, "lib");
        // A rename needs both the uuid and a non-blank lib. If either is blank, the message is
        // dropped.
        if(StringUtils.isNotBlank(uuid_lm) && StringUtils.isNotBlank(lib)){
            PadMasterService.getInstance().updatePad(uuid_lm, lib);
        }
        return null;
    }
}
