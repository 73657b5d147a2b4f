/*
 * Represents the Sunmi T ticket printer with a second screen, printing and reading through the
 * shared Sunmi inner printer service instance. The display goes through the dual-screen displayer
 * instance. The Bluetooth device is supplied to the constructor or resolved lazily on the first
 * getDevice call. Apart from the model and its default display parameters, it behaves like the T2
 * printer.
 */
package fr.zalritia.core.printer.printers.sunmi;

import android.bluetooth.BluetoothDevice;

import fr.zalritia.core.printer.PrinterDisplayParams;
import fr.zalritia.core.printer.PrinterModel;
import fr.zalritia.core.printer.PrinterReader;
import fr.zalritia.core.printer.displayer.LMBDisplayer;
import fr.zalritia.core.printer.displayer.WithDisplayer;
import fr.zalritia.core.printer.displayer.sunmi.LMBSunmiDualScreenDisplayer;
import fr.zalritia.core.printer.printerServices.LMBPrinterService;
import fr.zalritia.core.printer.printerServices.sunmi.LMBSunmiInnerPrinterService;

public class LMBSunmiTTicketPrinter extends LMBSunmiTicketPrinter implements WithDisplayer {

    private LMBSunmiInnerPrinterService service;
    /**
     * Left null by the PrinterModel constructor, until getDevice finds the device.
     */
    private BluetoothDevice device;
    private static final int barcodeWidthStep = 1;
    private static final int barcodeHeightStep = 25;

    public LMBSunmiTTicketPrinter(BluetoothDevice device) {
        // The address goes in as the type string, and the base then sets the address from
        // getDeviceName().
        super(SUNMI_MODELS.T, device.getAddress());
        this.device = device;
    }

    public LMBSunmiTTicketPrinter(PrinterModel printerModel) {
        super(SUNMI_MODELS.T, printerModel);
    }

    @Override
    public boolean setUtilisable() {
        return false;
    }

    @Override
    protected PrinterDisplayParams.PrinterDefautParams getDefautParams() {
        return new PrinterDisplayParams.SunmiT();
    }

    public BluetoothDevice getDevice() {
        // A failed lookup leaves the field null, so each call retries.
        if(device == null){
            device = getSunmiBluetoothDevice();
        }
        return device;
    }

    @Override
    public LMBPrinterService executeGetService() {
        if(service == null){
            // Stored on first use and reused for later calls.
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
    public LMBDisplayer getDisplayer() {
        // Obtained without this printer, unlike the T2 Mini displayer.
        return LMBSunmiDualScreenDisplayer.getInstance();
    }

    @Override
    public PrinterReader getPrinterReader() {
        // Safe cast, since executeGetService only produces the inner printer service.
        return (LMBSunmiInnerPrinterService) getService();
    }
}
