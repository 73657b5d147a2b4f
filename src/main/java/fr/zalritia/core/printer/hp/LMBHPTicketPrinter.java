package fr.zalritia.core.printer.hp;

import android.content.Context;

import fr.zalritia.core.printer.PrinterDisplayParams;
import fr.zalritia.core.printer.PrinterModel;
import fr.zalritia.core.printer.PrinterReader;
import fr.zalritia.core.printer.printerServices.LMBPrinterService;
import fr.zalritia.core.printer.printerServices.LMBRawPrinterService;
import fr.zalritia.core.printer.printers.LMBBasicTicketPrinter;

/**
 * Imprimante (et tiroir-caisse branche dessus) d'un poste HP, pilotee en ESC/POS a son adresse.
 * Construite depuis un {@link HPCashDrawer}, elle ne sert qu'a ouvrir ce tiroir.
 */
public class LMBHPTicketPrinter extends LMBBasicTicketPrinter {

    private static final String PRINTER_TYPE_HP = "HP";

    private LMBRawPrinterService service;
    private boolean tiroirSeul = false;

    /** Tiroirs-caisse d'un poste HP, avec l'adresse de l'imprimante qui les commande. */
    public enum HPCashDrawer {
        INNER_CASH_DRAWER("127.0.0.1");

        final String address;

        HPCashDrawer(String address) {
            this.address = address;
        }
    }

    public LMBHPTicketPrinter(HPCashDrawer cashDrawer) {
        super(CONNEXION_TYPE.BUILTIN, DEVICE_MARQUE.HP, PRINTER_TYPE_HP);
        this.address = cashDrawer.address;
        this.tiroirSeul = true;
    }

    public LMBHPTicketPrinter(PrinterModel model) {
        super(DEVICE_MARQUE.HP, model);
    }

    @Override
    public boolean isTiroirCaisse() {
        return tiroirSeul || super.isTiroirCaisse();
    }

    @Override
    public PrinterDisplayParams.PrinterDefautParams getDefautParams() {
        return new PrinterDisplayParams.HP();
    }

    @Override
    public String getDisplayableTypeName() {
        return PRINTER_TYPE_HP;
    }

    @Override
    public LMBPrinterService executeGetService() {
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

    /** Le poste HP n'annonce pas ses imprimantes : elles sont ajoutees a la main. */
    public static class HPPrinterUtils extends AbstractPrinterUtils {

        @Override
        public void searchDevices(Context context, fr.zalritia.core.printer.utils.LMBPrinterUtils.DeviceSearchListener listener) {
            if (listener != null) {
                listener.onFinish();
            }
        }

        @Override
        public void stopSearchDevices() {
        }
    }
}
