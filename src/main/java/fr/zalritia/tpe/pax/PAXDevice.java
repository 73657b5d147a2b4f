package fr.zalritia.tpe.pax;

import fr.zalritia.tpe.PaymentDeviceOutter;
import fr.zalritia.tpe.PaymentDeviceType;

/**
 * Terminal PAX intégré : le paiement passe par l'application de paiement du terminal.
 */
public abstract class PAXDevice extends PaymentDeviceOutter {

    public PAXDevice(PaymentDeviceType type) {
        super(type);
    }
}
