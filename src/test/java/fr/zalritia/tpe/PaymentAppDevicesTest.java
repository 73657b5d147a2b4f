package fr.zalritia.tpe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;

import fr.zalritia.tpe.dejaMobile.famoco.FamocoDevice;
import fr.zalritia.tpe.mypos.MyPosDevice;
import fr.zalritia.tpe.operationResult.OperationResult;
import fr.zalritia.tpe.pax.PAXASerieDevice;
import fr.zalritia.tpe.sylavex_outter.SylavexOutterDevice;

import java.math.BigDecimal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.paymentapp.PaymentAppStandIn;

/**
 * Terminals whose own payment app takes the payment, called app-to-app through the bridge screen
 * (the app played by standin.paymentapp.PaymentAppStandIn), stored as the till keeps them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PaymentAppDevicesTest {

    private final Activity screen = Robolectric.buildActivity(Activity.class).setup().get();

    /** The terminal's payment app, installed and answering that action. */
    private static void install(String pkg, String action) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        ResolveInfo resolve = new ResolveInfo();
        resolve.activityInfo = new ActivityInfo();
        resolve.activityInfo.packageName = pkg;
        resolve.activityInfo.name = pkg + ".PaymentActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(action), resolve);
    }

    private OperationResult pay(PaymentDevice device, PayCodes.PaymentOperation op, long montantC3) throws Exception {
        return TpeTestApp.run(screen, device, TpeTestApp.pay(op, montantC3, "T-" + montantC3));
    }

    /** The Sylavex payment app's request, sent the same way by PAX A series terminals. */
    @Test
    public void sylavexAppPaysRefundsAndRefusesAbovePlafond() throws Exception {
        install("com.sylavex.android.pfn.payment", "com.sylavex.android.REQUEST");
        PaymentDevice device = new TpeTestApp().device("SYLAVEX", "BUILTIN", "", null).start();
        assertTrue(device instanceof SylavexOutterDevice);
        OperationResult ok = pay(device, PayCodes.PaymentOperation.DEBIT, 1234);
        assertEquals(OperationResult.Type.SUCCESS, ok.type);
        assertEquals(new BigDecimal("12.34"), ok.getMontant());
        assertEquals(OperationResult.Type.SUCCESS, pay(device, PayCodes.PaymentOperation.CREDIT, 1234).type);
        assertEquals("Transaction refusée", pay(device, PayCodes.PaymentOperation.CREDIT, 500).errorLabel);

        PaymentDevice pax = new TpeTestApp().device("PAXASerie", "BUILTIN", "", null).start();
        assertTrue(pax instanceof PAXASerieDevice);
        assertEquals("Transaction refusée", pay(pax, PayCodes.PaymentOperation.DEBIT, 200000).errorLabel);
    }

    @Test
    public void myPosAppPaysAndDeclinesAbovePlafond() throws Exception {
        PaymentDevice device = new TpeTestApp().device("MY_POS", "BUILTIN", "", null).start();
        assertTrue(device instanceof MyPosDevice);
        OperationResult ok = pay(device, PayCodes.PaymentOperation.DEBIT, 1234);
        assertEquals(OperationResult.Type.SUCCESS, ok.type);
        assertEquals(new BigDecimal("12.34"), ok.getMontant());
        assertEquals(device.getString(R.string.sys_refused), pay(device, PayCodes.PaymentOperation.DEBIT, 200000).errorLabel);
    }

    /** The cashier backs out of the payment app, which then gives back no result data. */
    @Test
    public void backingOutOfThePaymentAppEndsThePayment() throws Exception {
        install("com.sylavex.android.pfn.payment", "com.sylavex.android.REQUEST");
        for (String marque : new String[]{"SYLAVEX", "PAXASerie", "MY_POS"}) {
            PaymentDevice device = new TpeTestApp().device(marque, "BUILTIN", "", null).start();
            TpeTestApp.paymentApp = new PaymentAppStandIn() {
                @Override
                public Answer answer(Intent request) {
                    return super.answer(new Intent());
                }
            };
            assertEquals(marque, OperationResult.Type.ERROR, pay(device, PayCodes.PaymentOperation.DEBIT, 1234).type);
        }
    }

    /** A PDF handed from the app's context to the viewer app: in a new task, as a content URI it may read. */
    @Test
    public void pdfOpensInViewerApp() throws Exception {
        new TpeTestApp().device("VIRTUAL", "DIRECT", "", null).start();
        fr.zalritia.tpe.utils.Utils.FileUtils.openPDF(new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "ticket.pdf"));
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content", view.getData().getScheme());
    }

    /** Famoco and MarketPay terminals call the same DejaMobile POS app. */
    @Test
    public void dejaMobileAppPaysWithItsTicketOrRefuses() throws Exception {
        install("com.dejamobile.cbp.sps", "none");
        PaymentDevice device = new TpeTestApp().device("FAMOCO", "BUILTIN", "", null).start();
        assertTrue(device instanceof FamocoDevice);
        OperationResult ok = pay(device, PayCodes.PaymentOperation.DEBIT, 1234);
        assertEquals(OperationResult.Type.SUCCESS, ok.type);
        assertEquals(new BigDecimal("12.34"), ok.getMontant());
        assertEquals("497010XXXXXX0014", ok.getNumeroCarte());
        assertEquals("Refusé", pay(device, PayCodes.PaymentOperation.DEBIT, 200000).errorLabel);
    }
}
