package fr.zalritia.core.printer.utils;

/**
 * Commandes ESC/POS brutes envoyees en tete de ticket.
 */
public class PrinterCommands {

    /** ESC @ : remet l'imprimante dans son etat initial. */
    public static final byte[] RESET_CONFIG = {0x1B, 0x40};

    /** ESC R 1 : jeu de caracteres international France. */
    public static final byte[] SET_INTER_FRANCE = {0x1B, 0x52, 0x01};
}
