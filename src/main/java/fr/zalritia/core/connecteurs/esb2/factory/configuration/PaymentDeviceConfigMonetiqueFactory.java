/*
 * Keeps the monetique configurations held by RCTpe.ConfigMonetiqueManager in step with incoming
 * messages, keyed by uuid_lm. update changes an existing configuration in place, or instantiates
 * and adds a new one, and saves it in both cases. delete removes the configuration by uuid. Both
 * methods return null and do nothing when uuid_lm is blank.
 */
package fr.zalritia.core.connecteurs.esb2.factory.configuration;

import fr.zalritia.core.connecteurs.esb2.LMBMessageResult;
import fr.zalritia.core.connecteurs.esb2.factory.LMBFactory;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.printer.PrinterModel;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.tpe.ConfigMonetique;
import fr.zalritia.tpe.RCTpe;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class PaymentDeviceConfigMonetiqueFactory implements LMBFactory<PrinterModel> {

    @Override
    public LMBMessageResult update(JSONObject edata) {
        String uuid_lm = GetterUtil.getString(edata, "uuid_lm");
        if (!StringUtils.isBlank(uuid_lm)) {
            ConfigMonetique configMonetique = RCTpe.ConfigMonetiqueManager.getByUUID(uuid_lm);
            if (configMonetique != null) {
                Log_Dev.tpe.i(getClass(), "update", configMonetique.getName());
                // The existing object is updated from the raw message, so fields absent from the
                // message keep whatever update leaves them.
                configMonetique.update(edata);
                RCTpe.ConfigMonetiqueManager.save(configMonetique, false);
            } else {
                Log_Dev.tpe.i(getClass(), "create", edata.toString());
                configMonetique = RCTpe.ConfigMonetiqueManager.instanciate(edata);
                // When instanciate cannot build a configuration from the message, it returns null
                // and the message is dropped without adding or saving anything.
                if (configMonetique != null) {
                    RCTpe.ConfigMonetiqueManager.add(configMonetique);
                    RCTpe.ConfigMonetiqueManager.save(configMonetique, false);
                }
            }
        }

        return null;
    }

    @Override
    public LMBMessageResult delete(JSONObject edata) {
        String uuidLM = GetterUtil.getString(edata, "uuid_lm");
        if (!StringUtils.isBlank(uuidLM)) {
            Log_Dev.tpe.i(getClass(), "delete", uuidLM);
            RCTpe.ConfigMonetiqueManager.remove(uuidLM);
        }

        return null;
    }
}
