package fr.zalritia.core.printer.printerServices;

/**
 * Retour d'une deconnexion d'une imprimante.
 */
public interface LMBDisconnectionCallback {

    void onDisconnected(Exception e);

    void onDiconnectionFailed();

    /** Deconnexion sans exception connue. */
    default void onDisconnected() {
        onDisconnected(null);
    }
}
