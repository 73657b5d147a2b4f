/*
 * Describes Aures ticket printers reached over Bluetooth or USB, and their discovery. The search
 * first scans paired Bluetooth devices, mapping the name prefix before the first underscore to an
 * AuresModel. It then scans attached USB devices whose product name contains "POS PRINTER",
 * treating them as the ODP444 model. Each match goes to the listener, and onFinish is called once
 * at the end. Each printer lazily creates and keeps a single LMBAuresPrinterService.
 */
package fr.zalritia.core.printer.printers;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;

import fr.zalritia.core.bluetooth.BluetoothUtils;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.printer.PrinterDisplayParams;
import fr.zalritia.core.printer.PrinterModel;
import fr.zalritia.core.printer.PrinterReader;
import fr.zalritia.core.printer.printerServices.LMBAuresPrinterService;
import fr.zalritia.core.printer.printerServices.LMBPrintingCallback;
import fr.zalritia.core.printer.utils.LMBPrinterUtils;
import fr.zalritia.tpe.utils.Utils;

public class LMBAuresTicketPrinter extends LMBAbstractTicketPrinter<LMBAuresPrinterService> {
    private static final String PRINTER_TYPE_AURES = "Aures";
    private LMBAuresPrinterService service;

    /**
     * The device name is the reference passed to the superclass; model and address are set
     * directly, since discovery already knows them.
     */
    public LMBAuresTicketPrinter(CONNEXION_TYPE connection, String model, String address, String deviceName) {
        super(connection, DEVICE_MARQUE.AURES, deviceName);
        this.model = model;
        this.address = address;
    }

    public LMBAuresTicketPrinter(PrinterModel model) {
        super(DEVICE_MARQUE.AURES, model);
    }

    @Override
    protected PrinterDisplayParams.PrinterDefautParams getDefautParams() {
        return new PrinterDisplayParams.Aures();
    }

    @Override
    public String getDisplayableTypeName() {
        return PRINTER_TYPE_AURES;
    }

    /**
     * The service is created on first use and cached in the field, so later calls return the same
     * instance.
     */
    @Override
    protected LMBAuresPrinterService executeGetService() {
        if (service == null) {
            service = new LMBAuresPrinterService(this);
        }
        return service;
    }

    @Override
    public PrinterReader getPrinterReader() {
        return getService();
    }

    @Override
    public void openDrawer(LMBPrintingCallback printingCallback) {
        super.openDrawer(printingCallback);
    }

    @Override
    public int getBarcodeHeightStep() {
        return 25;
    }

    @Override
    public int getBarcodeWidthStep() {
        return 1;
    }

    public enum AuresModel {
        ODP444("");

        private String modelName;

        AuresModel(String s) {
            modelName = s;
        }

        public String getModelName() {
            return modelName;
        }
    }

    public static class AuresPrinterUtils extends AbstractPrinterUtils {

        @Override
        public void searchDevices(Context context, LMBPrinterUtils.DeviceSearchListener listener) {
            Log_Dev.printers.i(getClass(), "searchDevices", "Recherches d'imprimantes aures");
            // Only devices already paired are seen; this search does not discover new Bluetooth
            // devices.
            for (BluetoothDevice device : BluetoothUtils.getPairedDevices()) {
                String idName = device.getName();
                if (idName != null && idName.contains("")) {
                    Log_Dev.printers.d(getClass(), "searchDevices", "Modèle : " + idName);
                    // The prefix before the first underscore must equal an AuresModel constant
                    // name: for "ODP444_A1" it is "ODP444".
                    String model = AuresModel.valueOf(idName.split("_")[0]).getModelName();
                    String address = device.getAddress();
                    listener.onDeviceFound(new PrinterToAdd.Basic(new LMBAuresTicketPrinter(CONNEXION_TYPE.BT, model, address, idName)));
                }
            }
            // USB matches are not mapped by name; every USB match is given the ODP444 model.
            for (UsbDevice device : Utils.USBUtils.getPairedDevices(context)) {
                String idName = device.getProductName();
                if(idName != null && idName.contains("POS PRINTER")){
                    Log_Dev.printers.i(getClass(), "searchDevices", "Modèle : " + idName);
                    String model = AuresModel.ODP444.getModelName();
                    // The numeric USB device id, turned into a string, serves as the address, for
                    // example "1003".
                    String address = String.valueOf(device.getDeviceId());
                    listener.onDeviceFound(new PrinterToAdd.Basic(new LMBAuresTicketPrinter(CONNEXION_TYPE.USB, model, address, idName)));
                }
            }
            listener.onFinish();
        }

        @Override
        public void stopSearchDevices() {

        }
    }
}
