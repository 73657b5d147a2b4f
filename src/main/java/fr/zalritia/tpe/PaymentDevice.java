/*
 * Models a payment terminal as an abstract base. Subclasses supply the device-specific steps,
 * while the base keeps identity, connection, pairing status and config-UUID state, round-trips
 * them through a JSON record and persists them through RCTpe. executeOperation is the main path:
 * it binds the listener and Operation to the TpeHandler, then checkAppairage finds and authorises
 * the USB, Bluetooth or network link and settles the ConfigMonetique, mostly on worker threads,
 * and its continuation dispatches to a protected startExecute hook. A non-physical device skips
 * pairing and answers configuration, initialisation and transactions locally. Static helpers parse
 * length-prefixed hex tags and convert minor-unit amounts.
 */
package fr.zalritia.tpe;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.util.Pair;

import com.alnolix.fr.jc3api.JC3ApiConstants;

import fr.zalritia.tpe.concert.ConcertProtocol;
import fr.zalritia.tpe.operationResult.OnControleChequeResult;
import fr.zalritia.tpe.operationResult.OperationListener;
import fr.zalritia.tpe.operationResult.OperationResult;
import fr.zalritia.tpe.ui.UIBuiltIn;
import fr.zalritia.tpe.utils.DelayedForceClose;
import fr.zalritia.tpe.utils.Utils;
import fr.zalritia.tpe.utils.logging.Log_Dev;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * CONFIG is the ConfigMonetique subclass this terminal works with. getConfigMonetique casts the
 * manager's lookup to it without a runtime check, so any type mismatch shows up only where the
 * caller assigns the result.
 */
public abstract class PaymentDevice<CONFIG extends ConfigMonetique> {

    /**
     * Keys of the persisted JSON record, read by constructJSONObject and written by toJSON.
     * LAST_INIT_DATE, CONTROLER_CHEQUE and DEVICE_NAME are stored inside the nested
     * CONFIG_SETUP_RC object, not at top level.
     */
    public static final String TPE_CONNECTE = "tpe_connecte";
    public static final String PROTOCOLE = "protocole";
    public static final String LAST_INIT_DATE = "last_init_date";
    public static final String CONTROLER_CHEQUE = "controler_cheque";
    public static final String CONFIG_SETUP_RC = "config_setup_rc";
    public static final String MARQUE_TERMINAL = "marque_terminal";
    public static final String LIB_TERMINAL_PAIEMENT = "lib_terminal_paiement";
    public static final String STATUT_APPAIRAGE = "statut_appairage";
    public static final String UUID_CONFIG_MONETIQUE = "uuid_config_monetique";
    public static final String STATUT_ACTIF = "statut_actif";
    /**
     * The Java name UUID maps to the key uuid_lm in the stored record, which is distinct from
     * Operation.UUID_DEVICE.
     */
    public static final String UUID = "uuid_lm";
    public static final String SOURCE_LAST_MAJ = "source_last_maj";
    public static final String DATE_LAST_MAJ = "date_last_maj";
    public static final String ID_USER_LAST_MAJ = "id_user_last_maj";
    public static final String FAVORI= "favori";
    /**
     * Written only by setArchive, straight into jsonDevice; no field mirrors it.
     */
    public static final String ARCHIVE= "archive_periph";
    public static final String JSON = "json";
    public static final String PARAMS = "params";

    /**
     * Only DEVICE_NAME is used in this class, as a key inside the config_setup_rc object.
     */
    protected static final String DEVICE_TYPE_KEY = "device_type";
    protected static final String DEVICE_NAME = "device_name";
    /**
     * Shared by every instance and thread. SimpleDateFormat keeps mutable state while parsing and
     * formatting, so each use in this class locks on it. The pattern stops at minutes, so a date
     * written by toJSON comes back without its seconds.
     */
    public static final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.FRANCE);

    /**
     * protocol is only read from and written back to the record; nothing here interprets it.
     */
    private String protocol, uuid;
    protected String name;
    protected String deviceName;
    /**
     * Audit fields of the last update, stamped by save(true) and kept verbatim otherwise.
     */
    private String dateLastMaj, sourceLastMaj, idUserLastMaj;
    protected boolean controlerCheque;
    /**
     * 0 while the connection status is NOT_TESTED and 1 after any other status was set; persisted
     * as statut_appairage.
     */
    private int statutAppairage;

    /**
     * Replaced by constructBluetooth, constructUSB, construct(Connection, ...),
     * constructJSONObject and setConnection. getConnection asks createConnection to fill it when
     * null.
     */
    protected Connection connection;
    /**
     * Drives isUSB, isBluetooth and isEthernet, and so the branch startCheckAppairage takes.
     * setConnection does not touch it, so it keeps the type chosen at construction or load time.
     */
    protected Connection.Type connectionType;

    private PaymentDeviceType type;

    /**
     * Runtime only; toJSON does not write it, though statutAppairage follows it.
     */
    private StatutConnexion statutConnexion;
    private String uuidConfigMonetique;
    /**
     * The epoch (new Date(0)) stands for never initialised.
     */
    private Date lastInitialisationDate;


    /**
     * Created lazily by createHandler. It holds the listener and Operation of the current request,
     * so executeOperation, setFavori, startInitialisation and Option.execute each replace what was
     * bound before.
     */
    private TpeHandler handler;

    protected PaymentDevice<CONFIG>.Options options;

    /**
     * Cached USB device found during pairing; hasPermissionUSB and the default getUsbDevice both
     * read it.
     */
    protected UsbDevice usbDevice;
    protected long idObject;
    /**
     * Loaded from tpe_connecte, where 1 means physical, and written back there by toJSON.
     */
    private boolean isPhysique; //permet de définir si c'est un simulateur ou non.
    /**
     * Raised by setConfigMonetiqueUUID when the config UUID changes; saveIfNeeded persists it and
     * save clears it.
     */
    protected boolean mustBeSaved;

    /**
     * Holds the whole record as loaded, so keys this class does not model survive a later toJSON.
     * updateJSON and setArchive write into it directly.
     */
    private JSONObject jsonDevice = new JSONObject();

    /**
     * Starts as a physical, never-tested device with a direct connection and an epoch init date.
     * construct then names it from the type's label and creates handler and options. createHandler
     * and createOptions are overridable and run here, before any subclass field initialisers.
     */
    public PaymentDevice(PaymentDeviceType type) {
        this.uuid = "";
        this.controlerCheque = false;
        this.lastInitialisationDate = new Date(0);
        this.dateLastMaj = "";
        this.sourceLastMaj = "";
        this.idUserLastMaj = "";
        this.statutAppairage = 0;
        this.uuidConfigMonetique = "";
        this.type = type;
        this.statutConnexion = StatutConnexion.NOT_TESTED;
        this.isPhysique = true;
        this.mustBeSaved = false;
        // Direct connection as the default until a construct variant or a loaded record replaces
        // it.
        connection = new Connection.ConnectionDirect();
        construct(Connection.Type.DIRECT, type.getLibelle());
    }

    protected void setType(PaymentDeviceType type) {
        this.type = type;
    }

    /**
     * Keeps the current connection object and copies the name into deviceName. A blank address is
     * asked for later, when startCheckAppairage reaches the Ethernet branch.
     */
    public void constructEthernet() {
        construct(Connection.Type.NETWORK, type.getLibelle());
        deviceName = getName();
    }

    /**
     * construct runs first, so the name comes from the adapter's device name, and a blank one
     * keeps the label already set.
     */
    public void constructBluetooth(BluetoothDevice device) {
        construct(Connection.Type.BT, device.getName());
        connection = new Connection.CheckConnectionBluetooth(device.getAddress());
        this.deviceName = device.getName();
    }

    /**
     * The connection is keyed by both product name and system device name; deviceName keeps the
     * product name.
     */
    public void constructUSB(UsbDevice device) {
        construct(Connection.Type.USB, device.getProductName());
        connection = new Connection.CheckConnectionUSB(device.getProductName(), device.getDeviceName());
        this.deviceName = device.getProductName();
    }

    /**
     * Rebuilds state from a stored record and keeps the object itself as jsonDevice. deviceName
     * and the cheque flag come from the nested config_setup_rc object, and the cheque flag
     * defaults to false when absent.
     */
    public void constructJSONObject(JSONObject object) {
        jsonDevice = object;
        JSONObject configSetup = Utils.JSONUtils.getJSONObject(object, CONFIG_SETUP_RC);
        this.uuid = Utils.JSONUtils.getString(object, UUID);
        this.name = Utils.JSONUtils.getString(object, LIB_TERMINAL_PAIEMENT);
        this.statutAppairage = Utils.JSONUtils.getInt(object, STATUT_APPAIRAGE);
        this.uuidConfigMonetique = Utils.JSONUtils.getString(object, UUID_CONFIG_MONETIQUE);
        this.protocol = Utils.JSONUtils.getString(object, PROTOCOLE);
        this.deviceName = Utils.JSONUtils.getString(configSetup, DEVICE_NAME);
        this.controlerCheque = Utils.JSONUtils.getBoolean(configSetup, CONTROLER_CHEQUE, false);

        // Connection.fromJSON gets its own small object with just connection type, address and
        // device name, rather than the whole record.
        JSONObject json = new JSONObject();
        Utils.JSONUtils.put(json, "type_connexion", Utils.JSONUtils.getString(object, "type_connexion"));
        Utils.JSONUtils.put(json, "adresse", Utils.JSONUtils.getString(object, "adresse"));
        Utils.JSONUtils.put(json, "deviceName", deviceName);
        try {
            connection = Connection.fromJSON(json);
            connectionType = connection.getType();
        } catch (Exception e) {
            // Any failure to rebuild the connection falls back to a direct one, and connectionType
            // is kept in step with it.
            connection = new Connection.ConnectionDirect();
            connectionType = Connection.Type.DIRECT;
        }

        try {
            // A missing or unparsable date throws inside the try and is swallowed, leaving the
            // date already held, which is the epoch on a fresh object.
            String dateInitialisation = Utils.JSONUtils.getString(configSetup, LAST_INIT_DATE);
            synchronized (formatter) {
                lastInitialisationDate = formatter.parse(dateInitialisation);
            }
        } catch (Exception e) {
        }

        // Audit fields are overwritten only when their key exists, so an absent key keeps the
        // current value, empty on a fresh object.
        if (object.has(DATE_LAST_MAJ))
            this.dateLastMaj = Utils.JSONUtils.getString(object, DATE_LAST_MAJ, "");

        if (object.has(SOURCE_LAST_MAJ))
            this.sourceLastMaj = Utils.JSONUtils.getString(object, SOURCE_LAST_MAJ, "");

        if (object.has(ID_USER_LAST_MAJ))
            this.idUserLastMaj = Utils.JSONUtils.getString(object, ID_USER_LAST_MAJ, "");

        // Created only if absent, so reloading a record into an existing object keeps the
        // handler's bound listener and the options list.
        if (handler == null)
            handler = createHandler();
        if (options == null)
            options = createOptions();
        // Without tpe_connecte in the record, the device keeps its current physical flag, true on
        // a fresh object.
        if (object.has(TPE_CONNECTE)) {
            isPhysique = Utils.JSONUtils.getInt(object, TPE_CONNECTE) == 1;
        }


    }

    /**
     * Order matters: the Type overload records connection.getType() first, then the field is
     * replaced, so connectionType and connection agree.
     */
    public void construct(Connection connection, String name) {
        construct(connection.getType(), name);
        this.connection = connection;
    }

    /**
     * When the given name is blank the current one is kept, so a device from a blank label keeps
     * its null name until something sets one.
     */
    public void construct(Connection.Type connectionType, String name) {
        this.connectionType = connectionType;
        this.name = Utils.isBlank(name) ? this.name : name;
        if (handler == null)
            handler = createHandler();
        if (options == null)
            options = createOptions();
    }


    public final String getUUID() {
        return uuid;
    }

    public long getIdObject() {
        return idObject;
    }

    public void setIdObject(long idObject) {
        this.idObject = idObject;
    }

    /**
     * Goes through getConnection, so a subclass's createConnection gets a chance to run first.
     */
    public final boolean isConnected() {
        return getConnection().isConnected();
    }

    /**
     * Favourite state lives in RCTpe, not in this object; toJSON samples it at save time.
     */
    public final boolean isFavori() {
        return RCTpe.isFavori(this);
    }

    public final String getName() {
        return name;
    }

    public void updateName(String name) {
        this.name = name;
    }

    /**
     * Looked up by UUID each call, so it reflects whatever the manager holds now, or whatever the
     * lookup yields for a blank UUID.
     */
    public CONFIG getConfigMonetique() {
        return (CONFIG) RCTpe.ConfigMonetiqueManager.getByUUID(uuidConfigMonetique);
    }

    public String getConfigMonetiqueUUID() {
        return uuidConfigMonetique;
    }

    public final PaymentDeviceType getType() {
        return type;
    }

    public final String getProtocole() {
        return protocol;
    }

    /**
     * Normalises null to empty and stores it, so later direct reads of the field also see an empty
     * string.
     */
    public final String getDeviceName() {
        if (deviceName == null) {
            deviceName = "";
        }
        return deviceName;
    }

    public final void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    /**
     * True only when the subclass declares cheque control, the user enabled it and the terminal is
     * physical; a simulator with controlerCheque true still gives false.
     */
    public final boolean getAutoriserControleCheque() {
        return hasControleCheque() && controlerCheque && isPhysique();
    }

    public final Date getLastInitialisationDate() {
        return lastInitialisationDate;
    }

    public final boolean isBluetooth() {
        return this.connectionType == Connection.Type.BT;
    }

    public final boolean isUSB() {
        return this.connectionType == Connection.Type.USB;
    }

    public final boolean isEthernet() {
        return this.connectionType == Connection.Type.NETWORK;
    }

    public final String getAddress() {
        return getConnection().getAddress();
    }

    /**
     * Lazy so a handler exists even if the construct path skipped it; createHandler may be
     * overridden to return a device-specific handler.
     */
    public TpeHandler getHandler() {
        if (handler == null) {
            handler = createHandler();
        }
        return handler;
    }

    public void setHandler(TpeHandler handler) {
        this.handler = handler;
    }

    /**
     * Lets a subclass build its connection on first use. The base createConnection does nothing,
     * so the result can still be null, which toJSON checks for.
     */
    public final Connection getConnection() {
        if (connection == null) {
            createConnection();
        }
        return connection;
    }

    public boolean isPhysique() {
        return isPhysique;
    }

    public void setPhysique(boolean isPhysique) {
        this.isPhysique = isPhysique;
    }

    public StatutConnexion getStatutConnexion() {
        return statutConnexion;
    }

    /**
     * Replaces jsonDevice with the object built from its own string form, then overwrites every
     * modelled key. Keys it does not model pass through, while config_setup_rc is rebuilt from
     * scratch, so extra keys inside it are dropped.
     */
    public JSONObject toJSON() {
        jsonDevice = Utils.JSONUtils.getJSONObject(jsonDevice.toString());
        Utils.JSONUtils.put(jsonDevice, UUID, uuid);
        Utils.JSONUtils.put(jsonDevice, LIB_TERMINAL_PAIEMENT, name);
        Utils.JSONUtils.put(jsonDevice, MARQUE_TERMINAL, type.getMarqueLMB());
        Connection connection = getConnection();
        if (connection != null) {
            // The connection type is written by enum name, the same form constructJSONObject later
            // hands to Connection.fromJSON.
            Utils.JSONUtils.put(jsonDevice, "type_connexion", connection.getType().name());
            Utils.JSONUtils.put(jsonDevice, "adresse", connection.getAddress());
        }
        Utils.JSONUtils.put(jsonDevice, PROTOCOLE, protocol);
        Utils.JSONUtils.put(jsonDevice, UUID_CONFIG_MONETIQUE, uuidConfigMonetique);

        JSONObject jsonConfigSetup = new JSONObject();

        Utils.JSONUtils.put(jsonConfigSetup, DEVICE_NAME, deviceName);
        Utils.JSONUtils.put(jsonConfigSetup, CONTROLER_CHEQUE, Boolean.valueOf(controlerCheque));
        String lastInitDate;
        // Locked for the same reason as in constructJSONObject: the formatter is shared.
        synchronized (formatter) {
            lastInitDate = formatter.format(lastInitialisationDate);
        }
        Utils.JSONUtils.put(jsonConfigSetup, LAST_INIT_DATE, lastInitDate);
        Utils.JSONUtils.put(jsonDevice, CONFIG_SETUP_RC, jsonConfigSetup);
        // Favourite is derived from RCTpe at this moment and written as 1 or 0.
        Utils.JSONUtils.put(jsonDevice, FAVORI, Integer.valueOf(isFavori() ? 1 : 0));
        Utils.JSONUtils.put(jsonDevice, STATUT_APPAIRAGE, Integer.valueOf(statutAppairage));
        Utils.JSONUtils.put(jsonDevice, DATE_LAST_MAJ, dateLastMaj);
        Utils.JSONUtils.put(jsonDevice, SOURCE_LAST_MAJ, sourceLastMaj);
        Utils.JSONUtils.put(jsonDevice, ID_USER_LAST_MAJ, idUserLastMaj);
        // Mirrors isPhysique so a reload restores simulator devices as non-physical.
        Utils.JSONUtils.put(jsonDevice, TPE_CONNECTE, Integer.valueOf(isPhysique ? 1 : 0));
        return jsonDevice;
    }

    public final void setUUID(String uuid) {
        this.uuid = uuid;
    }

    /**
     * Changes only the retained record; it reaches storage with the next save.
     */
    public final void setArchive(boolean archive) {
        Utils.JSONUtils.put(jsonDevice, ARCHIVE, Integer.valueOf(archive ? 1 : 0));
    }

    public final void setConnected() {
        getConnection().setConnected();
    }

    /**
     * Saves only on an actual change, so repeating the same value touches neither storage nor the
     * audit fields.
     */
    public final void setAutoriserControleCheque(boolean autoriserControleCheque) {
        if (this.controlerCheque != autoriserControleCheque) {
            this.controlerCheque = autoriserControleCheque;
            save();
        }
    }

    /**
     * With no listener the favourite is set at once. With one, the status is reset and a full
     * pairing check runs first; the favourite is set and onSuccess called only from the
     * checkAppairage continuation, while a non-success result bound on the handler calls
     * onFailure.
     */
    public final void setFavori(final SetFavoriListener listener) {
        if (listener == null) {
            RCTpe.setFavori(this);
        } else {
            statutConnexion = StatutConnexion.NOT_TESTED;
            getHandler()
                    .set(new OperationListener() {
                        @Override
                        public void onResult(OperationResult result) {
                            if (result.type != OperationResult.Type.SUCCESS) {
                                listener.onFailure();
                            }
                        }
                    }, new Operation());
            // Prompts raised during this pairing check use a built-in UI on the listener's
            // context.
            getHandler().setListener(new UIBuiltIn(listener.getContext()));
            // A fixed caisse of "0" is passed because no real operation is run here.
            checkAppairage("0", new Runnable() {
                @Override
                public void run() {
                    RCTpe.setFavori(PaymentDevice.this);
                    listener.onSuccess();
                }
            });
        }
    }

    /**
     * Stamps the audit fields, which is what every internal setter that saves uses.
     */
    public void save() {
        save(true);
    }

    /**
     * Clears mustBeSaved and assigns a UUID if blank, then returns without persisting when RCTpe
     * does not know that UUID. In that case the flag stays cleared and the audit fields are not
     * stamped.
     */
    public void save(boolean calculerDerniereMAJ) {
        mustBeSaved = false;
        generateUUID();
        if(RCTpe.getByUUID(getUUID()) == null){
            return;
        }
        if (calculerDerniereMAJ) {
            // Audit stamp: current time in Utils.dateAndTimeFormatter, source literal "RC", and
            // the current vendeur's id.
            dateLastMaj = Utils.dateAndTimeFormatter.format(new Date());
            sourceLastMaj = "RC";
            idUserLastMaj = RCTpe.getVendeur().id;
            // In debug logging the full current stack is appended, so the log shows which caller
            // triggered this save.
            if (Log_Dev.d()) {
                StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
                String message = "";
                for (StackTraceElement element : stackTraceElements) {
                    message += element.toString() + "\r\n";
                }
                Log_Dev.d(PaymentDevice.class, "save", dateLastMaj+" - "+idUserLastMaj+"\r\n"+ message);
            }
        }

        // calculerDerniereMAJ is passed on so RCTpe knows whether the audit fields were just
        // refreshed.
        RCTpe.savePaymentDevices(this, calculerDerniereMAJ);


    }

    /**
     * A UUID is created once and then kept; a non-blank one is never replaced here.
     */
    public final void generateUUID() {
        if (Utils.isBlank(uuid)) {
            uuid = RCTpe.getManager().getApplication().createPaymentDeviceUUID();
        }
    }

    /**
     * Stamps now and saves with audit fields; the persisted value keeps minute precision only,
     * because of formatter.
     */
    public void setLastInitialisationDateNow() {
        lastInitialisationDate = new Date();
        save();
    }


    /**
     * Goes through getHandler so the listener lands on the same handler the operation methods use.
     */
    public final void setUIListener(TpeHandler.UITpeListener uiListener) {
        getHandler().setListener(uiListener);
    }

    /**
     * isUSB reads connectionType, which this method leaves unchanged. On a USB device the new
     * connection is cast to CheckConnectionUSB to copy its device name, so a USB device expects
     * that class here.
     */
    public final void setConnection(Connection connection) {
        Log_Dev.i(getClass(), "setConnection", connection.toString());
        this.connection = connection;
        if (connection != null && isUSB()) {
            this.deviceName = ((Connection.CheckConnectionUSB) connection).getDeviceName();
        }

    }

    /**
     * Acts only on a change. For example NOT_TESTED to CONNECTED sets statutAppairage to 1, a
     * later switch to NOT_CONNECTED keeps 1, and only a return to NOT_TESTED resets it to 0. The
     * log call reads name(), so the argument must not be null.
     */
    public final void setStatutConnexion(StatutConnexion statutConnexion) {
        Log_Dev.d(getClass(), "setStatutConnexion", statutConnexion.name());
        if (this.statutConnexion != statutConnexion) {
            this.statutAppairage = statutConnexion == StatutConnexion.NOT_TESTED ? 0 : 1;
            this.statutConnexion = statutConnexion;
        }
    }

    /**
     * Merges keys into the retained record, replacing same-named keys. They reach storage on the
     * next toJSON, except for the keys toJSON rewrites from fields, which lose the merged value.
     */
    public void updateJSON(JSONObject object) {
        for (Iterator<String> it = object.keys(); it.hasNext(); ) {
            String key = it.next();
            Utils.JSONUtils.put(jsonDevice, key, Utils.JSONUtils.get(object, key));
        }
    }

    /**
     * Does nothing when both old and new UUIDs are blank. Otherwise mustBeSaved becomes true when
     * one side is blank or they differ, for example "" to "a" or "a" to "b", and false for "a" to
     * "a".
     */
    public void setConfigMonetiqueUUID(String configMonetiqueUUID) {
        if (!Utils.isBlank(configMonetiqueUUID) || !Utils.isBlank(uuidConfigMonetique)) {
            mustBeSaved = Utils.isBlank(configMonetiqueUUID) || Utils.isBlank(uuidConfigMonetique) || !configMonetiqueUUID.equals(uuidConfigMonetique);
            this.uuidConfigMonetique = configMonetiqueUUID;
        }
    }

    /**
     * Entry point for every operation. It lets the subclass reset, logs context, binds listener
     * and operation to the handler and shows the connecting message. Everything else waits for
     * checkAppairage's continuation, which may run on a worker thread after user prompts, so this
     * method returns before the operation starts.
     */
    public final void executeOperation(final Activity activity, final OperationListener operationListener, final Operation operation) {
        resetOperation();
        String infos = "\n==============================\n" +
                "Uptime : " + RCTpe.getManager().getApplication().getUpTime() + "\n";
        infos += getName() + " - " + getUUID();
        // The log carries uptime, device name, UUID, the operation's own text and the caller
        // stack, to tie a terminal session to its trigger.
        log("executeOperation", infos + "\n" + operation.toString() + "\n" + Utils.getLogStack());
        getHandler().set(operationListener, operation);
        getHandler().displayMessage(R.string.config_tpe_connexion);
        checkAppairage(operation.getCaisse(), new Runnable() {
            @Override
            public void run() {
                // Pending config changes made during pairing are saved before the operation itself
                // runs.
                saveIfNeeded();
                Log_Dev.i(getClass(), "RUN");
                if (isPhysique()) {
                    // Physical terminals dispatch each operation type to its overridable hook,
                    // unpacking the Operation's fields into arguments.
                    switch (operation.getType()) {
                        case CONFIGURATION:
                            startConfiguration(activity, operation.getCaisse());
                            break;
                        case INITIALISATION:
                            startInitialisation(activity, operationListener, operation);
                            break;
                        case TRANSACTION:
                            startTransaction(activity, operation.getPaymentOperation(), operation.getMontantC3(), operation.getCurrency(), operation.getTicketID(), operation.getCaisse(), operation.getExtras());
                            break;
                        case TRANSACTION_ALIPAY:
                            startExecuteAlipay(activity, operation.getPaymentOperation(), operation.getMontantC3(), operation.getCurrency(), operation.getTicketID(), operation.getCaisse(), operation.getBarcode(), operation.getMerchantNumber());
                            break;
                        case TRANSACTION_WECHAT:
                            startExecuteWeChat(activity, operation.getPaymentOperation(), operation.getMontantC3(), operation.getCurrency(), operation.getTicketID(), operation.getCaisse(), operation.getBarcode(), operation.getMerchantNumber());
                            break;
                        case TRANSACTION_PROSODIE:
                            startExecuteProsodie(activity, operation.getPaymentOperation(), operation.getMontantC3(), operation.getTicketID(), operation.getCaisse());
                            break;
                        case TRANSACTION_PROSODIE_DEMAT:
                            startExecuteProsodieDemat(activity, operation.getPaymentOperation(), operation.getMontantC3(), operation.getTicketID(), operation.getCaisse(), operation.getBarcode());
                            break;
                        case ACTIVATION_PROSODIE_CARTE:
                            // getTryCreditAfter unboxes a Boolean, so this branch needs an
                            // Operation built by ActivationProsodie, which sets it.
                            startExecuteProsodieActivationCarte(activity, operation.getMontantC3(), operation.getTicketID(), operation.getCaisse(), operation.getTryCreditAfter());
                            break;
                        case ACTIVATION_PROSODIE_COFFRET:
                            startExecuteProsodieActivationCoffretCadeau(activity, operation.getMontantC3(), operation.getTicketID(), operation.getCaisse(), operation.getCodeProduit(), operation.getNumeroCoffret());
                            break;
                        case CONSULTATION_PROSODIE:
                            startExecuteProsodieConsultation(activity, operation.getCaisse(), operation.getBarcode());
                            break;
                        case CONTROLE_CHEQUE:
                            startExecuteControleCheque(activity, operation.getCmc7(), operation.getMontantC3(), operation.getCurrency(), operation.getCaisse(), operation.getExtras());
                            break;
                        case PRELECTURE:
                            // getAbordAfter unboxes likewise, so this branch needs an Operation
                            // from the Prelecture factory.
                            startExecutePrelecture(activity, operation.getCaisse(), operation.getAbordAfter(), operation.getTenderType());
                            break;
                        default:
                            // Catches any OperationType value with no branch above and reports a
                            // generic error through the handler.
                            getHandler().error(activity.getString(R.string.error_occur));
                            break;
                    }
                } else {
                    // A non-physical device handles only configuration, initialisation and plain
                    // transactions, all answered locally by the methods below; every other type
                    // becomes a handler error.
                    switch (operation.getType()) {
                        case CONFIGURATION:
                            startConfiguration(activity, operation.getCaisse());
                            break;
                        case INITIALISATION:
                            startInitialisation(activity, operationListener, operation);
                            break;
                        case TRANSACTION:
                            startTransaction(activity, operation.getPaymentOperation(), operation.getMontantC3(), operation.getCurrency(), operation.getTicketID(), operation.getCaisse(), operation.getExtras());
                            break;
                        default:
                            getHandler().error("Impossible avec un terminal non connecté");
                            break;
                    }
                }
            }


        });
    }

    /**
     * Hook for subclasses to clear per-operation state before the handler is rebound; empty here.
     */
    protected void resetOperation() {

    }

    /**
     * Physical terminals configure on a new thread. A simulator reports success at once with the
     * bound config and leaves the connection status unchanged, unlike successConfiguration.
     */
    private final void startConfiguration(final Activity activity, final String caisse) {
        if (isPhysique())
            Utils.ThreadUtils.createAndStart(getClass(), "startConfiguration", new Runnable() {
                @Override
                public void run() {
                    startExecuteConfiguration(activity, caisse);
                }
            });
        else
            getHandler().successConfiguration(getConfigMonetique());
    }

    /**
     * The default succeeds straight away; subclasses that talk to a terminal override it and call
     * successConfiguration when done.
     */
    protected void startExecuteConfiguration(Activity activity, String caisse) {
        successConfiguration();
    }


    /**
     * When false, checkConfigMonetique leaves the create-new entry out of the choice list.
     */
    protected boolean canCreateNewConfigMonetique() {
        return true;
    }

    /**
     * Marks the device connected before notifying, so listeners see CONNECTED when the success
     * arrives.
     */
    public final void successConfiguration() {
        setStatutConnexion(StatutConnexion.CONNECTED);
        getHandler().successConfiguration(getConfigMonetique());
    }

    /**
     * For a physical terminal the handler listener is wrapped, so a success stamps and saves the
     * last-init date before the caller's listener sees the result. This replaces the binding
     * executeOperation made.
     */
    private final void startInitialisation(final Activity activity, final OperationListener operationListener, final Operation operation) {

        if (isPhysique()) {
            getHandler().set(new OperationListener() {
                @Override
                public void onResult(OperationResult result) {
                    if (result.type == OperationResult.Type.SUCCESS) {
                        setLastInitialisationDateNow();
                    }
                    operationListener.onResult(result);
                }
            }, operation);
            startExecuteInitialisation(activity, operation.getCaisse());
        } else {
            // The simulator stamps the date and signals success under the CONFIGURATION kind,
            // since TypeSuccess has no initialisation value.
            setLastInitialisationDateNow();
            getHandler().success(Operation.TypeSuccess.CONFIGURATION);
        }

    }

    /**
     * Default failure for devices without initialisation. It uses the handler field directly; by
     * now executeOperation has created it through getHandler.
     */
    protected void startExecuteInitialisation(Activity activity, String caisse) {
        handler.error(getString(R.string.error_occur));
    }


    /**
     * The simulator path echoes the ticket ID as the operation number and reports success without
     * contacting anything, whatever the amount.
     */
    protected final void startTransaction(Activity activity, PayCodes.PaymentOperation paymentOperation, long montantC3, Currency currency, String ticketID, String caisse, Extra[] extras) {
        if (Log_Dev.i()) {
            Log_Dev.i(getClass(), "startTransaction", "Operation : " + paymentOperation + " - Montant : " + montantC3 + "Ticket : " + ticketID + "\n" + Utils.logStackTrace());
        }
        if (isPhysique())
            startExecuteTransaction(activity, paymentOperation, montantC3, currency, ticketID, caisse, extras);
        else {
            getHandler().getResult().setNumeroOperation(ticketID);
            getHandler().success(Operation.TypeSuccess.TRANSACTION);
        }
    }

    /**
     * Default failure; subclasses supporting card payment override this and report through the
     * handler.
     */
    protected void startExecuteTransaction(Activity activity, PayCodes.PaymentOperation paymentOperation, long montantC3, Currency currency, String ticketID, String caisse, Extra[] extras) {
        handler.error(getString(R.string.error_occur));
    }

    /**
     * This and the following defaults reject the operation as incompatible. A subclass overrides
     * the ones its terminal supports; the has-methods below return false by default to match.
     */
    protected void startExecuteAlipay(Activity activity, PayCodes.PaymentOperation operation, long montantC3, Currency currency, String ticketID, String caisse, String barcode, String merchantNumber) {
        handler.error(Utils.getString(activity.getApplicationContext(), R.string.tpe_not_compatbile));
    }

    protected void startExecuteWeChat(Activity activity, PayCodes.PaymentOperation operation, long montantC3, Currency currency, String ticketID, String caisse, String barcode, String merchantNumber) {
        handler.error(Utils.getString(activity.getApplicationContext(), R.string.tpe_not_compatbile));
    }

    protected void startExecuteProsodie(Activity activity, PayCodes.PaymentOperation operation, long montantC3, String ticketID, String caisse) {
        handler.error(Utils.getString(activity.getApplicationContext(), R.string.tpe_not_compatbile));
    }

    protected void startExecuteProsodieActivationCarte(Activity activity, long montantC3, String ticketID, String caisse, boolean tryCreditAfter) {
        handler.error(Utils.getString(activity.getApplicationContext(), R.string.tpe_not_compatbile));
    }

    protected void startExecuteProsodieActivationCoffretCadeau(Activity activity, long montantC3, String ticketID, String caisse, String codeProduit, String numeroCoffret) {
        handler.error(Utils.getString(activity.getApplicationContext(), R.string.tpe_not_compatbile));
    }

    protected void startExecuteProsodieConsultation(Activity activity, String caisse, String barcode) {
        // Unlike its siblings, this default reports a literal message instead of the string
        // resource.
        handler.error("Le terminal n'est pas compatible");
    }

    protected void startExecuteProsodieDemat(Activity activity, PayCodes.PaymentOperation operation, long montantC3, String ticketID, String caisse, String barcode) {
        handler.error(Utils.getString(activity.getApplicationContext(), R.string.tpe_not_compatbile));
    }

    protected void startExecutePrelecture(Activity activity, String caisse, boolean abordAfter, TenderType tenderType) {
        handler.error(Utils.getString(activity.getApplicationContext(), R.string.tpe_not_compatbile));
    }

    protected void startExecuteControleCheque(Activity activity, String cmc7, long montantC3, Currency currency, String caisse, Extra[] extras) {
        handler.error(Utils.getString(activity.getApplicationContext(), R.string.tpe_not_compatbile));
    }


    /**
     * The default classifies any result as DEGRADE; subclasses that run cheque control read the
     * real answer from the result.
     */
    public OnControleChequeResult.ControleCheque getControleCheque(OperationResult result) {
        return OnControleChequeResult.ControleCheque.DEGRADE;
    }

    /**
     * Public final entry that always reaches the hook; the base hook does nothing.
     */
    public final void tryAbortAfterCardAcquisition(String caisse) {
        abortAfterCardAcquisition(caisse);
    }

    protected void abortAfterCardAcquisition(String caisse) {
    }

    /**
     * Callers check this before offering a stop; the base says no, though tryStopTransaction still
     * runs.
     */
    public boolean canStopTransaction() {
        return false;
    }

    /**
     * Convenience overload: no forcing, with a callback.
     */
    public void tryStopTransaction(Runnable runAfter) {
        tryStopTransaction(false, runAfter);
    }

    /**
     * Convenience overload: no callback.
     */
    public void tryStopTransaction(boolean canForce) {
        tryStopTransaction(canForce, null);
    }

    /**
     * Arms DelayedForceClose with the handler and runAfter before the stop runs on its own thread.
     * The base doStopTransaction only cancels it, so overrides that call super keep that
     * cancellation.
     */
    public void tryStopTransaction(final boolean canForce, Runnable runAfter) {
        DelayedForceClose.start(handler, runAfter);
        Utils.ThreadUtils.createAndStart(getClass(), "tryStopTransaction", new Runnable() {
            @Override
            public void run() {
                doStopTransaction(canForce);
            }
        });
    }

    protected void doStopTransaction(boolean canForce) {
        DelayedForceClose.cancel();
    }

    /**
     * Public final entry around the onReleased hook, which is empty here.
     */
    public final void release() {
        onReleased();
    }

    protected void onReleased() {

    }

    /**
     * Shows loading, builds a VerifierConnexion, whose constructor already marks the device
     * NOT_CONNECTED, and routes handler UI through its forwarding listener. The final status
     * reaches connectionListener.onResult.
     */
    public void verifierConnexion(final Activity activity, final ConnectionListener connectionListener, final Currency currentDevise) {
        connectionListener.showLoading(true);
        VerifierConnexion verifierConnexion = new VerifierConnexion(connectionListener);
        setUIListener(verifierConnexion.uiListener);
        getHandler().displayMessage("Connexion au terminal...");
        startVerifierConnexion(activity, verifierConnexion, currentDevise);
    }

    /**
     * A listener that is not also a UITpeListener cannot show the explanation, so the status is
     * reset to NOT_TESTED and reported at once. Otherwise the listener's explanation drives a
     * two-step Result: the first answer agrees to a test, the second is the user's verdict on it.
     */
    protected void startVerifierConnexion(final Activity activity, final VerifierConnexion verifierConnexion, final Currency currentDevise) {
        if (!(verifierConnexion.listener instanceof TpeHandler.UITpeListener)) {
            setStatutConnexion(StatutConnexion.NOT_TESTED);
            verifierConnexion.onResult();
        } else {
            verifierConnexion.listener.showLoading(false);
            verifierConnexion.listener.displayExplanation(new Result<Boolean>() {
                private int step = 1;

                @Override
                public void run(final Boolean param) {
                    switch (step) {
                        case 1:
                            // step advances before acting, so a third call falls through both
                            // cases and does nothing.
                            step++;
                            if (param != null && param) {
                                // The test operation's outcome, success or not, only triggers the
                                // report; the status reported is whatever step 2 or the pairing
                                // set.
                                final OperationListener checkListener = new OperationListener() {
                                    @Override
                                    public void onResult(OperationResult result) {
                                        verifierConnexion.onResult();
                                    }
                                };
                                // Test debit: caisse "1", montantC3 2 in the current currency,
                                // ticket "0", no extras. With a two-decimal currency that is 0.02.
                                final Operation operation = Operation.Transaction(PayCodes.PaymentOperation.DEBIT, "1", 2, currentDevise, "0", null);
                                // Started on its own thread, so the dialog callback returns before
                                // the operation runs.
                                Utils.ThreadUtils.createAndStart(getClass(), "verifierConnexion", new Runnable() {
                                    @Override
                                    public void run() {
                                        executeOperation(activity, checkListener, operation);
                                    }
                                });
                            } else {
                                cancel();
                            }
                            break;
                        case 2:
                            step++;
                            // A null answer counts as not connected.
                            if (param != null && param) {
                                setStatutConnexion(StatutConnexion.CONNECTED);
                            } else {
                                setStatutConnexion(StatutConnexion.NOT_CONNECTED);
                            }
                            break;
                    }
                }

                @Override
                public void cancel() {
                    // Cancelling at any point reports NOT_TESTED, so statutAppairage drops back to
                    // 0.
                    setStatutConnexion(StatutConnexion.NOT_TESTED);
                    verifierConnexion.onResult();
                }
            });
        }
    }

    /**
     * Adapts a ConnectionListener to the handler's UI. If the listener also implements
     * UITpeListener each call is forwarded. Otherwise prompts are cancelled at once, so a
     * verification never waits on a dialog nobody shows, and display calls are dropped.
     */
    public class VerifierConnexion {
        public ConnectionListener listener;
        public TpeHandler.UITpeListener uiListener;

        private VerifierConnexion(final ConnectionListener connectionListener) {
            // Marks the device NOT_CONNECTED before any check, so an abandoned check does not
            // leave a stale CONNECTED behind.
            PaymentDevice.this.setStatutConnexion(StatutConnexion.NOT_CONNECTED);
            listener = connectionListener;
            final TpeHandler.UITpeListener mUiListener = connectionListener instanceof TpeHandler.UITpeListener ? (TpeHandler.UITpeListener) connectionListener : null;
            uiListener = new TpeHandler.UITpeListener() {
                @Override
                public void onDisplayMessage(Object message) {
                    if (mUiListener != null) {
                        mUiListener.onDisplayMessage(message);
                    }
                }

                @Override
                public void onInput(String message, String[] labels, String[] pictos, Integer[] maxLenghts, Result<String[]> listener) {
                    if (mUiListener != null) {
                        mUiListener.onInput(message, labels, pictos, maxLenghts, listener);
                    } else {
                        // Cancelling rather than ignoring keeps the handler's flow moving when
                        // there is no UI.
                        listener.cancel();
                    }
                }

                @Override
                public void onQuestion(String question, String labelPositive, String labelNegative, Result<Boolean> listener) {
                    if (mUiListener != null) {
                        mUiListener.onQuestion(question, labelPositive, labelNegative, listener);
                    } else {
                        listener.cancel();
                    }
                }

                @Override
                public void onEditFile(String content, List<String> cmd, Result<List<String>> listener) {
                    if (mUiListener != null) {
                        mUiListener.onEditFile(content, cmd, listener);
                    } else {
                        listener.cancel();
                    }
                }

                @Override
                public void onPinPad(String message, Integer min, int digitsIndex, boolean intermediateDigit, boolean withFnc, boolean withBallEchoAlipay, Result<String> listener) {
                    if (mUiListener != null) {
                        mUiListener.onPinPad(message, min, digitsIndex, intermediateDigit, withFnc, withBallEchoAlipay, listener);
                    } else {
                        listener.cancel();
                    }
                }

                @Override
                public void onChoice(List choiceLabels, boolean isCancel, Result<Integer> listener) {
                    if (mUiListener != null) {
                        mUiListener.onChoice(choiceLabels, isCancel, listener);
                    } else {
                        listener.cancel();
                    }
                }

                @Override
                public void onSignature(Result<String> listener) {
                    if (mUiListener != null) {
                        mUiListener.onSignature(listener);
                    } else {
                        listener.cancel();
                    }
                }

                @Override
                public void setCancelable(boolean isCancelable) {
                    if (mUiListener != null) {
                        mUiListener.setCancelable(isCancelable);
                    }
                }

                @Override
                public void showLoading(boolean activate) {
                    if (mUiListener != null) {
                        mUiListener.showLoading(activate);
                    }
                }

                @Override
                public Context getContext() {
                    if (mUiListener != null) {
                        return mUiListener.getContext();
                    }
                    // No UI means no context; getString then falls back through Utils with a null
                    // context.
                    return null;
                }

                @Override
                public void dismiss() {
                    if (mUiListener != null) {
                        mUiListener.dismiss();
                    }
                }
            };
        }

        /**
         * Reports the device's current status first, then dismisses the UI; the constructor always
         * assigns uiListener.
         */
        public void onResult() {
            listener.onResult(PaymentDevice.this.getStatutConnexion());

            if (uiListener != null) {
                uiListener.dismiss();
            }
        }

        /**
         * Delegates to the listener, whose default answers false.
         */
        public boolean isRapide() {
            return listener.isRapide();
        }
    }

    /**
     * Vérifie l'appairage avec le périphérique.
     * ATTENTION : Comme cette fonction se fait dans des threads, il faut passer la suite du code dans le "runAfter".
     *
     * @param caisse   numéro de caisse où va être effectué l'opération
     * @param runAfter code à excécuter si la vérification se passe bien.
     */
    public final void checkAppairage(final String caisse, final Runnable runAfter) {

        // The physical path runs on a worker thread: startCheckAppairage finds the link, the USB
        // detach listener is refreshed for the chosen device, the config is checked, then runAfter
        // runs. The error paths in this class report through the handler instead of calling
        // runAfter. A simulator runs runAfter on the caller's thread.
        if (isPhysique()) {

            Utils.ThreadUtils.createAndStart(getClass(), "checkAppairage", new Runnable() {
                @Override
                public void run() {
                    startCheckAppairage(new Runnable() {
                        @Override
                        public void run() {
                            // Refreshed here because pairing may just have picked a different USB
                            // device.
                            if (connection instanceof Connection.CheckConnectionUSB) {
                                ((Connection.CheckConnectionUSB) connection).updateDetachListener(getUsbDevice());
                            }
                            checkConfigMonetique(new Runnable() {
                                @Override
                                public void run() {
                                    runAfter.run();
                                }
                            });
                        }
                    }, caisse);
                }
            });

        } else
            runAfter.run();
    }

    /**
     * Vérifie la configuration monétique et la créée si besoin.
     *
     * @param runAfter action à réaliser si la vérification se passe bien
     */
    protected final void checkConfigMonetique(final Runnable runAfter) {
        // hasConfigMonetique is true whenever the subclass needs no config, so those terminals go
        // straight to runAfter.
        if (!hasConfigMonetique()) {
            List<ConfigMonetique> listeConfigMonetique = RCTpe.ConfigMonetiqueManager.getListe();
            if (listeConfigMonetique.size() > 0) {
                // Only configs whose class is exactly the subclass's compatible class are offered;
                // subclasses of it do not match, and with the default null class none do.
                Class clazz = getClassConfigMonetiqueCompatible();
                final List<ConfigMonetique> plcompatible = new ArrayList<>();
                for (ConfigMonetique config : listeConfigMonetique) {
                    if (config.getClass() == clazz) {
                        plcompatible.add(config);
                    }
                }
                if (plcompatible.size() > 0) {
                    List<String> labels = new ArrayList<>();
                    for (ConfigMonetique config : plcompatible) {
                        labels.add(config.getName());
                    }
                    if (canCreateNewConfigMonetique()) {
                        // The create entry is appended last, so its index equals the number of
                        // compatible configs.
                        labels.add("Créer une nouvelle configuration monétique");
                    }
                    getHandler().choice(labels, true, new Result<Integer>() {
                        @Override
                        public void run(Integer param) {
                            // A null or out-of-list index means create; for example with two
                            // configs listed, index 2 is the create entry.
                            if (param == null || param >= plcompatible.size()) {
                                createAndSetConfigMonetique(runAfter);
                            } else {
                                ConfigMonetique config = plcompatible.get(param);
                                // Binding an existing config may raise mustBeSaved, which the
                                // continuation in executeOperation persists.
                                setConfigMonetiqueUUID(config.getUUID());
                                runAfter.run();
                            }
                        }

                        @Override
                        public void cancel() {
                            // Cancelling the choice ends the operation with an error and never
                            // calls runAfter.
                            getHandler().error("Annulation");
                        }
                    });
                } else {
                    createAndSetConfigMonetique(runAfter);
                }
            } else {
                createAndSetConfigMonetique(runAfter);
            }
        } else {
            runAfter.run();
        }
    }

    /**
     * Continues at once if the subclass needs no config. Otherwise the subclass builds one: a
     * non-null config is bound, registered with the manager and followed by runAfter, while null
     * reports a generic error. The default builder answers null, so a subclass needing a config
     * must override startCreateConfigMonetique.
     */
    public final void createAndSetConfigMonetique(final Runnable runAfter) {
        if (!needConfigMonetique()) {
            runAfter.run();
        } else {
            startCreateConfigMonetique(new ConfigMonetiqueListener() {
                @Override
                public void onResult(ConfigMonetique config) {
                    if (config != null) {
                        setConfigMonetiqueUUID(config.getUUID());
                        RCTpe.ConfigMonetiqueManager.add(config);
                        runAfter.run();
                    } else {
                        getHandler().error(null);
                    }
                }
            });
        }
    }

    /**
     * Default builder: no config, which createAndSetConfigMonetique turns into an error.
     */
    protected void startCreateConfigMonetique(ConfigMonetiqueListener listener) {
        listener.onResult(null);
    }

    /**
     * Default has nothing to update and just continues.
     */
    protected void updateConfigMonetique(CONFIG config, Runnable runAfter) {
        runAfter.run();
    }

    /**
     * Default false, which makes hasConfigMonetique true and skips the whole config step.
     */
    protected boolean needConfigMonetique() {
        return false;
    }

    protected final boolean hasConfigMonetique() {
        // A blank UUID or the literal string "null" both count as missing.
        return !needConfigMonetique() || (!Utils.isBlank(uuidConfigMonetique) && !uuidConfigMonetique.equals("null"));
    }

    /**
     * Default null, so no stored config can match in checkConfigMonetique.
     */
    protected Class getClassConfigMonetiqueCompatible() {
        return null;
    }

    protected List<UsbDevice> getUsbDevices() {
        // Returned in a new list, so callers may modify it; subclasses override this to filter
        // which devices chooseUsbTerminal offers.
        return new ArrayList<UsbDevice>(Utils.USBUtils.getPairedDevices());
    }

    /**
     * The default ignores the handler and returns the cached device; subclasses may use the
     * handler's context to locate one.
     */
    protected UsbDevice getUsbDevice(TpeHandler handler) {
        return usbDevice;
    }

    public UsbDevice getUsbDevice() {
        return usbDevice;
    }

    protected boolean hasPermissionUSB(Context ctx) {
        // Checks the cached field, so usbDevice must be set first, as startCheckAppairage does
        // just before calling it.
        return Utils.USBUtils.hasPermission(ctx, this.usbDevice);
    }


    /**
     * Resolves the physical link according to connectionType, then continues with
     * typeCheckAppairage. Branches that need user input prompt through the handler and return; the
     * answer re-enters checkAppairage with the updated state, so one operation may pass through
     * here several times.
     */
    protected void startCheckAppairage(final Runnable runAfter, final String caisse) {
        if (isUSB()) {
            // First the device a subclass already holds. If none and a name is known, a paired
            // device with that name is looked up, and its system device name becomes the
            // connection address when compatible.
            UsbDevice device = getUsbDevice(getHandler());
            if (device == null && !Utils.isBlank(deviceName)) {
                log("startCheckAppairage.usb", "deviceName : " + deviceName);
                device = Utils.USBUtils.getPairedDeviceByName(deviceName);
                if (device != null && isCompatible(device)) {
                    String checkAddress = device.getDeviceName();
                    getConnection().setAddress(checkAddress);
                } else {
                    device = null;
                }
            }
            // Next the stored address. A compatible device there is cached and proposed to the
            // user by product name, and the answer re-enters pairing.
            if (device == null) {
                String checkAddress = getAddress();
                log("startCheckAppairage.usb", "checkAddress : " + checkAddress);
                if (!Utils.isBlank(checkAddress)) {
                    device = Utils.USBUtils.getPairedDeviceByAddress(checkAddress);
                    if (device != null && isCompatible(device)) {
                        usbDevice = device;
                        deviceName = usbDevice.getProductName();
                        log("startCheckAppairage.usb", "deviceName : " + deviceName);
                        if (!Utils.isBlank(deviceName) && !deviceName.equals("null")) {
                            getHandler().question("Utiliser le terminal " + deviceName + " ?",
                                    "OUI",
                                    "NON",
                                    new Result<Boolean>() {
                                        @Override
                                        public void run(Boolean param) {
                                            // Only an explicit NON clears device, name and
                                            // address, so the next pass ends in chooseUsbTerminal.
                                            // A yes or null answer keeps the cached device, which
                                            // the default getUsbDevice returns on the next pass.
                                            if (param != null && !param) {
                                                usbDevice = null;
                                                deviceName = null;
                                                getConnection().setAddress(null);
                                            }
                                            // Re-entry restarts from the top on a new worker
                                            // thread with the updated fields.
                                            checkAppairage(caisse, runAfter);
                                        }

                                        @Override
                                        public void cancel() {
                                            getHandler().cancel();
                                        }
                                    });
                            return;
                        } else {
                            // No readable product name: fall back to the device's own name and
                            // re-enter; the cached usbDevice makes the next pass go straight to
                            // the permission check.
                            deviceName = name;
                            checkAppairage(caisse, runAfter);
                            return;
                        }
                    } else {
                        device = null;
                    }
                }
            }
            // No device by holder, name or address: the user chooses from the paired USB list.
            if (device == null) {
                chooseUsbTerminal(PaymentDevice.this, caisse, runAfter, null);
                return;
            }
            Log_Dev.i(getClass(), "startCheckAppairage", "checkUSB permission of [" + deviceName + "]");
            // Cached before the permission check because hasPermissionUSB reads the field.
            usbDevice = device;
            if (!hasPermissionUSB(getHandler().getContext())) {
                Log_Dev.i(getClass(), "checkUSB", "USB device has no permission");
                // The permission listener guards against a second callback, so pairing continues
                // or fails at most once and any repeat is only logged.
                Utils.USBUtils.askPermission(getHandler().getContext(), device, Log_Dev.getInstance(),
                        new Utils.USBUtils.UsbReceiver.USBPermissionListener(true) {
                            private boolean alreadyExecuted = false;

                            @Override
                            public void onPermissionGranted() {
                                if (alreadyExecuted) {
                                    Log_Dev.e(PaymentDevice.this.getClass(), "onUsbPermissionGranted", "ALREADY EXECUTED !");
                                } else {
                                    alreadyExecuted = true;
                                    PaymentDevice.this.setStatutConnexion(StatutConnexion.CONNECTED);
                                    Log_Dev.i(getClass(), "checkUSB", "onPermissionGranted");
                                    typeCheckAppairage(caisse, runAfter);
                                }
                            }

                            @Override
                            public void onPermissionDenied() {
                                if (alreadyExecuted) {
                                    Log_Dev.e(PaymentDevice.this.getClass(), "onPermissionDenied", "ALREADY EXECUTED !");
                                } else {
                                    alreadyExecuted = true;
                                    PaymentDevice.this.setStatutConnexion(StatutConnexion.NOT_CONNECTED);
                                    Log_Dev.i(getClass(), "checkUSB", "onPermissionDenied");
                                    getHandler().error(getString(R.string.tpe_usb_not_allowed));
                                }
                            }
                        });
                return;
            } else {
                // Permission already held: connected, and control falls through to
                // typeCheckAppairage below.
                PaymentDevice.this.setStatutConnexion(StatutConnexion.CONNECTED);
            }
        } else if (isBluetooth()) {
            // Bluetooth: a name match, then an address match. Either one sets CONNECTED from the
            // pairing list alone and syncs the other attribute, address or name.
            BluetoothDevice device = null;
            if (!Utils.isBlank(deviceName)) {
                device = Utils.BluetoothUtils.getPairedDeviceByName(deviceName);
                if (device != null) {
                    String checkAddress = device.getAddress();
                    getConnection().setAddress(checkAddress);
                    setStatutConnexion(StatutConnexion.CONNECTED);
                }
            }
            if (device == null) {
                String checkAddress = getAddress();
                if (!Utils.isBlank(checkAddress)) {
                    device = Utils.BluetoothUtils.getPairedDeviceByAddress(checkAddress);
                    if (device != null) {
                        deviceName = device.getName();
                        setStatutConnexion(StatutConnexion.CONNECTED);
                    }
                }
            }
            // Nothing matched: with no paired devices it fails. Otherwise it asks the user to pair
            // first, then offers every paired device as "name (address)".
            if (device == null) {
                final List<BluetoothDevice> devices = Utils.BluetoothUtils.getPairedDevices();
                if (devices.isEmpty()) {
                    setStatutConnexion(StatutConnexion.NOT_CONNECTED);
                    getHandler().error(getString(R.string.no_tpe_bluetooth_detected));
                } else {
                    getHandler().question(getName() + "\n" + getString(R.string.connect_bluetooth_first),
                            getString(R.string.continuer),
                            getString(R.string.cancel),

                            new Result<Boolean>() {
                                @Override
                                public void run(Boolean param) {
                                    if (param != null && param) {
                                        List<String> labels = new ArrayList<>();
                                        for (BluetoothDevice device : devices) {
                                            labels.add(device.getName() + " (" + device.getAddress() + ")");
                                        }
                                        getHandler().choice(labels,
                                                true,
                                                new Result<Integer>() {
                                                    @Override
                                                    public void run(Integer index) {
                                                        // A null or negative index is treated as
                                                        // cancellation.
                                                        if (index != null && index >= 0) {
                                                            BluetoothDevice device = devices.get(index);
                                                            Connection.CheckConnectionBluetooth connection = new Connection.CheckConnectionBluetooth(device);
                                                            // A new Bluetooth connection is installed and
                                                            // pairing re-enters, where the address lookup now
                                                            // finds the device and sets its name.
                                                            setConnection(connection);
                                                            setStatutConnexion(StatutConnexion.CONNECTED);
                                                            checkAppairage(caisse, runAfter);
                                                        } else {
                                                            setStatutConnexion(StatutConnexion.NOT_CONNECTED);
                                                            getHandler().error("Annulation");
                                                        }
                                                    }

                                                    @Override
                                                    public void cancel() {
                                                        setStatutConnexion(StatutConnexion.NOT_CONNECTED);
                                                        getHandler().error("Annulation");
                                                    }
                                                });
                                    } else {
                                        setStatutConnexion(StatutConnexion.NOT_CONNECTED);
                                        getHandler().error("Annulation");
                                    }
                                }

                                @Override
                                public void cancel() {
                                    setStatutConnexion(StatutConnexion.NOT_CONNECTED);
                                    getHandler().error("Annulation");
                                }
                            });
                }
                // Returns on every path of this branch, so typeCheckAppairage runs only after a
                // later pass finds a device.
                return;
            }
        } else if (isEthernet() && Utils.isBlank(getAddress())) {
            String[] labels = new String[]{getString(R.string.terminal_ip)};
            String[] pictos = new String[]{Utils.EthernetUtils.getIpPrefix()};
            Integer[] maxLenghts = new Integer[]{1};
            getHandler().input(labels, pictos, maxLenghts, new Result<String[]>() {
                @Override
                public void run(String[] param) {
                    String ip = "";
                    // The try only covers a null or empty answer; this method runs no format check
                    // on the text itself.
                    try {
                        ip = param[0];
                    } catch (Exception e) {
                        getHandler().error(getString(R.string.invalid_ip));
                        return;
                    }

                    Connection.CheckConnectionEthernet connection = new Connection.CheckConnectionEthernet(ip);
                    PaymentDevice.this.setConnection(connection);
                    // Status stays NOT_CONNECTED until a subclass's type check proves the link;
                    // the re-entry runs with the new connection.
                    PaymentDevice.this.setStatutConnexion(StatutConnexion.NOT_CONNECTED);
                    checkAppairage(caisse, runAfter);
                }

                @Override
                public void cancel() {
                    setStatutConnexion(StatutConnexion.NOT_CONNECTED);
                    getHandler().error(null);
                }
            });

            // The input prompt is made cancellable, so cancel() can report NOT_CONNECTED and end
            // the operation.
            getHandler().setCancelable(true);
            return;
        }

        // Reached after a USB permission was already held, a Bluetooth match, an Ethernet device
        // with an address, or any other connection type such as direct.
        typeCheckAppairage(caisse, runAfter);
    }

    /**
     * Default accepts any USB device; subclasses narrow it to their terminal's product.
     */
    protected boolean isCompatible(UsbDevice device) {
        return true;
    }

    /**
     * Lets a caller of chooseUsbTerminal learn which device was picked before pairing resumes.
     */
    public interface OnChoiceUsbDevice {
        void run(UsbDevice device);
    }

    /**
     * Static, so it can run for any device. It lists the device's USB candidates, asks to
     * continue, then offers the choice. A chosen device that has or gets permission is passed to
     * onChoiceUsbDevice, installed as a USB connection, saved, and pairing re-enters
     * checkAppairage.
     */
    public static void chooseUsbTerminal(final PaymentDevice device, final String caisse, final Runnable runAfter, final OnChoiceUsbDevice onChoiceUsbDevice) {
        log(device, "chooseUsbTerminal");
        final List<UsbDevice> devices = device.getUsbDevices();
        if (devices.isEmpty()) {
            log(device, "chooseUsbTerminal", "UsbDevice list empty");
            device.setStatutConnexion(StatutConnexion.NOT_CONNECTED);
            device.getHandler().error(device.getString(R.string.no_tpe_usb_detected));
        } else {
            log(device, "chooseUsbTerminal", "UsbDevice list size : " + devices.size());
            device.getHandler().question(device.getName() + "\n\r<br/>" + device.getString(R.string.select_usb_terminal),
                    device.getString(R.string.continuer),
                    device.getString(R.string.cancel),
                    new Result<Boolean>() {
                        @Override
                        public void run(Boolean param) {
                            if (param != null && param) {
                                List<String> labels = new ArrayList<>();
                                for (UsbDevice d : devices) {
                                    String productName = d.getProductName();
                                    String deviceName = d.getDeviceName();
                                    // A product name that is blank or the literal "null" leaves
                                    // the label as the system device name alone.
                                    if (Utils.isBlank(productName) || productName.equals("null")) {
                                        labels.add(deviceName);
                                    } else {
                                        labels.add(productName + " : " + deviceName);
                                    }
                                }
                                device.getHandler().choice(labels,
                                        true,
                                        new Result<Integer>() {
                                            @Override
                                            public void run(Integer index) {
                                                // A null or negative index counts as cancellation
                                                // and sets NOT_CONNECTED.
                                                if (index != null && index >= 0) {
                                                    final UsbDevice usbDevice = devices.get(index);
                                                    if (!Utils.USBUtils.hasPermission(device.getHandler().getContext(), usbDevice)) {
                                                        Log_Dev.i(getClass(), "checkUSB", "USB device no permission");
                                                        Utils.USBUtils.askPermission(usbDevice, Log_Dev.getInstance(),
                                                                new Utils.USBUtils.UsbReceiver.USBPermissionListener() {
                                                                    @Override
                                                                    public void onPermissionGranted() {
                                                                        onUsbPermissionGranted(usbDevice);
                                                                    }

                                                                    @Override
                                                                    public void onPermissionDenied() {
                                                                        log(device, "chooseUsbTerminal", "onPermissionDenied");
                                                                        device.setStatutConnexion(StatutConnexion.NOT_CONNECTED);
                                                                        device.getHandler().error(device.getString(R.string.annulation));
                                                                    }
                                                                });
                                                    } else {
                                                        onUsbPermissionGranted(usbDevice);
                                                    }
                                                } else {
                                                    log(device, "chooseUsbTerminal", "canceled");
                                                    device.setStatutConnexion(StatutConnexion.NOT_CONNECTED);
                                                    device.getHandler().error(device.getString(R.string.annulation));
                                                }
                                            }

                                            private void onUsbPermissionGranted(UsbDevice usbDevice) {
                                                log(device, "chooseUsbTerminal", "Selected : " + usbDevice.getProductName());
                                                if (onChoiceUsbDevice != null) {
                                                    onChoiceUsbDevice.run(usbDevice);
                                                }
                                                // The cache is not set here; the re-entered pass
                                                // finds the device again through the connection's
                                                // address.
                                                Connection.CheckConnectionUSB connection = new Connection.CheckConnectionUSB(usbDevice);
                                                device.setConnection(connection);
                                                // Saved before re-entry so the chosen address is
                                                // stored even if later steps fail; save does nothing
                                                // when RCTpe does not know this UUID.
                                                device.save();
                                                device.checkAppairage(caisse, runAfter);
                                            }

                                            @Override
                                            public void cancel() {
                                                log(device, "chooseUsbTerminal", "canceled");
                                                device.setStatutConnexion(StatutConnexion.NOT_CONNECTED);
                                                device.getHandler().error(device.getString(R.string.annulation));
                                            }
                                        });
                            } else {
                                // Declining the first question reports cancellation without
                                // changing the connection status.
                                device.getHandler().error(device.getString(R.string.annulation));
                            }
                        }

                        @Override
                        public void cancel() {
                            device.setStatutConnexion(StatutConnexion.NOT_CONNECTED);
                            device.getHandler().cancel();
                        }
                    });
        }
    }


    /**
     * Runs the subclass's type check on its own thread, so the prompt callbacks that lead here
     * return first.
     */
    protected final void typeCheckAppairage(final String caisse, final Runnable runAfter) {
        Utils.ThreadUtils.createAndStart(getClass(), "typeCheckAppairage", new Runnable() {
            @Override
            public void run() {
                startTypeCheckAppairage(caisse, runAfter);
            }
        });
    }

    /**
     * Default has nothing terminal-specific to check and continues at once; subclasses open the
     * link here and call runAfter only on success.
     */
    protected void startTypeCheckAppairage(String caisse, Runnable runAfter) {
        runAfter.run();
    }

    /**
     * Empty hook; subclasses fill connection here when getConnection finds it null.
     */
    protected void createConnection() {
    }

    /**
     * Called lazily from several places and from the constructor path, so an override must not
     * depend on subclass fields being set.
     */
    protected TpeHandler createHandler() {
        return new TpeHandler();
    }

    /**
     * Forwards only to a handler that already exists; it does not create one.
     */
    public void onDeleted() {
        if (handler != null) {
            handler.onDeleted();
        }
    }

    /**
     * getHandler creates a handler on demand, so the context-less fallback is taken only if
     * createHandler returns null.
     */
    public final String getString(int libelle) {
        if (getHandler() != null) {
            return Utils.getString(getHandler().getContext(), libelle);
        } else {
            return Utils.getString(libelle);
        }
    }

    /**
     * Same fallback by hand for callers that hold a context but no device.
     */
    public final static String getString(Context context, int libelle) {
        if (context != null) {
            return Utils.getString(context, libelle);
        } else {
            return Utils.getString(libelle);
        }
    }

    /**
     * Four return codes get specific messages; every other code yields the generic error.
     */
    public String getStrError(ConcertProtocol.ReturnCode code) {
        int libelle = R.string.error_occur;
        switch (code) {
            case UNABLE_TO_DIALOG:
                libelle = R.string.config_tpe_cant_dialog;
                break;
            case UNABLE_TO_CONNECT:
                libelle = R.string.config_tpe_cant_connect;
                break;
            case UNKNOWN_REP:
                libelle = R.string.config_tpe_connection_lost;
                break;
            case USER_CANCEL:
                libelle = R.string.config_tpe_user_cancel;
                break;
        }
        return getString(libelle);
    }

    /**
     * Runs at the start of every executeOperation continuation: it persists a pending config
     * change with audit stamps, then refreshes the USB detach listener for the current device.
     */
    public void saveIfNeeded() {


        if (mustBeSaved)
            save(true);

        Connection connection = getConnection();
        if (connection instanceof Connection.CheckConnectionUSB) {
            ((Connection.CheckConnectionUSB) connection).updateDetachListener(getUsbDevice());
        }
    }


    /**
     * Tender kinds for pre-reading a card. One constant accepts two JC3 card types and the other a
     * single one; any other card type gives false.
     */
    public enum TenderType {
        GAX,
        COFINOGA;

        public boolean matches(JC3ApiConstants.C3CardTypes cardType) {
            if (this == COFINOGA) {
                return cardType == JC3ApiConstants.C3CardTypes.C3_CARDTYPE_CFE || cardType == JC3ApiConstants.C3CardTypes.C3_CARDTYPE_COF;
            } else if (this == GAX) {
                return cardType == JC3ApiConstants.C3CardTypes.C3_CARDTYPE_GAX;
            }
            return false;
        }
    }

    public enum StatutConnexion {
        NOT_TESTED, NOT_CONNECTED, CONNECTED;

        /**
         * Unknown names and null both fall back to NOT_TESTED; Enum.valueOf throws on each and the
         * catch absorbs it.
         */
        static StatutConnexion get(String statut) {
            try {
                return StatutConnexion.valueOf(statut);
            } catch (Exception e) {
                return StatutConnexion.NOT_TESTED;
            }
        }
    }

    /**
     * Assigns the field as well as returning it, so callers that also assign the result get the
     * same object.
     */
    protected PaymentDevice<CONFIG>.Options createOptions() {
        return options = new Options();
    }

    public boolean hasOptions() {
        return hasOptions(false);
    }

    /**
     * False when there are no options at all; the flag decides whether debug options count.
     */
    public boolean hasOptions(boolean includeDebugComponents) {
        return getOptions() != null && !getOptions().isEmpty(includeDebugComponents);
    }

    public PaymentDevice<CONFIG>.Options getOptions() {
        if (options == null)
            options = createOptions();
        return options;
    }

    /**
     * Ordered list of actions a subclass exposes for this terminal, each possibly flagged debug.
     */
    public class Options {
        private List<PaymentDevice<CONFIG>.Option> options;
        private final boolean useDebug;

        public Options() {
            useDebug = false;
            this.options = new ArrayList<>();
        }

        public boolean isEmpty() {
            return isEmpty(false);
        }

        /**
         * With includeDebugComponents false only non-debug options count, so a list of debug
         * options alone reads as empty.
         */
        public boolean isEmpty(boolean includeDebugComponents) {
            return get(includeDebugComponents).isEmpty();
        }

        public void add(PaymentDevice<CONFIG>.Option option) {
            this.options.add(option);
        }

        public List<PaymentDevice<CONFIG>.Option> get() {
            return get(false);
        }

        /**
         * True returns the live internal list with every option, debug and non-debug alike; false
         * builds a new list of the non-debug ones only.
         */
        public List<PaymentDevice<CONFIG>.Option> get(boolean debugOnly) {
            if (debugOnly)
                return this.options;
            else {
                List<PaymentDevice<CONFIG>.Option> noDebugOptions = new ArrayList<>();
                for (PaymentDevice<CONFIG>.Option option : this.options) {
                    if (!option.isDebug) {
                        noDebugOptions.add(option);
                    }
                }
                return noDebugOptions;
            }
        }
    }

    /**
     * One action offered for a terminal. The one-argument constructor marks it debug, so it is
     * hidden from get() unless debug components are included.
     */
    public abstract class Option {
        private boolean isDebug;
        private String name;

        protected Option(String name) {
            this(true, name);
        }

        protected Option(boolean isDebug, String libelle) {
            this.isDebug = isDebug;
            this.name = libelle;
        }

        /**
         * Binds the listener with an empty Operation on the outer device's handler field, not
         * getHandler, then runs startExecute on a new thread. The construct path has already
         * created that handler.
         */
        public void execute(final Activity activity, final OperationListener listener, final Object... objects) {
            PaymentDevice.this.handler.set(listener, new Operation());
            Utils.ThreadUtils.createAndStart(getClass(), "execute", new Runnable() {
                @Override
                public void run() {
                    startExecute(activity, objects);
                }
            });
        }

        protected abstract void startExecute(Activity activity, Object... objects);

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Capability flags read by callers before offering a feature; each default is false, matching
     * the rejecting startExecute defaults above.
     */
    public boolean hasAlipay() {
        return false;
    }

    public boolean hasWeChat() {
        return false;
    }

    public boolean hasProsodie() {
        return false;
    }

    public boolean isCarteRecuperableApresPaiement(CardType cardType) {
        return false;
    }

    public boolean hasCofinoga() {
        return false;
    }

    public boolean hasControleCheque() {
        return false;
    }

    public boolean hasGax() {
        return false;
    }

    public boolean hasPrinter() {
        return false;
    }

    public JSONObject getPrinterJSON() {
        return null;
    }

    /**
     * The only capability that defaults to true.
     */
    public boolean hasCashless() {
        return true;
    }

    public boolean needInitialisation() {
        return false;
    }

    public void onCloseCaisse(String caisse) {
    }

    /**
     * Lists label and value pairs for display; only a non-blank last-update date is added here,
     * and subclasses may append more.
     */
    public List<Pair<String, String>> getInfosToDisplay() {
        List<Pair<String, String>> pairs = new ArrayList<>();
        if (!Utils.isBlank(dateLastMaj)) {
            pairs.add(new Pair<>("Dernière mise à jour", dateLastMaj));
        }
        return pairs;
    }

    /**
     * Free-form key and value attached to an Operation and passed to the transaction and cheque
     * hooks.
     */
    public static class Extra {
        public String key;
        public Object value;

        public Extra(String key, Object value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public String toString() {
            return "<" + key + ":" + value + ">";
        }

        /**
         * Returns the value of the first entry with the key, or null for a null array or no match.
         * Each entry's key must be non-null, since equals is called on it.
         */
        public static Object get(Extra[] extras, String key) {
            if (extras != null) {
                for (Extra extra : extras) {
                    if (extra.key.equals(key)) {
                        return extra.value;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Callback for user prompts: run carries the answer, cancel means the prompt was dismissed.
     */
    public interface Result<T> {
        void run(T param);

        void cancel();
    }

    public interface ConfigMonetiqueListener {
        void onResult(ConfigMonetique config);
    }

    public interface SetFavoriListener {
        Context getContext();

        void onFailure();

        void onSuccess();
    }

    /**
     * Receives the outcome of verifierConnexion. The default displayExplanation cancels at once,
     * so a UI listener that does not override it ends the check with NOT_TESTED.
     */
    public interface ConnectionListener {
        default void displayExplanation(Result<Boolean> result) {
            result.cancel();
        }

        default boolean isRapide() {
            return false;
        }

        void onResult(StatutConnexion statutConnexion);

        default void showLoading(boolean show) {
        }
    }

    /**
     * Describes one request to the terminal. The static factories set the type and only the fields
     * that kind uses, and executeOperation reads them through the private getters.
     */
    public static class Operation {

        /**
         * Table and column names for a store of executed operations; toJSON fills the NAME entry
         * with the type.
         */
        public static final String SQL_TABLE = "payment_device_operations";

        public static final String PRIMARY = "id_operation";
        public static final String UUID_DEVICE = "uuid_device";
        public static final String PARAMS = "params";
        public static final String NAME = "name";
        public static final String DATE = "date";
        public static final String RESULT = "result";
        public static final String SUCCESS = "success";

        /**
         * Kind of success passed to the handler; the simulator's initialisation reuses
         * CONFIGURATION.
         */
        public enum TypeSuccess {
            CONFIGURATION,
            TRANSACTION,
            RELEASE
        }

        /**
         * One value per branch of the executeOperation dispatch.
         */
        public enum OperationType {
            CONFIGURATION,
            INITIALISATION,
            TRANSACTION,
            TRANSACTION_ALIPAY,
            TRANSACTION_WECHAT,
            TRANSACTION_PROSODIE,
            TRANSACTION_PROSODIE_DEMAT,
            ACTIVATION_PROSODIE_CARTE,
            ACTIVATION_PROSODIE_COFFRET,
            CONSULTATION_PROSODIE,
            CONTROLE_CHEQUE,
            PRELECTURE
        }

        public PayCodes.PaymentOperation paymentOperation;
        public OperationType type;
        /**
         * Amount in minor units of currency; 0 is treated as no amount by toString and toJSON.
         */
        public long montantC3 = 0;
        /**
         * "-1" marks no ticket; toString and toJSON skip it.
         */
        public String ticketID = "-1";
        public String caisse;
        public Currency currency;
        /**
         * Boxed so null can mean not set; toString and toJSON omit nulls.
         */
        public Boolean trycreditAfter;
        public String barcode;
        public String codeProduit;
        public String numeroCoffret;
        public Boolean abordAfter;
        public TenderType tenderType;
        public String cmc7;
        public String merchantNumber;
        public Extra[] extras;

        /**
         * UUID of operation (Not persist)
         */
        public String uuid = java.util.UUID.randomUUID().toString();

        private long getMontantC3() {
            return montantC3;
        }

        /**
         * @return Montant de l'opération
         */
        public BigDecimal getMontant() {
            // For example montantC3 1250 with a two-decimal currency gives 12.50; a null currency
            // uses EUR's decimals.
            return montantFromMontantC3(montantC3, currency);
        }

        private Currency getCurrency() {
            return currency;
        }

        private PayCodes.PaymentOperation getPaymentOperation() {
            return paymentOperation;
        }

        private String getTicketID() {
            return ticketID;
        }

        private String getCaisse() {
            return caisse;
        }

        private String getBarcode() {
            return barcode;
        }

        private String getMerchantNumber() {
            return merchantNumber;
        }

        /**
         * Normalises null to an empty array and stores it, so hooks receive a non-null array.
         */
        private Extra[] getExtras() {
            if (extras == null) {
                extras = new Extra[0];
            }
            return extras;
        }

        /**
         * Grows the array by one copy per call. Duplicate keys are kept, and Extra.get returns the
         * first.
         */
        public void addExtra(String key, Object value) {
            if (extras == null) {
                extras = new Extra[0];
            }
            extras = java.util.Arrays.copyOf(extras, extras.length + 1);
            extras[extras.length - 1] = new Extra(key, value);
        }

        /**
         * Unboxes the Boolean, so it must have been set, as ActivationProsodie does; otherwise it
         * throws NullPointerException.
         */
        private boolean getTryCreditAfter() {
            return trycreditAfter;
        }

        private String getCmc7() {
            return cmc7;
        }

        /**
         * Unboxes likewise; only the Prelecture factory sets it.
         */
        private boolean getAbordAfter() {
            return abordAfter;
        }

        private TenderType getTenderType() {
            return tenderType;
        }

        public OperationType getType() {
            return type;
        }

        public String getCodeProduit() {
            return codeProduit;
        }

        public String getNumeroCoffret() {
            return numeroCoffret;
        }

        /**
         * @return UUID of operation (Not persist)
         */
        public String getUUID() {
            return uuid;
        }

        @Override
        public String toString() {
            // Lists only fields with a value: zero amount, ticket "-1", blank strings and nulls
            // are left out. type must be set, since its name opens the text.
            String info = "________________________\n" + type.name() + "\n";
            if (!Utils.isBlank(uuid)) {
                info += "| uuid : " + uuid + "|\n";
            }
            if (montantC3 != 0) {
                info += "| montantC3 : " + montantC3 + "|\n";
            }
            if (currency != null) {
                info += "| currency : " + currency.symbol + "|\n";
            }
            if (paymentOperation != null) {
                info += "| paymentOperation : " + paymentOperation.name() + "|\n";
            }
            if (!Utils.isBlank(ticketID) && !ticketID.equals("-1")) {
                info += "| ticketID : " + ticketID + "|\n";
            }
            if (!Utils.isBlank(caisse)) {
                info += "| caisse : " + caisse + "|\n";
            }
            if (!Utils.isBlank(barcode)) {
                info += "| barcode : " + barcode + "|\n";
            }
            if (trycreditAfter != null) {
                info += "| tryCreditAfter : " + trycreditAfter + "|\n";
            }
            if (codeProduit != null) {
                info += "| codeProduit : " + codeProduit + "|\n";
            }
            if (numeroCoffret != null) {
                info += "| numeroCoffret : " + numeroCoffret + "|\n";
            }
            if (abordAfter != null) {
                info += "| abordAfter : " + abordAfter + "|\n";
            }
            if (tenderType != null) {
                info += "| tenderType : " + tenderType.name() + "|\n";
            }
            if (!Utils.isBlank(cmc7)) {
                info += "| cmc7 : " + cmc7 + "|\n";
            }
            if (extras != null && extras.length > 0) {
                info += "| extras : " + Utils.StringUtils.join(", ", Arrays.asList(extras)) + " |\n";
            }
            info += "________________________";
            return info;
        }

        /**
         * Same omissions as toString; extras are flattened into one joined string, not a JSON
         * array.
         */
        public JSONObject toJSON() {
            JSONObject object = new JSONObject();
            Utils.JSONUtils.put(object, NAME, type.name());
            if (montantC3 != 0) {
                Utils.JSONUtils.put(object, "montantC3", Long.valueOf(montantC3));
            }
            if (currency != null) {
                Utils.JSONUtils.put(object, "currency", currency.symbol);
            }
            if (paymentOperation != null) {
                Utils.JSONUtils.put(object, "paymentOperation", paymentOperation.name());
            }
            if (!Utils.isBlank(ticketID) && !ticketID.equals("-1")) {
                Utils.JSONUtils.put(object, "ticketID", ticketID);
            }
            if (!Utils.isBlank(caisse)) {
                Utils.JSONUtils.put(object, "caisse", caisse);
            }
            if (!Utils.isBlank(barcode)) {
                Utils.JSONUtils.put(object, "barcode", barcode);
            }
            if (trycreditAfter != null) {
                Utils.JSONUtils.put(object, "tryCreditAfter", trycreditAfter);
            }
            if (codeProduit != null) {
                Utils.JSONUtils.put(object, "codeProduit", codeProduit);
            }
            if (numeroCoffret != null) {
                Utils.JSONUtils.put(object, "numeroCoffret", numeroCoffret);
            }
            if (abordAfter != null) {
                Utils.JSONUtils.put(object, "abordAfter", abordAfter);
            }
            if (tenderType != null) {
                Utils.JSONUtils.put(object, "tenderType", tenderType.name());
            }
            if (!Utils.isBlank(cmc7)) {
                Utils.JSONUtils.put(object, "cmc7", cmc7);
            }
            if (extras != null && extras.length > 0) {
                Utils.JSONUtils.put(object, "extras ", Utils.StringUtils.join(", ", Arrays.asList(extras)));
            }
            return object;
        }

        /**
         * Configuration and initialisation carry only the caisse.
         */
        public static Operation Configuration(String caisse) {
            Operation op = new Operation();
            op.type = OperationType.CONFIGURATION;
            op.caisse = caisse;
            return op;
        }

        public static Operation Initialisation(String caisse) {
            Operation op = new Operation();
            op.type = OperationType.INITIALISATION;
            op.caisse = caisse;
            return op;
        }

        /**
         * The base factory that the other transaction kinds build on before switching the type.
         */
        public static Operation Transaction(PayCodes.PaymentOperation paymentOperation, String caisse, long montantC3, Currency currency, String ticketID, Extra[] extras) {
            Operation op = new Operation();
            op.type = OperationType.TRANSACTION;
            op.caisse = caisse;
            op.paymentOperation = paymentOperation;
            op.montantC3 = montantC3;
            op.currency = currency;
            op.ticketID = ticketID;
            op.extras = extras;
            return op;
        }

        /**
         * Reuses Transaction with no currency and no extras, so getMontant uses EUR's decimals.
         */
        public static Operation TransactionProsodie(PayCodes.PaymentOperation paymentOperation, String caisse, long montantC3, String ticketID) {
            Operation op = Transaction(paymentOperation, caisse, montantC3, null, ticketID, null);
            op.type = OperationType.TRANSACTION_PROSODIE;
            return op;
        }

        public static Operation TransactionProsodieDemat(PayCodes.PaymentOperation paymentOperation, String caisse, long montantC3, String ticketID, String barcode) {
            Operation op = Transaction(paymentOperation, caisse, montantC3, null, ticketID, null);
            op.type = OperationType.TRANSACTION_PROSODIE_DEMAT;
            op.barcode = barcode;
            return op;
        }

        /**
         * The only factory that sets trycreditAfter, needed by the activation branch of the
         * dispatch.
         */
        public static Operation ActivationProsodie(long montantC3, String ticketID, String caisse, boolean tryCreditAfter) {
            Operation op = new Operation();
            op.type = OperationType.ACTIVATION_PROSODIE_CARTE;
            op.montantC3 = montantC3;
            op.ticketID = ticketID;
            op.caisse = caisse;
            op.trycreditAfter = tryCreditAfter;
            return op;
        }

        public static Operation ActivationProsodieCoffret(long montantC3, String ticketID, String caisse, String codeProduit, String numeroCoffret) {
            Operation op = new Operation();
            op.type = OperationType.ACTIVATION_PROSODIE_COFFRET;
            op.montantC3 = montantC3;
            op.ticketID = ticketID;
            op.caisse = caisse;
            op.codeProduit = codeProduit;
            op.numeroCoffret = numeroCoffret;
            return op;
        }

        public static Operation ConsultationProsodie(String caisse, String barcode) {
            Operation op = new Operation();
            op.type = OperationType.CONSULTATION_PROSODIE;
            op.caisse = caisse;
            op.barcode = barcode;
            return op;
        }

        /**
         * Carries the cheque line and amount, but no ticket, so ticketID stays "-1".
         */
        public static Operation ControleCheque(String cmc7, long montantC3, Currency currency, String caisse) {
            Operation op = new Operation();
            op.type = OperationType.CONTROLE_CHEQUE;
            op.cmc7 = cmc7;
            op.montantC3 = montantC3;
            op.currency = currency;
            op.caisse = caisse;
            return op;
        }

        public static Operation TransactionAlipay(PayCodes.PaymentOperation paymentOperation, String caisse, long montantC3, Currency currency, String ticketID, String barcode, String merchantNumber) {
            return TransactionAlipayWechat(OperationType.TRANSACTION_ALIPAY, paymentOperation, caisse, montantC3, currency, ticketID, barcode, merchantNumber);
        }

        public static Operation TransactionWechat(PayCodes.PaymentOperation paymentOperation, String caisse, long montantC3, Currency currency, String ticketID, String barcode, String merchantNumber) {
            return TransactionAlipayWechat(OperationType.TRANSACTION_WECHAT, paymentOperation, caisse, montantC3, currency, ticketID, barcode, merchantNumber);
        }

        /**
         * Shared by both wallet kinds: a transaction plus barcode and merchant number, without
         * extras.
         */
        private static Operation TransactionAlipayWechat(OperationType operationType, PayCodes.PaymentOperation paymentOperation, String caisse, long montantC3, Currency currency, String ticketID, String barcode, String merchantNumber) {
            Operation op = Transaction(paymentOperation, caisse, montantC3, currency, ticketID, null);
            op.type = operationType;
            op.barcode = barcode;
            op.merchantNumber = merchantNumber;
            return op;
        }

        /**
         * The only factory that sets abordAfter and tenderType, needed by the pre-read branch.
         */
        public static Operation Prelecture(String caisse, boolean abordAfter, TenderType tenderType) {
            Operation op = new Operation();
            op.type = OperationType.PRELECTURE;
            op.caisse = caisse;
            op.abordAfter = abordAfter;
            op.tenderType = tenderType;
            return op;
        }
    }

    /**
     * Instance shortcut that logs under this device's name with an empty message.
     */
    protected void log(String methode) {
        log(this, methode, "");
    }

    /**
     * Prefixes "DF" to the tag name, then decodes like getValueOfTag.
     */
    public static String getDF(String tagName, String message) {
        return getValueOfTag("DF" + tagName, message);
    }

    /**
     * Finds the first occurrence of tag, reads the next two characters as a hex byte count, and
     * returns twice that many hex characters. For example "XX03414243" with tag "XX": 0x03 gives
     * substring(2, 8), "414243". A missing tag, bad length or short message yields "".
     */
    public static String getRawValueOfTag(String tag, String message) {
        String rawValue = "";
        try {
            int tagIndex = message.indexOf(tag);
            if (tagIndex < 0) {
                return "";
            }
            message = message.substring(tagIndex + tag.length());
            rawValue = message
                    .substring(
                            2,                                                                                      //Commence après le tag
                            2                                              //Doubler
                                    * Integer.parseInt(String.valueOf(message.charAt(0)) + String.valueOf(message.charAt(1)), 16)       //la valeur convertie en hexa de la taille de la chaine
                                    + 2);                                                                               //Ajouter 2 pour la taille
        } catch (Exception e) {

        }
        return rawValue.trim();
    }

    /**
     * Same layout, but the two-character length is decimal and counts characters: "XX05HELLO" with
     * tag "XX" gives "HELLO".
     */
    public static String getRawValueOfTagNew(String tag, String message) {
        String rawValue = "";
        try {
            int tagIndex = message.indexOf(tag);
            if (tagIndex < 0) {
                return "";
            }
            message = message.substring(tagIndex + tag.length());
            rawValue = message
                    .substring(
                            2,                                                                                      //Commence après le tag
                            Integer.parseInt(message.substring(0, 2)) + 2);
        } catch (Exception e) {

        }
        return rawValue.trim();
    }

    /**
     * Turns each pair of hex digits of the raw value into one char, so "414243" becomes "ABC". An
     * odd trailing digit or bad hex is logged, and the chars decoded so far are kept.
     */
    public static String getValueOfTag(String tag, String message) {
        String value = "";
        try {
            String rawValue = getRawValueOfTag(tag, message);
            for (int iCounter = 0; iCounter < rawValue.length(); iCounter += 2)
                value += Character.toString((char) Integer.parseInt(String.valueOf(rawValue.charAt(iCounter)) + String.valueOf(rawValue.charAt(iCounter + 1)), 16));
        } catch (Exception e) {
            String errors = e.getMessage();
            Log_Dev.e(PaymentDevice.class, "getValueOfTag", "Tag : " + tag + "\nString : " + message + "\nError : " + errors);
        }
        return value.trim();
    }

    /**
     * montantC3 is in minor units; for example 1999 with two decimals gives 19.99, and a null
     * currency uses EUR's decimals.
     */
    public static BigDecimal montantFromMontantC3(long montantC3, Currency currency) {
        if (currency == null) {
            return new BigDecimal(montantC3).movePointLeft(Currency.EUR.decimals);
        } else {
            return new BigDecimal(montantC3).movePointLeft(currency.decimals);
        }
    }

    /**
     * Same conversion from text; a non-numeric string throws NumberFormatException from
     * BigDecimal.
     */
    public static BigDecimal montantFromMontantC3(String montantC3Str, Currency currency) {
        if (currency == null) {
            return new BigDecimal(montantC3Str).movePointLeft(Currency.EUR.decimals);
        } else {
            return new BigDecimal(montantC3Str).movePointLeft(currency.decimals);
        }
    }

    /**
     * Unlike the reverse conversion, currency must be non-null. longValue drops digits beyond the
     * currency's decimals: 12.345 with two decimals gives 1234.
     */
    public static long montantC3FromMontant(BigDecimal montant, Currency currency) {
        return montant.movePointRight(currency.decimals).longValue();
    }

    /**
     * Strings pass through. Anything else is cast to an int resource id, so a non-Integer throws
     * ClassCastException and null throws NullPointerException.
     */
    public static String translateMessage(Context context, Object object) {
        if (object instanceof String) {
            return (String) object;
        } else {
            return Utils.getString(context, (int) object);
        }
    }

    @Override
    public String toString() {
        // The display name, which is null for a device whose label and given names were all blank.
        return getName();
    }


    protected void log(String methode, Object log) {
        log(this, methode, log);
    }

    public static void log(PaymentDevice device, String methode) {
        log(device, methode, "");
    }

    /**
     * Tolerates a null device, logged as "?" under PaymentDevice, and a null message, logged as
     * "null"; the tag is "name.method".
     */
    public static void log(PaymentDevice device, String methode, Object log) {
        if (log == null)
            log = "null";
        String deviceName = device != null ? device.getName() : "?";
        Class clazz = device != null ? device.getClass() : PaymentDevice.class;
        Log_Dev.i(clazz, deviceName + "." + methode, log);
    }

}
