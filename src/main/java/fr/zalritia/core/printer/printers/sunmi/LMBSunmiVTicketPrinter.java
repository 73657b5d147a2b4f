/*
 * Represents the Sunmi V1 inner printer, using a USB connexion type and the shared Sunmi inner
 * printer service. Unlike the T models, it has no displayer and no Bluetooth device. It does not
 * cache the service; it fetches the instance on each call.
 */
package fr.zalritia.core.printer.printers.sunmi;

import fr.zalritia.core.printer.PrinterDisplayParams;
import fr.zalritia.core.printer.PrinterModel;
import fr.zalritia.core.printer.PrinterReader;
import fr.zalritia.core.printer.printerServices.LMBPrinterService;
import fr.zalritia.core.printer.printerServices.sunmi.LMBSunmiInnerPrinterService;

public class LMBSunmiVTicketPrinter extends LMBSunmiTicketPrinter {

    private static final int barcodeWidthStep = 1;
    private static final int barcodeHeightStep = 25;

    public LMBSunmiVTicketPrinter() {
        // "Sunmi" goes in as the type string; the base then sets the address from getDeviceName().
        super(SUNMI_MODELS.V1, "Sunmi");
    }

    public LMBSunmiVTicketPrinter(PrinterModel printerModel) {
        super(SUNMI_MODELS.V1, printerModel);
    }

    @Override
    protected PrinterDisplayParams.PrinterDefautParams getDefautParams() {
        return new PrinterDisplayParams.SunmiV();
    }

    @Override
    public LMBPrinterService executeGetService() {
        // Not stored in a field. Every call asks getInstance, so the result is whatever that
        // method returns at the time.
        return  LMBSunmiInnerPrinterService.getInstance();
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
        // The cast matches executeGetService, which only returns the inner printer service.
        return (LMBSunmiInnerPrinterService) getService();
    }

    @Override
    public boolean setUtilisable() {
        return false;
    }

}
