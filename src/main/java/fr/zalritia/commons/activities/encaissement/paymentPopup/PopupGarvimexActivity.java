package fr.zalritia.commons.activities.encaissement.paymentPopup;

import android.app.Activity;
import android.content.Intent;

import fr.zalritia.core.logger.Log_User;
import fr.zalritia.core.model.payment.ReglementMode;
import fr.zalritia.core.model.payment.reglements.Reglement;
import fr.zalritia.core.model.payment.reglements.ReglementCashLess;
import fr.zalritia.core.device.RCPaymentDevice;
import fr.zalritia.tpe.garvimex.GarviMexDevice;
import fr.zalritia.tpe.operationResult.OperationResult;

import java.math.BigDecimal;

import org.json.JSONObject;

import fr.zalritia.core.model.LMBDevise;

/**
 * Payment with the cashless card reader: the amount is debited from the client's card and added
 * as a cashless payment.
 */
public class PopupGarvimexActivity extends PopupPayDeviceActivity {

    public static void open(Activity activity, ReglementMode reglementMode, BigDecimal toPay) {
        Intent intent = createIntent(activity, PopupGarvimexActivity.class, reglementMode, toPay);
        PopupPayDeviceActivity.open(activity, intent, toPay, new RCPaymentDevice(new GarviMexDevice()));
    }

    @Override
    protected Log_User.Element getElementOnClickValidate() {
        return Log_User.Element.POPUP_PAYMENT_GARVIMEX_CLICK_VALIDER;
    }

    @Override
    protected Reglement createReglement(OperationResult result, BigDecimal amount) {
        // The cashless payment is built from its JSON form; only the amounts are known here.
        ReglementCashLess reglement = new ReglementCashLess(reglementMode, new JSONObject());
        reglement.setAmount(amount);
        reglement.setAmountDevise(amount);
        reglement.setDevise(LMBDevise.getCurrentDevise());
        if (result.getNumeroCarte() != null) {
            reglement.setExtra("numero_carte", result.getNumeroCarte());
        }
        return reglement;
    }
}
