package fr.zalritia.tpe.ingenico_es;

import fr.zalritia.tpe.PaymentDevice;
import fr.zalritia.tpe.PaymentDeviceType;

/**
 * Terminal Ingenico joint par son service de paiement.
 */
public class IngenicoApiPayment extends PaymentDevice {

    public IngenicoApiPayment() {
        super(PaymentDeviceType.INGENICO_ES);
    }
}
