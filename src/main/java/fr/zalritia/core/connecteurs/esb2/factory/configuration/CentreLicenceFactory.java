/*
 * Stores a licence pairing from a configuration message and starts client matching with it. When
 * both uuid and licence_key are non-blank, update saves them in the two RoverCash variables and
 * launches an LMBMatchClientTask whose response is ignored; otherwise it does nothing. It returns
 * null in every case.
 */
package fr.zalritia.core.connecteurs.esb2.factory.configuration;

import fr.zalritia.core.GetResponse;
import fr.zalritia.core.account.LMBMatchClientTask;
import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.connecteurs.esb2.LMBMessageResult;
import fr.zalritia.core.connecteurs.esb2.factory.LMBFactory;
import fr.zalritia.core.utils.GetterUtil;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class CentreLicenceFactory implements LMBFactory {

    private static final String LICENCE_KEY = "licence_key";
    private static final String UUID = "uuid";

    @Override
    public LMBMessageResult update(JSONObject data) {
        String uuid = GetterUtil.getString(data, UUID);
        String licenceKey = GetterUtil.getString(data, LICENCE_KEY);

        // isNoneBlank requires both values to be non-null and not only whitespace, so a single
        // blank value skips every side effect below.
        if ( StringUtils.isNoneBlank(uuid, licenceKey) ) {
            RoverCashVariableInstance.ROVERCASH_EMAIL_CLIENT.set(uuid);
            RoverCashVariableInstance.ROVERCASH_MD5_MDP_CLIENT.set(licenceKey);
            new LMBMatchClientTask(uuid, licenceKey, new GetResponse<LMBMatchClientTask.ApiResult>() {
                @Override
                public void onResponse(LMBMatchClientTask.ApiResult result) {
                    // nothing
                }
            }).execute();
        }

        return null;
    }
}
