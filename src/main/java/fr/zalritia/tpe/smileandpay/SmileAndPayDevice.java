/*
 * Drives a card payment terminal through the Sylavex client library as one PaymentDevice. It
 * collects login-or-merchant-id settings and a server endpoint, picks the attached terminal,
 * builds an MPOS or AllPOS client, logs in and then runs debit or credit transactions. Every
 * client receives the single SylavexHandler, which forwards each library callback to the
 * SylavexCallback installed at that moment. Swapping that listener is how the class moves between
 * connection check, initialisation and transaction. Failed logins or transactions get one retry,
 * tracked by canRetry and resubmitWithoutRetry. Library logs go to rotating files and to an ELK
 * buffer that is sent at key steps.
 */
package fr.zalritia.tpe.smileandpay;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.text.InputType;

import com.alnolix.de.jlog.OneLineFormatter;
import com.alnolix.fr.jc3api.JC3ApiUtilsAndroid;
import com.sylavex.allpos.controller.AllPosClient;
import com.sylavex.common.client.callback.ActionType;
import com.sylavex.common.client.callback.UICallback;
import com.sylavex.common.client.callback.UIRequest;
import com.sylavex.common.client.controller.NepClient;
import com.sylavex.common.client.helper.NepClientHelper;
import com.sylavex.common.client.model.ClientType;
import com.sylavex.common.client.model.ConnectedTerminal;
import com.sylavex.common.client.model.Connectivity;
import com.sylavex.common.client.model.ExtendedResult;
import com.sylavex.common.client.model.LoadBalancingAlgorithm;
import com.sylavex.common.client.model.LoginRequest;
import com.sylavex.common.client.model.LoginResponse;
import com.sylavex.common.client.model.SylavexResponse;
import com.sylavex.common.client.model.TerminalInformation;
import com.sylavex.common.client.model.TransactionRequest;
import com.sylavex.common.client.model.TransactionResponse;
import com.sylavex.common.client.model.TransactionType;
import com.sylavex.mpos.controller.MPosClient;

import fr.zalritia.tpe.Connection;
import fr.zalritia.tpe.Currency;
import fr.zalritia.tpe.ELKLogger;
import fr.zalritia.tpe.PayCodes;
import fr.zalritia.tpe.PaymentDevice;
import fr.zalritia.tpe.PaymentDeviceType;
import fr.zalritia.tpe.R;
import fr.zalritia.tpe.RCTpe;
import fr.zalritia.tpe.sylavex.SylavexDevice;
import fr.zalritia.tpe.utils.Utils;
import fr.zalritia.tpe.utils.logging.Log_Dev;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Uses the Sylavex config type, the same class getClassConfigMonetiqueCompatible reports, so the
 * config lookups and dialogs below all work on SylavexDevice.ConfigMonetiqueSylavex.
 */
public class SmileAndPayDevice extends PaymentDevice<SylavexDevice.ConfigMonetiqueSylavex> {

    /**
     * Default server endpoint parts offered in the configuration form when the stored values are
     * blank: the QUALIF trio in debug builds, the NEPSA trio otherwise. At login the three parts
     * are joined as ip, colon, port, then route.
     */
    private static final String URL_NEPWEB_IP_NEPSA = "nepsa1.sylavex.com";
    private static final String URL_NEPWEB_PORT_NEPSA = "443";
    private static final String URL_NEPWEB_ROUTE_NEPSA = "/nepweb/trx?wsdl";
    private static final String URL_NEPWEB_IP_QUALIF = "qualif.sylavex.com";
    private static final String URL_NEPWEB_PORT_QUALIF = "443";
    private static final String URL_NEPWEB_ROUTE_QUALIF = "/nepweb/ws?wsdl";

    /**
     * One handler per device, created in the constructor and handed to every client that
     * createClient builds; only its listener changes over time.
     */
    protected SylavexHandler sylavexHandler;
    /**
     * Null until createClient runs, and set back to null after a login fails for good, so the next
     * initialisation builds a fresh client, possibly of the other type.
     */
    protected NepClient client;
    /**
     * Cached result of getConnectedTerminal, reused once set; InitialisationCallback replaces it
     * with a copy that has the other client type after a terminal connection error.
     */
    protected ConnectedTerminal terminal;
    protected String login, pass;
    /**
     * Set by TransactionCallback when a login succeeds after that callback's retry was already
     * spent. The resubmitted transaction's new callback then starts with canRetry false.
     * startExecuteTransaction reads and clears it, so a payment gets one retry in total rather
     * than one per attempt.
     */
    private boolean resubmitWithoutRetry;

    /**
     * Assigned only in getLogger, which runs when a client is created, so sendLogs does nothing
     * before the first createClient.
     */
    protected ELKHandler elkHandler;

    public SmileAndPayDevice() {
        super(PaymentDeviceType.SMILE_AND_PAY);
        this.sylavexHandler = new SylavexHandler();
    }

    /**
     * Resolves the terminal once and fills in missing device details from it. A blank deviceName
     * takes the terminal label, and a Bluetooth connection with an empty address gets the paired
     * device whose name equals that label. The device is saved only when one of these changed.
     * Every path returns true, including when no terminal is found.
     */
    protected boolean initTerminal() {
        if (terminal == null) {
            Log_Dev.i(getClass(), "initTerminal");
            terminal = getConnectedTerminal();
            if (terminal != null) {
                boolean needSave = false;
                //Smile&Pay utilise le nom comme identifiant
                if (Utils.isBlank(deviceName)) {
                    Log_Dev.i(getClass(), "initTerminal", "New device name : " + terminal.getLabel());
                    deviceName = terminal.getLabel();
                    needSave = true;
                }
                // When the Bluetooth branch does not apply, a name change alone still falls
                // through to save; with nothing changed the method returns without saving.
                if (isBluetooth() && getAddress().length() == 0) {
                    BluetoothDevice btd = Utils.BluetoothUtils.getPairedDeviceByName(terminal.getLabel());
                    if (btd != null) {
                        setConnection(new Connection.CheckConnectionBluetooth(btd));
                        needSave = true;
                        Log_Dev.i(getClass(), "initTerminal", "New Bluetooth address : " + btd.getAddress());
                    }
                } else if (!needSave) {
                    return true;
                }
                if (needSave) {
                    save();
                }
            } else {
                Log_Dev.i(getClass(), "initTerminal", "KO");
            }
        }
        return true;
    }

    @Override
    protected void startCreateConfigMonetique(final PaymentDevice.ConfigMonetiqueListener listener) {
        // Starts from an empty config. The listener receives it only after the user confirms the
        // form; on cancel the listener is never called.
        final SylavexDevice.ConfigMonetiqueSylavex config = new SylavexDevice.ConfigMonetiqueSylavex();
        updateConfigMonetique(config, new Runnable() {
            @Override
            public void run() {
                listener.onResult(config);
            }
        });
    }

    /**
     * Two dialogs in sequence: a mode choice, then an input form whose fields depend on that mode.
     * Confirming registers the config and runs runnable.
     */
    @Override
    protected void updateConfigMonetique(final SylavexDevice.ConfigMonetiqueSylavex config, final Runnable runnable) {
        //Chargement de la config,
        final List<String> choiceTitles = Arrays.asList("Login/Password", "Id Marchant");
        // A null selection is handled like a cancel and ends in an error with no message; a real
        // index opens the input form for that mode.
        getHandler().choice(choiceTitles, true, new PaymentDevice.Result<Integer>() {
            //0 (Login/Password) ou 1 (Id Marchand)
            @Override
            public void run(Integer integer) {
                if (integer != null) {
                    //0 (Login/Password) ou 1 (Id Marchand)
                    final int index = integer;
                    //Saisie des données en fonction du choice
                    //A - Les données de base
                    List<String> labels = new ArrayList<>();
                    List<String> values = new ArrayList<>();
                    List<Integer> inputTypes = new ArrayList<>();
                    String popupTitle = "";
                    // Only the login mode sets a popup title, so the merchant-id form opens with
                    // an empty title. In debug builds fixed placeholders replace the stored
                    // credentials as prefilled values.
                    if (integer == 0) {
                        popupTitle = getString(R.string.login_sylavex);
                        labels.add("Login");
                        labels.add("Pass");
                        values.add(Utils.isDebug() ? "LOGIN_PLACEHOLDER" : (Utils.isBlank(config.login) ? "" : config.login));
                        values.add(Utils.isDebug() ? "PASSWORD_PLACEHOLDER" : (Utils.isBlank(config.pass) ? "" : config.pass));
                        inputTypes.add(InputType.TYPE_CLASS_TEXT);
                        //TYPE_TEXT_VARIATION_PASSWORD = 128
                        inputTypes.add(128);
                    } else {
                        labels.add("Id Marchant");
                        values.add(Utils.isDebug() ? "MERCHANT_ID_PLACEHOLDER" : (Utils.isBlank(config.merchantID) ? "" : config.merchantID));
                        inputTypes.add(InputType.TYPE_CLASS_NUMBER);
                    }

                    //B - Les données communes aux deux choix
                    //The IP address of the NepServer server (without any protocol prefix).
                    labels.add("nepweb_ip");
                    //The port number of the NepServer server.
                    labels.add("nepweb_port");
                    //The route of the NepServer server.
                    labels.add("nepweb_route");

                    //URL_NEPWEB_IP

                    values.add(Utils.isBlank(config.url_nepweb_ip) ? (Utils.isDebug() ? URL_NEPWEB_IP_QUALIF : URL_NEPWEB_IP_NEPSA) : config.url_nepweb_ip);

                    //URL_NEPWEB_PORT
                    values.add(Utils.isBlank(config.url_nepweb_port) ? (Utils.isDebug() ? URL_NEPWEB_PORT_QUALIF : URL_NEPWEB_PORT_NEPSA) : config.url_nepweb_port);
                    // URL_NEPWEB_ROUTE
                    values.add(Utils.isBlank(config.url_nepweb_route) ? (Utils.isDebug() ? URL_NEPWEB_ROUTE_QUALIF : URL_NEPWEB_ROUTE_NEPSA) : config.url_nepweb_route);

                    // Input types are pushed in the same order as the labels (ip as text, port as
                    // number, route as text). labels, values and inputTypes must stay
                    // index-aligned because the form pairs them by position.
                    inputTypes.add(InputType.TYPE_CLASS_TEXT);
                    inputTypes.add(InputType.TYPE_CLASS_NUMBER);
                    inputTypes.add(InputType.TYPE_CLASS_TEXT);

                    // The confirm callback receives the edited values in label order, which the
                    // index arithmetic below depends on.
                    getHandler().input(popupTitle, labels.toArray(new String[labels.size()]),
                            values.toArray(new String[values.size()]),
                            inputTypes.toArray(new Integer[inputTypes.size()]),
                            new PaymentDevice.Result<String[]>() {
                                @Override
                                public void run(String[] values) {
                                    // Each mode writes only its own fields and leaves the other
                                    // mode's stored values as they were.
                                    // startExecuteInitialisation uses merchant-id login whenever
                                    // merchantID is not blank.
                                    if (index == 0) {
                                        config.login = values[0];
                                        config.pass = values[1];
                                    } else {
                                        config.merchantID = values[0];
                                    }
                                    // Endpoint fields start right after the mode-specific ones.
                                    // Login mode fills values[0] and values[1], so id starts at 2.
                                    // Merchant mode fills values[0] only, so id starts at 1. With
                                    // index 1 the array is {merchantId, ip, port, route}, and ip,
                                    // port and route are read from positions 1, 2 and 3.
                                    int id = 2 - index;
                                    config.url_nepweb_ip = values[id++];
                                    config.url_nepweb_port = values[id++];
                                    config.url_nepweb_route = values[id];
                                    String uuid = config.getUUID();
                                    String configMonetiqueString = String.valueOf(config);
                                    Log_Dev.i(SmileAndPayDevice.class, "updateConfigMonetique", "Nouvelle config monétique : " + uuid + " - " + configMonetiqueString);
                                    // The new config becomes this device's config before it is
                                    // added to the manager and runnable runs.
                                    setConfigMonetiqueUUID(config.getUUID());
                                    RCTpe.ConfigMonetiqueManager.add(config);
                                    runnable.run();
                                }

                                @Override
                                public void cancel() {
                                    // Cancelling the form sends the buffered logs first, then
                                    // reports the cancellation as an error on the handler.
                                    sendLogs();
                                    getHandler().error("Annulation");
                                }
                            });
                    getHandler().setCancelable(true);
                } else {
                    cancel();
                }
            }

            @Override
            public void cancel() {
                // Cancelling the mode choice reports an error with no message text.
                getHandler().error(null);
            }
        });
    }

    @Override
    protected void startVerifierConnexion(Activity activity, final VerifierConnexion verifierConnexion, Currency currency) {
        // Installs a one-shot listener for the terminal information reply. It clears itself first,
        // so later callbacks are not routed here. With no listener left, the next
        // startExecuteTransaction runs initialisation before paying.
        sylavexHandler.setListener(new SylavexCallback() {
            @Override
            public void getTerminalInformationEnded(TerminalInformation terminalInformation) {
                sylavexHandler.setListener(null);
                if (terminalInformation != null) {
                    final String SUPPLIER = "Spire";
                    String supplier = terminalInformation.getSupplier();
                    String infos = "SerialNumber : " + terminalInformation.getSerialNumber() + "\n";
                    infos += "Model : " + terminalInformation.getModel() + "\n";
                    infos += "ClientVersion : " + terminalInformation.getClientVersion() + "\n";
                    infos += "FirmwareVersion : " + terminalInformation.getFirmwareVersion() + "\n";
                    Log_Dev.i(SmileAndPayDevice.this.getClass(), "getTerminalInformationEnded", "Supplier : " + supplier + "\n" + infos);
                    //Nom du fournisseur du terminal de paiement. Ce paramètre est optionnel (peut être null).
                    if (!Utils.isBlank(supplier)) {
                        // Connected only when the supplier contains SUPPLIER, ignoring case. A
                        // blank or null supplier and a null TerminalInformation both count as not
                        // connected. verifierConnexion.onResult runs after each of the three
                        // outcomes.
                        if (supplier.toLowerCase().contains(SUPPLIER.toLowerCase())) {
                            setStatutConnexion(StatutConnexion.CONNECTED);
                        } else {
                            setStatutConnexion(StatutConnexion.NOT_CONNECTED);
                        }
                    } else {
                        setStatutConnexion(StatutConnexion.NOT_CONNECTED);
                    }
                } else {
                    Log_Dev.i(SmileAndPayDevice.this.getClass(), "getTerminalInformationEnded", "TerminalInformation null");
                    setStatutConnexion(StatutConnexion.NOT_CONNECTED);
                }
                verifierConnexion.onResult();
            }
        });
        // createClient keeps any existing client, so the request goes through whichever client is
        // already set up. The reply comes back through sylavexHandler to the listener installed
        // above.
        createClient();
        client.getTerminalInformation();
    }

    @Override
    protected Class getClassConfigMonetiqueCompatible() {
        return SylavexDevice.ConfigMonetiqueSylavex.class;
    }

    @Override
    protected void createConnection() {
        // Bluetooth uses the terminal's IP field as the device address, and USB passes the label
        // for both arguments. For IP connectivity the existing connection is left as it is. The
        // method reads terminal without a null check, so terminal must already be resolved.
        if (terminal.getConnectivity() == Connectivity.BT) {
            connection = new Connection.CheckConnectionBluetooth(terminal.getIp());
        }
        if (terminal.getConnectivity() == Connectivity.USB) {
            connection = new Connection.CheckConnectionUSB(terminal.getLabel(), terminal.getLabel());
        }
    }

    @Override
    protected void startExecuteConfiguration(Activity activity, final String caisse) {
        // The base class check runs first. An invalid config then opens the form, and the
        // confirmed config is saved before initialisation starts; a valid one goes straight to
        // initialisation.
        checkConfigMonetique(new Runnable() {
            @Override
            public void run() {
                final SylavexDevice.ConfigMonetiqueSylavex config = getConfigMonetique();
                if (!config.isValid()) {
                    updateConfigMonetique(config, new Runnable() {
                        @Override
                        public void run() {
                            config.save();
                            startExecuteInitialisation(activity, caisse);
                        }
                    });
                } else {
                    startExecuteInitialisation(activity, caisse);
                }
            }
        });
    }

    @Override
    protected void startExecuteTransaction(Activity activity, PayCodes.PaymentOperation paymentOperation, long montantC3, Currency currency, String merchantTransactionID, String idOrder, Extra... extras) {
        TransactionType transactionType = null;
        // Read before the listener is replaced. It is true when no callback is installed, as on
        // first use or after the connection check cleared its listener. In that case the request
        // is routed through initialisation first.
        boolean initPhase = sylavexHandler.listener == null;
        TransactionCallback transactionCallback = new TransactionCallback(paymentOperation, montantC3, currency, merchantTransactionID);
        // Consumes the flag left by a previous TransactionCallback, so a retry already spent
        // during login is not granted again to the resubmitted transaction.
        transactionCallback.canRetry = !resubmitWithoutRetry;
        resubmitWithoutRetry = false;
        sylavexHandler.setListener(transactionCallback);

        SylavexDevice.ConfigMonetiqueSylavex config = getConfigMonetique();
        // An invalid config sends the flow through configuration, with idOrder passed as the
        // caisse argument. Only missing login or pass are named in the log message.
        if (!config.isValid()) {
            String message = "";
            if (config.login == null) {
                message += "Login is null ";
            }
            if (config.pass == null) {
                message += "Pass is null";
            }
            Log_Dev.i(getClass(), "startExecuteTransaction", message);
            startExecuteConfiguration(activity, idOrder);
        } else if (client == null || initPhase) {
            startExecuteInitialisation(activity, idOrder);
        } else {
            Log_Dev.i(getClass(), "startExecuteTransaction", "Login/Pass OK - Client OK");
            // Any operation other than DEBIT is sent as CREDIT. The amount goes unchanged as
            // montantC3 together with a library Currency built from the symbol, decimals and
            // numeric code.
            transactionType = paymentOperation == PayCodes.PaymentOperation.DEBIT ? TransactionType.DEBIT : TransactionType.CREDIT;
            com.sylavex.common.client.model.Currency currencySylavex = new com.sylavex.common.client.model.Currency(currency.symbol, currency.decimals, currency.codeInt);
            TransactionRequest transactionRequest = new TransactionRequest(transactionType, montantC3, currencySylavex, false, null);
            try {
                client.startTransaction(transactionRequest);
            } catch (Exception e) {
                e.printStackTrace();
                getHandler().error("Échec avec erreur inconnue");
            }
        }
    }

    @Override
    public void onDeleted() {
        // After the base cleanup, the client is logged off and shut down and the buffered logs are
        // sent.
        super.onDeleted();
        closeAll();
        sendLogs();
    }

    @Override
    public void startExecuteInitialisation(Activity activity, String caisse) {
        // An existing listener is kept, so a transaction that triggers initialisation receives the
        // login result itself. Only a plain initialisation installs InitialisationCallback. The
        // same callback object remains across retries, so its canRetry allows a single retry.
        if (sylavexHandler.listener == null) {
            sylavexHandler.setListener(new InitialisationCallback());
        }
        SylavexDevice.ConfigMonetiqueSylavex config = getConfigMonetique();
        // An invalid config switches to the configuration flow, which calls back into this method
        // once the config is saved.
        if (!config.isValid()) {
            startExecuteConfiguration(activity, caisse);
            return;
        }
        createClient();
        if (!initTerminal()) {
            Log_Dev.e(getClass(), "startExecuteInitialisation", "Impossible de detecter le terminal");
            getHandler().error("Échec avec erreur inconnue");
            return;
        }
        Log_Dev.i(getClass(), "startExecuteInitialisation", "Terminal : " + terminal);
        //En debug, la date du jour remplace le login
        String supplierName = Utils.isDebug() ? PaymentDevice.formatter.format(new Date()) : config.login;
        // A single-element URL list built from the three config parts. For example ip "host", port
        // "443" and route "/nepweb/ws?wsdl" give "host:443/nepweb/ws?wsdl".
        String[] nepwebUrls = {config.url_nepweb_ip + ":" + config.url_nepweb_port + config.url_nepweb_route};
        // Four login forms: credentials or merchant id, each with or without a detected terminal.
        // Without a terminal, the configured connection's address identifies the device; with one,
        // the ConnectedTerminal or its IP is passed.
        if (terminal == null) {
            if (Utils.isBlank(config.merchantID)) {
                client.login(new LoginRequest(config.login, config.pass, null, nepwebUrls,
                        LoadBalancingAlgorithm.FIRST_ALIVE, connection.getAddress(), supplierName));
            } else {
                LoginRequest loginRequest = new LoginRequest(config.merchantID, nepwebUrls,
                        LoadBalancingAlgorithm.FIRST_ALIVE, connection.getAddress());
                loginRequest.setSupplierName(supplierName);
                client.login(loginRequest);
            }
        } else if (Utils.isBlank(config.merchantID)) {
            client.login(new LoginRequest(config.login, config.pass, null, nepwebUrls,
                    LoadBalancingAlgorithm.FIRST_ALIVE, terminal, supplierName));
        } else {
            LoginRequest loginRequest = new LoginRequest(config.merchantID, nepwebUrls,
                    LoadBalancingAlgorithm.FIRST_ALIVE, terminal.getIp());
            loginRequest.setConnectedTerminal(terminal);
            client.login(loginRequest);
        }
    }

    //MPosClient si le terminal l'exige, sinon AllPosClient
    private void createClient() {
        // An existing client is always kept, so switching client type requires setting client to
        // null first, as the login callbacks do. initTerminal is tried here so the type can follow
        // the detected terminal. When no terminal is found, AllPosClient is used. Only MPosClient
        // is started explicitly after construction.
        if (client != null) {
            return;
        }
        if (terminal == null) {
            initTerminal();
        }
        if (terminal == null) {
            Log_Dev.i(getClass(), "startExecuteInitialisation", "Client = new AllPosClient");
            // Each construction calls getLogger, which replaces the file and ELK handlers left on
            // the shared logger by the previous client.
            client = new AllPosClient(sylavexHandler, getLogger(), RCTpe.getContext(), true);
        } else if (terminal.getClientType() == ClientType.MPOS) {
            Log_Dev.i(getClass(), "startExecuteInitialisation", "Client = new MPosClient");
            client = new MPosClient(sylavexHandler, getLogger(), true, RCTpe.getContext());
            client.start();
        } else {
            Log_Dev.i(getClass(), "startExecuteInitialisation", "Client = new AllPosClient");
            client = new AllPosClient(sylavexHandler, getLogger(), RCTpe.getContext(), true);
        }
    }

    /**
     * Listener for a plain initialisation. Success ends in successConfiguration. Connection or
     * update-needed errors retry once with the same client, a terminal connection error retries
     * once with the other client type, and anything else is reported.
     */
    private class InitialisationCallback extends SylavexCallback {
        @Override
        public void loginEnded(LoginResponse loginResponse) {
            Log_Dev.d(SmileAndPayDevice.this.getClass(), "InitialisationCallback.loginEnded", loginResponse.toString());
            // On success the buffered logs are sent before the configuration success is reported.
            if (isSuccessful(loginResponse)) {
                sendLogs();
                successConfiguration();
            } else {
                ExtendedResult errorCode = loginResponse.getExtendedResultCode();
                // The retry re-enters startExecuteInitialisation with null arguments. This
                // callback stays installed, and with canRetry now false a second identical failure
                // falls through to the error paths.
                if (canRetry && errorCode == ExtendedResult.Sys_ConnectionError) {
                    canRetry = false;
                    startExecuteInitialisation(null, null);
                } else if (canRetry && errorCode == ExtendedResult.SYS_UPDATE_NEEDED) {
                    canRetry = false;
                    startExecuteInitialisation(null, null);
                } else {
                    // From here the client is logged off, shut down and dropped, so any further
                    // initialisation builds a new one.
                    closeAll();
                    client = null;

                    // For example, if an MPOS terminal fails this way, terminal is rebuilt as
                    // ALLPOS with the same connectivity and label, and the next createClient
                    // builds an AllPosClient instead.
                    if (terminal != null && errorCode == ExtendedResult.POSMATE_CONNECTION_ERROR && canRetry) {
                        //Nouvel essai avec l'autre type de client
                        canRetry = false;
                        ClientType otherClientType = terminal.getClientType() == ClientType.MPOS ? ClientType.ALLPOS : ClientType.MPOS;
                        terminal = new ConnectedTerminal(terminal.getConnectivity(), otherClientType, terminal.getLabel());
                        startExecuteInitialisation(null, null);
                    } else if (canRetry && errorCode == ExtendedResult.SYS_UPDATE_NEEDED) {
                        canRetry = false;
                        startExecuteInitialisation(null, null);
                    } else {
                        getHandler().error(translateError(loginResponse));
                    }
                }
            }
        }
    }

    /**
     * Holds the payment request so it can be resubmitted after a login triggered by
     * startExecuteTransaction. It also receives the final transaction result.
     */
    protected class TransactionCallback extends SylavexCallback {
        private PayCodes.PaymentOperation paymentOperation;
        private long montantC3;
        private Currency currency;
        private String ticketID;

        protected TransactionCallback(PayCodes.PaymentOperation paymentOperation, long montantC3, Currency currency, String ticketID) {
            this.paymentOperation = paymentOperation;
            this.montantC3 = montantC3;
            this.currency = currency;
            this.ticketID = ticketID;
        }

        @Override
        public void loginEnded(LoginResponse loginResponse) {
            Log_Dev.d(SmileAndPayDevice.this.getClass(), "TransactionCallback.loginEnded", loginResponse.toString());
            if (isSuccessful(loginResponse)) {
                // Records whether this callback's retry was already used, so the transaction it
                // resubmits starts with the same retry state.
                resubmitWithoutRetry = !canRetry;
                startTransaction(null, paymentOperation, montantC3, currency, ticketID, "", null);
            } else {
                ExtendedResult errorCode = loginResponse.getExtendedResultCode();
                if (canRetry && errorCode == ExtendedResult.Sys_ConnectionError) {
                    canRetry = false;
                    startExecuteInitialisation(null, null);
                } else if (canRetry && errorCode == ExtendedResult.SYS_UPDATE_NEEDED) {
                    canRetry = false;
                    startExecuteInitialisation(null, null);
                } else {
                    // The error is reported before the client is closed and dropped, so the next
                    // payment starts with a new initialisation.
                    getHandler().error(translateError(loginResponse));
                    closeAll();
                    client = null;
                }
            }
        }

        @Override
        public void transactionEnded(TransactionResponse transactionResponse) {
            Log_Dev.d(SmileAndPayDevice.this.getClass(), "TransactionCallback.transactionEnded", transactionResponse.toString());
            // Response data is recorded and logs are sent before the outcome is known, so failed
            // transactions also carry their extras and tickets.
            extrasOnTransactionEnded(transactionResponse);
            sendLogs();
            if (isSuccessful(transactionResponse)) {
                getHandler().success(Operation.TypeSuccess.TRANSACTION);
            } else {
                ExtendedResult errorCode = transactionResponse.getExtendedResultCode();
                // The retry re-logs in while this callback stays installed. Its loginEnded then
                // resubmits the same request with the retry already spent.
                if (canRetry && errorCode == ExtendedResult.Sys_ConnectionError) {
                    canRetry = false;
                    startExecuteInitialisation(null, null);
                } else if (canRetry && errorCode == ExtendedResult.SYS_UPDATE_NEEDED) {
                    canRetry = false;
                    startExecuteInitialisation(null, null);
                } else {
                    getHandler().error(translateError(transactionResponse));
                }
            }
        }

        /**
         * Copies response fields into the result extras under fixed keys. Customer and merchant
         * tickets are passed to the print helpers only when they are not blank.
         */
        private void extrasOnTransactionEnded(TransactionResponse transactionResponse) {
            addExtra("adviceId", transactionResponse.getAdviceId());
            addExtra("aid", transactionResponse.getAid());
            addExtra("applicationName", transactionResponse.getApplicationName());
            addExtra("authorizationCode", transactionResponse.getAuthorizationCode());
            addExtra("authorizationNumber", transactionResponse.getAuthorizationNumber());
            addExtra("cardToken", transactionResponse.getCardToken());
            addExtra("dateTime", transactionResponse.getDateTime());
            addExtra("handWrittenTicket", transactionResponse.getHandWrittenTicket());
            addExtra("initialDebitTransactionId", transactionResponse.getInitialDebitTransactionId());
            addExtra("maskedPan", transactionResponse.getMaskedPan());
            addExtra("mopId", transactionResponse.getMopId());
            addExtra("privateData", transactionResponse.getPrivateData());
            addExtra("reservationId", transactionResponse.getReservationId());
            addExtra("merchantLabel", transactionResponse.getMerchantLabel());
            addExtra("merchantTransactionId", transactionResponse.getMerchantTransactionId());
            if (!Utils.isBlank(transactionResponse.getCustomerTicket())) {
                Log_Dev.d(SmileAndPayDevice.class, "extrasOnTransactionEnded", "Ticket client recu du tpe PAX");
                getHandler().getResult().setTicketClient(RCTpe.printTicketClient(transactionResponse.getCustomerTicket()));
            }
            if (!Utils.isBlank(transactionResponse.getMerchantTicket())) {
                Log_Dev.d(SmileAndPayDevice.class, "extrasOnTransactionEnded", "Ticket marchand recu du tpe PAX");
                getHandler().getResult().setTicketMerchant(RCTpe.printTicketMerchant(transactionResponse.getMerchantTicket()));
            }
        }

        private void addExtra(String key, Object value) {
            // Every value is logged, with null shown as the text "null", but only non-null values
            // are stored, as strings, in the result.
            String valueAff = String.valueOf(value);
            Log_Dev.d(SmileAndPayDevice.class, "extrasOnTransactionEnded.addExtra", key + " = " + valueAff);
            if (value != null) {
                getHandler().getResult().addExtra(key, value.toString());
            }
        }
    }

    /**
     * Only an AllPosClient gets an explicit shutdown; any exception is printed and swallowed.
     */
    private void shutdown() {
        Log_Dev.i(getClass(), "shutdown");
        try {
            if (client instanceof AllPosClient) {
                ((AllPosClient) client).shutdown();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Exceptions from logoff are caught, including when client is null, so the shutdown and log
     * sending in closeAll still run.
     */
    private void logoff() {
        Log_Dev.i(getClass(), "logoff");
        try {
            client.logoff();
        } catch (Exception e) {
        }
    }

    /**
     * Logs off before shutting down, then sends logs. The client field is not cleared here;
     * callers that need a fresh client set it to null.
     */
    private void closeAll() {
        Log_Dev.i(getClass(), "closeAll");
        logoff();
        shutdown();
        sendLogs();
    }

    private boolean isSuccessful(SylavexResponse response) {
        return response.isSuccessful();
    }

    /**
     * Prefers the single extended result code. Otherwise it uses the first code of the result
     * list, through the int variant. When that code has no text, it returns the generic message
     * with the code appended; a list with more than one code is also logged in full.
     */
    private String translateError(SylavexResponse sylavexResponse) {
        Log_Dev.w(getClass(), "translateError", sylavexResponse.toString());
        ExtendedResult extendedResult = sylavexResponse.getExtendedResultCode();
        if (extendedResult != null) {
            return translateError(extendedResult);
        } else {
            List<Integer> errors = sylavexResponse.getExtendedResultList();
            if (!errors.isEmpty()) {
                int firstError = errors.get(0);
                String trans = translateError(firstError);
                if (trans != null) {
                    return trans;
                }
                if (errors.size() > 1) {
                    String joinedError = "{ " + Utils.StringUtils.join(" , ", errors) + " }";
                    Log_Dev.w(getClass(), "translateError", "Erreurs Sylavex :\n" +
                            joinedError);
                }
                // For example, if the first code in the list has no text, the generic error string
                // is followed by the code after a line break and a <br/> tag.
                return getString(R.string.error_occur) + "\n<br/>Code Sylavex : " + firstError;
            } else {
                return getString(R.string.error_occur);
            }
        }
    }

    /**
     * Codes 0, 39, 41 and 52 have local texts. Other codes go through ExtendedResult.fromInt, and
     * a null return tells the caller to fall back to the generic message.
     */
    private String translateError(int errCode) {
        switch (errCode) {
            case 0:
                return "Échec avec erreur inconnue";
            case 39:
                return "Carte muette";
            case 41:
                return "Carte non gérée";
            case 52:
                return "Transaction duppliquée";
            default:
                ExtendedResult extendedResult = ExtendedResult.fromInt(errCode);
                return extendedResult != null ? translateError(extendedResult) : null;
        }
    }

    /**
     * Maps the named ExtendedResult constants to French user messages. Callers check for null
     * before calling, since the switch reads the value directly.
     */
    private String translateError(ExtendedResult errCode) {
        switch (errCode) {
            case SYS_NOTHING:
                return "Pas de résultat";
            case SYS_ACCEPTED:
                return "Accepté";
            case SYS_REFUSED:
                return "L'opération a été refusé par le serveur";
            case SYS_ERROR:
                return "Erreur technique";
            case SYS_FATAL:
                return "Erreur grave";
            case SYS_MANDATORY_PARAMETER_MISSING:
                return "Un paramètre non optionnel est manquant";
            case SYS_BAD_REQUEST:
                return "Le format de la requête est incorrect";
            case SYS_CHANGES_DONE:
                return "L'opération n'a pas aboutie mais des informations ont été modifiées en base";
            case SYS_UPDATE_NEEDED:
                return "Un nouveau login est nécessaire avant de répéter l'opération";
            case Sys_Already:
                return "Objet existant déjà dans le système";
            case Sys_Forbidden:
                return "Opération demandée interdite";
            case Sys_Inactive:
                return "Activation de contrat en échec";
            case Sys_Timeout:
                return "Pas de réponse dans le délai imparti";
            case Sys_ConnectionError:
                return "Échec de connexion au terminal";
            case Sys_CommunicationError:
                return "Échec de dialogue avec le terminal";
            case Sys_Busy:
                return "Transacton déjà en cours";
            case Sys_NepsaConnectionError:
                return "Échec de connexion au serveur Sylavex";
            case Reference_NotFound:
                return "Dossier non trouvé";
            case Reference_NotClosed:
                return "Dossier non clôturé";
            case Sys_NepsaTimeoutCompletion:
                return "Pas de réponse dans le délai imparti lors de l'enregistrement de la transaction";
            //Transac
            case AcceptedOffline:
                return "Accepté sans appel";
            case AcceptedOnline:
                return "Accepté avec appel";
            case CurrencyNotManaged:
                return "La devise n'est pas supportée par le contrat";
            case ContextError:
                return "Information contextuelle incorrecte";
            case TransactionNotAllowed:
                return "Transaction non permise";
            case PanLengthIncorrect:
                return "Longueur du PAN incorrecte";
            case LuhnKeyIncorrect:
                return "Longueur de la clé de Luhn incorrecte";
            case EndOfValidityError:
                return "Date de fin de validité expirée";
            case BinForbidden:
                return "BIN interdit";
            case BinRefused:
                return "BIN refusé";
            case CardForbidden:
                return "Carte interdite";
            case CardRefused:
                return "Carte refusée";
            case AuthorizationIncident:
                return "Incident d'autorisation";
            case AuthorizationRefused:
                return "Refus d'autorisation";
            case AuthorizationForbidden:
                return "Carte interdite suite à autorisation";
            case AMOUNT_TOO_HIGH:
                return "Montant trop élevé";
            case AMOUNT_TOO_LOW:
                return "Montant trop faible";
            case TrsToReverseNotFound:
                return "Transaction à annuler non trouvée";
            case TrsAlreadyVoided:
                return "Transaction à annuler déjà annulée";
            case EffectiveDateNotReached:
                return "Date de validité non atteinte";
            case UserAbort:
                return "Abandon";
            case MerchantAbort:
                return "Abandon caisse";
            case CvvInvalid:
                return "Cryptogramme invalide";
            case CardRemoved:
                return "Carte arrachée";
            case OfflineTrs:
                return "Transaction dégradée";
            case ForeignCard:
                return "Carte étrangère";
            case AidUnknown:
                return "AID inconnu";
            case DueDateAfterEndOfValidity:
                return "Date requise après la date de fin validité";
            case BinUnknown:
                return "BIN inconnu";
            case THREE_D_AUTHENTICATION_NEEDED:
                return "3DSecure nécessaire";
            case INCORRECT_PASSWORD:
                return "Mot de passe incorrect";
            case LOCKED_ACCOUNT:
                return "Compte bloqué";
            case SESSION_TIMEOUT:
                return "Jeton temporaire expiré";
            case AUTHENTICATION_ERROR:
                return "Erreur technique d'authentification";
            case UNKNOWN_ACCOUNT:
                return "Compte commerçant inconnu";
            case NO_ACCESS:
                return "Niveau de privilège requis insuffisant";
            case EXPIRED_PASSWORD:
                return "La date de validité du mot de passe a expiré";
            case UNKNOWN_TERMINAL:
                return "Terminal inconnu";
            case UNKNOWN_TERMINAL_MODEL:
                return "Modèle de terminal inconnu";
            case INACTIVE_TERMINAL:
                return "Terminal inactif";
            case STORE_UNKNOWN:
                return "Ilot inconnu";
            case STORE_EMPTY:
                return "Ilot non renseigné";
            case UnknownKey:
                return "Clé cryptographique inconnue";
            case MAC_ERROR:
                return "Problème d'intégrité de message entre le terminal et le serveur";
            case SignError:
                return "Erreur de signature";
            case OfflineRequirementsNotMet:
                return "Prérequis mode dégradé non atteint";
            case InvalidMerchantTransactionID:
                return "Identifiant de transaction invalide";
            case InvalidMerchantPrivateData:
                return "Identifiant invalide";
        }
        // Constants without a case fall back to their enum name, so the result is never null for a
        // non-null input.
        return errCode.name();
    }

    /**
     * Returns the cached terminal when present. Otherwise it queries the library's list of
     * connected terminals and picks one by label or by connectivity.
     */
    private ConnectedTerminal getConnectedTerminal() {
        if (terminal != null) {
            return terminal;
        }
        Log_Dev.i(getClass(), "getConnectedTerminal", "[" + deviceName + " : " + getConnection().getType().name() + "]");
        // The connectivity expected from the configured connection: Bluetooth maps to BT, Ethernet
        // to IP, anything else to USB. It is only used when deviceName is null.
        Connectivity connectUsed;
        //Bluetooth
        if (isBluetooth()) {
            connectUsed = Connectivity.BT;
        } else if (isEthernet()) {
            connectUsed = Connectivity.IP;
        } else {
            connectUsed = Connectivity.USB;
        }
        List<ConnectedTerminal> connectedTerminalsList = NepClientHelper.getConnectedTerminalList(RCTpe.getContext());
        Log_Dev.i(getClass(), "getConnectedTerminal", "Terminals detected " + connectedTerminalsList.size());
        List<ConnectedTerminal> connectedTerminalsFound = new ArrayList<>();
        // With a deviceName set, only an exact label match counts and the connectivity list stays
        // empty, so no match leads to null. With deviceName null, every terminal of the expected
        // connectivity is collected.
        for (ConnectedTerminal connectedTerminal : connectedTerminalsList) {
            if (deviceName != null) {
                if (deviceName.equals(connectedTerminal.getLabel())) {
                    Log_Dev.i(getClass(), "getConnectedTerminal", "Found terminal : " + connectedTerminal.getLabel());
                    return connectedTerminal;
                }
            } else if (connectedTerminal.getConnectivity() == connectUsed) {
                connectedTerminalsFound.add(connectedTerminal);
            }
        }
        Log_Dev.i(getClass(), "getConnectedTerminal", "No terminal matching deviceName : " + deviceName);
        // A single candidate is returned directly. With several candidates over Bluetooth, the
        // first one paired under its label wins. For example, with two BT terminals where only the
        // second is paired, the second is returned. Any other case returns null.
        if (connectedTerminalsFound.size() == 1) {
            ConnectedTerminal connectedTerminal = connectedTerminalsFound.get(0);
            Log_Dev.i(getClass(), "getConnectedTerminal", "Found 1 terminal matching connectivity : " + connectedTerminal.getLabel());
            return connectedTerminal;
        } else if (isBluetooth() && !connectedTerminalsFound.isEmpty()) {
            Log_Dev.i(getClass(), "getConnectedTerminal", "Searching in Bluetooth terminals");
            for (ConnectedTerminal connectedTerminal : connectedTerminalsFound) {
                BluetoothDevice btd = Utils.BluetoothUtils.getPairedDeviceByName(connectedTerminal.getLabel());
                if (btd != null) {
                    Log_Dev.i(getClass(), "getConnectedTerminal", "Found terminal connected : " + connectedTerminal.getLabel());
                    return connectedTerminal;
                } else {
                    Log_Dev.i(getClass(), "getConnectedTerminal", "Found terminal not connected : " + connectedTerminal.getLabel());
                }
            }
        }
        Log_Dev.i(getClass(), "getConnectedTerminal", "Found no terminal");
        return null;
    }

    @Override
    protected boolean needConfigMonetique() {
        return true;
    }

    @Override
    public boolean needInitialisation() {
        return true;
    }

    /**
     * Fixed UICallback given to the clients that forwards each event to the current listener. With
     * no listener installed, results are dropped and UI requests get null.
     */
    protected class SylavexHandler implements UICallback {
        private SylavexCallback listener;

        public void setListener(SylavexCallback listener) {
            this.listener = listener;
        }

        @Override
        public String postUIRequest(UIRequest uiRequest) {
            // The listener is copied to a local so that a concurrent setListener between the null
            // check and the call cannot leave a null reference.
            SylavexCallback listener = this.listener;
            return listener != null ? listener.postUIRequest(uiRequest) : null;
        }

        @Override
        public void loginEnded(LoginResponse loginResponse) {
            SylavexCallback listener = this.listener;
            if (listener != null) {
                listener.loginEnded(loginResponse);
            }
        }

        @Override
        public void transactionEnded(TransactionResponse transactionResponse) {
            SylavexCallback listener = this.listener;
            if (listener != null) {
                listener.transactionEnded(transactionResponse);
            }
        }

        @Override
        public void getTerminalInformationEnded(TerminalInformation terminalInformation) {
            SylavexCallback listener = this.listener;
            if (listener != null) {
                listener.getTerminalInformationEnded(terminalInformation);
            }
        }

        @Override
        public void fetchLocalTransactionListEnded(int i) {
            SylavexCallback listener = this.listener;
            if (listener != null) {
                listener.fetchLocalTransactionListEnded(i);
            }

        }
    }

    private abstract class SylavexCallback implements UICallback {
        /**
         * Holds the user's answer to one UI request. Capacity 3 limits the pending answers, and
         * add throws when the queue is full.
         */
        private LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<>(3);
        /**
         * Per-instance retry allowance. A callback that stays installed across retries uses it
         * only once.
         */
        protected boolean canRetry = true;

        /**
         * Blocks up to millis for an answer and returns null on timeout or interruption. It is
         * synchronized so waits on the same callback run one at a time.
         */
        protected final synchronized String awaitForResponse(long millis) {
            Log_Dev.d(SmileAndPayDevice.this.getClass(), "awaitForResponse", "Timer : " + millis);
            try {
                //Attend un element pendant tant
                return queue.poll(millis, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                return null;
            }
        }

        @Override
        public String postUIRequest(final UIRequest uiRequest) {
            String message = uiRequest.getMessage();
            Log_Dev.d(SmileAndPayDevice.this.getClass(), "postUIRequest", uiRequest.toString());
            ActionType type = uiRequest.getActionType();
            if (type == ActionType.QUESTION || type == ActionType.MENU) {
                // Cleared before a new question so that an answer left over from an earlier
                // timed-out request is not returned for this one.
                queue.clear();
                String[] choices = uiRequest.getLabelList();
                final String firstChoice = choices[0];
                // With one label, confirming yields that label whatever the boolean, and cancel
                // yields an empty string.
                if (choices.length == 1) {
                    getHandler().question(message, firstChoice, null, new PaymentDevice.Result<Boolean>() {
                        @Override
                        public void run(Boolean aBoolean) {
                            queue.add(firstChoice);
                        }

                        @Override
                        public void cancel() {
                            queue.add("");
                        }
                    });
                } else if (choices.length == 2) {
                    final String secondChoice = choices[1];
                    getHandler().question(message, firstChoice, secondChoice, new PaymentDevice.Result<Boolean>() {
                        @Override
                        public void run(Boolean aBoolean) {
                            // With two labels, true selects the first; false or null selects the
                            // second.
                            String answer = aBoolean != null && aBoolean ? firstChoice : secondChoice;
                            queue.add(answer);
                        }

                        @Override
                        public void cancel() {
                            queue.add("");
                        }
                    });
                } else {
                    final List<String> choicesList = Arrays.asList(choices);
                    getHandler().choice(choicesList, false, new PaymentDevice.Result<Integer>() {
                        @Override
                        public void run(Integer integer) {
                            // With more labels, a null index falls back to the first entry, and
                            // cancel yields an empty string.
                            Integer choice = 0;
                            if (integer != null) {
                                choice = integer;
                            }
                            String answer = choicesList.get(choice);
                            queue.add(answer);
                        }

                        @Override
                        public void cancel() {
                            queue.add("");
                        }
                    });
                }
            } else if (type == ActionType.MESSAGE) {
                // Messages are shown without waiting and return null at once; an unknown action
                // type reports an error and also returns null.
                getHandler().displayMessage(message);
                return null;
            } else {
                getHandler().error("ActionType error");
                return null;
            }
            // Blocks the calling thread until the dialog adds an answer or the request's timeout
            // expires.
            return awaitForResponse(uiRequest.getTimeoutMs());
        }

        @Override
        public void loginEnded(LoginResponse loginResponse) {
            // The defaults only log, so each subclass overrides the events it handles. The
            // terminal information default calls toString on its argument.
            Log_Dev.d(SmileAndPayDevice.this.getClass(), "loginEnded", loginResponse.toString());
        }

        @Override
        public void transactionEnded(TransactionResponse transactionResponse) {
            Log_Dev.d(SmileAndPayDevice.this.getClass(), "transactionEnded", transactionResponse.toString());
        }

        @Override
        public void getTerminalInformationEnded(TerminalInformation terminalInformation) {
            Log_Dev.d(SmileAndPayDevice.this.getClass(), "getTerminalInformationEnded", terminalInformation.toString());
        }

        @Override
        public void fetchLocalTransactionListEnded(int i) {
            Log_Dev.d(SmileAndPayDevice.this.getClass(), "fetchLocalTransactionListEnded", "i : " + i);
        }
    }

    /**
     * Produces one line per record: level character, timestamp in brackets, sequence number
     * between underscores, message, newline. The timestamp is taken when formatting, not from the
     * record.
     */
    private static class MyOneLineFormatter extends Formatter {

        @Override
        public synchronized String format(LogRecord rec) {
            StringBuffer sb = new StringBuffer();
            char levelChar = OneLineFormatter.getLevelToChar(rec.getLevel());
            sb.append(levelChar).append(' ');
            sb.append("[" + Utils.dateAndTimeMillisFormatter.format(new Date()) + "]");
            sb.append(" ");
            sb.append("_" + rec.getSequenceNumber() + "_ ");
            sb.append(formatMessage(rec));
            sb.append('\n');
            return sb.toString();
        }
    }

    private Logger getLogger() {
        // Logger.getLogger returns the same named logger on every call, so file handlers and this
        // device's ELK handler from an earlier call are removed and closed before new ones are added.
        Logger logger = Logger.getLogger("Sylavex");
        for (Handler handler : logger.getHandlers()) {
            if (handler instanceof FileHandler || handler == elkHandler) {
                logger.removeHandler(handler);
                handler.close();
            }
        }
        try {
            //Ecriture des logs dans un fichier
            String homeDir = JC3ApiUtilsAndroid.isExternalStorageWritable() ? JC3ApiUtilsAndroid.getExternalHomeDirectory(RCTpe.getContext()) : JC3ApiUtilsAndroid.getInternalHomeDirectory(RCTpe.getContext());
            String path = homeDir + File.separator + "sylavex.log";
            // Each file holds up to 1000000 bytes with 5 files in rotation. Because the pattern
            // has no %g, java.util.logging appends the generation as sylavex.log.0 to
            // sylavex.log.4. The true flag appends to existing files.
            int limit = 1000000;
            FileHandler fileHandler = new FileHandler(path, limit, 5, true);
            fileHandler.setFormatter(new MyOneLineFormatter());
            logger.addHandler(fileHandler);
        } catch (Exception e) {
            Log_Dev.e(SmileAndPayDevice.class, "getLogger", e.getMessage());
            e.printStackTrace();
        }
        // The ELK handler is kept in elkHandler so that sendLogs and the next getLogger can reach
        // it. A failure here leaves the file handler in place.
        try {
            //Ecriture des logs dans ELK
            logger.addHandler(elkHandler = new ELKHandler(SmileAndPayDevice.this));
        } catch (Exception e) {
            Log_Dev.e(SmileAndPayDevice.class, "getLogger", e.getMessage());
            e.printStackTrace();
        }
        return logger;
    }

    /**
     * Forwards the library's log messages into an ELKLogger for this device. flush and close pass
     * through to the logger's flush, and sending happens only through send, which sendLogs calls.
     */
    private static class ELKHandler extends Handler {

        private ELKLogger elk;

        private ELKHandler(PaymentDevice device) {
            elk = new ELKLogger(device);
            setFormatter(new MyOneLineFormatter());
        }

        @Override
        public void publish(LogRecord record) {
            // Buffers the record's message text as-is in the ELKLogger.
            String message = record.getMessage();
            elk.add(message);
        }

        @Override
        public void flush() {
            elk.flush();
        }

        @Override
        public void close() throws SecurityException {
            // Closing only flushes; getLogger calls this when it removes an old handler.
            flush();
        }

        public void send() {
            elk.send();
        }
    }

    /**
     * Called after login success, on transaction results, on cancel and in closeAll to push the
     * buffered logs.
     */
    protected void sendLogs() {
        if (elkHandler != null) {
            elkHandler.send();
        }
    }

    @Override
    public SylavexDevice.ConfigMonetiqueSylavex getConfigMonetique() {
        try {
            SylavexDevice.ConfigMonetiqueSylavex config = super.getConfigMonetique();
            return config == null ? new SylavexDevice.ConfigMonetiqueSylavex() : config;
        } catch (Exception e) {
            Log_Dev.e(SmileAndPayDevice.class, "getConfigMonetique", e.getMessage());
            return new SylavexDevice.ConfigMonetiqueSylavex();
        }
    }
}
