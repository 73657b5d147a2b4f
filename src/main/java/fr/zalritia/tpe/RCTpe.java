/*
 * Acts as a static hub between payment-terminal code and a host application. The host's
 * `IApplication`, stored by `init` in a lazily created `PaymentDeviceManager`, is the source and
 * sink for everything. Payment devices and payment configurations are built from JSON arrays the
 * host returns, cached in memory, and saved or removed through the host. Printing, HTTP, context,
 * seller and client queries are plain forwards to the host. `init` must run before nearly every
 * other method, because they dereference `manager.application`, which stays null until then.
 */
package fr.zalritia.tpe;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;

import com.alnolix.fr.jc3api.JC3ApiInterface;

import fr.zalritia.tpe.concert.ConcertProtocolV3;
import fr.zalritia.tpe.ingenico.IngenicoC3;
import fr.zalritia.tpe.sylavex.SylavexDevice;
import fr.zalritia.tpe.sylavex_outter.SmileAndPayOutterDevice;
import fr.zalritia.tpe.operationResult.OperationResult;
import fr.zalritia.tpe.pax.PAXHolder;
import fr.zalritia.tpe.utils.SharedPrefs;
import fr.zalritia.tpe.utils.Utils;
import fr.zalritia.tpe.utils.logging.Log_Dev;
import fr.zalritia.tpe.utils.logging.Log_User;
import fr.zalritia.tpe.virtual.VirtualDevice;
import fr.zalritia.tpe.vivaWallet.VivaWalletConfigMonetique;

import java.util.concurrent.ConcurrentHashMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RCTpe
{
    public static final int VERSION = 1;

    /**
     * Shared by every static method; holds the theme, the host callbacks and the lazily loaded
     * device list.
     */
    private static PaymentDeviceManager manager;
    /**
     * Set only by init, as the host's devices folder followed by a "logsTpe" subfolder.
     */
    public static String folderLogs;

    public static PaymentDeviceManager getManager()
    {
        // Creates an empty manager on first use; its application field remains null until init
        // assigns it.
        if (manager == null) manager = new PaymentDeviceManager();
        return manager;
    }

    public static void init(IApplication config)
    {
        // The host is stored before the remaining setup steps, so anything during init that
        // reaches through the manager already finds it.
        getManager().application = config;
        folderLogs = config.getDevicesFolder() + File.separator + "logsTpe";

        SharedPrefs.init();
        Log_Dev.init(config.getLog_Dev());
        Log_User.init(config.getLog_User());
        PAXHolder.getINSTANCE().init(config.getContext());
        // The paired-device file setup runs on its own thread, so init returns without waiting for
        // it.
        threadInit();
        Log_Dev.i(RCTpe.class, "init", "OK");
    }

    private static void threadInit()
    {
        Utils.ThreadUtils.createAndStart(RCTpe.class, "threadInit", new Runnable()
        {
            @Override
            public void run()
            {
                IngenicoC3.initPairedDevicesFiles();
            }
        });
    }

    public static boolean alreadyExistsByAddress(String address)
    {
        // A blank address returns false without loading or scanning the device list; a device
        // whose address is null never matches, since equals is called on the argument.
        if (Utils.isBlank(address)) return false;
        for (PaymentDevice device : getPaymentDevices().get())
            if (address.equals(device.getAddress())) return true;
        return false;
    }

    public static PaymentDevice getByAddress(String address)
    {
        if (Utils.isBlank(address)) return null;
        // Scans the favourite-first list, so when several devices share an address the favourite,
        // then the earliest one, is returned.
        for (PaymentDevice device : getPaymentDevices().get())
            if (address.equals(device.getAddress())) return device;
        return null;
    }

    public static void setTheme(Theme theme)
    {
        getManager().theme = theme;
    }

    public static Theme getTheme()
    {
        return getManager().theme;
    }

    public static boolean isStagingOrDebug()
    {
        return getManager().application.isStagingOrDebug();
    }

    public static void executeGet(String url, HttpRequestListener listener)
    {
        getManager().application.executeGet(url, listener);
    }

    public static void executePost(boolean fastMode, String url, JSONObject jsonObject, HttpRequestListener listener)
    {
        getManager().application.executePost(fastMode, url, jsonObject, listener);
    }

    public static PaymentDevice instanciate(JSONObject jobj)
    {
        try
        {
            PaymentDevice device = null;
            // getString throws when "marque_terminal" is missing; the catch below turns that into
            // a null result.
            String marque_terminal = jobj.getString("marque_terminal");
            PaymentDeviceType type = PaymentDeviceType.get(marque_terminal, Connection.fromJSON(jobj).getType());

            // Fallback for a brand containing "pax" in any letter case that the type table did not
            // resolve. A "protocole" holding the letter "e" in either case selects the E-series
            // type, anything else the A-series type. For example "E" gives E-series and "A" gives
            // A-series.
            if (type == null && marque_terminal.toLowerCase().contains("pax"))
            {

                String protocole = Utils.JSONUtils.getString(jobj, "protocole");
                if (protocole.toLowerCase().contains("e")) type = PaymentDeviceType.PAXESerie;
                else type = PaymentDeviceType.PAXASerie;
            }

            // Any exception here or above, including one raised when the type is still unresolved,
            // is logged and printed, and the method returns null.
            device = type.instanciateJSONObject(jobj);

            return device;
        } catch (Exception e) {
            String message = e.getMessage();
            Log_Dev.w(RCTpe.class, "instanciate", "Erreur lors de l'instanciation d'un PaymentDevice : " + message);
            e.printStackTrace();
        }
        return null;
    }

    public static PaymentDeviceList getPaymentDevices()
    {
        return getManager().getDevices();
    }

    public static PaymentDevice getFavori()
    {
        // Null when no favourite UUID is known or no loaded device carries it.
        return getByUUID(getUuidFavori());
    }

    public static boolean hasFavori()
    {
        return getFavori() != null;
    }

    public static boolean isFavori(PaymentDevice device)
    {
        // Compares against the cached favourite UUID, so the device's own UUID must be non-null.
        return device != null && device.getUUID().equals(getUuidFavori());
    }

    public static PaymentDevice getFirst()
    {
        // Logs the caller's stack only when info logging is enabled.
        if (Log_Dev.i()) Log_Dev.i(RCTpe.class, "getFirst", Utils.getLogStack());
        List<PaymentDevice> liste = getPaymentDevices().get();
        // Because get() puts the device flagged as favourite first, this returns the favourite
        // whenever one is in the list.
        if (!liste.isEmpty()) return liste.get(0);
        return null;
    }

    public static Currency getCurrencyBySymbol(String symbol)
    {
        Currency currency = getManager().application.getCurrencyBySymbol(symbol);
        // Any symbol the host cannot map falls back to euros, so callers never receive null.
        return currency != null ? currency : Currency.EUR;
    }

    public synchronized static PaymentDevice getByUUID(String uuid)
    {
        // Blank input is logged and rejected before the device list is touched, so no lazy load is
        // triggered.
        if (Utils.isBlank(uuid))
        {
            Log_Dev.w(RCTpe.class, "getByUUID", "Uuid is null");
            return null;
        }

        // Accumulates a trace of every device compared, which is written out only when info
        // logging is enabled.
        String stringBuilder = "UUID : " + uuid;
        List<PaymentDevice> devices = getManager().getDevices().get();
        if (devices.isEmpty()) stringBuilder += "\nAucun device";

        for (PaymentDevice device : devices)
        {
            String duuid = device.getUUID();
            stringBuilder += "\nCheck device " + device.getName() + " > uuid : " + duuid;

            // String.matches treats the argument as a regular-expression pattern that must match
            // the whole device UUID.
            if (duuid.matches(uuid))
            {
                stringBuilder += " >>> OK";
                if (Log_Dev.i())
                    Log_Dev.i(RCTpe.class, "getByUUID", stringBuilder + "\n" + Utils.getLogStack());
                return device;
            } else stringBuilder += " >>> KO";
        }
        if (Log_Dev.i())
            Log_Dev.i(RCTpe.class, "getByUUID", stringBuilder + "\n" + Utils.getLogStack());
        return null;
    }

    public static void addPaymentDevice(PaymentDevice device)
    {
        // Persists with notification turned on.
        addPaymentDevice(device, true);
    }

    public static void addPaymentDevice(PaymentDevice device, boolean notify)
    {
        // The UUID is generated before the search, so re-adding an edited device replaces the
        // stored copy instead of duplicating it.
        device.generateUUID();
        PaymentDeviceList dl = getPaymentDevices();
        for (PaymentDevice d : dl.get())
        {
            if (d.getUUID().equals(device.getUUID()))
            {
                // Only the first device with the same UUID is removed. The new one is appended at
                // the end, so its position in the underlying list can change.
                dl.remove(d);
                break;
            }
        }
        dl.add(device);
        // Virtual devices stay in memory but are not persisted.
        savePaymentDevices(device, notify);
    }

    public static void delete(String uuid, boolean notify)
    {
        delete(getByUUID(uuid), notify);
    }

    public static void delete(PaymentDevice d, boolean notify)
    {
        if (d == null) return;
        // Delete and archive differ only in this flag, which the host sees on the device passed to
        // removePaymentDevice.
        d.setArchive(false);
        remove(d, notify);
    }

    public static void archive(String uuid, boolean notify)
    {
        archive(getByUUID(uuid), notify);
    }

    public static void archive(PaymentDevice d, boolean notify)
    {
        if (d == null) return;
        d.setArchive(true);
        remove(d, notify);
    }

    /**
     * Runs in this order: the device's own deletion hook, removal from the in-memory list, then
     * removal through the host.
     */
    private static void remove(PaymentDevice d, boolean notify)
    {
        if (d == null) return;
        d.onDeleted();

        getPaymentDevices().remove(d);
        getManager().application.removePaymentDevice(d, notify);
    }



    /**
     * Caches payment configurations by UUID, loaded once from the host's JSON. add and remove
     * change the cache, while save only forwards to the host, so callers need both to keep the two
     * in step.
     */
    public static class ConfigMonetiqueManager
    {
        private static Map<String, ConfigMonetique> configs;

        /**
         * Synchronized on the nested class; entries that throw or instantiate to null are skipped.
         * When two entries share a UUID, the later one replaces the earlier.
         */
        private static synchronized Map<String, ConfigMonetique> get()
        {
            if (configs == null)
            {
                configs = new ConcurrentHashMap<>();
                JSONArray array = getManager().application.getConfigMonetiques();
                for (int i = 0; i < array.length(); i++)
                {
                    try
                    {
                        ConfigMonetique configMonetique = instanciate(array.getJSONObject(i));
                        if (configMonetique != null) configs.put(configMonetique.getUUID(), configMonetique);
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                        Log_Dev.e(ConfigMonetiqueManager.class, "get", e.getMessage());
                    }
                }
            }
            return configs;
        }

        public static synchronized List<ConfigMonetique> getListe()
        {
            // Returns a copy, so callers cannot alter the cache; the order of the values is not
            // defined.
            return new ArrayList<>(get().values());
        }

        public static ConfigMonetique getByUUID(String uuid)
        {
            // A blank UUID returns null without triggering the lazy load.
            if (Utils.isBlank(uuid)) return null;
            return get().get(uuid);
        }

        public static ConfigMonetique instanciate(JSONObject jobj)
        {
            ConfigMonetique cm = null;
            // Both sides are lowercased, so the match ignores letter case. Each test below is
            // independent, and a later match would overwrite an earlier one.
            String protocol = Utils.JSONUtils.getString(jobj, "protocole").toLowerCase();
            if (protocol.equals("INGENICO C3".toLowerCase()))
                cm = new IngenicoC3.ConfigMonetiqueIngenicoC3();
            if (protocol.equals("SYLAVEX".toLowerCase()))
                cm = new SylavexDevice.ConfigMonetiqueSylavex();
            if (protocol.equals("PAX E".toLowerCase()))
                cm = new SylavexDevice.ConfigMonetiqueSylavex();
            if (protocol.equals("SYLAVEX".toLowerCase()))
                cm = new SylavexDevice.ConfigMonetiqueSylavex();
            if (protocol.equals("VIVAWALLET".toLowerCase()))
                cm = new VivaWalletConfigMonetique();
            if (protocol.equals("SmileAndPay".toLowerCase()))
                cm = new SmileAndPayOutterDevice.ConfigMonetiqueSmileAndPay();



            // The new configuration fills itself from the same JSON. An unknown protocol leaves cm
            // null, which is logged and returned.
            if (cm != null) cm.update(jobj);
            else Log_Dev.e(ConfigMonetiqueManager.class, "instanciate", "Impossible d'instancier : " + String.valueOf(jobj));
            return cm;
        }

        public static void save(ConfigMonetique configMonetique, boolean notify)
        {
            // Does not touch the cache; pair with add for a new configuration.
            getManager().application.saveConfigMonetique(configMonetique, notify);
        }

        public static synchronized void add(ConfigMonetique configMonetique)
        {
            String uuid = configMonetique.getUUID();
            get().put(uuid, configMonetique);
        }

        public static synchronized void remove(String uuid)
        {
            Log_Dev.i(RCTpe.class, "removePaymentDevice", uuid);

            ConfigMonetique configMonetique = getByUUID(uuid);
            // The host is told only when the UUID was actually cached, and only after the cache
            // entry is dropped.
            if (configMonetique != null)
            {
                get().remove(uuid);
                getManager().application.removeConfigMonetique(configMonetique);
            }
        }
    }

    public static Vendeur getVendeur()
    {
        return getManager().application.getVendeur();
    }

    public static Vendeur getVendeurByID(String id)
    {
        return getManager().application.getVendeurByID(id);
    }

    public static Client getCurrentClient()
    {
        return getManager().application.getCurrentClient();
    }

    public static void savePaymentDevices(PaymentDevice pd, boolean notify)
    {
        // Virtual devices are never sent to the host for saving.
        if (!(pd instanceof VirtualDevice))
            getManager().application.savePaymentDevice(pd, notify);
    }



    public static Context getContext()
    {
        return getManager().application.getContext();
    }

    public static String getPackageName()
    {
        return getManager().application.getPackageName();
    }

    public static String getCaisseRefInterne()
    {
        return getManager().application.getCaisseRefInterne();
    }

    public static String getContreMarque()
    {
        return getManager().application.getContreMarque();
    }

    public static String getAppName()
    {
        return getManager().application.getAppName();
    }

    public static String getAppVersion()
    {
        return getManager().application.getAppVersion();
    }



    public static void releaseResources()
    {
        // Runs on a background thread; the boolean result is only logged, and callers get nothing
        // back.
        Utils.ThreadUtils.createAndStart(RCTpe.class, "releaseResources", new Runnable()
        {
            @Override
            public void run()
            {
                boolean result = JC3ApiInterface.releaseResources(null);
                Log_Dev.i(RCTpe.class, "releaseResources", "Result : " + result);
            }
        });
    }

    public static String printTicketClient(String textToPrint)
    {
        // Passes null amount, currency and card type; the returned string is whatever the host
        // returns.
        return printTicketClient(textToPrint, null, null, null);
    }

    public static String printTicketClient(String textToPrint, Long montant, Currency currency, CardType cardType)
    {
        return getManager().application.printTicketClient(textToPrint, montant, currency, cardType);
    }

    public static String printTicketMerchant(String textToPrint)
    {
        return printTicketMerchant(textToPrint, null, null, null);
    }

    public static String printTicketMerchant(String textToPrint, Long montant, Currency currency, CardType cardType)
    {
        return getManager().application.printTicketMerchant(textToPrint, montant, currency, cardType);
    }

    public static void successTransaction(OperationResult operationResult)
    {
        Log_Dev.i(RCTpe.class, "successTransaction");

        getManager().application.successTransaction(operationResult);
    }

    public static String getUuidFavori()
    {
        // The value is cached after the first non-null read; while the host returns null, every
        // call asks it again.
        if (uuidFavori == null) uuidFavori = getManager().application.getUuidFavori();
        return uuidFavori;
    }

    /**
     * Written by setFavori and read lazily from the host by getUuidFavori.
     */
    private static String uuidFavori;

    public static void setFavori(String uuid)
    {
        if (Log_Dev.i())
            Log_Dev.i(RCTpe.class, "setFavori", "UUID : " + uuid + "\n" + Utils.getLogStack());
        // For a non-null uuid the cache is updated before the save, so the host receives the new
        // value and later reads need no host call.
        uuidFavori = uuid;
        getManager().application.savePaymentDeviceFavori(getUuidFavori());
    }

    public static void setFavori(PaymentDevice paymentDevice)
    {
        // A null device is ignored, leaving the current favourite unchanged.
        if (paymentDevice != null)
            setFavori(paymentDevice.getUUID());
    }

    public static String buildCodeCreditCofinoga(String codeContratCofi, String numCB)
    {
        return buildCodeCreditCofinoga(codeContratCofi, numCB, null, null);
    }

    public static String buildCodeCreditCofinoga(String codeContratCofi, String numCB, String dateValidCB, String dateDebitCompteClientCB)
    {
        while (codeContratCofi.length() < 4) codeContratCofi += "0";
        codeContratCofi = codeContratCofi.substring(0, 4);

        while (numCB.length() < 16) numCB += " ";
        numCB = numCB.substring(0, 16);

        // Dates are kept only when exactly 6 characters long; otherwise six spaces keep the field
        // width.
        if (dateValidCB == null || dateValidCB.length() != 6) dateValidCB = "      ";
        if (dateDebitCompteClientCB == null || dateDebitCompteClientCB.length() != 6)
            dateDebitCompteClientCB = "      ";

        // The result is always 35 characters: 4 + 16 + "1" + 6 + 6 + 2 trailing spaces. For
        // example, "12" with "1234" gives "1200", "1234" followed by 12 spaces, "1", then 14
        // spaces.
        return codeContratCofi + numCB + "1" + dateValidCB + dateDebitCompteClientCB + "  ";
    }

    /**
     * Nullable resource IDs; the manager's default instance leaves them all null until setTheme
     * replaces it.
     */
    public static class Theme
    {
        public Integer buttonResourceID;
        public Integer buttonTextColorID;
        public Integer editTextBackgroundID;
        public Integer radioOnID;
        public Integer radioOffID;
    }

    public static class Vendeur
    {
        public String id;
        public String pseudo;
        public String ref;
    }

    public static class Client
    {
        public String nom;
        public String prenom;
        public String mail;
        public String tel;

        public Client(String nom, String prenom, String mail, String tel)
        {
            this.nom = nom;
            this.prenom = prenom;
            this.mail = mail;
            this.tel = tel;
        }
    }

    /**
     * Callbacks for host-run HTTP requests; by default the listener supplies no headers and an
     * empty list of accepted codes.
     */
    public interface HttpRequestListener
    {
        default List<Pair<String, String>> getHeaders()
        {
            return Collections.emptyList();
        }

        default List<Integer> getAcceptedCode()
        {
            return Collections.emptyList();
        }

        void onSuccess(JSONObject response);

        void onFailed(int responseCode, String responseMessage);
    }

    public static class PaymentDeviceManager
    {
        private Theme theme = new Theme();
        private IApplication application;
        private PaymentDeviceList devices;


        /**
         * Loads once from the host's JSON, treating null as empty. Each device's id is its index
         * in the JSON array, so a skipped entry leaves a gap: if entry 1 fails, the ids are 0 and
         * 2.
         */
        private synchronized PaymentDeviceList getDevices()
        {
            if (devices == null)
            {
                devices = new PaymentDeviceList();
                JSONArray jListe = application.getPaymentDevices();
                if (jListe == null) jListe = new JSONArray();
                Log_Dev.i(RCTpe.class, "getDevices", jListe.toString());
                long time = System.currentTimeMillis();

                for (int i = 0; i < jListe.length(); i++)
                {
                    try
                    {
                        PaymentDevice device = instanciate(jListe.getJSONObject(i));
                        if (device != null)
                        {
                            device.setIdObject(i);
                            devices.add(device);
                        }
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                time = (System.currentTimeMillis() - time);
                int size = devices.get().size();
                Log_Dev.d(RCTpe.class, "getDevices", "took " + time + "ms - Size : " + size);

                // When nothing was loaded and a built-in terminal is available, one is created and
                // added here in memory only, without a save through the host.
                if (devices.isEmpty() && PaymentDeviceType.hasBuiltInPaymentAvailable())
                {
                    PaymentDeviceType type = PaymentDeviceType.getBuiltInAvailable();
                    String name = String.valueOf(type);
                    Log_Dev.i(PaymentDeviceManager.class, "getDevices", "Add builtIn device : " + name);
                    PaymentDevice device = type.instanciate();
                    devices.add(device);
                }
            }

            return devices;
        }

        public IApplication getApplication()
        {
            return application;
        }
    }

    /**
     * The mutators are private, so only code in this file can change the list; readers get copies
     * from get().
     */
    public static class PaymentDeviceList
    {
        private List<PaymentDevice> liste = new ArrayList<>();

        private PaymentDeviceList()
        {
        }

        private synchronized void add(PaymentDevice device)
        {
            liste.add(device);
        }

        private synchronized void add(int index, PaymentDevice device)
        {
            liste.add(index, device);
        }

        private synchronized boolean isEmpty()
        {
            return liste.isEmpty();
        }

        private synchronized boolean remove(PaymentDevice paymentDevice)
        {
            return liste.remove(paymentDevice);
        }

        // Favourite device first, then the others
        public synchronized List<PaymentDevice> get()
        {
            // A new list is returned, so callers can iterate it while devices are added or
            // removed. When several devices report isFavori, only the first appears and the others
            // are left out.
            List<PaymentDevice> list2 = new ArrayList<>();

            for (PaymentDevice device : liste)
                if (device.isFavori())
                {
                    list2.add(device);
                    break;
                }

            for (PaymentDevice device : liste)
                if (!device.isFavori()) list2.add(device);

            return list2;
        }

        public synchronized void set(List<PaymentDevice> liste)
        {
            // Copies the given list, so later changes to the caller's list do not reach this one.
            this.liste = new ArrayList<>();
            for (PaymentDevice device : liste)
                this.liste.add(device);
        }
    }

    /**
     * Everything the host application must provide: persistence of devices, configurations and the
     * favourite, context and identity data, logging, ticket printing, transaction success and
     * HTTP.
     */
    public interface IApplication
    {
        String createPaymentDeviceUUID();

        String createConfigMonetiqueUUID();

        JSONArray getPaymentDevices();

        JSONArray getConfigMonetiques();

        void savePaymentDevice(PaymentDevice paymentDevice, boolean updateUI);

        void saveConfigMonetique(ConfigMonetique configMonetique, boolean updateUI);

        void removePaymentDevice(PaymentDevice paymentDevice,  boolean updateUI);

        void removeConfigMonetique(ConfigMonetique configMonetique);

        void savePaymentDeviceFavori(String favori);

        String getUuidFavori();

        boolean isDemo();

        boolean isStagingOrDebug();

        Context getContext();

        String getPackageName();

        String getAppName();

        String getAppVersion();

        String getCaisseRefInterne();

        String getContreMarque();

        String getDevicesFolder();

        Currency getCurrencyBySymbol(String symbol);

        Vendeur getVendeur();

        Vendeur getVendeurByID(String id);

        Client getCurrentClient();

        Log_Dev.ILog_Dev getLog_Dev();

        Log_User.ILog_User getLog_User();

        String printTicketClient(String textToPrint, Long montant, Currency currency, CardType cardType);

        String printTicketMerchant(String textToPrint, Long montant, Currency currency, CardType cardType);

        long getUpTime();

        void successTransaction(OperationResult operationResult);

        void executeGet(String Url, HttpRequestListener listener);

        void executePost(boolean fastMode, String Url, JSONObject jsonObject, HttpRequestListener listener);
    }

    /**
     * Relays a payment request to a separate installed app. The static fields carry the values
     * from open to onCreate, since the Intent that starts this activity holds no extras.
     */
    public static class AndroidPayment extends Activity {

        private static long montant = 0;
        private static String currency = null;
        private static String mode = null;
        private static String caisse = null;

        public static void open(Activity activity, long montant, String currency, String mode, String caisse)
        {
            // Nothing happens when the target app is missing, so the caller gets no activity and
            // no result.
            boolean installed = Utils.appInstalledOnDevice("fr.zalritia.androidpayment");
            if (installed)
            {
                AndroidPayment.montant = montant;
                AndroidPayment.currency = currency;
                AndroidPayment.mode = mode;
                AndroidPayment.caisse = caisse;
                Intent i = new Intent(activity, AndroidPayment.class);
                activity.startActivity(i);
            }
        }
        @Override
        protected void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

            // The explicit component targets the external app's main activity, with request code 1
            // matched in onActivityResult.
            Intent intent = new Intent();
            intent.putExtra("montant", montant);
            intent.putExtra("currency", currency);
            intent.putExtra("mode", mode);
            intent.putExtra("caisse", caisse);
            intent.setComponent(new ComponentName("fr.zalritia.androidpayment",
                    "fr.zalritia.androidpayment.MainActivity"));

            try {
                startActivityForResult(intent, 1);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data)
        {
            // Only result code 1 with data is decoded and logged; every result closes this
            // activity.
            if (requestCode == 1 && resultCode == 1 && data != null) {

                // The "data" extra is converted to text and written to the debug log only; no
                // result is passed back to the caller.
                byte[] binary = data.getByteArrayExtra("data");
                String resultString = ConcertProtocolV3.bytesToChar(binary);
                Utils.debug(RCTpe.class, resultString);
                finish();
            }else{
                finish();
            }

        }
    }
}
