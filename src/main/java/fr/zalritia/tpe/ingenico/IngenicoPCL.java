/*
 * Connects the app to payment terminals through a PCL background service over Bluetooth, Ethernet
 * or USB, and runs debit and credit transactions on them. PCLConnection owns one start-and-bind
 * cycle of that service and a receiver for its state broadcasts. A static reference makes a new
 * start stop any other started instance first. Configuration finds a terminal, lets the user pick
 * it, activates it, starts the service, and then registers a connection checker. Before each
 * verification or transaction, checkTerminal activates the terminal again on the caller's thread.
 * The work then waits for the service binder and moves to a worker thread, which polls for the
 * CONNECTED broadcast before calling the service. Ethernet terminals are found by listening for
 * UDP broadcasts, which a private PclUtilities method decodes through reflection.
 */
package fr.zalritia.tpe.ingenico;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.IBinder;

import com.alnolix.pclservice.PclBinder;
import com.alnolix.pclservice.PclService;
import com.alnolix.pclservice.TransactionIn;
import com.alnolix.pclservice.TransactionOut;
import com.alnolix.pclutilities.PclUtilities;
import com.alnolix.pclutilities.PclUtilities.IpTerminal;

import fr.zalritia.tpe.Connection;
import fr.zalritia.tpe.Currency;
import fr.zalritia.tpe.PayCodes;
import fr.zalritia.tpe.PaymentDevice;
import fr.zalritia.tpe.R;
import fr.zalritia.tpe.RCTpe;
import fr.zalritia.tpe.TpeHandler;
import fr.zalritia.tpe.utils.LockableObject;
import fr.zalritia.tpe.utils.Utils;
import fr.zalritia.tpe.utils.logging.Log_Dev;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class IngenicoPCL extends Ingenico{
    /**
     * Receives the list that getTerminalsUSB reads from the device, so onResult is called on a
     * worker thread and not on the caller's thread.
     */
    public interface ResultTerminalsUSB{
        void onResult(List<UsbDevice> listDevices);
    }

    /**
     * Receives the result of the broadcast scan started by the public getTerminalsIP; onResult
     * runs on the worker thread that did the scan.
     */
    public interface ResultTerminalsIP{
        void onResult(List<PclUtilities.IpTerminal> terminals);
    }

    /**
     * Wraps one start-and-bind cycle of PclService together with its state receiver. start()
     * replaces the static current with this instance after stopping any other one, so starting a
     * new connection tears down the previous one.
     */
    public static class PCLConnection{
        /**
         * Cleared when start() replaces it, and by a DISCONNECTED broadcast, but only while it
         * still refers to the instance that got the broadcast.
         */
        private static PCLConnection current = null;
        /**
         * Binder callback that publishes the bound service in the outer pclService field and runs
         * at most one pending listener queued by setListener.
         */
        private class PclServiceConnection implements ServiceConnection {
            private Runnable onStarted;
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                log("PclServiceConnecion", "onServiceConnected : "+name+" - DynamicBridge : "+dynamicBridge);
                // Once this is set, setListener runs listeners at once and start() takes its
                // reconnect path instead of starting the service again.
                pclService = ((PclBinder) service).getService();
                // dynamicBridge stays -1 when the one-argument constructor is used, so bridges are
                // added only when a positive id was passed; the same id is registered twice, with
                // second argument 1 and then 0.
                if( dynamicBridge > 0 ){
                    pclService.addDynamicBridge(dynamicBridge, 1);
                    pclService.addDynamicBridge(dynamicBridge, 0);
                }
                // Clearing the listener after it runs keeps a later rebind from repeating the
                // operation it started, such as a second doTransaction.
                if(onStarted != null) {
                    onStarted.run();
                    onStarted = null;
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                log("PclServiceConnecion", "onServiceDisconnected : "+name);
            }

            /**
             * If the service is already bound, the runnable runs right away on the calling thread;
             * otherwise it is kept until onServiceConnected. Only one pending runnable is held, so
             * a second call made before binding replaces the first.
             */
            private void setListener(Runnable onStarted) {
                if(pclService != null) onStarted.run();
                else this.onStarted = onStarted;
            }
        }

        /**
         * Handles the service's STATE_CHANGED broadcast. Its "state" extra drives inited, which
         * worker threads poll before they use the service.
         */
        private class StateReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra("state");
                log("StateReceiver", "onReceived : "+state);
                // CONNECTED is acted on once per cycle: inited blocks repeats until stop() resets
                // it. The CONNECTED status set here lets verification and transactions go ahead.
                if(state.equals("CONNECTED") && !inited){
                    device.setStatutConnexion(PaymentDevice.StatutConnexion.CONNECTED);
                    log("onStateReceiver.Connected");
                    inited = true;
                    stopped = false;
                } else if(state.equals("DISCONNECTED")){
                    device.setStatutConnexion(PaymentDevice.StatutConnexion.NOT_CONNECTED);
                    log("onStateReceiver.Disconnected");
                    // stop() unregisters this receiver and unbinds, so this instance hears nothing
                    // further after a disconnect. current is cleared only if it still points here,
                    // which leaves a newer connection in place.
                    stop();
                    if(current == PCLConnection.this){
                        current = null;
                    }
                }

            }
        }

        /**
         * Non-null only between onServiceConnected and stop(); start() uses it to choose between
         * reconnecting and starting the service.
         */
        private PclService pclService;
        /**
         * Created in start() just before bindService and required by stop() for unbindService.
         * onConnected dereferences it, so onConnected must follow a start() that created it.
         */
        private PclServiceConnection pclServiceConnection;
        private StateReceiver stateReceiver;
        /**
         * -1 means no dynamic bridge is registered on bind.
         */
        private int dynamicBridge = -1;
        private PaymentDevice device;
        /**
         * The start values make stop() a no-op until start() or a CONNECTED broadcast has set
         * stopped to false.
         */
        public boolean inited = false, stopped = true;

        public PCLConnection(PaymentDevice device){
            this.device = device;
        }

        /**
         * Keeps a bridge id that onServiceConnected registers once the service is bound.
         */
        public PCLConnection(PaymentDevice device, int dynamicBridge) {
            this.device = device;
            this.dynamicBridge = dynamicBridge;
        }

        /**
         * Runs onStarted once the service binder is available, either now or at bind time; see
         * setListener.
         */
        public void onConnected(Runnable onStarted){
            pclServiceConnection.setListener(onStarted);
        }

        /**
         * Returns true when the service is already bound and only the PCL link is reopened, or
         * when both startService and bindService succeed. On failure it returns false and leaves
         * stopped unchanged. It still sets current to this instance, even when it fails.
         */
        public boolean start(){
            if(current != null && current != this){
                current.stop();
                current = null;
            }
            current = this;
            log("PCLConnection.start");
            // Fast path for a service still bound from an earlier start that was not stopped: no
            // new intent or binding is made.
            if(pclService != null){
                stopped = false;
                initStateReceiver();
                pclService.connectPcl();
                return true;
            }
            // The extras configure the service: the paired-device file name, logging, whether the
            // terminal is reached over IP, and SSL.
            Intent serviceIntent = new Intent(RCTpe.getContext(), PclService.class);
            serviceIntent.putExtra("PACKAGE_NAME", RCTpe.getPackageName());
            serviceIntent.putExtra("FILE_NAME", "paired_device.txt");
            serviceIntent.putExtra("ENABLE_LOG", true);
            serviceIntent.putExtra("IS_IP_TERMINAL", device.isEthernet());
            serviceIntent.putExtra("IS_SSL",true);
            ComponentName name = RCTpe.getContext().startService(serviceIntent);
            // startService returns null when the service cannot be started. Binding is then
            // skipped and start() returns false.
            if(name != null) {
                pclServiceConnection = new PclServiceConnection();
                boolean success = RCTpe.getContext().bindService(serviceIntent, pclServiceConnection, Context.BIND_AUTO_CREATE);
                log("PCLConnection.start.startService", (success ? "OK" : "KO"));
                // stopped is cleared only after a successful bind, so stop() does real teardown
                // only when there is something to undo.
                if (success) {
                    stopped = false;
                    initStateReceiver();
                    return true;
                }
            }
            return false;
        }
        /**
         * synchronized so that a DISCONNECTED broadcast and a worker thread cannot both tear down;
         * the stopped flag turns later calls into a logged no-op. Teardown runs in order:
         * disconnect PCL, drop the receiver, stop the service, unbind. An exception ends the
         * sequence at that step and is only logged.
         */
        public synchronized void stop() {
            log("PCLConnection", "stop > Already stopped ? "+stopped);
            if(stopped) {
                Log_Dev.w(PCLConnection.class, "stop", "Already stopped"+(Log_Dev.d() ? "\n"+Utils.getLogStack() : ""));
                return;
            }
            try {
                // The flags are set before any teardown step, so even if a step throws, the
                // instance reads as stopped and not inited.
                stopped = true;
                inited = false;
                log("PCLConnection", "execute stop > PCLService ? "+(pclService != null));
                if(pclService != null) {
                    log("pclService.disconnectPcl()", pclService.disconnectPcl());
                    pclService = null;
                }
                releaseStateReceiver();
                Intent serviceIntent = new Intent(RCTpe.getContext(), PclService.class);
                boolean stopServiceResult = RCTpe.getContext().stopService(serviceIntent);
                log("pclService.stopService()", stopServiceResult);
                if(pclServiceConnection != null){
                    RCTpe.getContext().unbindService(pclServiceConnection);
                    pclServiceConnection = null;
                }
            } catch (Exception e) {
                Log_Dev.w(PCLConnection.class, "stop", e.getMessage());
            }
        }

        /**
         * Registers at most one receiver per instance, so repeated start() calls reuse it. From
         * Android 13 (TIRAMISU) on, the export flag is passed, and RECEIVER_NOT_EXPORTED keeps the
         * receiver limited to broadcasts from this app.
         */
        protected void initStateReceiver(){
            log("initStateReceiver", (stateReceiver != null ? "Already registered" : "Start register"));
            if(stateReceiver == null) {
                stateReceiver = new StateReceiver();
                IntentFilter filter = new IntentFilter("com.alnolix.pclservice.intent.action.STATE_CHANGED");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    RCTpe.getContext().registerReceiver(stateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    RCTpe.getContext().registerReceiver(stateReceiver, filter);
                }
                log("initStateReceiver", "OK");
            }
        }

        /**
         * Unregister errors are ignored and the field is cleared either way, so the next
         * initStateReceiver registers a fresh receiver.
         */
        private void releaseStateReceiver(){
            log("releaseStateReceiver", (stateReceiver != null ));
            if (stateReceiver != null) {
                try {
                    RCTpe.getContext().unregisterReceiver(stateReceiver);
                } catch (Exception e) { /* probably already unregistered */ }
                stateReceiver = null;
            }
        }

        private void log(String msg){
            log(msg, "");
        }
        /**
         * Sends messages through the outer static log, tagged with this connection's device.
         */
        private void log(String msg, Object arg){
            IngenicoPCL.log(device, msg, arg);
        }
    }

    /**
     * Key under which toJSON stores the terminal MAC; retroCompatibilite copies the older
     * "mac_address" key into it.
     */
    private static final String MAC_ADDRESS = "macAddress";

    /**
     * Created lazily by startConnexion and reused for every later start and stop cycle of this
     * instance.
     */
    private PCLConnection myPclConnection;

    protected IngenicoPCL(IngenicoDevice tpe) {
        super(tpe);
    }

    /**
     * Only the legacy key migration happens here; json must not be null.
     */
    protected IngenicoPCL(IngenicoDevice tpe, JSONObject json) {
        super(tpe);
        log("construct", json.toString());
        retroCompatibilite(json);
    }

    /**
     * No setup step is needed for PCL, so success is reported at once and the handler is not used.
     */
    @Override
    public void startInitialisation(final TpeHandler tpeHandler, String whereJson) {
        log("startInitialisation");
        device.successConfiguration();
    }

    @Override
    public String getType() {
        return "PCL";
    }

    /**
     * Writes the MAC only once an Ethernet terminal has been chosen or found; otherwise json is
     * returned unchanged.
     */
    @Override
    public JSONObject toJSON(JSONObject json) {
        if(terminal != null) Utils.JSONUtils.put(json, MAC_ADDRESS, terminal.getMac());
        return json;
    }

    /**
     * Stops the service only if a connection was ever created by startConnexion.
     */
    @Override
    public void onDeleted(){
        log("onDeleted");
        if(myPclConnection != null) {
            myPclConnection.stop();
        }
    }

    /**
     * Each call goes through start(), so it either reopens the bound service's link or starts and
     * binds the service again.
     */
    private boolean startConnexion(){
        if(myPclConnection == null) {myPclConnection = new PCLConnection(device);}
        return myPclConnection.start();
    }

    /**
     * Picks a flow by transport. Bluetooth activates the companion by its paired address. Ethernet
     * scans UDP broadcasts and asks the user to choose. USB reuses a known device, then tries the
     * stored address, and only then lists devices for a choice. Every path that succeeds installs
     * a Connection checker and calls successConfiguration.
     */
    @Override
    public void startConfiguration(final TpeHandler handler, String s) {
        if (device.isBluetooth()) {
            BluetoothDevice bluetoothDevice = Utils.BluetoothUtils.getPairedDeviceByName(device.getName());
            // Like every activation call in this class, a non-zero result counts as failure.
            int activateResult = getPclUtils().ActivateCompanion(bluetoothDevice.getAddress());
            if (activateResult != 0) {
                handler.error(Utils.getString(handler.getContext(), R.string.no_activate_tpe));
                return;
            }
            if(startConnexion()){
                device.setConnection(new Connection.CheckConnectionBluetooth(bluetoothDevice));
                device.successConfiguration();
            }else{
                handler.error(Utils.getString(handler.getContext(), R.string.no_activate_tpe)+"(PCL Service)");
            }

        } else if (device.isEthernet()) {
            {
                // The scan runs on a worker thread, so onResult and the choice callback are called
                // from that thread.
                handler.displayMessage(R.string.searching);
                getTerminalsIP(new ResultTerminalsIP() {
                    @Override
                    public void onResult(final List<IpTerminal> terminals) {
                        if (!terminals.isEmpty()) {
                            final List<String> names = new ArrayList<>();
                            for (IpTerminal terminal : terminals) {
                                // Labels are built in the same order as terminals, so the index
                                // returned by choice maps back through terminals.get(which).
                                names.add(terminal.getName() + " (" + terminal.getIp() + ")");
                            }
                            handler.choice(names, true, new PaymentDevice.Result<Integer>() {
                                @Override
                                public void run(Integer which) {
                                    // A null index is treated the same as a cancel.
                                    if (which != null) {
                                        onChooseTerminal(terminals.get(which));
                                    } else {
                                        cancel();
                                    }
                                }

                                @Override
                                public void cancel() {
                                    handler.error("Annulation");
                                }
                            });
                        } else {
                            handler.error(Utils.getString(handler.getContext(), R.string.no_tpe_detected));
                        }
                    }

                    // Stores the pick in the inherited terminal field, which toJSON,
                    // createConnection and checkTerminal read later. Activation is tried only when
                    // the terminal reports itself as not activated.
                    private void onChooseTerminal(IpTerminal chosenTerminal) {
                        terminal = chosenTerminal;
                        if (!terminal.isActivated()) {
                            getPclUtils().activateIpTerminal(terminal);
                        }
                        device.updateName(terminal.getName());
                        device.setDeviceName(terminal.getName());

                        if (startConnexion()) {
                            Log_Dev.i(getClass(), "successConfiguration");
                            // This checker is keyed on the MAC, while createConnection builds its
                            // checker from the IP.
                            device.setConnection(new Connection.CheckConnectionEthernet(terminal.getMac()));
                            device.successConfiguration();
                        } else {
                            handler.error(Utils.getString(handler.getContext(), R.string.no_activate_tpe) + "(PCL Service)");
                        }
                    }
                });
            }
        } else if(device.isUSB()){
            // usbDevice is kept from an earlier choice, so reconfiguring skips detection.
            if (usbDevice != null) {
                onChooseTerminal(handler, usbDevice);
            } else {
                String usbDeviceAddress = device.getAddress();
                boolean continueDetection = true;
                // continueDetection stays true when the stored address is blank or when no paired
                // device matches it.
                if (!Utils.isBlank(usbDeviceAddress)) {
                    usbDevice = Utils.USBUtils.getPairedDeviceByAddress(usbDeviceAddress);
                    if (usbDevice != null){
                        onChooseTerminal(handler, usbDevice);
                        continueDetection = false;
                    }
                }
                if (continueDetection) {
                    handler.displayMessage(R.string.searching);
                    getTerminalsUSB(new ResultTerminalsUSB() {
                        @Override
                        public void onResult(final List<UsbDevice> terminals) {
                            if (!terminals.isEmpty()) {
                                final List<String> names = new ArrayList<>();
                                for (UsbDevice terminal : terminals) {
                                    // getUsbCompanion is called for each listed device before the
                                    // names are shown; its result is discarded here.
                                    getPclUtils().getUsbCompanion(terminal);
                                    names.add(terminal.getDeviceName());
                                }
                                handler.choice(names, true, new PaymentDevice.Result<Integer>() {
                                    @Override
                                    public void run(Integer which) {
                                        if (which != null) {
                                            onChooseTerminal(handler, terminals.get(which));
                                        } else {
                                            cancel();
                                        }
                                    }

                                    @Override
                                    public void cancel() {
                                        handler.error("Annulation");
                                    }
                                });
                            } else {
                                handler.error(Utils.getString(handler.getContext(), R.string.no_tpe_detected));
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * companionName is saved because checkTerminal activates the USB companion again by that name
     * before each verification or transaction.
     */
    private void onChooseTerminal(TpeHandler handler, UsbDevice chosenTerminal){
        usbDevice = chosenTerminal;
        PclUtilities.UsbCompanion usbCompanion = getPclUtils().getUsbCompanion(usbDevice);
        if (usbCompanion == null) {
            handler.error(Utils.getString(handler.getContext(), R.string.no_activate_tpe) + "(PCL Service)");
        } else {
            companionName = usbCompanion.getName();

            if(!usbCompanion.activate()){
                handler.error("Erreur");
                return;
            }
            device.updateName(usbCompanion.getName());
            device.setDeviceName(usbCompanion.getName());

            if (startConnexion()) {
                Log_Dev.i(getClass(), "successConfiguration", "USB");
                device.setConnection(new Connection.CheckConnectionUSB(device.getName(), device.getAddress()));
                device.successConfiguration();
            } else {
                handler.error(Utils.getString(handler.getContext(), R.string.no_activate_tpe) + "(PCL Service)");
            }
        }
    }

    /**
     * Blocks and activates the terminal on its transport before an operation. Each failure sets
     * NOT_CONNECTED, reports through the handler and returns false. A device that is none of the
     * three transports returns true.
     */
    private boolean checkTerminal(final TpeHandler handler){
        return checkTerminal(handler, false);
    }
    private boolean checkTerminal(final TpeHandler handler, final boolean rapide){
        handler.displayMessage(R.string.config_tpe_connexion);
                if (device.isEthernet()) {
                    String deviceName = device.getDeviceName();
                    // An Ethernet terminal already known is reused. Otherwise the scan is repeated
                    // by stored device name, and after each failed scan this thread waits in
                    // LockableObject until the user answers the retry question.
                    while (terminal == null) {
                        terminal = findTerminal(deviceName, rapide);
                        if(terminal == null){
                            // Ask the user whether to retry the search
                            boolean retry = (Boolean) LockableObject.start(new LockableObject.ILocked() {
                                @Override
                                public void run(final LockableObject lockableObject) {
                                    handler.question("Le terminal ne semble pas connecté.", "Réessayer", "Annuler", new PaymentDevice.Result<Boolean>() {
                                        @Override
                                        public void run(Boolean arg) {
                                            // A null answer counts as declining the retry.
                                            lockableObject.release(arg != null && arg);
                                        }

                                        @Override
                                        public void cancel() {
                                            lockableObject.release(false);
                                        }
                                    });
                                }
                            });
                            if( !retry){
                                device.setStatutConnexion(PaymentDevice.StatutConnexion.NOT_CONNECTED);
                                handler.error("Connexion impossible");
                                return false;
                            }
                        }
                    }
                    log("Activate " + device.getDeviceName() + "...");
                    int activateResult = getPclUtils().activateIpTerminal(terminal);
                    if (activateResult != 0) {
                device.setStatutConnexion(PaymentDevice.StatutConnexion.NOT_CONNECTED);
                        handler.error("Le terminal n'a pas pu être activé en PCL.");
                        return false;
                    }
                    log(terminal.getName() + " activated");
                    return true;
                } else if (device.isBluetooth()) {
                    String address = device.getAddress();
                    log("Activate " + device.getDeviceName() + "...");
                    int activateResult = 0;
                    // A NullPointerException from activation is handled like a failed activation.
                    try{
                        activateResult = getPclUtils().ActivateCompanion(address);
                    }catch (NullPointerException npe){
                        log("Activate", npe.getMessage());
                        device.setStatutConnexion(PaymentDevice.StatutConnexion.NOT_CONNECTED);
                        handler.error("Le terminal n'a pas pu être activé en PCL.");
                        return false;
                }
                    if (activateResult != 0) {
                device.setStatutConnexion(PaymentDevice.StatutConnexion.NOT_CONNECTED);
                        handler.error("Le terminal n'a pas pu être activé en PCL.");
                        return false;
                    }
                    log(device.getDeviceName() + " activated");
                    return true;
                } else if(device.isUSB()){
                    log("Activate " + companionName + "...");
                    int activateResult = getPclUtils().activateUsbCompanion(companionName);
                    if (activateResult != 0) {
                device.setStatutConnexion(PaymentDevice.StatutConnexion.NOT_CONNECTED);
                        handler.error("Le terminal n'a pas pu être activé en PCL.");
                        return false;
                    }
                    log(device.getDeviceName() + " activated");
                }
        return true;
    }

    /**
     * Runs the whole check on a worker thread. Each path that finishes sets the status and calls
     * onResult once; the last path runs only after the service binds.
     */
    public void startVerifierConnexion(final TpeHandler handler, final PaymentDevice.VerifierConnexion verifierConnexion) {
        Utils.ThreadUtils.createAndStart(getClass(), "startVerifierConnexion", new Runnable() {
            @Override
            public void run() {
                if (!checkTerminal(handler, verifierConnexion.isRapide())){
                    device.setStatutConnexion(PaymentDevice.StatutConnexion.NOT_CONNECTED);
                    verifierConnexion.onResult();
                    return;
                }
                if(!startConnexion()){
                    device.setStatutConnexion(PaymentDevice.StatutConnexion.NOT_CONNECTED);
                    verifierConnexion.onResult();
                    return;
                }
                log("Activated companion", getPclUtils().getActivatedCompanion());
                myPclConnection.onConnected(new Runnable() {
                    @Override
                    public void run() {
                        // A new thread is used because onServiceConnected is delivered on the main
                        // thread, and the wait loop below sleeps.
                        Utils.ThreadUtils.createAndStart(IngenicoPCL.class, "startVerifierConnexion.onConnected", new Runnable() {
                            @Override
                            public void run() {
                                // Polls inited, which the CONNECTED broadcast sets: 90 tries × 200
                                // ms gives at most about 18 seconds.
                                for( int i = 0; !myPclConnection.inited && i < 90; i++ ){
                                    Utils.sleep(200);
                                }
                                if(!myPclConnection.inited){
                                    device.setStatutConnexion(PaymentDevice.StatutConnexion.NOT_CONNECTED);
                                    verifierConnexion.onResult();
                                    return;
                                }
                                // getTerminalInfo fills two 4-byte buffers; only its boolean
                                // result decides the status.
                                byte[] protocol = new byte[4];
                                byte[] pclVersion = new byte[4];
                                boolean result = myPclConnection.pclService.getTerminalInfo(protocol, pclVersion);
                                if( result ){
                                    device.setStatutConnexion(PaymentDevice.StatutConnexion.CONNECTED);
                                }else{
                                    device.setStatutConnexion(PaymentDevice.StatutConnexion.NOT_CONNECTED);
                                }
                                verifierConnexion.onResult();
                                // The connection is stopped after the check, so the service is not
                                // left bound; the next operation starts it again.
                                myPclConnection.stop();
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Activation runs on the caller's thread; the transaction runs on a worker thread once the
     * service is bound.
     */
    @Override
    public void startExecute(final TpeHandler handler, final PayCodes.PaymentOperation paymentOperation, final long montantC3, final Currency currency, String libelle, String reference, PaymentDevice.Extra[] extras) {
        if (!checkTerminal(handler))
            return;
        if(!startConnexion()){
            device.setStatutConnexion(PaymentDevice.StatutConnexion.NOT_CONNECTED);
            handler.error(Utils.getString(handler.getContext(), R.string.no_activate_tpe)+"(PCL Service)");
            return;
        }
        log("Activated companion", getPclUtils().getActivatedCompanion());
        myPclConnection.onConnected(new Runnable() {
            @Override
            public void run() {
                String methodName = paymentOperation.name();
                Utils.ThreadUtils.createAndStart(IngenicoPCL.class, "start."+methodName, new Runnable() {
                    @Override
                    public void run() {
                        final TransactionIn in = new TransactionIn();
                        final TransactionOut out = new TransactionOut();
                        // The amount is sent unsigned and the direction comes from the operation
                        // type: DEBIT maps to a debit and any other operation to a credit. For
                        // example, montantC3 -1250 is sent as "1250".
                        in.setAmount(String.valueOf(Math.abs(montantC3)));
                        in.setCurrencyCode(currency.code);
                        TransactionIn.OperationType operation = paymentOperation == PayCodes.PaymentOperation.DEBIT ? TransactionIn.OperationType.OPERATION_DEBIT : TransactionIn.OperationType.OPERATION_CREDIT;
                        in.setOperation(operation.toString());
                        // Same wait of about 18 seconds for CONNECTED. The instruction message
                        // appears only if CONNECTED arrived, but doTransaction is called either
                        // way.
                        for( int i = 0; !myPclConnection.inited && i < 90; i++ ){
                            Utils.sleep(200);
                        }
                        if(myPclConnection.inited){
                            handler.displayMessage(R.string.config_tpe_instructions);
                        }
                        myPclConnection.pclService.doTransaction(in, out);
                        // Result mapping: "0000" is success, "0001" shows the canceled string, a
                        // blank code shows a PCL connection error, and any other code is shown as
                        // "Error : " followed by the code.
                        String c3Error = out.getC3Error();
                        if (c3Error.equals("0000")) {
                            System.err.println("FFU : " + out.getFFU());
                            System.err.println("UserData : " + out.getUserData());
                            // The card type is read through reflection; see getCardType.
                            System.err.println("cardType : " + getCardType(out));
                            handler.success(PaymentDevice.Operation.TypeSuccess.TRANSACTION);
                        } else {
                            String errorMsg = "Error : " + c3Error;
                            if (c3Error.equals("0001")) {
                                Context context = handler.getContext();
                                errorMsg = Utils.getString(context, R.string.sys_canceled);
                            }
                            if (Utils.isBlank(c3Error)) {
                                errorMsg = "Erreur de connexion PCL";
                            }
                            handler.error(errorMsg);
                        }
                    }
                });
            }
        });
    }

    /**
     * Builds an IP-based checker only once an Ethernet terminal is known; otherwise, for example
     * before a choice or on other transports, it returns null.
     */
    @Override
    public Connection createConnection() {
        return terminal != null ? new Connection.CheckConnectionEthernet(terminal.getIp()) : null;
    }

    private static PclUtilities.IpTerminal findTerminal(final String name){
        return findTerminal(name, false);
    }

    /**
     * The scan ends at the first broadcast whose name equals name, and the list is then searched
     * again for that name. The result is null when nothing matched within the scan.
     */
    private static PclUtilities.IpTerminal findTerminal(final String name, boolean rapide){
            List<PclUtilities.IpTerminal> terminals = getTerminalsIP(rapide, new OnFindTerminal() {
                @Override
                public boolean onFind(PclUtilities.IpTerminal terminal) {
                    return terminal.getName().equals(name);
                }
            });
        for (PclUtilities.IpTerminal iterator : terminals) {
            if( iterator.getName().equals(name)){
                return iterator;
            }
        }
        return null;
    }

    private static List<PclUtilities.IpTerminal> getTerminalsIP(OnFindTerminal onFindTerminal){
        return getTerminalsIP(false, onFindTerminal);
    }

    /**
     * Gets the library's private decode method through reflection. If that fails, it falls back to
     * getIPTerminals from IngenicoC3's utilities and returns whatever that yields. Otherwise it
     * listens on UDP port 65003 for up to max receives, and each timeout uses up one iteration.
     * When nothing answers, a quick scan lasts about 5 × 400 ms = 2 s and a normal one about 10 ×
     * 4 s = 40 s.
     */
    private static List<PclUtilities.IpTerminal> getTerminalsIP(boolean rapide, OnFindTerminal onFindTerminal){
            List<PclUtilities.IpTerminal> terminals = new ArrayList<>();
            Method decodeBroadcastNetworkResponse;
            try {
                decodeBroadcastNetworkResponse = getPclUtils().getClass().getDeclaredMethod("decodeBroadcastNetworkResponse", byte[].class, int.class, byte[].class, int.class,
                    byte[].class, int.class);
                decodeBroadcastNetworkResponse.setAccessible(true);
            } catch (Exception e) {
                e.printStackTrace();
                Log_Dev.e(IngenicoPCL.class, "getTerminalsIP", e.getMessage());
                try{
                    IngenicoC3.getPclUtils().setLogCat(true);
                    List<PclUtilities.IpTerminal> ips= new ArrayList<>(IngenicoC3.getPclUtils().getIPTerminals());
                    terminals.addAll(ips);
                }catch (Exception exc){
                    // fallback failed, return what we have
                }
                return terminals;
            }
            DatagramSocket socket = null;
            try {
                byte[] txBuffer = new byte[512];
                DatagramPacket dp = new DatagramPacket(txBuffer, txBuffer.length);
                socket = new DatagramSocket(65003);
                int time =  rapide ? 400 : 4000;
                socket.setSoTimeout(time);
                int max = rapide ? 5 : 10;
                for (int loop = 0; loop < max; loop++) {
                    try {
                        socket.receive(dp);
                    } catch (Exception e) {
                        String msg = e.getMessage();
                        Log_Dev.i(IngenicoPCL.class, "getTerminalsIP", "[" + loop + "] Time Out : " + msg);
                        continue;
                    }
                    // The decoder fills a 128-byte name and a 6-byte MAC. trim() strips the
                    // padding, because String.trim removes every char up to U+0020, NUL included.
                    byte[] termName = new byte[128];
                    byte[] termMacAddress = new byte[6];
                    boolean result = (boolean) decodeBroadcastNetworkResponse.invoke(getPclUtils(), dp.getData(), dp.getLength(), termName, termName.length, termMacAddress,
                            termMacAddress.length);
                    if (result) {
                        String name = new String(termName, "UTF-8").trim();
                        String macAdress=byteArrayToStringMacAddress(termMacAddress);
                        // InetAddress.toString() gives "host/address" with an empty host when no
                        // name was resolved; substring(1) drops the leading slash in that case.
                        String ip = dp.getAddress().toString().substring(1);
                        IpTerminal terminal = getPclUtils().new IpTerminal(name, macAdress, ip, 0);
                        // contains uses IpTerminal.equals to skip terminals already in the list.
                        if (!terminals.contains(terminal)) {
                            Log_Dev.i(IngenicoPCL.class, "getTerminalsIP", "[" + loop + "] Nouveau terminal détecté : " + name+"("+ip+" - "+macAdress+")");
                            terminals.add(terminal);
                            // Each new terminal moves loop back by the number found so far, which
                            // extends listening. With max 10: the first terminal at loop 3 sets
                            // loop to 2, and the increment brings it back to 3; a second terminal
                            // at loop 5 sets loop to 3, so the next pass runs with 4.
                            loop-=terminals.size(); // On refait une boucle afin de recupere un maximum de IP
                            // A callback returning true ends the scan early; a null callback scans
                            // until the loop ends.
                            if(onFindTerminal != null){
                                if(onFindTerminal.onFind(terminal)){
                                    break;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }finally {
                if(socket != null) socket.close();
            }
        return terminals;
    }

    /**
     * Asynchronous form: runs a normal (non-quick) scan with no early stop on a worker thread and
     * passes the full list to the callback.
     */
    public static void getTerminalsIP(final ResultTerminalsIP resultFromBroadcastTask){
        Utils.ThreadUtils.createAndStart(IngenicoPCL.class, "getTerminalsIP", new Runnable() {
            @Override
            public void run() {
                List<IpTerminal> ipTerminals = getTerminalsIP((OnFindTerminal) null);
                resultFromBroadcastTask.onResult(ipTerminals);
            }
        });
    }

    /**
     * Reads the device's USB list on a worker thread and passes it to the callback unchanged.
     */
    private void getTerminalsUSB(final ResultTerminalsUSB resultTerminalsUSB){
        Utils.ThreadUtils.createAndStart(IngenicoPCL.class, "getTerminalsUSB", new Runnable() {
            @Override
            public void run() {
                resultTerminalsUSB.onResult(device.getUsbDevices());
            }
        });
    }

    /**
     * Early-stop test applied to each newly found terminal during a scan.
     */
    private interface OnFindTerminal{
        boolean onFind(PclUtilities.IpTerminal ipTerminal);
    }

    /**
     * Copies the older "mac_address" value into the current key in the given json; an existing
     * value under the current key is overwritten.
     */
    private void retroCompatibilite(JSONObject json){
        if(json.has("mac_address")){
            Utils.JSONUtils.put(json, MAC_ADDRESS, Utils.JSONUtils.get(json, "mac_address"));
        }
    }

    /**
     * Formats each byte as two uppercase hex digits followed by a colon, then drops the final
     * colon. Negative bytes format unsigned, so {0x0A, (byte) 0xFF} gives "0A:FF". The caller
     * passes 6 bytes, which gives 17 characters.
     */
    private static String byteArrayToStringMacAddress(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
        	sb.append(String.format("%02X:", b));
		}
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

	/**
	 * Reads the private cCardType field of TransactionOut and decodes it with the platform default
	 * charset; returns null if the field is missing or anything fails.
	 */
	private static String getCardType(TransactionOut out) {
		try {
		    Field cCardTypeField = TransactionOut.class.getDeclaredField("cCardType");
		    cCardTypeField.setAccessible(true);
            byte[] cCardType = (byte[]) cCardTypeField.get(out);
			return new String(cCardType);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
