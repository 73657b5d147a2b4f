/*
 * Replays a JSON array of print instructions onto a PrinterReader. The queue entry point copies
 * the wrapper queue and wraps the reading of every wrapper's array between instanciateForPrint and
 * endForPrint. It then fires its callback once. Each array is read by a JsonWrapperReader that
 * holds the array, reader, style flag and callback, and dispatches every object on its "fonction"
 * field to text, jump, image, dash, feed, cut or End handling. Text is cut into column widths
 * derived from the reader's line length and each column's ratio, padded or wrapped, then printed
 * as plain text or as a rendered bitmap depending on the print mode. A failing entry is logged and
 * decoding moves on to the next one.
 */
package fr.zalritia.core.printer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.Layout;
import android.util.Base64;

import fr.zalritia.core.config.manager.RoverCashProfiles;
import fr.zalritia.core.logger.Log_Dev;
import fr.zalritia.core.printer.printers.LMBAbstractTicketPrinter;
import fr.zalritia.core.printer.ticket_modele.LogoTicketWrapperBloc;
import fr.zalritia.core.printer.utils.ColLine;
import fr.zalritia.core.printer.wrappers.JsonWrapper;
import fr.zalritia.core.printer.wrappers.LMBWrapper;
import fr.zalritia.core.printer.wrappers.LMBWrapperQueue;
import fr.zalritia.core.utils.DisplayUtils;
import fr.zalritia.core.utils.GetterUtil;
import fr.zalritia.tpe.utils.Utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonWrapperReader {

    private static final String space = " ";

    private JSONArray array;
    private PrinterReader reader;
    private JsonWrapperReader.OnReadEnded onReadEnded;
    /**
     * When true, the TAILLE2, TAILLE3 and TAILLE4 styles divide the line length by 2, 3 or 4
     * before column widths are computed.
     */
    private boolean isStyleDisplayable;
    private static BigDecimal getLineLenght(PrinterReader printer, JsonWrapper.PrintModes printModes) {
        return getLineLenght(printer, 1, printModes);
    }


    /**
     * Divides the reader's line length by ratio, for example 48 characters with ratio 2 gives 24.
     */
    private static BigDecimal getLineLenght(PrinterReader printer, int ratio, JsonWrapper.PrintModes printModes) {
        return GetterUtil.getBigDecimal(printer.getLineLenght()/ratio);
    }

    public static void decodeWrapper(LMBWrapperQueue wrappers, PrinterReader printer, boolean isStyleDisplayable, JsonWrapperReader.OnReadEnded onReadEnded) {
        // Iterates over a copy of the queue, so the loop works on a snapshot of the wrappers.
        List<LMBWrapper> wrappersList = new ArrayList(wrappers.getQueue());
        Log_Dev.printers.i(JsonWrapperReader.class, "decodeWrapper", "size : " + wrappersList.size());
        printer.instanciateForPrint();
        for (int j = 0; j < wrappersList.size(); ++j) {
            LMBWrapper wrapper = wrappersList.get(j);
            readList(wrapper, printer, isStyleDisplayable);
        }
        printer.endForPrint();

        // Fires after endForPrint. Each wrapper is read with an empty callback (see readList), so
        // this is the only callback this entry point runs.
        onReadEnded.onTheEnd();
    }

    private static void readList(LMBWrapper wrapper, PrinterReader printer, boolean isStyleDisplayable) {
        if (printer instanceof LMBAbstractTicketPrinter) {
            LMBAbstractTicketPrinter ticketPrinter = (LMBAbstractTicketPrinter) printer;
            ticketPrinter.logDebug("readList", "print wrapper type: " + wrapper.getTypeObjet() + ", id: " + wrapper.getIdObjet());
            // Records the ticket printer's uuid as the destination on every wrapper it prints.
            wrapper.setDetailDestination(ticketPrinter.getUuid());
        }
        decodeWrapper(wrapper.getJsonWrapper(), printer, isStyleDisplayable, () -> {
        });
    }

    public static void decodeWrapper(JsonWrapper wrapper, PrinterReader reader, boolean isStyleDisplayable, JsonWrapperReader.OnReadEnded onReadEnded) {
        decodeWrapper(wrapper.getArray(), reader, isStyleDisplayable, onReadEnded);
    }

    public static void decodeWrapper(JSONArray array, PrinterReader reader, boolean isStyleDisplayable, JsonWrapperReader.OnReadEnded onReadEnded) {
        new JsonWrapperReader(array, reader, isStyleDisplayable, onReadEnded).decode();
    }

    private JsonWrapperReader(JSONArray array, PrinterReader reader, boolean isStyleDisplayable, JsonWrapperReader.OnReadEnded onReadEnded) {
        this.array = array;
        this.reader = reader;
        this.isStyleDisplayable = isStyleDisplayable;
        this.onReadEnded = onReadEnded;
    }

    private void decode() {
        if(Log_Dev.printers.i()) {
            String stArr = (array != null) ? array.toString() : "null";
            Log_Dev.printers.i(getClass(), "decode", stArr);
            if (array != null) {
                Log_Dev.printers.i(getClass(), "decode", "Array length : " + stArr.length());
            }
        }

        // Accumulates a readable trace of the whole array, which is logged once after the loop.
        String logDecode = "";
        for(int i = 0; i< array.length(); i++){
            try {
                JSONObject json;
                json = array.getJSONObject(i);
                String fctName = GetterUtil.getString(json, "fonction");
                switch (fctName) {
                    case "TextLine":
                        JSONArray params = json.getJSONArray("params");
                        // The text of each column is collected only when info logging is enabled
                        // for printers.
                        if(Log_Dev.printers.i()) {
                            for (int j = 0; j < params.length(); j++) {
                                logDecode += GetterUtil.getString(Utils.JSONUtils.getJSONObject(params, j), "text") + space;
                            }
                        }
                        // valueOf throws on an unknown or missing print_mode; the catch below logs
                        // it and skips only this entry.
                        JsonWrapper.PrintModes printModes = JsonWrapper.PrintModes.valueOf(GetterUtil.getString(json, "print_mode"));
                        List<JsonWrapper.TextStyle> styles = JsonWrapper.TextStyle.getListStylesFromJSON(json);
                        decodeTextLine(params, printModes, styles);
                        break;
                    case "Jump":
                        JSONObject params2 = json.getJSONArray("params").getJSONObject(0);
                        decodeJump(params2);
                        break;
                    case "Img":
                        JSONObject params3 = json.getJSONArray("params").getJSONObject(0);
                        logDecode += "[IMAGE";
                        try {
                            logDecode += " - " + params3.getString("type");
                        }catch (Exception e){ }
                        logDecode += "]";
                        decodeImg(params3);
                        break;
                    case "DashLine":
                        logDecode+= "_______________________________";
                        addDashLines();
                        break;
                    case "FeedLine":
                        JSONObject params4 = json.getJSONArray("params").getJSONObject(0);
                        decodeFeedLines(params4);
                        break;
                    case "cut":
                        logDecode+= "-  -  -  -  -  -  -  -  -  -  -";
                        // Feeds the reader's bottom space first, so that margin is fed before the
                        // cut is added.
                        reader.jump(reader.getBottomSpace());
                        reader.addCut();
                        break;
                    case "End":
                        // Runs the callback but does not stop the loop; any entries after "End"
                        // are still decoded.
                        onReadEnded.onTheEnd();
                        break;
                    default:
                        // Unknown functions print nothing and only appear in the log.
                        logDecode += json.toString();
                        break;

                }
                logDecode+="\n";
            }catch (Exception e){
                logDecode += e.getMessage()+"\n";
                Log_Dev.ticket.w(getClass(), "decode", "Erreur de lecture du json " + e.getMessage());
                e.printStackTrace();
            }
        }
        Log_Dev.printers.i(getClass(), "decode", logDecode);
    }

    /**
     * Méthode destinée à créer une ligne. Si la ligne est composée d'une seule String il s'agit possiblement d'une chaine haute/basse.
     * La hauteur / position sont gérées par {@link PrinterReader#printLine(String, TextAlign, List)}.
     * Si la chaine est composées de plusieurs String, ceux-ci sont envoyées à {@link #writeLines(List, JsonWrapper.PrintModes, List)} pour créer la ligne de texte.
     * @see #writeLines(List, JsonWrapper.PrintModes, List) 
     * @param params les chaines composant le texte
     * @param printModes le mode d'impression
     * @param styles les styles de texte
     */
    private void decodeTextLine(JSONArray params, JsonWrapper.PrintModes printModes, List<JsonWrapper.TextStyle> styles) {

        // When formatLine hits an index error it returns an empty list, and then get(0) in the
        // non-truncable branch throws. That exception is outside the JSONException catch and is
        // logged by decode's catch.
        if (params.length() == 1) {
            try {
                ColLine col = ColLine.fromJson(params.getJSONObject(0));
                // These two modes send the column text whole, without the character-width split,
                // because they render it to a bitmap of width textWith.
                if(printModes == JsonWrapper.PrintModes.MODE_BTP || printModes == JsonWrapper.PrintModes.MODE_BLACK){
                    printLine(col.text, col.align, printModes, styles);
                } else {
                    // Called with position 1 and count 1, so the last-column rule in formatLine
                    // does not apply, and the width is the full line length times the column
                    // ratio.
                    List<String> textLines = formatLine(col, printModes, styles);
                    if (col.truncable) {
                        for (String textLine : textLines) {
                            printLine(textLine, col.align, printModes, styles);
                        }
                    } else {
                        printLine(textLines.get(0), col.align, printModes, styles);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // Columns that fail to parse are dropped, and the remaining ones share the line.
            List<ColLine> columns = new ArrayList<>();
            for (int i = 0; i < params.length(); i++) {
                try {
                    columns.add(ColLine.fromJson(params.getJSONObject(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            writeLines(columns, printModes, styles);
        }
    }

    /**
     * Méthode chargée de créer des lignes composés de deux + String sur la même ligne (haute/basse). La hauteur / position sont gérées par {@link PrinterReader#printLine(String, TextAlign, List)}
     * @param cols les chaines composant le texte
     * @param printModes le mode d'impression
     * @param styles les styles de texte
     */
    private void writeLines(List<ColLine> cols, JsonWrapper.PrintModes printModes, List<JsonWrapper.TextStyle> styles) {
        // Builds at most two rows. The upper row joins each column's first piece. The lower row
        // joins each column's second piece, or spaces of the same width, so columns stay aligned.
        // Pieces after the second are not printed.
        String upperText = "";
        StringBuilder belowText = new StringBuilder();
        boolean hasBelowText = false;

        // The whole row is centred; column alignment only affects padding inside formatLine.
        TextAlign align = TextAlign.CENTER;

        for(int i = 0; i<cols.size(); i++){

            // Passing the index, the column count and the text built so far lets the last column
            // take the width that remains.
            List<String> textLines = formatLine(cols.get(i), i, cols.size(), upperText, printModes, styles);
            if(!textLines.isEmpty()) {
                upperText += textLines.get(0);
                if(textLines.size() > 1){
                    // Clips the second piece to the first piece's width; for example, a first
                    // piece of 10 characters and a second of 12 keep 10.
                    if(textLines.get(1).length() > textLines.get(0).length()) {
                        belowText.append(textLines.get(1).substring(0, textLines.get(0).length()));
                    } else {
                        belowText.append(textLines.get(1));
                    }
                    hasBelowText = true;
                }else{
                    // A column that did not wrap puts spaces of its own width in the lower row, so
                    // later columns line up below their first pieces.
                    belowText.append(getEmptyString(textLines.get(0).length()));
                }
            }
        }

        printLine(upperText, align, printModes, styles);
        // The lower row is printed only when at least one column wrapped.
        if(hasBelowText) {
            printLine(belowText.toString(), align, printModes, styles);
        }
    }

    /**
     * Returns lenght spaces; zero or a negative value gives an empty string.
     */
    private String getEmptyString(int lenght){
        String cleaner = "";
        while (cleaner.length() < lenght){
            cleaner += space;
        }
        return cleaner;
    }

    private List<String> formatLine(ColLine col, JsonWrapper.PrintModes printModes, List<JsonWrapper.TextStyle> styles) {
        return formatLine(col, 1, 1, "", printModes, styles);
    }

    /**
     * The width is the line length, divided by 2, 3 or 4 for the size styles when styles are
     * displayable, times ratio/100, rounded half up. For example, 48 characters and ratio 50 gives
     * 24, or 12 with TAILLE2.
     */
    private List<String> formatLine(ColLine col, int position, int nbSize, String upperText, JsonWrapper.PrintModes printModes, List<JsonWrapper.TextStyle> styles) {
        int size = 0;
        if(isStyleDisplayable) {
            if (styles.contains(JsonWrapper.TextStyle.TAILLE2)) {
                size = getLineLenght(reader, 2, printModes).multiply(new BigDecimal(col.ratio / 100f)).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
            } else if (styles.contains(JsonWrapper.TextStyle.TAILLE3)) {
                size = getLineLenght(reader, 3, printModes).multiply(new BigDecimal(col.ratio / 100f)).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
            } else if (styles.contains(JsonWrapper.TextStyle.TAILLE4)) {
                size = getLineLenght(reader, 4, printModes).multiply(new BigDecimal(col.ratio / 100f)).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
            } else {
                size = getLineLenght(reader, printModes).multiply(new BigDecimal(col.ratio / 100f)).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
            }
        }else{
            size = getLineLenght(reader, printModes).multiply(new BigDecimal(col.ratio / 100f)).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
        }
        // Positions come from writeLines as 0-based indexes, so this matches the last column. Its
        // width is the full unstyled line length minus the upper text so far, capped at 40. For
        // example, 48 − 30 gives 18. A negative result reaches formatLargeLines, which replaces it
        // with 40.
        if(position+1 == nbSize){
            size = Math.min(40, (int) getLineLenght(reader, printModes).floatValue() - upperText.length());
        }
        String text = col.text;
        if(text.length()>size){
            try {
                // An index error gives an empty list, which writeLines skips.
                return formatLargeLines(text, size, col.truncable, col.align);
            }catch (IndexOutOfBoundsException ioe){
                return new ArrayList<>();
            }
        }else {
            List<String> output = new ArrayList<>();
            output.add(formatLine(text, size, col.align));
            return output;
        }
    }

    /**
     * Retourne une liste de String de taille inférieur à size à imprimer sur la hauteur.
     * @param text le texte à imprimer
     * @param size la taille de la ligne de texte
     * @param truncable si le texte peut (ou non) être decoupé
     * @param align le positionnement du texte (si le texte ne peut être découpé)
     * @return La liste des chaines de taille inférieur à size;
     */
    private List<String> formatLargeLines(String text, int size, boolean truncable, TextAlign align) {
        // A non-positive width falls back to 40 characters.
        if(size <= 0){
            size = 40;
        }

        List<String> output = new ArrayList<>();
        // Truncable text is cut at size. If that chunk holds a space, the cut moves back to just
        // after the last whitespace at index 1 or more, and the first line is right-padded to
        // size. For example, "Hello world again" at size 8 gives "Hello   ", then "world   ", then
        // "again" padded by alignment.
        if(truncable && text.length() > size){

            int indiceCoupe = size;
            String firstLine = text.substring(0, indiceCoupe);

            if(firstLine.contains(" ")){
                // When the character at the cut is whitespace, the chunk already ends on a word,
                // and the cut index skips that whitespace so the next line does not start with it.
                boolean presenceEspace = Character.isWhitespace(text.charAt(indiceCoupe));
                if(presenceEspace){
                    indiceCoupe++;
                }else {
                    /*
                        Le contenu n'est pas blanc, je recherche l'espace ;
                     */
                    for (int i = size - 1; i > 0; i--) {
                        char currentChar = text.charAt(i);
                        if (Character.isWhitespace(currentChar)) {
                            indiceCoupe = i + 1;
                            firstLine = String.format("%-" + size + "s", text.substring(0, i));
                            break;
                        }
                    }
                }
            }

            output.add(firstLine);

            String textSuite = text.substring(indiceCoupe);
            // The rest is wrapped the same way with truncable forced to true, until a piece fits.
            output.addAll(formatLargeLines(textSuite, size, true, align));
        } else if(text.length() > size){
            // Text that may not be cut is clipped to size, and the rest is not printed.
            output.add(text.substring(0, size));
        }else {
            output.add(formatLine(text, size, align));
        }
        return output;
    }

    /**
     * LEFT pads on the right and RIGHT pads on the left up to size. CENTER, or text already as
     * long as size, is returned unchanged, so centring is left to the printer.
     */
    private String formatLine(String text, int size, TextAlign align) {
        //Fin de la ligne sans couper le mot
        while (text.length()<size) {
            if(align == TextAlign.LEFT) {
                text += " ";
            }else if (align == TextAlign.RIGHT) {
                text = " " + text;
            }else{
                break;
            }
        }
        return text;
    }

    /**
     * Builds a row of dashes as long as the plain-text line length, at least one dash. It is
     * printed centred in text mode with no styles.
     */
    private void addDashLines() {
        String upperText = "-";
        while (upperText.length() < getLineLenght(reader, JsonWrapper.PrintModes.MODE_TEXT).intValue()){
            upperText += "-";
        }
        printLine(upperText, TextAlign.CENTER, JsonWrapper.PrintModes.MODE_TEXT, new ArrayList<>());
    }

    private void printLine(String text, TextAlign align, JsonWrapper.PrintModes printMode, List<JsonWrapper.TextStyle> styles) {
        // The reader's title width and text size, with 400 and 16 as fallbacks when they are not
        // positive, are used only by the bitmap modes below.
        int textWith = reader.getReaderTitleWidth();
        if(textWith <= 0) {
            textWith = 400;
        }
        int textSize = reader.getReaderTitleTextSize();
        if(textSize <= 0){
            textSize = 16;
        }

        // Sets the reader's alignment to CENTER before every line; in text mode the line's own
        // alignment is passed to printLine.
        reader.setAlignement(TextAlign.CENTER);

        Layout.Alignment layoutAlign;
        if(align == TextAlign.CENTER){
            layoutAlign = Layout.Alignment.ALIGN_CENTER;
        }else if(align == TextAlign.LEFT){
            layoutAlign = Layout.Alignment.ALIGN_NORMAL;
        }else {
            // RIGHT maps to ALIGN_OPPOSITE, the end side of the layout.
            layoutAlign = Layout.Alignment.ALIGN_OPPOSITE;
        }

        switch (printMode){
            case MODE_TEXT:
                reader.printLine(text, align, styles);
                break;
            case MODE_BTP:
                Bitmap bitmap = DisplayUtils.createBitmapFromText(text, textSize, textWith, Color.WHITE, Color.BLACK, 1, layoutAlign, styles);
                printBitmap(bitmap);
                break;
            case MODE_BARRE:
                Bitmap bitmapBarre = DisplayUtils.createBitmapFromText(text, textSize, textWith, Color.WHITE, Color.BLACK, 1, layoutAlign, styles, true);
                printBitmap(bitmapBarre);
                break;
            case MODE_BLACK:
                // Swaps the colours, giving white text on black.
                Bitmap bitmapInverted = DisplayUtils.createBitmapFromText(text, textSize, textWith, Color.BLACK, Color.WHITE, 1, layoutAlign, styles);
                printBitmap(bitmapInverted);
                break;
            // Any other print mode prints nothing.
            default: break;

        }
    }

    private void decodeImg(JSONObject params) {
        reader.setAlignement(TextAlign.CENTER);
        String type = GetterUtil.getString(params, "type");
        // matches treats these literals as regexes without metacharacters, so each one matches
        // only the whole type string. Unknown types print nothing.
        if (type.matches("barCode")) {
            String barCode = GetterUtil.getString(params, "text");
            reader.addBarcode(barCode);
        } else if (type.matches("logo")) {
            printLogo();
        } else if (type.matches("signature")){
            printBitmap(GetterUtil.getString(params, "text"));
        } else if (type.matches("bitmap")){
            // The "signature" and "bitmap" types are handled the same way: both carry base64 image
            // data in "text".
            printBitmap(GetterUtil.getString(params, "text"));
        } else if (type.matches("special")){
            Bitmap bitmap = LogoTicketWrapperBloc.getBitmap(params);
            printBitmap(bitmap);
        }
    }


    private void printLogo() {
        Bitmap bitmap = RoverCashProfiles.getCompanyLogo();
        if(bitmap == null){
            // With no company logo, two lines are fed in its place.
            reader.jump(2);
        }else {
            reader.printBitmap(bitmap);
        }

    }

    private void printBitmap(String base64) {
        // Invalid base64 throws, and decode catches that for the entry.
        // Bytes that are not an image give a null bitmap, and nothing is printed.
        byte[] decodedBytes = Base64.decode(base64, Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
        if(bitmap != null) {
            reader.printBitmap(bitmap);
        }
    }

    /**
     * A null bitmap is only logged at debug level, and nothing is printed.
     */
    private void printBitmap(Bitmap bitmap) {
        if(bitmap != null) {
            reader.printBitmap(bitmap);
        } else {
            Log_Dev.printers.d(getClass(), "printBitmap", "La Bitmap est null");
        }
    }

    private void decodeJump(JSONObject params) {
        int nbLine = GetterUtil.getInt(params, "nbLine");
        reader.jump(nbLine);
    }

    @Deprecated
    private void decodeFeedLines(JSONObject params) {
        int nbLine = GetterUtil.getInt(params, "nbLine");
        reader.jump(nbLine);
    }

    public interface OnReadEnded {
        void onTheEnd();
    }

    public enum TextAlign{RIGHT, CENTER, LEFT}


    public enum Special {
        DUPLICATA_TITLE,
        DUPLICATA_SIGNATURE,
        DUPLICATA_CODEBARRE;

        /**
         * Returns null instead of throwing when the name is null or not a constant.
         */
        public static JsonWrapperReader.Special get(String name) {
            try {
                return Special.valueOf(name);
            } catch (Exception e) {
                return null;
            }
        }
    }

}
