package fr.zalritia.tpe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import fr.zalritia.tpe.operationResult.OperationResult;
import fr.zalritia.tpe.virtual.VirtualDevice;

import java.math.BigDecimal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VirtualDeviceTest {

    @Test
    public void paysRefundsAndCancels() throws Exception {
        TpeTestApp app = new TpeTestApp().device("VIRTUAL", "DIRECT", "", null);
        PaymentDevice device = app.start();
        assertTrue(device instanceof VirtualDevice);

        PayCodes.PaymentOperation[] operations = {PayCodes.PaymentOperation.DEBIT, PayCodes.PaymentOperation.CREDIT, PayCodes.PaymentOperation.ANNULATION};
        for (PayCodes.PaymentOperation op : operations) {
            OperationResult result = TpeTestApp.run(device, TpeTestApp.pay(op, 1234, "T-" + op));
            assertEquals(OperationResult.Type.SUCCESS, result.type);
            assertEquals(new BigDecimal("12.34"), result.getMontant());
            assertEquals("T-" + op, result.getNumeroOperation());
            assertEquals(op, result.getOperation().paymentOperation);
        }
        assertEquals(3, app.transactions.size());
    }
}
