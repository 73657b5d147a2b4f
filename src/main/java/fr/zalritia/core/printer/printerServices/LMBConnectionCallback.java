package fr.zalritia.core.printer.printerServices;

/**
 * Retour d'une connexion a une imprimante ou un afficheur.
 */
public interface LMBConnectionCallback {

    void onConnected();

    void onAlreadyConnected();

    void onDisconnected(Exception e);

    /** Deconnexion sans exception connue. */
    default void onDisconnected() {
        onDisconnected(null);
    }
}
