package fr.zalritia.core.printer;

import android.graphics.Bitmap;

import fr.zalritia.core.printer.printers.LMBAbstractTicketPrinter;
import fr.zalritia.core.printer.wrappers.JsonWrapper;

import java.util.List;

/**
 * Ce qui recoit les commandes d'impression lues par {@link JsonWrapperReader} : une imprimante,
 * son service, un apercu ou un lecteur de liasse (cheque).
 */
public interface PrinterReader {

    /** Appele avant la premiere commande d'une file d'impression. */
    default void instanciateForPrint() {
    }

    /** Appele apres la derniere commande d'une file d'impression. */
    default void endForPrint() {
    }

    /** Nombre de caracteres d'une ligne. */
    int getLineLenght();

    int getReaderTitleTextSize();

    int getReaderTitleWidth();

    /** Lignes a avancer avant la coupe. */
    int getBottomSpace();

    void setAlignement(JsonWrapperReader.TextAlign align);

    void printLine(String text, JsonWrapperReader.TextAlign align, List<JsonWrapper.TextStyle> styles);

    void printBitmap(Bitmap bitmap);

    void addBarcode(String barcode);

    void jump(int lines);

    void addCut();

    /** Lecteur qui garde ce qu'il recoit pour l'imprimer en une fois sur une liasse. */
    interface LiasseReader extends PrinterReader {
        LMBAbstractTicketPrinter.Result execute();
    }
}
