/*
 * Turns printer messages into PrinterModel records. update merges the incoming JSON with the local
 * row that has the same uuid, so pairing status, SDK parameters, preparation zones and a non-blank
 * local address survive. It starts matching for a new favourite printer and returns an
 * INSERT_OR_UPDATE result. delete defers its work into a Runnable attached to an OTHER result.
 */
package fr.zalritia.core.connecteurs.esb2.factory.configuration;

import android.database.DatabaseUtils;

import fr.zalritia.core.config.variable.instance.RoverCashVariableInstance;
import fr.zalritia.core.connecteurs.esb2.LMBMessageResult;
import fr.zalritia.core.connecteurs.esb2.factory.FactoryUtils;
import fr.zalritia.core.connecteurs.esb2.factory.LMBFactory;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.printer.PrinterModel;
import fr.zalritia.core.printer.utils.LMBPrinterUtils;
import fr.zalritia.core.utils.GetterUtil;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class PrinterFactory implements LMBFactory<PrinterModel> {

    public static final String EVT_PRINTER_FAVORI = "imprimante_fav";

    @Override
    public LMBMessageResult update(JSONObject json) {
        Log_Dev.printers.i(PrinterFactory.class, "update", ""+json);
        PrinterModel printerModel = new PrinterModel();
        String uuid_lm = GetterUtil.getString(json, printerModel.getUuidCol());
        printerModel.setDatas(FactoryUtils.jsonToMap(json));

        // config_setup_rc supplies sdk_params only for printers not yet stored, because an
        // existing row overwrites it just below.
        printerModel.setData("sdk_params", GetterUtil.getString(json, "config_setup_rc"));

        PrinterModel p = UIFront.get(PrinterModel.class, printerModel.getUuidCol() + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(uuid_lm)));
        if (p != null) {
            // These fields come from the local row, not the message, so a message never resets
            // pairing, SDK parameters or preparation zones of a known printer.
            printerModel.setData("statut_appairage", p.getDataAsInt("statut_appairage"));
            printerModel.setData("sdk_params", p.getDataAsString("sdk_params"));
            printerModel.setData("preparations_zones", p.getDataAsString("preparations_zones"));
            // A blank incoming address never replaces a non-blank local one. A non-blank incoming
            // address always wins.
            if (StringUtils.isNotBlank(p.getAddress()) && StringUtils.isBlank(printerModel.getAddress())) {
                printerModel.setData("adresse", p.getAddress());
                Log_Dev.printers.i(getClass(), "update", "Adresse vide sur LMB, on ne la prend pas en compte sur RC");
            }
        } else {
            // A printer seen for the first time starts with pairing status 0.
            printerModel.setData("statut_appairage", 0);
        }

        // Matching starts only for a printer that has no local row yet and that LMBPrinterUtils
        // reports as favourite.
        if (p == null && LMBPrinterUtils.isFavori(printerModel.getLmUuid())) {
            printerModel.launchMatchProcess();
        }

        // Runs after all merging, so it receives the final model, including any restored address.
        LMBPrinterUtils.updatePrinterModel(printerModel);

        return new LMBMessageResult(LMBMessageResult.MessageResultType.INSERT_OR_UPDATE, printerModel);
    }

    @Override
    public LMBMessageResult delete(JSONObject data) {
        Log_Dev.printers.i(PrinterFactory.class, "delete", ""+data);
        LMBMessageResult msg = new LMBMessageResult(LMBMessageResult.MessageResultType.OTHER, null);
        // Nothing is deleted when delete returns; the work happens only when the attached Runnable
        // is run. Any exception inside it is logged rather than thrown to the caller.
        msg.setMessageTraited(new Runnable() {
            @Override
            public void run() {
                try {
                    PrinterModel printerModel = new PrinterModel();
                    String uuidCol = printerModel.getUuidCol();
                    String uuid_lm = GetterUtil.getString(data, uuidCol);
                    // The printer is reset before its row is deleted. Afterwards, the
                    // favourite-printer setting is cleared only if it pointed at this uuid.
                    LMBPrinterUtils.reset(uuid_lm);
                    QueryExecutor.rawQuery("DELETE FROM peripheriques_imprimantes WHERE " + uuidCol + " = " + DatabaseUtils.sqlEscapeString(uuid_lm));
                    if (uuid_lm.equals(RoverCashVariableInstance.FAVORIS_PRINTER.get())) {
                        RoverCashVariableInstance.FAVORIS_PRINTER.set("");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log_Dev.printers.w(PrinterFactory.class, "delete", e.getMessage());
                }
            }
        });
        return msg;
    }


}
