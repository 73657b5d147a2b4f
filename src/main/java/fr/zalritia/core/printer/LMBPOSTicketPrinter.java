/*
 * Base for ticket printers that format text with escape sequences: getStrWithOptions turns an
 * alignment bitmask, an attribute bitmask and a character-group number into the prefix string
 * placed before printed text. The constructors only pass their arguments to
 * LMBAbstractTicketPrinter.
 */
package fr.zalritia.core.printer;

import fr.zalritia.core.printer.printerServices.LMBPrinterService;
import fr.zalritia.core.printer.printers.LMBAbstractTicketPrinter;
import fr.zalritia.core.printer.printers.bixolon.EscapeSequence;

public abstract class LMBPOSTicketPrinter<T extends LMBPrinterService> extends LMBAbstractTicketPrinter<T>{

    /**
     * Single-bit alignment flags: CENTER is 2 (bit 1), between LEFT (1) and RIGHT (4), so each
     * value selects its own bit.
     */
    public static int ALIGNMENT_CENTER = 2;
    public static int ALIGNMENT_LEFT = 1 << 0;
    public static int ALIGNMENT_RIGHT = 1 << 2;

    /**
     * Attribute bits can be OR-ed together; NORMAL (0) adds no sequence.
     */
    public static int ATTRIBUTE_NORMAL = 0;
    public static int ATTRIBUTE_FONT_A = 1 << 0;
    public static int ATTRIBUTE_FONT_B = 1 << 1;
    public static int ATTRIBUTE_FONT_C = 1 << 2;
    public static int ATTRIBUTE_BOLD = 1 << 3;
    public static int ATTRIBUTE_UNDERLINE = 1 << 4;
    public static int ATTRIBUTE_REVERSE = 1 << 5;

    public LMBPOSTicketPrinter(CONNEXION_TYPE connexionType, DEVICE_MARQUE marque, String modele) {
        super(connexionType, marque, modele);
    }

    public LMBPOSTicketPrinter(DEVICE_MARQUE marque, PrinterModel model) {
        super(marque, model);
    }

    /**
     * Sequences are appended in a fixed order: index 0 first, then one per set alignment bit, then
     * one per set attribute bit, then a pair for the character group. Example: ALIGNMENT_CENTER,
     * ATTRIBUTE_BOLD | ATTRIBUTE_UNDERLINE (8 + 16 = 24) and group 3 give indices 0, 5, 7, 9, 19,
     * 27.
     */
    protected String getStrWithOptions(int Alignment, int Attribute, int charGroupe) {
        String result = "";

        result += EscapeSequence.getString(0);

        //Alignement
        if((Alignment & ALIGNMENT_LEFT) == ALIGNMENT_LEFT) {
            result += EscapeSequence.getString(4);
        }
        if((Alignment & ALIGNMENT_CENTER) == ALIGNMENT_CENTER) {
            result += EscapeSequence.getString(5);
        }
        if((Alignment & ALIGNMENT_RIGHT) == ALIGNMENT_RIGHT) {
            result += EscapeSequence.getString(6);
        }

        //Style et attributs cumulables
        if((Attribute & ATTRIBUTE_FONT_A) == ATTRIBUTE_FONT_A) {
            result += EscapeSequence.getString(1);
        }
        if((Attribute & ATTRIBUTE_FONT_B) == ATTRIBUTE_FONT_B) {
            result += EscapeSequence.getString(2);
        }
        if((Attribute & ATTRIBUTE_FONT_C) == ATTRIBUTE_FONT_C) {
            result += EscapeSequence.getString(3);
        }
        if((Attribute & ATTRIBUTE_BOLD) == ATTRIBUTE_BOLD) {
            result += EscapeSequence.getString(7);
        }
        if((Attribute & ATTRIBUTE_UNDERLINE) == ATTRIBUTE_UNDERLINE) {
            result += EscapeSequence.getString(9);
        }
        if((Attribute & ATTRIBUTE_REVERSE) == ATTRIBUTE_REVERSE) {
            result += EscapeSequence.getString(11);
        }

        //Groupe de caracteres (font)
        switch (charGroupe) {

            case 1:
                result += EscapeSequence.getString(17);
                result += EscapeSequence.getString(25);
                break;

            case 2:
                result += EscapeSequence.getString(18);
                result += EscapeSequence.getString(26);
                break;

            case 3:
                result += EscapeSequence.getString(19);
                result += EscapeSequence.getString(27);
                break;

            case 4:
                result += EscapeSequence.getString(20);
                result += EscapeSequence.getString(28);
                break;

            case 5:
                result += EscapeSequence.getString(21);
                result += EscapeSequence.getString(29);
                break;

            case 6:
                result += EscapeSequence.getString(22);
                result += EscapeSequence.getString(30);
                break;

            case 7:
                result += EscapeSequence.getString(23);
                result += EscapeSequence.getString(31);
                break;

            case 8:
                result += EscapeSequence.getString(24);
                result += EscapeSequence.getString(32);
                break;

            default:
                result += EscapeSequence.getString(17);
                result += EscapeSequence.getString(25);
                break;
        }

        return result;
    }


}
