package fr.zalritia.core.printer.pdl;

import android.graphics.Bitmap;
import android.graphics.Color;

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

    /**
     * Image en trame GS v 0 (un bit par point, noir quand le gris est fonce), coupee a maxWidth
     * points.
     */
    public static byte[] rasterImage(Bitmap bitmap, int maxWidth) {
        int width = maxWidth > 0 ? Math.min(bitmap.getWidth(), maxWidth) : bitmap.getWidth();
        int height = bitmap.getHeight();
        int bytesPerRow = (width + 7) / 8;
        byte[] out = new byte[8 + bytesPerRow * height];
        out[0] = 0x1D;
        out[1] = 0x76;
        out[2] = 0x30;
        out[3] = 0;
        out[4] = (byte) (bytesPerRow % 256);
        out[5] = (byte) (bytesPerRow / 256);
        out[6] = (byte) (height % 256);
        out[7] = (byte) (height / 256);
        int[] pixels = new int[bitmap.getWidth()];
        for (int y = 0; y < height; y++) {
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, y, bitmap.getWidth(), 1);
            for (int x = 0; x < width; x++) {
                int p = pixels[x];
                int grey = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000;
                if (Color.alpha(p) > 127 && grey < 127) {
                    out[8 + y * bytesPerRow + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return out;
    }
}
