/*
 * Stand-in for the terminal maker's PCL service (outside code: an Android service that links the
 * app to a payment terminal over USB, Bluetooth or IP). No terminal link exists here, so every
 * call that needs the terminal answers "not done"; the service keeps its own settings (debug
 * log, bridges, barcode reader state).
 */
package com.alnolix.pclservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.LinkedHashMap;
import java.util.Map;

public class PclService extends Service {

    public class LocalBinder extends PclBinder {
        @Override
        public PclService getService() {
            return PclService.this;
        }
    }

    private final IBinder binder_ = new LocalBinder();
    private boolean debugLog_;
    private boolean connected_;
    private boolean barcodeOpen_;
    private final Map<Integer, Integer> bridges_ = new LinkedHashMap<Integer, Integer>();

    @Override
    public IBinder onBind(Intent intent) {
        return binder_;
    }

    public boolean connectPcl() {
        return connected_ = false; // no terminal reachable
    }

    public boolean disconnectPcl() {
        connected_ = false;
        return true;
    }

    public void setexchangeWaitTime1us(int time) {
    }

    public boolean isDebugLogEnabled() {
        return debugLog_;
    }

    public void enableDebugLog(boolean enable) {
        debugLog_ = enable;
    }

    /** Bridges a local TCP port to the terminal; 0 when added. */
    public int addDynamicBridge(int port, int direction) {
        bridges_.put(port, direction);
        return 0;
    }

    public int addDynamicBridgeLocal(int port, int direction) {
        return addDynamicBridge(port, direction);
    }

    /** Link status: 0x10 when a terminal is connected. */
    public boolean serverStatus(byte[] status) {
        status[0] = (byte) (connected_ ? 0x10 : 0);
        return true;
    }

    public String getAddonVersion() {
        return null;
    }

    public boolean getSPMCIVersion(byte[] version) {
        return connected_;
    }

    public boolean getBatteryLevel(int[] level) {
        return connected_;
    }

    public boolean getTerminalComponents(String fileName) {
        return connected_;
    }

    public boolean doUpdate(byte[] result) {
        return connected_;
    }

    public boolean getTerminalInfo(byte[] serialNumber, byte[] accessoryId) {
        return connected_;
    }

    public boolean doTransaction(TransactionIn in, TransactionOut out) {
        return connected_;
    }

    public String bcrSymbologyToText(int symbology) {
        return "SYMBOLOGY_" + symbology;
    }

    private boolean bcr(byte[] result) {
        result[0] = (byte) (connected_ ? 0 : 1);
        return connected_;
    }

    public boolean bcrGetFirmwareVersion(byte[] version) { return connected_; }
    public boolean bcrGetSettingsVersion(byte[] version) { return connected_; }
    public boolean bcrSetNonVolatileMode(int mode, byte[] result) { return bcr(result); }
    public boolean bcrSetReaderMode(int mode, byte[] result) { return bcr(result); }
    public boolean bcrSetGoodScanBeep(int beep, byte[] result) { return bcr(result); }
    public boolean bcrSetImagerMode(int mode, byte[] result) { return bcr(result); }
    public boolean bcrSetLightingMode(int mode, byte[] result) { return bcr(result); }
    public boolean bcrSetBeep(int frequency, int duration, byte[] result) { return bcr(result); }
    public boolean bcrEnableTrigger(int enable, byte[] result) { return bcr(result); }
    public boolean bcrDisableSymbologies(int[] symbologies, int count, byte[] result) { return bcr(result); }
    public boolean bcrEnableSymbologies(int[] symbologies, int count, byte[] result) { return bcr(result); }
    public boolean bcrSetSettingsVersion(byte[] version, byte[] result) { return bcr(result); }
    public boolean bcrStartScan(byte[] result) { return barcodeOpen_ && bcr(result); }
    public boolean bcrStopScan(byte[] result) { return barcodeOpen_ && bcr(result); }

    public boolean openBarcode(byte[] result) {
        return barcodeOpen_ = bcr(result);
    }

    public boolean openBarcodeWithInactivityTo(int inactivityTimeout, byte[] result) {
        return openBarcode(result);
    }

    public boolean closeBarcode(byte[] result) {
        boolean wasOpen = barcodeOpen_;
        barcodeOpen_ = false;
        result[0] = 0;
        return wasOpen;
    }
}
