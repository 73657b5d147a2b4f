package fr.zalritia.core.printer;

/**
 * Retour d'une demande d'ouverture du tiroir-caisse ({@link DrawerManager}).
 */
public interface DrawerCallback {

    void onOpenSuccessed();

    /** Aucune imprimante n'est la pour ouvrir le tiroir. */
    void onNoPrinter();
}
