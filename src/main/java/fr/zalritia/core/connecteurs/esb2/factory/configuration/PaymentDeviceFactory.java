/*
 * Applies payment device messages to the devices held by RCTpe, keyed by uuid_lm. update first
 * fills missing tracking fields through convertFromLMB. It then either reloads the existing device
 * from that JSON and saves it, or builds and registers a new one. delete removes a device by uuid,
 * and init_monetique posts an init message to the important-message service. Every method returns
 * null.
 */
package fr.zalritia.core.connecteurs.esb2.factory.configuration;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import fr.zalritia.core.connecteurs.esb2.LMBMessageResult;
import fr.zalritia.core.connecteurs.esb2.factory.LMBFactory;
import fr.zalritia.core.internal.MSMasks;
import fr.zalritia.core.internal.RoverCashMessageImportantService;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.printer.PrinterModel;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.tpe.PaymentDevice;
import fr.zalritia.tpe.RCTpe;
import fr.zalritia.tpe.utils.Utils;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class PaymentDeviceFactory implements LMBFactory<PrinterModel> {

    public static final String EVT_PAYMENT_DEVICE_FAVORI = "terminal_paiement_fav";

    @Override
    public LMBMessageResult update(JSONObject edata) {
        String uuid_lm = GetterUtil.getString(edata, "uuid_lm");
        if (!StringUtils.isBlank(uuid_lm)) {
            // convertFromLMB changes edata in place and returns the same object, so data and edata
            // are one instance from here on.
            JSONObject data = convertFromLMB(edata);
            PaymentDevice paymentDevice = RCTpe.getByUUID(uuid_lm);
            if (paymentDevice != null) {
                Log_Dev.tpe.i(PaymentDeviceFactory.class, "update", paymentDevice.getName());
                paymentDevice.constructJSONObject(data);
                paymentDevice.save(false);
            } else {
                Log_Dev.tpe.i(PaymentDeviceFactory.class, "create", data.toString());
                // instanciate may return null, and in that case nothing is registered.
                paymentDevice = RCTpe.instanciate(data);
                if (paymentDevice != null) {
                    RCTpe.addPaymentDevice(paymentDevice, false);
                }
            }
        }

        return null;
    }

    @Override
    public LMBMessageResult delete(JSONObject data) {
        String identifiant = GetterUtil.getString(data, "uuid_lm");
        if (StringUtils.isBlank(identifiant)) {
            identifiant = GetterUtil.getString(data, "uuid_lm");
        }
        // A blank or missing uuid_lm ends delete without touching RCTpe.
        if (StringUtils.isBlank(identifiant)) {
            return null;
        }
        Log_Dev.tpe.i(PaymentDeviceFactory.class, "delete", identifiant);
        RCTpe.delete(identifiant, true);
        return null;
    }

    /**
     * Adds defaults only for absent keys: date_last_maj set to now via Utils.dateAndTimeFormatter,
     * source_last_maj set to "LMB", and id_user_last_maj set to an empty string. Values already
     * present are kept. uuid_lm is rewritten as the string read by GetterUtil. For example,
     * {"uuid_lm":"x"} gains three keys.
     */
    private static JSONObject convertFromLMB(JSONObject data) {
        if (data.has("uuid_lm")) {
            Utils.JSONUtils.put(data, "uuid_lm", GetterUtil.getString(data, "uuid_lm"));
        }
        if (!data.has("date_last_maj")) {
            Utils.JSONUtils.put(data, "date_last_maj", Utils.dateAndTimeFormatter.format(new Date()));
        }
        if (!data.has("source_last_maj")) {
            Utils.JSONUtils.put(data, "source_last_maj", "LMB");
        }
        if (!data.has("id_user_last_maj")) {
            Utils.JSONUtils.put(data, "id_user_last_maj", "");
        }

        return data;
    }

    /**
     * The uuid is sent as the message object with arg1 and arg2 set to -1. The handler's main
     * looper sets the thread the message is delivered on.
     */
    public LMBMessageResult init_monetique(JSONObject edata) {
        String uuid_lm = GetterUtil.getString(edata, "uuid_lm");
        // Message code 26 is handled by the important message service for the payment device init
        Message msg = Message.obtain(new Handler(Looper.getMainLooper()), MSMasks.INIT_MONETIC, -1, -1, uuid_lm);
        RoverCashMessageImportantService.getInstance().post(msg);
        return null;
    }
}
