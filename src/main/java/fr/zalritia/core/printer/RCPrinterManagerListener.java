package fr.zalritia.core.printer;

/**
 * Ecoute un {@link RCSinglePrinterManager} : prevenu quand une impression est demandee sans
 * imprimante active.
 */
public interface RCPrinterManagerListener {

    void onNoPrinterActive();
}
