/*
 * Maps label printer messages to results. update wraps the message fields into an insert-or-update
 * model. delete looks up the stored printer by its escaped uuid_lm and returns it in a deleted
 * result. Both methods log the raw message first.
 */
package fr.zalritia.core.connecteurs.esb2.factory.configuration;

import android.database.DatabaseUtils;

import fr.zalritia.core.connecteurs.esb2.LMBMessageResult;
import fr.zalritia.core.connecteurs.esb2.factory.FactoryUtils;
import fr.zalritia.core.connecteurs.esb2.factory.LMBFactory;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.etiquettePrinter.EtiquettePrinterModel;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.utils.GetterUtil;

import org.json.JSONObject;

public class EtiquettePrinterFactory implements LMBFactory<EtiquettePrinterModel> {

    @Override
    public LMBMessageResult update(JSONObject data) {
        Log_Dev.imprimante_etiquette.i(getClass(), "update", data.toString());
        EtiquettePrinterModel printerModel = new EtiquettePrinterModel();
        printerModel.setDatas(FactoryUtils.jsonToMap(data));
        return new LMBMessageResult(LMBMessageResult.MessageResultType.INSERT_OR_UPDATE, printerModel);
    }

    @Override
    public LMBMessageResult delete(JSONObject data) {
        Log_Dev.imprimante_etiquette.i(getClass(), "delete", data.toString());
        String uuid_lm = DatabaseUtils.sqlEscapeString(GetterUtil.getString(data, "uuid_lm"));
        // The stored row is fetched, rather than a model built with only a key, so the deleted
        // result holds the whole printer record.
        EtiquettePrinterModel printerModel = UIFront.get(EtiquettePrinterModel.class, "uuid_lm = "+uuid_lm);
        return new LMBMessageResult(LMBMessageResult.MessageResultType.DELETED, printerModel);
    }
}
