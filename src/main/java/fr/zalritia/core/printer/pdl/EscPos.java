package fr.zalritia.core.printer.pdl;

/**
 * Commandes ESC/POS (langage des imprimantes ticket) sous forme de chaines, a envoyer avec
 * getBytes() : tous les octets sont ASCII.
 */
public class EscPos {

    private static final char ESC = 0x1B;
    private static final char GS = 0x1D;

    private EscPos() {
    }

    /** ESC @ : initialise l'imprimante. */
    public static String init() {
        return "" + ESC + '@';
    }

    /** ESC R 1 : caracteres nationaux francais. */
    public static String textFrance() {
        return "" + ESC + 'R' + (char) 1;
    }

    /** ESC a n : alignement (0 gauche, 1 centre, 2 droite). */
    public static String textLeft() {
        return "" + ESC + 'a' + (char) 0;
    }

    public static String textCenter() {
        return "" + ESC + 'a' + (char) 1;
    }

    public static String textRight() {
        return "" + ESC + 'a' + (char) 2;
    }

    /** GS V 0 : coupe complete du papier. */
    public static String cutFull() {
        return "" + GS + 'V' + (char) 0;
    }

    /** ESC p 0 t1 t2 : impulsion sur la broche 2 du tiroir-caisse (50 ms on, 500 ms off). */
    public static String openCashier() {
        return "" + ESC + 'p' + (char) 0 + (char) 25 + (char) 125;
    }
}
