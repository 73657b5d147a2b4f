package fr.zalritia.core.printer.displayer;

/**
 * Une imprimante qui pilote un afficheur client branche sur elle.
 */
public interface WithDisplayer {

    boolean haveDisplayer();

    void addDisplayer();

    void removeDisplayer();

    LMBDisplayer getDisplayer();
}
