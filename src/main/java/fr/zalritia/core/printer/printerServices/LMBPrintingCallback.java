package fr.zalritia.core.printer.printerServices;

/**
 * Retour d'une impression (ou d'une ouverture de tiroir) : faite, ou en echec avec son message.
 */
public interface LMBPrintingCallback {

    void onDone();

    void onFailed(String message);

    /** Le delai d'impression est depasse ; l'impression peut encore aboutir ensuite. */
    default void onTimedOut() {
    }
}
