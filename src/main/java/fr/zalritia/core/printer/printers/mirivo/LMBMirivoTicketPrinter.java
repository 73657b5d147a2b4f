/*
 * Represents a Mirivo ticket printer reached over Bluetooth, and finds Mirivo printers among the
 * paired devices. A printer rebuilt from a saved BT PrinterModel looks up the paired device at its
 * stored address and builds a connector for it. A printer found by a search receives its connector
 * when it is created. Only one search task is tracked, in a static field: stopSearchDevices
 * cancels and clears it, and MirivoPrinterUtils calls stopSearchDevices before starting a new
 * search. The connector kind, LE or SPP, follows the type the device reports.
 */
package fr.zalritia.core.printer.printers.mirivo;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import fr.zalritia.core.AndroidUtils;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.ThreadPoolsManager;
import fr.zalritia.core.bluetooth.BluetoothUtils;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.printer.PrinterDisplayParams;
import fr.zalritia.core.printer.PrinterModel;
import fr.zalritia.core.printer.PrinterReader;
import fr.zalritia.core.printer.printerServices.mirivo.LMBMirivoPrinterService;
import fr.zalritia.core.printer.printerServices.mirivo.connectivity.AbstractConnector;
import fr.zalritia.core.printer.printerServices.mirivo.connectivity.BluetoothLeConnector;
import fr.zalritia.core.printer.printerServices.mirivo.connectivity.BluetoothSppConnector;
import fr.zalritia.core.printer.printers.LMBAbstractTicketPrinter;
import fr.zalritia.core.printer.printers.LMBEpsonTicketPrinter;
import fr.zalritia.core.printer.printers.PrinterToAdd;
import fr.zalritia.core.printer.utils.LMBPrinterUtils;
import fr.zalritia.core.task.RCAsyncTask;
import fr.zalritia.tpe.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class LMBMirivoTicketPrinter extends LMBAbstractTicketPrinter<LMBMirivoPrinterService> {

    private static final String PRINTER_TYPE_MIRIVO = "MIRIVO";

    /**
     * Stays null for non-BT models, or when no paired device matches the address, because
     * generateAbstractConnector returns null for a null device.
     */
    private AbstractConnector abstractConnector;
    private LMBMirivoPrinterService service;
    /**
     * Static, so all instances share one tracked search; starting a new search replaces this
     * reference.
     */
    private static SearchMirivoDeviceTask searchMirivoDeviceTask;
    /**
     * Returned by getBarcodeWidthStep: 0 here, while the Sunmi printers use 1.
     */
    private static final int barcodeWidthStep = 0;
    private static final int barcodeHeightStep = 25;

    public LMBMirivoTicketPrinter(CONNEXION_TYPE connexionType, String type, String address, AbstractConnector abstractConnector) {
        super(connexionType, DEVICE_MARQUE.MIRIVO, type);
        // address is an inherited field that this constructor sets itself; the found device's
        // address goes here, and its name becomes the type.
        this.address = address;
        this.abstractConnector = abstractConnector;
    }

    public LMBMirivoTicketPrinter(PrinterModel printerModel){
        super(DEVICE_MARQUE.MIRIVO, printerModel);
        // Only BT models get a connector. The inherited address is read here, after super(...) has
        // run.
        if(CONNEXION_TYPE.BT.equals(printerModel.getConnexionType())) {
            abstractConnector = generateAbstractConnector(CommonsCore.getContext(), BluetoothUtils.getPairedDeviceByAddress(address));
        }
    }
    @Override
    protected PrinterDisplayParams.PrinterDefautParams getDefautParams() {
        return new PrinterDisplayParams.Mirivo();
    }

    @Override
    public String getDisplayableTypeName() {
        return PRINTER_TYPE_MIRIVO;
    }

    @Override
    protected LMBMirivoPrinterService executeGetService() {
        // Created on the first call and then reused, so each printer keeps one service, built with
        // this printer.
        if(service == null){
            service = new LMBMirivoPrinterService(this);
        }
        return service;
    }

    @Override
    public int getBarcodeWidthStep() {
        return barcodeWidthStep;
    }

    @Override
    public int getBarcodeHeightStep() {
        return barcodeHeightStep;
    }

    @Override
    public PrinterReader getPrinterReader() {
        // The Mirivo service also serves as the PrinterReader, so reads go through the same lazily
        // created service as printing.
        return getService();
    }

    public AbstractConnector getAbstractConnector() {
        return abstractConnector;
    }

    public static class MirivoPrinterUtils extends AbstractPrinterUtils {

        @Override
        public void searchDevices(Context context, LMBPrinterUtils.DeviceSearchListener listener) {
            try {
                // Cancelling first keeps at most one task able to call back a listener.
                LMBMirivoTicketPrinter.stopSearchDevices();
                LMBMirivoTicketPrinter.searchDevices(context, listener);
            }
            catch (UnsatisfiedLinkError e){
                e.printStackTrace();
            }
        }

        /**
         * Does nothing. A running Mirivo search is only cancelled by the static
         * stopSearchDevices().
         */
        @Override
        public void stopSearchDevices() {
        }
    }


    /**
     * Overwrites the static task without cancelling the old one. Call stopSearchDevices() first,
     * as MirivoPrinterUtils does.
     */
    public static void searchDevices(Context context, LMBPrinterUtils.DeviceSearchListener listener){
        searchMirivoDeviceTask = new SearchMirivoDeviceTask(context, listener);
        // Runs on the shared SAFE_THREAD_POOL_EXECUTOR, not on the caller's thread.
        searchMirivoDeviceTask.executeOnExecutor(ThreadPoolsManager.SAFE_THREAD_POOL_EXECUTOR);
    }

    /**
     * Lists paired Bluetooth devices whose name contains "dpp" in any letter case, for example
     * "MyDPP-1". Each one becomes a Mirivo printer.
     */
    public static class SearchMirivoDeviceTask extends RCAsyncTask{

        /**
         * Set to null by cancel(), so every callback checks it first.
         */
        private LMBPrinterUtils.DeviceSearchListener listener;
        /**
         * Filled in doInBackground and read back in onPostExecute, which uses this field rather
         * than the task result.
         */
        private List<PrinterToAdd> printers = new ArrayList<>();
        /**
         * Holds the context weakly. If it has been collected, get() returns null and the connector
         * is built with a null context.
         */
        private WeakReference<Context> weakReference;

        public SearchMirivoDeviceTask(Context context, LMBPrinterUtils.DeviceSearchListener listener) {
            super("Recherche device Mirivo");
            this.weakReference = new WeakReference<>(context);
            this.listener = listener;
        }

        @Override
        protected void onPreExecute() {
            if(listener != null) {
                listener.onPreExecute();
            }
        }

        @Override
        protected List<PrinterToAdd> doInBackground(Object[] objects) {
            // On an emulator the list stays empty, so onPostExecute reports no devices and only
            // calls onFinish.
            if(AndroidUtils.isEmulator()){
                return null;
            }
            Log_Dev.printers.i(SearchMirivoDeviceTask.class, "doInBackground", "");
            // With Bluetooth off, nothing is added and the listener again gets only onFinish.
            if(Utils.BluetoothUtils.isEnabled()) {
                List<BluetoothDevice> pairedDevices = BluetoothUtils.getPairedDevices();
                for (BluetoothDevice device : pairedDevices) {
                    String name = device.getName();
                    // Devices with a null name are skipped before matching.
                    if (name != null && name.toLowerCase().contains("dpp")) {
                        AbstractConnector abstractConnector = generateAbstractConnector(weakReference.get(), device);
                        String address = device.getAddress();
                        fr.zalritia.core.printer.printers.PrinterToAdd printerToAdd = new fr.zalritia.core.printer.printers.PrinterToAdd.Basic(
                                new LMBMirivoTicketPrinter(CONNEXION_TYPE.BT, name, address, abstractConnector));
                        printers.add(printerToAdd);
                    }
                }
            }
            return printers;
        }

        @Override
        protected void onPostExecute(Object o) {
            Log_Dev.printers.i(LMBEpsonTicketPrinter.SearchEpsonDeviceTask.class, "onPostExecute", (printers!=null?String.valueOf(printers.size()):"0"));
            // Each found printer is reported in the order the paired list gave it, and onFinish
            // comes after all of them.
            if(printers != null){
                for(fr.zalritia.core.printer.printers.PrinterToAdd printerToAdd : printers){
                    if(listener!= null) {
                        listener.onDeviceFound(printerToAdd);
                    }
                }
            }
            if(listener != null) {
                listener.onFinish();
            }
        }

        public void cancel() {
            // The listener is cleared before cancelling, so a callback that still runs finds null
            // and reports nothing.
            listener = null;
            super.cancel(true);
        }
    }


    private static AbstractConnector generateAbstractConnector(Context context, BluetoothDevice device){
        if(device != null) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // Only DEVICE_TYPE_LE gets the LE connector. Classic, dual-mode and unknown devices
            // all fall to the SPP connector.
            return device.getType() == BluetoothDevice.DEVICE_TYPE_LE ? new BluetoothLeConnector(context, adapter, device) : new BluetoothSppConnector(context, adapter, device);
        }
        return null;
    }

    public static void stopSearchDevices(){
        // Does nothing when no search is tracked; otherwise it cancels the task and forgets it, so
        // a later search starts fresh.
        if(searchMirivoDeviceTask != null){
            searchMirivoDeviceTask.cancel();
            searchMirivoDeviceTask = null;
        }
        AndroidUtils.isEmulator();
    }

}
