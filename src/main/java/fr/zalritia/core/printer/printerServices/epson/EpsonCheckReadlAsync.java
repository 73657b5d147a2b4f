package fr.zalritia.core.printer.printerServices.epson;

import android.content.Context;

import com.epson.epos2.printer.HybridPrinter;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.printer.CheckControlCallback;
import fr.zalritia.core.printer.printerServices.LMBPrinterService;
import fr.zalritia.core.printer.printers.LMBAbstractTicketPrinter;

/**
 * Lecture de la ligne magnetique (MICR) d'un cheque sur une imprimante hybride Epson, dans un
 * fil a part lance des la construction : connexion, lecture, ejection, fermeture. La ligne lue
 * part par onMICRRead, le resultat par onEnd.
 */
public class EpsonCheckReadlAsync extends Thread {

    private final EpsonCheckControl checkControl;
    private final CheckControlCallback callback;

    public EpsonCheckReadlAsync(String address, HybridPrinter hybridPrinter, CheckControlCallback callback) {
        this.callback = callback;
        this.checkControl = new EpsonCheckControl(address, hybridPrinter, callback);
        start();
    }

    @Override
    public void run() {
        callback.onStart();
        final Context context = CommonsCore.getContext();
        LMBAbstractTicketPrinter.Result result = checkControl.connect(false);
        if (result.isSuccess()) {
            final LMBAbstractTicketPrinter.Result[] readResult = {result};
            checkControl.read(new LMBPrinterService.IReadCheck() {
                @Override
                public void onRead(String micr) {
                    callback.onMICRRead(micr);
                }

                @Override
                public void onEnd(LMBAbstractTicketPrinter.Result resultat) {
                    readResult[0] = resultat;
                }
            });
            result = readResult[0];
            checkControl.eject();
        }
        checkControl.close();
        if (!result.isSuccess()) {
            callback.onMessage(result.getMessage(context));
        }
        callback.onEnd(result.isSuccess());
    }
}
