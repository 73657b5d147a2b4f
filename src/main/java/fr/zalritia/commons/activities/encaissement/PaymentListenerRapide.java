/*
 * A payment listener variant that adds payments at once without asking for an amount. Cash and
 * default modes record a payment for the whole value still to pay, and a credit note is generated
 * directly instead of showing its popup.
 */
package fr.zalritia.commons.activities.encaissement;

import fr.zalritia.core.model.LMBDevise;
import fr.zalritia.core.model.payment.ReglementMode;
import fr.zalritia.core.model.payment.reglements.Reglement;
import fr.zalritia.core.model.payment.reglements.ReglementEspeces;

import java.math.BigDecimal;

public class PaymentListenerRapide extends PaymentListener {
    @Override
    public void launchEspecePayment(ReglementMode mode) {
        LMBDevise devise = LMBDevise.getByID(idDevise);
        // Both the converted amount and the unconverted to-pay value are given to the cash
        // payment, together with the selected currency.
        ReglementEspeces espece = new ReglementEspeces(mode, LMBDevise.Convertir(toPayValue, devise, LMBDevise.getCurrentDevise()), toPayValue, devise);
        listener.onPaymentAdded(activity, document, espece);
    }

    @Override
    protected void displayPopupAvoir(String avoir, final BigDecimal total) {
        createAvoirGenerate(total);
    }

    @Override
    public void launchDefault(ReglementMode mode){
        Reglement reglement = new Reglement(mode, toPayValue);
        listener.onPaymentAdded(activity, document, reglement);
    }
}
