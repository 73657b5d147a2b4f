/*
 * Describes the built-in printer of a PAX terminal. The printer object serves as its own
 * PrinterReader and lazily creates a single raw ESC/POS service. PAXPrinterUtils offers this
 * printer during a device search only when the device manufacturer name contains "PAX".
 */
package fr.zalritia.core.printer.pax.printer;

import android.content.Context;
import android.os.Build;

import fr.zalritia.core.printer.PrinterDisplayParams;
import fr.zalritia.core.printer.PrinterModel;
import fr.zalritia.core.printer.PrinterReader;
import fr.zalritia.core.printer.printerServices.LMBPrinterService;
import fr.zalritia.core.printer.printerServices.LMBRawPrinterService;
import fr.zalritia.core.printer.printers.LMBBasicTicketPrinter;
import fr.zalritia.core.printer.printers.PrinterToAdd;
import fr.zalritia.core.printer.utils.LMBPrinterUtils;

/**
 * Imprimante integree d'un terminal PAX (papier 58 mm), pilotee en ESC/POS a son adresse.
 */
public class LMBPAXTicketPrinter extends LMBBasicTicketPrinter {

    private static final String PRINTER_TYPE_PAX = "PAX";

    private LMBRawPrinterService service;

    public LMBPAXTicketPrinter(String address) {
        super(CONNEXION_TYPE.BUILTIN, DEVICE_MARQUE.PAX, PRINTER_TYPE_PAX);
        this.address = address;
    }

    public LMBPAXTicketPrinter(PrinterModel model) {
        // Whatever connection type the stored model carries, it is forced to BUILTIN before the
        // parent constructor reads it.
        super(DEVICE_MARQUE.PAX, model.setConnexionType(CONNEXION_TYPE.BUILTIN));
    }

    @Override
    public PrinterDisplayParams.PrinterDefautParams getDefautParams() {
        return new PrinterDisplayParams.PAX();
    }

    @Override
    public String getDisplayableTypeName() {
        return PRINTER_TYPE_PAX;
    }

    @Override
    public LMBPrinterService executeGetService() {
        // Created on the first call and reused afterwards, so every caller on this printer shares
        // the same service and its connection state.
        if (service == null) {
            service = new LMBRawPrinterService();
        }
        return service;
    }

    @Override
    public PrinterReader getPrinterReader() {
        return this;
    }

    @Override
    public boolean setUtilisable() {
        return false;
    }

    /** Sur un terminal PAX, propose son imprimante integree. */
    public static class PAXPrinterUtils extends AbstractPrinterUtils {

        @Override
        public void searchDevices(Context context, LMBPrinterUtils.DeviceSearchListener listener) {
            // With no listener nothing happens; otherwise onPreExecute and onFinish are both
            // called, around at most one found device.
            if (listener == null) {
                return;
            }
            listener.onPreExecute();
            // The match ignores case, so a manufacturer such as "pax" qualifies; the printer
            // offered is built on the local address.
            if (Build.MANUFACTURER != null && Build.MANUFACTURER.toUpperCase().contains(PRINTER_TYPE_PAX)) {
                listener.onDeviceFound(new PrinterToAdd.Basic(new LMBPAXTicketPrinter("127.0.0.1")));
            }
            listener.onFinish();
        }

        @Override
        public void stopSearchDevices() {
        }
    }
}
