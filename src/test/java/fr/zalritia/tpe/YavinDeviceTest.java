/*
 * Robolectric tests for the Yavin payment device. Three tests start a device in NETWORK mode
 * against a local Yavin API on loopback port 16125 and check an accepted payment, a refused
 * payment, a credit sent as a refund and a payment that times out. The fourth test registers the
 * YavinPay package and uses BUILTIN mode instead. Each test builds the device with
 * TpeTestApp.device(...).start() and sets up a plain Activity as the screen. TpeTestApp.run then
 * carries out a request from TpeTestApp.pay on that screen and returns the OperationResult that
 * the test checks.
 */
package fr.zalritia.tpe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import fr.zalritia.tpe.operationResult.OperationResult;
import fr.zalritia.tpe.yavin.YavinDevice;

import java.math.BigDecimal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import yavin.localapi.YavinLocalApi;

/** A Yavin terminal reached over its local web API (the stand-in on loopback), as the till stores it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class YavinDeviceTest {

    @Test
    public void paymentIsAcceptedWithItsTicketOrRefused() throws Exception {
        // Each test opens the terminal on the same port in try-with-resources, so it is closed
        // before the next test opens it again.
        try (YavinLocalApi terminal = new YavinLocalApi(16125, 100000)) {
            PaymentDevice device = new TpeTestApp().device("YAVIN", "NETWORK", "127.0.0.1", null).start();
            // The kind "YAVIN" with connection "NETWORK" and a host must produce a YavinDevice.
            assertTrue(device instanceof YavinDevice);
            Activity screen = Robolectric.buildActivity(Activity.class).setup().get();

            // Amounts are in cents: 1234 is expected back as 12.34.
            OperationResult ok = TpeTestApp.run(screen, device, TpeTestApp.pay(PayCodes.PaymentOperation.DEBIT, 1234, "T1"));
            assertEquals(OperationResult.Type.SUCCESS, ok.type);
            assertEquals(new BigDecimal("12.34"), ok.getMontant());
            // The card ticket in the extras must name the operation, the amount in euros and the
            // currency.
            assertTrue(ok.getExtras().get("clientCardTicket").contains("DEBIT 12.34 EUR"));

            // 150000 cents is above the 100000 given to the terminal, and the test expects this
            // payment to be refused.
            OperationResult refused = TpeTestApp.run(screen, device, TpeTestApp.pay(PayCodes.PaymentOperation.DEBIT, 150000, "T2"));
            assertEquals(OperationResult.Type.ERROR, refused.type);
            assertEquals("Transaction refusée", refused.errorLabel);
        }
    }

    /** A credit is sent to the terminal as a refund, not as the reversal of a payment. */
    @Test
    public void creditIsSentAsARefund() throws Exception {
        try (YavinLocalApi terminal = new YavinLocalApi(16125, 100000)) {
            PaymentDevice device = new TpeTestApp().device("YAVIN", "NETWORK", "127.0.0.1", null).start();
            Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
            OperationResult r = TpeTestApp.run(screen, device, TpeTestApp.pay(PayCodes.PaymentOperation.CREDIT, 1234, "T1"));
            // The transaction type comes back in the result extras, not as a field of the result.
            assertEquals("refund", r.getExtras().get("transactionType"));
        }
    }

    /** A terminal that takes the call and never answers: the HTTP client's read time-out ends the payment. */
    @Test
    public void unansweredPaymentTimesOut() throws Exception {
        try (YavinLocalApi terminal = new YavinLocalApi(16125, 100000)) {
            // The terminal takes the call but never replies, so only the client's read time-out
            // can end the payment.
            terminal.silent = true;
            PaymentDevice device = new TpeTestApp().device("YAVIN", "NETWORK", "127.0.0.1", null).start();
            Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
            OperationResult r = TpeTestApp.run(screen, device, TpeTestApp.pay(PayCodes.PaymentOperation.DEBIT, 1234, "T1"));
            assertEquals(OperationResult.Type.ERROR, r.type);
            // A time-out is reported with the same label as a terminal that cannot be reached.
            assertEquals("Terminal introuvable", r.errorLabel);
        }
    }

    /** The cashier cancels in the YavinPay app, which hands back no result data: the payment ends in error. */
    @Test
    public void paymentCancelledInTheAppEndsInError() throws Exception {
        PackageInfo app = new PackageInfo();
        app.packageName = "com.yavin.macewindu";
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = app.packageName;
        // Robolectric's package manager lists this package, so it shows as installed to code that
        // queries the package manager.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
        // BUILTIN mode is given no host, and no local API is opened in this test.
        PaymentDevice device = new TpeTestApp().device("YAVIN", "BUILTIN", "", null).start();
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        OperationResult r = TpeTestApp.run(screen, device, TpeTestApp.pay(PayCodes.PaymentOperation.DEBIT, 1234, "T1"));
        assertEquals(OperationResult.Type.ERROR, r.type);
        assertEquals("Erreur transaction", r.errorLabel);
    }
}
