package fr.zalritia.tpe;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.alnolix.pclservice.PclService;

import fr.zalritia.tpe.operationResult.OperationResult;
import fr.zalritia.tpe.utils.logging.Log_Dev;
import fr.zalritia.tpe.utils.logging.Log_User;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import standin.paymentapp.PaymentAppStandIn;

/** The till as RCTpe sees it: stored devices and payment configs, and what it is told back. */
class TpeTestApp implements RCTpe.IApplication {

    final JSONArray devices = new JSONArray();
    final JSONArray configs = new JSONArray();
    final List<OperationResult> transactions = new ArrayList<>();
    /** The payment app on the terminal, for the devices that call it app-to-app. */
    static PaymentAppStandIn paymentApp = new PaymentAppStandIn();

    /** The terminal maker's PCL service, when a test installs it (bindPclService). */
    static PclService pclService;

    /** Installs the PCL service stand-in as the service that the app binds and starts. */
    static PclService bindPclService() {
        Application app = RuntimeEnvironment.getApplication();
        pclService = Robolectric.buildService(PclService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PclService.class), pclService.onBind(null));
        return pclService;
    }

    /** A stored device of that brand, on that connection, as the app keeps it. */
    TpeTestApp device(String marque, String typeConnexion, String adresse, JSONObject extra) throws Exception {
        JSONObject o = extra != null ? extra : new JSONObject();
        o.put("marque_terminal", marque).put("type_connexion", typeConnexion).put("adresse", adresse)
                .put("tpe_connecte", 1).put("uuid_lm", UUID.randomUUID().toString());
        devices.put(o);
        return this;
    }

    /** Starts RCTpe on this app and returns the first device the app loads. */
    PaymentDevice start() throws Exception {
        // RCTpe keeps its devices and configs statically, and Robolectric reuses the class between tests.
        for (java.lang.reflect.Field f : new java.lang.reflect.Field[]{RCTpe.class.getDeclaredField("manager"),
                RCTpe.ConfigMonetiqueManager.class.getDeclaredField("configs")}) {
            f.setAccessible(true);
            f.set(null, null);
        }
        paymentApp = new PaymentAppStandIn();
        RCTpe.init(this);
        return RCTpe.getFirst();
    }

    /** Runs the operation as the payment screen does and waits for its result (main looper idled). */
    static OperationResult run(PaymentDevice device, PaymentDevice.Operation operation) throws InterruptedException {
        return run(null, device, operation);
    }

    /** Same from that screen; the device's own screen (payment app bridge) is started when it asks for it. */
    static OperationResult run(Activity activity, PaymentDevice device, PaymentDevice.Operation operation) throws InterruptedException {
        OperationResult[] result = new OperationResult[1];
        device.executeOperation(activity, r -> result[0] = r, operation);
        Activity bridge = null;
        for (int i = 0; i < 3000 && result[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // Android hands the app's startService intent to the running service.
            Intent service = pclService == null ? null : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (service != null) pclService.onStartCommand(service, 0, 1);
            Intent started = activity == null ? null : shadowOf(activity).getNextStartedActivity();
            if (started != null && started.hasExtra("uuid_lm")) bridge = Robolectric.buildActivity(PaymentDeviceOutter.PaymentDeviceActivity.class, started).create().get();
            // The bridge calls the terminal's payment app, played by its stand-in.
            ShadowActivity.IntentForResult call = bridge == null ? null : shadowOf(bridge).getNextStartedActivityForResult();
            if (call != null && !call.intent.hasExtra("uuid_lm")) {
                PaymentAppStandIn.Answer answer = paymentApp.answer(call.intent);
                shadowOf(bridge).callOnActivityResult(call.requestCode, answer.resultCode, answer.data);
            }
            Thread.sleep(10);
        }
        assertNotNull("no result from " + device.getClass().getSimpleName(), result[0]);
        return result[0];
    }

    static PaymentDevice.Operation pay(PayCodes.PaymentOperation op, long montantC3, String ticket) {
        return PaymentDevice.Operation.Transaction(op, "1", montantC3, Currency.EUR, ticket, new PaymentDevice.Extra[0]);
    }

    @Override public String createPaymentDeviceUUID() { return UUID.randomUUID().toString(); }
    @Override public String createConfigMonetiqueUUID() { return UUID.randomUUID().toString(); }
    @Override public JSONArray getPaymentDevices() { return devices; }
    @Override public JSONArray getConfigMonetiques() { return configs; }
    @Override public void savePaymentDevice(PaymentDevice paymentDevice, boolean updateUI) { }
    @Override public void saveConfigMonetique(ConfigMonetique configMonetique, boolean updateUI) { }
    @Override public void removePaymentDevice(PaymentDevice paymentDevice, boolean updateUI) { }
    @Override public void removeConfigMonetique(ConfigMonetique configMonetique) { }
    @Override public void savePaymentDeviceFavori(String favori) { }
    @Override public String getUuidFavori() { return null; }
    @Override public boolean isDemo() { return false; }
    @Override public boolean isStagingOrDebug() { return false; }
    @Override public Context getContext() { return RuntimeEnvironment.getApplication(); }
    @Override public String getPackageName() { return getContext().getPackageName(); }
    @Override public String getAppName() { return "RoverCash"; }
    @Override public String getAppVersion() { return "test"; }
    @Override public String getCaisseRefInterne() { return "1"; }
    @Override public String getContreMarque() { return ""; }
    @Override public String getDevicesFolder() { return getContext().getFilesDir().getPath(); }
    @Override public Currency getCurrencyBySymbol(String symbol) { return "EUR".equals(symbol) ? Currency.EUR : null; }
    @Override public RCTpe.Vendeur getVendeur() { RCTpe.Vendeur v = new RCTpe.Vendeur(); v.id = "1"; return v; }
    @Override public RCTpe.Vendeur getVendeurByID(String id) { return getVendeur(); }
    @Override public RCTpe.Client getCurrentClient() { return null; }
    @Override public Log_Dev.ILog_Dev getLog_Dev() { return null; }
    @Override public Log_User.ILog_User getLog_User() { return (element, methode, params) -> { }; }
    @Override public String printTicketClient(String text, Long montant, Currency currency, CardType cardType) { return text; }
    @Override public String printTicketMerchant(String text, Long montant, Currency currency, CardType cardType) { return text; }
    @Override public long getUpTime() { return 0; }
    @Override public void successTransaction(OperationResult operationResult) { transactions.add(operationResult); }
    @Override public void executeGet(String url, RCTpe.HttpRequestListener listener) { }
    @Override public void executePost(boolean fastMode, String url, JSONObject jsonObject, RCTpe.HttpRequestListener listener) { }
}
