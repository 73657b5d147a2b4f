package fr.zalritia.core.printer.printers.bixolon;

/**
 * Sequences ESC/POS de mise en forme, par numero : 0 remet le mode normal, 1 a 3 choisissent la
 * police A, B ou C, 4 a 6 l'alignement (gauche, centre, droite), 7/8 le gras, 9/10 le souligne,
 * 11/12 l'inversion, 17 a 24 la taille des caracteres (1 a 8 fois, en largeur et en hauteur).
 * 25 a 32 sont comprises dans 17 a 24 et ne rajoutent rien ; un numero inconnu donne "".
 */
public class EscapeSequence {

    private static final char ESC = 0x1B;
    private static final char GS = 0x1D;

    public static String getString(int index) {
        switch (index) {
            case 0:
                return "" + ESC + '!' + (char) 0;
            case 1:
                return "" + ESC + 'M' + (char) 0;
            case 2:
                return "" + ESC + 'M' + (char) 1;
            case 3:
                return "" + ESC + 'M' + (char) 2;
            case 4:
                return "" + ESC + 'a' + (char) 0;
            case 5:
                return "" + ESC + 'a' + (char) 1;
            case 6:
                return "" + ESC + 'a' + (char) 2;
            case 7:
                return "" + ESC + 'E' + (char) 1;
            case 8:
                return "" + ESC + 'E' + (char) 0;
            case 9:
                return "" + ESC + '-' + (char) 1;
            case 10:
                return "" + ESC + '-' + (char) 0;
            case 11:
                return "" + GS + 'B' + (char) 1;
            case 12:
                return "" + GS + 'B' + (char) 0;
            default:
                if (index >= 17 && index <= 24) {
                    int n = index - 17;
                    return "" + GS + '!' + (char) ((n << 4) | n);
                }
                return "";
        }
    }
}
