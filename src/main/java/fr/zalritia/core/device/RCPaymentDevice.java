/*
 * Wraps a payment terminal from the tpe library as an app Device and forwards most calls to it,
 * while keeping the base Device JSON and the terminal's JSON in step. executeOperation is the main
 * path: it pauses the disconnection timer, attaches the UI listener and the document barcode,
 * writes a history row to payment_device_operations, runs the terminal operation, then passes the
 * result on and updates that row. Utils answers lookups against the RCTpe registry and builds new
 * wrappers on each call. RCPaymentDeviceModel lists the peripheriques_tpe columns.
 * RCTransactionOperation, through successTransaction, turns a finished transaction into reglements
 * on its document. InitialisationMonetiqueFromLMB and FirstInitOfDay run an Initialisation
 * operation on worker threads, each guarded by its own static state so that runs do not overlap.
 */
package fr.zalritia.core.device;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.util.Pair;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.database.DatabaseMaster;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.holder.VendeurHolder;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.model.LMBDevise;
import fr.zalritia.core.model.LMBMetaModel;
import fr.zalritia.core.model.document.LMDocument;
import fr.zalritia.core.model.payment.reglements.Reglement;
import fr.zalritia.core.printer.PrinterModel;
import fr.zalritia.core.printer.RCSinglePrinterManager;
import fr.zalritia.core.printer.printers.LMBAbstractTicketPrinter;
import fr.zalritia.core.utils.JsonUtils;
import fr.zalritia.tpe.Connection;
import fr.zalritia.tpe.PaymentDevice;
import fr.zalritia.tpe.PaymentDeviceType;
import fr.zalritia.tpe.RCTpe;
import fr.zalritia.tpe.TpeHandler;
import fr.zalritia.tpe.operationResult.OperationListener;
import fr.zalritia.tpe.operationResult.OperationResult;
import fr.zalritia.tpe.utils.SharedPrefs;
import fr.zalritia.tpe.virtual.VirtualDevice;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Adapter with two copies of the device data: the identification setters push the base JSON into
 * the wrapped device, and toJSONObject merges the base JSON back over the device JSON.
 */
public class RCPaymentDevice extends Device implements DeviceWithStatut {
    public final static String SQL_TABLE = "peripheriques_tpe";
    public final static String UUID = "uuid_lm";

    /**
     * The wrapped terminal. It is set once in the constructor, and most methods here only forward
     * to it.
     */
    private PaymentDevice device;

    public RCPaymentDevice(PaymentDevice device) {
        // The base Device is built from the terminal's own JSON, so both copies start with the
        // same fields. device must be non-null, because toJSON is called on it before the field is
        // assigned.
        super(device.toJSON());
        this.device = device;
    }

    public PaymentDevice get() {
        return device;
    }

    @Override
    public void setIdentification(DeviceIdentification identification) {
        // After the base class records the identification, its whole JSON goes to updateJSON so
        // the terminal carries the same value. Without this, the two copies would differ until
        // something rewrites them.
        super.setIdentification(identification);
        JSONObject json = super.toJSONObject();
        device.updateJSON(json);
    }

    @Override
    public void setIdentificationType(DeviceIdentification.DeviceIdentificationType identificationType) {
        // Same propagation as setIdentification, this time for the identification type.
        super.setIdentificationType(identificationType);
        JSONObject json = super.toJSONObject();
        device.updateJSON(json);
    }

    public void setAutoriserControleCheque(boolean autoriserControleCheque) {
        device.setAutoriserControleCheque(autoriserControleCheque);
    }

    public boolean getAutoriserControleCheque() {
        return device.getAutoriserControleCheque();
    }

    public boolean hasControleCheque() {
        return device.hasControleCheque();
    }

    public boolean isConnected() {
        return device.isConnected();
    }

    public PaymentDeviceType getType() {
        return device.getType();
    }

    public Connection getConnection() {
        return device.getConnection();
    }

    public boolean isPhysique() {
        return device.isPhysique();
    }

    public void onCloseCaisse() {
        // The till closing is reported to the terminal together with the current seller ID from
        // VendeurHolder.
        device.onCloseCaisse(VendeurHolder.getCurrentID());
    }

    @Override
    public String getName() {
        return device.getName();
    }

    public PaymentDevice.StatutConnexion getStatutConnexion() {
        return device.getStatutConnexion();
    }

    @Override
    public String getIdentificationValue() {
        // Any exception raised while reading the identification gives an empty string, so callers
        // of the DeviceWithStatut view never see it.
        try {
            return getIdentification();
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public String getUUID() {
        return getUuid();
    }

    @Override
    public String getDeviceName() {
        return getName();
    }

    public boolean isVirtual() {
        // Virtual terminals are recognised only by the runtime class of the wrapped device.
        return device instanceof VirtualDevice;
    }

    public Date getLastInitialisationDate() {
        return device.getLastInitialisationDate();
    }

    public boolean needInitialisation() {
        return device.needInitialisation();
    }

    public void setUIListener(TpeHandler.UITpeListener uiListener) {
        device.setUIListener(uiListener);
    }

    public void verifierConnexion(Activity activity, PaymentDevice.ConnectionListener listener) {
        // The connection test runs with the currency of the current LMBDevise, converted to the
        // library's currency type.
        device.verifierConnexion(activity, listener, LMBDevise.getCurrentDevise().getRCCurrency());
    }

    /**
     * Execute une operation pour ce Device
     *
     * @param activity
     * @param operationListener Si c'est aussi un UITpeListener, il est utilisé comme .setUIListener(uiListener) sur le Device.
     *                          Reçoit .onResult(result) de l'Operation.
     * @param document          Si non null, son code barre est ajouté aux extras de l'operation
     * @param operation
     */
    public void executeOperation(Activity activity, OperationListener operationListener, LMDocument document, PaymentDevice.Operation operation) {
        // The operation type and UUID are logged first, so a terminal run can be matched with its
        // history row id logged below.
        Log_Dev.tpe.i(RCPaymentDevice.class, "executeOperation", operation.getType() + " - " + operation.getUUID());

        // The disconnection timer is turned off for the whole operation and turned back on only
        // inside the result callback. If the terminal never calls back, it stays off.
        CommonsCore.setDeconnectionTimerDisabled(true);

        //UI
        if (operationListener instanceof TpeHandler.UITpeListener) {
            setUIListener((TpeHandler.UITpeListener) operationListener);
        }
        //DOCUMENT
        if (document != null) {
            String barcode = document.forceGenerateCodeBarre();
            Log_Dev.tpe.i(RCPaymentDevice.class, "executeOperation", "addExtra - code_barre_ticket = " + barcode);
            operation.addExtra("code_barre_ticket", barcode);
        } else {
            // A null document is a normal path: both initialisation flows in this file call
            // executeOperation with null.
            Log_Dev.tpe.w(RCPaymentDevice.class, "executeOperation", "Document NULL ??");
        }
        //Sauvegarde de l'operation, le résultat est mis à jour une fois reçu
        long idOperation = -1L;
        // The history row is inserted before the terminal starts, with result "0" as a
        // placeholder. If the insert throws, idOperation keeps -1 and the operation still runs,
        // only without a history row.
        try {
            ContentValues cv = new ContentValues();
            cv.put("name", operation.getType().name());
            cv.put("uuid_device", device.getUUID());
            cv.put("params", operation.toJSON().toString());
            // The date is stored as Date.toString text in the default time zone, not as a numeric
            // timestamp.
            cv.put("date", new Date().toString());
            cv.put("result", "0");
            idOperation = DatabaseMaster.getInstance().insert("payment_device_operations", null, cv);
            Log_Dev.tpe.i(RCPaymentDevice.class, "executeOperation", "[" + idOperation + "] : " + operation.getType().name());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Copied into a final local so that the anonymous listener can capture it.
        final long idOperationFinal = idOperation;
        // The wrapper listener frames the caller's listener: it turns the timer back on, tells the
        // caller, then updates the history row.
        device.executeOperation(activity, new OperationListener() {
            @Override
            public void onResult(OperationResult result) {
                Log_Dev.tpe.i(RCPaymentDevice.class, "executeOperation.onResult", "[" + idOperationFinal + "] : " + operation.getType().name());
                CommonsCore.setDeconnectionTimerDisabled(false);

                // operationListener must be non-null, because it is called without a check, before
                // the history update. The caller gets the result even if the update then fails.
                operationListener.onResult(result);

                // Only a positive id means a row was inserted. The default -1 skips the update.
                if (idOperationFinal > 0) {
                    try {
                        // success gets 1 only for the SUCCESS type. Every other result type stores
                        // 0, while the full result JSON is stored either way.
                        int isSuccess = 0;
                        if (result.type == OperationResult.Type.SUCCESS) {
                            isSuccess = 1;
                        }
                        // DatabaseUtils.sqlEscapeString wraps the JSON in single quotes and
                        // doubles any quote inside it, so the JSON text can sit in the UPDATE
                        // statement as one SQL string literal.
                        QueryExecutor.rawQuery("UPDATE payment_device_operations SET result = " + DatabaseUtils.sqlEscapeString(result.toJSON().toString()) + ", success = " + isSuccess + " WHERE id_operation = " + idOperationFinal);
                    } catch (Exception e) {
                        // Failures are logged and swallowed, because the caller has already
                        // received the result.
                        Log_Dev.tpe.e(RCPaymentDevice.class, "saveOperation", e);
                    }
                }
            }
        }, operation);
    }

    public LMBAbstractTicketPrinter getPrinter() {
        // A new PrinterModel is filled from the terminal's printer JSON on every call, so no
        // printer instance is kept between calls.
        PrinterModel printerModel = new PrinterModel();
        printerModel.setDatas(JsonUtils.jsonToMap(device.getPrinterJSON()));
        return printerModel.get();
    }

    public boolean hasOptions() {
        return device.hasOptions();
    }

    public PaymentDevice.Options getOptions() {
        return device.getOptions();
    }

    public List<Pair<String, String>> getInfosToDisplay() {
        return device.getInfosToDisplay();
    }

    public boolean canStopTransaction() {
        return device.canStopTransaction();
    }

    public void tryStopTransaction(Runnable onSuccess) {
        device.tryStopTransaction(onSuccess);
    }

    public void tryStopTransaction(boolean onBackground) {
        device.tryStopTransaction(onBackground);
    }

    @Override
    public String getUuid() {
        return device.getUUID();
    }

    @Override
    public long getIdObject() {
        return device.getIdObject();
    }

    @Override
    public String getLabel() {
        return getName();
    }

    @Override
    public void saveDevice() {
        // Both records are saved, the base Device first and then the wrapped terminal.
        super.save();
        device.save();
    }

    /**
     * Same as saveDevice, except that the upload choice is passed on to the terminal's save.
     */
    public void save(boolean uploadServer) {
        super.save();
        device.save(uploadServer);
    }

    public void setName(String name) {
        // Only the terminal is renamed. getName, getDeviceName and getLabel all read the name from
        // the terminal.
        device.updateName(name);
    }

    @Override
    public JSONObject toJSONObject() {
        // The merge starts from the terminal JSON and writes every key of the base Device JSON
        // over it, so the base value wins on a clash. For example, if both hold
        // device_identification, the base one is returned.
        JSONObject json = super.toJSONObject();
        JSONObject rcJson = device.toJSON();
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String key = it.next();
            fr.zalritia.tpe.utils.Utils.JSONUtils.put(rcJson, key, fr.zalritia.tpe.utils.Utils.JSONUtils.get(json, key));
        }
        return rcJson;
    }

    @Override
    public boolean isFavori() {
        return device.isFavori();
    }

    public void setFavori(PaymentDevice.SetFavoriListener listener) {
        device.setFavori(listener);
    }

    public boolean hasAlipay() {
        return device.hasAlipay();
    }

    public boolean hasWeChat() {
        return device.hasWeChat();
    }

    public boolean hasProsodie() {
        return device.hasProsodie();
    }

    public boolean hasCashless() {
        return device.hasCashless();
    }

    public boolean hasCofinoga() {
        return device.hasCofinoga();
    }

    public boolean hasGax() {
        return device.hasGax();
    }


    @Override
    public boolean setUtilisable() {
        return false;
    }

    /**
     * Only results whose operation is an RCTransactionOperation produce reglements. Each reglement
     * from createReglements is added to the document's list, and the document is saved once, after
     * all of them are added.
     */
    public static void successTransaction(OperationResult result) {
        Log_Dev.tpe.i(RCPaymentDevice.class, "successTransaction");
        PaymentDevice.Operation operation = result.getOperation();
        if (operation instanceof RCTransactionOperation) {
            RCTransactionOperation reglementTPE = (RCTransactionOperation) operation;
            LMDocument document = reglementTPE.getDocument();
            for (Reglement reglement : reglementTPE.createReglements(result)) {
                Log_Dev.tpe.i(RCPaymentDevice.class, "successTransaction", "Ajout reglement : " + reglement.toJSONDetail());
                document.getReglements().addReglement(reglement);
            }
            document.doSaveOrUpdate();
        } else {
            Log_Dev.tpe.i(RCPaymentDevice.class, "successTransaction", "No operation");
        }
    }

    /**
     * Static lookups over the RCTpe registry. Each call wraps the library devices in new
     * RCPaymentDevice objects, so two lookups of the same terminal return different wrapper
     * instances.
     */
    public static class Utils {

        public static RCPaymentDevice get(DeviceIdentification ident) {
            for (RCPaymentDevice device : RCPaymentDevice.Utils.getPaymentDevices()) {
                // Linear scan that returns the first device whose identification string matches
                // ident.toString(). Because String.matches is used, ident.toString() acts as a
                // regular expression that must cover the whole string. Returns null if no device
                // matches.
                if (device.getIdentification() != null && device.getIdentification().matches(ident.toString())) {
                    return device;
                }
            }
            return null;
        }

        public static boolean isEmpty() {
            // Reads the registry list directly, without building any wrappers.
            return RCTpe.getPaymentDevices().get().isEmpty();
        }

        public static List<RCPaymentDevice> getPaymentDevices() {
            List<RCPaymentDevice> list = new ArrayList<>();
            for (PaymentDevice device : RCTpe.getPaymentDevices().get()) {
                list.add(new RCPaymentDevice(device));
            }
            return list;
        }

        public static List<RCPaymentDevice> getPaymentDevicesUtilisables() {
            // Every registered device counts as usable here, so this returns the full list, and
            // getPaymentDevicesDisabled always returns an empty one.
            return getPaymentDevices();
        }

        public static List<RCPaymentDevice> getPaymentDevicesDisabled() {
            return new ArrayList<>();
        }

        public static void setFavori(RCPaymentDevice favori) {
            RCTpe.setFavori(favori.get());
        }

        public static void setFavori(String uuid) {
            RCTpe.setFavori(uuid);
        }

        public static RCPaymentDevice getFavori() {
            // Returns null when RCTpe has no favourite.
            PaymentDevice device = RCTpe.getFavori();
            if (device != null) {
                return new RCPaymentDevice(device);
            }
            return null;
        }

        public static boolean hasFavori() {
            return RCTpe.hasFavori();
        }

        public static RCPaymentDevice getFirst() {
            PaymentDevice first = RCTpe.getFirst();
            if (first != null) {
                return new RCPaymentDevice(first);
            }
            return null;
        }

        public static RCPaymentDevice getFirstUtilisable() {
            // Returns the first usable device, or null when the list is empty. The loop returns on
            // its first pass.
            for (RCPaymentDevice paymentDevice : getPaymentDevicesUtilisables()) {
                return paymentDevice;
            }
            return null;
        }

        public static RCPaymentDevice getByUUID(String uuid) {
            PaymentDevice device = RCTpe.getByUUID(uuid);
            if (device != null) {
                return new RCPaymentDevice(device);
            }
            return null;
        }

        public static boolean alreadyExistsByAddress(String adresse) {
            return RCTpe.alreadyExistsByAddress(adresse);
        }

        public static List<RCPaymentDevice> getPaymentDevicesUtilisablesWithGax() {
            // The favourite comes first if it supports Gax, followed by the other Gax devices. The
            // isFavori check stops the favourite from being added twice. For example, A
            // (favourite, Gax), B (Gax) and C give [A, B].
            List<RCPaymentDevice> paymentDevices = new ArrayList<>();
            RCPaymentDevice favori = getFavori();
            if (favori != null && favori.hasGax()) {
                paymentDevices.add(favori);
            }
            for (RCPaymentDevice paymentDevice : getPaymentDevicesUtilisables()) {
                if (paymentDevice.hasGax() && !paymentDevice.isFavori()) {
                    paymentDevices.add(paymentDevice);
                }
            }
            return paymentDevices;
        }

        public static List<RCPaymentDevice> getPaymentDeviceUtilisableWithCofinoga() {
            // Same ordering rule as the Gax list, with Cofinoga as the filter.
            List<RCPaymentDevice> paymentDevices = new ArrayList<>();
            RCPaymentDevice favori = getFavori();
            if (favori != null && favori.hasCofinoga()) {
                paymentDevices.add(favori);
            }
            for (RCPaymentDevice paymentDevice : getPaymentDevicesUtilisables()) {
                if (paymentDevice.hasCofinoga() && !paymentDevice.isFavori()) {
                    paymentDevices.add(paymentDevice);
                }
            }
            return paymentDevices;
        }

        public static void stopOperationOnActivePaymentDevice() {
            // Every registered device gets tryAbortAfterCardAcquisition with the current seller
            // ID, whether or not an operation is running on it.
            for (RCPaymentDevice paymentDevice : RCPaymentDevice.Utils.getPaymentDevices()) {
                paymentDevice.get().tryAbortAfterCardAcquisition(VendeurHolder.getCurrentID());
            }
        }
    }

    /**
     * Metadata for rows of peripheriques_tpe, keyed on id_terminal_paiement. The values come from
     * a JSON object turned into a map in the constructor.
     */
    public static class RCPaymentDeviceModel extends LMBMetaModel {
        public final static String SQL_TABLE = "peripheriques_tpe";
        public final static String PRIMARY = "id_terminal_paiement";
        public final static String ARCHIVE = "archive";
        public final static String ID_MAGASIN = "id_magasin";
        public final static String MODELE_TERMINAL = "modele_terminal";

        public RCPaymentDeviceModel(JSONObject json) {
            this.setDatas(JsonUtils.jsonToMap(json));
        }

        @Override
        public String getKeyName() {
            return PRIMARY;
        }

        @Override
        public String getSQLTable() {
            return SQL_TABLE;
        }

        @Override
        public String[] getDBModel() {
            // Column list. UUID here is the outer class constant uuid_lm.
            return new String[]{UUID, "lib_terminal_paiement", "marque_terminal", "protocole",
                    "uuid_config_monetique", "type_connexion", "adresse", "statut_appairage",
                    "config_setup_rc", "date_last_maj", "source_last_maj", "id_user_last_maj", "params",
                    ID_MAGASIN, MODELE_TERMINAL, "device_identification", "device_identification_type",
                    ARCHIVE
            };
        }

        @Override
        public String getEvtModelName() {
            return "peripherique_tpe";
        }

        @Override
        public Map<String, Object> getParams() {
            return super.getParams();
        }

        @Override
        public Map<String, Object> getMapForEDI() {
            return super.getMapForEDI();
        }
    }

    /**
     * Base for transaction operations that know their document. successTransaction needs
     * getDocument and createReglements to add the reglements and save.
     */
    public static abstract class RCTransactionOperation extends PaymentDevice.Operation {

        /**
         * Copy constructor. Object fields are copied by reference, so extras is the same object as
         * in the source operation. Any Operation field not listed here keeps its default value in
         * the copy.
         */
        public RCTransactionOperation(PaymentDevice.Operation operation) {
            this.uuid = operation.uuid;
            this.montantC3 = operation.montantC3;
            this.currency = operation.currency;
            this.paymentOperation = operation.paymentOperation;
            this.ticketID = operation.ticketID;
            this.extras = operation.extras;
            this.caisse = operation.caisse;
            this.barcode = operation.barcode;
            this.merchantNumber = operation.merchantNumber;
            this.trycreditAfter = operation.trycreditAfter;
            this.codeProduit = operation.codeProduit;
            this.numeroCoffret = operation.numeroCoffret;
            this.cmc7 = operation.cmc7;
            this.abordAfter = operation.abordAfter;
            this.tenderType = operation.tenderType;
            this.type = operation.type;
        }

        public abstract LMDocument getDocument();

        public abstract List<Reglement> createReglements(OperationResult result);
    }

    /**
     * Runs an Initialisation operation on one terminal outside the sale flow. The static working
     * flag drops a new start while another one is still waiting for its result.
     */
    public static class InitialisationMonetiqueFromLMB {
        /**
         * Set before the worker thread starts and cleared when the initialisation's result comes
         * back.
         */
        private static boolean working = false;

        /**
         * Entry point given a UUID. A blank or unknown UUID is logged and ignored. Otherwise a
         * headless run starts with no activity, where every prompt is cancelled and the result is
         * only logged.
         */
        public static void start(String uuid) {
            if (StringUtils.isBlank(uuid)) {
                Log_Dev.tpe.w(InitialisationMonetiqueFromLMB.class, "start", "L'uuid envoyée par LMB est vide.");
                return;
            }
            RCPaymentDevice device = RCPaymentDevice.Utils.getByUUID(uuid);
            if (device == null) {
                Log_Dev.tpe.w(InitialisationMonetiqueFromLMB.class, "start", "Le tpe avec uuid = " + uuid + " n'a pas été trouvé sur la caisse.");
                return;
            }
            start(null, new EmptyUI() {
                // The application context is captured when the listener is built, and is used to
                // translate messages in onDisplayMessage.
                private Context context = CommonsCore.getContext();

                @Override
                public void onResult(OperationResult result) {
                    // The wrapper in the three-argument start has already cleared the flag before
                    // calling here, so this second reset changes nothing.
                    working = false;
                    if (result.type != OperationResult.Type.SUCCESS) {
                        Log_Dev.tpe.w(InitialisationMonetiqueFromLMB.class, "onResult", "Initialisation du terminal " + device.getName() + " : ERROR > " + result.errorLabel);
                    } else {
                        Log_Dev.tpe.i(InitialisationMonetiqueFromLMB.class, "onResult", "Initialisation du terminal " + device.getName() + " : SUCCESS");
                    }
                }

                @Override
                public Context getContext() {
                    return context;
                }
            }, device);
        }


        /**
         * The flag stays true from this call until the terminal calls back. A terminal that never
         * answers therefore makes every later start return early.
         */
        public static void start(Activity activity, OperationListener operationListener, RCPaymentDevice device) {
            // A start made while another is in progress is dropped with one log line, and its
            // listener is never called.
            if (working) {
                Log_Dev.tpe.w(InitialisationMonetiqueFromLMB.class, "start", "Already working");
                return;
            }
            if (device == null) {
                Log_Dev.tpe.w(InitialisationMonetiqueFromLMB.class, "start", "Le tpe n'a pas été trouvé sur la caisse.");
                return;
            }
            // Set on the calling thread before the worker starts, so a second call right after
            // this one already sees it.
            working = true;
            fr.zalritia.tpe.utils.Utils.ThreadUtils.createAndStart(InitialisationMonetiqueFromLMB.class, "start", () -> {
                Log_Dev.tpe.i(InitialisationMonetiqueFromLMB.class, "start");
                // The seller ID is read on the worker thread and passed into the Initialisation
                // operation.
                String idCef = VendeurHolder.getCurrentID();
                // Needed because the lambda given to executeOperation is not a UITpeListener, so
                // executeOperation would not attach the UI listener itself.
                if (operationListener instanceof TpeHandler.UITpeListener) {
                    device.setUIListener((TpeHandler.UITpeListener) operationListener);
                }
                // With no document, executeOperation logs a warning and adds no barcode extra. The
                // flag is cleared when the result comes back, before the caller is told.
                device.executeOperation(activity, result -> {
                    working = false;
                    operationListener.onResult(result);
                }, null, PaymentDevice.Operation.Initialisation(idCef));
            });
        }

        /**
         * Listener with no screen behind it: each prompt is logged and answered with cancel, so
         * the terminal never waits for a user. Subclasses supply onResult and getContext.
         */
        private static abstract class EmptyUI implements OperationListener, TpeHandler.UITpeListener {

            @Override
            public void onDisplayMessage(Object o) {
                Log_Dev.tpe.i(InitialisationMonetiqueFromLMB.class, "onDisplayMessage", PaymentDevice.translateMessage(getContext(), o));
            }

            @Override
            public void onInput(String s, String[] strings, String[] strings1, Integer[] integers, PaymentDevice.Result<String[]> result) {
                Log_Dev.tpe.i(InitialisationMonetiqueFromLMB.class, "onInput", s);
                result.cancel();
            }

            @Override
            public void onQuestion(String s, String s1, String s2, PaymentDevice.Result<Boolean> result) {
                Log_Dev.tpe.i(InitialisationMonetiqueFromLMB.class, "onQuestion", s);
                result.cancel();
            }

            @Override
            public void onEditFile(String s, List<String> list, PaymentDevice.Result<List<String>> result) {
                Log_Dev.tpe.i(InitialisationMonetiqueFromLMB.class, "onEditFile", s);
                result.cancel();
            }

            @Override
            public void onPinPad(String message, Integer numberToDisplay, int timeout, boolean allowCancel, boolean allowBypass, boolean allowConfirm, PaymentDevice.Result<String> result) {
                Log_Dev.tpe.i(InitialisationMonetiqueFromLMB.class, "onPinPad", message);
                result.cancel();
            }

            @Override
            public void onChoice(List list, boolean searchOnChoice, PaymentDevice.Result<Integer> result) {
                Log_Dev.tpe.i(InitialisationMonetiqueFromLMB.class, "onChoice", String.valueOf(list));
                result.cancel();
            }

            @Override
            public void onSignature(PaymentDevice.Result<String> result) {
                Log_Dev.tpe.i(InitialisationMonetiqueFromLMB.class, "onSignature");
                result.cancel();
            }

            @Override
            public void setCancelable(boolean cancelable) {
                // Only logged, because there is no dialog whose cancel state could change.
                Log_Dev.tpe.i(InitialisationMonetiqueFromLMB.class, "setCancelable", String.valueOf(cancelable));

            }

            @Override
            public void dismiss() {
                Log_Dev.tpe.i(InitialisationMonetiqueFromLMB.class, "dismiss");
            }
        }
    }

    /**
     * Initialises the favourite terminal once per day. The singleton's running date blocks a
     * second start on the same day while a run is active, and the last_day_init preference records
     * the day the flow last ended.
     */
    public static class FirstInitOfDay {

        /**
         * The object passed to start must also implement OperationListener and
         * TpeHandler.UITpeListener, or be null, because start casts it to both.
         */
        public interface InitialisationListener {
            void onNext(RCPaymentDevice favori);
        }

        /**
         * Used only as the lock and as the holder of running.
         */
        private static FirstInitOfDay INSTANCE = new FirstInitOfDay();

        /**
         * Start time of the current run, or null when idle. start checks and sets it under
         * INSTANCE's lock, and stopRunning clears it.
         */
        private Date running = null;

        public static void start(Activity activity, InitialisationListener listener) {
            // The call stack is built and logged only when info logging is on.
            if (Log_Dev.tpe.i()) {
                Log_Dev.tpe.i(FirstInitOfDay.class, "start", fr.zalritia.tpe.utils.Utils.getLogStack());
            }
            synchronized (INSTANCE) {
                // Today's day-of-year is computed once, then reused on the worker thread for the
                // preference check.
                int dayOfYearTmp = getDayOfYear(new Date());
                if (INSTANCE.running != null) {
                    try {
                        Log_Dev.tpe.i(FirstInitOfDay.class, "start", "Running since " + INSTANCE.running);
                        // A run started on the same day-of-year blocks this call, while one from
                        // another day is treated as stale and replaced. For example, running since
                        // day 120 and now day 121 means the start continues.
                        int dayRunning = getDayOfYear(INSTANCE.running);
                        if (dayRunning == dayOfYearTmp) {
                            Log_Dev.tpe.i(FirstInitOfDay.class, "start", "Stop because already running today");
                            return;
                        }
                        Log_Dev.tpe.i(FirstInitOfDay.class, "start", "Continue because not today");
                    } catch (Exception e) {
                        // Any exception while checking the stale run also cancels this start.
                        return;
                    }
                }
                // Marked as running while the lock is still held and before the worker thread
                // exists.
                INSTANCE.running = new Date();

                // Everything below runs off the calling thread. The lock is released once this
                // thread has been started.
                fr.zalritia.tpe.utils.Utils.ThreadUtils.createAndStart(FirstInitOfDay.class, "start", new Runnable() {
                    @Override
                    public void run() {

                        String caisse = VendeurHolder.getCurrentID();
                        // Le listener sert aussi de listener d'operation et d'UI
                        OperationListener operationListener = (OperationListener) listener;
                        // Casting null gives null, so a null listener is accepted. A non-null one
                        // missing either interface throws ClassCastException on this worker
                        // thread.
                        TpeHandler.UITpeListener uiListener = (TpeHandler.UITpeListener) listener;
                        // The default -1 means no day has been stored yet. If the stored day
                        // equals today, only the connection check runs, and that check is what
                        // clears running.
                        int lastDayInit = (int) SharedPrefs.getPref(activity, "last_day_init", -1);
                        if (lastDayInit == dayOfYearTmp) {
                            Log_Dev.tpe.i(FirstInitOfDay.class, "start", "L'init a déjà été faite aujourdhui");
                            getConnection(activity);
                            return;
                        }
                        RCPaymentDevice favori = RCPaymentDevice.Utils.getFavori();

                        // With no favourite, today is stored and running is released, so later
                        // starts today stop at the preference check.
                        if (favori == null) {
                            Log_Dev.tpe.i(FirstInitOfDay.class, "start", "Aucun device favori - " + RCTpe.getUuidFavori());
                            doEnd(activity, true);
                            return;
                        } else {
                            Date lastInitialisationDate = favori.getLastInitialisationDate();
                            // Compares the day-of-year values of now and of the terminal's last
                            // initialisation, so a terminal initialised earlier today skips the
                            // operation.
                            if (isSameDay(new Date(), lastInitialisationDate)) {
                                Log_Dev.tpe.i(FirstInitOfDay.class, "start", "Le terminal " + favori.getName() + " a déjà été initialisé aujourdhui : " + lastInitialisationDate);
                                // release is false because getConnection, called next, clears
                                // running once its own check ends.
                                doEnd(activity, false);
                                getConnection(activity);
                                return;
                            }
                            // A terminal that reports it needs no initialisation ends the same way
                            // as one already initialised today.
                            if (!favori.needInitialisation()) {
                                Log_Dev.tpe.i(FirstInitOfDay.class, "start", "Le terminal " + favori.getName() + " n'a pas besoin d'initialisation");
                                doEnd(activity, false);
                                getConnection(activity);
                                return;
                            }
                            Log_Dev.tpe.i(FirstInitOfDay.class, "start", "Lancement de la tache (Listener ? " + (listener != null) + ")");
                            // The operation itself runs on a second worker thread started from
                            // this one.
                            Runnable run = new Runnable() {

                                @Override
                                public void run() {
                                    Log_Dev.tpe.i(FirstInitOfDay.class, "start", "Lancement initialisation du terminal " + favori.getName());
                                    if (listener != null) {
                                        // onNext tells the caller which terminal is about to be
                                        // initialised, before any UI or result callback.
                                        listener.onNext(favori);
                                    }
                                    if (uiListener != null) {
                                        favori.setUIListener(uiListener);
                                    }
                                    // This local named listener hides the start parameter. Inside
                                    // it, the caller is reached through operationListener and
                                    // uiListener.
                                    OperationListener listener = new OperationListener() {
                                        @Override
                                        public void onResult(OperationResult result) {
                                            // Today is stored and running released as soon as any
                                            // result arrives, before the caller is told. No
                                            // connection check follows an initialisation.
                                            doEnd(activity, true);
                                            if (result.type != OperationResult.Type.SUCCESS) {
                                                Log_Dev.tpe.i(FirstInitOfDay.class, "start", "Initialisation du terminal " + favori.getName() + " : ERROR > " + result.errorLabel);
                                                // On failure the error is shown as a question. The
                                                // caller's onResult is only called once the user
                                                // answers. A cancel forwards nothing. With no
                                                // listener the outcome is only logged.
                                                if (uiListener != null) {
                                                    // On failure the error is shown as a question. The
                                                    // caller's onResult runs only when that question is
                                                    // answered, and a cancel passes nothing on. Without
                                                    // a UI listener the failure is only logged.
                                                    uiListener.onQuestion(result.errorLabel, "OK", null, new PaymentDevice.Result<Boolean>() {
                                                        @Override
                                                        public void run(Boolean value) {
                                                            operationListener.onResult(result);
                                                        }

                                                        @Override
                                                        public void cancel() {

                                                        }
                                                    });
                                                }
                                            } else {
                                                Log_Dev.tpe.i(FirstInitOfDay.class, "start", "Initialisation du terminal " + favori.getName() + " : SUCCESS");
                                                // With a null caller, a success is only logged.
                                                if (operationListener != null) {
                                                    operationListener.onResult(result);
                                                }
                                            }
                                        }
                                    };
                                    // The local listener given here is not a UITpeListener, so
                                    // executeOperation keeps the UI listener set just above.
                                    favori.executeOperation(activity, listener, null, PaymentDevice.Operation.Initialisation(caisse));
                                }
                            };
                            fr.zalritia.tpe.utils.Utils.ThreadUtils.createAndStart(FirstInitOfDay.class, "execute", run);
                        }
                    }
                });
            }
        }

        /**
         * Always stores today's day-of-year in last_day_init, whatever the outcome. release
         * decides whether running is cleared now or left to a later getConnection.
         */
        private static void doEnd(Activity activity, boolean release) {
            if (Log_Dev.tpe.i()) {
                Log_Dev.tpe.i(FirstInitOfDay.class, "doEnd", "Fin de l'init\n" + fr.zalritia.tpe.utils.Utils.getLogStack());
            }
            SharedPrefs.savePref(activity, "last_day_init", getDayOfYear(new Date()));
            if (release) {
                stopRunning();
            }
        }

        /**
         * Tests the favourite's connection only when its status is NOT_TESTED. Each path ends in
         * stopRunning, in the NOT_TESTED case only once the connection callback fires.
         */
        private static void getConnection(Activity activity) {
            RCPaymentDevice favori = RCPaymentDevice.Utils.getFavori();
            if (favori != null) {
                // The UI listener is cleared before the test, so a listener attached by an earlier
                // flow does not receive its callbacks.
                favori.setUIListener(null);
                PaymentDevice.StatutConnexion statut = favori.getStatutConnexion();
                Log_Dev.tpe.i(FirstInitOfDay.class, "getConnection", "Statut : " + statut.name());

                if (statut == PaymentDevice.StatutConnexion.NOT_TESTED) {
                    favori.verifierConnexion(activity, new PaymentDevice.ConnectionListener() {
                        @Override
                        public void onResult(PaymentDevice.StatutConnexion statutConnexion) {
                            // The outcome is only logged. Whatever the status, running is released
                            // after it.
                            if (statutConnexion == PaymentDevice.StatutConnexion.CONNECTED) {
                                Log_Dev.tpe.i(RCSinglePrinterManager.class, "StartService.PaymentDevice", "Connexion success");
                            }
                            if (statutConnexion == PaymentDevice.StatutConnexion.NOT_TESTED) {
                                Log_Dev.tpe.w(RCSinglePrinterManager.class, "StartService.PaymentDevice", "???????????????????????");
                            }
                            if (statutConnexion == PaymentDevice.StatutConnexion.NOT_CONNECTED) {
                                Log_Dev.tpe.i(RCSinglePrinterManager.class, "StartService.PaymentDevice", "Connexion failure");
                            }
                            stopRunning();
                        }

                        @Override
                        public boolean isRapide() {
                            return true;
                        }
                    });
                } else {
                    stopRunning();
                }
            } else {
                stopRunning();
            }
        }

        /**
         * Only the day-of-year fields from getDayOfYear are compared.
         */
        private static boolean isSameDay(Date date1, Date date2) {
            int day1 = getDayOfYear(date1);
            int day2 = getDayOfYear(date2);
            return day1 == day2;
        }

        /**
         * Uses the default Calendar, so the value follows the device's time zone and lies between
         * 1 and 366. For example, 1 February gives 32.
         */
        public static int getDayOfYear(Date date) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            return cal.get(Calendar.DAY_OF_YEAR);
        }

        /**
         * Clears running so that the next start is no longer blocked by a run from today.
         */
        private static void stopRunning() {
            if (Log_Dev.tpe.i()) {
                Log_Dev.tpe.i(FirstInitOfDay.class, "stopRunning\n" + fr.zalritia.tpe.utils.Utils.getLogStack());
            }
            INSTANCE.running = null;
        }
    }
}
