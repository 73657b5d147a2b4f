/*
 * Represents the built-in AEVI/Albert ticket printer and its discovery. Discovery runs
 * SearchAlbertDeviceTask on the shared printer pool. The task subscribes to the printer settings
 * published by AlbertPrinterService and turns each setting whose id mentions "albert" into a
 * printer. Printers serialize to JSON and compare to settings by display name. They cannot be
 * deleted, have no drawer and report zero barcode steps.
 */
package fr.zalritia.core.printer.printers;

import android.content.Context;
import android.os.AsyncTask;

import fr.zalritia.core.printer.PrinterDisplayParams;
import fr.zalritia.core.printer.PrinterModel;
import fr.zalritia.core.printer.PrinterReader;
import fr.zalritia.core.printer.printerServices.Albert.AlbertPrinterService;
import fr.zalritia.core.printer.printerServices.Albert.JsonConverter;
import fr.zalritia.core.printer.printerServices.Albert.Jsonable;
import fr.zalritia.core.printer.printerServices.Albert.PrinterSettings;
import fr.zalritia.core.printer.printerServices.LMBPrinterService;
import fr.zalritia.core.printer.utils.LMBPrinterUtils;

import java.lang.ref.WeakReference;

public class LMBAlbertTicketPrinter extends LMBAbstractTicketPrinter implements Jsonable {

    public LMBAlbertTicketPrinter(PrinterModel model) {
        super(DEVICE_MARQUE.AEVI, model.setConnexionType(CONNEXION_TYPE.BUILTIN));
    }

    @Override
    protected PrinterDisplayParams.PrinterDefautParams getDefautParams() {
        return new PrinterDisplayParams.AlbertParams();
    }

    @Override
    public String toJson() {
        return JsonConverter.serialize(this);
    }

    /**
     * Returns the parsed settings, not a printer; pass them to the PrinterSettings constructor to
     * get one.
     */
    public static PrinterSettings fromJson(String json) {
        return JsonConverter.deserialize(json, PrinterSettings.class);
    }

    public LMBAlbertTicketPrinter(PrinterSettings printerSettings) {
        // The printer id from the settings becomes the reference, and the connection is always
        // BUILTIN.
        super(CONNEXION_TYPE.BUILTIN, DEVICE_MARQUE.AEVI, printerSettings.getPrinterId());
    }

    /**
     * Matches on display name only, so two settings with equal names count as the same printer;
     * null settings give false.
     */
    public boolean isSameAs(PrinterSettings printerSettings) {
        return printerSettings != null && printerSettings.getDisplayName().equals(getDisplayableName());
    }

    @Override
    public String getDisplayableTypeName() {
        return getDisplayableName();
    }

    /**
     * Unlike the other printers, this method keeps no service field and builds a new
     * AlbertPrinterService on every call.
     */
    @Override
    public LMBPrinterService executeGetService() {
        return new AlbertPrinterService(this);
    }

    @Override
    public PrinterReader getPrinterReader() {
        return (AlbertPrinterService) getService();
    }

    public static void getPrinter(Context context, LMBPrinterUtils.DeviceSearchListener searchListener) {
        DEVICE_MARQUE.AEVI.searchDevices(context, searchListener);
    }

    @Override
    public boolean AcceptsDrawer() {
        return false;
    }

    @Override
    public boolean setUtilisable() {
        return false;
    }

    @Override
    public boolean isDeletable() {
        return false;
    }

    public static class AlbertPrinterUtils extends AbstractPrinterUtils {

        @Override
        public void searchDevices(Context context, LMBPrinterUtils.DeviceSearchListener listener) {
            // Runs on LMBPrinterUtils.PRINTER_POOL instead of the default serial executor, so it
            // does not wait behind other AsyncTasks.
            new SearchAlbertDeviceTask(context, listener).executeOnExecutor(LMBPrinterUtils.PRINTER_POOL);
        }

        @Override
        public void stopSearchDevices() {

        }

    }

    @Override
    public int getBarcodeHeightStep() {
        return 0;
    }

    @Override
    public int getBarcodeWidthStep() {
        return 0;
    }

    public static class SearchAlbertDeviceTask extends AsyncTask<Void, Void, Void> {

        private LMBPrinterUtils.DeviceSearchListener listener;
        /**
         * The context is held weakly so a pending search does not keep it alive; get() can return
         * null once it has been collected.
         */
        WeakReference<Context> weakReference;

        public SearchAlbertDeviceTask(Context context, LMBPrinterUtils.DeviceSearchListener listener) {
            this.weakReference = new WeakReference<>(context);
            this.listener = listener;
        }

        @Override
        protected void onPreExecute() {
            if(listener != null){
                listener.onPreExecute();
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The results arrive through the onDone callback, so doInBackground returns right
            // after subscribing, and onFinish fires only after all settings have been delivered.
            AlbertPrinterService.subscribeToPrinterSettings(weakReference.get(), new AlbertPrinterService.GetAlbertPrinters() {
                @Override
                public void onDone(PrinterSettings[] settings) {
                    for (PrinterSettings setting : settings) {
                        // The match ignores case, so ids such as "ALBERT_1" or "albert-main" are
                        // both kept.
                        if(setting.getPrinterId().toLowerCase().contains("albert")){
                            listener.onDeviceFound(new PrinterToAdd.Basic(new LMBAlbertTicketPrinter(setting)));
                        }
                    }
                    listener.onFinish();
                }
            });
            return null;
        }
    }

}
