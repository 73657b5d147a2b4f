/*
 * Keeps all inherited behaviour and only supplies the MARKETPAY device type.
 */
package fr.zalritia.tpe.dejaMobile.marketPay;

import fr.zalritia.tpe.PaymentDeviceType;
import fr.zalritia.tpe.dejaMobile.DejaMobileDevice;

public class MarketPayDevice extends DejaMobileDevice {

    public MarketPayDevice() {
        super(PaymentDeviceType.MARKETPAY);
    }
}
