package fr.zalritia.tpe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ServiceConnection;

import com.alnolix.c3standin.C3TerminalStandIn;
import com.alnolix.pclservice.PclService;
import com.e_i.apiretaillibrary.utils.ServiceBindManager;

import fr.zalritia.tpe.ingenico.IngenicoDevice;
import fr.zalritia.tpe.operationResult.OperationResult;

import java.math.BigDecimal;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * An Ingenico terminal driven in PCL over IP, as the till stores it: the app finds it by the name
 * it announces on the network, activates it, and the PCL service runs the payment on it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IngenicoPclTest {

    @Test
    public void paymentIsAcceptedRefusedOrLostWithTheTerminalOff() throws Exception {
        TpeTestApp.bindPclService();
        PaymentDevice device;
        try (C3TerminalStandIn terminal = new C3TerminalStandIn(PclService.terminalPort, 100000).announce("ICT250-PCL", "0A1B2C3D4E5F", 65003)) {
            device = new TpeTestApp().device("INGENICO", "NETWORK", "127.0.0.1", new JSONObject().put("protocole", "PCL")
                    .put("config_setup_rc", new JSONObject().put("device_name", "ICT250-PCL"))).start();
            assertTrue(device instanceof IngenicoDevice);

            OperationResult ok = TpeTestApp.run(device, TpeTestApp.pay(PayCodes.PaymentOperation.DEBIT, 1234, "T1"));
            assertEquals(ok.errorLabel, OperationResult.Type.SUCCESS, ok.type);
            assertEquals(new BigDecimal("12.34"), ok.getMontant());
            assertEquals(1234, terminal.getRefundable());

            OperationResult refused = TpeTestApp.run(device, TpeTestApp.pay(PayCodes.PaymentOperation.DEBIT, 200000, "T2"));
            assertEquals(OperationResult.Type.ERROR, refused.type);
            assertEquals("Error : 0031", refused.errorLabel);
        }
        OperationResult lost = TpeTestApp.run(device, TpeTestApp.pay(PayCodes.PaymentOperation.DEBIT, 1234, "T3"));
        assertEquals("Erreur de connexion PCL", lost.errorLabel);
    }

    @Test
    public void pclServiceLostBeforeUnbindIsStillUnbound() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceBindManager<PclService> manager = new ServiceBindManager<>(app, app.getPackageName(), PclService.class);
        manager.bindService();
        ServiceConnection connection = shadowOf(app).getBoundServiceConnections().get(0);
        connection.onServiceDisconnected(null);
        manager.unbindService();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void pclServiceBindingDiedBeforeUnbindIsStillUnbound() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceBindManager<PclService> manager = new ServiceBindManager<>(app, app.getPackageName(), PclService.class);
        manager.bindService();
        ServiceConnection connection = shadowOf(app).getBoundServiceConnections().get(0);
        connection.onBindingDied(null);
        manager.unbindService();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }
}
