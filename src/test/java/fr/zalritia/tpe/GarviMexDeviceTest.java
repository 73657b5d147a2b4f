/*
 * Runs card operations on an NFC device under Robolectric. The test switches NFC on and answers
 * the SDK service bind with a plain Binder, then builds the device from settings. run starts each
 * operation from a bare activity and builds the reader activity that the device starts. Once that
 * reader holds NFC dispatch, run delivers a mock tag to it and waits for the result. One card is
 * credited, debited, and then refused a debit larger than the balance those operations leave.
 */
package fr.zalritia.tpe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Binder;
import android.os.Looper;

import fr.zalritia.tpe.garvimex.GarviMexDevice;
import fr.zalritia.tpe.operationResult.OperationResult;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNfcAdapter;

/** GarviMex cashless cards read over NFC, their balances kept by the GarviMex service's stand-in (SDK proxy). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GarviMexDeviceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One mock tag serves every operation, so all three act on the same card.
     */
    private final android.nfc.Tag card = ShadowNfcAdapter.createMockTag();

    /** Runs the operation from the till's screen; the card is held to the reader once it listens. */
    private OperationResult run(PaymentDevice device, PayCodes.PaymentOperation op, long montantC3) throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-slot array lets the callback lambda store the result, and the loop below ends once
        // it is set.
        OperationResult[] result = new OperationResult[1];
        device.executeOperation(screen, r -> result[0] = r, TpeTestApp.pay(op, montantC3, "T-" + montantC3));
        ActivityController<GarviMexDevice.GarviMexActivity> reader = null;
        boolean held = false;
        // Runs at most 1000 rounds of 10 ms looper time plus a 10 ms sleep, about 20 s, before the
        // assertion fails.
        for (int i = 0; i < 1000 && result[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Intent started = shadowOf(screen).getNextStartedActivity();
            // The reader activity that the device starts is built from its intent, so it can
            // receive the tag.
            if (started != null) reader = Robolectric.buildActivity(GarviMexDevice.GarviMexActivity.class, started).setup();
            ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(app));
            // The tag is delivered only once, and only when NFC dispatch points at the reader; the
            // i % 10 check limits the attempts to every tenth round.
            if (!held && reader != null && nfc.getEnabledActivity() == reader.get() && i % 10 == 0) {
                held = true;
                reader.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, card));
            }
            Thread.sleep(10);
        }
        assertNotNull(result[0]);
        return result[0];
    }

    @Test
    public void cardIsLoadedThenPaysOrLacksBalance() throws Exception {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        // Any bind to the SDK service's component succeeds and returns a bare Binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("io.garvimex.daemon", "io.garvimex.daemon.SDKService"), new Binder());
        PaymentDevice device = new TpeTestApp().device("GARVIMEX", "DIRECT", "", null).start();
        assertTrue(device instanceof GarviMexDevice);

        assertEquals(OperationResult.Type.SUCCESS, run(device, PayCodes.PaymentOperation.CREDIT, 2000).type);
        assertEquals(OperationResult.Type.SUCCESS, run(device, PayCodes.PaymentOperation.DEBIT, 1234).type);
        // Crediting 20.00 and then paying 12.34 leaves 7.66, which is below the 10.00 asked here,
        // so the debit ends with the no-balance message.
        OperationResult lacking = run(device, PayCodes.PaymentOperation.DEBIT, 1000);
        assertEquals(OperationResult.Type.ERROR, lacking.type);
        assertEquals(device.getString(R.string.garvimex_popup_no_solde), lacking.errorLabel);
    }
}
