/*
 * Holds the layout settings of one receipt printer. They are read from a JSON object, and each
 * missing key takes the value from a per-model defaults object. Setters change them, and toJson
 * writes them back under the same keys. Each nested subclass of PrinterDefautParams starts from
 * the base values and overrides only what its model needs, often through papier58. The defaults
 * object is kept so that the Native getters can still report what the model itself supports after
 * the user has changed the style or symbol flags.
 */
package fr.zalritia.core.printer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reglages d'affichage d'une imprimante ticket (colonne display_params) : nombre de caracteres
 * par ligne, largeur en points des images, taille des codes-barres et du logo, lignes avant la
 * coupe, delai (en secondes), styles et symboles (€) imprimables. Une valeur absente du JSON
 * prend celle de la marque ({@link PrinterDefautParams}).
 */
public class PrinterDisplayParams {

    /**
     * JSON keys of the display_params column. toJson writes exactly the keys the constructor
     * reads, so a saved object reads back to the same values.
     */
    private static final String LINE_LENGHT = "line_lenght";
    private static final String TITLE_TEXT_SIZE = "title_text_size";
    private static final String TITLE_WIDTH = "title_width";
    private static final String BARCODE_HEIGHT = "barcode_height";
    private static final String BARCODE_WIDTH = "barcode_width";
    private static final String MAX_LOGO_HEIGHT = "max_logo_height";
    private static final String MAX_LOGO_WIDTH = "max_logo_width";
    private static final String BOTTOM_SPACE = "bottom_space";
    private static final String TIME_OUT = "time_out";
    private static final String STYLE_DISPLAYABLE = "style_displayable";
    private static final String SYMBOL_DISPLAYABLE = "symbol_displayable";

    /**
     * Never null after construction. The other fields are copied out of it once; afterwards it is
     * read only by the two Native getters.
     */
    private final PrinterDefautParams defaut;
    private int lineLenght;
    private int titleTextSize;
    private int titleWidth;
    private int barcodeHeight;
    private int barcodeWidth;
    private int maxLogoHeight;
    private int maxLogoWidth;
    private int bottomSpace;
    private int timeOut;
    private boolean styleDisplayable;
    private boolean symbolDisplayable;

    public PrinterDisplayParams(JSONObject json, PrinterDefautParams defaut) {
        // A null defaults object falls back to BasicPrinterDefautParams, so barcodeWidth defaults
        // to 400 rather than the base value of 2.
        this.defaut = defaut == null ? new BasicPrinterDefautParams() : defaut;
        // A null JSON acts like an empty object, so every field takes its default.
        JSONObject j = json == null ? new JSONObject() : json;
        // A key that is missing or cannot be read as a number takes the default. Example:
        // {"line_lenght":42} with Epson defaults gives 42 here and the default for every other
        // field.
        lineLenght = j.optInt(LINE_LENGHT, this.defaut.lineLenght);
        titleTextSize = j.optInt(TITLE_TEXT_SIZE, this.defaut.titleTextSize);
        titleWidth = j.optInt(TITLE_WIDTH, this.defaut.titleWidth);
        barcodeHeight = j.optInt(BARCODE_HEIGHT, this.defaut.barcodeHeight);
        barcodeWidth = j.optInt(BARCODE_WIDTH, this.defaut.barcodeWidth);
        maxLogoHeight = j.optInt(MAX_LOGO_HEIGHT, this.defaut.maxLogoHeight);
        maxLogoWidth = j.optInt(MAX_LOGO_WIDTH, this.defaut.maxLogoWidth);
        bottomSpace = j.optInt(BOTTOM_SPACE, this.defaut.bottomSpace);
        timeOut = j.optInt(TIME_OUT, this.defaut.timeOut);
        // A missing or unreadable boolean likewise takes the default flag.
        styleDisplayable = j.optBoolean(STYLE_DISPLAYABLE, this.defaut.styleDisplayable);
        symbolDisplayable = j.optBoolean(SYMBOL_DISPLAYABLE, this.defaut.symbolDisplayable);
    }

    public JSONObject toJson() {
        JSONObject out = new JSONObject();
        // The catch only logs; out is returned with whatever keys were put before the failure.
        try {
            out.put(LINE_LENGHT, lineLenght);
            out.put(TITLE_TEXT_SIZE, titleTextSize);
            out.put(TITLE_WIDTH, titleWidth);
            out.put(BARCODE_HEIGHT, barcodeHeight);
            out.put(BARCODE_WIDTH, barcodeWidth);
            out.put(MAX_LOGO_HEIGHT, maxLogoHeight);
            out.put(MAX_LOGO_WIDTH, maxLogoWidth);
            out.put(BOTTOM_SPACE, bottomSpace);
            out.put(TIME_OUT, timeOut);
            out.put(STYLE_DISPLAYABLE, styleDisplayable);
            out.put(SYMBOL_DISPLAYABLE, symbolDisplayable);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return out;
    }

    public int getLineLenght() { return lineLenght; }
    public int getTitleTextSize() { return titleTextSize; }
    public int getTitleWidth() { return titleWidth; }
    public int getBarcodeHeight() { return barcodeHeight; }
    public int getBarcodeWidth() { return barcodeWidth; }
    public int getMaxLogoHeight() { return maxLogoHeight; }
    public int getMaxLogoWidth() { return maxLogoWidth; }
    public int getBottomSpace() { return bottomSpace; }
    public int getTimeOut() { return timeOut; }
    public boolean isStyleDisplayable() { return styleDisplayable; }
    public boolean isSymbolDisplayable() { return symbolDisplayable; }
    /**
     * These report the model's own capability from the defaults and are not affected by
     * setStyleDisplayable or setSymbolDisplayable.
     */
    public boolean isStyleDisplayableNative() { return defaut.styleDisplayable; }
    public boolean isSymbolDisplayableNative() { return defaut.symbolDisplayable; }

    /**
     * Setters change only the in-memory values; the next toJson reflects them.
     */
    public void setLineLenght(int lineLenght) { this.lineLenght = lineLenght; }
    public void setTitleTextSize(int titleTextSize) { this.titleTextSize = titleTextSize; }
    public void setTitleWidth(int titleWidth) { this.titleWidth = titleWidth; }
    public void setBarcodeHeight(int barcodeHeight) { this.barcodeHeight = barcodeHeight; }
    public void setBarcodeWidth(int barcodeWidth) { this.barcodeWidth = barcodeWidth; }
    public void setMaxLogoHeight(int maxLogoHeight) { this.maxLogoHeight = maxLogoHeight; }
    public void setMaxLogoWidth(int maxLogoWidth) { this.maxLogoWidth = maxLogoWidth; }
    public void setBottomSpace(int bottomSpace) { this.bottomSpace = bottomSpace; }
    public void setTimeOut(int timeOut) { this.timeOut = timeOut; }
    public void setStyleDisplayable(boolean styleDisplayable) { this.styleDisplayable = styleDisplayable; }
    public void setSymbolDisplayable(boolean symbolDisplayable) { this.symbolDisplayable = symbolDisplayable; }

    /**
     * Valeurs d'une marque ou d'un modele. barcodeWidth est le module (points par barre) pour les
     * imprimantes qui tracent le code-barre elles-memes, la largeur de l'image sinon.
     */
    public static class PrinterDefautParams {
        /**
         * Base values for every field a subclass does not override: 48 characters per line, a
         * title width of 576 dots and a time-out of 10 seconds.
         */
        protected int lineLenght = 48;
        protected int titleTextSize = 24;
        protected int titleWidth = 576;
        protected int barcodeHeight = 80;
        /**
         * The base value 2 is a module width. Subclasses that draw the barcode as an image replace
         * it with an image width such as 400 or 300.
         */
        protected int barcodeWidth = 2;
        protected int maxLogoHeight = 200;
        protected int maxLogoWidth = 400;
        /**
         * Three lines are fed before the cut unless a subclass lowers it, as Emulator does with 1.
         */
        protected int bottomSpace = 3;
        protected int timeOut = 10;
        protected boolean styleDisplayable = true;
        protected boolean symbolDisplayable = true;

        /** Papier 58 mm : 32 caracteres, 384 points. */
        protected void papier58() {
            // Only these four fields change. Barcode size, logo height, bottomSpace and timeOut
            // keep their base values, which is why Star sets barcodeWidth again after calling it.
            lineLenght = 32;
            titleTextSize = 20;
            titleWidth = 384;
            maxLogoWidth = 300;
        }
    }

    /** Imprimante ESC/POS sur le reseau ou en Bluetooth, 80 mm ; le code-barre est une image. */
    public static class BasicPrinterDefautParams extends PrinterDefautParams {
        public BasicPrinterDefautParams() {
            // The barcode is drawn as an image 400 dots wide; every other field keeps its base
            // value.
            barcodeWidth = 400;
        }
    }

    /** L'emulateur dessine le ticket a l'ecran. */
    public static class Emulator extends PrinterDefautParams {
        /**
         * Gives 40 characters on a 400-dot title width, a smaller title text, an image barcode and
         * a single line before the cut.
         */
        public Emulator() {
            lineLenght = 40;
            titleTextSize = 16;
            titleWidth = 400;
            barcodeWidth = 400;
            bottomSpace = 1;
        }
    }

    public static class Epson extends PrinterDefautParams {
        public Epson(int modelId) {
            // Looks for the enum constant whose model id matches. With no match, name stays empty,
            // none of the branches below apply and the base values remain. If several constants
            // share the id, the last one wins because the loop does not stop.
            String name = "";
            for (fr.zalritia.core.printer.printers.LMBEpsonTicketPrinter.EpsonModels m : fr.zalritia.core.printer.printers.LMBEpsonTicketPrinter.EpsonModels.values()) {
                if (m.getModelId() == modelId) {
                    name = m.name();
                }
            }
            // Names starting with TM_P, and TM_M10, get the 58 mm settings. Names starting with
            // TM_U get 40 characters on 400 dots with styles off. Every other name keeps the base
            // values.
            if (name.startsWith("TM_P") || name.equals("TM_M10")) {
                papier58();
            } else if (name.startsWith("TM_U")) {
                lineLenght = 40;
                titleWidth = 400;
                styleDisplayable = false;
            }
        }
    }

    public static class Star extends PrinterDefautParams {
        public Star(String modelName) {
            // Upper-casing makes the match case-insensitive. A null name becomes empty and keeps
            // the base values with a 400-dot barcode image.
            String m = modelName == null ? "" : modelName.toUpperCase();
            barcodeWidth = 400;
            // Example: "mPOP" becomes "MPOP" and matches, so it gets the 58 mm settings;
            // barcodeWidth is then reset to 300, because papier58 leaves it at 400.
            if (m.contains("MPOP") || m.contains("SM-") || m.contains("MC-PRINT2")) {
                papier58();
                barcodeWidth = 300;
            }
        }
    }

    /** paperSize : largeur du papier en pouces, lue dans le nom (2, 3 ou 4). */
    public static class Bixolon extends PrinterDefautParams {
        public Bixolon(int paperSize) {
            // Example: 2 gives 32 characters on 384 dots; 4 gives 69 characters on 832 dots; 3 or
            // any other value keeps the base 48 characters on 576 dots.
            if (paperSize == 2) {
                papier58();
            } else if (paperSize == 4) {
                lineLenght = 69;
                titleWidth = 832;
            }
        }
    }

    /**
     * Empty constructors, as in SunmiT, SunmiT2, Seiko, XPrinter, Advantech, Aures and HP, keep
     * every base value, including the barcode module of 2.
     */
    public static class SunmiT extends PrinterDefautParams {
        public SunmiT() {
        }
    }

    public static class SunmiT2 extends PrinterDefautParams {
        public SunmiT2() {
        }
    }

    public static class SunmiT2Mini extends PrinterDefautParams {
        public SunmiT2Mini() {
            // The 58 mm settings, which SunmiV, MyPos, Ingenico, AlbertParams, Mirivo and PAX also
            // use.
            papier58();
        }
    }

    public static class SunmiV extends PrinterDefautParams {
        public SunmiV() {
            papier58();
        }
    }

    public static class Seiko extends PrinterDefautParams {
        public Seiko() {
        }
    }

    public static class XPrinter extends PrinterDefautParams {
        public XPrinter() {
        }
    }

    public static class Advantech extends PrinterDefautParams {
        public Advantech() {
        }
    }

    public static class Aures extends PrinterDefautParams {
        public Aures() {
        }
    }

    /** Terminal de paiement avec imprimante 58 mm. */
    public static class MyPos extends PrinterDefautParams {
        public MyPos() {
            papier58();
        }
    }

    public static class Ingenico extends PrinterDefautParams {
        public Ingenico() {
            papier58();
        }
    }

    public static class AlbertParams extends PrinterDefautParams {
        public AlbertParams() {
            papier58();
        }
    }

    public static class Mirivo extends PrinterDefautParams {
        public Mirivo() {
            papier58();
        }
    }

    public static class PAX extends PrinterDefautParams {
        public PAX() {
            papier58();
        }
    }

    public static class HP extends PrinterDefautParams {
        public HP() {
        }
    }
}
