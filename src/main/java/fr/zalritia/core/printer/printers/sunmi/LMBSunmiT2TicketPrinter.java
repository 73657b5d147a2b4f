/*
 * Represents the Sunmi T2 ticket printer with a second screen. It shares the Sunmi inner printer
 * service instance for printing and reading. It uses the dual-screen displayer, which is obtained
 * without a printer argument. The Bluetooth device is either passed in or looked up lazily through
 * the fixed inner printer address.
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

public class LMBSunmiT2TicketPrinter extends LMBSunmiTicketPrinter implements WithDisplayer {

    private LMBSunmiInnerPrinterService service;
    /**
     * Null after the PrinterModel constructor, until getDevice resolves it.
     */
    private BluetoothDevice device;
    private static final int barcodeWidthStep = 1;
    private static final int barcodeHeightStep = 25;

    public LMBSunmiT2TicketPrinter(BluetoothDevice device) {
        // The address goes in as the type string; the base then replaces the address with
        // getDeviceName().
        super(SUNMI_MODELS.T2, device.getAddress());
        this.device = device;
    }

    public LMBSunmiT2TicketPrinter(PrinterModel printerModel) {
        super(SUNMI_MODELS.T2, printerModel);
    }

    @Override
    public boolean setUtilisable() {
        return false;
    }

    @Override
    protected PrinterDisplayParams.PrinterDefautParams getDefautParams() {
        return new PrinterDisplayParams.SunmiT2();
    }

    public BluetoothDevice getDevice() {
        // When the lookup fails, null is returned and the lookup is tried again on the next call.
        if(device == null){
            device = getSunmiBluetoothDevice();
        }
        return device;
    }

    @Override
    public LMBPrinterService executeGetService() {
        if(service == null){
            // Caches the shared instance in this printer on the first call.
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
        // The dual-screen displayer is a shared instance, not tied to this printer.
        return LMBSunmiDualScreenDisplayer.getInstance();
    }

    @Override
    public PrinterReader getPrinterReader() {
        // The cast holds because executeGetService only returns the inner printer service.
        return (LMBSunmiInnerPrinterService) getService();
    }
}
