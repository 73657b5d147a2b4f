/*
 * Represents the Sunmi T2 Mini ticket printer with its customer display. Printing and reading go
 * through the shared Sunmi inner printer service instance. The display comes from a T2 Mini
 * displayer bound to this printer. The Bluetooth device is either given at construction or found
 * on first demand.
 */
package fr.zalritia.core.printer.printers.sunmi;

import android.bluetooth.BluetoothDevice;

import fr.zalritia.core.printer.PrinterDisplayParams;
import fr.zalritia.core.printer.PrinterModel;
import fr.zalritia.core.printer.PrinterReader;
import fr.zalritia.core.printer.displayer.LMBDisplayer;
import fr.zalritia.core.printer.displayer.WithDisplayer;
import fr.zalritia.core.printer.displayer.sunmi.LMBSunmiT2miniDisplayer;
import fr.zalritia.core.printer.printerServices.LMBPrinterService;
import fr.zalritia.core.printer.printerServices.sunmi.LMBSunmiInnerPrinterService;

public class LMBSunmiT2MiniTicketPrinter extends LMBSunmiTicketPrinter implements WithDisplayer {

    private LMBSunmiInnerPrinterService service;
    /**
     * Null when built from a PrinterModel. getDevice fills it and caches it.
     */
    private BluetoothDevice device;
    private static final int barcodeWidthStep = 1;
    private static final int barcodeHeightStep = 25;

    public LMBSunmiT2MiniTicketPrinter(BluetoothDevice device) {
        // The device address is passed as the type string; the base constructor then sets the
        // address from getDeviceName().
        super(SUNMI_MODELS.T2Mini, device.getAddress());
        this.device = device;
    }

    public LMBSunmiT2MiniTicketPrinter(PrinterModel printerModel) {
        super(SUNMI_MODELS.T2Mini, printerModel);
    }

    @Override
    public LMBDisplayer getDisplayer() {
        // Unlike the T and T2, the displayer instance is obtained with this printer.
        return LMBSunmiT2miniDisplayer.getInstance(this);
    }

    @Override
    public boolean setUtilisable() {
        return false;
    }

    @Override
    protected PrinterDisplayParams.PrinterDefautParams getDefautParams() {
        return new PrinterDisplayParams.SunmiT2Mini();
    }

    @Override
    public LMBPrinterService executeGetService() {
        if(service == null){
            // Keeps the shared service instance on first use and returns it afterwards.
            service = LMBSunmiInnerPrinterService.getInstance();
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
        // The cast holds because executeGetService only yields the inner printer service.
        return (LMBSunmiInnerPrinterService) getService();
    }

    public BluetoothDevice getDevice() {
        // Lookup runs again on each call while it keeps returning null.
        if(device == null){
            device = getSunmiBluetoothDevice();
        }
        return device;
    }
}
