/*
 * Binds an Android app to the PCL service and drives a terminal through it: binding and unbinding,
 * polling the link and opening TCP bridges, reading version, battery and component data, running
 * updates and transactions, sharing files and driving a barcode reader. All methods share the
 * fields below; most of them treat a null pclServiceConnection_ or pclServiceLib_ as "not ready"
 * and fail early. The expected order is doPclServiceStart to bind, then repeated
 * doPclServiceConnected polls until the service object has arrived and the link reports connected,
 * then any other call, and finally doPclServiceStop. File sharing calls take callbacks in the
 * library and are made blocking by waiting on a one-element boolean array that each callback sets
 * and notifies. Subclasses supply isPclServiceConnected.
 */
package com.alnolix.fr.jc3api.pclapi;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;

import com.alnolix.de.jlog.LogUtil;
import com.alnolix.de.jutils.ByteBuffer;
import com.alnolix.fr.jc3api.JC3ApiInterface;
import com.alnolix.fr.jc3api.JC3ApiParams;
import com.alnolix.fr.jc3api.JC3ApiUtils;
import com.alnolix.fr.jc3api.JC3ApiUtilsAndroid;
import com.alnolix.pclservice.PCLFileSharing;
import com.alnolix.pclservice.PCLFileSharingResult;
import com.alnolix.pclservice.PclService;
import com.alnolix.pclservice.TeliumFile;
import com.alnolix.pclservice.TransactionIn;
import com.alnolix.pclservice.TransactionOut;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

public abstract class PclApiInterfaceAndroid extends PclApiInterface {

    protected final static byte PCL_CONNECTED = 0x10;

    /**
     * Receives the PCL service object once bound.
     */
    class PclServiceConnection implements ServiceConnection {
        /**
         * Stores the service object handed over by the local binder; from then on the null checks
         * spread across this class see the service as ready.
         */
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Called when the connection with the service has been established;
            // the IBinder is the local binder of the PCL service.
            logger_.info("PCL service connected");
            PclService.LocalBinder binder = (PclService.LocalBinder) service;
            pclServiceLib_ = binder.getService();
            // Applied on every connection, because each connection hands over a service object
            // that has not had this call.
            pclServiceLib_.setexchangeWaitTime1us(2000);
        }

        /**
         * Only the service object is cleared; pclServiceConnection_ stays set, so
         * doPclServiceStart will not bind again and doPclServiceConnected logs "not yet connected"
         * until the system reconnects.
         */
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Called when the connection with the service has been
            // unexpectedly lost.
            pclServiceLib_ = null;
            logger_.info("PCL service disconnected");
        }
    }

    /**
     * BCR listener
     */
    class BarCodeReceiver extends BroadcastReceiver {
        /**
         * Handles the two actions this receiver is registered for in pclServiceBcrOpen; any other
         * action is only logged.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            logger_.info("Barcode receiver received action `" + action + "'");
            if (action.equals("com.alnolix.pclservice.action.BARCODE_CLOSED")) {
                // The listener is told first because the close call below clears
                // pclBarCodeListener_.
                if (pclBarCodeListener_ != null) {
                    pclBarCodeListener_.onBarCodeClosed();
                }
                // Passing false unregisters this receiver and resets the flags without asking the
                // service to close a reader it has already reported as closed.
                pclServiceBcrClose(false);
            } else if (action.equals("com.alnolix.pclservice.action.BARCODE_EVENT")) {
                byte[] barcodeValue = intent.getByteArrayExtra("barcode");
                try {
                    // Decoding is only for the log; if it fails, the raw bytes are still passed to
                    // the listener below.
                    String barcodeString = JC3ApiUtils.bytes2String(barcodeValue);
                    logger_.info("Barcode value : " + barcodeString);
                } catch (UnsupportedEncodingException e) {
                    logger_.warn("Failed to decode barcode data");
                }
                // -2 is what the listener receives when the intent carries no symbology extra.
                int symbology = intent.getIntExtra("barcode_symbology", -2);
                String symbologyLabel = pclServiceLib_.bcrSymbologyToText(symbology);
                logger_.info("Barcode symbology : " + symbology + " - " + symbologyLabel);
                if (pclBarCodeListener_ != null) {
                    pclBarCodeListener_.onBarCodeReceived(barcodeValue, symbology, symbologyLabel);
                }
            } else {
                logger_.warn("Unknown barcode receiver action !");
            }
        }
    }

    // Members
    protected Context               context_;
    /**
     * Non-null from a successful bindService until unbinding; it also marks that binding was
     * requested.
     */
    protected PclServiceConnection  pclServiceConnection_;
    /**
     * Set by onServiceConnected and cleared by onServiceDisconnected, so it can be null while
     * pclServiceConnection_ is set.
     */
    protected PclService            pclServiceLib_;
    /**
     * True once every port in teliumTcpPorts_ has a bridge; reset when the link drops or on unbind
     * so the bridges are added again.
     */
    protected boolean               dynamicBridgeStarted_;
    /**
     * Ports to bridge; null means no bridge is wanted, and it is set to null for IP media.
     */
    protected int[]                 teliumTcpPorts_;
    /**
     * True between a successful pclServiceBcrOpen and the next close.
     */
    protected boolean               pclBarCodeOpened_;
    /**
     * True between a successful start scan and a stop scan or close.
     */
    protected boolean               pclBarCodeStarted_;
    /**
     * Forces the next pclFileSharingStop to run even if the library reports sharing as not
     * started; it is cleared as soon as that stop begins.
     */
    protected boolean               pclFileSharingForceStop_;
    /**
     * The registered barcode receiver, or null when none is registered.
     */
    protected BarCodeReceiver       pclBarCodeReceiver_;
    /**
     * Settings and listener from the last open; close sets both to null.
     */
    protected PclApiBcrSettings     pclBarCodeSettings_;
    protected PclApiBcrListener     pclBarCodeListener_;

    /**
     * Starts unbound and with no barcode session; a null context makes doPclServiceStart return
     * false, and a null port array means no bridges are created.
     */
    public PclApiInterfaceAndroid(JC3ApiInterface.JC3ApiCallbacks callbacks, JC3ApiParams params,
            org.apache.log4j.Logger logger, Context context, int[] teliumTcpPorts) {
        super(callbacks, params, logger);
        context_            = context;
        teliumTcpPorts_     = teliumTcpPorts;
        pclServiceConnection_ = null;
        pclServiceLib_ = null;
        dynamicBridgeStarted_ = false;
        pclBarCodeOpened_ = false;
        pclBarCodeStarted_ = false;
        pclFileSharingForceStop_ = false;
        pclBarCodeReceiver_ = null;
        pclBarCodeSettings_ = null;
        pclBarCodeListener_ = null;
    }

    @Override
    protected boolean doPclServiceStart() {
        // Without a context there is nothing to bind with.
        if (context_ == null)
            return false;
        // Binding happens once; later calls return true until doPclServiceStop clears the
        // connection.
        if (pclServiceConnection_ != null)
            return true;
        pclServiceConnection_ = new PclServiceConnection();
        Intent intent = new Intent(context_, PclService.class);
        // The pairing extras are only added when a pairing file is configured.
        String pairingFile = params_.getPclPairingFile();
        if (pairingFile != null) {
            // Pairing file must be used
            logger_.info("Binding PCL with extras !");
            logger_.info("PACKAGE_NAME : " + context_.getPackageName());
            logger_.info("FILE_NAME : " + pairingFile);
            intent.putExtra("PACKAGE_NAME", context_.getPackageName());
            intent.putExtra("FILE_NAME", pairingFile);
        }
        boolean enableLog = params_.isPclLogEnabled();
        logger_.info("ENABLE_LOG : " + enableLog);
        intent.putExtra("ENABLE_LOG", enableLog);
        // PCL logs are not sent to Logcat
        logger_.info("LOGGER_LOGCAT : false");
        intent.putExtra("LOGGER_LOGCAT", false);
        // PCL logs go to the Android logger home directory
        String rootLogDir = JC3ApiUtilsAndroid.getAndroidLoggerHomeDir(logger_);
        if (rootLogDir != null) {
            logger_.info("LOGGER_HOME_DIR : " + rootLogDir);
            intent.putExtra("LOGGER_HOME_DIR", rootLogDir);
        }
        boolean ipTerminal = isMediaTypeIP();
        logger_.info("IS_IP_TERMINAL : " + ipTerminal);
        intent.putExtra("IS_IP_TERMINAL", ipTerminal);
        intent.putExtra("IS_SSL", false);
        intent.putExtra("SSL_OBJECT", (Serializable) null);
        // Binding is asynchronous: success only means the request was accepted, and pclServiceLib_
        // arrives later through onServiceConnected.
        boolean success = context_.bindService(intent, pclServiceConnection_, Context.BIND_AUTO_CREATE);
        logger_.info("PCL bindService() status : " + success);
        // Clearing the connection lets the next call try to bind again.
        if (!success)
            pclServiceConnection_ = null;
        return success;
    }

    /**
     * Reports through connected[0] whether the terminal link is up and, once it is, adds the TCP
     * bridges. It returns true both when ready and while still waiting, and false only when the
     * status query or a bridge fails, so callers can keep polling. For example, with ports {A, B},
     * if A is added and B returns -2, B is treated as an existing bridge, ret goes back to 0 and
     * the bridges are marked started.
     */
    @Override
    protected boolean doPclServiceConnected(boolean[] connected) {
        // The out value stays false on every early return below.
        connected[0] = false;

        if (pclServiceConnection_ == null) {
            logger_.info("PCL service not yet bound");
            return true;
        }
        if (pclServiceLib_ == null) {
            logger_.info("PCL service not yet connected");
            return true;
        }

        // Checked on each poll so a change to the log setting reaches a running service.
        if (pclServiceLib_.isDebugLogEnabled() != params_.isPclLogEnabled()) {
            // align PCL log state with the parameters
            pclServiceLib_.enableDebugLog(params_.isPclLogEnabled());
            logger_.info("PCL Logs " +
                    (pclServiceLib_.isDebugLogEnabled() ? "re-enabled" : "disabled") + " !");
        }

        if (!isPclServiceConnected(connected)) {
            logger_.warn("Failed to get PCL service status");
            return false;
        }

        // A dropped link resets the bridge flag so the bridges are added again on reconnection.
        if (!connected[0]) {
            logger_.info("PCL state not yet connected, wait ...");
            dynamicBridgeStarted_ = false;
            return true;
        } else if (teliumTcpPorts_ == null) {
            logger_.info("No need to start PCL bridge (TCP port not provided)");
            return true;
        }

        // Dropping the ports makes later polls return at the check above without warning again.
        if (isMediaTypeIP()) {
            logger_.warn("Dynamic bridge is useless for the current media - skipping creation");
            teliumTcpPorts_ = null;
            return true; // skip bridge creation;
        }

        // Bridges are added once per connection.
        if (dynamicBridgeStarted_)
            return true;

        boolean local = params_.isPclBridgeLocal();

        int ret = 0;
        // The loop stops at the first nonzero result; -2 is reset to 0 inside the loop, so only
        // the other errors stop it.
        for (int i = 0; i < teliumTcpPorts_.length && ret == 0; i++) {
            logger_.info("Starting PCL to TELIUM bridge on port " +
                    teliumTcpPorts_[i] + " (" + (local ? "LOCAL" : "ANY") + ")");
            if (local)
                ret = pclServiceLib_.addDynamicBridgeLocal(teliumTcpPorts_[i], 0);
            else
                ret = pclServiceLib_.addDynamicBridge(teliumTcpPorts_[i], 0);
            if (ret == 0) {
                logger_.info("PCL bridge started on port " + teliumTcpPorts_[i]);
            } else {
                String error = String.format("Failed to start PCL bridge (ret = %d)", ret);
                switch (ret) {
                case -5:
                    error += " : PCL service is not started";
                    break;
                case -4:
                    error += " : bridge initialization failed";
                    break;
                case -3:
                    error += " : issue during thread creation";
                    break;
                case -2:
                    error += " : bridge already exists";
                    break;
                case -1:
                    error += " : no more available bridges";
                    break;
                default:
                    break;
                }
                // An existing bridge on that port is reused rather than reported as a failure.
                if (ret == -2) // Already exists
                {
                    logger_.warn(error);
                    logger_.warn("Trying to reuse existing bridge on port " + teliumTcpPorts_[i]);
                    ret = 0;
                }
                else
                {
                    // Returning here leaves dynamicBridgeStarted_ false, so the next poll tries
                    // every port again; ports already bridged then return -2 and are reused.
                    logger_.error(error);
                    return false;
                }
            }
        }
        // Marks the bridges as up so later polls return at the check before the loop.
        dynamicBridgeStarted_ = (ret == 0);
        if (!dynamicBridgeStarted_)
            return false;

        return true;
    }

    @Override
    protected boolean doPclServiceStop() {
        // The barcode session and file sharing are wound down before unbinding, while the service
        // object is still set.
        if (pclBarCodeOpened_)
            pclServiceBcrClose();
        pclFileSharingStop();
        if (context_ != null && pclServiceConnection_ != null) {
            // The binding is released and the bridge flag reset, so a later start binds again and
            // adds the bridges again.
            context_.unbindService(pclServiceConnection_);
            pclServiceConnection_ = null;
            dynamicBridgeStarted_ = false;
            logger_.info("PCL service unbound");
        }
        return true;
    }

    /**
     * Returns "ADDON <addon> - SPMCI <spmci>", or null when the SPMCI version is unavailable or
     * the service object is not set.
     */
    @Override
    public String getPclVersion() {
        String sVersion = null;
        String spmciVersion = getSpmciVersion();
        if (spmciVersion != null && pclServiceLib_ != null) {
            String pclSpmciVersion = spmciVersion;
            String pclAddonVersion = pclServiceLib_.getAddonVersion();
            sVersion = "ADDON " + pclAddonVersion + " - SPMCI " + pclSpmciVersion;
        }
        return sVersion;
    }

    /**
     * Returns null when the service is not ready, the call fails or the four bytes cannot be
     * decoded; each of these logs the same warning.
     */
    @Override
    public String doGetSpmciVersion() {
        String sVersion = null;
        if (pclServiceConnection_ != null && pclServiceLib_ != null) {
            // The service fills a four-byte buffer, which is then decoded as a string.
            byte[] version = new byte[4];
            if (pclServiceLib_.getSPMCIVersion(version)) {
                try {
                    sVersion = JC3ApiUtils.bytes2String(version);
                } catch (UnsupportedEncodingException e) {
                }
            }
        }
        if (sVersion == null)
            logger_.warn("Failed to get PCL SPMCI version !");
        return sVersion;
    }

    /**
     * -1 is the failure value, kept when the service is not ready or the call fails; the
     * one-element array serves as an out parameter.
     */
    @Override
    public int getBatteryLevel() {
        int batteryLevel = -1;
        if (pclServiceConnection_ != null && pclServiceLib_ != null) {
            int []vBatteryLevel = new int[1];
            if (pclServiceLib_.getBatteryLevel(vBatteryLevel)) {
                batteryLevel = vBatteryLevel[0];
                logger_.info(String.format("Battery level : %d %%", batteryLevel));
            }
        }
        if (batteryLevel == -1)
            logger_.warn("Failed to get PCL Battery Level !");
        return batteryLevel;
    }

    /**
     * The service writes the component data into the named file; false means the service was not
     * ready or the call failed.
     */
    @Override
    public boolean getTerminalComponents(String fileName) {
        boolean success = false;
        if (pclServiceConnection_ != null && pclServiceLib_ != null) {
            success = pclServiceLib_.getTerminalComponents(fileName);
        }
        if (!success)
            logger_.warn("Failed to get terminal components !");
        else
            logger_.info("Fetched terminal components into file `" + fileName + "'");
        return success;
    }

    /**
     * The return value says whether the call went through; updated[0] says whether the terminal
     * was updated, which is true only when the result byte is 0x00. For example, a result byte of
     * 0x01 returns true with updated[0] false.
     */
    @Override
    protected boolean doPclServiceDoUpdate(boolean[] updated) {
        // Terminal already up-to-date by default
        updated[0] = false;
        byte []apiResult = new byte[1];
        boolean success = false;
        if (pclServiceConnection_ != null && pclServiceLib_ != null) {
            success = pclServiceLib_.doUpdate(apiResult);
        }
        if (success) {
            updated[0] = (apiResult[0] == 0x00);
            logger_.info("PCL doUpdate OK, result : 0x" + LogUtil.getByteToHexStr(apiResult[0]) +
                    " (terminal " + (updated[0] ? "updated" : "not updated") + ")");
        } else {
            logger_.warn("PCL doUpdate KO");
        }
        return success;
    }

    // After an asynchronous file sharing request, uses this function to wait until the
    // notification thread calls the synchronization object.
    private void pclFileSharingSync(String request, boolean[] o, long timeout) {
        // Blocks until the callback sets o[0] or timeout ms pass. Checking o[0] under the lock
        // means a callback that ran before this point is not waited for, because it set the flag
        // under the same lock. An interrupt ends the wait early without a message. With a 20000 ms
        // timeout and a callback after 3000 ms, this logs "took 3000 ms".
        long tickBeforeWait = JC3ApiUtils.GetTick();
        synchronized (o) {
            try {
                if (!o[0])
                    o.wait(timeout);
            } catch (InterruptedException e) {
            }
        }
        long tickAfterWait = JC3ApiUtils.GetTick();
        long totalWait = tickAfterWait - tickBeforeWait;
        // A timeout is judged from elapsed time, not from the flag.
        if (totalWait >= timeout) {
            logger_.warn("PCL File Sharing " + request + " timed out ! (No callback triggered after " + timeout + " ms)");
        } else {
            logger_.info("PCL File Sharing " + request + " took " + totalWait + " ms");
        }
        PCLFileSharing fileSharing = PCLFileSharing.getSharedInstance();
        logger_.info("PCL File Sharing state : " + fileSharing.currentState());
    }

    /**
     * Starts file sharing and blocks up to 20 seconds for the result; true only when the first
     * reported result is OK. On failure or timeout it shows the error message on the POS and
     * forces a stop.
     */
    @Override
    public boolean pclFileSharingStart() {
        if (pclServiceConnection_ == null || pclServiceLib_ == null) {
            logger_.warn("Cannot start PCL File Sharing, PCL is not connected !");
            return false;
        }

        PCLFileSharing fileSharing = PCLFileSharing.getSharedInstance();
        // An already running sharing session counts as success.
        if (fileSharing.isStarted()) {
            logger_.warn("No need to start PCL File Sharing, service is already started");
            return true;
        }

        // Display a message on the POS first ...
        JC3ApiUtils.displayInfoOnPos(callbacks_, params_.getPclStartBeforePosDisplay(), false);

        // The flag and result list are shared with the callback, which runs on another thread; the
        // final fields let the inner class use them.
        final boolean[] o = new boolean[1];
        final List<PCLFileSharingResult> result = new ArrayList<PCLFileSharingResult>();
        logger_.info("PCL File Sharing start ... (current state : "+ fileSharing.currentState() + ")");
        // Integer.parseInt throws NumberFormatException if the configured port is not a decimal
        // number.
        fileSharing.startAndLaunchDoUpdate(context_,
                params_.getPclPairingFile(),
                Integer.parseInt(params_.getC3EmbFilesPclFileSharingTcpPort()),
                new PCLFileSharing.PCLFileSharingOnStart() {
                    @Override
                    public void onStart(PCLFileSharingResult fileSharingResult) {
                        logger_.info("PCLFileSharingOnStart result : " + fileSharingResult);
                        result.add(fileSharingResult);
                        synchronized (o) {
                            o[0] = true;
                            o.notify();
                        }
                    }
                });

        // wait until the callback notifies the synchronization object
        pclFileSharingSync("start", o, 20000); // 20 seconds max !

        // Display a message on the POS depending on success/failure
        if (result.size() == 0 || (result.get(0) != PCLFileSharingResult.PCLFileSharingResultOk)) {
            JC3ApiUtils.displayInfoOnPos(callbacks_, params_.getPclStartBeforePosDisplayErr(), true);
            // Forcing the stop makes it run even if isStarted() is false after the failed start.
            pclFileSharingForceStop_ = true;
            pclFileSharingStop();
        }

        return result.size() > 0 && (result.get(0) == PCLFileSharingResult.PCLFileSharingResultOk);
    }

    /**
     * Stops file sharing and blocks up to 20 seconds for the result. It returns false at once,
     * without calling the library, when sharing is not started and no forced stop is pending.
     */
    @Override
    public boolean pclFileSharingStop() {
        PCLFileSharing fileSharing = PCLFileSharing.getSharedInstance();
        if (!pclFileSharingForceStop_ && !fileSharing.isStarted()) {
            logger_.debug("No need to stop PCL File Sharing, service is not started");
            return false;
        }

        // The force flag is cleared before stopping, so it applies to one stop only.
        pclFileSharingForceStop_ = false;

        final boolean[] o = new boolean[1];
        final List<PCLFileSharingResult> result = new ArrayList<PCLFileSharingResult>();
        logger_.info("PCL File Sharing stop ... (current state : "+ fileSharing.currentState() + ")");
        fileSharing.stop(new PCLFileSharing.PCLFileSharingOnStop() {
            @Override
            public void onStop(PCLFileSharingResult fileSharingResult) {
                logger_.info("PCLFileSharingOnStop result : " + fileSharingResult);
                result.add(fileSharingResult);
                synchronized (o) {
                    o[0] = true;
                    o.notify();
                }
            }
        });

        // wait until the callback notifies the synchronization object
        pclFileSharingSync("stop", o, 20000); // 20 seconds max !

        return result.size() > 0 && (result.get(0) == PCLFileSharingResult.PCLFileSharingResultOk);
    }

    /**
     * Lists a terminal directory and blocks up to 20 seconds for the entries. It returns null when
     * sharing is not started and also when the listing is empty or times out, so callers cannot
     * tell these cases apart.
     */
    @Override
    public List<PclApiTerminalFile> pclFileSharingList(String path) {
        PCLFileSharing fileSharing = PCLFileSharing.getSharedInstance();
        if (!fileSharing.isStarted()) {
            logger_.warn("Cannot list with PCL File Sharing, service is not started");
            return null;
        }

        final boolean[] o = new boolean[1];
        final List<PclApiTerminalFile> result = new ArrayList<PclApiTerminalFile>();
        logger_.info("PCL File Sharing list path `" + path + "' (current state : "+ fileSharing.currentState() + ")");
        fileSharing.list(path, new PCLFileSharing.PCLFileSharingOnList() {
            @Override
            public void onList(TeliumFile[] files) {
                // A null array still notifies below, so the wait ends at once instead of running
                // to the timeout.
                if (files != null) {
                    for (TeliumFile file: files) {
                        PclApiTerminalFile apiFile;
                        // Directories are built without a size; files carry their size converted
                        // to int.
                        if (file.isDirectory()) {
                            apiFile = new PclApiTerminalFile(file.getPath(), file.getName());
                            logger_.info("Directory : path `" + file.getPath() + "'");
                        } else {
                            apiFile = new PclApiTerminalFile(file.getPath(), file.getName(), file.getSize().intValue());
                            logger_.info("File : path `" + file.getPath() + "', name `" + file.getName() +
                                    "', size `" + file.getSize() + "'");
                        }
                        result.add(apiFile);
                    }
                }
                synchronized (o) {
                    o[0] = true;
                    o.notify();
                }
            }
        });

        // wait until the callback notifies the synchronization object
        pclFileSharingSync("list", o, 20000); // 20 seconds max !

        return result.size() > 0 ? result : null;
    }

    /**
     * Downloads one terminal file into a local directory and blocks up to 30 minutes. It returns
     * false when sharing is not started, when the file, its path or the destination is null, on a
     * timeout and on any result other than OK.
     */
    @Override
    public boolean pclFileSharingDownload(PclApiTerminalFile terminalFile, String destinationDirectory) {
        PCLFileSharing fileSharing = PCLFileSharing.getSharedInstance();
        if (!fileSharing.isStarted()) {
            logger_.warn("Cannot download with PCL File Sharing, service is not started");
            return false;
        }

        if (terminalFile == null || terminalFile.getPath() == null || destinationDirectory == null)
            return false;

        final boolean[] o = new boolean[1];
        final List<PCLFileSharingResult> result = new ArrayList<PCLFileSharingResult>();
        long tickBeforeDownload = JC3ApiUtils.GetTick();
        logger_.info("PCL File Sharing downloading terminal file `" + terminalFile.getPath() +
                "' to dir `" + destinationDirectory + "' (current state : "+ fileSharing.currentState() + ")");
        // Display a message on the POS first ...
        JC3ApiUtils.displayInfoOnPos(callbacks_,
                (terminalFile.getName() != null ? terminalFile.getName() : terminalFile.getPath()),
                false);
        fileSharing.download(terminalFile.getPath(), destinationDirectory, new PCLFileSharing.PCLFileSharingOnDownload() {
            @Override
            public void onDownload(PCLFileSharingResult fileSharingResult) {
                logger_.info("PCLFileSharingOnDownload result : " + fileSharingResult);
                result.add(fileSharingResult);
                synchronized (o) {
                    o[0] = true;
                    o.notify();
                }
            }
        });

        // wait until the callback notifies the synchronization object
        pclFileSharingSync("download", o, 1800000); // 30 minutes max !

        if (result.size() > 0 && (result.get(0) == PCLFileSharingResult.PCLFileSharingResultOk)) {
            long tickAfterDownload = JC3ApiUtils.GetTick();
            // The rate is the file size divided by the elapsed seconds. For example, 100000 bytes
            // in 4000 ms gives 25000.0 Bytes/sec.
            long download_time = tickAfterDownload - tickBeforeDownload;
            double rate = terminalFile.getSize() / (download_time / 1000.0);
            // The elapsed milliseconds are formatted as a date in UTC so the hours field is not
            // shifted by the local offset; 4000 ms prints as 00h00m04.000s.
            java.util.Date download_time_2 = new java.util.Date(download_time);
            SimpleDateFormat df = new SimpleDateFormat("HH'h'mm'm'ss.SSS's'");
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            logger_.info("FILE DOWNLOADED `" + terminalFile.getPath() +
                    "', SIZE " + terminalFile.getSize() +
                    " bytes, TRANSFER TIME " + download_time + " ms (" + df.format(download_time_2) + ")" +
                    ", RATE " + String.format("%.1f", rate) + " Bytes/sec");
            return true;
        }
        return false;
    }

    /**
     * Only non-null fields are copied; any other field keeps whatever the new TransactionIn holds.
     */
    protected void fillPclTransactionIn(PclApiTransactionIn transactionIn,
            TransactionIn pclTransactionIn) {
        if (transactionIn.getAmount() != null)
            pclTransactionIn.setAmount(transactionIn.getAmount());
        if (transactionIn.getTerminalNumber() != null)
            pclTransactionIn.setTermNum(transactionIn.getTerminalNumber());
        if (transactionIn.getCurrencyCode() != null)
            pclTransactionIn.setCurrencyCode(transactionIn.getCurrencyCode());
        if (transactionIn.getOperation() != null)
            pclTransactionIn.setOperation(transactionIn.getOperation());
        if (transactionIn.getAuthorizationType() != null)
            pclTransactionIn.setAuthorizationType(transactionIn.getAuthorizationType());
        if (transactionIn.getCtrlCheque() != null)
            pclTransactionIn.setCtrlCheque(transactionIn.getCtrlCheque());
        if (transactionIn.getUserData1() != null)
            pclTransactionIn.setUserData1(transactionIn.getUserData1());
    }

    /**
     * Copies non-null fields back; the library's user data goes to userData1 and its FFU field to
     * privateData.
     */
    protected void fillPclApiTransactionOut(TransactionOut pclTransactionOut,
            PclApiTransactionOut transactionOut) {
        if (pclTransactionOut.getAmount() != null)
            transactionOut.setAmount(pclTransactionOut.getAmount());
        if (pclTransactionOut.getC3Error() != null)
            transactionOut.setC3Error(pclTransactionOut.getC3Error());
        if (pclTransactionOut.getCurrencyCode() != null)
            transactionOut.setCurrencyCode(pclTransactionOut.getCurrencyCode());
        if (pclTransactionOut.getTerminalNumber() != null)
            transactionOut.setTerminalNumber(pclTransactionOut.getTerminalNumber());
        if (pclTransactionOut.getUserData() != null)
            transactionOut.setUserData1(pclTransactionOut.getUserData());
        if (pclTransactionOut.getFFU() != null)
            transactionOut.setPrivateData(pclTransactionOut.getFFU());
    }

    /**
     * Converts the request, runs it through the service and fills transactionOut only when the
     * call succeeds; on failure transactionOut is left as it was.
     */
    @Override
    public boolean pclServiceDoTransaction(PclApiTransactionIn transactionIn,
            PclApiTransactionOut transactionOut) {
        if (pclServiceConnection_ == null || pclServiceLib_ == null) {
            logger_.warn("Cannot perform transaction, PCL is not yet ready !");
            return false;
        }

        TransactionIn in = new TransactionIn();
        TransactionOut out = new TransactionOut();

        fillPclTransactionIn(transactionIn, in);

        boolean success = pclServiceLib_.doTransaction(in, out);
        if (success) {
            logger_.info("PCL doTransaction OK");
            fillPclApiTransactionOut(out, transactionOut);
        } else {
            logger_.warn("PCL doTransaction KO");
        }
        return success;
    }

    /**
     * Precondition: the reader is open and pclBarCodeSettings_ is not null. It reads the firmware
     * version (only logged), the stored settings version and the terminal serial number, then
     * computes a version from the settings and the serial. If that matches the stored version and
     * force is false, nothing is written. Otherwise each setting is written in order and the
     * computed version is stored last, so a run that fails midway returns false before recording
     * the new version.
     */
    private boolean pclServiceBcrConfigure(boolean force) {
        byte vResult[] = new byte[1];

        byte[] string128 = null;
        byte[] int2 = null;

        logger_.info("PCL BCR : applying following settings if needed ... " + LS +
                pclBarCodeSettings_.toString());

        logger_.info("PCL BCR : getting firmware version ...");
        string128 = new byte[128];
        Arrays.fill(string128, (byte)0);
        if (!pclAnalyseResult(pclServiceLib_.bcrGetFirmwareVersion(string128),
                "bcrGetFirmwareVersion", "failed to get firmware version !"))
            return false;
        int len;
        // The firmware string ends at the first zero byte, or after all 128 bytes if there is
        // none.
        for (len = 0; len < 128 && string128[len] != 0; len++);
        try {
            String version = JC3ApiUtils.bytes2String(string128, 0, len);
            logger_.info("PCL BCR : firmware version `" + version + "'");
        } catch (UnsupportedEncodingException e) {
            logger_.warn("Failed to decode firmware version !");
        }

        logger_.info("PCL BCR : getting settings version ...");
        int2 = new byte[2];
        Arrays.fill(int2, (byte)0);
        if (!pclAnalyseResult(pclServiceLib_.bcrGetSettingsVersion(int2),
                "bcrGetSettingsVersion", "failed to get settings version !"))
            return false;
        // The stored version is read with ntohs and written back with htons further down, so both
        // sides use the same helper pair.
        int settingsVersionHardware = JC3ApiUtils.ntohs(new ByteBuffer(int2), 0);
        String settingsVersionHardwareStr = String.format("%04x", settingsVersionHardware);
        logger_.info("PCL BCR : settings version 0x" + settingsVersionHardwareStr);

        byte[] serialNumber = new byte[4];
        byte[] accessoryId = new byte[4];
        if (!pclAnalyseResult(pclServiceLib_.getTerminalInfo(serialNumber, accessoryId),
                "getTerminalInfo", "failed to get terminal info !"))
            return false;
        // The serial bytes are joined with byte 0 lowest: {0x78, 0x56, 0x34, 0x12} gives
        // 0x12345678, logged as "12345678".
        int sn = (serialNumber[0] & 0xff)
               + ((serialNumber[1] & 0xff) << 8)
               + ((serialNumber[2] & 0xff) << 16)
               + ((serialNumber[3] & 0xff) << 24);
        String serialNumberStr = String.format("%08x", sn);
        logger_.info("PCL BCR : terminal serial number 0x" + serialNumberStr);

        // The serial number string is an input to the computed version, so the same settings give
        // a different version on another terminal.
        int settingsVersionCalculated = pclBarCodeSettings_.getCRC16SettingsSN(serialNumberStr);
        String settingsVersionCalculatedStr = String.format("%04x", settingsVersionCalculated);
        if (settingsVersionCalculated == settingsVersionHardware && !force) {
            logger_.info("PCL BCR : settings are up-to-date 0x" + settingsVersionHardwareStr + " => no need to apply them again");
            return true; // settings are up-to-date and no need to change them
        }

        // Non-volatile mode comes before the settings so that they are applied in that mode.
        logger_.info("PCL BCR : setting non volatile mode to `true' ...");
        if (!pclAnalyseResult(pclServiceLib_.bcrSetNonVolatileMode(1, vResult), vResult[0],
                "bcrSetNonVolatileMode", "failed to set non volatile mode !"))
            return false;

        // A null setting leaves that reader option as it is.
        if (pclBarCodeSettings_.getScanMode() != null) {
            logger_.info("PCL BCR : setting reader mode to `" + pclBarCodeSettings_.getScanMode().getLabel() + "' ...");
            if (!pclAnalyseResult(pclServiceLib_.bcrSetReaderMode(pclBarCodeSettings_.getScanMode().getValue(), vResult), vResult[0],
                    "bcrSetReaderMode", "failed to set reader mode !"))
                return false;
        }

        if (pclBarCodeSettings_.getGoodScanBeep() != null) {
            logger_.info("PCL BCR : setting good scan beep to `" + pclBarCodeSettings_.getGoodScanBeep().getLabel() + "' ...");
            if (!pclAnalyseResult(pclServiceLib_.bcrSetGoodScanBeep(pclBarCodeSettings_.getGoodScanBeep().getValue(), vResult), vResult[0],
                    "bcrSetGoodScanBeep", "failed to set good scan beep !"))
                return false;
        }

        if (pclBarCodeSettings_.getImagerMode() != null) {
            logger_.info("PCL BCR : setting imager mode to `" + pclBarCodeSettings_.getImagerMode().getLabel() + "' ...");
            if (!pclAnalyseResult(pclServiceLib_.bcrSetImagerMode(pclBarCodeSettings_.getImagerMode().getValue(), vResult), vResult[0],
                    "bcrSetImagerMode", "failed to set imager mode !"))
                return false;
        }

        if (pclBarCodeSettings_.getLightingMode() != null) {
            logger_.info("PCL BCR : setting lighting mode to `" + pclBarCodeSettings_.getLightingMode().getLabel() + "' ...");
            // Unlike every other step, a lighting mode failure only logs a warning and
            // configuration goes on.
            if (!pclAnalyseResult(pclServiceLib_.bcrSetLightingMode(pclBarCodeSettings_.getLightingMode().getValue(), vResult), vResult[0],
                    "bcrSetLightingMode", "failed to set lighting mode !")) {
                // A lighting mode failure is not fatal
                logger_.warn("PCL BCR : skipping lighting mode error (workaround SUPTEL-11645)");
            }
        }

        // A beep is set only when both frequency and duration differ from -1.
        if (pclBarCodeSettings_.getBeepFrequency() != -1 && pclBarCodeSettings_.getBeepDuration() != -1) {
            logger_.info("PCL BCR : setting beep with " +
                pclBarCodeSettings_.getBeepFrequency() + "Hz frequency and " +
                pclBarCodeSettings_.getBeepDuration() + "ms duration ...");
            if (!pclAnalyseResult(pclServiceLib_.bcrSetBeep(pclBarCodeSettings_.getBeepFrequency(), pclBarCodeSettings_.getBeepDuration(), vResult), vResult[0],
                    "bcrSetBeep", "failed to set beep !"))
                return false;
        }

        logger_.info("PCL BCR : setting trigger to `" + pclBarCodeSettings_.isEnableTrigger() + "' ...");
        if (!pclAnalyseResult(pclServiceLib_.bcrEnableTrigger(pclBarCodeSettings_.isEnableTrigger() ? 1 : 0, vResult), vResult[0],
                "bcrEnableTrigger", "failed to set trigger !"))
            return false;

        // Null symbologies leave the reader's list unchanged; an empty array is rejected before
        // anything is disabled, so the reader is not left with none enabled.
        if (pclBarCodeSettings_.getSymbologies() != null) {
            if (pclBarCodeSettings_.getSymbologies().length == 0) {
                logger_.error("No symbologies enabled !");
                return false;
            }
            
            // Disabling everything first means only the listed symbologies stay enabled
            // afterwards.
            logger_.info("PCL BCR : disabling all symbologies ...");
            int[] symbologies = new int[1];
            symbologies[0] = PclApiBcrSettings.Symbologies.SYMBOLOGY_ALL_SYMBOLOGIES.getValue();
            if (!pclAnalyseResult(pclServiceLib_.bcrDisableSymbologies(symbologies, symbologies.length, vResult), vResult[0],
                    "bcrDisableSymbologies", "failed to disable all symbologies !"))
                return false;

            StringBuilder enabledList = new StringBuilder();
            int vSymbologies[] = new int[pclBarCodeSettings_.getSymbologies().length];
            int nEnabled = 0;
            // Builds the value array for the service and a ";" joined list of labels for the log;
            // nEnabled ends equal to the array length.
            for (int i = 0; i < pclBarCodeSettings_.getSymbologies().length; i++) {
                vSymbologies[i] = pclBarCodeSettings_.getSymbologies()[i].getValue();
                if (enabledList.length() > 0)
                    enabledList.append(";");
                enabledList.append(pclBarCodeSettings_.getSymbologies()[i].getLabel());
                nEnabled++;
            }

            logger_.info("PCL BCR : enabling " + nEnabled + " symbologies `" + enabledList + "' ...");
            if (!pclAnalyseResult(pclServiceLib_.bcrEnableSymbologies(vSymbologies, vSymbologies.length, vResult), vResult[0],
                    "bcrEnableSymbologies", "failed to enable symbologies !"))
                return false;
        }

        // Writing the computed version makes the next open with the same settings skip the writes
        // above.
        logger_.info("PCL BCR : setting settings version to 0x" + settingsVersionCalculatedStr + " ...");
        ByteBuffer bb = new ByteBuffer();
        JC3ApiUtils.htons(settingsVersionCalculated, bb);
        if (!pclAnalyseResult(pclServiceLib_.bcrSetSettingsVersion(bb.getArray(), vResult), vResult[0],
                "bcrSetSettingsVersion", "failed to set settings version !"))
            return false;

        return true;
    }

    /**
     * Opens the reader and replaces any earlier session. -1 means the service's default inactivity
     * timeout; other values go to the service as given. Settings, if any, are applied and on
     * failure the reader is closed again. The receiver is registered once and the opened flag set
     * only after everything succeeded.
     */
    @Override
    public boolean pclServiceBcrOpen(int inactivityTimeout,
            PclApiBcrSettings settings,
            PclApiBcrListener listener) {
        if (pclServiceConnection_ == null || pclServiceLib_ == null) {
            logger_.error("PCL BCR : cannot open reader, PCL is not yet ready !");
            return false;
        }

        // Closing first clears the old settings, listener and receiver, which is why the new
        // settings and listener are stored only afterwards.
        pclServiceBcrClose();

        pclBarCodeSettings_ = settings;
        pclBarCodeListener_ = listener;

        boolean success = false;
        byte vResult[] = new byte[1];
        if (inactivityTimeout == -1) {
            logger_.info("PCL BCR : opening reader with default inactivity timeout ...");
            success = pclServiceLib_.openBarcode(vResult);
            if (!pclAnalyseResult(success, vResult[0], "openBarcode", "failed to open reader !"))
                return false;
        } else {
            logger_.info("PCL BCR : opening reader with " + (inactivityTimeout / 100) + " seconds inactivity timeout ...");
            success = pclServiceLib_.openBarcodeWithInactivityTo(inactivityTimeout, vResult);
            if (!pclAnalyseResult(success, vResult[0], "openBarcodeWithInactivityTo", "failed to open reader !"))
                return false;
        }

        // Set barcode reader settings
        if (pclBarCodeSettings_ != null) {
            // false means settings are written only when the computed version differs from the
            // stored one.
            success = pclServiceBcrConfigure(false); // check if settings are up-to-date
            if (!success) {
                pclServiceBcrClose();
                return false;
            }
        }

        // Barcode events subscriber
        if (context_ != null && pclBarCodeReceiver_ == null)
        {
            logger_.info("PCL BCR : registering barcode receiver ...");
            pclBarCodeReceiver_ = new BarCodeReceiver();
            IntentFilter intentFilter = new IntentFilter("com.alnolix.pclservice.action.BARCODE_EVENT");
            intentFilter.addAction("com.alnolix.pclservice.action.BARCODE_CLOSED");
            // On Android 13 and above the export flag is passed; RECEIVER_NOT_EXPORTED keeps
            // outside apps from sending to this receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context_.registerReceiver(pclBarCodeReceiver_, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context_.registerReceiver(pclBarCodeReceiver_, intentFilter);
            }
            logger_.info("PCL BCR : barcode receiver registered");
        }

        pclBarCodeOpened_ = true;
        // Here success holds the result of the open call, or of the configuration when settings
        // were given.
        return success;
    }

    @Override
    public boolean pclServiceBcrClose() {
        // The public close also asks the service to close the reader.
        return pclServiceBcrClose(true);
    }

    /**
     * The receiver is unregistered and the settings and listener cleared in every call once the
     * service is ready. With closeBcr true, a running scan is stopped and the reader closed; false
     * skips both. The open and scan flags are reset even when closing fails, so the return value
     * is the only sign of that failure.
     */
    private boolean pclServiceBcrClose(boolean closeBcr) {
        if (pclServiceConnection_ == null || pclServiceLib_ == null) {
            logger_.warn("PCL BCR : cannot close reader, PCL is not yet ready !");
            return false;
        }

        // Barcode events subscriber
        if (context_ != null && pclBarCodeReceiver_ != null) {
            context_.unregisterReceiver(pclBarCodeReceiver_);
            pclBarCodeReceiver_ = null;
            logger_.info("PCL barcode receiver unregistered");
        }

        pclBarCodeSettings_ = null;
        pclBarCodeListener_ = null;

        boolean success = true;
        byte vResult[] = new byte[1];

        if (closeBcr) {
            // A running scan is stopped before the reader is closed.
            if (pclBarCodeStarted_)
                pclServiceBcrStopScan();
            logger_.info("PCL BCR : closing reader ...");
            success = pclServiceLib_.closeBarcode(vResult);
            if (!pclAnalyseResult(success, vResult[0], "closeBarcode", "failed to close reader !"))
                success = false;
        }

        pclBarCodeOpened_ = false;
        pclBarCodeStarted_ = false;
        return success;
    }

    /**
     * Needs an open reader; an already running scan returns true without calling the service
     * again.
     */
    @Override
    public boolean pclServiceBcrStartScan() {
        if (pclServiceConnection_ == null || pclServiceLib_ == null) {
            logger_.error("PCL BCR : cannot start scan, PCL is not yet ready !");
            return false;
        }

        boolean success = false;
        byte vResult[] = new byte[1];

        if (!pclBarCodeOpened_) {
            logger_.error("PCL BCR : cannot start scan, barcode reader is not opened !");
            return false;
        } else if (pclBarCodeStarted_) {
            logger_.warn("PCL BCR : scan is already started !");
            return true;
        }

        logger_.info("PCL BCR : starting scan ...");
        success = pclServiceLib_.bcrStartScan(vResult);
        if (!pclAnalyseResult(success, vResult[0], "bcrStartScan", "failed to start scan !"))
            return false;
        pclBarCodeStarted_ = true;

        return success;
    }

    /**
     * Fails both when the reader is not open and when no scan is running, and leaves the started
     * flag set if the service call fails.
     */
    @Override
    public boolean pclServiceBcrStopScan() {
        if (pclServiceConnection_ == null || pclServiceLib_ == null) {
            logger_.error("PCL BCR : cannot stop scan, PCL is not yet ready !");
            return false;
        }

        boolean success = false;
        byte vResult[] = new byte[1];

        if (!pclBarCodeOpened_) {
            logger_.error("PCL BCR : cannot stop scan, barcode reader is not opened !");
            return false;
        } else if (!pclBarCodeStarted_) {
            logger_.error("PCL BCR : cannot stop scan, scan is not started !");
            return false;
        }

        logger_.info("PCL BCR : stopping scan ...");
        success = pclServiceLib_.bcrStopScan(vResult);
        if (!pclAnalyseResult(success, vResult[0], "bcrStopScan", "failed to stop scan !"))
            return false;
        pclBarCodeStarted_ = false;

        return success;
    }

    // When called from the main thread, the check runs in a background task
    // whose result is awaited; otherwise it runs directly.
    public static boolean pclServiceStarted(JC3ApiParams params, org.apache.log4j.Logger logger) {
        // On the main thread, get() blocks the caller until the background task ends; an exception
        // or a null result counts as not running.
        boolean pclServiceRunning = false;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            JC3ApiNamedMutexBackground backgroundTask = new PclApiInterfaceAndroid.JC3ApiNamedMutexBackground(params, logger);
            backgroundTask.execute();
            Boolean started = null;
            try {
                started = backgroundTask.get();
            } catch (Exception e) {
                logger.error("Named Mutex Exception : " + e);
            }
            pclServiceRunning = (started != null && started);
        } else {
            pclServiceRunning = PclApiInterface.pclServiceStarted(params, logger);
        }
        return pclServiceRunning;
    }

    /**
     * Must set connected[0] to the link state and return false only when that state cannot be
     * read; doPclServiceConnected relies on both.
     */
    protected abstract boolean isPclServiceConnected(boolean[] connected);

    // Background Task for `JC3ApiNamedMutex'.
    static class JC3ApiNamedMutexBackground extends AsyncTask<Void, Void, Boolean> {

        /**
         * Copies of the caller's arguments, read by the worker thread in doInBackground.
         */
        protected JC3ApiParams params_;
        protected org.apache.log4j.Logger logger_;

        public JC3ApiNamedMutexBackground(JC3ApiParams params, org.apache.log4j.Logger logger) {
            params_ = params;
            logger_ = logger;
        }

        /**
         * Adds nothing to the base behaviour.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Runs the base class check on the task's worker thread.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            // Process in Background Thread
            return PclApiInterface.pclServiceStarted(params_, logger_);
        }

        /**
         * Left empty because the caller reads the result through get().
         */
        @Override
        protected void onPostExecute(Boolean pclServiceRunning) {
        }
    }

}
