package fr.zalritia.core.printer.printerServices.epson;

import com.epson.epos2.printer.HybridPrinter;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.printer.CheckControlCallback;
import fr.zalritia.core.printer.printers.LMBAbstractTicketPrinter;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Impression du montant d'un cheque sur une imprimante hybride Epson, dans un fil a part lance
 * des la construction : connexion, impression a la date du jour, ejection, fermeture.
 */
public class EpsonCheckPrintAsync extends Thread {

    private final EpsonCheckControl checkControl;
    private final BigDecimal amount;
    private final CheckControlCallback callback;

    public EpsonCheckPrintAsync(String address, HybridPrinter hybridPrinter, BigDecimal amount, CheckControlCallback callback) {
        this.callback = callback;
        this.amount = amount;
        this.checkControl = new EpsonCheckControl(address, hybridPrinter, callback);
        start();
    }

    @Override
    public void run() {
        callback.onStart();
        LMBAbstractTicketPrinter.Result result = checkControl.connect(false);
        if (result.isSuccess()) {
            result = checkControl.print(amount, "", "", new Date(), null);
            checkControl.eject();
        }
        checkControl.close();
        if (!result.isSuccess()) {
            callback.onMessage(result.getMessage(CommonsCore.getContext()));
        }
        callback.onEnd(result.isSuccess());
    }
}
