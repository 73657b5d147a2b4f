/*
 * Catalogs the supported payment terminal types, each with a display label, a brand key and an
 * implementing class. instanciate builds a device by reflection through a public no-argument
 * constructor. The Ethernet, Bluetooth, USB and JSON variants then call the matching construct
 * method on the new instance. Built-in availability flags are written by setBuiltIn and read only
 * after a lazy one-time init that runs the check of four device classes. get turns stored strings
 * back into constants, tolerating brand names, case, accents and a few legacy Ingenico values.
 */
package fr.zalritia.tpe;

import android.bluetooth.BluetoothDevice;
import android.hardware.usb.UsbDevice;

import fr.zalritia.tpe.albert.AlbertDevice;
import fr.zalritia.tpe.concert.ConcertDevice;
import fr.zalritia.tpe.dejaMobile.famoco.FamocoDevice;
import fr.zalritia.tpe.dejaMobile.marketPay.MarketPayDevice;
import fr.zalritia.tpe.ingenico.IngenicoDevice;
import fr.zalritia.tpe.ingenico_es.IngenicoApiPayment;
import fr.zalritia.tpe.mypos.MyPosDevice;
import fr.zalritia.tpe.sylavex.SylavexDevice;
import fr.zalritia.tpe.sylavex_outter.SylavexOutterDevice;
import fr.zalritia.tpe.sylavex_outter.SmileAndPayOutterDevice;
import fr.zalritia.tpe.nexo.NexoMoneticoDevice;
import fr.zalritia.tpe.pax.PAXASerieDevice;
import fr.zalritia.tpe.pax.PAXESerieDevice;
import fr.zalritia.tpe.garnoTec.NexoGarnoTec;
import fr.zalritia.tpe.garvimex.GarviMexDevice;
import fr.zalritia.tpe.smileandpay.SmileAndPayDevice;
import fr.zalritia.tpe.utils.logging.Log_Dev;
import fr.zalritia.tpe.verifone.VerifoneDevice;
import fr.zalritia.tpe.virtual.VirtualDevice;
import fr.zalritia.tpe.vivaWallet.VivaWalletDevice;
import fr.zalritia.tpe.yavin.YavinDevice;

import java.lang.reflect.Constructor;
import java.text.Collator;

import org.json.JSONObject;

public enum PaymentDeviceType {
    EXAMPLE("Example", ExampleDevice.class),
    VIRTUAL("Virtual", VirtualDevice.class),
    CONCERT("Concert", ConcertDevice.class),
    MY_POS("MyPOS", MyPosDevice.class),
    PAXESerie("PAXESerie", PAXESerieDevice.class),
    PAXASerie("PAXASerie", PAXASerieDevice.class),
    INGENICO("Ingénico", IngenicoDevice.class),
    INGENICO_ES("Ingenico Service", IngenicoApiPayment.class),
    SYLAVEX("Sylavex", SylavexDevice.class),
    /**
     * Shares the label "Sylavex" with SYLAVEX. get() returns this constant for "SYLAVEX" on a
     * BUILTIN connection.
     */
    SYLAVEX_OUTTER("Sylavex", SylavexOutterDevice.class),
    FAMOCO("Famoco", FamocoDevice.class),
    VERIFONE("Verifone", VerifoneDevice.class),
    MONETICO("Monético", NexoMoneticoDevice.class),
    GARNOTEC("GarnoTec", NexoGarnoTec.class),
    GARVIMEX("GarviMex", GarviMexDevice.class),
    ALBERT("Aevi", AlbertDevice.class),
    MARKETPAY("PayWish", MarketPayDevice.class),
    VIVAWALLET("VivaWallet", VivaWalletDevice.class),
    SMILE_AND_PAY("Smile&Pay", SmileAndPayDevice.class),
	SMILE_AND_PAY_OUTTER("Smile&Pay", SmileAndPayOutterDevice.class),
	YAVIN("Yavin", YavinDevice.class),
    ;

    /**
     * Set by the first init call, so the device checks run at most once per process.
     */
    private static boolean inited = false;

    private String libelle;
    private String marqueLMB;
    /**
     * Must have a public no-argument constructor and produce a PaymentDevice, otherwise
     * instanciate returns null.
     */
    private Class deviceClass;

    private boolean isBuiltIn = false;
    private boolean isBuiltInAvailable = false;

    PaymentDeviceType(String libelle, Class deviceClass) {
        this.libelle = libelle;
        this.deviceClass = deviceClass;
        // Every constant above uses this constructor, so each brand key equals its constant name.
        this.marqueLMB = name();
    }

    PaymentDeviceType(String libelle, Class deviceClass, String marqueLMB) {
        this.libelle = libelle;
        this.deviceClass = deviceClass;
        this.marqueLMB = marqueLMB;
    }

    public String getMarqueLMB() {
        return marqueLMB;
    }

    public String getLibelle() {
        return libelle;
    }

    public PaymentDevice instanciate(){
        if (deviceClass == null) {
            return null;
        }

        try {
            // Any failure is caught and logged, and null is returned: no public no-arg
            // constructor, an abstract class, an exception in the constructor, or a failed cast.
            Constructor constructeurDevice = deviceClass.getConstructor();
            return (PaymentDevice) constructeurDevice.newInstance();
        } catch (Exception err) {
            err.printStackTrace();
            Log_Dev.e(getClass(), "instanciate", deviceClass.getSimpleName() + " : " + err.getMessage());
            return null;
        }
    }

    public PaymentDevice instanciateEthernet(){
        PaymentDevice device = instanciate();
        if(device != null){
            // The connection setup runs only on a successfully created instance; a failed creation
            // still returns null.
            device.constructEthernet();
        }
        return device;
    }

    public PaymentDevice instanciateBluetooth(BluetoothDevice device) {
        // A null Bluetooth device yields null before any instance is created.
        if(device == null) {
            return null;
        }
        if (deviceClass == null) {
            return null;
        }

        PaymentDevice deviceInstance = instanciate();
        if(deviceInstance != null){
            deviceInstance.constructBluetooth(device);
        }
        return deviceInstance;
    }

    public PaymentDevice instanciateUSB(UsbDevice usbDevice) {
        if(usbDevice == null){
            return null;
        }
        if (deviceClass == null) {
            return null;
        }

        try {
            // The try also covers constructUSB, so a failure there discards the new device and
            // returns null.
            PaymentDevice device = instanciate();
            if(device != null){
                device.constructUSB(usbDevice);
            }
            return device;
        } catch (Exception err) {
            Log_Dev.e(getClass(), "instanciate", err.getMessage());
            return null;
        }
    }

    /**
     * No construct step is called; the bare instance is returned.
     */
    public PaymentDevice instanciateIntegre() {
        if(deviceClass == null){
            return null;
        }

        try {
            PaymentDevice deviceInstance = instanciate();
            if(deviceInstance != null){
                return deviceInstance;
            }
        } catch (Exception e) {
            Log_Dev.e(getClass(), "instanciate", e.getMessage());
        }
        return null;
    }

    public PaymentDevice instanciateJSONObject(JSONObject jsonObject) {
        PaymentDevice device = instanciate();
        if(device != null){
            device.constructJSONObject(jsonObject);
        }
        return device;
    }

    public void setBuiltIn(boolean builtIn, boolean builtInAvailable) {
        Log_Dev.i(PaymentDeviceType.class, "setBuiltIn", name()+" : "+builtInAvailable);
        this.isBuiltIn = builtIn;
        this.isBuiltInAvailable = builtInAvailable;
    }

    public boolean isBuiltInAvailable() {
        init();
        // Both flags must be true; setBuiltIn with builtIn false hides a type even when
        // builtInAvailable is true.
        return isBuiltIn && isBuiltInAvailable;
    }

    public static boolean hasBuiltInPaymentAvailable() {
        return getBuiltInAvailable() != null;
    }

    public static PaymentDeviceType getBuiltInAvailable() {
        init();
        // The first available constant in declaration order wins; for example, if MY_POS and
        // ALBERT are both available, MY_POS is returned.
        for (PaymentDeviceType type : values()) {
            if (type.isBuiltInAvailable()) {
                return type;
            }
        }
        return null;
    }

    private static void init() {
        if (inited) {
            Log_Dev.i(PaymentDeviceType.class, "init", "Already inited");
            return;
        }
        Log_Dev.i(PaymentDeviceType.class, "init", values());
        // Set before the checks run, so an init call reached from inside a check returns at once,
        // and a check that throws is not retried.
        inited = true;
        for (PaymentDeviceType type : values()) {
            if (type == MY_POS) {
                MyPosDevice.check();
            }
            if (type == ALBERT) {
                AlbertDevice.check();
            }
            if (type == PAXESerie) {
                PAXESerieDevice.check();
            }
            if (type == PAXASerie) {
                PAXASerieDevice.check();
            }
        }
    }

    /**
     * Lookup order is the BUILTIN Sylavex special case, then the exact constant name, then the
     * brand, then a case- and accent-insensitive name match. Returns null when nothing matches.
     */
    public static PaymentDeviceType get(String value, Connection.Type type) {
        try {
            // value must not be null: the NullPointerException lands in the catch, but
            // value.toLowerCase() throws again there and leaves get.
            if(value.equals("SYLAVEX") && type == Connection.Type.BUILTIN){
                return SYLAVEX_OUTTER;
            }
            // An unknown name throws IllegalArgumentException, which sends the lookup into the
            // fallbacks below.
            return PaymentDeviceType.valueOf(value);
        } catch (Exception e) {
            // Il y a des confusions entre les MARQUE et le TYPE

            // Handle les marques.
            for(PaymentDeviceType can : PaymentDeviceType.values()){
                // Exact, case-sensitive match on the brand key.
                if(can.getMarqueLMB().equals(value)){
                    return can;
                }
            }

            // Handle problème accent.
            Collator collator = Collator.getInstance();
            // PRIMARY strength ignores accents and case. For example, "Monético" lowercases to
            // "monético", which compares equal to "monetico" and returns MONETICO. The comparison
            // is against the constant name, not the label.
            collator.setStrength(Collator.PRIMARY);
            for(PaymentDeviceType can : PaymentDeviceType.values()){
                // A plain case-insensitive check before the collator comparison, so "virtual"
                // returns VIRTUAL here.
                if(can.name().equalsIgnoreCase(value)){
                    return can;
                }
                int comp = collator.compare(can.name().toLowerCase(), value.toLowerCase());
                if (comp == 0) {
                    return can;
                }
            }
            // These patterns contain no regex metacharacters, so each acts as a whole-string
            // equality test. These three values map to INGENICO.
            if(value.matches("INGENICO_PCL") || value.matches("INGENICO_C3") || value.matches("INGENICO_MONETICO")){
                return INGENICO;
            }
            // Prints the trace of the original valueOf failure before giving up.
            e.printStackTrace();
            return null;
        }
    }
}
