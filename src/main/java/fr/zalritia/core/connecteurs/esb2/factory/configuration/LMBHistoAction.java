/*
 * Turns a history event action message into an insert-or-update result whose model holds the
 * fields mapped by FactoryUtils.jsonToMap, leaving the write itself to the caller.
 */
package fr.zalritia.core.connecteurs.esb2.factory.configuration;

import fr.zalritia.core.connecteurs.esb2.LMBMessageResult;
import fr.zalritia.core.connecteurs.esb2.factory.FactoryUtils;
import fr.zalritia.core.connecteurs.esb2.factory.LMBFactory;
import fr.zalritia.core.model.LMBHistoEventAction;

import org.json.JSONObject;

public class LMBHistoAction implements LMBFactory<LMBHistoEventAction> {

    @Override
    public LMBMessageResult update(JSONObject data) {
        LMBHistoEventAction action = new LMBHistoEventAction();
        action.setDatas(FactoryUtils.jsonToMap(data));
        return new LMBMessageResult(LMBMessageResult.MessageResultType.INSERT_OR_UPDATE, action);
    }
}
