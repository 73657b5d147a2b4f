/*
 * Represents Seiko thermal printers, identified by a fixed table that maps numeric model IDs to
 * model names and back. A printer built from an ID stores the matching name and then recovers the
 * ID from that name, so an unknown ID ends with the generic name and -1. SeikoPrinterUtils runs
 * Bluetooth and network discovery through the Seiko SDK side by side. It forwards each supported
 * printer found to a listener and finishes only once both searches have reported.
 * LMBSeikoCode128CodeSetB rewrites the digits of a string as two-character codes between two
 * copies of "68".
 */
package fr.zalritia.core.printer.printers;

import android.content.Context;

import com.seikoinstruments.sdk.thermalprinter.PrinterEvent;
import com.seikoinstruments.sdk.thermalprinter.PrinterException;
import com.seikoinstruments.sdk.thermalprinter.PrinterInfo;
import com.seikoinstruments.sdk.thermalprinter.PrinterListener;
import com.seikoinstruments.sdk.thermalprinter.PrinterManager;

import fr.zalritia.core.AndroidUtils;
import fr.zalritia.core.printer.PrinterDisplayParams;
import fr.zalritia.core.printer.PrinterModel;
import fr.zalritia.core.printer.PrinterReader;
import fr.zalritia.core.printer.printerServices.LMBPrinterService;
import fr.zalritia.core.printer.printerServices.LMBSeikoPrinterService;
import fr.zalritia.core.printer.utils.LMBPrinterUtils;
import fr.zalritia.tpe.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LMBSeikoTicketPrinter extends LMBAbstractTicketPrinter {

    private final static int MODEL_DPU_S245 = 284;
    private static final String NAME_DPU_S245 = "DPU-S245";
    private final static int MODEL_DPU_S445 = 281;
    private static final String NAME_DPU_S445 = "DPU-S445";
    private final static int MODEL_RE_E10_11 = 291;
    private static final String NAME_RE_E10_11 = "RP-E10/11";
    private final static int MODEL_RP_D10 = 295;
    private static final String NAME_RP_D10 = "RP-D10";
    private static final int MODEL_MP_B20 = 298;
    private static final String NAME_MP_B20 = "MP-B20";


    private static final String PRINTER_TYPE_SEIKO = "Seiko";

    private LMBSeikoPrinterService service;
    /**
     * Filled once in the static block and the only source for both lookups, so supporting a new
     * model means adding its ID and name here.
     */
    private static final Map<Integer, String> models = new HashMap<>();
    private int modelId;


    static{
        models.put(MODEL_DPU_S245, NAME_DPU_S245);
        models.put(MODEL_DPU_S445, NAME_DPU_S445);
        models.put(MODEL_RE_E10_11, NAME_RE_E10_11);
        models.put(MODEL_RP_D10, NAME_RP_D10);
        models.put(MODEL_MP_B20, NAME_MP_B20);
    }

    public LMBSeikoTicketPrinter(CONNEXION_TYPE connectionType, int modelId, String address){
        // For example, 284 gives "DPU-S245", which getModelFromName turns back into 284; an
        // unlisted ID such as 1 gives "Seiko Printer" and therefore a modelId of -1.
        super(connectionType, DEVICE_MARQUE.SEIKO, getNameFromModel(modelId));
        this.address = address;
        // Derived from the stored model name rather than the argument, so the ID either matches a
        // name in the table or is -1.
        this.modelId = getModelFromName(this.model);
    }

    public LMBSeikoTicketPrinter(PrinterModel model) {
        super(DEVICE_MARQUE.SEIKO, model);
        this.modelId = getModelFromName(this.model);
    }


    @Override
    protected PrinterDisplayParams.PrinterDefautParams getDefautParams() {
        return new PrinterDisplayParams.Seiko();
    }

    @Override
    public String getDisplayableTypeName() {
        return PRINTER_TYPE_SEIKO;
    }

    @Override
    public LMBPrinterService executeGetService() {
        if(service == null){
            service = new LMBSeikoPrinterService(this);
        }
        return service;
    }

    @Override
    public PrinterReader getPrinterReader() {
        // The cast expects getService() to return the service that executeGetService builds.
        return (LMBSeikoPrinterService) getService();
    }

    private static String getNameFromModel(int modelId){
        return models.containsKey(modelId) ? models.get(modelId) : "Seiko Printer";
    }

    private static int getModelFromName(String modelName){
        for (Map.Entry<Integer, String> integerStringEntry : models.entrySet()) {
            String currModelName = ((Map.Entry<?, ?>) integerStringEntry).getValue().toString();
            // The comparison ignores case, so "rp-d10" matches 295; every name in the table is
            // distinct, so at most one entry can match.
            if(currModelName.toLowerCase().equals(modelName.toLowerCase())){
                return (int) ((Map.Entry<?, ?>) integerStringEntry).getKey();
            }
        }
        return -1;
    }

    public int getModelId(){
        return modelId;
    }

    @Override
    public boolean setUtilisable(){
        return false;
    }

    @Override
    public int getBarcodeHeightStep() {
        return 0;
    }

    @Override
    public int getBarcodeWidthStep() {
        return 0;
    }

    public static class SeikoPrinterUtils extends LMBAbstractTicketPrinter.AbstractPrinterUtils {

        /**
         * Shared by both discovery helpers; each finished search reports its printers here.
         */
        private LMBPrinterUtils.DeviceSearchListener deviceSearchListener;

        /**
         * Set by the helper whose search ends, whether through success, an error or a skip;
         * onFinish waits for both flags.
         */
        private boolean btFinished = false;
        private boolean ipFinished = false;


        @Override
        public void searchDevices(Context context, LMBPrinterUtils.DeviceSearchListener discoverListener) {
            deviceSearchListener = discoverListener;

            // Both searches start back to back, and their results arrive through finishEvent
            // callbacks rather than from these calls.
            SeikoPrinterBluetoothUtils seikoPrinterBluetoothUtils = new SeikoPrinterBluetoothUtils();
            seikoPrinterBluetoothUtils.searchDevices(context);

            SeikoPrinterIPUtils seikoPrinterIPUtils = new SeikoPrinterIPUtils();
            seikoPrinterIPUtils.searchDevices();
        }

        @Override
        public void stopSearchDevices() {
            //UN-IMPLEMENTED
        }

        private void searchFinished(ArrayList<PrinterInfo> printerInfoList){
            List<LMBAbstractTicketPrinter> lmbPrinters = new ArrayList<>();
            if(printerInfoList.size() > 0) {
                for (PrinterInfo printerInfo : printerInfoList) {
                    int modelId = getModelFromName(printerInfo.getPrinterModelName());
                    // Models missing from the table yield -1 and are left out.
                    if (modelId > 0){
                            // A Bluetooth address takes precedence; the IP address is used only
                            // when the Bluetooth address is empty.
                            if (!printerInfo.getBluetoothAddress().isEmpty()) {
                                LMBSeikoTicketPrinter discoveredBTSeiko = new LMBSeikoTicketPrinter(CONNEXION_TYPE.BT, modelId, printerInfo.getBluetoothAddress());
                                lmbPrinters.add(discoveredBTSeiko);
                            } else if (!printerInfo.getIpAddress().isEmpty()) {
                                LMBSeikoTicketPrinter discoveredIpSeiko = new LMBSeikoTicketPrinter(CONNEXION_TYPE.NETWORK, modelId, printerInfo.getIpAddress());
                                lmbPrinters.add(discoveredIpSeiko);
                            }
                    }
                }
                // Printers are reported per search, so Bluetooth results may arrive before or
                // after network ones.
                for (LMBAbstractTicketPrinter lmbPrinter : lmbPrinters) {
                    deviceSearchListener.onDeviceFound(new PrinterToAdd.Basic(lmbPrinter));
                }
            }
            if(btFinished && ipFinished){
                deviceSearchListener.onFinish();
            }
        }

        private class SeikoPrinterBluetoothUtils implements PrinterListener {

            private PrinterManager seikoPrinterManger;

            public void searchDevices(Context context){
                // On an emulator, or with Bluetooth off, the Bluetooth side counts as done at once
                // with no printers.
                if(AndroidUtils.isEmulator() || !Utils.BluetoothUtils.isEnabled()) {
                    btFinished = true;
                    searchFinished(new ArrayList<PrinterInfo>());
                    return;
                }
                seikoPrinterManger = new PrinterManager();
                try {
                    seikoPrinterManger.startDiscoveryPrinter(this, context);
                } catch (PrinterException e) {
                    e.printStackTrace();
                    btFinished = true;
                    searchFinished(new ArrayList<PrinterInfo>());
                }
            }

            @Override
            public void finishEvent(PrinterEvent printerEvent) {
                btFinished = true;
                // Hands over the manager's list of printers found during this discovery.
                searchFinished(seikoPrinterManger.getFoundPrinter());
            }
        }

        private class SeikoPrinterIPUtils implements PrinterListener {

            private PrinterManager seikoPrinterManger;

            public void searchDevices(){
                if(AndroidUtils.isEmulator()){
                    return;
                }
                seikoPrinterManger = new PrinterManager();
                try {
                    System.err.println("Start : " + System.currentTimeMillis());
                    // Starts network discovery through the same SDK with this object as listener;
                    // the outcome arrives in finishEvent.
                    seikoPrinterManger.startDiscoveryPrinter(this, 1, 60001);
                } catch (PrinterException e) {
                    e.printStackTrace();
                    ipFinished = true;
                    searchFinished(new ArrayList<PrinterInfo>());
                }
            }

            @Override
            public void finishEvent(PrinterEvent printerEvent) {
                // Marks the network side done before reporting, so if Bluetooth has already
                // finished, this call also fires onFinish.
                ipFinished = true;
                System.err.println("Stop : " + System.currentTimeMillis());
                searchFinished(seikoPrinterManger.getFoundPrinter());
            }
        }
    }

    public static class LMBSeikoCode128CodeSetB {
        static final String UN = "11";
        static final String DEUX = "12";
        static final String TROIS = "13";
        static final String QUATRE = "14";
        static final String CINQ = "15";
        static final String SIX = "16";
        static final String SEPT = "17";
        static final String HUIT = "18";
        static final String NEUF = "19";
        static final String ZERO = "10";
        static final String START = "68";


        public static String convertToCode128CodeSetB(String str) {
            // Each digit d appends "1" followed by d (0 gives "10"), and any other character is
            // skipped. For example, "407" becomes "68" + "14" + "10" + "17" + "68", that is
            // "6814101768".
            StringBuilder result = new StringBuilder("68");
            for (int i = 0; i < str.length(); i++) {
                switch (String.valueOf(str.charAt(i))) {
                    case "1": {
                        result.append(UN);
                        break;
                    }
                    case "2": {
                        result.append(DEUX);
                        break;
                    }
                    case "3": {
                        result.append(TROIS);
                        break;
                    }
                    case "4": {
                        result.append(QUATRE);
                        break;
                    }
                    case "5": {
                        result.append(CINQ);
                        break;
                    }
                    case "6": {
                        result.append(SIX);
                        break;
                    }
                    case "7": {
                        result.append(SEPT);
                        break;
                    }
                    case "8": {
                        result.append(HUIT);
                        break;
                    }
                    case "9": {
                        result.append(NEUF);
                        break;
                    }
                    case "0": {
                        result.append(ZERO);
                        break;
                    }
                }
            }
            // START holds the same "68" the builder opened with.
            result.append(START);
            return result.toString();
        }
    }
}
