/*
 * Drives a Concert-protocol payment terminal: it rebuilds a ConcertProtocol from stored JSON, asks
 * the user for a missing Ethernet address or port, and routes connection checks, configuration and
 * payments through that protocol object. Configuration is a small state machine over a list of
 * candidate protocols: nextTest selects the candidate at indexTest, initDevice runs it with either
 * an init exchange or a real amount, and nextVersion moves on after a failure until the list runs
 * out. Success hands the working protocol back through ConcertConfigListener, and the device then
 * stores it in concertProtocol.
 */
package fr.zalritia.tpe.concert;

import android.app.Activity;

import fr.zalritia.tpe.Connection;
import fr.zalritia.tpe.Currency;
import fr.zalritia.tpe.PayCodes;
import fr.zalritia.tpe.PaymentDevice;
import fr.zalritia.tpe.PaymentDeviceType;
import fr.zalritia.tpe.R;
import fr.zalritia.tpe.RCTpe;
import fr.zalritia.tpe.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ConcertDevice extends PaymentDevice {
    /**
     * Set from JSON in constructJSONObject and replaced whenever a configuration succeeds; every
     * entry point below first checks it for null.
     */
    private ConcertProtocol concertProtocol;

    public ConcertDevice() {
        super(PaymentDeviceType.CONCERT);
    }

    @Override
    public void constructJSONObject(JSONObject json) {
        super.constructJSONObject(json);
        // The parent is filled first so that create can read the connection and other base fields
        // of this device.
        this.concertProtocol = ConcertProtocol.create(this, json);
    }

    @Override
    protected void startCheckAppairage(Runnable onCheckOK, String microCaisse) {
        // The input dialog is only used for Ethernet terminals that already have a protocol; every
        // other case goes straight to the parent's pairing check.
        if (isEthernet() && concertProtocol != null) {
            String ip = connection.getAddress();
            int port = concertProtocol == null ? 0 : concertProtocol.port;

            List<String> title = new ArrayList<>();
            List<String> subTitle = new ArrayList<>();
            // Each missing value adds one title and one prefilled subtitle, so titles and answers
            // stay in the same order: address first, then port.
            if (ip.length() == 0) {
                title.add(RCTpe.getContext().getString(R.string.ip_terminal));
                subTitle.add(Utils.EthernetUtils.getIpPrefix());
            }
            if (port <= 0) {
                title.add("Port du terminal");
                // In debug builds the port field is prefilled with 6006, otherwise it starts
                // empty.
                subTitle.add(Utils.isDebug() ? "6006" : "");
            }
            // Address and port are both known, so no prompt is needed.
            if (title.isEmpty()) {
                super.startCheckAppairage(onCheckOK, microCaisse);
            } else {
                Integer[] types = new Integer[] {1, 2};

                int finalPort = port;
                String finalIp = ip;
                getHandler().input(title.toArray(new String[title.size()]), subTitle.toArray(new String[subTitle.size()]), types, new Result<String[]>() {
                    @Override
                    public void run(String[] values) {
                        // finalIp and finalPort hold the state from before the dialog, so they
                        // tell which answers the values array contains.
                        if (finalIp.length() == 0) {
                            try {
                                String ipTpe = values[0];
                                // Building the Ethernet connection from the typed text is inside
                                // the try, so an address that is rejected ends as NOT_CONNECTED
                                // with an invalid-IP error.
                                Connection.CheckConnectionEthernet connection = new Connection.CheckConnectionEthernet(ipTpe);
                                setConnection(connection);
                            } catch (Exception exception) {
                                setStatutConnexion(StatutConnexion.NOT_CONNECTED);
                                getHandler().error(getString(R.string.invalid_ip));
                                return;
                            }
                        }
                        if (finalPort <= 0)
                            try {
                                // The port's position depends on whether the address was also
                                // asked: with both missing, values is [address, port] and index 1
                                // is read; with only the port missing, values is [port] and index
                                // 0 is read.
                                concertProtocol.port = Integer.parseInt(values[finalIp.length() == 0 ? 1 : 0]);
                            } catch (Exception exception) {
                                setStatutConnexion(StatutConnexion.NOT_CONNECTED);
                                getHandler().error(getString(R.string.invalid_port));
                                return;
                            }
                        // The new address and port are saved before the pairing check starts.
                        save();
                        checkAppairage(microCaisse, onCheckOK);
                    }

                    @Override
                    public void cancel() {
                        setStatutConnexion(StatutConnexion.NOT_CONNECTED);
                        getHandler().error(null);
                    }
                });
            }

        } else {
            super.startCheckAppairage(onCheckOK, microCaisse);
        }
    }

    @Override
    public JSONObject toJSON() {
        // ConcertProtocol merges its own settings into the JSON built by the parent, and
        // constructJSONObject reads them back later.
        return ConcertProtocol.toJSON(this, super.toJSON(), concertProtocol);
    }

    @Override
    protected void startExecuteConfiguration(Activity activity, String microCaisse) {
        // With no PaymentObject, Configuration probes the terminal through init instead of a
        // payment, and the protocol that works replaces concertProtocol.
        new Configuration(microCaisse, null, this, concertProtocol, new ArrayList<>(), new Configuration.ConcertConfigListener() {
            @Override
            public void onSuccess(ConcertProtocol protocol) {
                concertProtocol = protocol;
                successConfiguration();
            }
        });
    }

    @Override
    protected void startVerifierConnexion(Activity activity, VerifierConnexion onVerifConnexionListener, Currency currency) {
        // Without a protocol there is nothing to test, so the listener is told at once that the
        // device is not connected.
        if(concertProtocol == null){
            setStatutConnexion(StatutConnexion.NOT_CONNECTED);
            onVerifConnexionListener.onResult();
            return;
        }
        if(concertProtocol.getVersion() == 3){
            // Only version 3 is checked by a real init exchange, sent with "1" as the register id;
            // success counts as connected and any other return code as not connected.
            concertProtocol.init("1", new ConcertProtocol.ConcertListener() {
                @Override
                public void onEnd(ConcertProtocol.Result result) {
                    if(result.getReturnCode() == ConcertProtocol.ReturnCode.TRANSACTION_SUCCESS){
                        setStatutConnexion(StatutConnexion.CONNECTED);
                    }else{
                        setStatutConnexion(StatutConnexion.NOT_CONNECTED);
                    }
                    onVerifConnexionListener.onResult();
                }
            });
        }else{
            super.startVerifierConnexion(activity, onVerifConnexionListener, currency);
        }
    }

    @Override
    protected void startExecuteTransaction(Activity activity, PayCodes.PaymentOperation paymentOperation, long montant, Currency currency, String devisEuro, String microCaisse, Extra[] extra) {
        if(concertProtocol == null){
            getHandler().error("Erreur de protocole");
            return;
        }

        // A ConcertProtocolTMP is what Configuration leaves behind when no version worked, so the
        // real payment is used as the probe: each candidate is tried by sending this amount, and
        // the first one that succeeds is stored and saved.
        if(concertProtocol instanceof ConcertProtocol.ConcertProtocolTMP){
            new Configuration(microCaisse, new PaymentObject(paymentOperation, montant, currency), this, concertProtocol, new ArrayList<>(), new Configuration.ConcertConfigListener() {
                @Override
                public void onSuccess(ConcertProtocol protocol) {
                    concertProtocol = protocol;
                    save();
                    getHandler().success(Operation.TypeSuccess.TRANSACTION);
                }
            });
            return;
        }

        // The normal path sends the amount with the known protocol and maps the terminal's return
        // code to success or to an error text.
        concertProtocol.sendMontant(paymentOperation, montant, currency, microCaisse, new ConcertProtocol.ConcertListener() {
            @Override
            public void onConnected() {
                getHandler().displayMessage(R.string.config_tpe_instructions);
            }

            @Override
            public void onEnd(ConcertProtocol.Result result) {
                // The card type is copied into the result before the return code is checked, so it
                // is set on both success and failure.
                getHandler().getResult().setCardType(result.getCardType());
                if (result.getReturnCode() == ConcertProtocol.ReturnCode.TRANSACTION_SUCCESS) {
                    getHandler().success(Operation.TypeSuccess.TRANSACTION);
                } else {
                    getHandler().error(getStrError(result.getReturnCode()));
                }
            }
        });
    }

    /**
     * Holds a payment request so that Configuration can replay it on each candidate protocol
     * during detection.
     */
    public static class PaymentObject {
        private PayCodes.PaymentOperation paymentOperation;
        private long montantC3;
        private Currency currency;

        public PaymentObject(PayCodes.PaymentOperation paymentOperation, long montantC3, Currency currency) {
            this.paymentOperation = paymentOperation;
            this.montantC3 = montantC3;
            this.currency = currency;
        }
    }

    /**
     * Detects a working protocol by trying candidates in order, and reports only success through
     * the listener; failures and cancels go to the device handler's error.
     */
    public static class Configuration {
        /**
         * Position of the candidate in tests that is currently running; nextVersion increments it,
         * and the async callbacks compare against it.
         */
        private int indexTest = 0;
        private List<ConcertProtocol> tests;
        private ConcertProtocol protocol;
        private String caisse;
        private String ip = "";
        private int port = 0;
        private PaymentObject paymentObject;

        private ConcertConfigListener onSuccess;
        private PaymentDevice device;

        public Configuration(String caisse, PaymentObject paymentObject, PaymentDevice device, ConcertProtocol currentProtocol, List<ConcertProtocol> tests, final ConcertConfigListener onSuccess) {
            this.caisse = caisse;
            this.paymentObject = paymentObject;
            this.onSuccess = onSuccess;
            this.device = device;
            this.tests = tests;

            // The address is only taken from the device for Ethernet; in the other cases it stays
            // empty.
            if (device.isEthernet()) {
                ip = device.getAddress();
            }
            if (currentProtocol != null) {
                port = currentProtocol.port;
            }

            // When no candidates are supplied, one is built from versions()[2] using the transport
            // the device uses, whether Bluetooth, Ethernet or USB; if none of them matches, the
            // list stays empty.
            if (this.tests.isEmpty()) {
                ConcertProtocol firstTest = null;
                if (device.isBluetooth()) {
                    firstTest = ConcertProtocol.create(ConcertProtocol.versions()[2], Utils.BluetoothUtils.getPairedDeviceByName(device.getDeviceName()), device);
                } else if (device.isEthernet()) {
                    firstTest = ConcertProtocol.create(ConcertProtocol.versions()[2], ip, port, device);
                } else if (device.isUSB()) {
                    firstTest = ConcertProtocol.create(ConcertProtocol.versions()[2], device.getUsbDevice(), device);
                }
                if (firstTest != null) {
                    tests.add(firstTest);
                }
            }
            // Bluetooth and USB never need an address or port, so only other transports with a
            // blank address or a port of 0 or less get the prompt; otherwise the first test starts
            // right away.
            if((Utils.isBlank(ip) || port <= 0) && (!device.isBluetooth() && !device.isUSB())){
                List<String> title = new ArrayList<>();
                List<String> subTitle = new ArrayList<>();
                if (Utils.isBlank(ip)) {
                    title.add(device.getString(R.string.ip_terminal));
                    subTitle.add(Utils.EthernetUtils.getIpPrefix());
                }
                if (port <= 0) {
                    title.add(device.getString(R.string.port_terminal));
                    // The default port comes from the listener, so callers can override
                    // getDefaultPort.
                    subTitle.add(onSuccess.getDefaultPort());
                }
                Integer[] types = new Integer[] {1, 2};

                device.getHandler().input(title.toArray(new String[title.size()]), subTitle.toArray(new String[subTitle.size()]), types, new Result<String[]>() {
                    @Override
                    public void run(String[] values) {

                        // With a blank address the answers are [address, port] when the port was
                        // also missing, or just [address] otherwise; with an address already set,
                        // only the port was asked and it is at index 0.
                        if (Utils.isBlank(ip)) {
                            ip = values[0];
                            if (port <= 0)
                                port = getPort(values[1]);
                        } else {
                            port = getPort(values[0]);
                        }

                        // A blank answer or a port that failed to parse, which getPort turns into
                        // 0, stops here with an error instead of starting a test.
                        if (Utils.isBlank(ip)) {
                            device.getHandler().error("L'ip est invalide.'");
                        } else if (port <= 0) {
                            device.getHandler().error("Le port est invalide.");
                        } else {
                            nextTest();
                        }
                    }

                    // Returns 0 for text that does not parse, such as "abc", so the port check
                    // above reports it as invalid.
                    private int getPort(String value) {
                        try {
                            return Integer.parseInt(value);
                        } catch (Exception exception) {
                            exception.printStackTrace();
                            return 0;
                        }
                    }

                    @Override
                    public void cancel() {
                        device.getHandler().error(null);
                    }
                });
            }else{
                nextTest();
            }
        }

        private void initProtocole(ConcertProtocol currentProtocol) {
            if(device.isEthernet()) {
                // Applies the address and port typed or found in the constructor to the
                // candidate's device before it connects.
                currentProtocol.device.setConnection(new Connection.CheckConnectionEthernet(ip));
                currentProtocol.port = port;
            }
        }

        private void nextTest(){
            // Logs the current index against the last index, so a single candidate shows "0 / 0".
            log(device, "Configuration", "nextTest : " + indexTest + " / " + (tests.size() - 1));
            protocol = tests.get(indexTest);
            initProtocole(protocol);
            initDevice();
        }

        protected void initDevice() {
            log(device, "Configuration", "initDevice : " + indexTest + " / " + (tests.size() - 1));
            if (protocol == null) {
                device.getHandler().error("Error");
                return;
            }
            // With a payment to replay, the amount itself is the test; without one, an init
            // exchange is used.
            if(paymentObject != null){
                protocol.sendMontant(paymentObject.paymentOperation, paymentObject.montantC3, paymentObject.currency, caisse, new ConcertProtocol.ConcertListener() {
                    @Override
                    public void onStart() {
                        device.getHandler().displayMessage(Utils.getString(device.getHandler().getContext(), R.string.config_tpe_connexion) + " - Concert Version " + protocol.getVersion());
                    }

                    @Override
                    public void onConnected() {
                        device.getHandler().displayMessage(R.string.config_tpe_instructions);
                    }

                    @Override
                    public void onEnd(ConcertProtocol.Result result) {
                        // The link is closed before either outcome, so the next candidate can open
                        // its own.
                        protocol.close();
                        if(result.getReturnCode() == ConcertProtocol.ReturnCode.TRANSACTION_SUCCESS){
                            onSuccess.onSuccess(protocol);
                        }else {
                            protocol = null;
                            device.getHandler().displayMessage(device.getStrError(result.getReturnCode()));
                            // The error stays on screen for 3 seconds before the next candidate is
                            // tried.
                            device.getHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    nextVersion();
                                }
                            }, 3000);
                        }
                    }
                });
            }else {
                protocol.init(caisse, new ConcertProtocol.ConcertListener() {
                    // Set when the user confirms that the terminal is in Concert mode; a later
                    // failed result is then accepted as success.
                    private boolean waitForCancel = false;

                    @Override
                    public void onStart() {
                        device.getHandler().displayMessage(Utils.getString(device.getHandler().getContext(), R.string.config_tpe_connexion) + " - Concert Version " + protocol.getVersion());
                    }

                    @Override
                    public void onConnected() {
                        // Version 3 reports success through its init result, while older versions
                        // are confirmed by asking the user.
                        if(protocol.getVersion() != 3) {
                            // The index is captured so that a question posted 1 second later is
                            // dropped if detection has moved on or the protocol was cleared.
                            int index = indexTest;
                            device.getHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if(index == indexTest && protocol != null) {
                                        device.getHandler().question("Concert V" + protocol.getVersion() + " : " + device.getString(R.string.config_tpe_concert), Utils.getString(device.getHandler().getContext(), R.string.oui).toUpperCase(), Utils.getString(device.getHandler().getContext(), R.string.non).toUpperCase(), new Result<Boolean>() {
                                            @Override
                                            public void run(Boolean result) {
                                                // Yes waits for the user to press cancel on the
                                                // terminal, which ends the exchange and triggers
                                                // onEnd; no or null abandons this candidate.
                                                if (result != null && result) {
                                                    waitForCancel = true;
                                                    device.getHandler().displayMessage(R.string.config_tpe_concert_press_cancel);
                                                } else {
                                                    protocol.close();
                                                    protocol = null;
                                                    nextVersion();
                                                }
                                            }

                                            @Override
                                            public void cancel() {
                                                device.getHandler().error(null);
                                            }
                                        });
                                    }
                                }
                            }, 1000);
                        }
                    }

                    @Override
                    public void onEnd(ConcertProtocol.Result result) {
                        protocol.close();

                        // Version 3 needs a success code, while other versions succeed through the
                        // user's confirmation recorded in waitForCancel.
                        if(protocol.getVersion() == 3 && result.getReturnCode() == ConcertProtocol.ReturnCode.TRANSACTION_SUCCESS){
                            onSuccess.onSuccess(protocol);
                        }else{
                            if(!waitForCancel) {
                                protocol = null;
                                device.getHandler().displayMessage(device.getStrError(result.getReturnCode()));
                                device.getHandler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        nextVersion();
                                    }
                                }, 3000);
                            }else{
                                // For versions below 3 a non-success code still counts as success
                                // once the user has confirmed, since the exchange ends with the
                                // cancel the user was asked to press.
                                onSuccess.onSuccess(protocol);
                            }
                        }
                    }
                });
            }
        }

        /**
         * Moves to the next candidate or, when none remain, reports that configuration is
         * impossible.
         */
        private void nextVersion() {
            log(device, "Configuration", "nextVersion : " + indexTest + " > " + (indexTest + 1));
            indexTest++;
            if (indexTest < tests.size()) {
                nextTest();
            } else {
                device.getHandler().error(device.getString(R.string.config_tpe_concert_impossible));
                // The placeholder protocol keeps the port, so a later transaction can start
                // detection again from the payment path in startExecuteTransaction.
                protocol = new ConcertProtocol.ConcertProtocolTMP(device, port);
            }
        }

        public interface ConcertConfigListener {
            /**
             * Prefills 6006 in debug builds and nothing otherwise.
             */
            default String getDefaultPort() {
                return Utils.isDebug() ? "6006" : "";
            }

            void onSuccess(ConcertProtocol protocol);
        }
    }
}
