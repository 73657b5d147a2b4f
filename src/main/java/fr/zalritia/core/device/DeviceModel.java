/*
 * Picks one hardware profile for the running Android device and reaches its peripherals through
 * it: ticket printers, cash drawer, magnetic stripe reader, barcode scanning, background services
 * and the key store. get() builds the single shared instance on first call from the device brand,
 * through the Fabricants enum, and returns the cached one afterwards. The base class supplies
 * do-nothing, null or false defaults, and each nested subclass overrides only the hooks its
 * hardware supports. Scanner hooks come in pairs: startBarcodeReader arms a reader that reports
 * through a BarCodeListener and stopScanner shuts it down, while the Sunmi camera scan returns its
 * text through getDataFromScanIntent instead.
 */
package fr.zalritia.core.device;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.elo.device.DeviceManager;
import com.elo.device.enums.EloPlatform;
import com.elo.device.exceptions.UnsupportedEloPlatform;
import com.elo.device.peripherals.BarCodeReader;
import com.hp.android.possdk.IJPOSInitCompleteCallBack;
import com.hp.android.possdk.MSRClient;

import fr.zalritia.core.GetResponse;
import fr.zalritia.core.barcode.BarCodeListener;
import fr.zalritia.core.msr.MSRManager;
import fr.zalritia.core.nf525.ModelNF;
import fr.zalritia.core.printer.LMBDisplayerManager;
import fr.zalritia.core.printer.displayer.hp.LMBHPDisplayer;
import fr.zalritia.core.printer.hp.LMBHPTicketPrinter;
import fr.zalritia.core.printer.printers.LMBAbstractTicketPrinter;
import fr.zalritia.core.printer.printers.LMBIngenicoPrinter;
import fr.zalritia.core.printer.printers.PrinterToAdd;
import fr.zalritia.core.printer.printers.sunmi.LMBSunmiT2MiniTicketPrinter;
import fr.zalritia.core.printer.printers.sunmi.LMBSunmiT2TicketPrinter;
import fr.zalritia.core.printer.printers.sunmi.LMBSunmiTTicketPrinter;
import fr.zalritia.core.printer.printers.sunmi.LMBSunmiTicketPrinter;
import fr.zalritia.core.printer.printers.sunmi.LMBSunmiVTicketPrinter;
import fr.zalritia.core.printer.utils.LMBPrinterUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;

import jpos.BaseJposControl;
import jpos.JPOSApp;
import jpos.JposException;
import jpos.Scanner;
import jpos.events.DataEvent;
import jpos.events.DataListener;

/**
 * Cette classe permet de mutualiser, autant que possible, les traitements en fonction du type de materiel.
 * Elle masque la difference d'implementation en fonction du type de materiel.
 */
public abstract class DeviceModel {

    /**
     * Cached result of initInstance; it stays null until the first get() call, after which the
     * same instance is returned for the life of the process.
     */
    private static DeviceModel MODELE = null;

    public static DeviceModel get() {
        if (MODELE == null) {
            MODELE = initInstance();
        }
        return MODELE;
    }

    private static DeviceModel initInstance() {
        Fabricants fab;
        try {
            // The brand is upper-cased and matched against the constant names, so a brand of
            // "sunmi" selects SUNMI; an unknown brand makes valueOf throw
            // IllegalArgumentException.
            fab = Fabricants.valueOf(Build.BRAND.toUpperCase());
        } catch (IllegalArgumentException r) {
            // Fallback for unmatched brands: a model of "yunob" in any case maps to AURES, and
            // anything else maps to noModel. Because that constant is written in lower case, no
            // upper-cased brand can select it through valueOf.
            fab = (Build.MODEL.toUpperCase().equals("YUNOB")) ? Fabricants.AURES : Fabricants.noModel;
        }

        return fab.deviceModel;
    }

    /**
     * Maps each recognised brand name to the profile used for it. Each constant builds its own
     * instance when the enum is initialised, so LANDI and INGENICO hold two separate Ingenico
     * objects with identical behaviour.
     */
    public enum Fabricants {
        SUNMI(new DeviceModel.Sunmi()),
        PAX(new DeviceModel.PAX()),
        HP(new DeviceModel.HP()),
        AURES(new DeviceModel.AURES()),
        ELO(new DeviceModel.Elo()),
        ALBERT(new DeviceModel.Albert()),
        LANDI(new DeviceModel.Ingenico()),
        INGENICO(new DeviceModel.Ingenico()),
        noModel(new DeviceModel.NoModel());

        DeviceModel deviceModel;

        Fabricants(DeviceModel deviceModel) {
            this.deviceModel = deviceModel;
        }
    }

    /**
     * Private, so only the nested subclasses can extend DeviceModel.
     */
    private DeviceModel() {
    }

    public void initDevice(final Context context){
    }

    /**
     * The default key store is the Android system store, loaded with no parameter; Albert replaces
     * it with a file-backed store.
     */
    public KeyStore initKeyStore() throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        return ks;
    }

    /**
     * No-op by default; only Albert writes its store to disk.
     */
    public void saveKeyStore(KeyStore ks) throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException {
    }

    /**
     * This hook and the ones below return null or false, or do nothing, so callers must handle a
     * device that lacks the matching peripheral.
     */
    public String getDataFromScanIntent(int requestCode, Intent data) {
        return null;
    }

    public String getMSRPath() {
        return null;
    }

    public LMBAbstractTicketPrinter getPrinterForCashDrawer() {
        return null;
    }

    public boolean startBarcodeReader(Activity activity, BarCodeListener barCodeListener) {
        return false;
    }

    public void startServices(Context context) {
    }

    public void stopScanner() {
    }

    public static class NoModel extends DeviceModel {
        private NoModel() {
            super();
        }
    }

    ///////////////////////////////////////  Sunmi  ///////////////////////////////////////
    public static class Sunmi extends DeviceModel {
        /**
         * Compared against the upper-cased model, so a model containing "t2mini" in any letter
         * case matches.
         */
        public static final String SUNMI_T2_MINI = "T2MINI";
        /**
         * Request code passed to startActivityForResult and checked again in getDataFromScanIntent
         * to recognise the scanner result.
         */
        public static final int START_SCAN_SUNMI = 461;

        private Sunmi() {
            super();
        }

        @Override
        public void initDevice(final Context context){
            // Searches for printers and instantiates each one reported with the SUNMI brand; the
            // printer delivered to onResponse is not kept here.
            LMBSunmiTicketPrinter.SunmiPrinterUtils sunmiPrinterUtils = new LMBSunmiTicketPrinter.SunmiPrinterUtils();
            sunmiPrinterUtils.searchDevices(context, new LMBPrinterUtils.DeviceSearchListener() {
                @Override
                public void onDeviceFound(PrinterToAdd printerToAdd) {
                    if (printerToAdd.marque == LMBAbstractTicketPrinter.DEVICE_MARQUE.SUNMI) {
                        printerToAdd.instanciatePrinter(context, new GetResponse<LMBAbstractTicketPrinter>() {
                            @Override
                            public void onResponse(LMBAbstractTicketPrinter response) {}
                        });
                    }
                }
                @Override
                public Object getParams() {
                    // The search takes no parameters here, so an empty string is passed.
                    return "";
                }
            });
        }

        /**
         * Chooses the built-in printer class from Build.MODEL. T models use a Bluetooth printer
         * and yield null if the Sunmi Bluetooth device is not found, V models use a printer that
         * needs no device, and any other model yields null.
         */
        public LMBAbstractTicketPrinter getPrinter() {
            LMBAbstractTicketPrinter newPrinter = null;
            if (Build.MODEL.startsWith("T")) {
                //On regarde si Sunmi aurait une imprimante sur le device
                if (Build.MODEL.contains("mini")) {
                    BluetoothDevice sunmiBTDevice = LMBSunmiT2MiniTicketPrinter.getSunmiBluetoothDevice();
                    if (sunmiBTDevice != null) {
                        newPrinter = new LMBSunmiT2MiniTicketPrinter(sunmiBTDevice);
                    }
                } else if (Build.MODEL.startsWith("T2")) {
                    BluetoothDevice sunmiBTDevice = LMBSunmiT2TicketPrinter.getSunmiBluetoothDevice();
                    if (sunmiBTDevice != null) {
                        newPrinter = new LMBSunmiT2TicketPrinter(sunmiBTDevice);
                    }
                } else {
                    BluetoothDevice sunmiBTDevice = LMBSunmiTTicketPrinter.getSunmiBluetoothDevice();
                    if (sunmiBTDevice != null) {
                        newPrinter = new LMBSunmiTTicketPrinter(sunmiBTDevice);
                    }
                }
            } else if (Build.MODEL.startsWith("V")) {
                newPrinter = new LMBSunmiVTicketPrinter();
            }
            return newPrinter;
        }

        @Override
        public boolean startBarcodeReader(Activity activity, BarCodeListener barCodeListener) {
            // Only T2 mini models launch the Sunmi camera scanner activity, and the listener is
            // not called here; the scanned text comes back later through getDataFromScanIntent.
            // Other models return false so the caller knows no reader was started.
            if (Build.MODEL.toUpperCase().contains(SUNMI_T2_MINI)) {
                Intent openCameraIntent = new Intent("com.summi.scan");
                openCameraIntent.setPackage("com.sunmi.sunmiqrcodescanner");
                activity.startActivityForResult(openCameraIntent, START_SCAN_SUNMI);
                return true;
            } else {
                return false;
            }
        }

        @Override
        public String getDataFromScanIntent(int requestCode, Intent data) {
            // A result with another request code, or with no data, yields null.
            if(requestCode == START_SCAN_SUNMI) {
                if (data == null) {
                } else {
                    Bundle bundle = data.getExtras();
                    // The extras hold a list of maps under "data". Only the "VALUE" entry of the
                    // first map is returned, so the list must hold at least one entry.
                    ArrayList<HashMap<String, String>> list = (ArrayList<HashMap<String, String>>) bundle.getSerializable("data");
                    HashMap<String, String> hashMap = list.iterator().next();
                    return hashMap.get("VALUE");

                }
            }
            return null;
        }
    }


    ///////////////////////////////////////  Pax  ///////////////////////////////////////
    public static class PAX extends DeviceModel {
        private PAX() {
            super();
        }
    }

    ///////////////////////////////////////  HP  ///////////////////////////////////////
    public static class HP extends DeviceModel {
        /**
         * Logical name returned by getMSRPath for the magnetic stripe reader.
         */
        private static String HPMSR = "HPSinglenoSRDMSR";
        /**
         * Scanner opened by the latest startBarcodeReader call; stopScanner acts on this
         * reference.
         */
        private Scanner scangun;
        /**
         * Set to true for one second after a scan is delivered, and data events arriving in that
         * window are ignored, so repeated reads are dropped. It stays null until the first
         * startBarcodeReader call.
         */
        private Boolean isUsed;

        private HP() {
            super();
        }

        @Override
        public void startServices(final Context applicationContext) {
            // Registers a listener on the magnetic stripe client that marks MSRManager active once
            // the service connects.
            MSRClient.createClient().addListener(new BaseJposControl() {
                @Override
                public synchronized void onServiceConnected() {
                    super.onServiceConnected();
                    MSRManager.setActive();
                }
            });

            // Starts the JavaPOS application layer; the HP customer display is installed only
            // after initialisation completes.
            JPOSApp.start(applicationContext, new IJPOSInitCompleteCallBack() {
                @Override
                public void onComplete() {
                    LMBDisplayerManager.setDisplayer(new LMBHPDisplayer());
                }
            });
        }

        @Override
        public String getMSRPath() {
            return HPMSR;
        }

        @Override
        public LMBAbstractTicketPrinter getPrinterForCashDrawer() {
            // Returns a new printer bound to the built-in cash drawer on each call.
            return new LMBHPTicketPrinter(LMBHPTicketPrinter.HPCashDrawer.INNER_CASH_DRAWER);
        }

        @Override
        public boolean startBarcodeReader(final Activity activity, final BarCodeListener barCodeListener) {
            // Each call opens a fresh Scanner and replaces the previous reference.
            scangun = new Scanner();
            if (isUsed == null) {
                isUsed = false;
            }
            try {
                // Opens the device by its logical name. Every later step must succeed, or the
                // catch below closes the scanner and returns false.
                scangun.open("HR2150-HP");
                DataListener dataListener = new DataListener() {
                    @Override
                    public void dataOccurred(DataEvent dataEvent) {
                        try {
                            // A read is skipped while a previous scan is still inside its
                            // one-second window.
                            if (!isUsed) {
                                final byte[] scanData = scangun.getScanData();
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // isUsed is set and cleared on the UI thread; the Handler
                                        // created here posts its reset back to that thread after
                                        // 1000 ms.
                                        isUsed = true;
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                isUsed = false;
                                            }
                                        }, 1000);

                                        try {
                                            // The bytes are decoded as ASCII, so a payload of
                                            // "X4006381333931" reaches the listener as
                                            // "4006381333931". An empty payload is passed through
                                            // unchanged.
                                            String finalOutput = new String(scanData, "US-ASCII");
                                            //Skip first character
                                            if(finalOutput.length() > 0){
                                                finalOutput = finalOutput.substring(1);
                                            }
                                            barCodeListener.onBarCodeScanned(finalOutput);
                                            // After each delivered scan the scanner is closed and
                                            // a new one is opened through startBarcodeReader, so
                                            // the listener keeps receiving scans.
                                            stopScanner();
                                            startBarcodeReader(activity, barCodeListener);
                                        } catch (UnsupportedEncodingException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        } catch (JposException e) {
                            e.printStackTrace();
                        }
                    }
                };
                scangun.addDataListener(dataListener);
                // Claims exclusive access, waiting up to 300 ms; the device is enabled only after
                // a successful claim, followed by enabling data events and clearing pending input.
                scangun.claim(300);
                scangun.setDeviceEnabled(true);
                scangun.setDataEventEnabled(true);
                scangun.clearInput();
                return true;
            } catch (JposException e) {
                e.printStackTrace();
                try {
                    // Closes the partly set up scanner so a failed attempt does not leave it open.
                    scangun.close();
                } catch (JposException closeError) {
                    closeError.printStackTrace();
                }
                return false;
            }
        }

        @Override
        public void stopScanner() {
            // Nothing to do if no reader was ever started. Errors during shutdown are logged and
            // do not stop the remaining steps.
            if (scangun == null) {
                return;
            }
            try {
                // Shutdown runs in the reverse order of startup: disable, release the claim, then
                // close.
                scangun.setDeviceEnabled(false);
            } catch (JposException e) {
                e.printStackTrace();
            }
            try {
                scangun.release();
            } catch (JposException e) {
                e.printStackTrace();
            }
            try {
                scangun.close();
            } catch (JposException e) {
                e.printStackTrace();
            }
        }

    }

    ///////////////////////////////////////  AURES  ///////////////////////////////////////

    public static class AURES extends DeviceModel {

        private AURES() {
            super();
        }
        
        @Override
        public void startServices(Context context) {
        }
    }

    ///////////////////////////////////////  ELO  ///////////////////////////////////////

    public static class Elo extends DeviceModel {
        static class Models {
            static final String PP_15 = "Elo-PP-15";
            static final String SERIE4 = "15in-I-Series-4";
        }

        /**
         * Reader obtained by the last successful startBarcodeReader; stopScanner only touches it
         * when it is set.
         */
        private BarCodeReader barCodeReader = null;
        private Elo() {
            super();
        }

        @Override
        public boolean startBarcodeReader(final Activity activity, final BarCodeListener barCodeListener) {
            try {
                // Always requests the PAYPOINT_2 platform. An unsupported platform, or a
                // NoSuchMethodError from the Elo library, makes the method return false with no
                // reader.
                final DeviceManager deviceManager = DeviceManager.getInstance(EloPlatform.PAYPOINT_2, activity);

                barCodeReader = deviceManager.getBarCodeReader();

                // Scans are decoded as ASCII on the callback thread and handed to the listener on
                // the UI thread. Unlike HP, the full text is passed on, with no character dropped
                // and no time window.
                barCodeReader.setBarcodeReadCallback(new BarCodeReader.BarcodeReadCallback() {
                    @Override
                    public void onBarcodeRead(final byte[] scanData) {
                        try {
                            final String finalOutput = new String(scanData, "US-ASCII");
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    barCodeListener.onBarCodeScanned(finalOutput);
                                }
                            });
                        } catch (UnsupportedEncodingException e) {
                        }
                    }
                });

                return true;
            } catch (UnsupportedEloPlatform unsupportedEloPlatform) {
                unsupportedEloPlatform.printStackTrace();
                return false;
            } catch ( NoSuchMethodError e ) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        public void stopScanner() {
            if (barCodeReader != null) {
                // Disables the reader but keeps the reference, so a later start replaces it.
                barCodeReader.setEnabled(false);
            }
        }
    }

    public static class Ingenico extends DeviceModel {

        /**
         * Returns a printer bound to the Ingenico Bluetooth device, or null when none is found.
         * Every other hook keeps its default.
         */
        public LMBAbstractTicketPrinter getPrinter() {
           BluetoothDevice ingenicoBTDevice = LMBIngenicoPrinter.getIngenicoBluetoothDevice();
            if (ingenicoBTDevice != null) {
                return new LMBIngenicoPrinter(ingenicoBTDevice);
            }
            return null;
        }
    }
    
    ///////////////////////////////////////  ALBERT  ///////////////////////////////////////


    public static class Albert extends DeviceModel {
        /**
         * The key store file is named "ks" and lives under ModelNF.NF_PATH.
         */
        private static final String KEYSTORE_PATH = ModelNF.NF_PATH + "/ks";

        private Albert() {
            super();
        }

        @Override
        public KeyStore initKeyStore() throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
            // Uses the platform's default key store type with a null password, kept in a file
            // instead of the Android system store.
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            try {
                FileInputStream in = new FileInputStream(KEYSTORE_PATH);
                ks.load(in, null);
                in.close();
            } catch (FileNotFoundException e) {
                ks.load(null, null);
                saveKeyStore(ks);
            }
            return ks;
        }

        @Override
        public void saveKeyStore(KeyStore ks) throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException {
            // Overwrites the file with the full store contents on each save.
            FileOutputStream out = new FileOutputStream(KEYSTORE_PATH);
            ks.store(out, null);
            out.close();
        }

    }

}
