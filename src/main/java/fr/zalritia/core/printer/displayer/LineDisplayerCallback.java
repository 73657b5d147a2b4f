package fr.zalritia.core.printer.displayer;

/**
 * Retour d'un affichage sur un afficheur client.
 */
public interface LineDisplayerCallback {

    void onFailed();

    void onSuccess();
}
