/*
 * Simulates a payment terminal with no hardware. It opens a direct connection and finishes every
 * transaction at once with a success report. Both save overloads do nothing.
 */
package fr.zalritia.tpe.virtual;

import android.app.Activity;

import fr.zalritia.tpe.Connection;
import fr.zalritia.tpe.Currency;
import fr.zalritia.tpe.PayCodes;
import fr.zalritia.tpe.PaymentDevice;
import fr.zalritia.tpe.PaymentDeviceType;

/**
 * Terminal bancaire virtuel.
 */
public class VirtualDevice extends PaymentDevice {

    public VirtualDevice() {
        super(PaymentDeviceType.VIRTUAL);
    }

    @Override
    protected void createConnection() {
        connection = new Connection.ConnectionDirect();
    }

    @Override
    protected void startExecuteTransaction(Activity activity, PayCodes.PaymentOperation paymentOperation, long montantEnC3, Currency currency, String description, String identifiantPanier, PaymentDevice.Extra[] extras) {
        // The caller's description becomes the operation number, so the result carries whatever
        // text was passed in rather than a terminal reference.
        getHandler().getResult().setNumeroOperation(description);
        getHandler().success(PaymentDevice.Operation.TypeSuccess.TRANSACTION);
    }

    @Override
    public void save() {
    }

    @Override
    public void save(boolean key) {
    }
}
